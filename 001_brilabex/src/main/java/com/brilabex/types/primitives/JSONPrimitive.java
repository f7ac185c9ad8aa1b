/*
 * Wraps an org.json JSONObject, empty by default, as a primitive of base type JSON.
 * convertFromObject builds one from a JSONObject, JSONArray, InfoTable (first row only),
 * ValueCollection, string-keyed Map, JSON text or XML Document. getStringValue is the text form
 * behind getSerializedValue and the binary stream; toXML writes its own JSON text in CDATA, and
 * toJSON hands out the object itself. equals compares Jackson trees and caches them in _node,
 * which setValue clears. compare builds fresh trees on every call, and hashCode hashes the
 * org.json text.
 */
package com.brilabex.types.primitives;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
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
import com.brilabex.types.collections.ValueCollection;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

@BrilabexExtensionApiClass(since = {6, 6}, canInstantiate=true)
public final class JSONPrimitive implements IPrimitiveType<JSONPrimitive,JSONObject>, Cloneable {
    // A single static mapper, used only by equals to parse JSON text into trees.
    private final static ObjectMapper MAPPER = new ObjectMapper();

    // Becomes null through the constructor or setValue; every accessor checks for null before
    // writing text.
    private JSONObject _values = JSONUtilities.createJSON();
    // Jackson tree of _values, filled lazily by equals and reused on later calls. Only setValue
    // clears it, so it must be reset whenever _values is replaced.
    private JsonNode _node = null;
    
    /*
     * Constructor
     */
    @BrilabexExtensionApiMethod(since = {6, 6})
    public JSONPrimitive() {
    }
    
    /*
     * Constructor with value
     * @param values The value to set
     */
    @BrilabexExtensionApiMethod(since = {6, 6})
    public JSONPrimitive(JSONObject values) {
        // Stores the caller's object by reference, so the caller's later changes show through.
        _values = values;
    }
    
    /*
     * Gets the base type
     */
    @Override
    @BrilabexExtensionApiMethod(since = {6, 6})
    public BaseTypes getBaseType() {
        return BaseTypes.JSON;
    }
    
    /*
     * Gets the value
     */
    @Override
    @BrilabexExtensionApiMethod(since = {6, 6})
    public JSONObject getValue() {
        return _values;
    }

    /*
     * Sets the value
     */
    @Override
    @BrilabexExtensionApiMethod(since = {6, 6})
    public void setValue(JSONObject value) {
        _values = value;
        // Drops the cached tree so that equals does not compare against the previous value.
        _node = null;
    }

    /*
     * Compares two values
     */
    @Override
    @BrilabexExtensionApiMethod(since = {6, 6})
    public int compareTo(Object value) {
        // The argument must be a raw JSONObject, not a JSONPrimitive.
        return compare(getValue(), (JSONObject) value);
    }
    
    /*
     * Compares two values
     */
    @Override
    @BrilabexExtensionApiMethod(since = {6, 6})
    public int compare(JSONPrimitive v1, JSONPrimitive v2) {
        return compare(v1.getValue(), v2.getValue());
    }
    
    /*
     * Compares two JSON objects
     */
    @BrilabexExtensionApiMethod(since = {6, 6})
    public int compare(JSONObject v1, JSONObject v2) {
        // Returns only 0 or -1, which signals equality rather than an order. Both null, or equal
        // trees, give 0. Anything else, including exactly one null on either side, gives -1.
        int result = -1;
        if (v1 == null || v2 == null) {
            if (v1 == null && v2 == null) {
                result = 0;
            }
        } else {
            // Both sides are turned into Jackson trees and compared as trees rather than as text.
            JsonNode tree1 = JSONUtilities.convertJSONObject(v1);
            JsonNode tree2 = JSONUtilities.convertJSONObject(v2);
            if (tree1.equals(tree2)) {
                result = 0;
            }
        }
        return result;
    }
    
    /*
     * Converts from an object
     * @param data
     */
    @Deprecated
    @BrilabexExtensionApiMethod(since = {6, 6})
    public static JSONPrimitive convertFromObject(Object data) throws Exception {
        return convertFromObject(data, new SerializationOptions());
    }

