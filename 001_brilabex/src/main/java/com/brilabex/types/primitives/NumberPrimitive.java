/*
 * Wraps a nullable boxed double as a NUMBER-typed primitive and converts it to and from Java
 * objects, XML, JSON and a binary stream. convertFromObject widens each numeric kind, parses text
 * with a range check, or routes a DOM Document's root element through convertFromXML.
 * readFromStream reads what writeToStream writes with writeDouble. NaN and infinities stay in the
 * value but become null in toJSON.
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

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

@BrilabexExtensionApiClass(since={6,6}, canInstantiate=true)
public final class NumberPrimitive implements IPrimitiveType<NumberPrimitive,Double>, Cloneable
{
	// Defaults to NaN, so a default-constructed instance holds no number yet is non-null; toJSON
	// emits it as null.
	private Double _value = Double.NaN;

	@BrilabexExtensionApiMethod(since={6,6})
	public NumberPrimitive() {}

	@Deprecated
	@BrilabexExtensionApiMethod(since={6,6},deprecatedSince={8,1})
	public NumberPrimitive(Integer value)
	{
		this((Number)value);
	}

	@Deprecated
	@BrilabexExtensionApiMethod(since={6,6},deprecatedSince={8,1})
	public NumberPrimitive(Long value)
	{
		this((Number)value);
	}

	@Deprecated
	@BrilabexExtensionApiMethod(since={6,6},deprecatedSince={8,1})
	public NumberPrimitive(Double value)
	{
		this((Number)value);
	}

	// Non-Double numbers go through doubleValue, which rounds large longs: 2^53 + 1 becomes 2^53.
	@BrilabexExtensionApiMethod(since={8,1})
	public NumberPrimitive(Number value)
	{
		if(value == null)
		{
			setValue(null);
		}
		else if(value instanceof Double)
		{
			setValue((Double)value);
		}
		else
		{
			setValue(value.doubleValue());
		}
	}

	@BrilabexExtensionApiMethod(since={6,6})
	public BaseTypes getBaseType() { return BaseTypes.NUMBER; }

	@BrilabexExtensionApiMethod(since={6,6})
	public Double getValue() { return _value; }

	@BrilabexExtensionApiMethod(since={6,6})
	public void setValue(Double value) { _value = value; }

	@BrilabexExtensionApiMethod(since={6,6})
	public Object getSerializedValue() { return _value; }

	// Double.compareTo orders NaN above every other value, including positive infinity, and -0.0
	// below 0.0; the argument must be a non-null Double.
	@BrilabexExtensionApiMethod(since={6,6})
	public int compareTo(Object value)
	{
		return getValue().compareTo((Double)value);
	}

	@BrilabexExtensionApiMethod(since={6,6})
	public int compare(NumberPrimitive v1, NumberPrimitive v2)
	{
		return v1.getValue().compareTo(v2.getValue());
	}
	
	// Static Objects
	@Deprecated
	@BrilabexExtensionApiMethod(since={6,6})
	public static NumberPrimitive convertFromObject(Object data) throws Exception
	{
		return convertFromObject(data, new SerializationOptions());
	}

	public static NumberPrimitive convertFromObject(Object data, SerializationOptions options) throws Exception
	{
		if(data instanceof Double) return new NumberPrimitive((Double)data);
		else if(data instanceof Boolean) return new NumberPrimitive(((Boolean)data) ? 1:0);
		else if(data instanceof Long) return new NumberPrimitive(((Long)data).doubleValue());
		else if(data instanceof Float) return new NumberPrimitive(((Float)data).doubleValue());
		else if(data instanceof Integer) return new NumberPrimitive(((Integer)data).doubleValue());
		else if(data instanceof BigDecimal)
		{
			BigDecimal tdata = (BigDecimal)data;
			// A BigDecimal too large for a double converts to an infinity, which these bounds
			// catch: new BigDecimal("1e400") throws here.
			if(tdata.doubleValue() > Double.MAX_VALUE || tdata.doubleValue() < (-1 * Double.MAX_VALUE)) throw new Exception("The value specified was out of range of the possible range of valid Double property values");
			return new NumberPrimitive(tdata.doubleValue());
		}
		else if(data instanceof String)
		{
			// "Infinity" and "-Infinity" parse but fail the range check; "NaN" passes, since NaN
			// compares false both ways, and is stored as NaN.
			Double tdata = Double.parseDouble((String)data);
			if(tdata > Double.MAX_VALUE || tdata < (-1 * Double.MAX_VALUE)) throw new Exception("The value specified was out of range of the possible range of valid Double property values");
			else return new NumberPrimitive(tdata.doubleValue());
		}
		else if (data instanceof Document)
		{
			Element element = ((Document) data).getDocumentElement();

			// The XML route parses with Double.parseDouble and applies no range check, so
			// "Infinity" in a Document is accepted.
			return convertFromXML(element, options);
		}
		else
		{
			BaseTypes.generateConversionException(data,BaseTypes.NUMBER);
		}
		return null;
	}

	@BrilabexExtensionApiMethod(since={6,6})
	public NumberPrimitive clone() {	return new NumberPrimitive(_value); }

	@BrilabexExtensionApiMethod(since={6,6})
	public String getStringValue()
	{
		return _value != null ? _value.toString() : null;
	}

	public static NumberPrimitive convertFromXML(Element content, SerializationOptions options) throws Exception
	{
		return new NumberPrimitive(Double.parseDouble(XMLUtilities.getNodeValue(content)));
	}

	public static NumberPrimitive readFromStream(EnhancedDataInputStream dis, SerializationOptions options) throws Exception
	{
		return new NumberPrimitive(dis.readDouble());
	}

	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (!(obj instanceof NumberPrimitive))
		{
			return false;
		}
		
		NumberPrimitive that = (NumberPrimitive)obj;
		// Double.equals compares bit patterns, so NaN equals NaN while 0.0 and -0.0 are unequal.
		return (_value == null && that._value == null) ||
				(_value != null && _value.equals(that._value));
	}

	public int hashCode()
	{
		if (_value == null) {
			return Integer.MIN_VALUE;
		}

		// doubleToLongBits maps every NaN to one bit pattern, which keeps this consistent with
		// equals. For 1.0 the bits are 0x3FF0000000000000: the high word 0x3FF00000 reverses to
		// 0xFFC and the low word is 0, giving 4092.
		long bits = Double.doubleToLongBits(_value);
		int hi = (int)(bits >>> 32);
		int lo = (int)(bits & 0xFFFFFFFFFFFFFFFFL);
		return lo ^ Integer.reverse(hi);
	}
	
	// Serialization
	@Override
	public final Object toJSON(SerializationOptions options) throws Exception
	{
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
		// JSON has no literal for NaN or infinity, so those map to null; a null value throws
		// NullPointerException at isInfinite.
		return _value.isInfinite() || _value.isNaN() ? null : getSerializedValue();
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
		dos.writeDouble(getValue());
	}

	@Override
	public final void writeToGenerator(JsonGenerator generator, SerializationOptions options) throws Exception
	{
		ArgumentValidator.validateNotNull(generator, "Argument [generator] can not be null.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
		// Unlike toJSON, this passes NaN and infinities to the generator unchanged.
		generator.writeNumber(getValue().doubleValue());
	}
}
