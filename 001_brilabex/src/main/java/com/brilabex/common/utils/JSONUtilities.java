/*
 * Reads, writes and converts JSON for the platform across org.json objects, Jackson trees,
 * streaming generators and parsers, InfoTables and value collections. Most public static methods
 * forward their arguments unchanged to one JSONUtilitiesBase built in the static initializer, so
 * every caller shares that single instance. A few methods do their work here instead: creating
 * empty org.json values, writing through the default writer, validating raw JSON text, and
 * wrapping JSON in a DOM element. The Rhino section walks script objects and arrays recursively:
 * NativeObjectToJSON and NativeArrayToJSON pass each value to ValueToJSONObject, which calls back
 * into them for nested objects and arrays. ValueToJSONObject also turns dates and XML into plain
 * values and refuses entities and functions.
 */
package com.brilabex.common.utils;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.brilabex.common.NamedValueCollection;
import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.dsl.engine.adapters.BaseFunction;
import com.brilabex.dsl.engine.adapters.VirtualEventFunction;
import com.brilabex.dsl.engine.adapters.VirtualFunction;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.json.SortedJSONObject;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.HashSet;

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
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * All state sits in the single base instance below, so every method is static and behaves the same
 * for every caller in the process.
 */
@BrilabexExtensionApiClass(since = {6,6}, canInstantiate = true)
final public class JSONUtilities {
	
	//////////////////////////////////////////////////////////////
	// Member Variables
	//////////////////////////////////////////////////////////////
	private static JSONUtilitiesBase _baseInstance = null;
	
	public static final String ARRAY_PROPERTY = "array";
	
	//////////////////////////////////////////////////////////////
	// Constructors
	//////////////////////////////////////////////////////////////
	static
	{
		// Runs once when the class loads, so _baseInstance is set before any static method can
		// run; the JsonFactory created here is handed to that base instance and to nothing else.
		_baseInstance = new JSONUtilitiesBase(new JsonFactory());
	}
	
	// Private, so code outside the class reaches it only through its static members.
	private JSONUtilities()
	{
		
	}
	
	//////////////////////////////////////////////////////////////
	// Public methods
	//////////////////////////////////////////////////////////////
	public static ObjectMapper getObjectMapper()
	{
		return _baseInstance.getObjectMapper();
	}
	
	public static ObjectNode createObjectNode()
	{
		return _baseInstance.createObjectNode();
	}
	
	public static ArrayNode createArrayNode()
	{
		return _baseInstance.createArrayNode();
	}
	
	// This method and the two after it bridge the org.json model and Jackson's JsonNode model in
	// each direction; the array variant also passes a name through unchanged to the base instance.
	public static JsonNode convertJSONObject(JSONObject object)
	{
		return _baseInstance.convertJSONObject(object);
	}
	
	public static JSONObject convertJsonNodeObject(JsonNode node)
	{
		return _baseInstance.convertJsonNodeObject(node);
	}
	
	public static JSONArray convertJsonNodeArray(String name, JsonNode node)
	{
		return _baseInstance.convertJsonNodeArray(
				name, node);
	}

	public static ObjectWriter getDefaultWriter()
	{
		return _baseInstance.getDefaultWriter();
	}
	
	public static ObjectReader getReader()
	{
		return _baseInstance.getReader();
	}
	
	public static ObjectReader getArrayReader()
	{
		return _baseInstance.getArrayReader();
	}
	
	// Builds a plain org.json object directly without going through the base instance, as
	// createJSONArray does for arrays.
	public static JSONObject createJSON()
	{
		return new JSONObject();
	}
	
	public static JSONArray createJSONArray()
	{
		return new JSONArray();
	}
	
	// The three isJSONArray overloads take the same content as a String, a byte stream or a
	// character stream and leave the test to the base instance; readJSONArray, readJSON and
	// writeJSONFormatted follow the same one-overload-per-source pattern.
	@BrilabexExtensionApiMethod(since = {6,6})
	public static boolean isJSONArray(String content)
	{
		return _baseInstance.isJSONArray(
				content);
	}
	
	@BrilabexExtensionApiMethod(since = {6,6})
	public static boolean isJSONArray(InputStream stream)
	{
		return _baseInstance.isJSONArray(
				stream);
	}
	
	@BrilabexExtensionApiMethod(since = {6,6})
	public static boolean isJSONArray(Reader reader)
	{
		return _baseInstance.isJSONArray(
				reader);
	}
	
	@BrilabexExtensionApiMethod(since = {6,6})
	public static JSONArray readJSONArray(String content)
	{
		return _baseInstance.readJSONArray(
				content);
	}
	
