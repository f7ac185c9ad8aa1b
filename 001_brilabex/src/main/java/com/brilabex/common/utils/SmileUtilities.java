package com.brilabex.common.utils;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.smile.SmileFactory;
import com.brilabex.common.NamedValueCollection;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static facade: every member except createJSON and createJSONArray forwards to one
 * JSONUtilitiesBase built over a Jackson SmileFactory. Behaviour is whatever that base instance
 * provides.
 */
public final class SmileUtilities
{
	/**
	 * Created once at class load and shared by every caller on every thread, so anything this
	 * instance holds is process-wide. SmileFactory is Jackson's factory for Smile, the binary
	 * encoding of the JSON data model.
	 */
	private static final JSONUtilitiesBase _baseInstance = new JSONUtilitiesBase(new SmileFactory());
	
    /**
     * All members are static, so the class is never instantiated.
     */
    private SmileUtilities()
    {
    	
    }
    
    /**
     * The mapper, node factories, readers and writers below are all obtained from the one shared
     * base instance, not built here.
     */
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

    /**
     * Converts an org.json object into a Jackson tree. convertJsonNodeObject goes the other way.
     */
    public static JsonNode convertJSONObject(JSONObject jsonObject)
    {
    	return _baseInstance.convertJSONObject(jsonObject);
    }
    
