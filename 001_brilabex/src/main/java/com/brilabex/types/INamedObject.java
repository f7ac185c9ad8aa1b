package com.brilabex.types;

/**
 * An object with a name and a description.
 */
public interface INamedObject {
	String getName();

	void setName(String name);

	String getDescription();

	void setDescription(String description);
}
