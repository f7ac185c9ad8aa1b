/*
 * Wraps a Vec4 struct as a VEC4 primitive, with the same conversion paths as the three-component
 * vector plus a w component. Factory methods (convertFromObject, convertFromXML, readFromStream)
 * delegate parsing to static Vec4 methods and wrap the result. Serializers send the text form to
 * string and XML output, toMap to toJSON, Vec4.writeToStream to binary, and four named numbers to
 * the JSON generator. The single field holds the vector by reference.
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
import com.brilabex.types.primitives.structs.Vec4;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

@BrilabexExtensionApiClass(since = {7,1}, canInstantiate = true)
public final class Vec4Primitive implements IPrimitiveType<Vec4Primitive, Vec4>, Cloneable
{
    // Not copied on construction or setValue, so callers that keep the Vec4 share it with this
    // wrapper. A null value is tolerated by getStringValue, equals and hashCode.
    private Vec4 _vec4;
    
    @BrilabexExtensionApiMethod(since = {7,1})
    public Vec4Primitive()
    {
        _vec4 = new Vec4();
    }
    
    @BrilabexExtensionApiMethod(since = {7,1})
    public Vec4Primitive(Vec4 vec4)
    {
        _vec4 = vec4;
    }
    
    @BrilabexExtensionApiMethod(since = {7,1})
    public Vec4Primitive(Double x, Double y, Double z, Double w)
    {
        // Unboxes all four Doubles; any null argument raises NullPointerException.
        _vec4 = new Vec4(x.doubleValue(), y.doubleValue(), z.doubleValue(), w.doubleValue());
    }
    
    @BrilabexExtensionApiMethod(since = {7,1})
    @Override
    public BaseTypes getBaseType()
    {
        return BaseTypes.VEC4;
    }

    @BrilabexExtensionApiMethod(since = {7,1})
    @Override
    public Object getSerializedValue()
    {
        // Returns the text form from getStringValue, or null when the vector is null.
        return getStringValue();
    }

    @BrilabexExtensionApiMethod(since = {7,1})
    @Override
    public Vec4 getValue()
    {
        return _vec4;
    }

    @BrilabexExtensionApiMethod(since = {7,1})
    @Override
    public int compareTo(Object value)
    {
    	// The parameter is cast to Vec4 rather than Vec4Primitive, so callers must pass the inner
    	// struct; other types throw ClassCastException.
    	return getValue().compareTo((Vec4) value);
    }
    
    @BrilabexExtensionApiMethod(since = {7,1})
	@Override
	public int compare(Vec4Primitive v1, Vec4Primitive v2) 
    {
		// Uses only v1 and v2, and orders them by Vec4.compareTo.
		return v1.getValue().compareTo(v2.getValue());
	}
    
    @BrilabexExtensionApiMethod(since = {7,1})
    @Override
    public String toString()
    {
        return _vec4.toString();
    }

    @BrilabexExtensionApiMethod(since = {7,1})
	@Override
	public Vec4Primitive clone()
	{
		// Copies x, y, z and w into a fresh Vec4 through the four-Double constructor, so the clone
		// never aliases the original struct.
		return (_vec4 != null) ? (new Vec4Primitive(_vec4.getX(), _vec4.getY(), _vec4.getZ(), _vec4.getW())) : (new Vec4Primitive(null));
	}

    @BrilabexExtensionApiMethod(since = {7,1})
    public static Vec4Primitive convertFromObject(Object data) throws Exception
    {
        return Vec4Primitive.convertFromObject(data, new SerializationOptions());
    }

    @SuppressWarnings("unchecked")
    public static Vec4Primitive convertFromObject(Object data, SerializationOptions options) throws Exception
    {
        // Strings, Vec4 instances, JSONObjects, any Map implementation and DOM Documents are
        // accepted. Each goes to the matching Vec4 factory, or to convertFromXML for documents.
        if (data instanceof String)
        {
            return new Vec4Primitive(Vec4.fromString((String) data));
        }
        else if (data instanceof Vec4)
        {
            return new Vec4Primitive((Vec4) data);
        }
        else if (data instanceof JSONObject)
        {
            return new Vec4Primitive(Vec4.fromJSON((JSONObject) data));
        }
        else if (data instanceof Map<?, ?>)
        {
            // Unlike a HashMap-only check, any Map instance matches here. Its keys are assumed to
            // be strings by the unchecked cast.
            return new Vec4Primitive(Vec4.fromMap((Map<String, Object>) data));
        }
        else if (data instanceof Document)
        {
        	// Only the document's root element is passed on, and its text is parsed as a vector.
        	return Vec4Primitive.convertFromXML(((Document) data).getDocumentElement(), options);
        }

        // An unsupported input type is reported here for VEC4. The trailing null is reached only
        // if this call returns normally.
        BaseTypes.generateConversionException(data, BaseTypes.VEC4);

        return null;
    }

    @BrilabexExtensionApiMethod(since = {7,1})
    @Override
    public String getStringValue()
    {
    	return (_vec4 != null) ? (_vec4.toString()) : (null);
    }
    
    public static Vec4Primitive convertFromXML(Element content, SerializationOptions options)
    {
        // Parses the element's text with Vec4.fromString, the reverse direction of the text node
        // toXML writes.
        return new Vec4Primitive(Vec4.fromString(XMLUtilities.getNodeValue(content)));
    }

    @BrilabexExtensionApiMethod(since = {7,1})
    @Override
    public void setValue(Vec4 value)
    {
        _vec4 = value;
    }

    public static Vec4Primitive readFromStream(EnhancedDataInputStream dis, SerializationOptions options) throws IOException
    {
        // Reads with Vec4.readFromStream, so the format matches writeToStream.
        return new Vec4Primitive(Vec4.readFromStream(dis));
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        else if (obj instanceof Vec4Primitive)
        {
        	Vec4Primitive that = (Vec4Primitive)obj;
            // Null-null counts as equal. When this vector is non-null, Vec4.equals decides,
            // including against a null in the other wrapper.
            return ((this._vec4 == null) && (that._vec4 == null)) || ((this._vec4 != null) && (this._vec4.equals(that._vec4)));
        }
        
        return false;
    }

	@Override
	public int hashCode() 
	{
		// Returns Integer.MIN_VALUE for a null vector, which keeps equal null wrappers on the same
		// hash.
		return (_vec4 == null) ? (Integer.MIN_VALUE) : (_vec4.hashCode());
	}

	@Override
	public final Object toJSON(SerializationOptions options) throws Exception 
	{
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

		// The options argument must be non-null but is otherwise unused; the JSON value is
		// Vec4.toMap.
		return _vec4.toMap();
	}

	@Override
	public final Node toXML(Element element, SerializationOptions options) throws Exception 
	{
		ArgumentValidator.validateNotNull(element, "Argument [element] can not be null.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
		
		// The text node is built in the target element's document and returned unattached;
		// appending it is left to the caller.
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
		
		// Produces {"x":...,"y":...,"z":...,"w":...} with numeric values, in that field order.
		Vec4 value = getValue();
		generator.writeStartObject();
		generator.writeFieldName("x");
		generator.writeNumber(value.getX());
		generator.writeFieldName("y");
		generator.writeNumber(value.getY());
		generator.writeFieldName("z");
		generator.writeNumber(value.getZ());
		generator.writeFieldName("w");
		generator.writeNumber(value.getW());
		generator.writeEndObject();
	}
}
