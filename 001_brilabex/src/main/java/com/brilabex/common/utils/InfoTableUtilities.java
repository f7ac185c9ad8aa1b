package com.brilabex.common.utils;

import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;

public final class InfoTableUtilities {
	private InfoTableUtilities() {
	}

	/**
	 * A table with one field, named fieldName and typed like the value, and one row holding the value.
	 */
	public static InfoTable createInfoTableFromPrimitive(String fieldName, IPrimitiveType value) {
		InfoTable table = new InfoTable();
		table.addField(new FieldDefinition(fieldName, value.getBaseType()));
		ValueCollection row = new ValueCollection();
		row.put(fieldName, value);
		table.addRow(row);
		return table;
	}
}
