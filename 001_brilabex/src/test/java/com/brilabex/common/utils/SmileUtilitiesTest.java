/*
 * Round-trips data through Smile, the binary form of JSON. A JSONObject is written and read back
 * whole. Then a value collection and an info table are written one after another to a single
 * generator and read back in that order from one parser. The shape and row come from the helpers
 * in JSONUtilitiesTest.
 */
package com.brilabex.common.utils;

import static org.junit.jupiter.api.Assertions.*;

import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SmileUtilitiesTest {
	@Test
	void writesAndReadsSmileStreams() throws Exception {
		JSONObject json = new JSONObject().put("a", 1).put("b", new JSONArray().put("x"));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		SmileUtilities.writeJSON(json, bytes);
		assertEquals(':', bytes.toByteArray()[0]); // Smile header, not JSON text
		assertTrue(SmileUtilities.readJSON(new ByteArrayInputStream(bytes.toByteArray())).similar(json));

		DataShapeDefinition shape = JSONUtilitiesTest.shape();
		ValueCollection row = JSONUtilitiesTest.row();
		InfoTable table = new InfoTable(shape);
		table.addRow(row);
		SerializationOptions options = new SerializationOptions();
		bytes.reset();
		JsonGenerator generator = SmileUtilities.createGenerator(bytes);
		SmileUtilities.writeValueCollectionToGenerator(row, shape, generator, options);
		// The table follows the row in the same stream, so the reader has to consume the row
		// first.
		SmileUtilities.writeInfoTableToGenerator(table, generator, options);
		generator.close();

		JsonParser parser = SmileUtilities.createParser(new ByteArrayInputStream(bytes.toByteArray()));
		ValueCollection back = SmileUtilities.readValueCollectionFromParser(parser, shape);
		assertEquals("ann", back.getStringValue("name"));
		// assertEquals(7, Object) boxes 7 as an Integer, so age has to come back as an Integer,
		// not a Long or a Double.
		assertEquals(7, back.getValue("age"));
		parser.nextToken();
		JSONObject tableJson = SmileUtilities.getObjectMapper().readValue(parser, JSONObject.class);
		assertEquals("ann", tableJson.getJSONArray("rows").getJSONObject(0).getString("name"));
	}
}
