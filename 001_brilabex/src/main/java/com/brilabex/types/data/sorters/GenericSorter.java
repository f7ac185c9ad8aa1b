package com.brilabex.types.data.sorters;

import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Orders rows by one field. Missing and null values come first when ascending (last when
 * descending). Strings are compared case-sensitively unless asked otherwise; other values by
 * their primitive's compare.
 */
@BrilabexExtensionApiClass(since = {6, 6}, canInstantiate = true)
public class GenericSorter implements ISort {
	private final String _fieldName;
	private final boolean _isAscending;
	private final boolean _isCaseSensitive;

	@BrilabexExtensionApiMethod(since = {6, 6})
	public GenericSorter(String fieldName, boolean isAscending) {
		this(fieldName, isAscending, true);
	}

	@BrilabexExtensionApiMethod(since = {6, 6})
	public GenericSorter(String fieldName, boolean isAscending, boolean isCaseSensitive) {
		_fieldName = fieldName;
		_isAscending = isAscending;
		_isCaseSensitive = isCaseSensitive;
	}

	// The row values carry their own types, so there is nothing to resolve.
	@Override
	public void resolveFields(DataShapeDefinition dataShape) {
	}

	@Override
	public int compare(ValueCollection row1, ValueCollection row2) {
		int result = compareValues(row1.getPrimitive(_fieldName), row2.getPrimitive(_fieldName));
		return _isAscending ? result : -result;
	}

	@SuppressWarnings("unchecked")
	private int compareValues(IPrimitiveType p1, IPrimitiveType p2) {
		Object v1 = p1 != null ? p1.getValue() : null;
		Object v2 = p2 != null ? p2.getValue() : null;
		if (v1 == null || v2 == null)
			return v1 == null ? (v2 == null ? 0 : -1) : 1;
		if (v1 instanceof String && v2 instanceof String)
			return _isCaseSensitive ? ((String) v1).compareTo((String) v2) : ((String) v1).compareToIgnoreCase((String) v2);
		try {
			return p1.compare(p1, p2);
		} catch (RuntimeException e) {
			// Values of different kinds: fall back to their text.
			return p1.getStringValue().compareTo(p2.getStringValue());
		}
	}

	@Override
	public JSONArray toJSONArray() throws JSONException {
		return new JSONArray().put(new JSONObject().put("fieldName", _fieldName).put("isAscending", _isAscending).put("isCaseSensitive",
				_isCaseSensitive));
	}
}
