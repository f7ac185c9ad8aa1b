/*
 * Tests InfoTable: editing rows through both the Java methods and the JSON-argument methods,
 * reading rows and moving the cursor, cloning, JSON, XML and binary round trips, rows held lazily
 * as JSON text, paging, and typed row values. The static helpers build a three-field shape (name
 * STRING, age INTEGER, score NUMBER) and tables whose row i has name "n"+i, age 20+i and score
 * i*1.5, and the assertions depend on these values. shape() returns a new definition on every
 * call, so a test that adds fields changes only its own copy.
 */
package com.brilabex.types;

import static org.junit.jupiter.api.Assertions.*;

import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.FastByteArrayInputStream;
import com.brilabex.common.utils.FastByteArrayOutputStream;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.InfoTable.InfoTableResponseType;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.util.DataShapeSerializer;
import com.brilabex.types.data.util.ValueCollectionSerializer;

import javax.xml.parsers.DocumentBuilderFactory;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class InfoTableTest {
	static DataShapeDefinition shape() {
		DataShapeDefinition shape = new DataShapeDefinition();
		String[] names = { "name", "age", "score" };
		BaseTypes[] types = { BaseTypes.STRING, BaseTypes.INTEGER, BaseTypes.NUMBER };
		for (int i = 0; i < names.length; i++) {
			FieldDefinition field = new FieldDefinition(names[i], types[i]);
			field.setOrdinal(i); // compressed rows name fields by their ordinal position
			shape.addFieldDefinition(field);
		}
		return shape;
	}

	static ValueCollection row(String name, int age, double score) throws Exception {
		ValueCollection row = new ValueCollection();
		row.SetStringValue("name", name);
		row.SetIntegerValue("age", age);
		row.SetNumberValue("score", score);
		return row;
	}

	static InfoTable table(int rows) throws Exception {
		InfoTable table = new InfoTable(shape());
		for (int i = 0; i < rows; i++)
			table.addRow(row("n" + i, 20 + i, i * 1.5));
		return table;
	}

	/**
	 * Lists the fields in ordinal order as name:type pairs, so two shapes compare by order, names
	 * and types alone, leaving out aspects and the ordinal numbers.
	 */
	static String fields(DataShapeDefinition shape) {
		StringBuilder sb = new StringBuilder();
		for (FieldDefinition field : shape.getFields().getOrderedFieldsByOrdinal())
			sb.append(field.getName()).append(':').append(field.getBaseType()).append(' ');
		return sb.toString();
	}

	@Test
	void buildAndEditRows() throws Exception {
		InfoTable table = table(2);
		// The rows go from n0, n1 to first, n0, n1. setRow(1) then replaces n0, and removeRow(2)
		// drops n1.
		table.addRowBeginning(row("first", 1, 1));
		table.setRow(1, row("replaced", 2, 2));
		table.removeRow(2);
		assertEquals("first", table.getRow(0).getStringValue("name"));
		assertEquals("replaced", table.getRow(1).getStringValue("name"));
		assertEquals(2, table.getRowCount());

		// The field added from JSON joins the shape, and the JSON row leaves score unset.
		// RemoveRow(0) then drops "first", which leaves 2 rows over 4 fields.
		table.AddField(new JSONObject("{\"name\":\"active\",\"baseType\":\"BOOLEAN\"}"));
		table.AddRow(new JSONObject("{\"name\":\"script\",\"age\":5,\"active\":true}"));
		assertEquals(true, table.getLastRow().getValue("active"));
		table.RemoveRow(0);
		assertEquals(2, table.getRowCount());
		assertEquals(4, table.getFieldCount());
	}

	@Test
	void readRows() throws Exception {
		InfoTable table = table(3);
		assertEquals("n0", table.getFirstRow().getStringValue("name"));
		assertEquals("n2", table.getLastRow().getStringValue("name"));
		assertEquals(21, table.getRow(1).getValue("age"));
		// On a fresh table, getRowValue returns the value from the first row.
		assertEquals("n0", table.getRowValue("name").getValue());
		table.moveToFirst();
		assertEquals("n0", table.currentRow().getStringValue("name"));
		// nextRow moves the cursor forward and returns the new current row.
		assertEquals("n1", table.nextRow().getStringValue("name"));
		assertEquals(3, (int) table.getLength());
	}

	@Test
	void cloneCopiesRowsAndStructure() throws Exception {
		InfoTable table = table(2);
		// The clone's rows are separate objects: changing the copy leaves the original's n0
		// unchanged.
		InfoTable copy = table.clone();
		copy.getRow(0).SetStringValue("name", "changed");
		assertEquals("n0", table.getRow(0).getStringValue("name"));
		assertEquals(table.getDataShape(), copy.cloneStructure().getDataShape());
		// CloneStructure keeps the shape with no rows; CopyValues(1) gives a table whose first row
		// is row 1.
		assertEquals(0, table.CloneStructure().getRowCount());
		assertEquals("n1", table.CopyValues(1).getFirstRow().getStringValue("name"));
	}

	@Test
	void jsonXmlAndBinaryRoundTrips() throws Exception {
		SerializationOptions options = new SerializationOptions();
		InfoTable table = table(8);
		// The full JSON form carries the shape, so fromJSON needs nothing else.
		assertEquals(table, InfoTable.fromJSON(table.toJSON(options), options));
		assertEquals(table(8), table); // writing gave its fields empty aspect collections
		// The lite form carries rows only, so the shape must be passed to the reader.
		assertEquals(table, InfoTable.fromJSON(table.toJSONLite(options), table.getDataShape(), options));
		// subset: the first 3 rows, then the last 3 in reverse
		assertEquals("n5", table.toJSONSubset(options).getJSONArray("rows").getJSONObject(5).getString("name"));

		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element element = table.toXML(doc, "Table", options);
		// The XML form also carries its shape and reads back to an equal table.
		assertEquals(table, InfoTable.fromXML(element, options));

		// the compact binary form keeps field order, names and types, not ordinals
		InfoTable binary = InfoTable.fromBinary(table.toByteArray(options), options);
		assertEquals(fields(table.getDataShape()), fields(binary.getDataShape()));
		// The rows still compare equal even though field ordinals are not carried.
		assertEquals(table.getRows(), binary.getRows());
		FastByteArrayOutputStream bytes = new FastByteArrayOutputStream(64);
		EnhancedDataOutputStream out = new EnhancedDataOutputStream(bytes);
		// The shape and one row share a stream. The row is written with the fields in ordinal
		// order, and it must be read with the same order taken from the decoded shape, or values
		// would land in the wrong fields.
		DataShapeSerializer.toBinary(out, table.getDataShape(), options);
		ValueCollectionSerializer.toBinary(out, table.getRow(3), table.getDataShape().getFields().getOrderedFieldsByOrdinal(), options);
		// Flushing pushes any bytes still held by the data stream into the byte array before it is
		// copied.
		out.flush();
		EnhancedDataInputStream in = new EnhancedDataInputStream(new FastByteArrayInputStream(bytes.toByteArray()));
		DataShapeDefinition shape = DataShapeSerializer.fromBinary(in, options);
		assertEquals(fields(table.getDataShape()), fields(shape));
		assertEquals(table.getRow(3), ValueCollectionSerializer.fromBinary(in, shape.getFields().getOrderedFieldsByOrdinal(), options));
	}

	@Test
	void lazyRowsPlainAndCompressed() throws Exception {
		SerializationOptions options = new SerializationOptions();
		InfoTable source = table(2);
		// The loop runs once per response type: plain JSON rows, then compressed rows that name
		// fields by ordinal.
		for (InfoTableResponseType type : new InfoTableResponseType[] { InfoTableResponseType.JSON, InfoTableResponseType.COMPRESSEDJSON }) {
			InfoTable lazy = new InfoTable(shape());
			lazy.setLazy(true);
			lazy.setResponseType(type);
			// Rows are added as JSON text in the form that matches the table's response type.
			for (ValueCollection row : source.getRows())
				lazy.addRowJsonEnd(type == InfoTableResponseType.JSON ? JSONUtilities.writeValueCollectionToString(row, shape(), options)
						: JSONUtilities.writeCompressedValueCollectionToString(row, shape(), options));
			InfoTable back = InfoTable.fromJSONSerialized(lazy.toJSONSerialized());
			// After reading back, the table still holds its rows as text.
			assertTrue(back.isLazy());
			assertEquals(2, back.getRowCount());
			assertEquals(source, back, type.toString());
			assertEquals(source.getRows(), back.getRows(), type.toString());
			// After the equality checks and getRows, the table is no longer lazy.
			assertFalse(back.isLazy());
		}
	}

	@Test
	void pagingKeepsTotalCount() throws Exception {
		PagedInfoTable paged = new PagedInfoTable();
		paged.setDataShape(shape());
		// Seven rows, n0 to n6, are added, and paging then leaves two visible rows starting at n5.
		paged.addRowsFrom(table(7), false);
		paged.setPaging(3, 5);
		assertEquals(2, paged.getRowCount());
		assertEquals("n5", paged.getRow(0).getStringValue("name"));
		// The JSON count still reports all 7 rows, not just the page.
		assertEquals(7, paged.toJSON(new SerializationOptions()).getInt("count"));
	}

	@Test
	void typedRowValues() throws Exception {
		DataShapeDefinition shape = shape();
		// The extra fields give the row's DATETIME, BOOLEAN, LONG and JSON values a declared type.
		shape.addFieldDefinition(new FieldDefinition("when", BaseTypes.DATETIME));
		shape.addFieldDefinition(new FieldDefinition("on", BaseTypes.BOOLEAN));
		shape.addFieldDefinition(new FieldDefinition("big", BaseTypes.LONG));
		shape.addFieldDefinition(new FieldDefinition("doc", BaseTypes.JSON));
		ValueCollection row = row("a", 3, 2.5);
		row.SetDateTimeValue("when", new DateTime(1700000000000L));
		row.SetBooleanValue("on", true);
		// 1L << 40 is 1099511627776, beyond int range, so it must be stored and read back as a
		// long.
		row.SetLongValue("big", 1L << 40);
		row.SetJSONValue("doc", new JSONObject("{\"k\":1}"));
		assertEquals(1L << 40, row.getValue("big"));
		assertEquals(1700000000000L, ((DateTime) row.getValue("when")).getMillis());
		assertTrue(row.has("on") && !row.has("missing"));

		SerializationOptions options = new SerializationOptions();
		// The typed JSON forms need the shape on both sides to know each field's type.
		ValueCollection fromJson = ValueCollection.fromJSONTyped(row.toJSONTyped(shape, options), shape, options);
		// Checking matches in both directions makes the test hold whether or not matches is
		// symmetric.
		assertTrue(row.matches(fromJson) && fromJson.matches(row));
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		ValueCollection fromXml = ValueCollection.fromXMLTyped(row.toXMLTyped(doc, shape, "Row", options), shape, options);
		assertTrue(row.matches(fromXml) && fromXml.matches(row));

		InfoTable single = row.toInfoTable();
		// The single-row table gets one field per value in the row: the 3 base fields plus the 4
		// typed ones make 7.
		assertEquals(7, single.getFieldCount());
		assertEquals("a", single.getFirstRow().getStringValue("name"));
		// toNamedValueCollection exposes the plain Java values, so score comes back as the double
		// 2.5.
		assertEquals(2.5, row.toNamedValueCollection().get("score"));
	}
}
