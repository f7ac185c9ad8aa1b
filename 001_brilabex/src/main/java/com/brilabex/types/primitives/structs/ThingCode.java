/*
 * Pairs an Integer domain id with a Long instance id and converts them between text, maps, JSON
 * and a binary stream of one int followed by one long. The constructor stores what it is given, so
 * compareTo, isDefaultValue and writeToStream, which unbox the fields, need both parts non-null.
 * The map form uses the two key constants and the stream form must be read in the order it is
 * written.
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
 * A domain id and an instance id. The text form is "domainId,instanceId"; ordering compares the
 * domain id, then the instance id.
 */
@BrilabexExtensionApiClass(since = { 7, 1 }, canInstantiate = true)
public class ThingCode {

	public static final String DOMAIN_ID = "domainId";
	public static final String INSTANCE_ID = "instanceId";

	private Integer _domainId = 0;
	private Long _instanceId = 0L;

	@BrilabexExtensionApiMethod(since = { 7, 1 })
	public ThingCode() {
	}

	@BrilabexExtensionApiMethod(since = { 7, 1 })
	public ThingCode(Integer domainId, Long instanceId) {
		_domainId = domainId;
		_instanceId = instanceId;
	}

	@BrilabexExtensionApiMethod(since = { 7, 1 })
	public Integer getDomainId() {
		return _domainId;
	}

	@BrilabexExtensionApiMethod(since = { 7, 1 })
	public Long getInstanceId() {
		return _instanceId;
	}

	@BrilabexExtensionApiMethod(since = { 7, 1 })
	public int compareTo(ThingCode value) {
		// Domain id decides first, so (1, 9) sorts before (2, 0); the instance id only breaks
		// ties.
		int result = _domainId.compareTo(value._domainId);
		return (result == 0) ? _instanceId.compareTo(value._instanceId) : result;
	}

	@BrilabexExtensionApiMethod(since = { 7, 1 })
	public boolean isDefaultValue() {
		return _domainId.intValue() == 0 && _instanceId.longValue() == 0;
	}

	@BrilabexExtensionApiMethod(since = { 7, 1 })
	@Override
	public String toString() {
		return _domainId + "," + _instanceId;
	}

	// Null gives the default code, as Vec2.fromString does.
	@BrilabexExtensionApiMethod(since = { 7, 1 })
	public static ThingCode fromString(String value) {
		if (value == null) {
			return new ThingCode();
		}
		// An empty string splits into one part and throws; a third part is ignored. Each part is
		// trimmed, so "3, 42" gives domain 3 and instance 42.
		String[] sValues = value.split(",");
		if (sValues.length < 2) {
			throw new IllegalArgumentException("Illegal string format, expect domainId,instanceId");
		}
		return new ThingCode(Integer.valueOf(sValues[0].trim()), Long.valueOf(sValues[1].trim()));
	}

	public static ThingCode fromJSON(JSONObject props) {
		return fromMap(props.toMap());
	}

	// Both keys are required and must hold numbers.
	public static ThingCode fromMap(Map<?, ?> props) {
		// A missing key makes the cast value null and the call throws NullPointerException, a
		// non-Number throws ClassCastException, and a larger number is narrowed by intValue or
		// longValue.
		return new ThingCode(((Number) props.get(DOMAIN_ID)).intValue(), ((Number) props.get(INSTANCE_ID)).longValue());
	}

	public Map<String, Object> toMap() {
		Map<String, Object> props = new HashMap<String, Object>();
		props.put(DOMAIN_ID, _domainId);
		props.put(INSTANCE_ID, _instanceId);
		return props;
	}

	public static ThingCode readFromStream(EnhancedDataInputStream dis) throws IOException {
		// The int is read before the long, matching the layout writeToStream produces.
		int domainId = dis.readInt();
		return new ThingCode(domainId, dis.readLong());
	}

	public void writeToStream(EnhancedDataOutputStream dos) throws IOException {
		dos.writeInt(_domainId);
		dos.writeLong(_instanceId);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ThingCode)) {
			return false;
		}
		ThingCode that = (ThingCode) obj;
		return Objects.equals(_domainId, that._domainId) && Objects.equals(_instanceId, that._instanceId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(_domainId, _instanceId);
	}
}
