/*
 * Contract shared by the primitive wrappers. T is the implementing wrapper type that Comparator
 * compares, and JT is the wrapped value type that getValue and setValue read and write. Beyond
 * value access and base-type lookup, each implementation renders itself as JSON, as an XML node,
 * to a binary stream and to a Jackson generator, each step governed by SerializationOptions.
 */
package com.brilabex.types.primitives;

import com.fasterxml.jackson.core.JsonGenerator;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.types.BaseTypes;

import java.io.Serializable;
import java.util.Comparator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

@BrilabexExtensionApiClass(since = {6, 6})
public interface IPrimitiveType<T, JT> extends Comparable, Comparator<T>, Serializable {
   @BrilabexExtensionApiMethod(since = {6, 6})
   IPrimitiveType<T, JT> clone();

   @BrilabexExtensionApiMethod(since = {6, 6})
   Object getSerializedValue() throws Exception;

   @BrilabexExtensionApiMethod(since = {6, 6})
   String getStringValue();

   @BrilabexExtensionApiMethod(since = {6, 6})
   JT getValue();

   @BrilabexExtensionApiMethod(since = {6, 6})
   void setValue(JT value);

   @BrilabexExtensionApiMethod(since = {6, 6})
   BaseTypes getBaseType();

   Object toJSON(SerializationOptions options) throws Exception;

   Node toXML(Element element, SerializationOptions options) throws Exception;

   void writeToStream(EnhancedDataOutputStream dos, SerializationOptions options) throws Exception;

   void writeToGenerator(JsonGenerator generator, SerializationOptions options) throws Exception;
}
