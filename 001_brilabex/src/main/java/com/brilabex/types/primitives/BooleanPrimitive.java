/*
 * Holds a nullable Boolean and converts it between Java objects, XML text, JSON values and a
 * one-value binary stream form. convertFromObject parses strings with StringUtilities.parseBoolean
 * and treats numbers as true unless zero, and it hands XML documents to convertFromXML. equals,
 * hashCode and the string form accept a null value. compare, compareTo, writeToStream and
 * writeToGenerator unbox getValue(), so they need it to be non-null.
 */
package com.brilabex.types.primitives;

import com.fasterxml.jackson.core.JsonGenerator;
import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.types.BaseTypes;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

@BrilabexExtensionApiClass(since = {6, 6}, canInstantiate = true)
public final class BooleanPrimitive implements IPrimitiveType<BooleanPrimitive, Boolean>, Cloneable {
    // Stays null until set; the no-argument constructor leaves it null.
    private Boolean _value;

    @BrilabexExtensionApiMethod(since = {6, 6})
    public BooleanPrimitive() {
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public BooleanPrimitive(Boolean value) {
        this.setValue(value);
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public Boolean getValue() {
        return this._value;
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public void setValue(Boolean value) {
        this._value = value;
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public Object getSerializedValue() {
        return this._value;
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public String getStringValue() {
        return this._value != null ? this._value.toString() : null;
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public int compare(BooleanPrimitive v1, BooleanPrimitive v2) {
        // Uses Boolean ordering, where false sorts before true; both values must be non-null to
        // unbox.
        return v1.getValue().compareTo(v2.getValue());
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public int compareTo(Object value) {
        // The argument must be a Boolean, not a BooleanPrimitive, or the cast throws
        // ClassCastException.
        return this.getValue().compareTo((Boolean)value);
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public BaseTypes getBaseType() {
        return BaseTypes.BOOLEAN;
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public static BooleanPrimitive convertFromObject(Object data) throws Exception {
        return convertFromObject(data, new SerializationOptions());
    }

    public static BooleanPrimitive convertFromObject(Object data, SerializationOptions options) throws Exception {
        // Each numeric branch unboxes and maps zero to false and anything else to true; for
        // example, 2L gives true, -0.0F equals 0.0F and gives false, and Float NaN is not equal to
        // 0 and gives true. Other numeric types such as Short fall through to
        // generateConversionException.
        if (data instanceof Boolean) {
            return new BooleanPrimitive((Boolean)data);
        } else if (data instanceof String) {
            return new BooleanPrimitive(StringUtilities.parseBoolean((String)data));
        } else if (data instanceof Integer) {
            return new BooleanPrimitive((Integer)data != 0);
        } else if (data instanceof Long) {
            return new BooleanPrimitive((Long)data != 0L);
        } else if (data instanceof Float) {
            return new BooleanPrimitive((Float)data != 0.0F);
        } else if (data instanceof Double) {
            return new BooleanPrimitive((Double)data != 0.0D);
        } else if (data instanceof Document) {
            return convertFromXML(((Document)data).getDocumentElement(), options);
        } else {
            BaseTypes.generateConversionException(data, BaseTypes.BOOLEAN);
            return null;
        }
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public BooleanPrimitive clone() {
        return new BooleanPrimitive(this._value);
    }

    public static BooleanPrimitive convertFromXML(Element content, SerializationOptions options) {
        return new BooleanPrimitive(StringUtilities.parseBoolean(XMLUtilities.getNodeValue(content)));
    }

    public static BooleanPrimitive readFromStream(EnhancedDataInputStream dis, SerializationOptions options) throws Exception {
        // Reads the single boolean written by writeToStream.
        return new BooleanPrimitive(dis.readBoolean());
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj instanceof BooleanPrimitive) {
            BooleanPrimitive that = (BooleanPrimitive)obj;
            // Null-safe: two null values are equal, and a null value never equals a set one.
            return this._value == null && that._value == null || this._value != null && this._value.equals(that._value);
        } else {
            return false;
        }
    }

    public int hashCode() {
        // A null value hashes to 0, and a set one uses Boolean's own hash.
        return this._value == null ? 0 : this._value.hashCode();
    }

    public final Object toJSON(SerializationOptions options) throws Exception {
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
        // Returns the raw Boolean, which may be null, rather than its text.
        return this.getSerializedValue();
    }

    public final Node toXML(Element element, SerializationOptions options) throws Exception {
        ArgumentValidator.validateNotNull(element, "Argument [element] can not be null.");
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
        return element.getOwnerDocument().createTextNode(this.getStringValue());
    }

    public final void writeToStream(EnhancedDataOutputStream dos, SerializationOptions options) throws Exception {
        ArgumentValidator.validateNotNull(dos, "Argument [dos] can not be null.");
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
        // Unboxing here needs a non-null value; binary streams have no encoding for null.
        dos.writeBoolean(this.getValue());
    }

    public final void writeToGenerator(JsonGenerator generator, SerializationOptions options) throws Exception {
        ArgumentValidator.validateNotNull(generator, "Argument [generator] can not be null.");
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
        // Emits a JSON boolean literal, while toXML writes the value's text form.
        generator.writeBoolean(this.getValue());
    }

}
