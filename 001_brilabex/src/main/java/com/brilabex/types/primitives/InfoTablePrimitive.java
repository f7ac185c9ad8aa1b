/*
 * Wraps an InfoTable as a primitive of the INFOTABLE base type. It builds one from JSON text, JSON
 * objects, binary data, XML or a stream, and writes it back out as JSON, XML, stream or generator
 * output. The wrapped table is held by reference, and only clone copies it, through
 * InfoTable.clone. Comparison first checks that the data shapes match and then orders by row
 * count. A null or failing table is handled differently by each serialiser: toJSON, toXML and
 * getStringValue fall back to empty output, while writeToStream and writeToGenerator hand the
 * table on as is.
 */
package com.brilabex.types.primitives;

import com.fasterxml.jackson.core.JsonGenerator;
import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

@BrilabexExtensionApiClass(since = {6, 6}, canInstantiate = true)
public final class InfoTablePrimitive implements IPrimitiveType<InfoTablePrimitive, InfoTable>, Cloneable {
   private InfoTable _infoTable;

   @BrilabexExtensionApiMethod(since = {6, 6})
   public InfoTablePrimitive() {
      // A default instance holds an empty table rather than null.
      this._infoTable = new InfoTable();
   }

   @BrilabexExtensionApiMethod(since = {6, 6})
   public InfoTablePrimitive(InfoTable infoTable) {
      // The given table is kept by reference and may be null.
      this._infoTable = infoTable;
   }

   @Override
   @BrilabexExtensionApiMethod(since = {6, 6})
   public BaseTypes getBaseType() {
      return BaseTypes.INFOTABLE;
   }

   @Override
   @BrilabexExtensionApiMethod(since = {6, 6})
   public InfoTable getValue() {
      return this._infoTable;
   }

   @Override
   @BrilabexExtensionApiMethod(since = {6, 6})
   public void setValue(InfoTable value) {
      this._infoTable = value;
   }

   @Override
   @BrilabexExtensionApiMethod(since = {6, 6})
   public int compareTo(Object value) {
      // The argument must be an InfoTable, not an InfoTablePrimitive, because it is cast directly.
      return this.compare(this.getValue(), (InfoTable)value);
   }

   @Override
   @BrilabexExtensionApiMethod(since = {6, 6})
   public int compare(InfoTablePrimitive v1, InfoTablePrimitive v2) {
      return this.compare(v1.getValue(), v2.getValue());
   }

   // Neither table may be null. Shapes that do not match give 1 in either order; with matching
   // shapes, 3 rows against 5 gives a negative result from the row-count comparison.
   @BrilabexExtensionApiMethod(since = {6, 6})
   public int compare(InfoTable v1, InfoTable v2) {
      int result = 0;
      if (!v1.getDataShape().matches(v2.getDataShape())) {
         result = 1;
      }

      if (result == 0) {
         result = v1.getRowCount().compareTo(v2.getRowCount());
      }

      return result;
   }

   @Deprecated
   @BrilabexExtensionApiMethod(since = {6, 6})
   public static InfoTablePrimitive convertFromObject(Object data) throws Exception {
      return convertFromObject(data, new SerializationOptions());
   }

   public static InfoTablePrimitive convertFromObject(Object data, SerializationOptions options) throws Exception {
      if (data instanceof String) {
         // A null or empty string gives an empty table; any other string is parsed as JSON and
         // read with the given options.
         if (StringUtilities.isNullOrEmpty((String)data)) {
            return new InfoTablePrimitive();
         } else {
            InfoTable table = InfoTable.fromJSON(JSONUtilities.readJSON((String)data), options);
            return new InfoTablePrimitive(table);
         }
      } else if (data instanceof InfoTable) {
         return new InfoTablePrimitive((InfoTable)data);
      } else if (data instanceof JSONObject) {
         return new InfoTablePrimitive(InfoTable.fromJSON((JSONObject)data, options));
      } else if (data instanceof byte[]) {
         return new InfoTablePrimitive(InfoTable.fromBinary((byte[])data, options));
      } else if (data instanceof Element) {
         return convertFromXML((Element)data, options);
      } else {
         // Reached for any other type; null is returned if generateConversionException returns.
         BaseTypes.generateConversionException(data, BaseTypes.INFOTABLE);
         return null;
      }
   }

   @Override
   @BrilabexExtensionApiMethod(since = {6, 6})
   public InfoTablePrimitive clone() {
      // Copies through InfoTable.clone so that the clone has its own table; a null table stays
      // null.
      return new InfoTablePrimitive(this._infoTable != null ? this._infoTable.clone() : null);
   }

   @BrilabexExtensionApiMethod(since = {6, 6})
   public static InfoTablePrimitive convertFromXML(Element content) throws Exception {
      return convertFromXML(content, new SerializationOptions());
   }

