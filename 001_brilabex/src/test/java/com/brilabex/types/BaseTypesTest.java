/*
 * Checks the BaseTypes enum and its static helpers: lookup by code and friendly name, the type
 * lists and classifiers, conversion of Java values into primitives with range and type errors,
 * default values and truthiness, and the binary, JSON and XML forms of primitives. Most values are
 * built through BaseTypes itself, so each round trip asserts that writing and then reading gives
 * back an equal primitive. One shared SerializationOptions instance is passed to every write and
 * read call, and no test changes it.
 */
package com.brilabex.types;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.FastByteArrayInputStream;
import com.brilabex.common.utils.FastByteArrayOutputStream;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.LocationPrimitive;
import com.brilabex.types.primitives.LongPrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.TagCollectionPrimitive;
import com.brilabex.types.primitives.TimespanPrimitive;
import com.brilabex.types.primitives.structs.Location;
import com.brilabex.types.primitives.structs.ThingCode;
import com.brilabex.types.primitives.structs.Timespan;
import com.brilabex.types.primitives.structs.Vec4;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.StringWriter;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class BaseTypesTest {
	/**
	 * Both the writing and the reading side of each round trip get this same default instance, so
	 * the two sides always agree on their settings.
	 */
	private final SerializationOptions options = new SerializationOptions();

	@Test
	void looksUpAndClassifiesTypes() {
		assertEquals(BaseTypes.THINGCODE, BaseTypes.fromCode((byte) 127));
		// A code with no matching type gives null rather than an exception.
		assertNull(BaseTypes.fromCode((byte) 19));
		assertEquals(BaseTypes.DATETIME, BaseTypes.fromFriendlyName("datetime"));
		assertEquals(BaseTypesConstants.TIMESPAN, BaseTypes.TIMESPAN.friendlyName());
		// The full list holds one entry per enum constant.
		assertEquals(BaseTypes.values().length, BaseTypes.GetBaseTypeList().size());
		// NOTHING is accepted as a result type but is left out of the parameter type list.
		assertTrue(BaseTypes.GetResultTypeBaseTypeList().contains("NOTHING"));
		assertFalse(BaseTypes.GetParameterDefinitionBaseTypeList().contains("NOTHING"));
		assertTrue(BaseTypes.areCompatible(BaseTypes.TEXT, BaseTypes.USERNAME));
		assertFalse(BaseTypes.areCompatible(BaseTypes.STRING, BaseTypes.LOCATION));
		// BOOLEAN counts as numeric here, in line with true converting to 1.0 in the conversion
		// test.
		assertTrue(BaseTypes.isNumericBaseType(BaseTypes.BOOLEAN));
		assertTrue(BaseTypes.isLinkType(BaseTypes.IMAGELINK));
		assertEquals(BaseTypes.LONG, BaseTypes.JDBCTypeToBaseType(Types.BIGINT));
		// A BINARY column maps to STRING, not to a binary base type.
		assertEquals(BaseTypes.STRING, BaseTypes.JDBCTypeToBaseType(Types.BINARY));
		assertEquals("bigint", BaseTypes.getSQLTypeName(BaseTypes.LONG));
		// The two naming tables differ: IMAGE is named String for alerts but Image for value
		// streams.
		assertEquals("String", BaseTypes.GetAlertTypeName(BaseTypes.IMAGE));
		assertEquals("Image", BaseTypes.GetValueStreamTypeName(BaseTypes.IMAGE));
		assertFalse(BaseTypes.supportsFullTextSearch(BaseTypes.BLOB));
		assertEquals("Thingcode", BaseTypes.getCapitalizedName(BaseTypes.THINGCODE));
	}

	@Test
	void convertsJavaValuesWithRangeChecks() throws Exception {
		// Text input is parsed into the target type, so "42" becomes the integer 42.
		assertEquals(42, BaseTypes.ConvertToPrimitive("42", BaseTypes.INTEGER).getValue());
		assertEquals(1.0, BaseTypes.ConvertToPrimitive(true, BaseTypes.NUMBER).getValue());
		assertEquals(7L, BaseTypes.ConvertToObject(new IntegerPrimitive(7), BaseTypes.LONG));
		// a LONG's own text reads back exactly; other number text is read as a double and cut
		assertEquals(9007199254740993L, BaseTypes.ConvertToPrimitive(new LongPrimitive(9007199254740993L).getStringValue(), BaseTypes.LONG).getValue());
		assertEquals(12L, BaseTypes.ConvertToPrimitive("12.9", BaseTypes.LONG).getValue());
		// A long converts to a DateTime by reading it as epoch milliseconds.
		assertEquals(new DateTime(5L), BaseTypes.ConvertToObject(5L, BaseTypes.DATETIME));
		assertEquals(2, ((JSONObject) BaseTypes.ConvertToObject("{\"a\":2}", BaseTypes.JSON)).getInt("a"));
		// A map with latitude and longitude keys builds a Location. The assertion below shows that
		// the constructor takes longitude first: latitude 10 and longitude 20 equal new
		// Location(20, 10).
		Location location = (Location) BaseTypes.ConvertToObject(Map.of("latitude", 10, "longitude", 20), BaseTypes.LOCATION);
		assertEquals(new Location(20, 10), location);
		// Two comma-separated parts give a ThingCode made of an int and a long.
		assertEquals(new ThingCode(3, 4L), BaseTypes.ConvertToObject("3,4", BaseTypes.THINGCODE));
		// 3000000000 is larger than Integer.MAX_VALUE (2147483647), so the INTEGER conversion
		// fails. The message names the source class and the target type.
		Exception range = assertThrows(Exception.class, () -> BaseTypes.ConvertToPrimitive(3000000000L, BaseTypes.INTEGER));
		assertEquals("Unable To Convert From java.lang.Long to INTEGER", range.getMessage());
		// An input class that the converter does not handle fails with the same message form.
		Exception wrong = assertThrows(Exception.class, () -> BaseTypes.ConvertToPrimitive(new Object(), BaseTypes.LOCATION));
		assertEquals("Unable To Convert From java.lang.Object to LOCATION", wrong.getMessage());
	}

	@Test
	void defaultsAreFalseAndValuesTrue() {
		// Each default must report its own type and count as false.
		for (BaseTypes type : Arrays.asList(BaseTypes.STRING, BaseTypes.NUMBER, BaseTypes.INTEGER, BaseTypes.BOOLEAN,
				BaseTypes.TAGS, BaseTypes.TIMESPAN, BaseTypes.LOCATION, BaseTypes.VEC4, BaseTypes.THINGCODE, BaseTypes.JSON)) {
			IPrimitiveType value = BaseTypes.GetDefault(type);
			assertEquals(type, value.getBaseType());
			assertFalse(BaseTypes.isTrue(value), type.name());
		}
		// The GUID default differs from the others: it counts as true.
		assertTrue(BaseTypes.isTrue(BaseTypes.GetDefault(BaseTypes.GUID)));
		// A location with a non-zero coordinate counts as true.
		assertTrue(BaseTypes.isTrue(new LocationPrimitive(new Location(0, 1))));
		assertTrue(BaseTypes.isTrue(new StringPrimitive("x")));
		// NaN counts as false even though it is not zero.
		assertFalse(BaseTypes.isTrue(new NumberPrimitive(Double.NaN)));
		// A null value gives false instead of throwing.
		assertFalse(BaseTypes.isTrue(null));
	}

	@Test
	void streamsSeveralPrimitives() throws Exception {
		// Values of mixed types share one stream back to back, so each read must consume exactly
		// the bytes of its own value or every later read goes out of line.
		List<IPrimitiveType> values = Arrays.asList(new StringPrimitive("a"), new NumberPrimitive(1.5), new BooleanPrimitive(true),
				BaseTypes.ConvertToPrimitive("1,2,3", BaseTypes.LOCATION), BaseTypes.ConvertToPrimitive("1,2,3,4", BaseTypes.VEC4),
				BaseTypes.ConvertToPrimitive("5,6", BaseTypes.THINGCODE), BaseTypes.ConvertToPrimitive("a:b,c:d", BaseTypes.TAGS),
				new TimespanPrimitive(new Timespan(new DateTime(1000L), null, "P1D")), new LocationPrimitive(59.91, 10.75, null));
		FastByteArrayOutputStream bos = new FastByteArrayOutputStream();
		EnhancedDataOutputStream dos = new EnhancedDataOutputStream(bos);
		for (IPrimitiveType value : values) {
			BaseTypes.WritePrimitiveToStream(dos, value, options);
		}
		// Values are read back in the same order they were written; the stream holds no index to
		// find them any other way.
		EnhancedDataInputStream dis = new EnhancedDataInputStream(new FastByteArrayInputStream(bos.toByteArray()));
		for (IPrimitiveType value : values) {
			assertEquals(value, BaseTypes.ReadPrimitiveFromStream(dis, options));
		}
		// an unset TAGS value reads back as an empty collection, and what follows it still reads
		bos = new FastByteArrayOutputStream();
		dos = new EnhancedDataOutputStream(bos);
		BaseTypes.WritePrimitiveToStream(dos, BaseTypes.GetDefault(BaseTypes.TAGS), options);
		BaseTypes.WritePrimitiveToStream(dos, new NumberPrimitive(42.5), options);
		dis = new EnhancedDataInputStream(new FastByteArrayInputStream(bos.toByteArray()));
		assertEquals(new TagCollectionPrimitive(new TagCollection()), BaseTypes.ReadPrimitiveFromStream(dis, options));
		assertEquals(new NumberPrimitive(42.5), BaseTypes.ReadPrimitiveFromStream(dis, options));
		// The expected bytes fix the exact binary layout of an INTEGER, so any change to the
		// format fails here.
		byte[] bytes = BaseTypes.WritePrimitiveToByteArray(new IntegerPrimitive(-9), options);
		assertArrayEquals(new byte[] { 22, -1, -1, -1, -9 }, bytes);
		assertEquals(new IntegerPrimitive(-9), BaseTypes.ReadPrimitiveFromByteArray(bytes, options));
		// A leading code of 19, which fromCode maps to null, makes the read throw rather than
		// return null.
		assertThrows(Exception.class, () -> BaseTypes.ReadPrimitiveFromByteArray(new byte[] { 19 }, options));
	}

	@Test
	void jsonAndXmlRoundTrips() throws Exception {
		// A single element is reused for every value; its children are cleared before each append,
		// so the XML reader sees only the current value.
		Element element = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("v");
		for (IPrimitiveType value : Arrays.asList(new NumberPrimitive(2.5), new LocationPrimitive(new Location(2, 1)),
				BaseTypes.ConvertToPrimitive("1,2,3,4", BaseTypes.VEC4), BaseTypes.ConvertToPrimitive("5,6", BaseTypes.THINGCODE),
				new TimespanPrimitive(new Timespan(new DateTime(0L), new DateTime(1000L), "P1D")),
				BaseTypes.ConvertToPrimitive("a:b", BaseTypes.TAGS), new LocationPrimitive(59.91, 10.75, null))) {
			BaseTypes type = value.getBaseType();
			assertEquals(value, BaseTypes.ConvertToPrimitive(value.toJSON(options), type));
			StringWriter text = new StringWriter();
			// Closing the generator in try-with-resources flushes its output into the writer
			// before the text is used on the next line.
			try (JsonGenerator generator = new JsonFactory().createGenerator(text)) {
				value.writeToGenerator(generator, options);
			}
			// The generator may write a bare scalar such as 2.5 or a whole structure. Wrapping the
			// text in an object lets JSONObject parse either form and return the matching Java
			// value.
			Object json = new JSONObject("{\"v\":" + text + "}").get("v");
			assertEquals(value, BaseTypes.ConvertToPrimitive(json, type));
			while (element.getFirstChild() != null) {
				element.removeChild(element.getFirstChild());
			}
			element.appendChild(value.toXML(element, options));
			assertEquals(value, BaseTypes.ConvertXMLToPrimitive(element, type, options));
		}
		// A JSON object with x, y, z and w keys converts directly to a Vec4.
		assertEquals(new Vec4(1, 2, 3, 4), BaseTypes.ConvertToObject(new JSONObject("{\"x\":1,\"y\":2,\"z\":3,\"w\":4}"), BaseTypes.VEC4));
	}
}
