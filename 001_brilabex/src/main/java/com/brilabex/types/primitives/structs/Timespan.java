/*
 * Holds an optional start and end DateTime plus a period string and converts them to and from
 * text, maps and JSON. compareTo goes through one shared comparator that orders by start, then
 * end, then period, with nulls first at each step. The text form writes dates through
 * DateUtilities and reads them with the DateTime string constructor, while the map form stores
 * epoch milliseconds, which fromMap rebuilds as DateTime values in the default time zone.
 */
package com.brilabex.types.primitives.structs;

import com.brilabex.common.utils.DateUtilities;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.joda.time.DateTime;
import org.json.JSONObject;

/**
 * A start and end instant (either may be null) with an opaque period text. The text form is
 * "start,end,period" with ISO dates; the map form holds the dates as epoch milliseconds.
 */
@BrilabexExtensionApiClass(since = { 6, 6 }, canInstantiate = true)
public class Timespan {

	public static final String START = "start";
	public static final String END = "end";
	public static final String PERIOD = "period";

	// nullsFirst lets compareTo accept missing parts: a timespan with no start sorts before any
	// timespan that has one.
	private static final Comparator<Timespan> ORDER = Comparator
			.comparing(Timespan::getStart, Comparator.nullsFirst(Comparator.<DateTime>naturalOrder()))
			.thenComparing(Timespan::getEnd, Comparator.nullsFirst(Comparator.<DateTime>naturalOrder()))
			.thenComparing(Timespan::getPeriod, Comparator.nullsFirst(Comparator.<String>naturalOrder()));

	private DateTime _start;
	private DateTime _end;
	// Period starts empty, but the three-argument constructor and setPeriod can store null, which
	// toString writes as an empty part.
	private String _period = "";

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public Timespan() {
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public Timespan(DateTime start, DateTime end) {
		_start = start;
		_end = end;
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public Timespan(DateTime start, DateTime end, String period) {
		this(start, end);
		_period = period;
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public DateTime getStart() {
		return _start;
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public void setStart(DateTime value) {
		_start = value;
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public DateTime getEnd() {
		return _end;
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public void setEnd(DateTime value) {
		_end = value;
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public String getPeriod() {
		return _period;
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public void setPeriod(String value) {
		_period = value;
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public int compareTo(Timespan value) {
		return ORDER.compare(this, value);
	}

	// A null date is written as an empty part.
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@Override
	public String toString() {
		return format(_start) + "," + format(_end) + "," + (_period != null ? _period : "");
	}

	private static String format(DateTime value) {
		return (value != null) ? DateUtilities.formatDateTime(value) : "";
	}

	// Reads "start,end[,period]"; the period keeps any further commas. Null or empty text gives an
	// empty timespan.
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public static Timespan fromString(String value) {
		Timespan timespan = new Timespan();
		if (value != null && !value.isEmpty()) {
			// Limit 3 keeps commas inside the period, so text with three commas puts everything
			// after the second comma into the period; text without a comma sets only start.
			String[] sValues = value.split(",", 3);
			timespan.setStart(parse(sValues[0]));
			timespan.setEnd((sValues.length > 1) ? parse(sValues[1]) : null);
			timespan.setPeriod((sValues.length > 2) ? sValues[2] : "");
		}
		return timespan;
	}

	private static DateTime parse(String value) {
		// Blank parts become null; other text goes to the DateTime constructor, which throws
		// IllegalArgumentException on text it cannot parse.
		return value.trim().isEmpty() ? null : new DateTime(value.trim());
	}

	// Dates are epoch milliseconds; a missing date stays null and a missing period is empty.
	public static Timespan fromMap(Map<String, Object> props) {
		Object start = props.get(START);
		Object end = props.get(END);
		Object period = props.get(PERIOD);
		// A date that is present must be a Number, otherwise the cast throws ClassCastException; a
		// period of any type is kept as its text.
		return new Timespan((start != null) ? new DateTime(((Number) start).longValue()) : null,
				(end != null) ? new DateTime(((Number) end).longValue()) : null, (period != null) ? period.toString() : "");
	}

	public static Timespan fromJSON(JSONObject props) {
		return fromMap(props.toMap());
	}

	public Map<String, Object> toMap() {
		Map<String, Object> props = new HashMap<String, Object>();
		// Null dates are left out of the map, and fromMap reads an absent key back as null.
		if (_start != null) {
			props.put(START, _start.getMillis());
		}
		if (_end != null) {
			props.put(END, _end.getMillis());
		}
		props.put(PERIOD, _period);
		return props;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Timespan)) {
			return false;
		}
		Timespan that = (Timespan) obj;
		// DateTime.equals also compares the chronology, so the same instant in two time zones is
		// not equal here even though compareTo returns 0 for it.
		return Objects.equals(_start, that._start) && Objects.equals(_end, that._end) && Objects.equals(_period, that._period);
	}

	@Override
	public int hashCode() {
		return Objects.hash(_start, _end, _period);
	}
}
