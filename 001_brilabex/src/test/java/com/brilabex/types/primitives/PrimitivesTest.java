/*
 * Exercises the primitive value wrappers. It covers ordering, hashing and cloning; a variant's
 * round trips through JSON, XML and a byte stream; conversion back from an XML document; variant
 * comparison with nulls; binary content, MIME type and GUIDs; and deep copies of JSON. A shared
 * default options object serves every conversion except in the XML document test, which uses
 * import mode with plain passwords. The helper sortsAndClones applies one set of ordering and
 * cloning checks to several primitive types.
 */
package com.brilabex.types.primitives;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.TagCollection;
import com.brilabex.types.primitives.structs.Timespan;
import com.brilabex.types.primitives.structs.Vec3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class PrimitivesTest {
	/**
	 * Default serialization options; the tests that use them read and write with the same object,
	 * so both sides of each round trip agree.
	 */
	private final SerializationOptions options = new SerializationOptions();

	@Test
	void comparesHashesClonesAndSorts() {
		List<NumberPrimitive> list = new ArrayList<>(Arrays.asList(new NumberPrimitive(3.0), new NumberPrimitive(-1.0), new NumberPrimitive(2.0)));
		// A primitive doubles as a comparator, so an empty NumberPrimitive can sort the others: 3,
		// -1, 2 becomes -1, 2, 3.
		list.sort(new NumberPrimitive());
		assertEquals(Arrays.asList(new NumberPrimitive(-1.0), new NumberPrimitive(2.0), new NumberPrimitive(3.0)), list);
		assertTrue(new StringPrimitive("a").compareTo("b") < 0);
		Vec2Primitive vec = new Vec2Primitive(1.0, 2.0);
		// The clone must be equal and hash alike, yet own its value. Setting x to 5 on the copy
		// leaves the original at 1, which then compares below the copy.
		Vec2Primitive copy = vec.clone();
		assertEquals(vec, copy);
		assertEquals(vec.hashCode(), copy.hashCode());
		copy.getValue().setX(5);
		assertNotEquals(vec, copy);
		assertTrue(vec.compare(vec, copy) < 0);

		sortsAndClones(new LocationPrimitive(1.0, 2.0, 3.0), new LocationPrimitive(59.91, 10.75, 0.0));
		sortsAndClones(new ThingCodePrimitive(1, 9L), new ThingCodePrimitive(2, 1L));
		TagCollectionPrimitive tags = new TagCollectionPrimitive(TagCollection.fromString("plant:oslo,line:two"));
		sortsAndClones(new TagCollectionPrimitive(TagCollection.fromString("line:one")), tags);
		// Editing a tag on the clone must not reach the original, so the clone must hold separate
		// tag link objects, not just a separate list.
		tags.clone().getValue().get(0).setVocabularyTerm("rome");
		assertEquals("plant:oslo,line:two", tags.getStringValue());
	}

	// low must sort before high, and a clone of high must equal it without sharing its value
	@SuppressWarnings("unchecked")
	private static <T extends IPrimitiveType<T, ?>> void sortsAndClones(T low, T high) {
		// High is placed first so that the sort has to reorder the list.
		List<T> list = new ArrayList<>(Arrays.asList(high, low));
		list.sort(low);
		assertEquals(Arrays.asList(low, high), list);
		// compareTo takes the raw value of the other side, not its wrapper.
		assertTrue(low.compareTo(high.getValue()) < 0);
		T copy = (T) high.clone();
		assertEquals(high, copy);
		assertEquals(high.hashCode(), copy.hashCode());
		// Distinct value objects show the copy is not shallow.
		assertNotSame(high.getValue(), copy.getValue());
	}

	@Test
	void variantKeepsItsTypeThroughJsonXmlAndStream() throws Exception {
		// A Vec3 turned into a variant records VEC3 as its base type. Each reader below must
		// rebuild an equal variant from that.
		VariantPrimitive variant = VariantPrimitive.convertFromObject(new Vec3(1, 2, 3), options);
		assertEquals(BaseTypes.VEC3, variant.getValue().getBaseType());
		JSONObject json = (JSONObject) variant.toJSON(options);
		assertEquals("VEC3", json.getString("baseType"));
		assertEquals(variant, VariantPrimitive.convertFromObject(json, options));
		byte[] bytes = BaseTypes.WritePrimitiveToByteArray(variant, options);
		assertEquals(variant, BaseTypes.ReadPrimitiveFromByteArray(bytes, options));
		// In XML the variant writes its value as text under the parent element. Both the XML
		// reader and the generic object reader must rebuild the variant from that parent.
		Element parent = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("p");
		parent.appendChild(variant.toXML(parent, options));
		assertEquals("1.0,2.0,3.0", parent.getTextContent());
		assertEquals(variant, VariantPrimitive.convertFromXML(parent, options));
		assertEquals(variant, VariantPrimitive.convertFromObject(parent, options));
	}

	@Test
	void convertsXmlDocumentsThroughTheirRootElement() throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		// One root element is reused for every type. Clearing its text before each append leaves
		// only the current value, and the conversion gets the whole document, which it must read
		// through its root.
		Element root = (Element) doc.appendChild(doc.createElement("value"));
		// passwords are written as plain text, as no encryption key is set here
		SerializationOptions plain = new SerializationOptions(SerializationOptions.ModeOption.IMPORT, SerializationOptions.UniversalOption.PASSWORD);
		for (IPrimitiveType<?, ?> value : Arrays.asList(new BlobPrimitive(new byte[] { 1, 2 }), new DatetimePrimitive(5L),
				new IntegerPrimitive(7), new JSONPrimitive(new JSONObject("{\"a\":1}")), new LocationPrimitive(1.0, 2.0, 3.0),
				new LongPrimitive(8L), new PasswordPrimitive("pw"), new TagCollectionPrimitive(TagCollection.fromString("a:b")),
				new TimespanPrimitive(new Timespan(new DateTime(0L), new DateTime(1000L), "P1D")), new Vec2Primitive(1.0, 2.0),
				new Vec4Primitive(1.0, 2.0, 3.0, 4.0), new BooleanPrimitive(true), new NumberPrimitive(1.5), new StringPrimitive("s"),
				new ThingCodePrimitive(1, 2L), new Vec3Primitive(1.0, 2.0, 3.0))) {
			root.setTextContent(null);
			root.appendChild(value.toXML(root, plain));
			// Comparing string forms checks every type with one assertion, whatever its value
			// class.
			assertEquals(value.getStringValue(), BaseTypes.ConvertToPrimitive(doc, value.getBaseType(), plain).getStringValue());
		}
	}

	@Test
	void variantCompare() throws Exception {
		// Variants made from 1 and 2 compare by value, and compareTo also accepts a plain double.
		// In compare, two nulls give 0, and a non-null first argument against null gives 1.
		VariantPrimitive one = VariantPrimitive.convertFromObject(1, options);
		VariantPrimitive two = VariantPrimitive.convertFromObject(2, options);
		assertTrue(one.compare(one, two) < 0);
		assertTrue(one.compareTo(2.0) < 0);
		assertEquals(0, one.compare(null, null));
		assertEquals(1, one.compare(one, null));
	}

	@Test
	void binaryContentAndGuids() throws Exception {
		byte[] png = { -119, 80, 78, 71, 13, 10 };
		// The MIME type is worked out from the decoded content: these bytes give image/png, while
		// text that is not valid Base64 gives image/unknown.
		ImagePrimitive image = new ImagePrimitive(Base64.getEncoder().encodeToString(png));
		assertEquals("image/png", image.getMimeType());
		assertArrayEquals(png, image.getValue());
		assertEquals("image/unknown", new ImagePrimitive("not base64!").getMimeType());
		// unset content streams as empty content
		assertEquals(new ImagePrimitive(), BaseTypes.ReadPrimitiveFromByteArray(BaseTypes.WritePrimitiveToByteArray(new ImagePrimitive((byte[]) null), options), options));
		assertEquals(new BlobPrimitive(), BaseTypes.ReadPrimitiveFromByteArray(BaseTypes.WritePrimitiveToByteArray(new BlobPrimitive((byte[]) null), options), options));
		// A blob converts from a byte array or from its string form, and both give equal blobs;
		// the bytes 1, 2, 3 give the string AQID.
		BlobPrimitive blob = BlobPrimitive.convertFromObject(new byte[] { 1, 2, 3 }, options);
		assertEquals("AQID", blob.getStringValue());
		assertEquals(blob, BlobPrimitive.convertFromObject("AQID", options));
		// Any other source type fails, and the message names the Java class and the target type.
		Exception wrong = assertThrows(Exception.class, () -> BlobPrimitive.convertFromObject(42, options));
		assertEquals("Unable To Convert From java.lang.Integer to BLOB", wrong.getMessage());
		// A new GUID must print back unchanged through UUID.fromString, and two calls must give
		// different values.
		String guid = GUIDPrimitive.getNewGUID().getValue();
		assertEquals(guid, UUID.fromString(guid).toString());
		assertNotEquals(guid, GUIDPrimitive.getNewGUID().getValue());
	}

	@Test
	void deepClonesJson() throws Exception {
		JSONObject original = new JSONObject("{\"a\":{\"b\":[1,{\"c\":2}]},\"n\":null}");
		// After c is set to 9 in the clone, the original still holds 2, so nested objects and
		// arrays are copied. A JSON null stays null in the copy.
		JSONObject clone = JSONPrimitive.deepClone(original);
		assertEquals(original.toString(), clone.toString());
		((JSONArray) clone.getJSONObject("a").get("b")).getJSONObject(1).put("c", 9);
		assertEquals(2, original.getJSONObject("a").getJSONArray("b").getJSONObject(1).getInt("c"));
		assertNotSame(original.getJSONObject("a"), clone.getJSONObject("a"));
		assertTrue(clone.isNull("n"));
	}
}
