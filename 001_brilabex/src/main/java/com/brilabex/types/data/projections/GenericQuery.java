/*
 * Runs a JSON filter-and-sort definition against an InfoTable by building a Query, binding it to
 * the table's data shape and applying it. A null definition returns the same table unchanged.
 */
package com.brilabex.types.data.projections;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.types.InfoTable;
import com.brilabex.types.data.queries.Query;

import org.json.JSONObject;

/**
 * Applies a JSON query definition (filters and sorts) to an InfoTable.
 */
@BrilabexExtensionApiClass(since={6,6}, canInstantiate = true)
public final class GenericQuery {
	@BrilabexExtensionApiMethod(since={6,6})
	public static InfoTable query(InfoTable table, JSONObject queryDefinition) throws Exception {
		if(queryDefinition == null)
			return table;
		Query query = new Query(queryDefinition);
		// Parsing must come before processing so that field names are resolved against this
		// table's shape.
		query.parseQuery(table.getDataShape());
		return query.processQuery(table);
	}
	
	private GenericQuery() {
		
	}
}