	@BrilabexExtensionApiMethod(since = {6,6})
	public static JSONArray readJSONArray(InputStream input)
	{
		return _baseInstance.readJSONArray(
				input);
	}
	
	@BrilabexExtensionApiMethod(since = {6,6})
	public static JSONArray readJSONArray(Reader reader)
	{
		return _baseInstance.readJSONArray(
				reader);
	}
	
	@BrilabexExtensionApiMethod(since = {6,6})
	public static JSONObject wrapJSONArray(JSONArray array) throws JSONException
	{
		return _baseInstance.wrapJSONArray(
				array);
	}
	
	@BrilabexExtensionApiMethod(since = {6,6})
	public static JSONObject readJSON(String content)
	{
		return _baseInstance.readJSON(
				content);
	}
	
	@BrilabexExtensionApiMethod(since = {6,6})
	public static JSONObject readJSON(InputStream stream)
	{
		return _baseInstance.readJSON(
				stream);
	}
	
	@BrilabexExtensionApiMethod(since = {6,6})
	public static JSONObject readJSON(Reader reader)
	{
		return _baseInstance.readJSON(
				reader);
	}
	
	// These four writers emit into a JsonGenerator the caller supplies, for example one from
	// createGenerator below, and pass SerializationOptions through untouched.
	public final static void writeJSONFieldToGenerator(String name, Object value,
			JsonGenerator generator, SerializationOptions options) throws Exception
	{
		_baseInstance.writeJSONFieldToGenerator(
				name, value, generator, options);
	}
	
	public final static void writeJSONValueToGenerator(Object value, JsonGenerator generator, SerializationOptions options) throws Exception
	{
		_baseInstance.writeJSONValueToGenerator(
				value, generator, options);
	}
	
	public final static void writeJSONObjectToGenerator(JSONObject json, JsonGenerator generator, SerializationOptions options) throws Exception
	{
		_baseInstance.writeJSONObjectToGenerator(json, generator, options);
	}
	
	public final static void writeJSONArrayToGenerator(JSONArray jArray, JsonGenerator generator, SerializationOptions options) throws Exception
	{
		_baseInstance.writeJSONArrayToGenerator(jArray, generator, options);
	}
	
	@BrilabexExtensionApiMethod(since = {6,6})
	public static String writeJSONFormatted(JSONObject json)
	{
		return _baseInstance.writeJSONFormatted(
				json);
	}

	@BrilabexExtensionApiMethod(since = {6,6})
	public static void writeJSONFormatted(JSONObject json, Writer writer) throws Exception 
	{
		_baseInstance.writeJSONFormatted(
				json, writer);
	}

	@BrilabexExtensionApiMethod(since = {6,6})
	public static void writeJSONFormatted(JSONObject json, OutputStream stream) throws Exception 
	{
		_baseInstance.writeJSONFormatted(
				json, stream);
	}

	// Wraps the org.json object in a SortedJSONObject first, then writes it with the same base
	// method that the SortedJSONObject overload uses.
	public static String writeJSONSorted(JSONObject json)
	{
		SortedJSONObject sortedJson = new SortedJSONObject(json);
		return _baseInstance.writeJSONSorted(
				sortedJson);
	}

	public static String writeJSONSorted(SortedJSONObject json)
	{
		return _baseInstance.writeJSONSorted(
				json);
	}

	@BrilabexExtensionApiMethod(since = {6,6})
	public static String writeJSON(JSONObject json)
	{
		return _baseInstance.writeJSON(
				json);
	}
	
	@BrilabexExtensionApiMethod(since = {6,6})
	public static void writeJSON(JSONObject json, OutputStream stream) throws Exception
	{
		_baseInstance.writeJSON(
				json, stream);
	}
	
	@BrilabexExtensionApiMethod(since = {6,6})
	public static void writeJSON(JSONObject json, Writer writer) throws Exception
	{
		// Unlike the other writeJSON overloads, this one does not call a matching base method; it
		// goes through the default ObjectWriter, so its output follows however that writer is set
		// up.
		JSONUtilities.getDefaultWriter().writeValue(writer, json);
	}
	
	@BrilabexExtensionApiMethod(since = {6,6})
	public static String writeJSONArray(JSONArray array)
	{
		return _baseInstance.writeJSONArray(
				array);
	}
	
	@BrilabexExtensionApiMethod(since = {6,6})
	public static void printJSON(PrintWriter writer, JSONObject json) throws Exception
	{
		_baseInstance.printJSON(
				writer, json);
	}
	
