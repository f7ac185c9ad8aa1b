package com.brilabex.diff;

import com.brilabex.types.INamedObject;

/**
 * A value found on one side only, under a name and a description.
 */
public class NamedDifferenceObject implements INamedObject {
	private String _name;
	private String _description;
	private Object _value;

	public NamedDifferenceObject(String name, String description, Object value) {
		_name = name;
		_description = description;
		_value = value;
	}

	@Override
	public String getName() {
		return _name;
	}

	@Override
	public void setName(String name) {
		_name = name;
	}

	@Override
	public String getDescription() {
		return _description;
	}

	@Override
	public void setDescription(String description) {
		_description = description;
	}

	public Object getValue() {
		return _value;
	}
}
