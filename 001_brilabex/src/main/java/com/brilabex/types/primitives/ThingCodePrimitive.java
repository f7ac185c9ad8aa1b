/*
 * Wraps a ThingCode made of an Integer domain id and a Long instance id. The no-argument
 * constructor starts with an empty ThingCode, while the single-argument one and setValue may store
 * null. The text form from ThingCode.toString and fromString serves the serialized value, XML and
 * string input. JSON output comes from toMap, the stream format belongs to ThingCode's own read
 * and write methods, and the Jackson output is an object with the two ids.
 */
package com.brilabex.types.primitives;

import com.fasterxml.jackson.core.JsonGenerator;
import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.primitives.structs.ThingCode;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

@BrilabexExtensionApiClass(since = {7, 1}, canInstantiate = true)
public final class ThingCodePrimitive implements IPrimitiveType<ThingCodePrimitive, ThingCode>, Cloneable {
	private ThingCode _thingCode;
	
	@BrilabexExtensionApiMethod(since = {7, 1})
	public ThingCodePrimitive() {
		// Starts with a ThingCode instead of null. getValue, toString and the writers dereference
		// the field without a null check.
		this._thingCode = new ThingCode();
	}
	
	@BrilabexExtensionApiMethod(since = {7, 1})
	public ThingCodePrimitive(ThingCode thingCode) {
		_thingCode = thingCode;
	}
	
	@BrilabexExtensionApiMethod(since = {7, 1})
	public ThingCodePrimitive(Integer domainId, Long instanceId) {
		_thingCode = new ThingCode(domainId, instanceId);
	}
	
	@BrilabexExtensionApiMethod(since = {7, 1})
	public BaseTypes getBaseType() {
		return BaseTypes.THINGCODE;
	}

	@BrilabexExtensionApiMethod(since = {7, 1})
	public Object getSerializedValue() throws Exception {
		// Returns the text form, or null when the field was set to null.
		return getStringValue();
	}
	
	@BrilabexExtensionApiMethod(since = {7, 1})
	public ThingCode getValue() {
		return _thingCode;
	}

	@BrilabexExtensionApiMethod(since = {7, 1})
	public int compareTo(Object value) {
		// The argument must be a raw ThingCode. A ThingCodePrimitive here throws
		// ClassCastException.
		return (getValue().compareTo((ThingCode)value));
	}

	@BrilabexExtensionApiMethod(since = {7, 1})
	public int compare(ThingCodePrimitive v1, ThingCodePrimitive v2) {
		return(v1.getValue().compareTo(v2.getValue()));
	}
	
	@BrilabexExtensionApiMethod(since = {7, 1})
	public String toString() {
		return _thingCode.toString();
	}
	
	@BrilabexExtensionApiMethod(since = {7, 1})
	public ThingCodePrimitive clone() {
		// Builds a new ThingCode from the two ids, so the copy does not share the same ThingCode
		// reference. A null value stays null.
		return _thingCode != null ? new ThingCodePrimitive(_thingCode.getDomainId(), _thingCode.getInstanceId()) : new ThingCodePrimitive(null);	
	}
	
	@BrilabexExtensionApiMethod(since = {7, 1})
	public static ThingCodePrimitive convertFromObject(Object data) throws Exception {
		return convertFromObject(data, new SerializationOptions());
	}
	
	public static ThingCodePrimitive convertFromObject(Object data, SerializationOptions options) throws Exception{
		// Dispatches on the runtime type: String, ThingCode, JSONObject, HashMap (or a subclass
		// such as LinkedHashMap), and DOM Document. Because the check is for HashMap, a TreeMap
		// falls through to generateConversionException. The null return is reached only if that
		// call does not throw.
		if(data instanceof String){
			return new ThingCodePrimitive(ThingCode.fromString((String)data));
		} else if (data instanceof ThingCode){
			return new ThingCodePrimitive((ThingCode)data);
	    } else if(data instanceof JSONObject) {
			return new ThingCodePrimitive(ThingCode.fromJSON((JSONObject)data));
		} else if(data instanceof HashMap) {
			return new ThingCodePrimitive(ThingCode.fromMap((Map)data));
		} else if(data instanceof Document) {
			return convertFromXML(((Document)data).getDocumentElement(), options);
		} else {
			BaseTypes.generateConversionException(data, BaseTypes.THINGCODE);
			return null;
		}
	}
	
	@BrilabexExtensionApiMethod(since = {7, 1})
	public String getStringValue() {
		// The null-safe form of toString, used by getSerializedValue and toXML.
		return _thingCode != null ? _thingCode.toString() : null;
	}
	
	@BrilabexExtensionApiMethod(since = {7, 1})
	public void setValue(ThingCode value) {
		_thingCode = value;
	}


	public static ThingCodePrimitive convertFromXML(Element content, SerializationOptions options) {
		return new ThingCodePrimitive(ThingCode.fromString(XMLUtilities.getNodeValue(content)));
	}

	public static ThingCodePrimitive readFromStream(EnhancedDataInputStream dis, SerializationOptions options) throws IOException {
		// The stream layout is defined by ThingCode, and writeToStream writes through the same
		// class.
		return new ThingCodePrimitive(ThingCode.readFromStream(dis));
	}
	
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj instanceof ThingCodePrimitive) {
			ThingCodePrimitive that = (ThingCodePrimitive) obj;
			// Two null values count as equal, and a null value never equals a set one. hashCode
			// returns 0 for null to stay consistent with this.
			return (_thingCode == null && that._thingCode == null) || 
				   (_thingCode != null && _thingCode.equals(that._thingCode));
		}
		return false;
	}
	
	public int hashCode() {
		if (_thingCode == null) {
			return 0;
		} else {
			return _thingCode.hashCode();
		}
	}

	@Override
	public final Object toJSON(SerializationOptions options) throws Exception {
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
		// The JSON value is the map that ThingCode.toMap builds, not the text form used by
		// getSerializedValue.
		return _thingCode.toMap();
	}
	
	@Override
	public final Node toXML(Element element, SerializationOptions options) throws Exception {
		ArgumentValidator.validateNotNull(element, "Argument [element] can not be null.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
		// The node is created by the element's document but not appended; the caller attaches it.
		return element.getOwnerDocument().createTextNode(getStringValue());
	}
	
	@Override
	public final void writeToStream(EnhancedDataOutputStream dos, SerializationOptions options) throws Exception {
		ArgumentValidator.validateNotNull(dos, "Argument [dos] can not be null.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
		
		// Delegates the binary layout to ThingCode, and readFromStream reads it back through
		// ThingCode.readFromStream.
		getValue().writeToStream(dos);
	}
	
	@Override
	public final void writeToGenerator(JsonGenerator generator, SerializationOptions options) throws Exception {
		ArgumentValidator.validateNotNull(generator, "Argument [generator] can not be null.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
		
		ThingCode thingCode = getValue();
		generator.writeStartObject();
		// Unboxes each id. A domain id of 3 and an instance id of 42 write
		// {"domainId":3,"instanceId":42}.
		generator.writeNumberField("domainId", thingCode.getDomainId().intValue());
		generator.writeNumberField("instanceId", thingCode.getInstanceId().longValue());
		generator.writeEndObject();
	}
}
