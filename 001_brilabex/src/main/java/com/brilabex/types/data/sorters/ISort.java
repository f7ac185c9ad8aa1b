package com.brilabex.types.data.sorters;

import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.types.collections.ValueCollection;

import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Orders rows. resolveFields is called with the table's shape before sorting and may be called
 * more than once. toJSONArray gives the form SortParser.ParseSorts reads.
 */
@BrilabexExtensionApiClass(since = {6, 6})
public interface ISort extends Comparator<ValueCollection> {
	void resolveFields(DataShapeDefinition dataShape);

	JSONArray toJSONArray() throws JSONException;
}
