package com.brilabex.metadata;

/**
 * Definitions that carry a category, such as services, events and properties.
 */
public interface ICategorizedObject {
	String getCategory();

	void setCategory(String category);
}
