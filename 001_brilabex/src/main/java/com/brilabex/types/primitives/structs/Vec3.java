/*
 * Extends the two-coordinate vector with a z coordinate, defaulting to 0, and keeps the order x,
 * y, z in every form it reads or writes. Each conversion first delegates x and y to the parent's
 * map, JSON, string and stream code and then adds z, so the parent's formats are the prefix of
 * this one. Comparison and equality check x and y as the parent does, then z.
 */
package com.brilabex.types.primitives.structs;

import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@BrilabexExtensionApiClass(since={7,1}, canInstantiate=true)
public class Vec3 extends Vec2 {
	 
	public static final String Z = "z";
	
	private static final double DEFAULT_Z = 0; // Default to zero
	
	// Private, unlike the protected x and y in Vec2.
	private double z = DEFAULT_Z;
	
	@BrilabexExtensionApiMethod(since = { 7, 1 })
	public Vec3() {
		this(Vec2.DEFAULT_X, Vec2.DEFAULT_Y, Vec3.DEFAULT_Z);
	}
	
	@BrilabexExtensionApiMethod(since = { 7, 1 })
	public Vec3(double x, double y, double z) {
		super(x, y);
		
		this.z = z;
	}
	
	@BrilabexExtensionApiMethod(since = { 7, 1 })
	public Vec3(Vec2 vec2, double z) {
		this(vec2.getX(), vec2.getY(),  z);
	}
	
	@BrilabexExtensionApiMethod(since = { 7, 1 })
	public double getZ() {
		return this.z;
	}
	
	@BrilabexExtensionApiMethod(since = { 7, 1 })
	public void setZ(double value) {
		this.z = value;
	}
	
	@Override
	@BrilabexExtensionApiMethod(since = { 7, 1 })
	public int compareTo(Object value) {
		// The argument must be a Vec3; passing a plain Vec2 throws ClassCastException. This
		// compare overloads Vec2's rather than overriding it.
		return compare(this, (Vec3)value);
	}
	
	@BrilabexExtensionApiMethod(since = { 7, 1 })
	protected int compare(Vec3 v1, Vec3 v2) {
		// For example (1,2,3) against (1,2,4) ties on x and y here and then returns a negative
		// result from z.
		int result = super.compare(new Vec2(v1.getX(), v1.getY()), new Vec2(v2.getX(), v2.getY()));
		
		if (result == 0) {
			result = Double.valueOf(v1.getZ()).compareTo(v2.getZ());
		}
		
		return result;
	}
	
	public static Vec3 fromMap(Map<String, Object> props) {
		// Needs x, y and z keys, all holding Number values.
		return new Vec3(Vec2.fromMap(props), ((Number) (props.get(Z))).doubleValue());
	}
	
	public static Vec3 fromJSON(JSONObject props) {
		// A missing or unparsable z becomes 0, like the parent's coordinates.
		return new Vec3(Vec2.fromJSON(props), props.optDouble(Z, Vec3.DEFAULT_Z));
	}
	
	public Map<String, Object> toMap() {
		// The parent returns a new HashMap, so adding z yields a map with three keys.
		Map<String, Object> props = super.toMap();
		props.put(Vec3.Z, this.getZ());
		
		return props;
	}

	public JSONObject toJSON() {
		JSONObject props = super.toJSON();
		
		try {
			// As in Vec2, a NaN or infinite z is silently dropped from the JSON.
			props.put(Vec3.Z, this.getZ());
		}catch (JSONException eJSONPut) {
			// ignore exceptions while putting values into JSON
		}

		return props;
	}

	@BrilabexExtensionApiMethod(since = { 7, 1 })
	public String toString() {
		// For example (1.0, 2.0, 3.0) prints as "1.0,2.0,3.0".
		StringBuilder vec3 = new StringBuilder(super.toString());
		
		vec3.append(",");
		
		vec3.append(this.getZ());
		
		return vec3.toString();
	}

	@BrilabexExtensionApiMethod(since = { 7, 1 })
	public boolean isDefaultValue() { 
		return (super.isDefaultValue() && this.getZ() == DEFAULT_Z);
	}
	
	@BrilabexExtensionApiMethod(since = { 7, 1 })
	public static Vec3 fromString(String value) {
		Vec3 vec3 = new Vec3();
		if (value != null) {
			String[] sValues = value.split(",");
			// A two-part string throws here, and the first two parts are parsed by
			// Vec2.fromStringArray.
			vec3 = fromStringArray(sValues);
		}
		return vec3;
    }
	
	protected static Vec3 fromStringArray(String[] sValues) {
		if (sValues.length < 3) {
			throw new IllegalArgumentException("Illegal string format, expect three values");
		}
		
		return new Vec3(Vec2.fromStringArray(sValues), Double.parseDouble(sValues[2]));
	}
	
	public static Vec3 readFromStream(EnhancedDataInputStream dis) throws IOException {
		// x and y are read through Vec2 first and z last, mirroring writeToStream, which calls the
		// parent before writing z.
		return new Vec3(Vec2.readFromStream(dis), dis.readDouble());
    }
    
    /**
     * Writes the Vec3 to the given output stream
     * @param dos
     * @throws IOException
     */
    @Override
	public void writeToStream(EnhancedDataOutputStream dos) throws IOException {
    	super.writeToStream(dos);
   		dos.writeDouble(getZ());
	}
	
    public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		
		// The instanceof check lets the call through, but super.equals still requires both objects
		// to have the exact same class.
		if (obj instanceof Vec3) {
			Vec3 that = (Vec3)obj;
			
			return (super.equals(that) && this.z == that.z);
		}
		
		return false;
	}
   
	// extends the Vec2 hash with the raw bits of z
	public int hashCode() {
		// Starts from the Vec2 hash of x and y, then folds in z's raw bits with its own constant
		// and rotation. Adding 0.0 turns -0.0 into 0.0, as equals treats them alike.
		int hash = super.hashCode();
		long lz = Double.doubleToRawLongBits(z + 0.0);
		
		hash ^= 0xEECE2B;
		hash ^= (Integer.rotateRight((int)lz, 6) ^ Integer.rotateLeft(Integer.reverse((int)(lz >>> 32)), 6));
		
		return hash;
	}
}
