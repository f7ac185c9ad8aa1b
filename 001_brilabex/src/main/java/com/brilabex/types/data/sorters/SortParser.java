/*
 * Turns a JSON array of sort specs into a SortCollection of GenericSorters, kept in array order.
 */
package com.brilabex.types.data.sorters;

import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@BrilabexExtensionApiClass(since={6,6}, canInstantiate = true)
public final class SortParser {
	private SortParser() {
		
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
	public static SortCollection ParseSorts(JSONArray jsonSorts, DataShapeDefinition dataShape) throws JSONException {
		if(jsonSorts == null) {
			// Null means no sorting; Query then keeps its sorters null.
			return null;
		} else {
			SortCollection sorts = new SortCollection();
			int nSorts = jsonSorts.length();
			JSONObject jsonSort;
			String fieldName;
			boolean isAscending;
			boolean isCaseSensitive;
			for(int sortNo = 0; sortNo < nSorts; sortNo++) {
				jsonSort = jsonSorts.getJSONObject(sortNo);
				// Each element must be an object with a string fieldName, or getJSONObject and
				// getString throw JSONException. For example, {"fieldName":"a"} gives an
				// ascending, case-sensitive sorter, since both flags default to true.
				fieldName = jsonSort.getString("fieldName");
				isAscending = jsonSort.optBoolean("isAscending", true);
				isCaseSensitive = jsonSort.optBoolean("isCaseSensitive", true);
				sorts.addSort(new GenericSorter(fieldName, isAscending, isCaseSensitive));
			}
			return sorts;
		}
	}

}
