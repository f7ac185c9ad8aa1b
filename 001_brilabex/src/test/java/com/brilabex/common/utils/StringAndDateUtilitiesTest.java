/*
 * Pins down the behaviour of StringUtilities, DateUtilities and StreamUtilities with fixed inputs.
 * It covers URL encoding and decoding, lenient parsing of booleans and numbers, case and plural
 * conversion, splitting, hex checks and stream reading. It also covers date formatting, parsing
 * and range checks on one UTC instant, and the conversion of numbers to bytes.
 */
package com.brilabex.common.utils;

import static org.junit.jupiter.api.Assertions.*;

import com.brilabex.common.exceptions.InvalidRequestException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;

class StringAndDateUtilitiesTest {
	@Test
	void stringHelpers() throws Exception {
		assertEquals("a+b%26c", StringUtilities.encodeString("a b&c"));
		assertEquals("a+b&c", StringUtilities.decodeString("a+b%26c"));
		// The one-argument decode keeps '+' as it is, while passing false turns it into a space;
		// %26 becomes & either way.
		assertEquals("a b&c", StringUtilities.decodeString("a+b%26c", false));
		assertEquals("a%2Bb", StringUtilities.doubleEncode("a b"));
		assertTrue(StringUtilities.parseBoolean("TRUE") && StringUtilities.parseBoolean("2"));
		assertFalse(StringUtilities.parseBoolean("0") || StringUtilities.parseBoolean("yes") || StringUtilities.parseBoolean(null));
		assertEquals(0, StringUtilities.parseInt("x"));
		// The leading space makes the text fail to parse, so null comes back instead of 7.
		assertNull(StringUtilities.parseIntOrNull(" 7"));
		assertEquals(1234.5, StringUtilities.toDouble("$1,234.50"));
		assertTrue(StringUtilities.isNumber("1e3"));
		assertFalse(StringUtilities.isNumeric("1.5"));
		assertEquals("Hello", StringUtilities.toCapitalized("hELLO"));
		assertEquals("fooBar", StringUtilities.toCamelCase("FooBar"));
		assertEquals("cities", StringUtilities.toPlural("city"));
		// Only the semicolon splits here, and the comma stays inside the second element.
		assertArrayEquals(new String[] { "a", "b,c" }, StringUtilities.stringToList("a;b,c"));
		assertArrayEquals(new String[] { "a", "b" }, StringUtilities.splitStringAndTrim(" a , b"));
		assertEquals("0aff", StringUtilities.toHexString(new byte[] { 10, -1 }));
		StringUtilities.validateHexString("0aFF", 4);
		assertThrows(InvalidRequestException.class, () -> StringUtilities.validateHexString("0g", 2));
		assertEquals("a\\+b\\:c", StringUtilities.escapeLuceneTerm("a+b:c"));
		assertEquals("\u00e9", StringUtilities.byteArrayToString(StringUtilities.stringToByteArray("\u00e9")));
		BufferedInputStream open = new BufferedInputStream(new ByteArrayInputStream("ab".getBytes(StandardCharsets.UTF_8)));
		assertEquals("ab", StringUtilities.readFromStream(open, false));
		// A closed BufferedInputStream throws on read, so getting -1 shows the reader left the
		// stream open at its end.
		assertEquals(-1, open.read()); // still open
	}

	@Test
	void dateHelpers() throws Exception {
		DateTime t = new DateTime(2024, 3, 4, 7, 5, 9, 120, DateTimeZone.UTC);
		assertEquals(t.getMillis(), DateUtilities.parseDateTime("2024-03-04T07:05:09.120Z").getMillis());
		assertEquals(t.getMillis(), DateUtilities.parseDateTime(DateUtilities.formatRawDateTime(t.getMillis())).getMillis());
		// The pattern stops at the hour, and the :59 after it does not change the hour of 7.
		assertEquals(7, DateUtilities.parseDateTime("2024-03-04T07:59", "yyyy-MM-dd'T'HH").getHourOfDay());
		assertEquals("20240304_070509", DateUtilities.formatDateTimeStamp(t));
		assertEquals("2024-03-04", DateUtilities.formatDate(t));
		assertEquals("04/03/2024", DateUtilities.formatDate(t, "dd/MM/yyyy"));
		// Expires dates hold whole seconds, so the 120 ms are lost and the round trip matches t
		// with its millis set to zero.
		assertEquals(t.withMillisOfSecond(0).getMillis(), DateUtilities.parseExpiresDate(DateUtilities.formatExpiresDate(t)).getMillis());
		assertEquals("Mon, 04 Mar 2024 07:05:09 GMT", DateUtilities.formatExpiresDate(t.withZone(DateTimeZone.forOffsetHours(2))));
		assertEquals("P1DT2H", DateUtilities.formatPeriod(DateUtilities.parsePeriod("P1DT2H")));
		assertTrue(DateUtilities.dateIsIncluded(t, t.plusHours(1), t.plusHours(2)));
		// t lies an hour before a range on the same day: dateIsIncluded still accepts it but
		// dateTimeIsIncluded does not. With t equal to the start, the next line is true, so the
		// start is inclusive.
		assertFalse(DateUtilities.dateTimeIsIncluded(t, t.plusHours(1), t.plusHours(2)));
		assertTrue(DateUtilities.dateTimeIsIncluded(t, t, t.plusHours(2)));
	}

	@Test
	void numbersAndStreamsToBytes() throws Exception {
		// 258 = 1 * 256 + 2, written big-endian over four bytes.
		assertArrayEquals(new byte[] { 0, 0, 1, 2 }, StreamUtilities.integerToBytes(258));
		assertEquals(-2L, ByteBuffer.wrap(StreamUtilities.longToBytes(-2L)).getLong());
		assertEquals(1.5, ByteBuffer.wrap(StreamUtilities.doubleToBytes(1.5)).getDouble());
		assertArrayEquals(new byte[] { 1 }, StreamUtilities.booleanToBytes(true));
		byte[] text = "h\u00e9llo".getBytes(StandardCharsets.UTF_8);
		assertArrayEquals(text, StreamUtilities.readStreamToByteArray(StreamUtilities.byteArrayToStream(text)));
		assertEquals("h\u00e9llo", StreamUtilities.readStreamToString(StreamUtilities.byteArrayToStream(text), "UTF-8"));
	}
}
