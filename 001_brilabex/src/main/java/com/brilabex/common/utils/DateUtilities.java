package com.brilabex.common.utils;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.joda.time.format.ISOPeriodFormat;
import org.joda.time.format.PeriodFormatter;

@BrilabexExtensionApiClass(since = { 6, 6 }, canInstantiate = true)
/**
 * Date/Time utility class
 */
public final class DateUtilities {
	private static final String RFC_1123_FORMAT = "EEE, dd MMM yyyy HH:mm:ss 'GMT'";

	private DateUtilities() {
	}

	// Joda formatters are immutable, so these shared statics can be used from many threads at
	// once.
	private static DateTimeFormatter fmtParse = ISODateTimeFormat.dateTimeParser();
	private static DateTimeFormatter fmtPrint = ISODateTimeFormat.dateTime();
	private static DateTimeFormatter fmtDatePrint = ISODateTimeFormat.date();
	// HTTP dates are always in GMT with English day and month names, whatever the JVM defaults.
	private static DateTimeFormatter fmtExpiresDate = DateTimeFormat.forPattern(RFC_1123_FORMAT).withZoneUTC().withLocale(Locale.US);
	private static PeriodFormatter fmtPeriod = ISOPeriodFormat.standard();

	/**
	 * Parses a string representing a date/time into a joda DateTime
	 * 
	 * @param value
	 * @return DateTime
	 * @throws Exception
	 */
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public static DateTime parseDateTime(String value) throws Exception {
		// This parser also accepts date-only input. An offset in the text moves the instant, but
		// the result is in the JVM default zone.
		return fmtParse.parseDateTime(value);
	}

	/**
	 * Parses a string representing a date/time using the supplied format. Only
	 * the first characters of the value are parsed, as many as the format has
	 * characters other than single quotes.
	 * 
	 * @param value
	 * @param format
	 * @return DateTime
	 * @throws Exception
	 */
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public static DateTime parseDateTime(String value, String format) throws Exception {
		// for format strings containing quoted data, the quote characters are not
		// counted when truncating the value to the length of the format

		int formatChars = 0;
		// Quote characters are left out of the count. For example, the format yyyy-MM-dd'T'HH has
		// 15 characters, 2 of them quotes, so 13 are counted.
		for (int i = 0; i < format.length(); i++) {
			if (format.charAt(i) != '\'') {
				formatChars++;
			}
		}

		DateTimeFormatter formatter = DateTimeFormat.forPattern(format);
		// The value is cut to formatChars characters, so trailing text such as minutes or a zone
		// is ignored. A value shorter than formatChars throws StringIndexOutOfBoundsException.
		return formatter.parseDateTime(value.substring(0, formatChars));
	}

	/**
	 * Format the stamp Date according to the HTTP standard
	 * 
	 * @param value
	 * @return String
	 */
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public static String formatExpiresDate(DateTime value) {
		return fmtExpiresDate.print(value);
	}

	/**
	 * Parses a HTTP expires date string and returns the datetime.
	 * 
	 * @param value
	 * @return DateTime
	 */
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public static DateTime parseExpiresDate(String value) {
		return fmtExpiresDate.parseDateTime(value);
	}

	/**
	 * Formats a DateTime as a yyyyMMdd_HHmmss timestamp
	 * 
	 * @param time
	 * @return String
	 */
	public static String formatDateTimeStamp(DateTime time) {
		// Fields are read in the value's own zone, with no conversion. For example, year 987,
		// month 3, day 4 at 7:05:09 gives 09870304_070509.
		int year = time.year().get();
		int month = time.monthOfYear().get();
		int day = time.dayOfMonth().get();
		int hour = time.hourOfDay().get();
		int minute = time.minuteOfHour().get();
		int second = time.secondOfMinute().get();

		return String.format("%04d", year) + String.format("%02d", month)
				+ String.format("%02d", day) + "_" + String.format("%02d", hour)
				+ String.format("%02d", minute) + String.format("%02d", second);
	}

	/**
	 * Formats a DateTime into a standard ISO format
	 * 
	 * @param value
	 * @return String
	 */
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public static String formatDateTime(DateTime value) {
		return fmtPrint.print(value);
	}

	/**
	 * Formats a DateTime using the supplied format string
	 * 
	 * @param value
	 * @param format
	 * @return String
	 */
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public static String formatDate(DateTime value, String format) {
		DateTimeFormatter formatter = DateTimeFormat.forPattern(format);
		return formatter.print(value);
	}

	/**
	 * Formats a date using ISO specification
	 * 
	 * @param value
	 * @return String
	 */
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public static String formatDate(DateTime value) {
		return fmtDatePrint.print(value);
	}

	/**
	 * Parses a string time period into a joda Period object
	 * 
	 * @param value
	 * @return Period
	 * @throws Exception
	 */
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public static Period parsePeriod(String value) throws Exception {
		// Only the ISO form, such as P1DT2H, is accepted. Other text throws
		// IllegalArgumentException.
		return fmtPeriod.parsePeriod(value);
	}

	/**
	 * Formats a Period into an ISO time period string
	 * 
	 * @param value
	 * @return String
	 */
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public static String formatPeriod(Period value) {
		return fmtPeriod.print(value);
	}

	/**
	 * Formats a time in milliseconds into an ISO formatted string
	 * 
	 * @param value
	 * @return String
	 */
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public static String formatRawDateTime(long value) {
		// The value is milliseconds since the epoch, printed in the JVM default zone with
		// milliseconds and offset.
		return fmtPrint.print(value);
	}

	/**
	 * Determines if the specified DateTime falls within the specified date range.
	 * 
	 * @param value
	 * @param startTime
	 * @param endTime
	 * @return boolean
	 */
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public static boolean dateIsIncluded(DateTime value, DateTime startTime, DateTime endTime) {
		boolean includeDate = false;
		// Time of day is ignored, so both ends are whole days and inclusive. Joda treats a null
		// argument as the current moment.
		DateTimeComparator dateOnlyComparator = DateTimeComparator.getDateOnlyInstance();

		int c1 = dateOnlyComparator.compare(value, startTime);
		int c2 = dateOnlyComparator.compare(endTime, value);

		// If startTime is after endTime, this is never true.
		if (c1 >= 0 && c2 >= 0) {
			includeDate = true;
		}

		return includeDate;
	}

	/**
	 * Determines if the specified DateTime falls within the specified date & time
	 * range.
	 * 
	 * @param value
	 * @param startTime
	 * @param endTime
	 * @return boolean
	 */
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public static boolean dateTimeIsIncluded(DateTime value, DateTime startTime, DateTime endTime) {
		boolean includeDateTime = false;

		// A null value returns false instead of being compared as now. A null start or end is
		// still compared as now.
		if (value != null) {
			DateTimeComparator dtComparator = DateTimeComparator.getInstance();

			int c1 = dtComparator.compare(value, startTime);
			int c2 = dtComparator.compare(endTime, value);

			if (c1 >= 0 && c2 >= 0)
				includeDateTime = true;
		}
		return includeDateTime;
	}
}
