/*
 * Builds a SortedJSONObject from a Jackson token stream, one field at a time. Nested objects are
 * handled by this same deserialize method calling itself, while arrays go to the stock
 * JSONArrayDeserializer. BrilabexJsonModule registers the shared instance.
 */
package com.brilabex.jackson.datatype.jsonorg;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.datatype.jsonorg.JSONArrayDeserializer;
import com.brilabex.json.SortedJSONObject;

import java.io.IOException;

import org.json.JSONException;

public class SortedJSONObjectDeserializer extends StdDeserializer<SortedJSONObject>
{
	
	
    private static final long serialVersionUID = 1L;
    
    public final static SortedJSONObjectDeserializer instance = new SortedJSONObjectDeserializer();
    
    public SortedJSONObjectDeserializer() {
        super(SortedJSONObject.class);
    }

    @Override
    public SortedJSONObject deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException
    {
        SortedJSONObject ob = new SortedJSONObject();
        JsonToken t = jp.getCurrentToken();
        // The parser may sit on the opening brace or already on the first field name. Skipping
        // START_OBJECT lets both entry points, including the nested call below, share one loop.
        if (t == JsonToken.START_OBJECT) {
            t = jp.nextToken();
        }
        // The loop stops on any token that is not FIELD_NAME, normally END_OBJECT. For "{}" it
        // reads START_OBJECT and then END_OBJECT, so it returns an empty object.
        for (; t == JsonToken.FIELD_NAME; t = jp.nextToken()) {
            String fieldName = jp.getCurrentName();
            // This moves from the name to its value. Each case leaves the parser on the value's
            // last token, so the loop's nextToken lands on the next field name.
            t = jp.nextToken();
            try {
                switch (t) {
                case START_ARRAY:
                    ob.put(fieldName, JSONArrayDeserializer.instance.deserialize(jp, ctxt)); break;
                case START_OBJECT:
                    ob.put(fieldName, deserialize(jp, ctxt)); break;
                case VALUE_STRING:
                    ob.put(fieldName, jp.getText()); break;
                case VALUE_NULL:
                    // A JSON null is stored as the SortedJSONObject.NULL sentinel, not as a Java
                    // null.
                    ob.put(fieldName, SortedJSONObject.NULL); break;
                case VALUE_TRUE:
                    ob.put(fieldName, Boolean.TRUE); break;
                case VALUE_FALSE:
                    ob.put(fieldName, Boolean.FALSE); break;
                case VALUE_NUMBER_INT:
                    ob.put(fieldName, jp.getNumberValue()); break;
                case VALUE_NUMBER_FLOAT:
                    ob.put(fieldName, jp.getNumberValue()); break;
                case VALUE_EMBEDDED_OBJECT:
                    ob.put(fieldName, jp.getEmbeddedObject()); break;
                default:
                    throw ctxt.mappingException("Urecognized or unsupported JsonToken type: "+t);
                }
            }
            catch (JSONException e) {
                // A JSONException raised by put is rethrown as a Jackson mapping error, so callers
                // see one kind of failure.
                throw ctxt.mappingException("Failed to construct SortedJSONObject: "+e.getMessage());
            }
        }
        return ob;
    }
    
}
