package com.brilabex.types.data.filters;

import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the JSON that IFilter.toJSON writes:
 * {"type":"And","filters":[...]} and {"type":"Range","fieldName":...,"value":...,"range":0}
 * ("range" defaults to 0, an exact match; a missing "value" is null).
 */
@BrilabexExtensionApiClass(since = {6, 6}, canInstantiate = true)
public final class FilterParser {
	static final String AND = "And";
	static final String RANGE = "Range";

	private FilterParser() {
	}

	// A null object gives null, like SortParser. The shape is resolved later by the caller.
	@BrilabexExtensionApiMethod(since = {6, 6})
	public static IFilter ParseFilters(JSONObject filters, DataShapeDefinition dataShape) throws Exception {
		if (filters == null)
			return null;
		String type = filters.getString("type");
		if (AND.equals(type)) {
			AndFilterCollection and = new AndFilterCollection();
			JSONArray children = filters.optJSONArray("filters");
			for (int i = 0; children != null && i < children.length(); i++) {
				and.addFilter(ParseFilters(children.getJSONObject(i), dataShape));
			}
			return and;
		}
		if (RANGE.equals(type))
			return new RangeFilter(filters.getString("fieldName"), filters.optDouble("range", 0),
					filters.isNull("value") ? null : filters.get("value"));
		throw new Exception("Unknown filter type [" + type + "]");
	}
}
