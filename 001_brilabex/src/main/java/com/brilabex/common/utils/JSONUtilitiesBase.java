/*
 * Converts between JSON text, streams and org.json objects, and writes or reads InfoTables and
 * ValueCollections through Jackson's streaming generator and parser. The constructor builds two
 * ObjectMappers over one shared JsonFactory and derives the prebuilt readers and writers from
 * them, so they must be created before any other method is called. The object readers look at the
 * first character to spot a top-level array and wrap it in an object under the "array" key; when
 * parsing fails they return an empty object or array instead of throwing. InfoTable output is a
 * dataShape block followed by a rows array, filled from in-memory rows, from per-row JSON strings
 * or from serialized files. The compressed variants replace field names with "_n" aliases numbered
 * by ordinal order, and their readers turn an alias back into a field by that index.
 */
package com.brilabex.common.utils;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.util.DefaultIndenter;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.datatype.jsonorg.JsonOrgModule;
import com.brilabex.common.NamedValueCollection;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.jackson.datatype.jsonorg.BrilabexJsonModule;
import com.brilabex.json.SortedJSONObject;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.collections.ValueCollectionList;
import com.brilabex.types.primitives.IPrimitiveType;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base (class version of utilities)
 */
public final class JSONUtilitiesBase
{
   /**
    * A per-instance logger; readJSON and the value-dispatch and parser methods use it for error
    * and debug messages.
    */
   protected Logger _logger = LoggerFactory.getLogger(JSONUtilitiesBase.class);


   JSONUtilitiesBase _instance = null;

   /**
    * The plain mapper, with no sorting module. Object and array reading, the default writer, the
    * conversions between trees and org.json objects, and node creation all go through it.
    */
   private ObjectMapper _mapper = null;
   /**
    * Registers BrilabexJsonModule as well, and is used only through _sortedJsonWriter.
    */
   private ObjectMapper _sortedMapper = null;
   /**
    * Shared by both mappers and used directly by the createGenerator and createParser methods, so
    * every generator and parser here comes from the same factory settings.
    */
   private JsonFactory _factory = null;

   private ObjectReader _jsonObjectReader = null;
   private ObjectReader _jsonArrayReader = null;
   private ObjectWriter _jsonWriter = null;
   private ObjectWriter _sortedJsonWriter = null;

   /**
    * The key under which readJSON and wrapJSONArray place a top-level array so that callers always
    * get a JSONObject back, e.g. [1,2] becomes {"array":[1,2]}.
    */
   private final static String ARRAY_PROPERTY = "array";

   /**
    * Two mappers share one factory. The sorted one also registers BrilabexJsonModule and backs
    * the sorted and pretty-printed writers. FAIL_ON_EMPTY_BEANS off lets objects without
    * properties serialize as {}. FLUSH_AFTER_WRITE_VALUE pushes output to the target after each
    * writeValue.
    */
   protected JSONUtilitiesBase( JsonFactory factory )
   {
      super();
      _factory = factory;
      // Because this mapper is built first, it becomes the factory's codec if the factory has none
      // yet. That codec is what lets parsers made from _factory call readValueAs(JSONObject.class)
      // in the read methods below.
      _mapper = new ObjectMapper(_factory);
      _mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS,false);
      _mapper.configure(SerializationFeature.FLUSH_AFTER_WRITE_VALUE,true);
      // JsonOrgModule gives the mapper serializers and deserializers for JSONObject and JSONArray,
      // which the prebuilt readers and writers depend on.
      _mapper.registerModule( new JsonOrgModule() );
      // With the target left open after writeValue, printJSON and printJSONFormatted can still
      // println on the same writer afterwards.
      _mapper.configure( JsonGenerator.Feature.AUTO_CLOSE_TARGET, false );

      // Readers and writers are immutable, so they are built once here and reused by every call.
      _jsonObjectReader = _mapper.readerFor( JSONObject.class );
      _jsonArrayReader = _mapper.readerFor( JSONArray.class );
      _jsonWriter = _mapper.writer();

