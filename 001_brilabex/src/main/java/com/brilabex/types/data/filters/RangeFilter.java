package com.brilabex.types.data.filters;

import com.brilabex.common.utils.Base64Encoder;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

/**
 * A row passes when its value for the field equals the filter's value: numbers may differ by at
 * most range (0 = exact), other values must compare equal under the field's type; XML and InfoTable
 * values, which compare only to order, must be equal. A missing or null value only passes a null
 * filter value.
 */
@BrilabexExtensionApiClass(since = {6, 6}, canInstantiate = true)
public class RangeFilter implements IFilter {
	private final String _fieldName;
	private final double _range;
	private final Object _value;
	// _value converted to the field's type, once a shape holding the field is known.
	private IPrimitiveType _resolved;

	@BrilabexExtensionApiMethod(since = {6, 6})
	public RangeFilter(String fieldName, double range, Object value) {
		_fieldName = fieldName;
		_range = range;
		_value = value;
	}

	@Override
	public void resolveFields(DataShapeDefinition dataShape) {
		FieldDefinition field = dataShape != null ? dataShape.getFieldDefinition(_fieldName) : null;
		if (field != null)
			_resolved = convert(field.getBaseType());
	}

	@Override
	@SuppressWarnings("unchecked")
	public boolean evaluateFilter(ValueCollection row) {
		IPrimitiveType actual = row.getPrimitive(_fieldName);
		if (actual == null || actual.getValue() == null || _value == null)
			return (actual == null || actual.getValue() == null) && _value == null;
		IPrimitiveType expected = _resolved != null ? _resolved : convert(actual.getBaseType());
		if (expected == null || expected.getValue() == null)
			return false;
		// At range 0 numbers compare as their type does, so large LONG values stay exact.
		if (_range != 0 && actual.getValue() instanceof Number && expected.getValue() instanceof Number)
			return Math.abs(((Number) actual.getValue()).doubleValue() - ((Number) expected.getValue()).doubleValue()) <= _range;
		if (actual.getBaseType() == BaseTypes.XML || actual.getBaseType() == BaseTypes.INFOTABLE)
			return actual.equals(expected);
		try {
			return actual.compare(actual, expected) == 0;
		} catch (RuntimeException e) {
			// Values that cannot be compared do not match.
			return false;
		}
	}

	private IPrimitiveType convert(BaseTypes baseType) {
		try {
			return BaseTypes.ConvertToPrimitive(_value, baseType);
		} catch (Exception e) {
			// A value that cannot take the field's type matches no row.
			return null;
		}
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		// Values JSON cannot hold as they are (dates, ...) are written as text, which converts back;
		// binary content as Base64, an XML document as its text and an InfoTable as its JSON.
		Object value;
		try {
			value = (_value == null || _value instanceof Number || _value instanceof Boolean || _value instanceof JSONObject) ? _value
					: _value instanceof byte[] ? new Base64Encoder((byte[]) _value).processString()
					: _value instanceof Document ? XMLUtilities.outputXMLDoc((Document) _value)
					: _value instanceof InfoTable ? ((InfoTable) _value).toJSON() : _value.toString();
		} catch (Exception e) {
			throw new JSONException(e);
		}
		return new JSONObject().put("type", FilterParser.RANGE).put("fieldName", _fieldName).put("range", _range).putOpt("value", value);
	}
}
