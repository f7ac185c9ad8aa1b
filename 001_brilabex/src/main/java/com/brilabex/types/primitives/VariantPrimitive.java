/*
 * Holds a value of any primitive type together with its base type, so that a value whose type is
 * only known at run time can be stored, compared and serialized. convertFromObject picks a
 * concrete primitive from the Java type of its input. The toJSON, toXML and writeToGenerator
 * outputs pair the wrapped value with its BaseTypes name, which lets the JSON branch of
 * convertFromObject and convertFromXML rebuild the right primitive type. Binary streaming is
 * handed to BaseTypes in both directions, and comparison, equality and string output are passed on
 * to the wrapped primitive.
 */
package com.brilabex.types.primitives;

import com.fasterxml.jackson.core.JsonGenerator;
import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.primitives.structs.Location;
import com.brilabex.types.primitives.structs.ThingCode;
import com.brilabex.types.primitives.structs.Vec2;
import com.brilabex.types.primitives.structs.Vec3;
import com.brilabex.types.primitives.structs.Vec4;

import java.util.HashMap;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

@BrilabexExtensionApiClass(
		  since = {6, 6},
		  canInstantiate = true
		)
public final class VariantPrimitive implements IPrimitiveType<VariantPrimitive, IPrimitiveType>, Cloneable {
	// The constructors never leave this null, substituting an empty StringPrimitive, but setValue
	// stores its argument as given, so null is possible after a setValue call.
	private IPrimitiveType _value;
	
	@BrilabexExtensionApiMethod(since = {6, 6})
	public VariantPrimitive() {
		this._value = new StringPrimitive();
	}
	
	@BrilabexExtensionApiMethod(since = {6, 6})
	public VariantPrimitive(IPrimitiveType value) {
		if(value != null) {
			this._value = value;
		}
		else {
			this._value = new StringPrimitive();
		}
	}

	@Override
    @BrilabexExtensionApiMethod(since = {6, 6})
	public BaseTypes getBaseType() {
		return BaseTypes.VARIANT;
	}

	@Override
    @BrilabexExtensionApiMethod(since = {6, 6})
	public Object getSerializedValue() throws Exception {
		return this._value != null ? this._value.getSerializedValue() : null;
	}

	@Override
    @BrilabexExtensionApiMethod(since = {6, 6})
	public IPrimitiveType getValue() {
		return this._value;
	}

	@Override
    @BrilabexExtensionApiMethod(since = {6, 6})
	public int compareTo(Object value) {
		// An IPrimitiveType argument is unwrapped to its raw value first, so the wrapped primitive
		// always compares against raw values, the same form that compare passes.
		if(value instanceof IPrimitiveType)
		{
			return _value.compareTo(((IPrimitiveType)value).getValue());
		}
		else
			return _value.compareTo(value);
	}

	@Override
    @BrilabexExtensionApiMethod(since = {6, 6})
	public int compare(VariantPrimitive v1, VariantPrimitive v2) {
		// Null variants sort before non-null ones, and two nulls are equal. Otherwise v1's wrapped
		// primitive is compared against the raw value inside v2's wrapped primitive, the same
		// unwrapping that compareTo applies.
		if(v1 == null && v2 == null)
			return 0;
		else if(v1 == null || v2 == null)
			return v1 == null ? -1 : 1;
		else
			return v1.getValue().compareTo(v2.getValue().getValue());
	}
	
    @Override
    @BrilabexExtensionApiMethod(since = {6, 6})
    public String toString()
    {
        // Uses the wrapped primitive's toString, not getStringValue.
        return this._value.toString();
    }
	
	@Override
	@BrilabexExtensionApiMethod(since = {6, 6})
	public VariantPrimitive clone() {
		// Makes a deep copy by cloning the wrapped primitive too; a null value comes back as an
		// empty StringPrimitive through the constructor.
		return new VariantPrimitive(this._value != null ? this._value.clone() : null);
	}
	