   public static InfoTablePrimitive convertFromXML(Element content, SerializationOptions options) throws Exception {
      // Expects the table under a child element named "infoTable", the same name toXML gives the
      // element it builds.
      Element eTable = XMLUtilities.getChildElementByTagName(content, "infoTable");
      InfoTable infoTable = InfoTable.fromXML(eTable, options);
      return new InfoTablePrimitive(infoTable);
   }

   @Override
   @BrilabexExtensionApiMethod(since = {6, 6})
   public String getStringValue() {
      try {
         SerializationOptions options = new SerializationOptions();
         // Builds the JSON with default options on each call; a null table or any failure yields
         // "" rather than an exception.
         return this._infoTable != null ? JSONUtilities.writeJSON(this._infoTable.toJSON(options)) : "";
      } catch (Exception e) {
         return "";
      }
   }

   @Override
   @BrilabexExtensionApiMethod(since = {6, 6})
   public Object getSerializedValue() {
      return this.getStringValue();
   }

   public static InfoTablePrimitive readFromStream(EnhancedDataInputStream dis, SerializationOptions options) throws Exception {
      // Reads the form that InfoTable.writeToStream produces, which is what writeToStream below
      // uses.
      return new InfoTablePrimitive(InfoTable.readFromStream(dis, options));
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (obj instanceof InfoTablePrimitive) {
         InfoTablePrimitive that = (InfoTablePrimitive)obj;
         // Equal when both tables are null, or when this table's equals accepts the other table.
         return this._infoTable == null && that._infoTable == null || this._infoTable != null && this._infoTable.equals(that._infoTable);
      } else {
         return false;
      }
   }

   @Override
   public int hashCode() {
      if (_infoTable == null) {
         return 0;
      } else {
         // Delegates to the table so that the hash stays consistent with equals, with 0 for null.
         return _infoTable.hashCode();
      }
   }

   // Takes the same branches as convertFromObject, except that an Element goes through
   // convertFromXMLForImport.
   public static InfoTablePrimitive convertFromObjectForImport(Object data, SerializationOptions options) throws Exception {
      if (data instanceof String) {
         if (StringUtilities.isNullOrEmpty((String)data)) {
            return new InfoTablePrimitive();
         } else {
            InfoTable table = InfoTable.fromJSON(JSONUtilities.readJSON((String)data), options);
            return new InfoTablePrimitive(table);
         }
      } else if (data instanceof InfoTable) {
         return new InfoTablePrimitive((InfoTable)data);
      } else if (data instanceof JSONObject) {
         return new InfoTablePrimitive(InfoTable.fromJSON((JSONObject)data, options));
      } else if (data instanceof byte[]) {
         return new InfoTablePrimitive(InfoTable.fromBinary((byte[])data, options));
      } else if (data instanceof Element) {
         return convertFromXMLForImport((Element)data, options);
      } else {
         BaseTypes.generateConversionException(data, BaseTypes.INFOTABLE);
         return null;
      }
   }

   public static InfoTablePrimitive convertFromXMLForImport(Element data, SerializationOptions options) throws Exception {
      Element eTable = XMLUtilities.getChildElementByTagName(data, "infoTable");
      InfoTable infoTable = InfoTable.fromXML(eTable, options);
      return new InfoTablePrimitive(infoTable);
   }

   @Override
   public final Object toJSON(SerializationOptions options) throws Exception {
      ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

      try {
         // A null table throws NullPointerException here, which is caught, so it serialises like
         // an empty table; if that also fails, the bare JSON object from createJSON is returned.
         return this._infoTable.toJSON(options);
      } catch (Exception eJSONConversion) {
         try {
            return (new InfoTable()).toJSON(options);
         } catch (Exception e) {
            return JSONUtilities.createJSON();
         }
      }
   }

   @Override
   public final Node toXML(Element element, SerializationOptions options) throws Exception {
      ArgumentValidator.validateNotNull(element, "Argument [element] can not be null.");
      ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

      try {
         // On any failure, a null table included, an empty "infoTable" element is returned
         // instead; either way the element is created in the document but not appended to it.
         return this._infoTable.toXML(element.getOwnerDocument(), "infoTable", options);
      } catch (Exception ex) {
         return element.getOwnerDocument().createElement("infoTable");
      }
   }

   @Override
   public final void writeToStream(EnhancedDataOutputStream dos, SerializationOptions options) throws Exception {
      ArgumentValidator.validateNotNull(dos, "Argument [dos] can not be null.");
      ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
      // Unlike toJSON and toXML, nothing is caught here, so a null table or a write failure
      // reaches the caller.
      this.getValue().writeToStream(dos, options);
   }

   @Override
   public final void writeToGenerator(JsonGenerator generator, SerializationOptions options) throws Exception {
      ArgumentValidator.validateNotNull(generator, "Argument [generator] can not be null.");
      ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
      // The table goes to JSONUtilities as is, without the fallbacks that toJSON applies.
      JSONUtilities.writeInfoTableToGenerator(generator, this.getValue(), options);
   }
}
