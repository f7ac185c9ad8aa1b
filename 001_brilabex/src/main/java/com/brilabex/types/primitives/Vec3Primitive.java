/*
 * Wraps a Vec3 struct as a VEC3 primitive and moves it between plain objects, strings, XML, JSON
 * and binary streams. Incoming data enters through convertFromObject, convertFromXML or
 * readFromStream, each of which hands the parsing to a static Vec3 factory and wraps the result.
 * Outgoing data goes through getStringValue for the string and XML text forms, toMap for toJSON,
 * Vec3.writeToStream for binary, and explicit x/y/z fields for the JSON generator. The only state
 * is the wrapped vector, which is held by reference.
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
import com.brilabex.types.primitives.structs.Vec3;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

@BrilabexExtensionApiClass(since = {7,1}, canInstantiate = true)
public final class Vec3Primitive implements IPrimitiveType<Vec3Primitive, Vec3>, Cloneable
{
    // Shared with whoever supplied it, because the constructor and setValue store the reference
    // without copying. It may be null: getStringValue then returns null, and equals and hashCode
    // treat two null wrappers as equal.
    private Vec3 _vec3;
    
    @BrilabexExtensionApiMethod(since = {7,1})
    public Vec3Primitive()
    {
        _vec3 = new Vec3();
    }
    
    @BrilabexExtensionApiMethod(since = {7,1})
    public Vec3Primitive(Vec3 vec3)
    {
        _vec3 = vec3;
    }
    
    @BrilabexExtensionApiMethod(since = {7,1})
    public Vec3Primitive(Double x, Double y, Double z)
    {
        // Each Double is unboxed, so a null coordinate throws NullPointerException before any Vec3
        // is built.
        _vec3 = new Vec3(x.doubleValue(), y.doubleValue(), z.doubleValue());
    }
    
    @BrilabexExtensionApiMethod(since = {7,1})
    @Override
    public BaseTypes getBaseType()
    {
        return BaseTypes.VEC3;
    }

    @BrilabexExtensionApiMethod(since = {7,1})
    @Override
    public Object getSerializedValue()
    {
        // The serialized form is the same text as getStringValue, so it is null when no vector is
        // held.
        return getStringValue();
    }

    @BrilabexExtensionApiMethod(since = {7,1})
    @Override
    public Vec3 getValue()
    {
        return _vec3;
    }

    @BrilabexExtensionApiMethod(since = {7,1})
    @Override
    public int compareTo(Object value)
    {
    	// The argument must be a raw Vec3, not a Vec3Primitive; any other type fails the cast with
    	// ClassCastException. The ordering itself comes from Vec3.compareTo.
    	return getValue().compareTo((Vec3) value);
    }
    
    @BrilabexExtensionApiMethod(since = {7,1})
	@Override
	public int compare(Vec3Primitive v1, Vec3Primitive v2) 
    {
		// Compares the two arguments only; the receiving instance plays no part.
		return v1.getValue().compareTo(v2.getValue());
	}
    
    @BrilabexExtensionApiMethod(since = {7,1})
    @Override
    public String toString()
    {
        return _vec3.toString();
    }

    @BrilabexExtensionApiMethod(since = {7,1})
	@Override
	public Vec3Primitive clone()
	{
		// Rebuilds the vector from its three coordinates, so changing the copy's Vec3 leaves the
		// original untouched. A null vector gives a copy that also holds null.
		return (_vec3 != null) ? (new Vec3Primitive(_vec3.getX(), _vec3.getY(), _vec3.getZ())) : (new Vec3Primitive(null));
	}

    @BrilabexExtensionApiMethod(since = {7,1})
    public static Vec3Primitive convertFromObject(Object data) throws Exception
    {
        return Vec3Primitive.convertFromObject(data, new SerializationOptions());
    }

    @SuppressWarnings("unchecked")
    public static Vec3Primitive convertFromObject(Object data, SerializationOptions options) throws Exception
    {
        // The input type picks the parser. Strings go to Vec3.fromString, JSONObject to
        // Vec3.fromJSON, and maps to Vec3.fromMap. Only HashMap instances match the map branch;
        // other Map types fall through to the conversion error.
        if (data instanceof String)
        {
            return new Vec3Primitive(Vec3.fromString((String) data));
        }
        else if (data instanceof Vec3)
        {
            return new Vec3Primitive((Vec3) data);
        }
        else if (data instanceof JSONObject)
        {
            return new Vec3Primitive(Vec3.fromJSON((JSONObject) data));
        }
        else if (data instanceof HashMap<?, ?>)
        {
            return new Vec3Primitive(Vec3.fromMap((Map<String, Object>) data));
        }
        else if (data instanceof Document)
        {
        	// A whole Document is reduced to its root element, whose text content is parsed by
        	// convertFromXML.
        	return Vec3Primitive.convertFromXML(((Document) data).getDocumentElement(), options);
        }

        // Reports that the input type is unsupported for VEC3; null is returned only if that call
        // does not throw.
        BaseTypes.generateConversionException(data, BaseTypes.VEC3);

        return null;
    }

    @BrilabexExtensionApiMethod(since = {7,1})
    @Override
    public String getStringValue()
    {
    	return (_vec3 != null) ? (_vec3.toString()) : (null);
    }
    
    public static Vec3Primitive convertFromXML(Element content, SerializationOptions options)
    {
        // Reads the element's text and parses it with Vec3.fromString. That text is what toXML
        // emits from getStringValue.
        return new Vec3Primitive(Vec3.fromString(XMLUtilities.getNodeValue(content)));
    }

    @BrilabexExtensionApiMethod(since = {7,1})
    @Override
    public void setValue(Vec3 value)
    {
        // Stores the reference as given, so a null value here makes getStringValue return null.
        _vec3 = value;
    }

    public static Vec3Primitive readFromStream(EnhancedDataInputStream dis, SerializationOptions options) throws IOException
    {
        // The byte layout is defined entirely by Vec3, matching writeToStream, which delegates to
        // Vec3.writeToStream.
        return new Vec3Primitive(Vec3.readFromStream(dis));
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        else if (obj instanceof Vec3Primitive)
        {
        	Vec3Primitive that = (Vec3Primitive)obj;
            // Two wrappers with null vectors are equal. A null vector never equals a non-null one;
            // otherwise Vec3.equals decides.
            return ((this._vec3 == null) && (that._vec3 == null)) || ((this._vec3 != null) && (this._vec3.equals(that._vec3)));
        }
        
        return false;
    }

	@Override
	public int hashCode() 
	{
		// Integer.MIN_VALUE is the fixed hash for a null vector, so equal null wrappers hash
		// alike, as equals requires.
		return (_vec3 == null) ? (Integer.MIN_VALUE) : (_vec3.hashCode());
	}

	@Override
	public final Object toJSON(SerializationOptions options) throws Exception 
	{
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

		// Options are checked for null but do not change the output, which is the vector's own map
		// form.
		return _vec3.toMap();
	}

	@Override
	public final Node toXML(Element element, SerializationOptions options) throws Exception 
	{
		ArgumentValidator.validateNotNull(element, "Argument [element] can not be null.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
		
		// The text node is created in the element's owner document so the caller can attach it. It
		// is not appended to element here.
		return element.getOwnerDocument().createTextNode(getStringValue());
	}

	@Override
	public final void writeToStream(EnhancedDataOutputStream dos, SerializationOptions options) throws Exception 
	{
		ArgumentValidator.validateNotNull(dos, "Argument [dos] can not be null.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
		
		getValue().writeToStream(dos);
	}

	@Override
	public final void writeToGenerator(JsonGenerator generator, SerializationOptions options) throws Exception 
	{
		ArgumentValidator.validateNotNull(generator, "Argument [generator] can not be null.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
		
		// Emits an object with numeric fields x, y and z, for example {"x":1.0,"y":2.0,"z":3.0}.
		// This differs from toJSON, which returns Vec3.toMap.
		Vec3 value = getValue();
		generator.writeStartObject();
		generator.writeFieldName("x");
		generator.writeNumber(value.getX());
		generator.writeFieldName("y");
		generator.writeNumber(value.getY());
		generator.writeFieldName("z");
		generator.writeNumber(value.getZ());
		generator.writeEndObject();
	}
}
