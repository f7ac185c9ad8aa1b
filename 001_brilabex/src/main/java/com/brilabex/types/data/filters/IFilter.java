package com.brilabex.types.data.filters;

import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.types.collections.ValueCollection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Decides whether a row passes. resolveFields is called with the table's shape before rows are
 * evaluated and may be called more than once. toJSON gives the form FilterParser.ParseFilters reads.
 */
@BrilabexExtensionApiClass(since = {6, 6})
public interface IFilter {
	void resolveFields(DataShapeDefinition dataShape);

	boolean evaluateFilter(ValueCollection row);

	JSONObject toJSON() throws JSONException;
}