    public static JSONObject convertJsonNodeObject(JsonNode jsonNode)
    {
    	return _baseInstance.convertJsonNodeObject(jsonNode);
    }
    
    
    public static JSONArray convertJsonNodeArray(String listname, JsonNode listNode)
    {
    	// listname goes to the base instance unchanged.
    	return _baseInstance.convertJsonNodeArray(listname, listNode);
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
    
    /**
     * Builds a plain org.json object directly and never touches the Smile-backed base instance.
     */
    public static org.json.JSONObject createJSON()
    {
    	return new org.json.JSONObject();
    }

    /**
     * Same as createJSON, for an empty org.json array.
     */
    public static org.json.JSONArray createJSONArray()
    {
    	return new org.json.JSONArray();
    }

    /**
    *
     * Check if JSON type is array or not.
     *
     * @param jsonString JSON String to be checked
     * @return boolean indicating if the JSON string to be checked is of type array or not.
     *
    */
    public static boolean isJSONArray(String jsonString)
    {
    	return _baseInstance.isJSONArray(jsonString);
    }
    
    /**
    *
     * Check if JSON type is array or not.
     *
     * @param inputStream InputStream object of the JSON string to be parsed
     * @return boolean indicating if the JSON string to be checked is of type array or not.
    *
    */
    public static boolean isJSONArray(InputStream inputStream)
    {
    	return _baseInstance.isJSONArray(inputStream);
    }
    
    /**
     * Get a JSONObject from a JSON string.
     * @param jsonString JSON string for object initialization.
     * @return A JSONObject whose values are the contents of the string.
     */
    public static org.json.JSONObject readJSON(String jsonString)
    {
    	return _baseInstance.readJSON(jsonString);
    }

    /**
     * Get a JSONObject from an input stream.
     * @param inputStream InputStream object for object initialization.
     * @return A JSONObject whose values are the contents of the stream.
     */
    public static org.json.JSONObject readJSON(InputStream inputStream)
    {
    	return _baseInstance.readJSON(inputStream);
    }

    /**
     * Get a JSONArray from a json string.
     * @param jsonString String object for object initialization.
     * @return A JSONArray read from the JSON message.
     */
    public static org.json.JSONArray readJSONArray(String jsonString)
    {
    	return _baseInstance.readJSONArray(jsonString);
    }

    /**
     * Get a JSONArray from an input stream.
     * @param inputStream InputStream object for object initialization.
     * @return A JSONArray read from the JSON message.
     */
    public static org.json.JSONArray readJSONArray(InputStream inputStream)
    {
    	return _baseInstance.readJSONArray(inputStream);
    }

    /**
    *
     * Wraps a json array into a json object.
     *
     * @param jsonArray The array to be wrapped inside the json object.
     * @return JSONObject
     * @throws JSONException.
     *
    */
    public static org.json.JSONObject wrapJSONArray(org.json.JSONArray jsonArray) throws JSONException
    {
    	return _baseInstance.wrapJSONArray(jsonArray);
    }

    /**
   * Serialize a field for a JsonGenerator
   */
   public static final void writeJSONFieldToGenerator(String fieldName, Object value, JsonGenerator jgen, SerializationOptions options) throws Exception
   {
   	// The generator must be positioned inside an open JSON object, because Jackson rejects a field
   	// name anywhere else.
   	_baseInstance.writeJSONFieldToGenerator(fieldName, value, jgen, options);
   }   

   /**
    * Serialize a value for JsonGenerator
    */
   public static final void writeJSONValueToGenerator(Object value, JsonGenerator jgen, SerializationOptions options) throws Exception
   {
   	_baseInstance.writeJSONValueToGenerator(value, jgen, options);
   }  

   /**
    * Writes a JSONObject to a generator
    */
   public static final void writeJSONObjectToGenerator(org.json.JSONObject value, JsonGenerator jgen, SerializationOptions options) throws Exception
   {
   	_baseInstance.writeJSONObjectToGenerator(value, jgen, options);
   }
   
   /**
    * writes a json array.
    */
   public static final void writeJSONArrayToGenerator(org.json.JSONArray jsonArray, JsonGenerator jgen, SerializationOptions options) throws Exception
   {
   	_baseInstance.writeJSONArrayToGenerator(jsonArray, jgen, options);
   }


    /**
    *
     * Method to write JSONArray data as a JSON string.
    *
     * @param object A reference to the {@link org.json.JSONArray} that should be serialized
     * @return String representing the JSON data contained within the JSONArray
    *
    */
    public static String writeJSONArray(org.json.JSONArray object)
    {
    	return _baseInstance.writeJSONArray(object);
    }

    /**
	 * Method to write JSONObject data as a JSON string.
	 *
	 * @param object a reference to the {@link org.json.JSONObject} object to format.
	 * @return		 A String representing the JSON data contained within the JSONObject.
	 */
	public static String writeJSON(org.json.JSONObject object)
	{
		return _baseInstance.writeJSON(object);
	}

    /**
    *
     * Method to write JSONObject data as JSON to a JsonGenerator.
    *
     * @param object A reference to the {@link org.json.JSONObject} that should be serialized
     * @param jgen The {@link JsonGenerator} to write to
     * @throws Exception
    *
    */
    public static void writeJSON(org.json.JSONObject object, JsonGenerator jgen) throws Exception
    {
    	_baseInstance.writeJSON(object, jgen);
    }

    /**
	 * Method to write JSONObject data as a JSON string.
	 *
	 * @param object a reference to the {@link org.json.JSONObject} object to format.
	 * @param out an OutputStream instance to write to.
	 */
	public static void writeJSON(org.json.JSONObject object, OutputStream out) throws Exception
	{
		_baseInstance.writeJSON(object, out);
	}

	/**
	 * Method to write JSONObject data as a formatted JSON string.
	 *
	 * @param object a reference to the {@link org.json.JSONObject} object to format.
	 * @return		 A String representing the JSON data contained within the JSONObject.
	 */
	public static String writeJSONFormatted(org.json.JSONObject object)
	{
		return _baseInstance.writeJSONFormatted(object);
	}

    /**
	 * Method to write JSONObject data as a JSON string (Pretty print version - more whitespace added).
	 *
	 * @param object a reference to the {@link org.json.JSONObject} object to format.
	 * @param out an OutputStream instance to write to.
	 */
	public static void writeJSONFormatted(org.json.JSONObject object, OutputStream out) throws Exception
	{
		_baseInstance.writeJSONFormatted(object, out);
	}

    /**
    *
     * Creates a JSON generator instance.
    *
     * @param outputStream
     * @return JsonGenerator instance.
     * @throws Exception
     *
    */
    public static JsonGenerator createGenerator(java.io.OutputStream outputStream)
    throws Exception
    {
    	// The caller owns the returned generator. Jackson buffers output, so nothing is certain to
    	// reach outputStream until the generator is flushed or closed.
    	return _baseInstance.createGenerator(outputStream);
    }

    /**
    *
     * Creates a JsonParser instance for reading the provided InputStream instance.
    *
     * @param inputStream
     * @return JsonParser instance.
     * @throws Exception
     *
    */
    public static JsonParser createParser(InputStream inputStream)
    throws Exception
    {
    	// The caller owns the returned parser and must close it when done.
    	return _baseInstance.createParser(inputStream);
    }

    /**
    *
     * Creates a JsonParser instance for reading the provided String.
    *
     * @param jsonString
     * @return JsonParser instance.
     * @throws Exception
     *
    */
    public static JsonParser createParser(String jsonString)
    throws Exception
    {
    	// Same as the stream form, reading from a String held in memory.
    	return _baseInstance.createParser(jsonString);
    }
    
    /**
	 * Method to turn an InfoTable into JSON string.
	 * 
	 * @param infotable The InfoTable to turn into a JSON string.
	 * @param options Options controlling the output of the infotable information.
	 * @return A string representation of the infotable.
	 * @throws Exception Any exceptions encountered during serialization.
	 */
	public static final String writeInfoTableToString(InfoTable infotable, SerializationOptions options) throws Exception
	{
		return _baseInstance.writeInfoTableToString(infotable, options);
	}
	
	/**
	 * Method to serialize an InfoTable and write it to a {@link JsonGenerator} object.
	 * 
	 * @param infotable The InfoTable to write.
	 * @param jgen The {@link JsonGenerator} object.
	 * @param options Options controlling the output of the infotable information.
	 * @throws Exception Any exceptions encountered during serialization.
	 */
	public static final void writeInfoTableToGenerator(InfoTable infotable, JsonGenerator jgen, SerializationOptions options) throws Exception
	{
		// The base method takes the generator first. This facade keeps the public order infotable,
		// jgen, options, so keep that mapping when adding overloads.
		_baseInstance.writeInfoTableToGenerator(jgen, infotable, options);
	}
	
	/**
	 * Method to write a compressed InfoTable to an instance of {@link JsonGenerator}.
	 * 
	 * @param infotable The InfoTable to write.
	 * @param jgen The {@link JsonGenerator} object.
	 * @param options Options controlling the output of the infotable information.
	 * @throws Exception Any exceptions encountered during serialization.
	 */
	public static final void writeCompressedInfoTableToGenerator(InfoTable infotable, JsonGenerator jgen, SerializationOptions options) throws Exception
	{
		// Same argument reordering as writeInfoTableToGenerator: generator first for the base
		// instance.
		_baseInstance.writeCompressedInfoTableToGenerator(jgen, infotable, options);
	}
	
	/**
	 * Method to turn a ValueCollection into a JSON string.
	 * 
	 * @param collection The collection to turn into a JSON string.
	 * @param dataShape The DataShapeDefinition that describes the structure of the Thing.
	 * @param options Options controlling the output of the ValueCollection information.
	 * @throws Exception Any JSON generator errors.
	 */
	public static final String writeValueCollectionToString(ValueCollection collection,
	                                                        DataShapeDefinition dataShape, SerializationOptions options)
	throws Exception
	{
		
		return _baseInstance.writeValueCollectionToString(collection, dataShape, options);
	}
	
	/**
	 * Method to serialize a ValueCollection and write it to a {@link JsonGenerator} object.
	 * 
	 * @param collection The ValueCollection to write.
	 * @param dataShape The DataShapeDefinition that describes the structure of the Thing.
	 * @param jgen The {@link JsonGenerator} object.
	 * @param options Options controlling the output of the ValueCollection information.
	 * @throws Exception Any JSON generator errors.
	 */
	public static final void writeValueCollectionToGenerator(ValueCollection collection,
	                                                         DataShapeDefinition dataShape, JsonGenerator jgen, SerializationOptions options) throws Exception
	{
		// The generator moves to the front here too: jgen, collection, dataShape, options.
		_baseInstance.writeValueCollectionToGenerator(jgen, collection, dataShape, options);
	}
	
	/**
	 * Method to read a JSON string and parse it into a {@link ValueCollection} object.
	 * 
	 * @param jsonString The String that contains JSON to deserialize into a {@link ValueCollection} object.
	 * @param dataShape The {@link DataShapeDefinition} to deserialize against.
	 * 
	 * @return The deserialized {@link ValueCollection}.
	 * 
	 * @throws Exception
	 */
	public static ValueCollection readValueCollectionFromString(String jsonString, DataShapeDefinition dataShape) throws Exception
	{
		return _baseInstance.readValueCollectionFromString(jsonString, dataShape);
	}	
	
	/**
	 * Method to read JSON from a parser and parse it into a {@link ValueCollection} object.
	 * 
	 * @param jp The {@link JsonParser} object to deserialize from.
	 * @param dataShape The {@link DataShapeDefinition} to deserialize against.
	 * 
	 * @return The deserialized {@link ValueCollection}.
	 * 
	 * @throws Exception
	 */
	public static ValueCollection readValueCollectionFromParser(JsonParser jp, DataShapeDefinition dataShape) throws Exception
	{
		return _baseInstance.readValueCollectionFromParser(jp, dataShape);
	}
	
	/**
	 * Parses the given subset of values
	 * @param jsonString
	 * @param parameterNames
	 * @return
	 * @throws Exception 
	 */
	public static NamedValueCollection parseSubset(String jsonString, HashSet<String> parameterNames) throws Exception
	{
		return _baseInstance.parseSubset(jsonString, parameterNames);
	}	
	
	/**
	 * This method will return a {@link JsonNode} from the ObjectNode based on the given tag name 
	 * @param rootNode
	 * @param tagName
	 * @return the child JsonNode
	 */
	public static JsonNode getChildNodeByTagName(ObjectNode rootNode, String tagName)
	{
		return _baseInstance.getChildNodeByTagName(rootNode,tagName);
	}
    
}