      _sortedMapper = new ObjectMapper(_factory);
      _sortedMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS,false);
      _sortedMapper.configure(SerializationFeature.FLUSH_AFTER_WRITE_VALUE,true);
      _sortedMapper.configure( JsonGenerator.Feature.AUTO_CLOSE_TARGET, false );
      _sortedMapper.registerModule( new JsonOrgModule());
      _sortedMapper.registerModule(new BrilabexJsonModule());
      _sortedJsonWriter = _sortedMapper.writer();

   }

   /**
    * Gives access to the plain mapper, with JsonOrgModule registered, for the tree conversion
    * methods.
    */
   protected ObjectMapper getObjectMapper()
   {
      return _mapper;
   }

   /**
    * The node comes from the plain mapper's node factory.
    */
   protected ObjectNode createObjectNode()
   {
      return _mapper.createObjectNode();
   }

   protected ArrayNode createArrayNode()
   {
      return _mapper.createArrayNode();
   }

   /**
    * Builds a Jackson tree from a JSONObject through the JsonOrgModule serializer.
    */
   protected JsonNode convertJSONObject(JSONObject jsonObject)
   {
      return getObjectMapper().valueToTree(jsonObject);
   }

   /**
    * Returns null instead of throwing when the tree cannot be bound to a JSONObject.
    */
   protected JSONObject convertJsonNodeObject(JsonNode jsonNode)
   {
      try {
         return getObjectMapper().treeToValue(jsonNode, JSONObject.class);
      }
      catch (JsonProcessingException jpe) {
         return null;
      }
   }

   /**
    * Returns null instead of throwing when the tree cannot be bound to a JSONArray.
    */
   protected JSONArray convertJsonNodeArray( String tagName, JsonNode jsonNode )
   {
      try {
         return getObjectMapper().treeToValue(jsonNode, JSONArray.class);
      }
      catch (JsonProcessingException jpe) {
         return null;
      }
   }

   /**
    * Compact output with no pretty printing or sorting.
    */
   protected ObjectWriter getDefaultWriter()
   {
      return _jsonWriter;
   }

   protected ObjectReader getReader()
   {
      return _jsonObjectReader;
   }

   protected ObjectReader getArrayReader()
   {
      return _jsonArrayReader;
   }

   /*****************************************************************************
    * JSON Methods
    */

   //
   // Creation
   //

   protected JSONObject createJSON()
   {
      return new JSONObject();
   }

   protected JSONArray createJSONArray()
   {
      return new JSONArray();
   }

   //
   // Reading
   //

   protected boolean isJSONArray(String content)
   {
      // Only the very first character is checked, so " [1]" with a leading space gives false and
      // readJSON then tries to parse it as an object. Null and empty strings also give false.
      if (    StringUtilities.isNonEmpty(content)
           && (content.indexOf('[') == 0)
         )
      {
         return true;
      }
      return false;
   }

   protected boolean isJSONArray(InputStream stream)
   {
      // mark(1) followed by one read and reset peeks at a single byte without consuming it. A
      // stream that cannot mark reports false, so readJSON(InputStream) wraps its input in a
      // BufferedInputStream first. An IOException during the peek also gives false.
      if (stream.markSupported()) {

         try {
            stream.mark(1);
            int firstChar = stream.read();
            stream.reset();

            if (firstChar != '[')
               return false;

            return true;
         }
         catch (IOException ioe) {
            return false;
         }

      }
      return false;
   }

   protected boolean isJSONArray(Reader reader)
   {
      // Same peek as the stream overload. A Reader without mark support reports false, so
      // readJSON(Reader) wraps it first.
      if (reader.markSupported()) {

         try {
            reader.mark(1);
            int firstChar = reader.read();
            reader.reset();

            if (firstChar != '[')
               return false;

            return true;
         }
         catch (IOException ioe) {
            return false;
         }

      }
      return false;
   }

   /**
    * Any exception, whether from malformed or empty input, yields a new empty array, so a caller
    * cannot tell bad input apart from [].
    */
   protected JSONArray readJSONArray(String content)
   {
      try {

         return getArrayReader().readValue(content);

      }
      catch (Exception e) {
         return createJSONArray();
      }
   }

   /**
    * Same fallback as the String overload: any failure returns an empty array.
    */
   protected JSONArray readJSONArray(InputStream input)
   {
      try {

         return getArrayReader().readValue(input);

      }
      catch (Exception e) {
         return createJSONArray();
      }
   }

   /**
    * Same fallback as the String overload: any failure returns an empty array.
    */
   protected JSONArray readJSONArray(Reader reader)
   {
      try {

         return getArrayReader().readValue(reader);

      }
      catch (Exception e) {
         return createJSONArray();
      }
   }

   /**
    * Example: [1,2] becomes {"array":[1,2]}, the same shape readJSON produces for array text.
    */
   protected JSONObject wrapJSONArray(JSONArray jsonArray)
         throws JSONException
   {
      JSONObject jsonContainer = createJSON();
      jsonContainer.put(ARRAY_PROPERTY, jsonArray);
      return jsonContainer;
   }

   /**
    * Traced cases: null gives {}; "[1,2]" gives {"array":[1,2]}; "{\"a\":1}" is returned as
    * parsed; unparseable text is logged at debug level and gives {}.
    */
   protected JSONObject readJSON(String content)
   {
      try {
         if (content != null) {

            if (isJSONArray(content)) {
               JSONArray jsonArray = getArrayReader().readValue(content);
               JSONObject jsonContainer = createJSON();
               jsonContainer.put(ARRAY_PROPERTY, jsonArray);
               return jsonContainer;
            }
            else {
               return getReader().readValue(content);
            }

         }
      }
      catch (Exception e) {
         // The guard avoids calling getMessage and formatting the message when debug logging is
         // off.
         if (_logger.isDebugEnabled())
            _logger.debug("Error reading JSON: {}",e.getMessage());
      }

      return createJSON();
   }

   protected JSONObject readJSON(InputStream stream)
   {
      try {
         // BufferedInputStream supports mark, so the peek in isJSONArray works whatever stream was
         // passed in. The reader then starts at the same byte, because reset restored the
         // position.
         BufferedInputStream bis = new BufferedInputStream(stream);

         if (isJSONArray(bis)) {
            JSONArray jsonArray = getArrayReader().readValue(bis);
            return wrapJSONArray(jsonArray);
         }
         else {
            return getReader().readValue(bis);
         }

      }
      catch (Exception e) {
         // Any parse or IO failure becomes an empty object, with no logging in this overload.
         return createJSON();
      }
   }

   protected JSONObject readJSON(Reader reader)
   {
      try {
         // The wrapper guarantees mark support, so isJSONArray can peek at the first char.
         BufferedReader br = new BufferedReader(reader);

         if (isJSONArray(br)) {
            // The reset in isJSONArray put the '[' back, so the array reader sees the full text.
            JSONArray jsonArray = getArrayReader().readValue(br);
            JSONObject jsonContainer = createJSON();
            jsonContainer.put(ARRAY_PROPERTY, jsonArray);
            return jsonContainer;
         }
         else {
            return getReader().readValue(br);
         }

      }
      catch (Exception e) {
         return createJSON();
      }
   }

   //
   // Writing
   //

   protected final void writeJSONFieldToGenerator( String name, Object value, JsonGenerator generator, SerializationOptions options )
         throws Exception
   {
      // Must be called while the generator is inside an open object, because a field name is only
      // valid there.
      generator.writeFieldName(name);
      writeJSONValueToGenerator(value, generator, options);
   }

   /**
    * Both Java null and the JSONObject.NULL sentinel come out as JSON null.
    */
   protected final void writeJSONValueToGenerator( Object value, JsonGenerator generator, SerializationOptions options )
         throws Exception
   {
      if (   (value == null)
          || (value == JSONObject.NULL)
         )
      {
         generator.writeNull();
      }
      else {

         // Exact class matches come first, then subclasses of JSONObject and JSONArray. Any other
         // class, including Number types not listed here such as Byte, is only logged, and
         // nothing is written for it.
         Class<?> cls = value.getClass();

         // Exact class checks are tried before the isAssignableFrom checks, so a plain JSONObject
         // or JSONArray is matched without the subclass test. A subclass only reaches the later
         // branches.
         if (cls == JSONObject.class) {
            writeJSONObjectToGenerator( (JSONObject)value, generator, options );
         }
         else if (cls == JSONArray.class) {
            writeJSONArrayToGenerator( (JSONArray)value, generator, options);
         }
         else if (cls == String.class) {
            generator.writeString((String)value);
         }
         else if (cls == Integer.class) {
            generator.writeNumber( ((Integer)value).intValue() );
         }
         else if (cls == Short.class) {
            generator.writeNumber( ((Short)value).shortValue() );
         }
         else if (cls == Long.class) {
            generator.writeNumber( ((Long)value).longValue() );
         }
         else if (cls == Boolean.class) {
            generator.writeBoolean( ((Boolean)value).booleanValue() );
         }
         else if (cls == Double.class) {
            generator.writeNumber( ((Double)value).doubleValue() );
         }
         else if (cls == Float.class) {
            generator.writeNumber( ((Float)value).floatValue() );
         }
         else if (cls == BigDecimal.class) {
            generator.writeNumber( (BigDecimal)value );
         }
         else if (cls == BigInteger.class) {
            generator.writeNumber( (BigInteger)value );
         }
         else if (cls == InfoTable.class) {
            // InfoTable values nested inside a JSONObject are written in the full InfoTable shape,
            // with the options passed along.
            writeInfoTableToGenerator(generator, (InfoTable)value, options);
         }
         else if (JSONObject.class.isAssignableFrom(cls)) {
            writeJSONObjectToGenerator( (JSONObject)value, generator, options );
         }
         else if (JSONArray.class.isAssignableFrom(cls)) {
            writeJSONArrayToGenerator( (JSONArray)value, generator, options);
         }
         else {
            _logger.error("Unable to serialize JSONObject field - unsupported class : "+cls.getCanonicalName());
         }

      }
   }

   /**
    * Keys are written in the order JSONObject.keys() returns them. Any JSONException from get is
    * rethrown as a JsonGenerationException tied to this generator.
    */
   protected final void writeJSONObjectToGenerator( JSONObject jsonObject, JsonGenerator generator, SerializationOptions options )
         throws Exception
   {
      ArgumentValidator.validateNotNull(jsonObject, "Argument [jsonObject] can not be null.");
      ArgumentValidator.validateNotNull(generator, "Argument [generator] can not be null.");
      ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

      generator.writeStartObject();

      Object value;
      for (Iterator<?> it = jsonObject.keys(); it.hasNext();) {
         String key = (String)it.next();

         try {
            value = jsonObject.get(key);
         } catch (JSONException e) {
            throw new JsonGenerationException(e,generator);
         }

         writeJSONFieldToGenerator( key, value, generator, options);
      }
      generator.writeEndObject();
   }

   /**
    * opt(i) is used with i always below length(). Stored nulls reach writeJSONValueToGenerator and
    * are written as JSON null.
    */
   protected final void writeJSONArrayToGenerator( JSONArray jsonArray, JsonGenerator generator, SerializationOptions options )
         throws Exception
   {
      ArgumentValidator.validateNotNull(jsonArray, "Argument [jsonArray] can not be null.");
      ArgumentValidator.validateNotNull(generator, "Argument [generator] can not be null.");
      ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

      generator.writeStartArray();
      int i = 0;
      int len = jsonArray.length();
      Object value;
      while (i < len) {
         value = jsonArray.opt(i);
         writeJSONValueToGenerator( value, generator, options);
         i++;
      }
      generator.writeEndArray();
   }

   /**
    * Only this String overload first copies the input into a SortedJSONObject. The stream and
    * writer overloads pass the JSONObject to the pretty writer as it is. Any failure returns null.
    */
   protected String writeJSONFormatted(JSONObject jsonObject)
   {
      try {

         SortedJSONObject sortedJson = new SortedJSONObject(jsonObject);
         return getWriterWithPrettyPrint().writeValueAsString(sortedJson);
      }
      catch (Exception e) {
         return null;
      }
   }

   /**
    * Exceptions go to the caller. AUTO_CLOSE_TARGET is off, so the stream is left open.
    */
   protected void writeJSONFormatted(JSONObject jsonObject, OutputStream stream)
         throws Exception
   {
      getWriterWithPrettyPrint().writeValue(stream, jsonObject);
   }

   protected void writeJSONFormatted(JSONObject jsonObject, Writer writer)
         throws Exception
   {
      getWriterWithPrettyPrint().writeValue( writer, jsonObject );
   }

   /**
    * Each call builds a new printer, and with(pp) returns a new writer, so _sortedJsonWriter
    * itself is never changed. Objects are indented with the system-linefeed indenter's indent
    * string, but line breaks are always "\n".
    */
   private ObjectWriter getWriterWithPrettyPrint()
   {
      DefaultPrettyPrinter pp = new DefaultPrettyPrinter();
      pp.indentObjectsWith( new DefaultIndenter(DefaultIndenter.SYSTEM_LINEFEED_INSTANCE.getIndent(), "\n") );
      return _sortedJsonWriter.with(pp);
   }

   /**
    * Compact, unsorted output. Any failure returns null.
    */
   protected String writeJSON(JSONObject jsonObject)
   {
      try {
         return getDefaultWriter().writeValueAsString(jsonObject);
      }
      catch (Exception e) {
         return null;
      }
   }

   protected void writeJSON(JSONObject jsonObject, OutputStream stream)
         throws Exception
   {
      getDefaultWriter().writeValue(stream, jsonObject);
   }

   protected void writeJSON(JSONObject jsonObject, Writer writer)
         throws Exception
   {
      getDefaultWriter().writeValue(writer, jsonObject);
   }

   /**
    * Writes through the caller's generator, so the output joins whatever that generator has
    * already written.
    */
   protected void writeJSON(JSONObject jsonObject, JsonGenerator generator)
         throws Exception
   {
      getDefaultWriter().writeValue(generator, jsonObject);
   }

   /**
    * Sorted-mapper output without pretty printing. Returns null on failure.
    */
   protected String writeJSONSorted(SortedJSONObject sortedJsonObject)
   {
      try {
         return _sortedJsonWriter.writeValueAsString(sortedJsonObject);
      }
      catch (Exception e) {
         return null;
      }
   }

   /**
    * Compact output through the plain writer. Returns null on failure.
    */
   protected String writeJSONArray(JSONArray jsonArray)
   {
      try {
         return getDefaultWriter().writeValueAsString(jsonArray);
      }
      catch (Exception e) {
         return null;
      }
   }

   /*****************************************************************************
    * Printing Methods
    */

   protected void printJSON(PrintWriter writer, JSONObject jsonObject)
         throws Exception
   {
      // The object is written compactly first, then println ends the line on the same writer,
      // which works because the writer was left open.
      getDefaultWriter().writeValue(writer, jsonObject);
      writer.println();
   }

   protected void printJSONFormatted( PrintWriter writer, JSONObject jsonObject)
         throws Exception
   {
      // Same as printJSON but through the pretty writer, followed by a newline.
      getWriterWithPrettyPrint().writeValue(writer, jsonObject);
      writer.println();
   }

   protected JsonGenerator createGenerator(Writer writer)
           throws Exception
   {
      // With FLUSH_PASSED_TO_STREAM on, generator.flush() also flushes the underlying writer, so
      // callers see the output as soon as they flush.
      return _factory.createGenerator(writer)
                     .configure(JsonGenerator.Feature.FLUSH_PASSED_TO_STREAM, true);
   }

   protected JsonGenerator createGenerator(OutputStream stream)
         throws Exception
   {
      // Same flush behaviour as the Writer overload, applied to a byte stream.
      return _factory.createGenerator(stream)
                     .configure(JsonGenerator.Feature.FLUSH_PASSED_TO_STREAM, true);
   }

   protected JsonParser createParser( Reader reader )
         throws Exception
   {
      // Parsers come from the shared factory, so readValueAs on them goes through the factory's
      // codec.
      return _factory.createParser(reader);
   }

   protected JsonParser createParser( InputStream stream )
         throws Exception
   {
      return _factory.createParser( stream );
   }

   protected JsonParser createParser( String string )
         throws Exception
   {
      return _factory.createParser( string );
   }

   protected final void writeInfoTableToWriter( Writer writer, InfoTable it, SerializationOptions options )
         throws Exception
   {
      // The generator must be flushed and closed after writing. Otherwise part of the output may
      // stay buffered in the generator and never reach the writer.
      JsonGenerator generator = createGenerator(writer);
      writeInfoTableToGenerator(generator, it, options);
      generator.flush();
      generator.close();
   }

   protected final void printInfoTableToWriter( PrintWriter writer, InfoTable it, SerializationOptions options )
         throws Exception
   {
      JsonGenerator generator = createGenerator(writer);

      writeInfoTableToGenerator(generator, it, options);

      generator.flush();
      generator.close();
      // The trailing newline goes straight to the PrintWriter, after the generator has flushed the
      // JSON into it.
      writer.println();
   }

   protected final String writeInfoTableToString(InfoTable it, SerializationOptions options )
         throws Exception
   {
      // The StringWriter collects all the output in memory, so the string returned is the whole
      // table.
      StringWriter writer = new StringWriter();

      JsonGenerator generator = createGenerator(writer);
      writeInfoTableToGenerator(generator, it, options);
      generator.flush();
      generator.close();

      return writer.toString();
   }

   /**
    * Output shape:
    * {"dataShape":{"fieldDefinitions":{"a":{"name":"a","description":...,"baseType":...,"ordinal":n,...aspects}}},"count":n,"rows":[...]}.
    * Fields follow the order of getFields().values(), and each field's aspects write extra entries
    * inside its own object.
    */
   protected final void writeInfoTableToGenerator(JsonGenerator generator, InfoTable it, SerializationOptions options) throws Exception
   {
      ArgumentValidator.validateNotNull(generator, "Argument [generator] can not be null.");
      ArgumentValidator.validateNotNull(it, "Argument [it] can not be null.");
      ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

      generator.writeStartObject();
      generator.writeFieldName("dataShape");
      generator.writeStartObject();
      generator.writeFieldName("fieldDefinitions");
      generator.writeStartObject();

      for (FieldDefinition field : it.getDataShape().getFields().values())
      {
         generator.writeFieldName(field.getName());
         generator.writeStartObject();
         generator.writeFieldName("name");
         generator.writeString(field.getName());
         generator.writeFieldName("description");
         generator.writeString(field.getDescription());
         generator.writeFieldName("baseType");
         generator.writeString(field.getBaseType().name());
         generator.writeFieldName("ordinal");
         generator.writeNumber(field.getOrdinal().intValue());
         field.getAspects().writeToGenerator(generator,options);
         generator.writeEndObject();
      }

      generator.writeEndObject();
      generator.writeEndObject();
      // count comes from getTotalRowCount, which is a different call from the getRowCount that
      // bounds the row loops below.
      if (it.includeCount())
         generator.writeNumberField("count",it.getTotalRowCount().intValue());
      generator.writeFieldName("rows");
      generator.writeStartArray();
      int rowNo;
      int nRows = it.getRowCount();
      int nFields = it.getDataShape().getFields().size();
      // The names are captured in the same iteration order used for the field definitions, so a
      // row's keys follow that order.
      String[] fieldNames = new String[nFields];
      IPrimitiveType<?,?> value;
      int fieldIndex = 0;
      for (FieldDefinition field : it.getDataShape().getFields().values())
         fieldNames[fieldIndex++] = field.getName();

      // iterate over all of the rows in the table and write out the field values associated with that row
      if(it.isLazy())
      {
          // Each line of each file is written unescaped as one element of the rows array, so every
          // line must hold one complete JSON row object. Each file is deleted once all its rows are
          // written. An IOException reading a file or writing its rows goes to the caller, and
          // that file is kept.
          if(it.isSerializedToFile())
          {
              ArrayList<String> queryOutputFileNames = it.getSerializedFilenames();
              for (String queryOutputFileName : queryOutputFileNames)
              {
                  File file = null;
                  BufferedReader reader = null;
                  try
                  {
                      file = new File(queryOutputFileName);
                      reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(new FileInputStream(file))));
                      String line = null;

                      while((line = reader.readLine()) != null)
                          generator.writeRawValue(line);

                      // Closing before delete releases the file. The second close in finally does
                      // nothing, because closing a Reader that is already closed has no effect.
                      reader.close();
                      file.delete();
                  }
                  finally
                  {
                      if (reader != null)
                          reader.close();
                  }
              }
          }
          else
          {
              // lazy but no file serialization
              for (rowNo = 0; rowNo < nRows; rowNo++)
              {
                  // Each string from getRowJson is inserted unescaped as one array element, so it
                  // must already be a complete JSON value.
                  generator.writeRawValue(it.getRowJson(rowNo));
              }
          }
      }
      else {
          ValueCollectionList rows = it.getRows();

          for (rowNo = 0; rowNo < nRows; rowNo++) {
              // Only the first getRowCount entries of the row list are written.
              ValueCollection row = rows.get(rowNo);

              generator.writeStartObject();
              for (fieldIndex = 0; fieldIndex < nFields; fieldIndex++) {
                  value = row.getPrimitive(fieldNames[fieldIndex]);

                  // if the field value is not null, then we add it to the field output writer
                  if (value != null) {
                      generator.writeFieldName(fieldNames[fieldIndex]);
                      value.writeToGenerator(generator, options);
                  }
              }

              generator.writeEndObject();
          }
      }

      generator.writeEndArray();
      generator.writeEndObject();
   }

   /**
    * The generator comes straight from the factory without FLUSH_PASSED_TO_STREAM, which makes no
    * difference for an in-memory StringWriter.
    */
   protected String writeValueCollectionToString( ValueCollection values, DataShapeDefinition dataShape, SerializationOptions options )
         throws Exception
   {
      ArgumentValidator.validateNotNull(values, "Argument [values] can not be null.");
      ArgumentValidator.validateNotNull(dataShape, "Argument [dataShape] can not be null.");
      ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

      StringWriter writer = new StringWriter();

      JsonGenerator generator = _factory.createGenerator(writer);
      writeValueCollectionToGenerator( generator, values, dataShape, options );
      generator.flush();
      generator.close();

      return writer.toString();
   }

   /**
    * Only fields in the data shape are written, keyed by name in shape order. Values whose names
    * are not in the shape are dropped, and null values are left out. Example: shape {a,b} with
    * values {a:1,c:2} gives {"a":1}.
    */
   protected void writeValueCollectionToGenerator( JsonGenerator generator, ValueCollection values, DataShapeDefinition dataShape, SerializationOptions options )
         throws Exception
   {
      IPrimitiveType<?,?> value;

      generator.writeStartObject();

      for (FieldDefinition field : dataShape.getFields().values())
      {
         value = values.getPrimitive(field.getName());

         // if the field value is not null, then we add it to the field output writer
         if (value != null)
         {
            generator.writeFieldName(field.getName());
            value.writeToGenerator(generator, options);
         }
      }

      generator.writeEndObject();
   }

   protected ValueCollection readValueCollectionFromString( String jsonString, DataShapeDefinition dataShape )
         throws Exception
   {
      // Passes null options on to the full overload.
      return readValueCollectionFromString(jsonString, dataShape, null);
   }

   protected ValueCollection readValueCollectionFromString( String jsonString, DataShapeDefinition dataShape, SerializationOptions options )
         throws Exception
   {
      JsonParser parser = _factory.createParser(jsonString);
      return readValueCollectionFromParser(parser, dataShape, options);
   }

   protected ValueCollection readValueCollectionFromParser( JsonParser parser, DataShapeDefinition dataShape )
         throws Exception
   {
      return readValueCollectionFromParser(parser, dataShape, null);
   }

   /**
    * Two passes. The first collects the top-level fields the shape knows, each converted with the
    * options. The second builds the result in shape order, converting again when the base type
    * differs and falling back to the field default when a value is missing or its conversion
    * fails. Example: shape {a:STRING with default "x", b:NUMBER} and input {"b":5,"c":true} gives
    * c skipped, b converted, and a set to "x".
    */
   protected ValueCollection readValueCollectionFromParser( JsonParser parser, DataShapeDefinition dataShape, SerializationOptions options )
         throws Exception
   {
      ValueCollection rawValues = new ValueCollection();

      String fieldName;
      Object rawValue;
      JsonToken t = parser.nextToken();
      FieldDefinition fieldDefinition;

      // A leading START_OBJECT is optional. If the text begins with '[' instead, the loop below
      // never runs, and the result holds only defaults.
      if (t == JsonToken.START_OBJECT)
         t = parser.nextToken();

      // The loop ends at the first token that is not a field name, normally END_OBJECT, so nothing
      // after the object is read.
      while (t == JsonToken.FIELD_NAME) {
         fieldName = parser.getCurrentName();

         fieldDefinition = dataShape.getFieldDefinition(fieldName);
         rawValue = null;

         t = parser.nextToken();
         try
         {
            switch (t)
            {
            case START_OBJECT:
               // readValueAs consumes the whole nested object and leaves the parser on its closing
               // token, so the nextToken at the end of the loop moves to the next sibling field.
               rawValue = parser.readValueAs( JSONObject.class );                 // JSONObject
               break;

            case START_ARRAY:
               rawValue = parser.readValueAs( JSONArray.class );                  // JSONArray
               break;

            case VALUE_STRING:
               rawValue = parser.getText();                                       // STRING
               break;

            case VALUE_TRUE:
               rawValue = Boolean.TRUE;                                           // Boolean
               break;

            case VALUE_FALSE:
               rawValue = Boolean.FALSE;                                          // Boolean
               break;

            case VALUE_NUMBER_INT:                                                // integer, long, double
            case VALUE_NUMBER_FLOAT:
               rawValue = parser.getNumberValue();                                // Number
               break;
               
            // JSON null also lands here, so an explicit null is treated like an absent field and
            // can be replaced by the default.
            default:
               // probably an exception or END_ARRAY token, break out of switch
               rawValue = null;
               break;

            }
         }
         catch (Exception e)
         {
            _logger.error("Failed to construct JSONObject: "+e.getMessage());
         }

         // Fields that are not in the shape are still parsed, so their subtrees get skipped, but
         // their values are discarded here.
         if ((fieldDefinition != null) && (rawValue != null))
         {
            try
            {
               // A failed conversion is only logged. The field stays out of rawValues, so the
               // second pass applies its default if it has one.
               rawValues.put(fieldName, BaseTypes.ConvertToPrimitive(rawValue, fieldDefinition.getBaseType(), options));
            }
            catch (Exception eConvert)
            {
               _logger.error("Unable to convert field "+fieldName+" to "+fieldDefinition.getBaseType().name());
            }
         }

         t = parser.nextToken();
      }

      ValueCollection values = new ValueCollection();

      for (FieldDefinition field : dataShape.getFields().values())
      {
         IPrimitiveType<?,?> oValue = rawValues.get(field.getName());
         IPrimitiveType<?,?> newValue = null;

         if (oValue != null)
         {
            // When the base types already match, the value is kept as it is. Otherwise the
            // two-argument conversion is tried, without options.
            if (oValue.getBaseType() == field.getBaseType())
            {
               values.put(field.getName(),oValue);
            }
            else
            {
               try
               {
                  newValue = BaseTypes.ConvertToPrimitive(oValue,field.getBaseType());
                  // A conversion that returns null leaves the field out, and no default is applied
                  // in that case.
                  if (newValue != null)
                     values.put(field.getName(),newValue);
               }
               catch (Exception eConvert)
               {
                  if (field.getDefaultValue() != null)
                     values.put(field.getName(),field.getDefaultValue());
               }
            }
         }
         else if (field.getDefaultValue() != null)
         {
            values.put(field.getName(),field.getDefaultValue());
         }
      }

      return values;
   }

   protected final void writeCompressedInfoTableToWriter( Writer writer, InfoTable it, SerializationOptions options )
         throws Exception
   {
      // Same generator lifecycle as writeInfoTableToWriter, but in the compressed layout.
      JsonGenerator generator = createGenerator(writer);
      writeCompressedInfoTableToGenerator(generator, it, options);
      generator.flush();
      generator.close();
   }

   /**
    * Begins with "isCompressed":true and, unlike the full layout, writes no "count". Each field
    * definition gains an "alias" entry, and in-memory rows use aliases in place of field names.
    */
   protected final void writeCompressedInfoTableToGenerator(JsonGenerator generator, InfoTable it, SerializationOptions options) throws Exception
   {
      ArgumentValidator.validateNotNull(generator, "Argument [generator] can not be null.");
      ArgumentValidator.validateNotNull(it, "Argument [it] can not be null.");
      ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

      generator.writeStartObject();
      generator.writeFieldName("isCompressed");
      generator.writeBoolean(true);
      generator.writeFieldName("dataShape");
      generator.writeStartObject();
      generator.writeFieldName("fieldDefinitions");
      generator.writeStartObject();

      // Fields are ordered by ordinal, and an alias is the position in that order, not the ordinal
      // value. Example: fields with ordinals 3 and 7 get "_0" and "_1".
      FieldDefinition[] fields = it.getDataShape().getFields().getOrderedFieldsByOrdinal().toArray(new FieldDefinition[0]);
      int nFields = fields.length;
      String[] fieldAliases = new String[nFields];

      for (int i = 0; i < nFields; i++)
         fieldAliases[i] = "_" + Integer.toString(i);

      for (int i = 0; i < nFields; i++)
      {
         FieldDefinition field = fields[i];

         generator.writeFieldName(field.getName());
         generator.writeStartObject();
         generator.writeFieldName("name");
         generator.writeString(field.getName());
         generator.writeFieldName("description");
         generator.writeString(field.getDescription());
         generator.writeFieldName("baseType");
         generator.writeString(field.getBaseType().name());
         generator.writeFieldName("ordinal");
         generator.writeNumber(field.getOrdinal().intValue());
         generator.writeFieldName("alias");
         generator.writeString(fieldAliases[i]);
         field.getAspects().writeToGenerator(generator,options);
         generator.writeEndObject();
      }

      generator.writeEndObject();
      generator.writeEndObject();

      generator.writeFieldName("rows");
      generator.writeStartArray();
      int rowNo;
      int nRows = it.getRowCount();
      String[] fieldNames = new String[nFields];
      IPrimitiveType<?,?> value;

      int fieldIndex = 0;
      for (FieldDefinition field : fields)
         fieldNames[fieldIndex++] = field.getName();

      // iterate over all of the rows in the table and write out the field values associated with that row
      if(it.isLazy())
      {
          // Rows from files or from getRowJson are written unchanged, so the alias keys are
          // applied only to rows held in memory. The same one-complete-row-per-line rule and
          // delete-after-write handling apply as in the full layout.
          if(it.isSerializedToFile())
          {
              ArrayList<String> queryOutputFileNames = it.getSerializedFilenames();
              for (String queryOutputFileName : queryOutputFileNames)
              {
                  File file = null;
                  BufferedReader reader = null;
                  try
                  {
                      file = new File(queryOutputFileName);
                      reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(new FileInputStream(file))));
                      String line = null;

                      while((line = reader.readLine()) != null)
                          generator.writeRawValue(line);

                      reader.close();
                      // The reader is closed before delete so the file is released; the later
                      // close in finally has no effect.
                      file.delete();
                  }
                  finally
                  {
                      if (reader != null)
                          reader.close();
                  }
              }
          }
          else
          {
              // lazy but no file serialization
              for (rowNo = 0; rowNo < nRows; rowNo++)
              {
                  // Each string is inserted unescaped as one array element, so it must already be
                  // a complete JSON value.
                  generator.writeRawValue(it.getRowJson(rowNo));
              }
          }
      }
      else {
          ValueCollectionList rows = it.getRows();

          for ( rowNo = 0; rowNo < nRows; rowNo++ ) {
              ValueCollection row = rows.get(rowNo);

              generator.writeStartObject();
              for (fieldIndex = 0; fieldIndex < nFields; fieldIndex++) {
                  value = row.getPrimitive(fieldNames[fieldIndex]);

                  // if the field value is not null, then we add it to the field output writer
                  if (value != null) {
                      // The alias index matches the ordinal-ordered field array, which is the
                      // order readCompressedValueCollectionFromParser relies on.
                      generator.writeFieldName(fieldAliases[fieldIndex]);
                      value.writeToGenerator(generator, options);
                  }
              }

              generator.writeEndObject();
          }
      }

      generator.writeEndArray();
      generator.writeEndObject();
   }

   protected String writeCompressedValueCollectionToString( ValueCollection values, DataShapeDefinition dataShape, SerializationOptions options )
         throws Exception
   {
      ArgumentValidator.validateNotNull(values, "Argument [values] can not be null.");
      ArgumentValidator.validateNotNull(dataShape, "Argument [dataShape] can not be null.");
      ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

      StringWriter writer = new StringWriter();

      JsonGenerator generator = _factory.createGenerator(writer);
      writeCompressedValueCollectionToGenerator( generator, values, dataShape, options );
      generator.flush();
      generator.close();

      return writer.toString();
   }

   /**
    * Example: with ordinal-ordered fields {a,b,c} and b null, the output is {"_0":...,"_2":...},
    * so alias numbers can have gaps.
    */
   protected void writeCompressedValueCollectionToGenerator( JsonGenerator generator, ValueCollection values, DataShapeDefinition dataShape, SerializationOptions options )
         throws Exception
   {
      ArgumentValidator.validateNotNull(generator, "Argument [generator] can not be null.");
      ArgumentValidator.validateNotNull(values, "Argument [values] can not be null.");
      ArgumentValidator.validateNotNull(dataShape, "Argument [dataShape] can not be null.");
      ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

      IPrimitiveType<?,?> value;
      generator.writeStartObject();

      FieldDefinition[] fields = dataShape.getFields().getOrderedFieldsByOrdinal().toArray(new FieldDefinition[0]);

      for ( int i = 0; i < fields.length; i++ )
      {
         FieldDefinition field = fields[i];
         value = values.getPrimitive(field.getName());

         // if the field value is not null, then we add it to the field output writer
         if (value != null)
         {
            generator.writeFieldName("_"+Integer.toString(i));
            value.writeToGenerator(generator, options);
         }
      }

      generator.writeEndObject();
   }

   protected ValueCollection readCompressedValueCollectionFromString( String jsonString, DataShapeDefinition dataShape )
         throws Exception
   {
      // No options parameter exists here, so conversions in the compressed read path run without
      // options.
      JsonParser parser = _factory.createParser(jsonString);
      return readCompressedValueCollectionFromParser(parser, dataShape);
   }

   /**
    * The reverse of the compressed writer. Each "_n" key selects fields[n] in ordinal order, after
    * which the same two passes as the uncompressed reader fill in values and defaults.
    */
   protected ValueCollection readCompressedValueCollectionFromParser( JsonParser parser, DataShapeDefinition dataShape )
         throws Exception
   {
      FieldDefinition[] fields = dataShape.getFields().getOrderedFieldsByOrdinal().toArray(new FieldDefinition[0]);

      ValueCollection rawValues = new ValueCollection();

      String compressedFieldName;
      int fieldIndex;
      FieldDefinition field;

      Object rawValue;
      JsonToken t = parser.nextToken();

      if (t == JsonToken.START_OBJECT)
         t = parser.nextToken();

      while (t == JsonToken.FIELD_NAME)
      {
         compressedFieldName = parser.getCurrentName();
         // The first character is dropped and the rest parsed as the index, e.g. "_12" gives 12. A
         // key without digits after the first character throws NumberFormatException, and an index
         // of at least fields.length throws ArrayIndexOutOfBoundsException; both leave the method.
         fieldIndex = Integer.parseInt(compressedFieldName.substring(1, compressedFieldName.length()));
         field = fields[fieldIndex];
         rawValue = null;

         t = parser.nextToken();
         try
         {
            switch (t)
            {
               case START_OBJECT:
                  rawValue = parser.readValueAs( JSONObject.class );                 // JSONObject
                  break;

               case START_ARRAY:
                  rawValue = parser.readValueAs( JSONArray.class );                  // JSONArray
                  break;

               case VALUE_STRING:
                  rawValue = parser.getText();                                       // STRING
                  break;

               case VALUE_TRUE:
                  rawValue = Boolean.TRUE;                                           // Boolean
                  break;

               case VALUE_FALSE:
                  rawValue = Boolean.FALSE;                                          // Boolean
                  break;

               case VALUE_NUMBER_INT:                                                // integer, long, double
               case VALUE_NUMBER_FLOAT:
                  rawValue = parser.getNumberValue();                                // Number
                  break;

               default:
                  // probably an exception or END_ARRAY token, break out of switch
                  rawValue = null;
                  break;

            }
         }
         catch (Exception e)
         {
            _logger.error("Failed to construct JSONObject: "+e.getMessage());
         }

         if ((field != null) && (rawValue != null))
         {
            try
            {
               // Conversion uses the two-argument form, so no options take part.
               rawValues.put(field.getName(), BaseTypes.ConvertToPrimitive(rawValue, field.getBaseType()) );
            }
            catch (Exception eConvert)
            {
               _logger.error("Unable to convert field "+field.getName()+" to "+field.getBaseType().name());
            }
         }

         t = parser.nextToken();
      }

      ValueCollection values = new ValueCollection();

      for ( int i = 0; i < fields.length; i++ )
      {
         field = fields[i];
         IPrimitiveType<?,?> oValue = rawValues.get(field.getName());
         IPrimitiveType<?,?> newValue = null;

         if (oValue != null)
         {
            // The second pass mirrors the uncompressed reader: values are kept when their types
            // match, otherwise converted, and the default is used when a value is missing or its
            // conversion throws.
            if (oValue.getBaseType() == field.getBaseType())
            {
               values.put(field.getName(),oValue);
            }
            else
            {
               try
               {
                  newValue = BaseTypes.ConvertToPrimitive(oValue,field.getBaseType());
                  if (newValue != null)
                     values.put(field.getName(),newValue);
               }
               catch (Exception eConvert)
               {
                  if (field.getDefaultValue() != null)
                     values.put(field.getName(),field.getDefaultValue());
               }
            }
         }
         else if (field.getDefaultValue() != null)
         {
            values.put(field.getName(),field.getDefaultValue());
         }
      }

      return values;
   }

   /**
    * Returns raw Java values (String, Boolean, Number, JSONObject, JSONArray or null) for those
    * top-level names that appear in parameterNames, without converting any types. An empty name
    * set returns at once without reading.
    */
   protected NamedValueCollection parseSubset(String jsonString, HashSet<String> parameterNames)
      throws Exception
   {
      JsonParser parser = _factory.createParser(jsonString);
      int nItems = parameterNames.size();
      int foundItems = 0;

      NamedValueCollection values = new NamedValueCollection();

      if (nItems <= 0)
         return values;

      String fieldName;
      Object rawValue;
      JsonToken t = parser.nextToken();

      // Nested objects and arrays are consumed whole by readValueAs, so only top-level names are
      // matched.
      if (t == JsonToken.START_OBJECT)
         t = parser.nextToken();

      while (t == JsonToken.FIELD_NAME)
      {
         fieldName = parser.getCurrentName();
         rawValue = null;

         t = parser.nextToken();
         try
         {
            switch (t)
            {
               case START_OBJECT:
                  rawValue = parser.readValueAs( JSONObject.class );                 // JSONObject
                  break;

               case START_ARRAY:
                  rawValue = parser.readValueAs( JSONArray.class );                  // JSONArray
                  break;

               case VALUE_STRING:
                  rawValue = parser.getText();                                       // STRING
                  break;

               case VALUE_TRUE:
                  rawValue = Boolean.TRUE;                                           // Boolean
                  break;

               case VALUE_FALSE:
                  rawValue = Boolean.FALSE;                                          // Boolean
                  break;

               case VALUE_NUMBER_INT:                                                // integer, long, double
               case VALUE_NUMBER_FLOAT:
                  rawValue = parser.getNumberValue();                                // Number
                  break;

               default:
                  // probably an exception or END_ARRAY token, break out of switch
                  rawValue = null;
                  break;

            }
         }
         catch (Exception e)
         {
            _logger.error("Failed to parse JSON: "+e.getMessage());
         }

         if (parameterNames.contains(fieldName))
         {
            // A JSON null is stored as null and still counts as found.
            values.put(fieldName,rawValue);
            // The count goes up on every matching key, duplicates included. Example: names {a,b}
            // and input {"a":1,"a":2,"b":3} return after the second "a" with a=2 and no b.
            if (++foundItems >= nItems)
               return values;
         }

         t = parser.nextToken();
      }

      return values;
   }

   /**
    * Only direct children of rootNode are returned. An absent or missing node gives null, while a
    * JSON null child comes back as a null node rather than Java null.
    */
   protected JsonNode getChildNodeByTagName(ObjectNode rootNode, String tagName)
   {
      JsonNode tagNode;

      try
      {
         tagNode = null;
         rootNode.findPath(tagName);
         if (rootNode.has(tagName))
            tagNode = rootNode.get(tagName);

         if ((tagNode == null) || (tagNode.isMissingNode()))
            return null;
         else
            return tagNode;
      }
      catch (Exception e)
      {
         return null;
      }
   }

   /**
    * For a JSON base type the stored value is cast and returned directly. Any other type is read
    * through readJSON from its string value, so non-JSON text gives {} and array text gives
    * {"array":[...]}. A null primitive gives null.
    */
   public JSONObject getJSONObjectValue( IPrimitiveType<?,?> iprimitive )
   {
      if (iprimitive != null)
      {
         if (iprimitive.getBaseType() == BaseTypes.JSON)
            return (JSONObject)iprimitive.getValue();
         else
            return readJSON(iprimitive.getStringValue());
      }
      else
      {
         return null;
      }
   }
}
