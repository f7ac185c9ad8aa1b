package com.brilabex.entities;

import com.brilabex.types.NamedObject;

// Stand-in for the platform's entity base class: only what this library reads, whether the entity comes from an extension.
public class RootEntity extends NamedObject {
	private boolean _isExtensionObject = false;

	public boolean isExtensionObject() {
		return _isExtensionObject;
	}

	public void setExtensionObject(boolean value) {
		_isExtensionObject = value;
	}
}
