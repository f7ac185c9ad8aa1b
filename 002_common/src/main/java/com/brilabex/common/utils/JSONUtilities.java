package com.brilabex.common.utils;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.datatype.jsonorg.JsonOrgModule;
import com.brilabex.common.NamedValueCollection;
import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.dsl.engine.adapters.BaseFunction;
import com.brilabex.dsl.engine.adapters.VirtualEventFunction;
import com.brilabex.dsl.engine.adapters.VirtualFunction;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.collections.ValueCollectionList;
import com.brilabex.types.primitives.IPrimitiveType;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashSet;
import java.util.Iterator;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.xmlimpl.XMLLibImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

public final class JSONUtilities {
    private JSONUtilities() {}

    private static Logger _logger = LoggerFactory.getLogger(JSONUtilities.class);

    private static ObjectMapper mapper=null;
    private static JsonFactory factory=null;
    private static ObjectReader jsonObjectReader=null;
    private static ObjectReader jsonArrayReader=null;
    private static ObjectWriter jsonWriter=null;    

    static {
        // One mapper backs every reader, writer, parser and generator here. ObjectReader and
        // ObjectWriter are immutable, so the cached instances are handed to every caller.
        // withDefaultPrettyPrinter returns a new writer and leaves the shared one unchanged.
        mapper = new ObjectMapper();
        // JsonOrgModule lets the mapper read and write org.json JSONObject and JSONArray. Every
        // reader, writer and parser below depends on it.
        mapper.registerModule(new JsonOrgModule());
        // With AUTO_CLOSE_TARGET off, neither writeValue nor closing a generator from this factory
        // closes the caller's Writer or OutputStream. printJSON and printInfoTableToWriter write a
        // newline afterwards and depend on the target still being open.
        mapper.configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET,false);
        // The parsers and generators made by this factory carry the mapper as their codec. That is
        // what lets readValueAs(JSONObject.class) work in readValueCollectionFromParser and
        // parseSubset. A factory created on its own has no codec, and readValueAs would throw
        // there.
        factory = mapper.getFactory();
        jsonObjectReader = mapper.reader(JSONObject.class);
        jsonArrayReader = mapper.reader(JSONArray.class);
        jsonWriter = mapper.writer();
    }

    /**
     * Returns the Jackson writer
     * @return
     */
    public static ObjectWriter getDefaultWriter() {
        return jsonWriter;
    }
    
    /**
     * Returns the Jackson reader for JSONObjects
     * @return
     */
    public static ObjectReader getReader() {
        return jsonObjectReader;
    }

    public static ObjectReader getArrayReader() {
        return jsonArrayReader;
    }
    
    /**
     * Creates a default implementation of a JSON object 
     * @return
     */
    public static JSONObject createJSON() {
        return new JSONObject();
    }
    
    /**
     * Creates a default implementation of a JSON array object 
     * @return
     */
    public static JSONArray createJSONArray() {
        return new JSONArray(); 
    }
    
    /**
     * Tests to see if a string is an array
     * @param json
     * @return
     */
    public static boolean isJSONArray(String json) {
        // True only when '[' is the very first character; leading whitespace counts as not an
        // array. Null or empty input gives false.
        if (StringUtilities.isNonEmpty(json)) {
            if (json.indexOf('[') == 0) return true;
        }
        return false;
    }

    /**
     * @param istream input stream - will only test to see if the first character is a '['
     * A false response could be due to the input stream not supporting the mark() operation 
     * @return
     */
    public static boolean isJSONArray(InputStream istream) {
        // Peeks one byte. mark(1) and reset leave the stream where it was, so the parser still
        // sees the '['. A stream without mark support always reports false, and its array input is
        // then read as an object.
        if (istream.markSupported()) {
            try {
                istream.mark(1);
                int ch = istream.read();
                istream.reset();
                if (ch == '[')
                    return true;
            }catch (IOException e) {
                // cannot handle IO exceptions - return false
                return false;
            }
        }
        return false;
    }

    /**
     * @param ireader input reader - will only test to see if the first character is a '['
     * A false response could be due to the input reader not supporting the mark() operation 
     * @return
     */
    public static boolean isJSONArray(Reader ireader) {
        if (ireader.markSupported()) {
            try {
                ireader.mark(1);
                int ch = ireader.read();
                ireader.reset();
                if (ch == '[')
                    return true;
            }catch (IOException e) {
                // cannot handle IO exceptions - return false
                return false;
            }
        }
        return false;
    }

    /**
     * Creates a JSONObject containing the attributes in the JSON string
     * @param jsonString
     * @return an empty JSONObject on a parsing failure or the resulting JSONObject
     */
    public static JSONObject readJSON(String jsonString) {
        // Any parse failure yields an empty JSONObject and is logged only at info level, so
        // callers cannot tell bad input from "{}". Array text is wrapped, e.g. "[1,2]" becomes
        // {"array":[1,2]}.
        try {        
	        if (isJSONArray(jsonString)) {
	            JSONArray jsonArray = (JSONArray) getArrayReader().readValue(jsonString);
	            JSONObject jsonContainer = JSONUtilities.createJSON();
	            //add the key "array" whose value is the JSONArray:  i.e.  {"array":[ ... ]}
	            jsonContainer.put(ARRAY_PROPERTY, jsonArray);
	            return jsonContainer;
	        }
	        return (JSONObject) getReader().readValue(jsonString);
        } catch (Exception jse) {
            if (_logger.isInfoEnabled()) 
                _logger.info("Error reading JSON: {}",jse.getMessage());
            return createJSON();
        }
    }

    /**
     * Creates a JSONArray containing the attributes in the JSON string
     * @param jsonString
     * @return an empty JSONArray on a parsing failure or the resulting JSONArray
     */
    public static JSONArray readJSONArray(String jsonString) {
        try {        
            // Failures are not logged and yield an empty array.
            return (JSONArray) getArrayReader().readValue(jsonString);
        } catch (Exception jse) {
            return createJSONArray();
        }
    }

    /**
     * Creates a JSONArray containing the attributes in the input stream
     * @param istream
     * @return an empty JSONArray on a parsing failure
     */
    public static JSONArray readJSONArray(InputStream istream) {
        try {        
            return (JSONArray) getArrayReader().readValue(istream);
        } catch (Exception jse) {
            return createJSONArray();
        }
    }

    /**
     * Creates a JSONArray containing the attributes read from the reader
     * @param ireader
     * @return an empty JSONArray on a parsing failure
     */
    public static JSONArray readJSONArray(Reader ireader) {
        try {        
            return (JSONArray) getArrayReader().readValue(ireader);
        } catch (Exception jse) {
            return createJSONArray();
        }
    }

    /**
     * Constant for using as a key to store array objects
     */
    public final static String ARRAY_PROPERTY = "array";

    /**
     * Creates a JSONObject containing the json array object with the 
     * property being "array"
     * @param jsonArrayWrapper
     * @return
     * @throws JSONException 
     */
    public static JSONObject wrapJSONArray(JSONArray jsonArrayWrapper) throws JSONException {
        JSONObject jsonContainer = JSONUtilities.createJSON();
        jsonContainer.put(ARRAY_PROPERTY, jsonArrayWrapper);
        return jsonContainer;
    }

    /**
     * Creates a JSONObject containing the attributes in the input stream
     * @param istream
     * @return an empty JSONObject on a parsing failure or the resulting JSONObject
     */
    public static JSONObject readJSON(InputStream istream) {
        try {        
            // The buffered wrapper supports mark, so the array peek works whatever stream is
            // passed in.
            BufferedInputStream jsonInputStream = new BufferedInputStream(istream);
            //need to handle arrays as well as objects
            if (isJSONArray(jsonInputStream)) {
                return wrapJSONArray((JSONArray) getArrayReader().readValue(jsonInputStream));
            }else {
                return (JSONObject) getReader().readValue(jsonInputStream);
            }
        } catch (Exception jse) {
            return createJSON();
        }
    }

    /**
     * Creates a JSONObject containing the attributes read from the reader
     * @param ireader
     * @return an empty JSONObject on a parsing failure or the resulting JSONObject
     */
    public static JSONObject readJSON(Reader ireader) {
        // A reader without mark support is always read as an object, so array input from it
        // returns an empty JSONObject.
        try {        
            //need to handle arrays as well as objects
            if (isJSONArray(ireader)) {
                JSONObject jsonContainer = JSONUtilities.createJSON();
                JSONArray jsonArray  = (JSONArray) getArrayReader().readValue(ireader);
                jsonContainer.put(ARRAY_PROPERTY,jsonArray);
                return jsonContainer;
            }else {
                return (JSONObject) getReader().readValue(ireader);
            }
        } catch (Exception je) {
            return createJSON();
        }
    }

    /* --------------------------------------------------------------------
     * Writing to JSON Stream Generators
     * -------------------------------------------------------------------- */
    
    public static void writeJSONFieldToGenerator(String fieldName, Object fieldValue, JsonGenerator jsonGenerator) throws Exception {
        jsonGenerator.writeFieldName(fieldName);
        writeJSONValueToGenerator(fieldValue, jsonGenerator);
    }    
    /**
     * Writes one value for a field name or array slot that is already placed. Both Java null and
     * JSONObject.NULL become JSON null.
     */
    public static void writeJSONValueToGenerator(Object fieldValue, JsonGenerator jsonGenerator) throws Exception {
        if (fieldValue == null || fieldValue == JSONObject.NULL) {
            jsonGenerator.writeNull();
        }else {
            Class<?> objectClass = fieldValue.getClass();
            if (objectClass == JSONObject.class) {
                JSONUtilities.writeJSONObjectToGenerator((JSONObject)fieldValue, jsonGenerator);
            }else if (objectClass == JSONArray.class) {
                JSONUtilities.writeJSONArrayToGenerator((JSONArray)fieldValue, jsonGenerator);
            }else if (objectClass == String.class) {
                jsonGenerator.writeString((String) fieldValue);
                return;
            }else if (objectClass == Integer.class) {
                jsonGenerator.writeNumber((int) fieldValue);
                return;
            }else if (objectClass == Short.class) {
                jsonGenerator.writeNumber((short) fieldValue);
                return;
            }else if (objectClass == Long.class) {
                jsonGenerator.writeNumber((long) fieldValue);
                return;
            }else if (objectClass == Boolean.class) {
                jsonGenerator.writeBoolean((Boolean) fieldValue);
                return;
            }else if (objectClass == Double.class) {
                jsonGenerator.writeNumber(( Double) fieldValue);
                return;
            }else if (objectClass == InfoTable.class) {
                writeInfoTableToGenerator(jsonGenerator, (InfoTable) fieldValue);
                return;
            }else if (JSONObject.class.isAssignableFrom(objectClass)) {
                JSONUtilities.writeJSONObjectToGenerator((JSONObject)fieldValue, jsonGenerator);
            }else if (JSONArray.class.isAssignableFrom(objectClass)) {
                JSONUtilities.writeJSONArrayToGenerator((JSONArray)fieldValue, jsonGenerator);
            }else {
                // For any class not listed above, such as Float or BigDecimal, nothing is written
                // and only an error is logged.
                _logger.error("Unable to serialize JSONObject field - unsupported class : " + objectClass.getCanonicalName());
            }
        }
    }    
    /**
     * Keys are written in the order JSONObject.keys() returns them. Nested values recurse through
     * writeJSONValueToGenerator.
     */
    public static void writeJSONObjectToGenerator(JSONObject json, JsonGenerator jsonGenerator) throws Exception {
        jsonGenerator.writeStartObject();
        Iterator<?> keys = json.keys();
        while (keys.hasNext()) {
            String name = (String)keys.next();
            Object fieldValue;
            try {
                fieldValue = json.get(name);
            }catch (JSONException je) {
                // A JSONException from get is rethrown as a Jackson exception, so callers see the
                // same exception type as for other generator errors.
                throw new JsonGenerationException(je);
            }
            writeJSONFieldToGenerator(name, fieldValue, jsonGenerator);
        }
        jsonGenerator.writeEndObject();        
    }
    public static void writeJSONArrayToGenerator(JSONArray jsonArray, JsonGenerator jsonGenerator) throws Exception {
        jsonGenerator.writeStartArray();
        int len = jsonArray.length();
        for (int fieldIndex=0; fieldIndex<len; fieldIndex++) {
            // opt returns null for a null slot, which is then written as JSON null.
            Object fieldValue = jsonArray.opt(fieldIndex);
            writeJSONValueToGenerator(fieldValue, jsonGenerator);
        }
        jsonGenerator.writeEndArray();
    }

    /* --------------------------------------------------------------------
     * Writing to String utilities
     * -------------------------------------------------------------------- */
    
    /**
     * Converts a JSONObject to a formatted JSON string
     * @param jsonObject
     * @return null on string construction failure or the resulting string
     */
    public static String writeJSONFormatted(JSONObject jsonObject) {
        String result = null;
        try {        
            // Failure returns null instead of throwing, so callers check the result. writeJSON and
            // writeJSONArray follow the same rule.
            result = getDefaultWriter().withDefaultPrettyPrinter().writeValueAsString(jsonObject);
        } catch (Exception jse) {
            return null;
        }
        return result;
    }

    /**
     * Converts a JSONObject to a JSON string
     * @param jsonObject
     * @return null on string construction failure or the resulting string
     */
    public static String writeJSON(JSONObject jsonObject) {
        String result = null;
        try {        
            result = getDefaultWriter().writeValueAsString(jsonObject);
        } catch (Exception jse) {
            return null;
        }
        return result;
    }
    
    /**
     * Converts a JSONArray to a JSON string
     * @param jsonArray
     * @return null on string construction failure or the resulting string
     */
    public static String writeJSONArray(JSONArray jsonArray) {
        String result = null;
        try {        
            result = getDefaultWriter().writeValueAsString(jsonArray);
        } catch (Exception jse) {
            return null;
        }
        return result;
    }

    
    /* --------------------------------------------------------------------
     * JSONwriters to Writer
     * -------------------------------------------------------------------- */
    
    /**
     * Converts a JSONObject to a JSON string and writes to the writer
     * Note that this will throw an exception on error
     * @param jsonObject the JSONObject to convert and write
     * @param outputWriter the writer to write to
     * @throws Exception if anything goes wrong
     */
    public static void writeJSON(JSONObject jsonObject, Writer outputWriter) throws Exception {
        // The Writer and OutputStream forms throw on error instead of returning null, and they
        // leave the target open.
        getDefaultWriter().writeValue(outputWriter, jsonObject);
    }

        
    /**
     * Converts a JSONObject to a formatted JSON string and writes to the writer
     * Note that this will throw an exception on error
     * @param jsonObject the JSONObject to convert and write
     * @param outputWriter the writer to write to
     * @throws Exception if anything goes wrong
     */
    public static void writeJSONFormatted(JSONObject jsonObject, Writer outputWriter) throws Exception {
        getDefaultWriter().withDefaultPrettyPrinter().writeValue(outputWriter, jsonObject);
    }

    /* --------------------------------------------------------------------
     * JSONwriters to PrintWriter
     * -------------------------------------------------------------------- */
    
    /**
     * Converts a JSONObject to a JSON string and writes to the writer
     * Note that this will throw an exception on error
     * @param jsonObject the JSONObject to convert and write
     * @param writerPrint the writer to write to
     * @throws Exception if anything goes wrong
     */
    public static void printJSON(PrintWriter writerPrint, JSONObject jsonObject) throws Exception {
        getDefaultWriter().writeValue(writerPrint, jsonObject);
        // The writer is still usable here because writeValue does not close it while
        // AUTO_CLOSE_TARGET is off.
        writerPrint.println();
    }

        
    /**
     * Converts a JSONObject to a formatted JSON string and writes to the writer
     * Note that this will throw an exception on error
     * @param jsonObject the JSONObject to convert and write
     * @param writerPrint the writer to write to
     * @throws Exception if anything goes wrong
     */
    public static void printJSONFormatted(PrintWriter writerPrint, JSONObject jsonObject) throws Exception {
        getDefaultWriter().withDefaultPrettyPrinter().writeValue(writerPrint, jsonObject);
        writerPrint.println();
    }

    /* --------------------------------------------------------------------
     * JSONwriters to OutputStream
     * -------------------------------------------------------------------- */
    
    public static void writeJSON(JSONObject jsonObject, OutputStream outputStream) throws Exception {
        getDefaultWriter().writeValue(outputStream, jsonObject);
    }

        
    /**
     * Converts a JSONObject to a formatted JSON string and writes to the OutputStream
     * Note that this will throw an exception on error
     * @param jsonObject the JSONObject to convert and write
     * @param outputStream the OutputStream to write to
     * @throws Exception if anything goes wrong
     */
    public static void writeJSONFormatted(JSONObject jsonObject, OutputStream outputStream) throws Exception {
        getDefaultWriter().withDefaultPrettyPrinter().writeValue(outputStream, jsonObject);
    }


    /* --------------------------------------------------------------------
     * Encoding Native Support Objects
     * -------------------------------------------------------------------- */
    /**
     * Converts a native object into a JSONObject
     * @param oNativeObject
     * @return
     */
    public static JSONObject NativeObjectToJSON(NativeObject oNativeObject, Scriptable scope) throws Exception {
    	// getIds yields String names and Integer indexes, and ids of any other kind are skipped.
    	// Properties that are undefined, or that convert to Java null, are left out of the result
    	// rather than written as null.
    	Object[] propertyID = oNativeObject.getIds();
    	JSONObject json = JSONUtilities.createJSON();
		for (Object aPropertyID : propertyID) {
			if (aPropertyID instanceof String) {
				Object objVal = oNativeObject.get((String) aPropertyID, null);
				// undefined values are skipped
				if (objVal instanceof Undefined) {
					continue;
				}
				Object oPropertyValue = Context.jsToJava(objVal, ScriptRuntime.ObjectClass);
				if (oPropertyValue != null) {
					json.put((String) aPropertyID, ValueToJSONObject(oPropertyValue, scope));
				}
    		}else if (aPropertyID instanceof Integer) {
				Object objVal = oNativeObject.get(((Integer)aPropertyID).intValue(), null);
				if (objVal instanceof Undefined) continue;
				Object oPropertyValue = Context.jsToJava(objVal, ScriptRuntime.ObjectClass);
				// numeric keys are stored under their string form
				if (oPropertyValue != null) {
					// e.g. index 3 is stored under the key "3".
					json.put(Integer.toString(((Integer) aPropertyID).intValue()), ValueToJSONObject(oPropertyValue, scope));
				}
    		}
    	}
    	return json;
    }
    
    /**
     * Converts a JavaScript value to an object / value that JSONObject can understand and handle
     * @param oPropertyValue
     * @return
     */
    public static Object ValueToJSONObject(Object oPropertyValue, Scriptable scope) throws Exception {
        // Precondition: oPropertyValue is non-null, because the class-name tests call getClass().
        // A value that matches no branch is returned unchanged for JSONObject to store.
        if (oPropertyValue instanceof NativeObject) {
            return JSONUtilities.NativeObjectToJSON((NativeObject)oPropertyValue, scope);
        } else if (oPropertyValue instanceof NativeArray) {
            return JSONUtilities.NativeArrayToJSON((NativeArray)oPropertyValue, scope);
        } else if (oPropertyValue.getClass().getName().endsWith("NativeDate")) {
            // The date is recognized by class-name suffix. Its number is epoch milliseconds;
            // longValue truncates toward zero, so 1500.7 becomes 1500 and an invalid date (NaN)
            // becomes 0.
            return  new Long(new Double(ScriptRuntime.toNumber(oPropertyValue)).longValue());        		       	
        } else if (oPropertyValue.getClass().getName().endsWith("XML")) {
        	// E4X value
            Node node = XMLLibImpl.toDomNode(oPropertyValue);
            return XMLUtilities.outerXML(node);
    	} else if (oPropertyValue instanceof DateTime) {
    		// Joda time
    		return new Long(((DateTime)oPropertyValue).getMillis());
    	} else if (oPropertyValue instanceof InfoTable) {
    		return ((InfoTable)oPropertyValue).toJSON();
    	} else if (oPropertyValue instanceof RootEntity) {
    		// Entities, entity collections and functions are refused with STATUS_FORBIDDEN instead
    		// of being serialized. The exception aborts the whole conversion, even when the
    		// reference sits deep inside an object or array.
    		throw new InvalidRequestException("Invalid Reference to BrilaBex Entity", RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
    	}else if (oPropertyValue instanceof RootEntityCollection) {
    		throw new InvalidRequestException("Invalid Reference to BrilaBex Entity Collection", RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
    	}
    	// compiled script functions
    	if (oPropertyValue.getClass().getName().startsWith("org.mozilla.javascript.gen")) {
    		// The match is by package prefix, so every class under org.mozilla.javascript.gen is
    		// refused.
    		throw new InvalidRequestException("Invalid Reference to Function", RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
        }
		if (oPropertyValue instanceof BaseFunction) {
    		throw new InvalidRequestException("Invalid Reference to Function", RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
        }
		if (oPropertyValue instanceof VirtualFunction) {
    		throw new InvalidRequestException("Invalid Reference to Function", RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
        }
		if (oPropertyValue instanceof VirtualEventFunction) {
    		throw new InvalidRequestException("Invalid Reference to Function", RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
        }
        return oPropertyValue;
    }
    
    /**
     * Converts a native array into a JSONArray
     * @param oNativeArray
     * @return
     */
    public static JSONArray NativeArrayToJSON(NativeArray oNativeArray, Scriptable scope) throws Exception {
        // Items go straight to ValueToJSONObject, without the jsToJava conversion or the undefined
        // and null filtering that object properties get. Each index from 0 to length-1 yields one
        // entry.
        int nItems = (int) oNativeArray.getLength();
        JSONArray jsonArray = new JSONArray();
        for (int itemNo=0; itemNo < nItems; itemNo++) {
            Object item = oNativeArray.get(itemNo, scope);
            jsonArray.put(ValueToJSONObject(item, scope));
        }
    	return jsonArray;
    }
    
    /**
     * Creates a streaming JSONGenerator that writes to a Writer stream
     * @param outputWriter
     * @return
     * @throws Exception
     */
    public static JsonGenerator createGenerator(Writer outputWriter) throws Exception {
        return factory.createGenerator(outputWriter);
    }
    
    /**
     * Creates a streaming JSONGenerator that writes to an OutputStream
     * @param outputStream
     * @return
     * @throws Exception
     */
    public static JsonGenerator createGenerator(OutputStream outputStream) throws Exception {
        return factory.createGenerator(outputStream);
    }

    public static JsonParser createParser(Reader ireader) throws Exception {
        return factory.createParser(ireader);
    }

    public static JsonParser createParser(InputStream istream) throws Exception {
        return factory.createParser(istream);
    }

    public static JsonParser createParser(String istring) throws Exception {
        return factory.createParser(istring);
    }

    public static void writeInfoTableToWriter(Writer outputWriter, InfoTable infoData) throws Exception {
        // create a Jackson generator
        JsonGenerator jsonGenerator = createGenerator(outputWriter);
        writeInfoTableToGenerator(jsonGenerator, infoData);
        jsonGenerator.flush();
        // Closing the generator leaves outputWriter open, because AUTO_CLOSE_TARGET is off on the
        // shared factory. The caller still owns the writer.
        jsonGenerator.close();
    }
    
    public static void printInfoTableToWriter(PrintWriter outputWriter, InfoTable infoData) throws Exception {
        // create a Jackson generator
        JsonGenerator jsonGenerator = createGenerator(outputWriter);
        writeInfoTableToGenerator(jsonGenerator, infoData);
        jsonGenerator.flush();
        jsonGenerator.close();
        // The generator's close has already flushed its buffer, so the newline follows the
        // complete JSON.
        outputWriter.println();
    }
    
    /**
     * Writes the info table as a JSON string
     * 
     * @param infoData
     * @return
     * @throws Exception
     */
    public static String writeInfoTableToString(InfoTable infoData) throws Exception {
        // create a Jackson generator
        StringWriter writer = new StringWriter();
        JsonGenerator jsonGenerator = createGenerator(writer);
        writeInfoTableToGenerator(jsonGenerator, infoData);
        jsonGenerator.flush();
        jsonGenerator.close();
        return(writer.toString());
    }
    
    /**
     * Writes
     * {"dataShape":{"fieldDefinitions":{<name>:{name,description,baseType,ordinal,...}}},"rows":[{<name>:<value>,...}]}.
     * The generator is neither flushed nor closed here; callers do that.
     */
    public static void writeInfoTableToGenerator(JsonGenerator jsonGenerator, InfoTable infoData) throws Exception {
        jsonGenerator.writeStartObject();
        
        jsonGenerator.writeFieldName("dataShape");
        jsonGenerator.writeStartObject();
        jsonGenerator.writeFieldName("fieldDefinitions");
        jsonGenerator.writeStartObject();
        for (FieldDefinition field : infoData.getDataShape().getFields().values()) {
            jsonGenerator.writeFieldName(field.getName());
            jsonGenerator.writeStartObject();
            jsonGenerator.writeFieldName("name");
            jsonGenerator.writeString(field.getName());
            jsonGenerator.writeFieldName("description");
            jsonGenerator.writeString(field.getDescription());
            jsonGenerator.writeFieldName("baseType");
            jsonGenerator.writeString(field.getBaseType().name());
            jsonGenerator.writeFieldName("ordinal");
            jsonGenerator.writeNumber(field.getOrdinal());
            // Whatever the aspects write lands inside this field's object, before it is closed.
            field.getAspects().writeToGenerator(jsonGenerator);
            jsonGenerator.writeEndObject();
        }
        jsonGenerator.writeEndObject();
        jsonGenerator.writeEndObject();
            
        jsonGenerator.writeFieldName("rows");
        jsonGenerator.writeStartArray();
        int nRows = infoData.getRowCount();
        int nFields = infoData.getDataShape().getFields().size();
        // Field names are captured once, so every row is written with the same fields in the same
        // order.
        String[] fieldNames = new String[nFields];
        int fieldNameIndex=0;
        for (FieldDefinition field : infoData.getDataShape().getFields().values()) {
            fieldNames[fieldNameIndex++] = field.getName();
        }
        ValueCollectionList rowsCollection = infoData.getRows();
        for (int rowNo=0; rowNo<nRows; rowNo++) {
            ValueCollection row = rowsCollection.get(rowNo);
            jsonGenerator.writeStartObject();
            for (fieldNameIndex=0; fieldNameIndex<nFields; fieldNameIndex++) {
                IPrimitiveType item;
                item = row.getPrimitive(fieldNames[fieldNameIndex]);
                // A field with no value in a row is left out of that row's object, not written as
                // null.
                if (item != null) {
                    jsonGenerator.writeFieldName(fieldNames[fieldNameIndex]);
                    item.writeToGenerator(jsonGenerator);
                }
            }
            jsonGenerator.writeEndObject();
        }
        jsonGenerator.writeEndArray();
        
        jsonGenerator.writeEndObject();
    }
    
    /* ==================================================
     *       Compressed JSON utilities
     * ================================================== */
    
    public static void writeCompressedInfoTableToWriter(Writer outputWriter, InfoTable infoData) throws Exception {
        // create a Jackson generator
        JsonGenerator jsonGenerator = createGenerator(outputWriter);
        writeCompressedInfoTableToGenerator(jsonGenerator, infoData);
        jsonGenerator.flush();
        jsonGenerator.close();
    }

    /**
     * Same layout as writeInfoTableToGenerator, with three changes: "isCompressed": true comes
     * first, each field definition gets an "alias", and rows are keyed by alias instead of by
     * field name.
     */
    public static void writeCompressedInfoTableToGenerator(JsonGenerator jsonGenerator, InfoTable infoData) throws Exception {
        jsonGenerator.writeStartObject();

        jsonGenerator.writeFieldName("isCompressed");
        jsonGenerator.writeBoolean(true);
        
        jsonGenerator.writeFieldName("dataShape");
        jsonGenerator.writeStartObject();
        jsonGenerator.writeFieldName("fieldDefinitions");
        jsonGenerator.writeStartObject();
        // Fields are taken in ordinal order here. writeInfoTableToGenerator uses the iteration
        // order of getFields().values() instead.
        FieldDefinition[] fields = infoData.getDataShape().getFields().getOrderedFieldsByOrdinal().toArray(new FieldDefinition[0]);
        int nFields = fields.length;
        String[] fieldAliases = new String[nFields];
        for (int i=0; i<nFields; i++) {
            // Aliases follow position in ordinal order, not the ordinal value. Fields with
            // ordinals 3 and 7 become "_0" and "_1", and a row is written as {"_0":...,"_1":...}.
            fieldAliases[i] = "_" + Integer.toString(i);
        }
        for (int i=0; i<nFields; i++) {
            FieldDefinition field = fields[i];
            jsonGenerator.writeFieldName(field.getName());
            jsonGenerator.writeStartObject();
            jsonGenerator.writeFieldName("name");
            jsonGenerator.writeString(field.getName());        
            jsonGenerator.writeFieldName("description");
            jsonGenerator.writeString(field.getDescription());
            jsonGenerator.writeFieldName("baseType");
            jsonGenerator.writeString(field.getBaseType().name());
            jsonGenerator.writeFieldName("ordinal");
            jsonGenerator.writeNumber(field.getOrdinal());
            jsonGenerator.writeFieldName("alias");
            jsonGenerator.writeString(fieldAliases[i]);
            field.getAspects().writeToGenerator(jsonGenerator);
            jsonGenerator.writeEndObject();
        }
        jsonGenerator.writeEndObject();
        jsonGenerator.writeEndObject();

        jsonGenerator.writeFieldName("rows");
        jsonGenerator.writeStartArray();
        int nRows = infoData.getRowCount();
        // fieldNames[i] and fieldAliases[i] both index the same ordinal-ordered array, so each row
        // value is written under the alias of its own field.
        String[] fieldNames = new String[nFields];
        int fieldNameIndex=0;
        for (FieldDefinition field : fields) {
            fieldNames[fieldNameIndex++] = field.getName();
        }
        ValueCollectionList rowsCollection = infoData.getRows();
        for (int rowNo=0; rowNo<nRows; rowNo++) {
            ValueCollection row = rowsCollection.get(rowNo);
            jsonGenerator.writeStartObject();
            for (fieldNameIndex=0; fieldNameIndex<nFields; fieldNameIndex++) {
                IPrimitiveType item;
                item = row.getPrimitive(fieldNames[fieldNameIndex]);
                if (item != null) {
                    jsonGenerator.writeFieldName(fieldAliases[fieldNameIndex]);
                    item.writeToGenerator(jsonGenerator);
                }
            }
            jsonGenerator.writeEndObject();
        }
        jsonGenerator.writeEndArray();
        
        jsonGenerator.writeEndObject();
    }

    /* ==================================================
     *       ValueCollection utilities
     * ================================================== */

    /**
     * Writes the value collection as a JSON object into a string and uses the DataShapeDefinition
     * to construct the field definitions
     * Note that this presumes that the value collection only contains primitive values that correspond
     * to the information in the DataShapeDefinition and does NOT encode the information about the dataShape
     * definition
     * 
     * @param infoData   the value collection to write
     * @param dataShape  the data shape definition to use in constructing the fields
     * @return           the JSON string
     * @throws Exception on IO errors
     */
    public static String writeValueCollectionToString(ValueCollection infoData, DataShapeDefinition dataShape) throws Exception {
        // create a Jackson generator
        StringWriter writer = new StringWriter();
        JsonGenerator jsonGenerator = factory.createGenerator(writer);
        writeValueCollectionToGenerator(jsonGenerator, infoData, dataShape);
        jsonGenerator.flush();
        jsonGenerator.close();
        return(writer.toString());
    }
    
    /**
     * Writes the value collection as a JSON object to the JsonGenerator and uses the DataShapeDefinition
     * to construct the field definitions
     * Note that this presumes that the value collection only contains primitive values that correspond
     * to the information in the DataShapeDefinition and does NOT encode the information about the dataShape
     * definition
     * 
     * @param infoData  the value collection to write
     * @param dataShape the data shape definition to use in constructing the fields
     * @throws Exception on IO errors
     */
    public static void writeValueCollectionToGenerator(JsonGenerator jsonGenerator, ValueCollection infoData, DataShapeDefinition dataShape) throws Exception {
        jsonGenerator.writeStartObject();
        
        // Only data-shape fields are written, in the order of getFields().values(). Extra entries
        // in infoData are ignored, and fields with no value are left out.
        for (FieldDefinition field : dataShape.getFields().values()) {
            IPrimitiveType item;
            item = infoData.getPrimitive(field.getName());
            if (item != null) {
                jsonGenerator.writeFieldName(field.getName());
                item.writeToGenerator(jsonGenerator);
            }
        }
        
        jsonGenerator.writeEndObject();
    }

    /**
     * Reads a ValueCollection object from a JSON string (i.e. a JSON Object). 
     * This will convert any raw object to a primitive object
     * @param jsonString
     * @param dataShape the dataShapeDefinition to be used in converting the incoming JSON values to primitives in the 
     *                  jsonString - note that the generated value collection may not contain fields from this dataShape
     *                  since the input jsonString may not contain all of the fields in the dataShape
     * @return ValueCollection containing the parsed data
     * @throws exception thrown on IO or parsing exceptions
     */
    public static ValueCollection readValueCollectionFromString(String jsonString, DataShapeDefinition dataShape) throws Exception {
        JsonParser jp = factory.createParser(jsonString);
        return readValueCollectionFromParser(jp, dataShape);
    }

    public static ValueCollection readValueCollectionFromParser(JsonParser jp, DataShapeDefinition dataShape) throws Exception {
        ValueCollection rawValues = new ValueCollection();
        // The opening START_OBJECT is optional, so this works on a fresh parser and on one already
        // inside the object. Input that is not an object, or empty input (t is null), skips the
        // loop and yields only default values.
        JsonToken t = jp.nextToken();
        if (t == JsonToken.START_OBJECT) 
            t = jp.nextToken();
        while (t == JsonToken.FIELD_NAME) {
            String fieldName = jp.getCurrentName();
            FieldDefinition fieldDefinition = dataShape.getFieldDefinition(fieldName);
            Object rawValue = null;
            // Note that a null raw value will be considered a missing value rather than a primitive NULL
            t = jp.nextToken();
            try {
                // After each case the parser rests on the last token of the value. readValueAs
                // consumes a whole nested object or array, so the nextToken at the end of the loop
                // lands on the next field name or on END_OBJECT. Values of fields outside the data
                // shape are consumed the same way.
                switch(t) {
                case START_OBJECT :
                    rawValue = jp.readValueAs(JSONObject.class);
                    break;
                case START_ARRAY :
                    rawValue = jp.readValueAs(JSONArray.class);
                    break;
                case VALUE_STRING :
                    rawValue= jp.getText();
                    break;
                
                case VALUE_FALSE:
                    rawValue = false;
                    break;
                case VALUE_TRUE:
                    rawValue = true;
                    break;
                case VALUE_NUMBER_INT:
                case VALUE_NUMBER_FLOAT:
                    // getNumberValue returns the smallest fitting type, e.g. 5 as Integer,
                    // 5000000000 as Long, 1.5 as Double. That type is what ConvertToPrimitive
                    // receives.
                    rawValue = jp.getNumberValue();
                    break;
                // null and any other token are skipped
                default:
                }
            }catch (Exception je) {
                _logger.error("Failed to construct JSONObject: " + je.getMessage());
            }
            // A field is kept only when the data shape defines it and its value parsed to
            // non-null. A JSON null, an unknown name, or a failed parse or conversion leaves it
            // out, so the default below can apply.
            if ((fieldDefinition != null) && (rawValue != null)) {
                // we have parsed successfully so we can convert it to a primitive
                try {
                    rawValues.put(fieldName, BaseTypes.ConvertToPrimitive(rawValue, fieldDefinition.getBaseType()));
                }catch(Exception eConvert) {
                    _logger.error("Unable to convert field " + fieldName + " to " + fieldDefinition.getBaseType().name());
                }
            }
            t = jp.nextToken();
        }
        // now that we have all of the raw Values collected convert it to a set of primitive values
        ValueCollection values = new ValueCollection();
        // The second pass walks the data shape, so the result holds only data-shape fields,
        // whatever order the JSON used.
        for (FieldDefinition field : dataShape.getFields().values()) {
            IPrimitiveType oValue = (IPrimitiveType) rawValues.get(field.getName());
            if (oValue != null) {
                // Can only convert primitive values if the type information is known
                IPrimitiveType newValue = null;
                if (oValue.getBaseType() == field.getBaseType()) {
                    values.put(field.getName(), oValue);
                    continue;
                }else {
                    try {
                        newValue = BaseTypes.ConvertToPrimitive(oValue, field.getBaseType());
                        // A conversion that yields null leaves the field absent and skips the
                        // default. Only an exception falls through to the default.
                        if (newValue != null) {
                            values.put(field.getName(), newValue);
                        }
                        continue;
                    } catch(Exception e) {
                        // fall back to the default value below
                    }
                }
            }
            // Either we couldn't convert the value or weren't sent one - use the field's default if there is one
            if (field.getDefaultValue() != null) {
                values.put(field.getName(), field.getDefaultValue());
            }
        }
        // done
        return values;
    }
    
    /**
     * Given a JSON String and a list of parameters, will return a subset of the values that are present in the JSON identified by the list of parameters
     * If the JSON does not contain a parameter, the parameter will not be in the resulting objects
     * 
     * @param jsonString  the JSON String
     * @param parameterNames  a set of the names of the parameters that should be returned in the output container
     * @return a NamedValueCollection containing the values as they were supplied in the JSONString
     * @throws Exception on IO errors with the reader
     */
    public static NamedValueCollection parseSubset(String jsonString, HashSet<String> parameterNames) throws Exception {
        // Unlike readValueCollectionFromParser, values come back raw, not converted to primitives.
        // A JSON null for a requested name is stored as a null entry rather than dropped.
        JsonParser jp = factory.createParser(jsonString);
        int nItems = parameterNames.size();
        int foundItems = 0;
        NamedValueCollection values = new NamedValueCollection();
        // An empty name set returns at once, before any JSON is read.
        if (nItems <= 0) {
            return values;
        }
        
        JsonToken t = jp.nextToken();
        if (t == JsonToken.START_OBJECT) 
            t = jp.nextToken();
        while (t == JsonToken.FIELD_NAME) {
            String fieldName = jp.getCurrentName();
            Object rawValue = null;
            // Note that a null raw value will be considered a missing value rather than a primitive NULL
            t = jp.nextToken();
            try {
                switch(t) {
                case START_OBJECT :
                    rawValue = jp.readValueAs(JSONObject.class);
                    break;
                case START_ARRAY :
                    rawValue = jp.readValueAs(JSONArray.class);
                    break;
                case VALUE_STRING :
                    rawValue= jp.getText();
                    break;
                case VALUE_FALSE:
                    rawValue = false;
                    break;
                case VALUE_TRUE:
                    rawValue = true;
                    break;
                case VALUE_NUMBER_INT:
                case VALUE_NUMBER_FLOAT:
                    rawValue = jp.getNumberValue();
                    break;
                    // null and any other token are skipped
                default:
                }
            }catch (Exception je) {
                _logger.error("Failed to parse JSON: " + je.getMessage());
            }
            // Nested values of fields that were not requested are still read in full above, which
            // keeps the parser on the next field name.
            if (parameterNames.contains(fieldName)) {
                values.put(fieldName, rawValue);
                foundItems++;
                // check to see if we have everything we need
                if (foundItems >= nItems) {
                    return values;
                }
            }
            t = jp.nextToken();
        }
        // done
        return values;
    }
    
}
