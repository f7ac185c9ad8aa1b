package com.brilabex.types.primitives.structs;

import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds w to the inherited x, y and z. Ordering, equality and stream layout extend Vec3's with w last.
 */
@BrilabexExtensionApiClass(since = { 7, 1 }, canInstantiate = true)
public class Vec4 extends Vec3 {

	public static final String W = "w";

	private static final double DEFAULT_W = 0; // Default to zero

	private double w = DEFAULT_W;

	@BrilabexExtensionApiMethod(since = { 7, 1 })
	public Vec4() {
		this(new Vec3(), DEFAULT_W);
	}

	@BrilabexExtensionApiMethod(since = { 7, 1 })
	public Vec4(double x, double y, double z, double w) {
		super(x, y, z);

		this.w = w;
	}

	@BrilabexExtensionApiMethod(since = { 7, 1 })
	public Vec4(Vec3 vec3, double w) {
		this(vec3.getX(), vec3.getY(), vec3.getZ(), w);
	}

	@BrilabexExtensionApiMethod(since = { 7, 1 })
	public double getW() {
		return this.w;
	}

	@BrilabexExtensionApiMethod(since = { 7, 1 })
	public void setW(double value) {
		this.w = value;
	}

	@Override
	@BrilabexExtensionApiMethod(since = { 7, 1 })
	public int compareTo(Object value) {
		// The argument must be a Vec4. Passing a Vec3 or Vec2 throws ClassCastException.
		return compare(this, (Vec4) value);
	}

	@BrilabexExtensionApiMethod(since = { 7, 1 })
	protected int compare(Vec4 v1, Vec4 v2) {
		int result = super.compare(new Vec3(v1.getX(), v1.getY(), v1.getZ()), new Vec3(v2.getX(), v2.getY(), v2.getZ()));

		if (result == 0) {
			result = Double.valueOf(v1.getW()).compareTo(v2.getW());
		}

		return result;
	}

	public static Vec4 fromMap(Map<String, Object> props) {
		// Also requires "w", which fails the same way as a missing x, y or z.
		return new Vec4(Vec3.fromMap(props), ((Number) (props.get(W))).doubleValue());
	}

	public static Vec4 fromJSON(JSONObject props) {
		return new Vec4(Vec3.fromJSON(props), props.optDouble(W, Vec4.DEFAULT_W));
	}

	public Map<String, Object> toMap() {
		Map<String, Object> props = super.toMap();
		props.put(Vec4.W, this.getW());

		return props;
	}

	public JSONObject toJSON() {
		JSONObject props = super.toJSON();

		try {
			props.put(Vec4.W, this.getW());
		} catch (JSONException eJSONPut) {
			// ignore exceptions while putting values into JSON
		}

		return props;
	}

	@BrilabexExtensionApiMethod(since = { 7, 1 })
	public String toString() {
		return super.toString() + "," + this.getW();
	}

	@BrilabexExtensionApiMethod(since = { 7, 1 })
	public boolean isDefaultValue() {
		return (super.isDefaultValue() && this.getW() == DEFAULT_W);
	}

	@BrilabexExtensionApiMethod(since = { 7, 1 })
	public static Vec4 fromString(String value) {
		Vec4 vec4 = new Vec4();
		if (value != null) {
			vec4 = fromStringArray(value.split(","));
		}
		return vec4;
	}

	protected static Vec4 fromStringArray(String[] sValues) {
		if (sValues.length < 4) {
			throw new IllegalArgumentException("Illegal string format, expect four values");
		}

		return new Vec4(Vec3.fromStringArray(sValues), Double.parseDouble(sValues[3]));
	}

	public static Vec4 readFromStream(EnhancedDataInputStream dis) throws IOException {
		// Reads x, y and z through Vec3, then w, the order writeToStream uses.
		return new Vec4(Vec3.readFromStream(dis), dis.readDouble());
	}

	@Override
	public void writeToStream(EnhancedDataOutputStream dos) throws IOException {
		super.writeToStream(dos);
		dos.writeDouble(getW());
	}

	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj instanceof Vec4) {
			Vec4 that = (Vec4) obj;

			return (super.equals(that) && this.w == that.w);
		}

		return false;
	}

	// extends the Vec3 hash with the raw bits of w; adding 0.0 turns -0.0 into 0.0, as equals
	// treats them alike
	public int hashCode() {
		long lw = Double.doubleToRawLongBits(w + 0.0);

		return super.hashCode() ^ Integer.rotateLeft((int) lw ^ (int) (lw >>> 32), 9);
	}
}