	@Deprecated
	@BrilabexExtensionApiMethod(since = {6, 6})
	 public static VariantPrimitive convertFromObject(Object data) throws Exception
	{
		return convertFromObject(data, new SerializationOptions());
	}
	
	//Object types supported: Actual normal object, Encoded Object, Document, Element
	public static VariantPrimitive convertFromObject(Object data, SerializationOptions options) throws Exception
	{
		//Easiest thing to do first
		if(data instanceof IPrimitiveType) {
			// Checked first so that an already-typed primitive, including another
			// VariantPrimitive, is wrapped as it is rather than rebuilt.
			return new VariantPrimitive((IPrimitiveType)data);
		}
		
		if(data instanceof String) {
			return new VariantPrimitive(new StringPrimitive((String)data));
		}
		
		if(data instanceof Number) {
			// Every Number becomes a double-based NumberPrimitive; for example, an Integer 7 is
			// stored as 7.0.
			return new VariantPrimitive(new NumberPrimitive(((Number)data).doubleValue()));
		}
		
		if(data instanceof Boolean) {
			return new VariantPrimitive(new BooleanPrimitive((Boolean)data));
		}
		
		if(data instanceof InfoTable) {
			return new VariantPrimitive(new InfoTablePrimitive((InfoTable)data));
		}
		
		// A whole DOM Document becomes an XMLPrimitive value; only a bare Element is read as a
		// serialized variant, through convertFromXML below.
		if(data instanceof Document) {
			return new VariantPrimitive(new XMLPrimitive((Document)data));
		}
		
		if(data instanceof Location) {
			return new VariantPrimitive(new LocationPrimitive((Location)data));
		}
		
		if(data instanceof Vec4) {
			return new VariantPrimitive(new Vec4Primitive((Vec4)data));
		}

		if(data instanceof Vec3) {
			return new VariantPrimitive(new Vec3Primitive((Vec3)data));
		}
		
		if(data instanceof Vec2) {
			return new VariantPrimitive(new Vec2Primitive((Vec2)data));
		}
		
		if(data instanceof ThingCode) {
			return new VariantPrimitive(new ThingCodePrimitive((ThingCode)data));
		}
		
		if(data instanceof DateTime) {
			return new VariantPrimitive(new DatetimePrimitive((DateTime)data));
		}
		
		if(data instanceof byte[]) {
			return new VariantPrimitive(new ImagePrimitive((byte[])data));
		}
	
		if(data instanceof JSONObject) {
	        JSONObject jsonObject = (JSONObject)data;
	        // A JSON object carrying baseType is taken to be the {baseType, value} shape that
	        // toJSON writes: the name must match a BaseTypes constant, and "value" is converted to
	        // that type. Without that key, the object itself becomes a JSONPrimitive.
	        if (jsonObject.has("baseType")) {
	            BaseTypes baseType = BaseTypes.valueOf(jsonObject.getString("baseType"));
				Object value = jsonObject.get("value");

				return new VariantPrimitive(BaseTypes.ConvertToPrimitive(value, baseType));

            }
            return new VariantPrimitive(new JSONPrimitive(jsonObject));
		}
		
		// Only HashMap instances match here, so other Map implementations reach the conversion
		// exception; a matching map is turned into a JSONPrimitive.
		if(data instanceof HashMap) {
				return new VariantPrimitive(JSONPrimitive.convertFromObject(data, options));
		}
		
		if(data instanceof Element)
			return convertFromXML((Element)data, options);

		
		// Unsupported types and null end here; the null below is returned only if this call
		// returns normally.
		BaseTypes.generateConversionException(data, BaseTypes.VARIANT);
		
		return null;
	}

	@Override
    @BrilabexExtensionApiMethod(since = {6, 6})
	public String getStringValue() {
		return this._value != null ? this._value.getStringValue() : null;
	}

