/*
 * Holds a mutable pair of double coordinates, defaulting to 0, and converts it to and from maps,
 * JSON, comma-separated strings and a binary stream of two doubles. Ordering compares x and then
 * y, and equals and hashCode treat -0.0 and 0.0 alike while requiring the exact same class. Vec3
 * extends this class and reuses its parsing, streaming and map and JSON output for the first two
 * coordinates.
 */
package com.brilabex.types.primitives.structs;

import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@BrilabexExtensionApiClass(since = { 7, 1 }, canInstantiate = true)
public class Vec2 {
	
	public static final String X = "x";
    public static final String Y = "y";

	// Used by the no-arg constructor, by fromJSON for absent keys, and by isDefaultValue.
	protected static final double DEFAULT_X = 0; // Default to zero
	protected static final double DEFAULT_Y = 0; // Default to zero
	
	protected double x = DEFAULT_X;
	protected double y = DEFAULT_Y;
	
	public Vec2() {
		this(DEFAULT_X, DEFAULT_Y);
	}
	
	public Vec2(double x, double y) {
		this.x = x;
		this.y = y;
	}

	@BrilabexExtensionApiMethod(since = { 7, 1 })
	public double getX() {
		return this.x;
	}

	@BrilabexExtensionApiMethod(since = { 7, 1 })
	public void setX(double value) {
		this.x = value;
	}
	
	@BrilabexExtensionApiMethod(since = { 7, 1 })
	public double getY() {
		return this.y;
	}

	@BrilabexExtensionApiMethod(since = { 7, 1 })
	public void setY(double value) {
		this.y = value;
	}

	@BrilabexExtensionApiMethod(since = { 7, 1 })
	public int compareTo(Object value) {
		return (compare(this, (Vec2)value));
	}

	@BrilabexExtensionApiMethod(since = { 7, 1 })
	protected int compare(Vec2 v1, Vec2 v2) {
		// Double.compareTo puts -0.0 below 0.0 and NaN above every number, unlike ==; for example
		// (1,5) against (1,3) ties on x and returns a positive result from y.
		int result = Double.valueOf(v1.getX()).compareTo(Double.valueOf(v2.getX()));
		
		if (result == 0) {
			result = Double.valueOf(v1.getY()).compareTo(Double.valueOf(v2.getY()));
		}
		
		return result;
	}
	
	public static Vec2 fromMap(Map<String, Object> props) {
		// Both keys must be present with Number values; a missing key throws NullPointerException
		// and any other type throws ClassCastException.
		return new Vec2(((Number) (props.get(X))).doubleValue(), ((Number) (props.get(Y))).doubleValue());
	}
	
	public static Vec2 fromJSON(JSONObject props) {
		// A missing or unparsable coordinate becomes 0 instead of failing.
		return new Vec2(props.optDouble(X, Vec2.DEFAULT_X), props.optDouble(Y, Vec2.DEFAULT_Y));
	}
	
	public Map<String, Object> toMap() {
		HashMap<String, Object> props = new HashMap<String, Object>();
		props.put(Vec2.X, this.getX());
		props.put(Vec2.Y, this.getY());
		
		return props;
	}

	public JSONObject toJSON() {
		JSONObject props = JSONUtilities.createJSON();

		try {
			// org.json rejects NaN and infinite doubles with a JSONException, so such a coordinate
			// is silently left out of the result.
			props.put(Vec2.X, this.getX());
			props.put(Vec2.Y, this.getY());
		}catch (JSONException eJSONPut) {
			// ignore exceptions while putting values into JSON
		}

		return props;
	}

	@BrilabexExtensionApiMethod(since = { 7, 1 })
	@Override
	public String toString() {
		StringBuilder vec2 = new StringBuilder();
		// For example (1.5, -2.0) prints as "1.5,-2.0", which fromString parses back.
		vec2.append(this.getX());
		vec2.append(",");
		
		vec2.append(this.getY());
		
		return vec2.toString();
	}

	@BrilabexExtensionApiMethod(since = { 7, 1 })
	public boolean isDefaultValue() { 
		// Compared with ==, so -0.0 counts as the default and NaN never does.
		return (this.getX() == DEFAULT_X && this.getY() == DEFAULT_Y);
	}
	
	@BrilabexExtensionApiMethod(since = { 7, 1 })
	public static Vec2 fromString(String value) {
		Vec2 vec2 = new Vec2();
		if (value != null) {
			String[] sValues = value.split(",");
			// Parts beyond the second are ignored; an empty string splits into one part and throws
			// IllegalArgumentException, and a non-numeric part throws NumberFormatException.
			vec2 = fromStringArray(sValues);
		}
		return vec2;
    }
	
	protected static Vec2 fromStringArray(String[] sValues) {
		if (sValues.length < 2) {
			throw new IllegalArgumentException("Illegal string format, expect two values");
		}
		
		return new Vec2(Double.parseDouble(sValues[0]), Double.parseDouble(sValues[1]));
	}

    public static Vec2 readFromStream(EnhancedDataInputStream dis) throws IOException {
		// Java evaluates arguments left to right, so x is read before y, matching writeToStream.
		return new Vec2(dis.readDouble(), dis.readDouble());
    }
    
    /**
     * Writes the Vec2 to the given output stream
     * @param dos
     * @throws IOException
     */
	public void writeToStream(EnhancedDataOutputStream dos) throws IOException {
   		dos.writeDouble(getX());
   		dos.writeDouble(getY());
	}
	
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		
		// Only the same class matches, so a Vec2 never equals a Vec3 in either direction.
		if (obj != null && obj.getClass() == this.getClass()) {
			Vec2 that = (Vec2)obj;
			
			// Primitive == makes 0.0 equal -0.0 and NaN unequal to itself.
			return (this.x == that.x && this.y == that.y);
		}
		
		return false;
	}
	
	// mixes the raw bits of both coordinates; adding 0.0 turns -0.0 into 0.0, as equals treats
	// them alike
	public int hashCode() {
		int hash = 19392881;
		long lx = Double.doubleToRawLongBits(x + 0.0);
		long ly = Double.doubleToRawLongBits(y + 0.0);
		
		hash ^= ((int)lx ^ Integer.reverse((int)(lx >>> 32)));
		// The y bits are rotated differently from the x bits so that swapping the two coordinates
		// usually changes the hash.
		hash ^= (Integer.rotateLeft((int)ly, 3) ^ Integer.rotateRight(Integer.reverse((int)(ly >>> 32)), 3));
		
		return hash;
	}
}
