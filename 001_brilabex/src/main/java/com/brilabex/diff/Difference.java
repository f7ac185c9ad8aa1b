package com.brilabex.diff;

import com.brilabex.types.INamedObject;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.Base64;

/**
 * One difference between two objects: its kind, the type of the object it was found in, and the
 * item that was added, removed or changed.
 */
public class Difference {
	public enum DiffType {
		ADD, REMOVE, CHANGE
	}

	private final DiffType _diffType;
	private final String _objectType;
	private final INamedObject _item;

	public Difference(DiffType diffType, String objectType, INamedObject item) {
		_diffType = diffType;
		_objectType = objectType;
		_item = item;
	}

	/**
	 * Every difference gives the same string columns (changeType, objectType, name, description,
	 * oldValue, newValue), "" where a column does not apply, so DifferenceCollection can build one
	 * table from them.
	 */
	public ValueCollection toValueCollection() {
		Object oldValue = null;
		Object newValue = null;
		if (_item instanceof ChangeDifference) {
			oldValue = ((ChangeDifference) _item).getThisValue();
			newValue = ((ChangeDifference) _item).getOtherValue();
		} else if (_item instanceof NamedDifferenceObject) {
			if (_diffType == DiffType.REMOVE)
				oldValue = ((NamedDifferenceObject) _item).getValue();
			else
				newValue = ((NamedDifferenceObject) _item).getValue();
		}
		ValueCollection values = new ValueCollection();
		values.put("changeType", new StringPrimitive(String.valueOf(_diffType)));
		values.put("objectType", new StringPrimitive(asString(_objectType)));
		values.put("name", new StringPrimitive(_item != null ? asString(_item.getName()) : ""));
		values.put("description", new StringPrimitive(_item != null ? asString(_item.getDescription()) : ""));
		values.put("oldValue", new StringPrimitive(asString(oldValue)));
		values.put("newValue", new StringPrimitive(asString(newValue)));
		return values;
	}

	private static String asString(Object value) {
		if (value instanceof IPrimitiveType)
			value = ((IPrimitiveType) value).getStringValue();
		if (value instanceof byte[])
			return Base64.getEncoder().encodeToString((byte[]) value);
		return value != null ? value.toString() : "";
	}
}
