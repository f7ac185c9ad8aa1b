package com.brilabex.types;

import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.collections.ValueCollectionList;

import java.util.Collections;
import java.util.List;

/**
 * Special type of InfoTable that support paging
 * 
 */
public final class PagedInfoTable extends InfoTable {

	/**
	 * Page size used when setPaging gets a null limit.
	 */
	private static final int DEFAULT_PAGE_SIZE = 25;

        /**
         * Always true, so the total row count is always sent along with the page of rows.
         */
        @Override
	public boolean includeCount() {
		return true;
	}

	/**
	 * Null until setPaging runs. While null, getTotalRowCount falls back to the superclass count.
	 */
	private Integer totalRowCount = null;

	/**
	 * Page the rows in the InfoTable using the specified paging parameters
	 * 
	 * @param limit
	 *            Page size
	 * @param skip
	 *            Number of items to skip
	 */
	public void setPaging(Integer limit, Integer skip) {
		int pageSize = (limit != null) ? limit : DEFAULT_PAGE_SIZE;
		int skipCount = (skip != null) ? skip : 0;
		ValueCollectionList rows = this.getRows();
		
		// Taken before the rows are replaced, so it is the unpaged count. With 60 rows, a null
		// limit and skip 50, this is 60, to is min(60, 75) = 60, and rows 50 to 59 are kept.
		totalRowCount = rows.size();
		// The page ends at the last row when fewer rows remain than the page size
		int to = Math.min(totalRowCount, skipCount + pageSize);
		List<ValueCollection> pagedRows = Collections.emptyList();
		// A skip at or past the row count leaves the page empty.
		if (skipCount < totalRowCount && totalRowCount >= to) {		
			pagedRows = rows.subList(skipCount, to);
		}
		// subList is a view backed by the full list, so its rows are copied into a new list before
		// that list is replaced.
		ValueCollectionList pagedList = new ValueCollectionList();
		pagedList.addAll(pagedRows);
		this.setRows(pagedList);
	}

	@Override
	public Integer getTotalRowCount() {
		Integer count = totalRowCount;
		if (count == null) {
                        
			count = super.getTotalRowCount();
                        
		}
		return count;
	}

}