	@BrilabexExtensionApiMethod(since = {6,6})
	public static void printJSONFormatted(PrintWriter writer, JSONObject json) throws Exception
	{
		_baseInstance.printJSONFormatted(
				writer, json);
	}
	
	// Generators and parsers come from the base instance; a generator made here can be passed to
	// the write...ToGenerator methods, and a parser to readValueCollectionFromParser.
	public static JsonGenerator createGenerator(Writer writer) throws Exception
	{
		return _baseInstance.createGenerator(
				writer);
	}
	
	public static JsonGenerator createGenerator(OutputStream stream) throws Exception
	{
		return _baseInstance.createGenerator(
				stream);
	}
	
	public static JsonParser createParser(Reader reader) throws Exception
	{
		return _baseInstance.createParser(reader);
	}
	
	public static JsonParser createParser(InputStream stream) throws Exception
	{
		return _baseInstance.createParser(stream);
	}
	
	public static JsonParser createParser(String string) throws Exception
	{
		return _baseInstance.createParser(string);
	}
	
	@Deprecated
	@BrilabexExtensionApiMethod(since = {6,6}, deprecatedSince = {8,4})
	public static void writeInfoTableToWriter(Writer writer, InfoTable it) throws Exception {
		// Each deprecated overload without options builds a default SerializationOptions and calls
		// the overload that takes one, so the two give the same result under default settings.
		SerializationOptions options = new SerializationOptions();
		writeInfoTableToWriter(writer, it, options);
	}

	public final static void writeInfoTableToWriter(Writer writer, InfoTable it, SerializationOptions options) throws Exception {
		_baseInstance.writeInfoTableToWriter(
				writer, it, options);
	}

	@Deprecated
	@BrilabexExtensionApiMethod(since = {6,6}, deprecatedSince = {8,4})
	public static void printInfoTableToWriter(PrintWriter writer, InfoTable it) throws Exception {
		SerializationOptions options = new SerializationOptions();
		printInfoTableToWriter( writer, it, options);
	}

	public final static void printInfoTableToWriter(PrintWriter writer, InfoTable it, SerializationOptions options) throws Exception {
		_baseInstance.printInfoTableToWriter(
				writer, it, options);
	}

	@Deprecated
	@BrilabexExtensionApiMethod(since = {6,6}, deprecatedSince = {8,4})
	public static String writeInfoTableToString(InfoTable it) throws Exception {
		SerializationOptions options = new SerializationOptions();
		return writeInfoTableToString(it, options);
	}

	public final static String writeInfoTableToString(InfoTable it, SerializationOptions options) throws Exception {
		return _baseInstance.writeInfoTableToString(
				it, options);
	}

