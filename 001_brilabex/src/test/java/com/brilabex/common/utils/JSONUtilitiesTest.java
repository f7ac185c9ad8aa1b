/*
 * Exercises the JSON helpers in four areas. The first is forgiving parsing that returns empty
 * results instead of throwing. The second is compact, sorted and formatted writing. The third is
 * info-table and row serialization, including the compressed form that replaces field names with
 * aliases. The fourth is conversion of Rhino script objects into JSON. The shape and row helpers
 * give a two-field shape (a string name and an integer age) and a matching row, used wherever a
 * table or row is written and read back. Only validateJSON and the refused script conversions are
 * expected to throw.
 */
package com.brilabex.common.utils;

import static org.junit.jupiter.api.Assertions.*;

import com.brilabex.common.NamedValueCollection;
import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.dsl.engine.adapters.VirtualFunction;
import com.brilabex.entities.RootEntity;
import com.brilabex.jackson.datatype.jsonorg.BrilabexJsonModule;
import com.brilabex.json.SortedJSONObject;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

class JSONUtilitiesTest {
	static DataShapeDefinition shape() {
		DataShapeDefinition shape = new DataShapeDefinition();
		shape.addFieldDefinition(new FieldDefinition("name", BaseTypes.STRING));
		shape.addFieldDefinition(new FieldDefinition("age", BaseTypes.INTEGER));
		return shape;
	}

	static ValueCollection row() throws Exception {
		ValueCollection row = new ValueCollection();
		row.SetStringValue("name", "ann");
		row.SetIntegerValue("age", 7);
		return row;
	}

	@Test
	void readsJsonWithoutFailingAndValidates() throws Exception {
		assertEquals(1, JSONUtilities.readJSON("{\"a\":1}").getInt("a"));
		// Malformed text gives an empty object rather than an exception, so callers have to check
		// for an empty result.
		assertEquals(0, JSONUtilities.readJSON("{broken").length());
		// A top-level array is wrapped in an object under ARRAY_PROPERTY; the stream overload
		// behaves the same way.
		assertEquals(2, JSONUtilities.readJSON("[1,2]").getJSONArray(JSONUtilities.ARRAY_PROPERTY).length());
		assertEquals(2, JSONUtilities.readJSON(new ByteArrayInputStream("[1,2]".getBytes(StandardCharsets.UTF_8)))
				.getJSONArray(JSONUtilities.ARRAY_PROPERTY).length());
		assertEquals("x", JSONUtilities.readJSON(new StringReader("{\"a\":\"x\"}")).getString("a"));
		assertEquals(3, JSONUtilities.readJSONArray("[1,2,3]").length());
		// Text that is not an array gives an empty array.
		assertEquals(0, JSONUtilities.readJSONArray("nope").length());
		assertTrue(JSONUtilities.isJSONArray("[1]"));
		assertFalse(JSONUtilities.isJSONArray("{}"));
		JSONUtilities.validateJSON("{\"a\":[1]}");
		// Unlike readJSON, validateJSON throws on bad input, both for a missing value and for a
		// bare word.
		assertThrows(Exception.class, () -> JSONUtilities.validateJSON("{\"a\":}"));
		assertThrows(Exception.class, () -> JSONUtilities.validateJSON("a"));
	}

	@Test
	void writesCompactFormattedAndSorted() throws Exception {
		JSONObject json = new JSONObject().put("b", 2).put("a", new JSONArray().put("x"))
				.put("c", new JSONObject().put("z", 1).put("y", true));
		String compact = JSONUtilities.writeJSON(json);
		assertFalse(compact.contains("\n"));
		// Compared with similar rather than as text, because compact output keeps no fixed key
		// order.
		assertTrue(new JSONObject(compact).similar(json));
		// Keys are sorted at every level: a, b, c at the top, and y before z inside c.
		String sorted = "{\"a\":[\"x\"],\"b\":2,\"c\":{\"y\":true,\"z\":1}}";
		assertEquals(sorted, JSONUtilities.writeJSONSorted(json));
		String formatted = JSONUtilities.writeJSONFormatted(json);
		// Formatted output has line breaks and sorts nested keys as well.
		assertTrue(formatted.contains("\n") && formatted.indexOf("\"y\"") < formatted.indexOf("\"z\""));
		StringWriter out = new StringWriter();
		JSONUtilities.printJSON(new PrintWriter(out, true), json);
		assertTrue(new JSONObject(out.toString()).similar(json));
		// the module's deserializer gives a SortedJSONObject back, which writes sorted again
		ObjectMapper mapper = new ObjectMapper().registerModule(new BrilabexJsonModule());
		// The input lists keys in reverse order at both levels, so equality with the sorted string
		// shows the order comes from the writer, not from the input.
		SortedJSONObject read = mapper.readValue("{\"c\":{\"z\":1,\"y\":true},\"b\":2,\"a\":[\"x\"]}", SortedJSONObject.class);
		assertEquals(sorted, mapper.writeValueAsString(read));
	}

