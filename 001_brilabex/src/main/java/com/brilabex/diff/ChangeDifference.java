package com.brilabex.diff;

import com.brilabex.types.NamedObject;

/**
 * A changed value: the value on this side and on the other side, under a name and a description.
 */
public class ChangeDifference extends NamedObject {
	private Object _thisValue;
	private Object _otherValue;

	public ChangeDifference(String name, String description, Object thisValue, Object otherValue) {
		super(name, description);
		_thisValue = thisValue;
		_otherValue = otherValue;
	}

	public Object getThisValue() {
		return _thisValue;
	}

	public Object getOtherValue() {
		return _otherValue;
	}
}