	public final static void writeInfoTableToGenerator(JsonGenerator generator, InfoTable it, SerializationOptions options) throws Exception {
		// All three arguments are checked before anything reaches the base instance, so a null
		// fails in ArgumentValidator with a message naming that argument.
		ArgumentValidator.validateNotNull(generator, "Argument [generator] can not be null.");
		ArgumentValidator.validateNotNull(it, "Argument [it] can not be null.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
		
		_baseInstance.writeInfoTableToGenerator(
				generator, it, options);
	}

	// The compressed writers mirror the plain InfoTable writers, one for a Writer and one for a
	// caller-supplied generator, and take the same options.
	public final static void writeCompressedInfoTableToWriter(Writer writer, InfoTable it, SerializationOptions options) throws Exception {
		_baseInstance.writeCompressedInfoTableToWriter(
				writer, it, options);
	}
	
	public final static void writeCompressedInfoTableToGenerator(JsonGenerator generator, 
			InfoTable it, SerializationOptions options) throws Exception 
	{
		_baseInstance.writeCompressedInfoTableToGenerator(
				generator, it, options);
	}
	
	@Deprecated
	@BrilabexExtensionApiMethod(since = {6,6}, deprecatedSince = {8,4})
	public static String writeValueCollectionToString(ValueCollection values, DataShapeDefinition dataShape) throws Exception {
		SerializationOptions options = new SerializationOptions();
		return writeValueCollectionToString(values, dataShape, options);
	}

	public final static String writeValueCollectionToString(ValueCollection values, DataShapeDefinition dataShape, SerializationOptions options) throws Exception {
		// Same up-front null checks as writeInfoTableToGenerator; the deprecated overload above
		// reaches this path with freshly built default options.
		ArgumentValidator.validateNotNull(values, "Argument [values] can not be null.");
		ArgumentValidator.validateNotNull(dataShape, "Argument [dataShape] can not be null.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
		
		return _baseInstance.writeValueCollectionToString(
				values, dataShape, options);
	}

	public final static void writeValueCollectionToGenerator(JsonGenerator generator, ValueCollection values, DataShapeDefinition dataShape, SerializationOptions options) throws Exception {
		_baseInstance.writeValueCollectionToGenerator(
				generator, values, dataShape, options);
	}

	public static String writeCompressedValueCollectionToString(ValueCollection values, 
			DataShapeDefinition dataShape, SerializationOptions options) throws Exception 
	{
		return _baseInstance.writeCompressedValueCollectionToString(
				values, dataShape, options);
	}

	public static void writeCompressedValueCollectionToGenerator(JsonGenerator generator, ValueCollection values, 
			DataShapeDefinition dataShape, SerializationOptions options) throws Exception 
	{
		_baseInstance.writeCompressedValueCollectionToGenerator(
				generator, values, dataShape, options);
	}

	@BrilabexExtensionApiMethod(since = {6,6})
	public static ValueCollection readValueCollectionFromString(String jsonString,
			DataShapeDefinition dataShape) throws Exception 
	{
		// Passes null for options, so this path relies on the base instance accepting a null
		// SerializationOptions; the three-argument overload lets callers supply them.
		return readValueCollectionFromString(jsonString, dataShape, null);
	}

	public static ValueCollection readValueCollectionFromString(String jsonString,
			DataShapeDefinition dataShape, SerializationOptions options) throws Exception 
	{
		return _baseInstance.readValueCollectionFromString(
				jsonString, dataShape, options);
	}
	
	public static ValueCollection readCompressedValueCollectionFromString(String jsonString,
			DataShapeDefinition dataShape) throws Exception
	{
		// The compressed reader and the parser-based reader below take no SerializationOptions,
		// only the data shape to read against.
		return _baseInstance.readCompressedValueCollectionFromString(
				jsonString, dataShape);
	}
	
	public static ValueCollection readValueCollectionFromParser(
			JsonParser parser, DataShapeDefinition dataShape) throws Exception
	{
		return _baseInstance.readValueCollectionFromParser(
				parser, dataShape);
	}

	public static NamedValueCollection parseSubset(String jsonString, HashSet<String> parameterNames) throws Exception {
		return _baseInstance.parseSubset(
				jsonString, parameterNames);
	}

	public static JsonNode getChildNodeByTagName(ObjectNode rootNode, String tagName) {
		return _baseInstance.getChildNodeByTagName(
				rootNode, tagName);
	}
	
	public static JSONObject getJSONObjectValue(IPrimitiveType iprimitive, boolean createIfNull) {
		// With createIfNull true the caller always gets a non-null object, because a null from the
		// base instance is replaced by an empty JSONObject; with false the null is returned as is.
		JSONObject jsonObject = _baseInstance.getJSONObjectValue(
				iprimitive);
		if(jsonObject == null && createIfNull) {
			jsonObject = createJSON();
		}
		return jsonObject;
	}

	@BrilabexExtensionApiMethod(since = {7,2,0})
	public static void validateJSON(String content) throws Exception
	{
		// Shape check before parsing: the first and last characters must form a matching {} or []
		// pair, so text such as "{...]" or a bare scalar like 42 is rejected with the message
		// below even when it would parse. content must be non-null and non-empty, since charAt(0)
		// is read first.
		if(content.charAt(0) == '{' && content.endsWith("}") ||
				content.charAt(0) == '[' && content.endsWith("]")) {

			// A fresh ObjectMapper is used here, not the shared one; readTree throws on malformed
			// JSON and the tree it returns is discarded.
			ObjectMapper mapper = new ObjectMapper();
			// Will throw an exception if content is invalid
			mapper.readTree(content);
		} else {
			throw new Exception("JSON must begin and end with either {} or [].");
		}
	}

	public static Element getJSONContentElement(Document doc, JSONObject jsonContent) throws JSONException{
		// The new element is created by doc but not attached to it, so the caller must append it;
		// the pretty-printed JSON sits inside a CDATA section, so its quotes and brackets need no
		// XML escaping.
		Element eJSONContent = doc.createElement("content");
		CDATASection content = doc.createCDATASection(writeJSONFormatted(jsonContent));
		eJSONContent.appendChild(content);
		return eJSONContent;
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
    	// Only ids that are Strings or Integers are handled; an id of any other type matches
    	// neither branch and is left out of the result.
    	Object[] propertyID = oNativeObject.getIds();
    	JSONObject json = JSONUtilities.createJSON();
		for (Object aPropertyID : propertyID) {
			if (aPropertyID instanceof String) {
				Object objVal = oNativeObject.get((String) aPropertyID, null);
				// undefined values are skipped
				if (objVal instanceof Undefined) {
					continue;
				}
				// jsToJava turns the script value into a Java object before conversion; a property
				// whose converted value is null is omitted entirely rather than written as a JSON
				// null.
				Object oPropertyValue = Context.jsToJava(objVal, ScriptRuntime.ObjectClass);
				if (oPropertyValue != null) {
					json.put((String) aPropertyID, ValueToJSONObject(oPropertyValue, scope));
				}
    		}else if (aPropertyID instanceof Integer) {
				// Indexed properties are read by number, so for an object like {0:'a', x:1} the
				// value 'a' is fetched through this branch and the result has keys "0" and "x".
				Object objVal = oNativeObject.get(((Integer)aPropertyID).intValue(), null);
				if (objVal instanceof Undefined) continue;
				Object oPropertyValue = Context.jsToJava(objVal, ScriptRuntime.ObjectClass);
				// numeric keys are stored under their string form
				if (oPropertyValue != null) {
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
        // The tests run in this order, and nested objects and arrays recurse with the same scope.
        // The value must be non-null, because getClass is called once the first two instanceof
        // tests fail.
        if (oPropertyValue instanceof NativeObject) {
            return JSONUtilities.NativeObjectToJSON((NativeObject)oPropertyValue, scope);
        } else if (oPropertyValue instanceof NativeArray) {
            return JSONUtilities.NativeArrayToJSON((NativeArray)oPropertyValue, scope);
        } else if (oPropertyValue.getClass().getName().endsWith("NativeDate")) {
            // Rhino's date class is matched by its class-name suffix. ScriptRuntime.toNumber
            // yields the date's millisecond time value, and longValue truncates it toward zero, so
            // 1700.9 becomes 1700.
            return  new Long(new Double(ScriptRuntime.toNumber(oPropertyValue)).longValue());        		       	
        } else if (oPropertyValue.getClass().getName().endsWith("XML")) {
        	// E4X value
            Node node = XMLLibImpl.toDomNode(oPropertyValue);
            // Values whose class name ends in XML are converted to a DOM node, and the result is
            // stored as that node's outer XML string.
            return XMLUtilities.outerXML(node);
    	} else if (oPropertyValue instanceof DateTime) {
    		// Joda time
    		return new Long(((DateTime)oPropertyValue).getMillis());
    	} else if (oPropertyValue instanceof InfoTable) {
    		// The InfoTable's own toJSON result is nested in place of the table.
    		return ((InfoTable)oPropertyValue).toJSON();
    	} else if (oPropertyValue instanceof RootEntity) {
    		// Entities and entity collections cannot be placed in JSON. They abort the whole
    		// conversion with a forbidden-status InvalidRequestException, so the caller gets no
    		// partial result.
    		throw new InvalidRequestException("Invalid Reference to BrilaBex Entity", RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
    	}else if (oPropertyValue instanceof RootEntityCollection) {
    		throw new InvalidRequestException("Invalid Reference to BrilaBex Entity Collection", RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
    	}
    	// compiled script functions
    	if (oPropertyValue.getClass().getName().startsWith("org.mozilla.javascript.gen")) {
    		throw new InvalidRequestException("Invalid Reference to Function", RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
        }
		// Engine function adapters are refused the same way as compiled script functions, and all
		// four function checks raise the same exception and status.
		if (oPropertyValue instanceof BaseFunction) {
    		throw new InvalidRequestException("Invalid Reference to Function", RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
        }
		if (oPropertyValue instanceof VirtualFunction) {
    		throw new InvalidRequestException("Invalid Reference to Function", RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
        }
		if (oPropertyValue instanceof VirtualEventFunction) {
    		throw new InvalidRequestException("Invalid Reference to Function", RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
        }
        // Remaining values, such as the Strings, Numbers and Booleans that jsToJava produces, are
        // returned unchanged and stored as they are.
        return oPropertyValue;
    }
    
    /**
     * Converts a native array into a JSONArray
     * @param oNativeArray
     * @return
     */
    public static JSONArray NativeArrayToJSON(NativeArray oNativeArray, Scriptable scope) throws Exception {
        // getLength returns a long cast to int, and items are then read by index from 0 to
        // length-1 with scope as the start object. Each item goes straight to ValueToJSONObject,
        // so the output keeps the array's order.
        int nItems = (int) oNativeArray.getLength();
        JSONArray jsonArray = new JSONArray();
        for (int itemNo=0; itemNo < nItems; itemNo++) {
            Object item = oNativeArray.get(itemNo, scope);
            jsonArray.put(ValueToJSONObject(item, scope));
        }
    	return jsonArray;
    }
}
