/*
 * Checks that a base-type name plus text builds a primitive holding the parsed value, and that an
 * unknown name falls back to a string primitive. Also checks that the emptiness test treats null,
 * an empty string and an empty tag collection alike.
 */
package com.brilabex.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brilabex.types.BaseTypes;
import com.brilabex.types.TagCollection;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.TagCollectionPrimitive;
import com.brilabex.types.primitives.structs.Location;
import com.brilabex.types.primitives.structs.Timespan;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

class IPrimitiveTypeUtilsTest {
	@Test
	void buildsPrimitivesFromTextAndTestsEmptiness() throws Exception {
		assertEquals(5, IPrimitiveTypeUtils.createIPrimitiveTypeFromString("Integer", "5").getValue());
		assertEquals(2.5, IPrimitiveTypeUtils.createIPrimitiveTypeFromString("Number", "2.5").getValue());
		// The expected values are built with the same fromString parsers, so these checks show
		// that the utility dispatches to the right type, not how the text is parsed.
		assertEquals(Location.fromString("1,2,3"), IPrimitiveTypeUtils.createIPrimitiveTypeFromString("Location", "1,2,3").getValue());
		// A timespan is written as two ISO instants separated by a comma, start first.
		IPrimitiveType timespan = IPrimitiveTypeUtils.createIPrimitiveTypeFromString("Timespan", "2020-01-01T00:00:00.000Z,2020-01-02T00:00:00.000Z");
		assertEquals(new Timespan(new DateTime("2020-01-01T00:00:00.000Z"), new DateTime("2020-01-02T00:00:00.000Z")), timespan.getValue());
		assertEquals(TagCollection.fromString("a:b"), IPrimitiveTypeUtils.createIPrimitiveTypeFromString("TagCollection", "a:b").getValue());
		// For Vec3 and ThingCode only the base type is checked, not the parsed value.
		assertEquals(BaseTypes.VEC3, IPrimitiveTypeUtils.createIPrimitiveTypeFromString("Vec3", "1,2,3").getBaseType());
		assertEquals(BaseTypes.THINGCODE, IPrimitiveTypeUtils.createIPrimitiveTypeFromString("ThingCode", "1,2").getBaseType());
		// An unrecognised type name does not fail; the text is kept as a StringPrimitive equal to
		// one built directly.
		assertEquals(new StringPrimitive("x"), IPrimitiveTypeUtils.createIPrimitiveTypeFromString("Unknown", "x"));

		assertTrue(IPrimitiveTypeUtils.isNullOrEmpty(null));
		assertTrue(IPrimitiveTypeUtils.isNullOrEmpty(new StringPrimitive("")));
		assertFalse(IPrimitiveTypeUtils.isNullOrEmpty(new StringPrimitive("x")));
		// A tag collection with no tags counts as empty, just like a blank string.
		assertTrue(IPrimitiveTypeUtils.isNullOrEmpty(new TagCollectionPrimitive(new TagCollection())));
		assertFalse(IPrimitiveTypeUtils.isNullOrEmpty(new TagCollectionPrimitive(TagCollection.fromString("a:b"))));
	}
}
