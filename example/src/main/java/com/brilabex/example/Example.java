/*
 * Defines a three-column shape and adds one row per array entry through value collections. The
 * filter result is a separate table, and the sort then reorders that table.
 */
package com.brilabex.example;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.filters.RangeFilter;
import com.brilabex.types.data.sorters.GenericSorter;

/**
 * Builds a small table of pumps, keeps the ones in Oslo, sorts them by temperature (highest first)
 * and prints the result as JSON.
 */
public final class Example {
	public static void main(String[] args) throws Exception {
		DataShapeDefinition shape = new DataShapeDefinition();
		shape.addFieldDefinition(new FieldDefinition("name", BaseTypes.STRING));
		shape.addFieldDefinition(new FieldDefinition("city", BaseTypes.STRING));
		shape.addFieldDefinition(new FieldDefinition("temperature", BaseTypes.NUMBER));

		InfoTable pumps = new InfoTable(shape);
		// Each entry lists name, city and temperature, in the order the setters below read them.
		Object[][] rows = { { "Pump1", "Oslo", 61.5 }, { "Pump2", "Rome", 70.0 }, { "Pump3", "Oslo", 74.2 }, { "Pump4", "Oslo", 58.0 } };
		for (Object[] values : rows) {
			ValueCollection row = new ValueCollection();
			row.SetStringValue("name", values[0]);
			row.SetStringValue("city", values[1]);
			row.SetNumberValue("temperature", values[2]);
			pumps.addRow(row);
		}

		InfoTable oslo = pumps.filterRowsToNewTable(new RangeFilter("city", 0, "Oslo"));
		// false gives descending order, so the result is Pump3 at 74.2, then Pump1 at 61.5, then
		// Pump4 at 58.0.
		oslo.sortRows(new GenericSorter("temperature", false));

		System.out.println(JSONUtilities.writeJSONFormatted(oslo.toJSON(new SerializationOptions())));
	}
}
