package com.brilabex.diff;

import com.brilabex.types.NamedObject;

/**
 * A value found on one side only, under a name and a description.
 */
public class NamedDifferenceObject extends NamedObject {
	private Object _value;

	public NamedDifferenceObject(String name, String description, Object value) {
		super(name, description);
		_value = value;
	}

	public Object getValue() {
		return _value;
	}
}
