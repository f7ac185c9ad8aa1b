/*
 * Holds a Joda DateTime and converts it in two ways: to epoch milliseconds for JSON, generators
 * and binary streams, and to formatted text through DateUtilities for string and XML form.
 * convertFromObject accepts date types, several number types and strings. It checks numbers
 * against the long range and tries strings first as dates and then as numbers. Values rebuilt from
 * milliseconds use the default time zone. Joda's equals compares chronology as well as instant, so
 * a value read back may not equal one that was written in another zone.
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

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.Date;

import org.joda.time.DateTime;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

@BrilabexExtensionApiClass(since = {6, 6}, canInstantiate = true)
public final class DatetimePrimitive implements IPrimitiveType<DatetimePrimitive, DateTime>, Cloneable {
    // Set to the current time by the no-argument constructor; null only if given null.
    private DateTime _value;

    @BrilabexExtensionApiMethod(since = {6, 6})
    public DatetimePrimitive() {
        this._value = new DateTime();
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public DatetimePrimitive(Long value) {
        // The Long is unboxed, so null throws NullPointerException, and the milliseconds are
        // placed in the default time zone.
        this.setValue(new DateTime(value));
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public DatetimePrimitive(DateTime value) {
        this.setValue(value);
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public BaseTypes getBaseType() {
        return BaseTypes.DATETIME;
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public DateTime getValue() {
        return this._value;
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public void setValue(DateTime value) {
        this._value = value;
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public Object getSerializedValue() {
        // Milliseconds since the epoch, boxed, or null when no value is set.
        return this._value != null ? Long.valueOf(this._value.getMillis()) : null;
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public int compareTo(Object value) {
        // The argument must be a DateTime, not a DatetimePrimitive, or the cast throws
        // ClassCastException.
        return this.getValue().compareTo((DateTime)value);
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public int compare(DatetimePrimitive v1, DatetimePrimitive v2) {
        return v1.getValue().compareTo(v2.getValue());
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public static DatetimePrimitive convertFromObject(Object data) throws Exception {
        return convertFromObject(data, new SerializationOptions());
    }

    public static DatetimePrimitive convertFromObject(Object data, SerializationOptions options) throws Exception {
        if (data instanceof DateTime) {
            return new DatetimePrimitive((DateTime)data);
        } else if (data instanceof Date) {
            return new DatetimePrimitive(Long.valueOf(((Date)data).getTime()));
        } else if (data instanceof java.sql.Date) {
            return new DatetimePrimitive(Long.valueOf(((java.sql.Date)data).getTime()));
        } else if (data instanceof Timestamp) {
            return new DatetimePrimitive(Long.valueOf(((Timestamp)data).getTime()));
        } else if (data instanceof Long) {
            return new DatetimePrimitive((Long)data);
        } else if (data instanceof Integer) {
            return new DatetimePrimitive(Long.valueOf(((Integer)data).longValue()));
        } else if (data instanceof Float) {
            Float tdata = (Float)data;
            // Rejects values beyond the long range, such as 1.0E19F; NaN fails both comparisons
            // and so passes, then becomes 0 ms; fractions truncate toward zero, so 1500.9F gives
            // 1500 ms.
            if (!(tdata > (float)Long.MAX_VALUE) && !(tdata < (float)Long.MIN_VALUE)) {
                return new DatetimePrimitive(Long.valueOf(tdata.longValue()));
            } else {
                throw new Exception("The value specified was out of range of the possible range of valid Long property values");
            }
        } else if (data instanceof Double) {
            Double tdata = (Double)data;
            // Same range check as for Float; here too NaN passes and converts to 0 ms.
            if (tdata > (double)Long.MAX_VALUE || tdata < (double)Long.MIN_VALUE) {
                throw new Exception("The value specified was out of range of the possible range of valid Long property values");
            }

            return new DatetimePrimitive(Long.valueOf(tdata.longValue()));
        } else {
            BigInteger tdata;
            if (data instanceof BigInteger) {
                tdata = (BigInteger)data;
                // BigInteger.compareTo returns exactly -1, 0 or 1, so testing for 1 and -1 catches
                // values above and below the long range.
                if (tdata.compareTo(BigInteger.valueOf(Long.MAX_VALUE)) == 1 || tdata.compareTo(BigInteger.valueOf(Long.MIN_VALUE)) == -1) {
                    throw new Exception("The value specified was out of range of the possible range of valid Long property values");
                }

                return new DatetimePrimitive(Long.valueOf(tdata.longValue()));
            } else if (data instanceof BigDecimal) {
                BigDecimal decimalData = (BigDecimal)data;
                // Within range, longValue drops the fraction; for example, 12.7 becomes 12 ms
                // after the epoch.
                if (decimalData.compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) == 1 || decimalData.compareTo(BigDecimal.valueOf(Long.MIN_VALUE)) == -1) {
                    throw new Exception("The value specified was out of range of the possible range of valid Long property values");
                }

                return new DatetimePrimitive(Long.valueOf(decimalData.longValue()));
            } else if (data instanceof String) {
                // An empty or null string yields null instead of a primitive; a null data argument
                // never reaches here, because instanceof fails, and goes to
                // generateConversionException.
                if (StringUtilities.isNullOrEmpty((String)data)) {
                    return null;
                } else {
                    try {
                        return new DatetimePrimitive(DateUtilities.parseDateTime((String)data));
                    } catch (Exception e) {
                        // Not a date string; fall back to reading it as epoch milliseconds
                        Double numericData = Double.parseDouble((String)data);
                        // For example, "1500.9" parses to 1500.9 and becomes 1500 ms; a string
                        // that is neither a date nor a number throws NumberFormatException from
                        // parseDouble.
                        if (!(numericData > (double)Long.MAX_VALUE) && !(numericData < (double)Long.MIN_VALUE)) {
                            return new DatetimePrimitive(Long.valueOf(numericData.longValue()));
                        } else {
                            throw new Exception("The value specified was out of range of the possible range of valid Long property values");
                        }
                    }
                }
            } else if (data instanceof Document) {
                return convertFromXML(((Document)data).getDocumentElement(), options);
            } else {
                BaseTypes.generateConversionException(data, BaseTypes.DATETIME);
                return null;
            }
        }
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public String getStringValue() {
        // Formatted date text, or null when no value is set.
        return this._value != null ? DateUtilities.formatDateTime(this._value) : null;
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public DatetimePrimitive clone() {
        // Joda DateTime is immutable, so the clone can share the same instance.
        return new DatetimePrimitive(this._value);
    }

    public static DatetimePrimitive convertFromXML(Element content, SerializationOptions options) throws Exception {
        // XML text is parsed only as a date string, with no numeric fallback as in
        // convertFromObject.
        return new DatetimePrimitive(DateUtilities.parseDateTime(XMLUtilities.getNodeValue(content)));
    }

    public static DatetimePrimitive readFromStream(EnhancedDataInputStream dis, SerializationOptions options) throws Exception {
        // Reads the 8-byte millisecond count written by writeToStream; no zone is stored, so the
        // result uses the default zone.
        return new DatetimePrimitive(Long.valueOf(dis.readLong()));
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj instanceof DatetimePrimitive) {
            DatetimePrimitive that = (DatetimePrimitive)obj;
            return this._value == null && that._value == null || this._value != null && this._value.equals(that._value);
        } else {
            return false;
        }
    }

    public int hashCode() {
        // A null value hashes to a fixed constant; a set one uses DateTime's hash.
        return this._value == null ? 1168133 : this._value.hashCode();
    }

    public final Object toJSON(SerializationOptions options) throws Exception {
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
        // JSON carries milliseconds, matching writeToGenerator, while toXML and getStringValue use
        // formatted text.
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
        // Requires a non-null value; only the instant is written, not the time zone.
        dos.writeLong(this.getValue().getMillis());
    }

    public final void writeToGenerator(JsonGenerator generator, SerializationOptions options) throws Exception {
        ArgumentValidator.validateNotNull(generator, "Argument [generator] can not be null.");
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
        // Writes the same millisecond number that toJSON returns.
        generator.writeNumber(this.getValue().getMillis());
    }
}
