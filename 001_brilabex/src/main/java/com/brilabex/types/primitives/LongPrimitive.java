/*
 * Wraps a nullable boxed long as a LONG-typed primitive and moves it between Java objects, XML,
 * JSON and a binary stream. convertFromObject handles loose input: it range-checks each numeric
 * kind, parses text, or sends a DOM Document's root element to convertFromXML. readFromStream
 * reads what writeToStream writes. Each writer validates its arguments before emitting the value.
 * The stream and generator writers unbox the value, so it must be non-null there.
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

@BrilabexExtensionApiClass(since={6,6}, canInstantiate=true)
public final class LongPrimitive implements IPrimitiveType<LongPrimitive,Long>, Cloneable
{
	// Starts at 0 rather than null, so a default-constructed instance serializes as 0; a null
	// value comes only from setValue or a null Number argument.
	private Long _value = 0L;

	@BrilabexExtensionApiMethod(since={6,6})
	public LongPrimitive() {}

	@Deprecated
	@BrilabexExtensionApiMethod(since={6,6}, deprecatedSince={8,1})
	public LongPrimitive(Long value)
	{
		this((Number)value);
	}

	@Deprecated
	@BrilabexExtensionApiMethod(since={6,6}, deprecatedSince={8,1})
	public LongPrimitive(Integer value)
	{
		this((Number)value);
	}

	@Deprecated
	@BrilabexExtensionApiMethod(since={6,6}, deprecatedSince={8,1})
	public LongPrimitive(Double value)
	{
		this((Number)value);
	}

	// Narrows any Number with longValue, which truncates toward zero: a Double of 12.9 gives 12
	// and -12.9 gives -12. A null argument leaves the value null instead of throwing.
	@BrilabexExtensionApiMethod(since={8,1})
	public LongPrimitive(Number value)
	{
		if(value == null)
		{
			setValue(null);
		}
		else
		{
			setValue(value.longValue());
		}
	}

	@BrilabexExtensionApiMethod(since={6,6})
	public BaseTypes getBaseType() { return BaseTypes.LONG; }

	@BrilabexExtensionApiMethod(since={6,6})
	public Long getValue() { return _value; }

	@BrilabexExtensionApiMethod(since={6,6})
	public void setValue(Long value) { _value = value; }

	@BrilabexExtensionApiMethod(since={6,6})
	public Object getSerializedValue() { return _value; }

	// The argument must be a Long and this value non-null; a null on either side throws
	// NullPointerException from Long.compareTo.
	@BrilabexExtensionApiMethod(since={6,6})
	public int compareTo(Object value)
	{
		return getValue().compareTo((Long)value);
	}

	@BrilabexExtensionApiMethod(since={6,6})
	public int compare(LongPrimitive v1, LongPrimitive v2)
	{
		return v1.getValue().compareTo(v2.getValue());
	}


	// Static Objects
	@BrilabexExtensionApiMethod(since={6,6})
	public static LongPrimitive convertFromObject(Object data) throws Exception
	{
		return convertFromObject(data, new SerializationOptions());
	}

	public static LongPrimitive convertFromObject(Object data, SerializationOptions options) throws Exception
	{
		// Boolean maps true to 1 and false to 0, while Long and Integer pass through unchanged.
		if(data instanceof Long) return new LongPrimitive(((Long)data).longValue());
		else if(data instanceof Boolean) return new LongPrimitive(((Boolean)data) ? 1l:0l);
		else if(data instanceof Integer) return new LongPrimitive((long)((Integer)data));
		else if(data instanceof Float)
		{
			Float tdata = (Float)data;
			// A Float inside the bounds is truncated by longValue, so 3.7f becomes 3.
			if(tdata > (float)Long.MAX_VALUE || tdata < (float)Long.MIN_VALUE) throw new Exception("The value specified was out of range of the possible range of valid Long property values");
			return new LongPrimitive(tdata.longValue());
		}
		else if(data instanceof Double)
		{
			Double tdata = (Double)data;
			// Same bounds and truncation as the Float branch, but checked in double precision.
			if(tdata > (double)Long.MAX_VALUE || tdata < (double)Long.MIN_VALUE) throw new Exception("The value specified was out of range of the possible range of valid Long property values");
			return new LongPrimitive(tdata.longValue());
		}
		else if(data instanceof BigInteger)
		{
			BigInteger tdata = (BigInteger)data;
			// BigInteger.compareTo returns exactly -1, 0 or 1, so this rejects anything above
			// Long.MAX_VALUE or below Long.MIN_VALUE; 2^63 compares as 1 and throws.
			if(tdata.compareTo(BigInteger.valueOf(Long.MAX_VALUE)) == 1 || tdata.compareTo(BigInteger.valueOf(Long.MIN_VALUE)) == -1) throw new Exception("The value specified was out of range of the possible range of valid Long property values");
			return new LongPrimitive(tdata.longValue());
		}
		else if(data instanceof BigDecimal)
		{
			// A BigDecimal of 12.0 converts to 12, while 12.5 throws ArithmeticException because
			// its fraction is nonzero.
			BigDecimal tdata = (BigDecimal)data;
			// Uses longValueExact instead of longValue so that values which do not fit
			// the underlying LONG primitive are rejected rather than truncated.
			return new LongPrimitive(tdata.longValueExact());
		}
		else if(data instanceof String)
		{
			// Whole-number text in range is read exactly. Other text is parsed as a double, so "12.9"
			// gives 12; text that is not a number throws NumberFormatException.
			try {
				return new LongPrimitive(Long.parseLong((String)data));
			} catch (NumberFormatException e) {
				// Not a whole number in range: read as a double below.
			}
			// Double.parseDouble also accepts exponent forms, so "1e3" gives 1000.
			Double tdata = Double.parseDouble((String)data);
			if(tdata > (double)Long.MAX_VALUE || tdata < (double)Long.MIN_VALUE) throw new Exception("The value specified was out of range of the possible range of valid Long property values");
			else return new LongPrimitive(tdata.longValue());

		}
		else if (data instanceof Document)
		{
			Element element = ((Document) data).getDocumentElement();

			// The XML route parses the root element's text with Long.parseLong alone, so "12.5"
			// inside a Document throws NumberFormatException, while the same String input gives
			// 12.
			return convertFromXML(element, options);
		}
		else
		{
			BaseTypes.generateConversionException(data,BaseTypes.LONG);
		}
		// Reached only when the conversion-exception call above returns instead of throwing.
		return null;
	}

	@BrilabexExtensionApiMethod(since={6,6})
	public LongPrimitive clone() {	return new LongPrimitive(_value); }

	@BrilabexExtensionApiMethod(since={6,6})
	public String getStringValue()
	{
		return _value != null ? _value.toString() : null;
	}

	public static LongPrimitive convertFromXML(Element content, SerializationOptions options) throws Exception
	{
		// The node text must be a whole decimal number in long range; there is no fallback to
		// double parsing here.
		return new LongPrimitive(Long.parseLong(XMLUtilities.getNodeValue(content)));
	}

	public static LongPrimitive readFromStream(EnhancedDataInputStream dis, SerializationOptions options) throws Exception
	{
		// Mirrors writeToStream, which emits the value with writeLong.
		return new LongPrimitive(dis.readLong());
	}

	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (!(obj instanceof LongPrimitive))
		{
			return false;
		}
		
		LongPrimitive that = (LongPrimitive)obj;
		// Two null values count as equal; a null and a non-null value do not.
		return (_value == null && that._value == null) ||
				(_value != null && _value.equals(that._value));
	}

	public int hashCode()
	{
		if (_value == null) {
			// Null gets the fixed hash Integer.MIN_VALUE.
			return Integer.MIN_VALUE;
		}

		// Folds 64 bits into 32: the bit-reversed high word is XORed with the low word. For
		// 0x100000002 the high word 1 reverses to 0x80000000 and the low word is 2, giving
		// 0x80000002.
		int hi = (int)(_value >>> 32);
		int lo = (int)(_value & 0xFFFFFFFFFFFFFFFFL);
		return lo ^ Integer.reverse(hi);
	}
	
	// Serialization
	@Override
	public final Object toJSON(SerializationOptions options) throws Exception
	{
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
		// Returns the boxed Long itself, or null when the value is null.
		return getSerializedValue();
	}

	@Override
	public final Node toXML(Element element, SerializationOptions options) throws Exception
	{
		ArgumentValidator.validateNotNull(element, "Argument [element] can not be null.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
		return element.getOwnerDocument().createTextNode(getStringValue());
	}

	@Override
	public final void writeToStream(EnhancedDataOutputStream dos, SerializationOptions options) throws Exception
	{
		ArgumentValidator.validateNotNull(dos, "Argument [dos] can not be null.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
		// getValue is unboxed here, so a null value throws NullPointerException before anything is
		// written.
		dos.writeLong(getValue());
	}

	@Override
	public final void writeToGenerator(JsonGenerator generator, SerializationOptions options) throws Exception
	{
		ArgumentValidator.validateNotNull(generator, "Argument [generator] can not be null.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
		// As in writeToStream, a null value throws NullPointerException at longValue.
		generator.writeNumber(getValue().longValue());
	}
}
