/*
 * Writes a SortedJSONObject as a JSON object, walking its keys in the object's own iteration order
 * and choosing how to write each value by its class. Nested SortedJSONObjects go back through
 * serialize, and JSONArrays go to the stock JSONArraySerializer. Integer, Long, Double, Boolean
 * and String values are written directly, and anything else falls back to the provider's default
 * serialization. serialize and serializeWithType share serializeContents and differ only in the
 * wrapper they write around it.
 */
package com.brilabex.jackson.datatype.jsonorg;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.fasterxml.jackson.datatype.jsonorg.JSONArraySerializer;
import com.brilabex.json.SortedJSONObject;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;

public class SortedJSONObjectSerializer extends StdSerializer<SortedJSONObject>
{

	 public final static SortedJSONObjectSerializer instance = new SortedJSONObjectSerializer();
	 
    private SortedJSONObjectSerializer() {
        super(SortedJSONObject.class);
    }
    
    @Override
    public void serialize(SortedJSONObject value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonGenerationException
    {
        jgen.writeStartObject();
        serializeContents(value, jgen, provider);
        jgen.writeEndObject();
    }

    @Override
    public void serializeWithType(SortedJSONObject value, JsonGenerator jgen, SerializerProvider provider, TypeSerializer typeSer) throws IOException, JsonGenerationException
    {
        // The type prefix and suffix take the place of writeStartObject and writeEndObject, so the
        // type serializer writes the braces along with any type id.
        typeSer.writeTypePrefixForObject(value, jgen);
        serializeContents(value, jgen, provider);
        typeSer.writeTypeSuffixForObject(value, jgen);
    }

    public JsonNode getSchema(SerializerProvider provider, Type typeHint) throws JsonMappingException
    {
        // The schema is a generic object node; the true argument marks it as optional.
        return createSchemaNode("object", true);
    }
    
    private void serializeContents(SortedJSONObject value, JsonGenerator jgen, SerializerProvider provider) throws IOException,JsonGenerationException
    {
        // Each key is cast to String, so the object's keys are expected to be strings.
        for (Iterator<?> it = value.keys(); it.hasNext();) {
            String key = (String) it.next();
            Object ob;
            try {
                ob = value.get(key);
            }
            catch (JSONException e) {
                throw new JsonGenerationException(e);
            }
            // A Java null and the NULL sentinel are treated alike. When WRITE_NULL_MAP_VALUES is
            // off, the key is skipped entirely, so {"a":null} is written as {}.
            if((ob == null) || (ob == SortedJSONObject.NULL)){
            	if(provider.isEnabled(SerializationFeature.WRITE_NULL_MAP_VALUES)) {
            		jgen.writeNullField(key);
            	}
            	continue;
            }

            // The field name is written before the value is inspected, so each branch below must
            // write exactly one value.
            jgen.writeFieldName(key);
            Class<?> cls = ob.getClass();
            // Plain old objects?
            if (cls == SortedJSONObject.class) {
                serialize((SortedJSONObject) ob, jgen, provider);
                continue;
            }
            if (cls == JSONArray.class) {
                JSONArraySerializer.instance.serialize((JSONArray) ob, jgen, provider);
                continue;
            }
            if(cls == String.class) {
            	jgen.writeString((String)ob);
            	continue;
            }
            // Only Integer, Long and Double get direct numeric writes. Other Number types, such as
            // BigDecimal, reach the provider's default serialization.
            if(cls == Integer.class) {
            	jgen.writeNumber(((Integer)ob).intValue());
            	continue;
            }
            if(cls == Long.class) {
            	jgen.writeNumber(((Long)ob).longValue());
            	continue;
            }
            if(cls == Boolean.class) {
            	jgen.writeBoolean(((Boolean)ob).booleanValue());
            	continue;
            }
            if(cls == Double.class) {
            	jgen.writeNumber(((Double)ob).doubleValue());
            	continue;
            }
            // Extended object representations?
            if (SortedJSONObject.class.isAssignableFrom(cls)) {
                serialize((SortedJSONObject) ob, jgen, provider);
                continue;
            }
            if (JSONArray.class.isAssignableFrom(cls)) {
                JSONArraySerializer.instance.serialize((JSONArray) ob, jgen, provider);
                continue;
            }
            // finally, generic handling (POJOs etc)
            provider.defaultSerializeValue(ob, jgen);
        }
    }
}
