/*
 * Checks the difference reports for info tables, single rows, field definitions and event
 * descriptors. Each report row is read by describe as change type, name, description and old>new
 * values. A report can also be rendered as an info table, as JSON rows or as XML Row elements.
 */
package com.brilabex.diff;

import static org.junit.jupiter.api.Assertions.*;

import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.events.EventDescriptor;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class DiffTest {
	/**
	 * Builds an empty table whose fields are all STRING, in the order given.
	 */
	static InfoTable table(String... fields) throws Exception {
		DataShapeDefinition shape = new DataShapeDefinition();
		for (String field : fields)
			shape.addFieldDefinition(new FieldDefinition(field, BaseTypes.STRING));
		return new InfoTable(shape);
	}

	static String describe(ValueCollection row) {
		return row.getStringValue("changeType") + " " + row.getStringValue("name") + " " + row.getStringValue("description") + " "
				+ row.getStringValue("oldValue") + ">" + row.getStringValue("newValue");
	}

	@Test
	void diffTablesRowsNamedObjectsAndEvents() throws Exception {
		InfoTable before = table("name", "age");
		before.AddRow(new JSONObject("{\"name\":\"a\",\"age\":\"1\"}"));
		InfoTable after = table("name", "age", "city");
		after.AddRow(new JSONObject("{\"name\":\"a\",\"age\":\"2\",\"city\":\"x\"}"));
		// The shape difference (the new field) comes first, then the value changes of the one row;
		// the unchanged name gives no entry.
		InfoTable report = before.getDifferences(after).toInfoTable();
		assertEquals(3, report.getRowCount());
		assertEquals("ADD city city >", describe(report.getRow(0))); // the new field
		// For value changes, the description column holds the type name of the primitive.
		assertEquals("CHANGE age StringPrimitive 1>2", describe(report.getRow(1)));
		assertEquals("ADD city StringPrimitive >x", describe(report.getRow(2)));
		ValueCollection withoutCity = after.getRow(0).clone();
		withoutCity.remove("city");
		// Removing city from a clone gives a REMOVE with old value x and an empty new value.
		assertEquals("REMOVE city StringPrimitive x>", describe(after.getRow(0).getDifferences(withoutCity).toInfoTable().getRow(0)));

		DifferenceCollection fields = new FieldDefinition("f", "old text").getDifferences(new FieldDefinition("f", "new text"));
		assertEquals("CHANGE f description old text>new text", describe(fields.toInfoTable().getRow(0)));

		EventDescriptor pump1 = EventDescriptor.fromExternalDescriptor("Pump1:DataChange");
		DifferenceCollection events = pump1.getDifferences(EventDescriptor.fromExternalDescriptor("Pump2:DataChange"));
		// The part before the colon is compared as the source, and the part after becomes the name
		// of the change.
		assertEquals("CHANGE DataChange source Pump1>Pump2", describe(events.toInfoTable().getRow(0)));
		assertEquals(1, events.toJSON().getJSONArray("rows").length());
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element xml = events.toXML(doc, "Differences");
		assertEquals(1, xml.getElementsByTagName("Row").getLength());
		assertEquals(0, new DifferenceCollection().toInfoTable().getRowCount());
	}
}