	//Convert from an XML Element
	public static VariantPrimitive convertFromXML(Element content, SerializationOptions options) throws Exception
	{
		// Expects the shape that toXML writes: a child element named value whose baseType
		// attribute names the type, with the element then parsed by that type's XML reader.
		Element eValue = XMLUtilities.getChildElementByTagName(content, "value");
		
		String baseType = eValue.getAttribute("baseType");
		IPrimitiveType value = BaseTypes.ConvertXMLToPrimitive(eValue, BaseTypes.valueOf(baseType), options);
		
		return new VariantPrimitive(value);
	}

	//Stream-based deserialize
	public static VariantPrimitive readFromStream(EnhancedDataInputStream dis, SerializationOptions options) throws Exception
	{
		// BaseTypes defines the stream layout, and writeToStream uses the matching
		// BaseTypes.WritePrimitiveToStream, so both sides must change together.
		return new VariantPrimitive(BaseTypes.ReadPrimitiveFromStream(dis, options));
	}
	
    @Override
    @BrilabexExtensionApiMethod(since = {6, 6})
    public void setValue(IPrimitiveType value)
    {
        _value = value;
    }
	
	//Java methods
	@Override
	public boolean equals(Object obj) {
		if(this == obj) {
			return true;
		}
		
		if(obj instanceof VariantPrimitive) {
			VariantPrimitive that = (VariantPrimitive)obj;
			
			// Two variants are equal only when both wrapped values are null or the wrapped
			// primitives are equal by their own equals.
			return (this._value == null && that._value == null) || (this._value != null && this._value.equals(that._value));
		}
		
		return false;
	}

	@Override
	public int hashCode() {
		if(this._value == null) {
			return Integer.MIN_VALUE;
		}
		else {
			// Mixes in the hash of the base type; a null value gets a fixed hash, consistent with
			// two nulls being equal.
			return this._value.hashCode() ^ this._value.getBaseType().hashCode();
		}
	}

	@Override
	public final Object toJSON(SerializationOptions options) throws Exception {
        ArgumentValidator.validateNotNull(options,
                "Argument [options] can not be null.");
        
	    JSONObject object = JSONUtilities.createJSON();
	    // Builds {"baseType": the wrapped type's name, "value": that primitive's own JSON form},
	    // which the JSONObject branch of convertFromObject reads back.
	    object.put("baseType",  this._value.getBaseType().name());
	    object.put("value", this._value.toJSON(options));

	    return  object;
	}

	@Override
	public final Node toXML(Element element, SerializationOptions options) throws Exception {
        ArgumentValidator.validateNotNull(element, "Argument [element] can not be null.");
        ArgumentValidator.validateNotNull(options,
                "Argument [options] can not be null.");
		
		// The wrapped primitive receives eValue as its parent element and returns the node to put
		// inside it; a null return leaves eValue with only its baseType attribute.
		Element eValue = element.getOwnerDocument().createElement("value");
		eValue.setAttribute("baseType", this._value.getBaseType().name());
		Node nValue = this._value.toXML(eValue, options);
		if (nValue != null) eValue.appendChild(nValue);
		
		return eValue;
	}

	@Override
	public final void writeToStream(EnhancedDataOutputStream dos,
			SerializationOptions options) throws Exception {
        ArgumentValidator.validateNotNull(dos, "Argument [dos] can not be null.");
        ArgumentValidator.validateNotNull(options,
            "Argument [options] can not be null.");

        BaseTypes.WritePrimitiveToStream(dos, this.getValue(), options);
	}

	@Override
	public final void writeToGenerator(JsonGenerator generator,
			SerializationOptions options) throws Exception {
        ArgumentValidator.validateNotNull(generator, "Argument [generator] can not be null.");
        ArgumentValidator.validateNotNull(options,
                "Argument [options] can not be null.");

		IPrimitiveType<?,?> value = this.getValue();
        
		// Streams the same {baseType, value} shape as toJSON, but the value part is written by the
		// wrapped primitive's own writeToGenerator.
		generator.writeStartObject();
		  generator.writeFieldName("baseType");
		  generator.writeString(value.getBaseType().name());
		  generator.writeFieldName("value");
		  value.writeToGenerator(generator, options);
		generator.writeEndObject();
	}
}