	@Test
	void writesTablesAndRowsAndReadsRowsBack() throws Exception {
		DataShapeDefinition shape = shape();
		InfoTable table = new InfoTable(shape);
		table.addRow(row());
		SerializationOptions options = new SerializationOptions();

		// The plain form writes each row as an object keyed by field name under rows.
		JSONObject plain = new JSONObject(JSONUtilities.writeInfoTableToString(table, options));
		assertEquals("ann", plain.getJSONArray("rows").getJSONObject(0).getString("name"));
		StringWriter writer = new StringWriter();
		JSONUtilities.writeCompressedInfoTableToWriter(writer, table, options);
		JSONObject compressed = new JSONObject(writer.toString());
		// The alias is read from the written data shape rather than assumed, so the test holds
		// whatever aliases the writer chooses.
		String alias = compressed.getJSONObject("dataShape").getJSONObject("fieldDefinitions").getJSONObject("age").getString("alias");
		// In compressed rows the value 7 sits under the alias, not under "age".
		assertEquals(7, compressed.getJSONArray("rows").getJSONObject(0).getInt(alias));

		String text = JSONUtilities.writeValueCollectionToString(row(), shape, options);
		assertEquals("ann", JSONUtilities.readValueCollectionFromString(text, shape).getStringValue("name"));
		// compressed rows ("_0", "_1") are read by position
		String packed = JSONUtilities.writeCompressedValueCollectionToString(row(), shape, options);
		ValueCollection back = JSONUtilities.readCompressedValueCollectionFromString(packed, shape);
		assertEquals("ann", back.getStringValue("name"));
		assertEquals(7, back.getValue("age"));

		// Only the top-level key d is requested, so a and the nested b are left out.
		NamedValueCollection subset = JSONUtilities.parseSubset("{\"a\":1,\"b\":{\"c\":2},\"d\":\"x\"}", new HashSet<>(Arrays.asList("d")));
		assertEquals("x", subset.get("d"));
		assertFalse(subset.containsKey("a"));
	}

	@Test
	void writesOtherNumbersAndSerializedRowFiles(@TempDir Path dir) throws Exception {
		StringWriter out = new StringWriter();
		JsonGenerator generator = new JsonFactory().createGenerator(out);
		// A float, a BigDecimal and a BigInteger, each of which the generator writer must emit as
		// a JSON number.
		JSONObject numbers = new JSONObject().put("f", (Object) 1.5f).put("d", new BigDecimal("2.25")).put("i", BigInteger.TEN);
		JSONUtilities.writeJSONObjectToGenerator(numbers, generator, new SerializationOptions());
		generator.close();
		JSONObject back = new JSONObject(out.toString());
		// Joined as text so that one check covers all three values; the BigInteger has to come
		// back as 10, with no decimal point.
		assertEquals("1.5 2.25 10", back.get("f") + " " + back.get("d") + " " + back.get("i"));

		InfoTable lazy = new InfoTable(shape());
		// A lazy table serialized to file takes its rows from the named files instead of from
		// memory. Here the file holds one row as a JSON object followed by a newline.
		lazy.setLazy(true);
		lazy.setSerializedToFile(true);
		Path rows = Files.writeString(dir.resolve("rows.json"), "{\"name\":\"bob\",\"age\":3}\n");
		lazy.addSerializedFilename(rows.toString());
		assertEquals("bob", new JSONObject(JSONUtilities.writeInfoTableToString(lazy, new SerializationOptions()))
				.getJSONArray("rows").getJSONObject(0).getString("name"));
		// Writing consumes the row file: it is deleted once its rows are written, so the second
		// write below finds nothing to read.
		assertFalse(Files.exists(rows));
		// a row file that cannot be read fails the write instead of giving fewer rows
		assertThrows(IOException.class, () -> JSONUtilities.writeInfoTableToString(lazy, new SerializationOptions()));
	}

	@Test
	void convertsScriptValuesAndRefusesEntitiesAndFunctions() throws Exception {
		// Rhino binds a context to the current thread, and the finally block exits it even when an
		// assertion fails.
		Context cx = Context.enter();
		try {
			Scriptable scope = cx.initStandardObjects();
			// The literal covers a number, a string, a nested array holding an object, an
			// undefined value and a Date.
			NativeObject obj = (NativeObject) cx.evaluateString(scope,
					"({a: 1, b: 'x', c: [2, {d: true}], e: undefined, f: new Date(5)})", "t", 1, null);
			JSONObject json = JSONUtilities.NativeObjectToJSON(obj, scope);
			assertEquals("x", json.getString("b"));
			assertTrue(json.getJSONArray("c").getJSONObject(1).getBoolean("d"));
			// The undefined property is dropped rather than written as null.
			assertFalse(json.has("e"));
			// The Date becomes its epoch milliseconds, here 5.
			assertEquals(5L, json.getLong("f"));

			// Adding one function object to an otherwise valid object makes the whole conversion
			// fail with a forbidden status.
			ScriptableObject.putProperty(obj, "g", new VirtualFunction() {});
			InvalidRequestException refused = assertThrows(InvalidRequestException.class, () -> JSONUtilities.NativeObjectToJSON(obj, scope));
			assertEquals(StatusCode.STATUS_FORBIDDEN, refused.getStatusCode());
			NativeArray withEntity = (NativeArray) cx.newArray(scope, new Object[] { 1, new RootEntity() });
			// An entity or a script function inside an array is refused in the same way.
			assertThrows(InvalidRequestException.class, () -> JSONUtilities.NativeArrayToJSON(withEntity, scope));
			NativeArray withScriptFunction = (NativeArray) cx.evaluateString(scope, "[function() {}]", "t", 1, null);
			assertThrows(InvalidRequestException.class, () -> JSONUtilities.NativeArrayToJSON(withScriptFunction, scope));
		} finally {
			Context.exit();
		}
	}
}