    /**
     * Converts from an object
     * @param data Object to convert
     * @param options Serialization options
     */
    public static JSONPrimitive convertFromObject(Object data, SerializationOptions options) throws Exception {
        if (data instanceof JSONObject)
            return new JSONPrimitive((JSONObject) data);
        else if (data instanceof JSONArray) {
            // An array is not stored as it is; JSONUtilities wraps it into a JSONObject first.
            return new JSONPrimitive(JSONUtilities.wrapJSONArray((JSONArray) data));
        } else if (data instanceof InfoTable) {
            InfoTable it = (InfoTable) data;
            JSONObject jsonObject = JSONUtilities.createJSON();
            // Only row 0 is converted, typed by the table's data shape. A table with no rows
            // yields an empty object.
            if (it.getRowCount().intValue() > 0) {
                ValueCollection values = it.getRow(0);
                jsonObject = values.toJSONTyped(it.getDataShape(), options);
            }
            return new JSONPrimitive(jsonObject);
        } else if (data instanceof ValueCollection) {
            JSONObject jsonObject = JSONUtilities.createJSON();
            ValueCollection valueCollection = (ValueCollection) data;
            // Keys that are not Strings are skipped; each value is rendered by
            // ValueCollection.toJSON for its key.
            for (Object key : valueCollection.keySet()) {
                if (key instanceof String) {
                    jsonObject.put((String) key, valueCollection.toJSON((String) key, options));
                }
            }
            return new JSONPrimitive(jsonObject);
        } else if (data instanceof Map) {
            JSONObject jsonObject = JSONUtilities.createJSON();
            Map<?, ?> map = (Map<?, ?>) data;
            for (Object key : map.keySet()) {
                if (key instanceof String) {
                    // Map values go into the object unconverted. org.json's put with a null value
                    // removes the key, so null entries are dropped.
                    jsonObject.put((String) key, map.get(key));
                }
            }
            return new JSONPrimitive(jsonObject);
        } else if (data instanceof String) {
            // Null cannot reach this branch, but an empty string yields an empty object instead of
            // a parse error.
            if (StringUtilities.isNullOrEmpty((String) data)) {
                return new JSONPrimitive();
            } else {
                return new JSONPrimitive(JSONUtilities.readJSON((String) data));
            }
        } else if (data instanceof Document) { // Deserialization
            return convertFromXML(((Document) data).getDocumentElement(), options);
        } else
            BaseTypes.generateConversionException(data, BaseTypes.JSON);
        // Null data, or a type that matches no branch, falls through to
        // generateConversionException; null is returned only if that call returns normally.
        return null;
    }
    
    /*
     * Clones the object
     */
    @Override
    @BrilabexExtensionApiMethod(since = {6, 6})
    public JSONPrimitive clone() {
        try {
            // The deep copy shares no nested object or array with the original, and a null value
            // stays null.
            return new JSONPrimitive((_values != null) ? JSONPrimitive.deepClone(_values) : null);
        } catch (JSONException e) {
            // If cloning fails, the instance itself is returned, so the result may not be
            // independent of the original.
            return this;
        }
    }
    
    /*
     * Converts from XML
     */
    public static JSONPrimitive convertFromXML(Element content, SerializationOptions options) throws Exception {
        // Reads the text of the json element that toXML produces. Missing or empty content yields
        // an empty object.
        String jsonContent = XMLUtilities.getElementValueByTagName(content, "json");
        if (StringUtilities.isNonEmpty(jsonContent))
            return new JSONPrimitive(JSONUtilities.readJSON(jsonContent));
        return new JSONPrimitive();
    }
    
    /*
     * Gets the string value
     */
    @Override
    @BrilabexExtensionApiMethod(since = {6, 6})
    public String getStringValue() {
        try {
            // A null value and a write failure both render as "{}", the same text as an empty
            // object.
            return (_values != null) ? JSONUtilities.writeJSON(_values) : "{}";
        }
        catch (Exception e) {
            return "{}";
        }
    }
    
    /*
     * Converts to string
     */
    @Override
    public String toString() {
        // Unlike getStringValue, this uses org.json's own rendering and marks null explicitly.
        return (_values == null) ? "[JSON: null]" : _values.toString();
    }
    
    /*
     * Gets the serialized value
     */
    @Override
    @BrilabexExtensionApiMethod(since = {6, 6})
    public Object getSerializedValue() {
        // The serialized form is text, whereas toJSON returns the object itself.
        return getStringValue();
    }
    
