/*
 * Holds a latitude, longitude and elevation as boxed doubles and converts them between text, maps,
 * JSON and a binary stream. Every parser builds through the longitude-first constructor and then
 * sets elevation. The map form uses the three key constants and the stream form writes three
 * doubles in latitude, longitude, elevation order, so readFromStream must keep the same order as
 * writeToStream.
 */
package com.brilabex.types.primitives.structs;

import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

/**
 * A geographic position. The text form is "latitude,longitude,elevation"; the two-argument
 * constructor takes longitude first. Ordering compares latitude, longitude, then elevation. A part
 * set to null keeps its default, 0.
 */
@BrilabexExtensionApiClass(since = { 6, 6 }, canInstantiate = true)
public class Location {

	public static final String LATITUDE = "latitude";
	public static final String LONGITUDE = "longitude";
	public static final String ELEVATION = "elevation";

	// Fields start at 0.0 and the setters turn null into 0.0, so compareTo, toString and
	// writeToStream can unbox them without a null check.
	private Double _latitude = 0.0;
	private Double _longitude = 0.0;
	private Double _elevation = 0.0;

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public Location() {
	}

	// Arguments are longitude then latitude, the reverse of the text form; fromString and fromMap
	// pass them in this order.
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public Location(double longitude, double latitude) {
		_longitude = longitude;
		_latitude = latitude;
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public Double getLatitude() {
		return _latitude;
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public void setLatitude(Double value) {
		_latitude = (value == null) ? 0.0 : value;
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public Double getLongitude() {
		return _longitude;
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public void setLongitude(Double value) {
		_longitude = (value == null) ? 0.0 : value;
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public Double getElevation() {
		return _elevation;
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public void setElevation(Double value) {
		_elevation = (value == null) ? 0.0 : value;
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public int compareTo(Location value) {
		// Double.compareTo is used, so -0.0 sorts below 0.0 and NaN above every number, unlike
		// comparing with ==.
		int result = _latitude.compareTo(value._latitude);
		if (result == 0) {
			result = _longitude.compareTo(value._longitude);
		}
		return (result == 0) ? _elevation.compareTo(value._elevation) : result;
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public boolean isDefaultValue() {
		// Objects.equals on Doubles uses Double.equals, so a part holding -0.0 does not count as
		// default.
		return Objects.equals(_latitude, 0.0) && Objects.equals(_longitude, 0.0) && Objects.equals(_elevation, 0.0);
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@Override
	public String toString() {
		return _latitude + "," + _longitude + "," + _elevation;
	}

	// Null or empty text gives the default location; a missing elevation is 0.
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public static Location fromString(String value) {
		Location location = new Location();
		if (value != null && !value.trim().isEmpty()) {
			// Parts are not trimmed here, but Double.parseDouble ignores surrounding spaces; e.g.
			// "48.1,11.5,520" gives latitude 48.1, longitude 11.5, elevation 520, and any fourth
			// part is ignored.
			String[] sValues = value.split(",");
			if (sValues.length < 2) {
				throw new IllegalArgumentException("Illegal string format, expect latitude,longitude[,elevation]");
			}
			location = new Location(Double.parseDouble(sValues[1]), Double.parseDouble(sValues[0]));
			if (sValues.length > 2) {
				location.setElevation(Double.parseDouble(sValues[2]));
			}
		}
		return location;
	}

	public static Location fromJSON(JSONObject props) {
		return fromMap(props.toMap());
	}

	// Accepts numbers or numeric text; a missing key is 0.
	public static Location fromMap(Map<?, ?> props) {
		// Values go through toString and Double.parseDouble, so 5 and "5" both give 5.0;
		// non-numeric text throws NumberFormatException.
		Location location = new Location(toDouble(props.get(LONGITUDE)), toDouble(props.get(LATITUDE)));
		location.setElevation(toDouble(props.get(ELEVATION)));
		return location;
	}

	private static double toDouble(Object value) {
		return (value == null) ? 0.0 : Double.parseDouble(value.toString());
	}

	public Map<String, Object> toMap() {
		Map<String, Object> props = new HashMap<String, Object>();
		props.put(LATITUDE, _latitude);
		props.put(LONGITUDE, _longitude);
		props.put(ELEVATION, _elevation);
		return props;
	}

	public static Location readFromStream(EnhancedDataInputStream dis) throws IOException {
		Location location = new Location();
		// Reads the doubles in the order writeToStream writes them: latitude, longitude,
		// elevation.
		location.setLatitude(dis.readDouble());
		location.setLongitude(dis.readDouble());
		location.setElevation(dis.readDouble());
		return location;
	}

	public void writeToStream(EnhancedDataOutputStream dos) throws IOException {
		dos.writeDouble(_latitude);
		dos.writeDouble(_longitude);
		dos.writeDouble(_elevation);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Location)) {
			return false;
		}
		Location that = (Location) obj;
		return Objects.equals(_latitude, that._latitude) && Objects.equals(_longitude, that._longitude) && Objects.equals(_elevation, that._elevation);
	}

	@Override
	public int hashCode() {
		return Objects.hash(_latitude, _longitude, _elevation);
	}
}
