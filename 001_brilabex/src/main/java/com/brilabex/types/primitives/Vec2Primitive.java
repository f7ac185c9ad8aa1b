/*
 * Wraps a two-component Vec2 as a primitive value and converts it to and from strings, JSON
 * objects, hash maps, DOM XML, binary streams and JSON generator output. The convertFromObject,
 * convertFromXML and readFromStream factories build instances, while toJSON, toXML, writeToStream
 * and writeToGenerator write them out. Vec2 itself owns the string, map and binary formats, and
 * this class only routes to them. A Vec2 passed in or returned is shared, not copied.
 */
package com.brilabex.types.primitives;

import com.fasterxml.jackson.core.JsonGenerator;
import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.primitives.structs.Vec2;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

@BrilabexExtensionApiClass(
  since = {7, 1},
  canInstantiate = true
)
public class Vec2Primitive implements IPrimitiveType<Vec2Primitive, Vec2>, Cloneable {

  // Can be null through the Vec2 constructor or setValue; the string, equality, hash and clone
  // methods allow for that.
  private Vec2 _vec2;

  @BrilabexExtensionApiMethod(since = {7, 1})
  public Vec2Primitive() {
    this._vec2 = new Vec2();
  }

  @BrilabexExtensionApiMethod(since = {7, 1})
  public Vec2Primitive(Vec2 vec2) {
    // Stores the reference as given, without copying, and null is accepted.
    this._vec2 = vec2;
  }

  @BrilabexExtensionApiMethod(since = {7, 1})
  public Vec2Primitive(double x, double y) {
    this._vec2 = new Vec2(x, y);
  }

  @Override
  @BrilabexExtensionApiMethod(since = {7, 1})
  public BaseTypes getBaseType() {
    return BaseTypes.VEC2;
  }

  @Override
  @BrilabexExtensionApiMethod(since = {7, 1})
  public Object getSerializedValue() {
    // The serialized form is the string form from Vec2.toString, or null for an absent vector.
    return getStringValue();
  }

  @Override
  @BrilabexExtensionApiMethod(since = {7, 1})
  public Vec2 getValue() {
    return _vec2;
  }

  @Override
  @BrilabexExtensionApiMethod(since = {7, 1})
  public int compareTo(Object value) {
    // The argument must be a raw Vec2, not a Vec2Primitive; the ordering is defined by
    // Vec2.compareTo.
    return this.getValue().compareTo((Vec2) value);
  }

  @Override
  @BrilabexExtensionApiMethod(since = {7, 1})
  public int compare(Vec2Primitive v1, Vec2Primitive v2) {
    return v1.getValue().compareTo(v2.getValue());
  }

  @Override
  @BrilabexExtensionApiMethod(since = {7, 1})
  public String toString() {
    // Gives the same text as getStringValue when a vector is present, but needs the vector to be
    // non-null.
    return _vec2.toString();
  }

  /**
   * @return A clone of this data object, its private members and their values.
   */
  @Override
  @BrilabexExtensionApiMethod(since = {7, 1})
  public Vec2Primitive clone() {
    if (_vec2 != null) {
      // Copies the two components into a new Vec2 so the clone shares no Vec2 with the original; a
      // null vector stays null in the clone.
      return new Vec2Primitive(_vec2.getX(), _vec2.getY());
    } else {
      return new Vec2Primitive(null);
    }
  }


  /**
   * Creates the Vec2Primitive from the following incoming data types:
   * <ul>
   * <li>String</li>
   * <li>{@link Vec2}</li>
   * <li>{@link JSONObject}</li>
   * <li>Map</li>
   * <li>{@link Document}</li>
   * </ul>
   *
   * @param data An object of one of the supported incoming data types
   *
   * @return The Vec2Primitive based on the incoming data
   *
   * @throws Exception When the incoming data type is not supported
   */
  @BrilabexExtensionApiMethod(since = {7, 1})
  public static Vec2Primitive convertFromObject(Object data) throws Exception {
    return convertFromObject(data, new SerializationOptions());
  }