    public static JSONPrimitive readFromStream(EnhancedDataInputStream dis, SerializationOptions options) throws Exception {
        // Counterpart of writeToStream, which writes getStringValue as UTF-8; a null value
        // therefore reads back as an empty object.
        return new JSONPrimitive(JSONUtilities.readJSON(dis.readUTF8()));
    }

    /*
     * Deep clones a JSON Object
     */
    public static JSONObject deepClone(JSONObject jsonObject) throws JSONException {
        return (JSONObject)deepJsonClone(jsonObject);
    }
    
    /*
     * Deep clones a JSON Object
     * Recursively clones JSONObjects, JSONArrays inside a JSONObject
     */
    private static Object deepJsonClone(Object object) throws JSONException {
        // Objects and arrays are rebuilt level by level. Any other value, such as a string,
        // number, boolean or JSONObject.NULL, is returned and shared by reference.
        if (object instanceof JSONObject) {
            JSONObject origJsonObject = (JSONObject)object;
            JSONObject newJsonObject = new JSONObject();
            Iterator<String> keys = origJsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = origJsonObject.opt(key);
                // org.json's put with null would drop the key, so a null value is stored as
                // JSONObject.NULL to keep the key in the copy.
                newJsonObject.put(key, value != null ? deepJsonClone(value) : JSONObject.NULL);
            }
            return newJsonObject;
        } else if (object instanceof JSONArray) {
            JSONArray origJsonArray = (JSONArray)object;
            JSONArray newJsonArray = new JSONArray();
            int length = origJsonArray.length();
            for (int ii = 0; ii < length; ii++) {
                // opt returns null for an index with no value, and that null is appended to the
                // copy as it is.
                newJsonArray.put(deepJsonClone(origJsonArray.opt(ii)));
            }
            return newJsonArray;
        } else {
            return object;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        else if (obj instanceof JSONPrimitive) {
            JSONPrimitive that = (JSONPrimitive) obj;

            // Both null counts as equal; exactly one null counts as unequal.
            if (this._values == null && that._values == null) {
                return true;
            }
            else if ((this._values == null && that._values != null) || 
                        (this._values != null && that._values == null)) {
                return false;
            }
            else {
                try {
                    // Each side's tree is parsed from its org.json text once and cached, so equals
                    // also fills the other instance's cache.
                    if (this._node == null) {
                        this._node = MAPPER.readTree(this._values.toString());
                    }
                    if (that._node == null) {
                        that._node = MAPPER.readTree(that._values.toString());
                    }
                }
                catch (Exception e) {
                    // A parse failure is wrapped because equals cannot throw checked exceptions.
                    throw new RuntimeException(e);
                }
                
                return this._node.equals(that._node);
            }
        }
        else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        if (_values == null) {
            return 0;
        } 
        // The hash is taken from org.json's text of the object, not from the Jackson tree that
        // equals compares.
        return _values.toString().hashCode();
    }

    @Override
    public final Object toJSON(SerializationOptions options) throws Exception {
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
        // Returns the live object, not a copy.
        return _values;
    }

    @Override
    public final Node toXML(Element element, SerializationOptions options) throws Exception {
        ArgumentValidator.validateNotNull(element, "Argument [element] can not be null.");
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
        // The new json element is returned without being appended to the given element; the caller
        // attaches it. The given element only supplies the owner document.
        Element eObject = element.getOwnerDocument().createElement("json");
        try {
            // CDATA lets braces, quotes and angle brackets in the JSON pass through unescaped.
            CDATASection content = element.getOwnerDocument().createCDATASection(JSONUtilities.writeJSON(getValue()));
            eObject.appendChild(content);
        }
        // If the value can't be written, the element is left empty.
        catch (Exception e) {
        }
        return eObject;
    }

    @Override
    public final void writeToStream(EnhancedDataOutputStream dos, SerializationOptions options) throws Exception {
        ArgumentValidator.validateNotNull(dos, "Argument [dos] can not be null.");
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
        // Written as UTF-8 text so that readFromStream can parse it back with readJSON.
        dos.writeUTF8(getStringValue());
    }

    @Override
    public final void writeToGenerator(JsonGenerator generator, SerializationOptions options) throws Exception {
        ArgumentValidator.validateNotNull(generator, "Argument [generator] can not be null.");
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
        JSONUtilities.writeJSONObjectToGenerator(getValue(), generator, options);
    }
}
