/*
 * Wraps one string value and moves it between forms. Values come in from arbitrary objects, XML
 * element text or a UTF-8 stream, and go out as a plain JSON value, a CDATA section, a UTF-8
 * stream record or a Jackson string. The value starts as the empty string, but setValue and the
 * constructor accept null. Ordering ignores case, while hashCode uses the case-sensitive String
 * hash.
 */
package com.brilabex.types.primitives;

import com.fasterxml.jackson.core.JsonGenerator;
import com.brilabex.common.utils.DateUtilities;
import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.types.BaseTypes;

import org.joda.time.DateTime;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

@BrilabexExtensionApiClass(since = {6, 6}, canInstantiate = true)
public final class StringPrimitive implements IPrimitiveType<StringPrimitive, String>, Cloneable {
	// Starts as the empty string, so a no-argument instance serializes as empty text.
	private String _value = "";

	@BrilabexExtensionApiMethod(since = {6, 6})
	public StringPrimitive() {
	}

	@BrilabexExtensionApiMethod(since = {6, 6})
	public StringPrimitive(String value) {
		setValue(value);
	}
	
	@BrilabexExtensionApiMethod(since = {6, 6})
	public BaseTypes getBaseType(){ 
		return BaseTypes.STRING; 
	}

	@BrilabexExtensionApiMethod(since = {6, 6})
	public String getValue() {
		return _value;
	}

	@BrilabexExtensionApiMethod(since = {6, 6})
	public String getStringValue() {
		return _value;
	}

	@BrilabexExtensionApiMethod(since = {6, 6})
	public void setValue(String value) {
		_value = value;
	}

	@BrilabexExtensionApiMethod(since = {6, 6})
	public Object getSerializedValue() {
		return _value;
	}

	@BrilabexExtensionApiMethod(since = {6, 6})
	public int compareTo(Object value) {
		// The argument must be a raw String. Passing a StringPrimitive throws ClassCastException.
		// Case is ignored, so "apple" against "Banana" compares 'a' with 'b' and returns a
		// negative number.
		return (getValue().compareToIgnoreCase((String)value));
	}

	@BrilabexExtensionApiMethod(since = {6, 6})
	public int compare(StringPrimitive v1, StringPrimitive v2) {
		return(v1.getValue().compareToIgnoreCase(v2.getValue()));
	}

	@Deprecated
	@BrilabexExtensionApiMethod(since = {6, 6})
	public static StringPrimitive convertFromObject(Object data) {
		// Uses a default SerializationOptions. Only the XML branch of the two-argument overload
		// reads the options.
		return convertFromObject(data, new SerializationOptions());
	}
	
	public static StringPrimitive convertFromObject(Object data, SerializationOptions options) {
		// Checks run in order: String, Joda DateTime (formatted by DateUtilities), DOM Document
		// (root element text), and then toString for any other type. A null argument reaches
		// data.toString() and throws NullPointerException.
		if (data instanceof String) {
			return new StringPrimitive((String)data);
		} else if (data instanceof DateTime) {
			return new StringPrimitive(DateUtilities.formatDateTime((DateTime)data));
		} else if(data instanceof Document) {
			return convertFromXML(((Document)data).getDocumentElement(), options);
		}
		return new StringPrimitive(data.toString());
	}

	@BrilabexExtensionApiMethod(since = {6, 6})
	public StringPrimitive clone() {
		// Strings are immutable, so sharing the same reference gives an independent copy.
		return new StringPrimitive(_value);
	}

	public static StringPrimitive convertFromXML(Element content, SerializationOptions options) {
		return new StringPrimitive(XMLUtilities.getNodeValue(content));
	}
	
	public static StringPrimitive readFromStream(EnhancedDataInputStream dis, SerializationOptions options) throws Exception {		
		// Reads back exactly what writeToStream writes with writeUTF8.
		return new StringPrimitive(dis.readUTF8());
	}

	@BrilabexExtensionApiMethod(since = {6, 6})
	public String toString() {
		return _value;
	}

	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj instanceof StringPrimitive) {
			StringPrimitive that = (StringPrimitive) obj;
			return StringUtilities.areEquivalent(this._value, that._value);
		}
		return false;
	}

	public int hashCode() {
		if (_value == null) {
			return 0;
		} else {
			return _value.hashCode();
		}
	}

	@Override
	public final Object toJSON(SerializationOptions options) throws Exception {
		// The options are checked for null but not otherwise used. The raw string, possibly null,
		// is the JSON value.
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

		return getSerializedValue();
	}

	@Override
	public final Node toXML(Element element, SerializationOptions options) throws Exception {
		ArgumentValidator.validateNotNull(element, "Argument [element] can not be null.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

		// A CDATA section keeps markup characters in the value literal instead of escaping them.
		// The node is created by the element's document but not attached; the caller must append
		// it.
		return element.getOwnerDocument().createCDATASection(_value);
	}
	
	@Override
	public final void writeToStream(EnhancedDataOutputStream dos, SerializationOptions options) throws Exception {
		ArgumentValidator.validateNotNull(dos, "Argument [dos] can not be null.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

		dos.writeUTF8(getValue());
	}

	@Override
	public final void writeToGenerator(JsonGenerator generator, SerializationOptions options) throws Exception {
		ArgumentValidator.validateNotNull(generator, "Argument [generator] can not be null.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

		generator.writeString(getValue());
	}
}
