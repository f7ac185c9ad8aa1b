package com.brilabex.diff;

import com.brilabex.types.INamedObject;

/**
 * A changed value: the value on this side and on the other side, under a name and a description.
 */
public class ChangeDifference implements INamedObject {
	private String _name;
	private String _description;
	private Object _thisValue;
	private Object _otherValue;

	public ChangeDifference(String name, String description, Object thisValue, Object otherValue) {
		_name = name;
		_description = description;
		_thisValue = thisValue;
		_otherValue = otherValue;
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

	public Object getThisValue() {
		return _thisValue;
	}

	public Object getOtherValue() {
		return _otherValue;
	}
}
