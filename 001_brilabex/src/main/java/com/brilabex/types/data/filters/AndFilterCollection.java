/*
 * Combines filters with a logical AND. addFilter appends children in order, resolveFields passes
 * the data shape to each child, and evaluateFilter asks each child in turn. toJSON writes the
 * children under the type And, the form FilterParser reads to rebuild the collection.
 */
package com.brilabex.types.data.filters;

import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.types.collections.ValueCollection;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A row passes when it passes every filter of the collection; an empty collection passes every row.
 */
@BrilabexExtensionApiClass(since = {6, 6}, canInstantiate = true)
public class AndFilterCollection implements IFilter {
	private final ArrayList<IFilter> _filters = new ArrayList<IFilter>();

	@BrilabexExtensionApiMethod(since = {6, 6})
	public AndFilterCollection() {
	}

	@BrilabexExtensionApiMethod(since = {6, 6})
	public void addFilter(IFilter filter) {
		_filters.add(filter);
	}

	@Override
	public void resolveFields(DataShapeDefinition dataShape) {
		for (IFilter filter : _filters) {
			filter.resolveFields(dataShape);
		}
	}

	@Override
	public boolean evaluateFilter(ValueCollection row) {
		for (IFilter filter : _filters) {
			// Returns at the first child that rejects the row, so later children are not
			// evaluated. The order in which filters were added sets the order of evaluation.
			if (!filter.evaluateFilter(row))
				return false;
		}
		return true;
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONArray filters = new JSONArray();
		for (IFilter filter : _filters) {
			filters.put(filter.toJSON());
		}
		// Children are written in their stored order, and FilterParser adds them back in that same
		// order.
		return new JSONObject().put("type", FilterParser.AND).put("filters", filters);
	}
}
