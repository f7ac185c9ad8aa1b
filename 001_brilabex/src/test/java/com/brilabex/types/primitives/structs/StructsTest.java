/*
 * Checks the structured value types behind several primitives: vectors, locations, timespans,
 * thing codes, tag collections and value-time-quality triples. Each type is parsed from text, maps
 * and JSON, and its written form must parse back to an equal value. A separate test requires
 * values that should be equal to hash alike. The last test carries a VTQ through JSON, a map, a
 * string, a byte stream and XML. It checks that VTQs order by time first and by value within one
 * time, then flattens one into a one-row info table.
 */
package com.brilabex.types.primitives.structs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.FastByteArrayInputStream;
import com.brilabex.common.utils.FastByteArrayOutputStream;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.TagLink;
import com.brilabex.types.constants.QualityStatus;
import com.brilabex.types.primitives.NumberPrimitive;

import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class StructsTest {
	private final SerializationOptions options = new SerializationOptions();

	@Test
	void structuredValuesParseAndWriteBack() throws Exception {
		// Text parts are read as doubles and written back with a decimal point, so "1,2,3,4" comes
		// back as "1.0,2.0,3.0,4.0".
		Vec4 vec4 = Vec4.fromString("1,2,3,4");
		assertEquals("1.0,2.0,3.0,4.0", vec4.toString());
		assertEquals(vec4, Vec4.fromMap(vec4.toMap()));
		// JSON with no w gives 0 for w, but text with only three parts is rejected.
		assertEquals(new Vec4(1, 2, 3, 0), Vec4.fromJSON(new JSONObject("{\"x\":1,\"y\":2,\"z\":3}")));
		assertThrows(IllegalArgumentException.class, () -> Vec4.fromString("1,2,3"));
		assertTrue(vec4.compareTo(new Vec4(1, 2, 3, 5)) < 0);

		// Text gives latitude, then longitude, then elevation, so -73.5 is the longitude.
		Location location = Location.fromString("45.5,-73.5,10");
		assertEquals(-73.5, location.getLongitude());
		assertEquals(location, Location.fromString(location.toString()));
		assertEquals(location, Location.fromMap(location.toMap()));
		assertEquals(location, Location.fromJSON(new JSONObject(location.toMap())));
		// fromString("1,2") gives latitude 1 and longitude 2, and it equals new Location(2, 1), so
		// the two-argument constructor takes longitude first.
		assertEquals(new Location(2, 1), Location.fromString("1,2"));

		Timespan timespan = new Timespan(new DateTime(0L), new DateTime(86400000L), "P1D");
		assertEquals(timespan, Timespan.fromString(timespan.toString()));
		assertEquals(timespan, Timespan.fromMap(timespan.toMap()));
		// A JSON timespan with an empty period equals the default timespan, and the default sorts
		// before the one-day span.
		assertEquals(new Timespan(), Timespan.fromJSON(new JSONObject("{\"period\":\"\"}")));
		assertTrue(new Timespan().compareTo(timespan) < 0);

		// The instance id 123456789012 is beyond int range, so it must survive as a long through
		// text, a map and JSON.
		ThingCode code = ThingCode.fromString("7,123456789012");
		assertEquals(code, ThingCode.fromString(code.toString()));
		assertEquals(code, ThingCode.fromMap(new HashMap<>(code.toMap())));
		assertEquals(code, ThingCode.fromJSON(new JSONObject("{\"domainId\":7,\"instanceId\":123456789012}")));

		// Each tag splits at its first colon only, so "other:x:y" keeps "x:y" as the term. The
		// space after the comma is gone when the collection is written back.
		TagCollection tags = TagCollection.fromString("vocab:term, other:x:y");
		assertEquals(new TagLink("other", "x:y"), tags.get(1));
		assertEquals("vocab:term,other:x:y", tags.toString());
		assertEquals(tags, TagCollection.fromJSON(tags.toJSON()));
		assertEquals("term", tags.toJSON().getJSONObject(0).getString("vocabularyTerm"));
		// An empty string gives an empty collection.
		assertEquals(0, TagCollection.fromString("").getLength());
		// The comparison ignores case, so an upper-case vocabulary and term compare equal.
		assertEquals(0, tags.compareTo(TagCollection.fromString("VOCAB:TERM,other:x:y")));
	}

	@Test
	void equalValuesHashAlike() {
		// Zero and negative zero must give the same hash in every component. Tag links that differ
		// only in case must hash alike too.
		assertEquals(new Vec2(0.0, 1).hashCode(), new Vec2(-0.0, 1).hashCode());
		assertEquals(new Vec4().hashCode(), new Vec4(0, 0, -0.0, -0.0).hashCode());
		assertEquals(new TagLink("vocab", "term").hashCode(), new TagLink("Vocab", "TERM").hashCode());
		// A default tag link prints its unset vocabulary and term as null.
		assertEquals("null:null", new TagLink().toString());
	}

	@Test
	void vtqRoundTripsAndCompares() throws Exception {
		// Each round trip must compare equal to the original. The typed readers are told the
		// value's base type, here NUMBER.
		VTQ vtq = new VTQ(new NumberPrimitive(1.5), new DateTime(1000L), QualityStatus.BAD);
		assertEquals(0, vtq.compareTo(VTQ.fromJSONTyped(BaseTypes.NUMBER, VTQ.toJSON(vtq, options), options)));
		assertEquals(0, vtq.compareTo(VTQ.fromMapTyped(BaseTypes.NUMBER, vtq.toMap())));
		assertEquals(0, vtq.compareTo(VTQ.fromStringTyped(BaseTypes.NUMBER, vtq.toString())));

		FastByteArrayOutputStream bos = new FastByteArrayOutputStream();
		// The stream form goes into an in-memory buffer and is read back from its bytes.
		vtq.writeToStream(new EnhancedDataOutputStream(bos), options);
		assertEquals(0, vtq.compareTo(VTQ.readFromStream(new EnhancedDataInputStream(new FastByteArrayInputStream(bos.toByteArray())), options)));

		Element parent = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("p");
		// toXMLTyped returns the element it builds under the given name. The reader needs only
		// that element and the base type, and the quality is checked on its own as well.
		Element element = (Element) vtq.toXMLTyped(parent, "vtq", options);
		VTQ fromXml = VTQ.fromXMLTyped(BaseTypes.NUMBER, element, options);
		assertEquals(QualityStatus.BAD, fromXml.getQuality());
		assertEquals(0, vtq.compareTo(fromXml));

		VTQ larger = new VTQ(new NumberPrimitive(2.5), new DateTime(1000L), QualityStatus.BAD);
		assertTrue(vtq.compareTo(larger) < 0);
		// A smaller value at a later time still sorts after 1.5 at time 1000, so time decides
		// before value.
		assertTrue(vtq.compareTo(new VTQ(new NumberPrimitive(0.5), new DateTime(2000L), QualityStatus.BAD)) < 0);
		// A quality code with no matching status maps to UNKNOWN instead of failing.
		assertEquals(QualityStatus.UNKNOWN, QualityStatus.fromCode((byte) 99));

		// The single row holds the plain double, the quality name as a string and the DateTime
		// under the VTQ column names.
		InfoTable table = vtq.toInfoTable();
		assertEquals(1, table.getRowCount());
		Map<String, Object> row = new HashMap<>();
		for (String name : new String[] { VTQ.VALUE, VTQ.QUALITY, VTQ.TIME }) {
			row.put(name, table.getFirstRow().getValue(name));
		}
		assertEquals(Map.of(VTQ.VALUE, 1.5, VTQ.QUALITY, "BAD", VTQ.TIME, new DateTime(1000L)), row);
	}
}