  /**
   * Creates the Vec2Primitive from the following incoming data types:
   * <ul>
   * <li>String</li>
   * <li>{@link Vec2}</li>
   * <li>{@link JSONObject}</li>
   * <li>Map</li>
   * <li>{@link Document}</li>
   * </ul>
   *
   * @param data An object of one of the supported incoming data types
   * @param options Controls how to extract or create the Vec2Primitive
   *
   * @return The Vec2Primitive based on the incoming data
   *
   * @throws Exception When the incoming data type is not supported
   */
  public static Vec2Primitive convertFromObject(Object data, SerializationOptions options) throws Exception {
    // String is tried first and parsed by Vec2.fromString, the same parser that convertFromXML
    // uses for element text.
    if (data instanceof String) {
      return new Vec2Primitive(Vec2.fromString((String) data));
    }
    else if (data instanceof Vec2) {
      return new Vec2Primitive((Vec2) data);
    }
    else if (data instanceof JSONObject) {
      return new Vec2Primitive(Vec2.fromJSON((JSONObject) data));
    }
    else if (data instanceof HashMap) {
      // The unchecked cast assumes string keys. Only HashMap instances match here, so other Map
      // implementations fall through to the conversion exception.
      return new Vec2Primitive(Vec2.fromMap((Map<String, Object>) data));
    }
    else if (data instanceof Document) {
      // A DOM document is read from the text of its root element.
      return convertFromXML(((Document) data).getDocumentElement(), options);
    }

    // Unsupported types and null end here; the null below is returned only if this call returns
    // normally.
    BaseTypes.generateConversionException(data, BaseTypes.VEC2);

    return null;
  }

  @Override
  @BrilabexExtensionApiMethod(since = {7, 1})
  public String getStringValue() {
    return _vec2 != null ? _vec2.toString() : null;
  }

  public static Vec2Primitive convertFromXML(Element content, SerializationOptions options) {
    // Reverses toXML by parsing the element's text content back into a Vec2; options plays no
    // part.
    return new Vec2Primitive(Vec2.fromString(XMLUtilities.getNodeValue(content)));
  }

  @Override
  @BrilabexExtensionApiMethod(since = {7, 1})
  public void setValue(Vec2 value) {
    this._vec2 = value;
  }

  public static Vec2Primitive readFromStream(EnhancedDataInputStream dis,
                                             SerializationOptions options) throws IOException {
    // Vec2 owns the binary layout, and writeToStream calls the matching Vec2.writeToStream, so the
    // two must stay in step.
    return new Vec2Primitive(Vec2.readFromStream(dis));
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }

    if (obj instanceof Vec2Primitive) {
      Vec2Primitive that = (Vec2Primitive) obj;
      // Two null vectors are equal; otherwise Vec2.equals decides.
      return (this._vec2 == null && that._vec2 == null) ||
          (this._vec2 != null && this._vec2.equals(that._vec2));
    }

    return false;
  }

  @Override
  public int hashCode() {
    if (_vec2 == null) {
      // A fixed hash for a null vector keeps hashCode consistent with equals, which treats two
      // nulls as equal.
      return Integer.MIN_VALUE;
    } else {
      return _vec2.hashCode();
    }
  }

  @Override
  public final Object toJSON(SerializationOptions options) throws Exception {
    ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
    // Returns Vec2's map form rather than a JSONObject, which needs a present vector; options is
    // only validated.
    return _vec2.toMap();
  }

  @Override
  public final Node toXML(Element element,
                          SerializationOptions options) throws Exception {
    ArgumentValidator.validateNotNull(element, "Argument [element] can not be null.");
    ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
    // Emits the string form as a text node, which convertFromXML parses back.
    return element.getOwnerDocument().createTextNode(getStringValue());
  }

  @Override
  public final void writeToStream(EnhancedDataOutputStream dos,
                                  SerializationOptions options) throws Exception {
    ArgumentValidator.validateNotNull(dos, "Argument [dos] can not be null.");
    ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

    // Needs a non-null vector, since Vec2 writes its own components to the stream.
    this.getValue().writeToStream(dos);
  }

  @Override
  public final void writeToGenerator(JsonGenerator generator,
                                     SerializationOptions options) throws Exception {
    ArgumentValidator.validateNotNull(generator, "Argument [generator] can not be null.");
    ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

    Vec2 value = this.getValue();

    // Produces {"x": number, "y": number} from the vector's components; unlike toJSON, which
    // defers to Vec2.toMap, the field names are fixed here, and the vector must be non-null.
    generator.writeStartObject();
    generator.writeFieldName("x");
    generator.writeNumber(value.getX());
    generator.writeFieldName("y");
    generator.writeNumber(value.getY());
    generator.writeEndObject();
  }

}
