/*
 * Wraps a nullable Integer, 0 by default, as a typed primitive of base type INTEGER. Values come
 * in through the Number constructor, through convertFromObject, or through the XML and binary
 * readers. convertFromObject chooses a branch by the runtime type of its input and range-checks
 * the wide numeric types. Values go out as decimal text, as the raw Integer for JSON, as an int on
 * a binary stream, or as a number on a Jackson generator. The deprecated boxed-type constructors
 * all pass through the Number constructor, so the narrowing rules live in one place. Two instances
 * holding null count as equal.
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

import java.math.BigDecimal;
import java.math.BigInteger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

@BrilabexExtensionApiClass(since = {6, 6}, canInstantiate=true)
public final class IntegerPrimitive implements IPrimitiveType<IntegerPrimitive,Integer>, Cloneable {
    // Becomes null through setValue(null) or the Number constructor with null. getStringValue,
    // equals and hashCode handle null. compareTo, compare, writeToStream and writeToGenerator
    // dereference or unbox the value, so they need it non-null.
    private Integer _value = 0;
    
    /*
     * Constructor
     */
    @BrilabexExtensionApiMethod(since = {6, 6})
    public IntegerPrimitive() {    
    }
    
    /*
     * Constructor with value
     * @param value The value to set
     */
    @Deprecated
    @BrilabexExtensionApiMethod(since = {6, 6}, deprecatedSince = {8, 0, 1})
    public IntegerPrimitive(Short value) {
        // The cast selects the Number overload; without it, this(value) would resolve back to this
        // same constructor.
        this((Number)value);
    }
    
    /*
     * Constructor with value
     * @param value The value to set
     */
    @Deprecated
    @BrilabexExtensionApiMethod(since = {6, 6}, deprecatedSince = {8, 0, 1})
    public IntegerPrimitive(Integer value) {
        this((Number)value);
    }
    
    /*
     * Constructor with value
     * @param value The value to set
     */
    @Deprecated
    @BrilabexExtensionApiMethod(since = {6, 6}, deprecatedSince = {8, 0, 1})
    public IntegerPrimitive(Long value) {
        // Narrowing through intValue keeps only the low 32 bits, with no range check: 4294967297L
        // becomes 1.
        this((Number)value);
    }
    
    /*
     * Constructor with value
     * @param value The value to set
     */
    @Deprecated
    @BrilabexExtensionApiMethod(since = {6, 6}, deprecatedSince = {8, 0, 1})
    public IntegerPrimitive(Double value) {
        // intValue truncates toward zero without a range check, so 3.9 gives 3 and -3.9 gives -3.
        this((Number)value);
    }
    
    /*
     * Constructor with value
     * @param value The value to set
     */
    @BrilabexExtensionApiMethod(since = {8, 0, 1})
    public IntegerPrimitive(Number value) {
        // A null argument leaves the value null, not the default 0.
        if (value == null) {
            setValue(null);
        } else {
            setValue(value.intValue());
        }
    }
    
    /*
     * Gets the base type
     */
    @Override
    @BrilabexExtensionApiMethod(since = {6, 6})
    public BaseTypes getBaseType() {
        return BaseTypes.INTEGER;
    }
    
    /*
     * Gets the value
     */
    @Override
    @BrilabexExtensionApiMethod(since = {6, 6})
    public Integer getValue() {
        return _value;
    }
    
    /*
     * Sets the value
     */
    @Override
    @BrilabexExtensionApiMethod(since = {6, 6})
    public void setValue(Integer value) {
        _value = value;
    }
    
    /*
     * Gets the serialized value
     */
    @Override
    @BrilabexExtensionApiMethod(since = {6, 6})
    public Object getSerializedValue() {
        return _value;
    }
    
    /*
     * Implementation of comparable
     */
    @Override
    @BrilabexExtensionApiMethod(since = {6, 6})
    public int compareTo(Object value) {
        // The argument must be a raw Integer; passing an IntegerPrimitive fails the cast with
        // ClassCastException.
        return (getValue().compareTo((Integer) value));
    }
    
    /*
     * Compares two values
     */
    @Override
    @BrilabexExtensionApiMethod(since = {6, 6})
    public int compare(IntegerPrimitive v1, IntegerPrimitive v2) {
        return (v1.getValue().compareTo(v2.getValue()));
    }
    
    /*
     * Converts from an object
     */
    @BrilabexExtensionApiMethod(since = {6, 6})
    public static IntegerPrimitive convertFromObject(Object data) throws Exception {
        return convertFromObject(data, new SerializationOptions());
    }
    
    /*
     * Converts from an object
     */
    public static IntegerPrimitive convertFromObject(Object data, SerializationOptions options) throws Exception {
        // Long, Float, Double, BigInteger and BigDecimal are tested before the generic Number
        // branch so that they get range checks. Boolean maps true to 1 and false to 0.
        if (data instanceof Boolean)
            return new IntegerPrimitive(((Boolean) data) ? 1 : 0);
        else if (data instanceof Long) {
            Long tdata = (Long) data;
            // 2147483648L is rejected here instead of wrapping round to Integer.MIN_VALUE.
            if ((tdata > Integer.MAX_VALUE) || (tdata < Integer.MIN_VALUE))
                throw new Exception("The value specified was out of range of the possible range of valid Integer property values");
            return new IntegerPrimitive(tdata.intValue());
        } else if (data instanceof Float) {
            Float tdata = (Float) data;
            // Fractions pass and are truncated, so 2.7f gives 2. NaN fails both comparisons and so
            // converts to 0.
            if ((tdata > Integer.MAX_VALUE) || (tdata < Integer.MIN_VALUE))
                throw new Exception("The value specified was out of range of the possible range of valid Integer property values");
            return new IntegerPrimitive(tdata.intValue());
        } else if (data instanceof Double) {
            Double tdata = (Double) data;
            if ((tdata > Integer.MAX_VALUE) || (tdata < Integer.MIN_VALUE))
                throw new Exception("The value specified was out of range of the possible range of valid Integer property values");
            return new IntegerPrimitive(tdata.intValue());
        } else if (data instanceof BigInteger) {
            BigInteger tdata = (BigInteger) data;
            // BigInteger.compareTo returns only -1, 0 or 1, so testing against 1 and -1 covers
            // above and below the int range.
            if (tdata.compareTo(BigInteger.valueOf(Integer.MAX_VALUE)) == 1 || tdata.compareTo(BigInteger.valueOf(Integer.MIN_VALUE)) == -1)
                throw new Exception("The value specified was out of range of the possible range of valid Integer property values");
            return new IntegerPrimitive(tdata.intValue());
        } else if (data instanceof BigDecimal) {
            BigDecimal tdata = (BigDecimal) data;
            // intValueExact throws ArithmeticException for any nonzero fraction or out-of-range
            // value: 2.0 gives 2, while 2.5 throws.
            return new IntegerPrimitive(tdata.intValueExact());
        } else if (data instanceof Number)
            return new IntegerPrimitive(((Number) data).intValue());
        else if (data instanceof String) {
            // Parsing as a double accepts "42", "4.2e1" and "42.9", the last truncated to 42.
            // Non-numeric text throws NumberFormatException.
            Double tdata = Double.parseDouble((String) data);
            if ((tdata > Integer.MAX_VALUE) || (tdata < Integer.MIN_VALUE))
                throw new Exception("The value specified was out of range of the possible range of valid Integer property values");
            return new IntegerPrimitive(tdata.intValue());
        } else if (data instanceof Document) { // Deserialization
            // XML input is read from its root element.
            return convertFromXML(((Document) data).getDocumentElement(), options);
        } else
            BaseTypes.generateConversionException(data, BaseTypes.INTEGER);
        // Reached only if generateConversionException returns normally. Null data matches none of
        // the instanceof tests and ends up in the else branch as well.
        return null;
    }

    @Override
    @BrilabexExtensionApiMethod(since = {6, 6})
    public IntegerPrimitive clone() {
        // Integer is immutable, so sharing the boxed value is enough; a null value stays null in
        // the copy.
        return new IntegerPrimitive(_value);
    }

    @Override
    @BrilabexExtensionApiMethod(since = {6, 6})
    public String getStringValue() {
        return _value != null ? _value.toString() : null;
    }

    public static IntegerPrimitive convertFromXML(Element content, SerializationOptions options) throws Exception {
        // Integer.parseInt needs a plain integer literal here, so "4.0" is rejected even though
        // the String branch of convertFromObject accepts it.
        return new IntegerPrimitive(Integer.parseInt(XMLUtilities.getNodeValue(content)));
    }

    public static IntegerPrimitive readFromStream(EnhancedDataInputStream dis, SerializationOptions options) throws Exception {
        // Reads back the int that writeToStream writes with writeInt.
        return new IntegerPrimitive(dis.readInt());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof IntegerPrimitive) {
            IntegerPrimitive that = (IntegerPrimitive) obj;
            // Two null values are equal; null against a non-null value is not.
            return (this._value == null && that._value == null) || (this._value != null && this._value.equals(that._value));
        }
        return false;
    }

    @Override
    public int hashCode() {
        if (_value == null) {
            // A null value hashes to MIN_VALUE, the same hash as a stored Integer.MIN_VALUE. They
            // land in the same bucket, but equals still tells them apart.
            return Integer.MIN_VALUE;
        } 
        return _value.hashCode();
    }
    
    @Override
    public final Object toJSON(SerializationOptions options) throws Exception {
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
        // Returns the raw Integer, so JSON output carries a number rather than a string.
        return getSerializedValue();
    }

    @Override
    public final Node toXML(Element element, SerializationOptions options) throws Exception {
        ArgumentValidator.validateNotNull(element, "Argument [element] can not be null.");
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
        return element.getOwnerDocument().createTextNode(getStringValue());
    }

    @Override
    public final void writeToStream(EnhancedDataOutputStream dos, SerializationOptions options) throws Exception {
        ArgumentValidator.validateNotNull(dos, "Argument [dos] can not be null.");
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
        // getValue() is unboxed here.
        dos.writeInt(getValue());
    }

    @Override
    public final void writeToGenerator(JsonGenerator generator, SerializationOptions options) throws Exception {
        ArgumentValidator.validateNotNull(generator, "Argument [generator] can not be null.");
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
        // Written as a JSON number, matching the number that toJSON yields.
        generator.writeNumber(getValue().intValue());
    }
}
