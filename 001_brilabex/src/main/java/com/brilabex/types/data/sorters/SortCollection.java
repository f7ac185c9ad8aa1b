/*
 * Chains ISort comparators into one: compare asks each added sort in turn and returns the first
 * non-zero answer, resolveFields hands the shape to every sort, and toJSONArray joins each sort's
 * entries in the same order, so the saved form keeps the priority.
 */
package com.brilabex.types.data.sorters;

import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.types.collections.ValueCollection;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Several sorts applied in the order they were added: a later sort only decides between rows the
 * earlier ones find equal.
 */
@BrilabexExtensionApiClass(since = {6, 6}, canInstantiate = true)
public class SortCollection implements ISort {
	// Insertion order is the priority order; with no sorts added, compare returns 0 for every
	// pair.
	private final ArrayList<ISort> _sorts = new ArrayList<ISort>();

	@BrilabexExtensionApiMethod(since = {6, 6})
	public SortCollection() {
	}

	@BrilabexExtensionApiMethod(since = {6, 6})
	public void addSort(ISort sort) {
		_sorts.add(sort);
	}

	@Override
	public void resolveFields(DataShapeDefinition dataShape) {
		for (ISort sort : _sorts) {
			sort.resolveFields(dataShape);
		}
	}

	@Override
	public int compare(ValueCollection row1, ValueCollection row2) {
		for (ISort sort : _sorts) {
			int result = sort.compare(row1, row2);
			// A tie falls through to the next sort, e.g. sorting by city then name orders rows
			// sharing a city by name.
			if (result != 0)
				return result;
		}
		return 0;
	}

	@Override
	public JSONArray toJSONArray() throws JSONException {
		JSONArray result = new JSONArray();
		for (ISort sort : _sorts) {
			for (Object entry : sort.toJSONArray()) {
				result.put(entry);
			}
		}
		return result;
	}
}
