/*
 * Wraps a string identifier as a primitive of the GUID base type, and converts it to and from
 * strings, date-times, XML elements, JSON output and a binary stream. The value lives in one field
 * that every accessor and serialiser reads directly. No format check is applied, so any string,
 * including null, can be stored. Ordering ignores case, equality goes through
 * StringUtilities.areEquivalent, and hashing goes through String.hashCode.
 */
package com.brilabex.types.primitives;

import com.fasterxml.jackson.core.JsonGenerator;
import com.brilabex.common.utils.DateUtilities;
import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.types.BaseTypes;

import java.util.UUID;

import org.joda.time.DateTime;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

@BrilabexExtensionApiClass(since = {6, 6}, canInstantiate = true)
public final class GUIDPrimitive implements IPrimitiveType<GUIDPrimitive, String>, Cloneable {
   // Starts as the empty string, so a default instance serialises as "" rather than null.
   private String _value = "";

   @BrilabexExtensionApiMethod(since = {6, 6})
   public GUIDPrimitive() {
   }

   @BrilabexExtensionApiMethod(since = {6, 6})
   public GUIDPrimitive(String value) {
      // Stored exactly as given, with no validation or normalisation.
      this.setValue(value);
   }

   @BrilabexExtensionApiMethod(since = {6, 6})
   public static GUIDPrimitive getNewGUID() {
      // UUID.toString gives the 36-character form of hex groups of 8, 4, 4, 4 and 12 characters
      // separated by hyphens.
      return new GUIDPrimitive(UUID.randomUUID().toString());
   }

   @Override
   @BrilabexExtensionApiMethod(since = {6, 6})
   public BaseTypes getBaseType() {
      return BaseTypes.GUID;
   }

   @Override
   @BrilabexExtensionApiMethod(since = {6, 6})
   public String getValue() {
      return this._value;
   }

   @Override
   @BrilabexExtensionApiMethod(since = {6, 6})
   public String getStringValue() {
      return this._value;
   }

   @Override
   @BrilabexExtensionApiMethod(since = {6, 6})
   public void setValue(String value) {
      this._value = value;
   }

   @Override
   @BrilabexExtensionApiMethod(since = {6, 6})
   public Object getSerializedValue() {
      return this._value;
   }

   @Override
   @BrilabexExtensionApiMethod(since = {6, 6})
   public int compareTo(Object value) {
      // The argument must be a String, not a GUIDPrimitive, because it is cast directly; another
      // type raises ClassCastException, and a null on either side raises NullPointerException.
      return this.getValue().compareToIgnoreCase((String)value);
   }

   @Override
   @BrilabexExtensionApiMethod(since = {6, 6})
   public int compare(GUIDPrimitive v1, GUIDPrimitive v2) {
      // Case-insensitive, so two values that differ only in letter case compare as 0.
      return v1.getValue().compareToIgnoreCase(v2.getValue());
   }

   @BrilabexExtensionApiMethod(since = {6, 6})
   public static GUIDPrimitive convertFromObject(Object data) throws Exception {
      return convertFromObject(data, new SerializationOptions());
   }

   // A String is wrapped as is, a Joda DateTime is first formatted by DateUtilities, an Element is
   // read as XML, and anything else falls back to its toString text; data must not be null,
   // because the last branch calls toString on it.
   public static GUIDPrimitive convertFromObject(Object data, SerializationOptions options) throws Exception {
      if (data instanceof String) {
         return new GUIDPrimitive((String)data);
      } else if (data instanceof DateTime) {
         return new GUIDPrimitive(DateUtilities.formatDateTime((DateTime)data));
      } else {
         return data instanceof Element ? convertFromXML((Element)data, options) : new GUIDPrimitive(data.toString());
      }
   }

   @Override
   public String toString() {
      return _value;
   }

   @Override
   @BrilabexExtensionApiMethod(since = {6, 6})
   public GUIDPrimitive clone() {
      return new GUIDPrimitive(this._value);
   }

   public static GUIDPrimitive convertFromXML(Element element, SerializationOptions options) {
      ArgumentValidator.validateNotNull(element, "Argument [element] can not be null.");
      // Takes the element's text content through XMLUtilities, which pairs with toXML writing the
      // value as a CDATA section.
      return new GUIDPrimitive(XMLUtilities.getNodeValue(element));
   }


   public static GUIDPrimitive readFromStream(EnhancedDataInputStream dis, SerializationOptions options) throws Exception {
      // Reads the UTF-8 string that writeToStream writes, so the two must stay in step.
      return new GUIDPrimitive(dis.readUTF8());
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (obj instanceof GUIDPrimitive) {
         GUIDPrimitive that = (GUIDPrimitive)obj;
         return StringUtilities.areEquivalent(this._value, that._value);
      } else {
         return false;
      }
   }

   @Override
   public int hashCode() {
      if (_value == null) {
         // A fixed constant serves as the hash of a null value, so null-valued instances hash
         // alike without dereferencing the field.
         return 1593773;
      } else {
         return _value.hashCode();
      }
   }

   @Override
   public final Object toJSON(SerializationOptions options) throws Exception {
      ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
      // The JSON form is the bare string; the options are checked but do not change the output.
      return this.getSerializedValue();
   }

   @Override
   public final Node toXML(Element element, SerializationOptions options) throws Exception {
      ArgumentValidator.validateNotNull(element, "Argument [element] can not be null.");
      ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
      // The CDATA section is created in the element's document but not appended to it; the caller
      // attaches the returned node.
      return element.getOwnerDocument().createCDATASection(this.getValue());
   }

   @Override
   public final void writeToStream(EnhancedDataOutputStream dos, SerializationOptions options) throws Exception {
      ArgumentValidator.validateNotNull(dos, "Argument [dos] can not be null.");
      ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
      // Paired with readFromStream, which reads the value back with readUTF8.
      dos.writeUTF8(this.getValue());
   }

   @Override
   public final void writeToGenerator(JsonGenerator generator, SerializationOptions options) throws Exception {
      ArgumentValidator.validateNotNull(generator, "Argument [generator] can not be null.");
      ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
      generator.writeString(this.getValue());
   }
}
