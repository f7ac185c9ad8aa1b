/*
 * Wraps a Location struct carrying latitude, longitude and elevation as a primitive of base type
 * LOCATION. convertFromObject accepts text, a Location, a JSONObject, a Map or an XML Document,
 * and hands the parsing to Location's factory methods. Location.toString supplies the text used by
 * getSerializedValue, getStringValue and toXML, while toJSON returns Location.toMap. The binary
 * format and generator output are defined by Location.writeToStream and a fixed three-field
 * object. equals and hashCode defer to Location, with two null values counting as equal.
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
import com.brilabex.types.primitives.structs.Location;

import java.util.Map;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

@BrilabexExtensionApiClass(since = {6, 6}, canInstantiate=true)
public final class LocationPrimitive implements IPrimitiveType<LocationPrimitive,Location>, Cloneable {
    // Becomes null through the constructor or setValue. getStringValue, getSerializedValue, clone,
    // equals and hashCode handle null, while toString, toJSON, compareTo, compare, writeToStream
    // and writeToGenerator dereference it.
    private Location _location;
    
    /*
     * Constructor
     */
    @BrilabexExtensionApiMethod(since = {6, 6})
    public LocationPrimitive() {
        _location = new Location();
    }
    
    /*
     * Constructor with value
     * @param location The location to set
     */
    @BrilabexExtensionApiMethod(since = {6, 6})
    public LocationPrimitive(Location location) {
        // Keeps the caller's Location by reference, with no copy.
        _location = location;
    }
    
    /*
     * Constructor with value
     * @param latitude The latitude to set
     * @param longitude The longitude to set
     * @param elevation The elevation to set
     */
    @BrilabexExtensionApiMethod(since = {6, 6})
    public LocationPrimitive(Double latitude, Double longitude, Double elevation) {
        // Each coordinate goes in through its setter on a fresh Location.
        _location = new Location();
        _location.setLatitude(latitude);
        _location.setLongitude(longitude);
        _location.setElevation(elevation);
    }
    
    /*
     * Constructor with value; units, heading and speed are ignored
     * @param latitude The latitude to set
     * @param longitude The longitude to set
     * @param elevation The elevation to set
     * @param units Ignored
     * @param heading Ignored
     * @param speed Ignored
     */
    @Deprecated
    public LocationPrimitive(Double latitude, Double longitude, Double elevation, String units, Double heading, Double speed) {
        this(latitude, longitude, elevation);
    }
    
    /*
     * Gets the base type for the primitive
     */
    @Override
    @BrilabexExtensionApiMethod(since = {6, 6})
    public BaseTypes getBaseType() {
        return BaseTypes.LOCATION;
    }
    
    /*
     * Gets the serialized value
     */
    @Override
    @BrilabexExtensionApiMethod(since = {6, 6})
    public Object getSerializedValue() {
        // Null maps to null here rather than to text.
        return (this._location != null) ? this._location.toString() : null;
    }
    
    /*
     * Gets the value
     */
    @Override
    @BrilabexExtensionApiMethod(since = {6, 6})
    public Location getValue() {
        return _location;
    }

    /*
     * Compares two values
     */
    @Override
    @BrilabexExtensionApiMethod(since = {6, 6})
    public int compareTo(Object value) {
        // The argument must be a raw Location, not a LocationPrimitive.
        return (getValue().compareTo((Location) value));
    }
    
    /*
     * Compares two values
     */
    @Override
    @BrilabexExtensionApiMethod(since = {6, 6})
    public int compare(LocationPrimitive v1, LocationPrimitive v2) {
        return (v1.getValue().compareTo(v2.getValue()));
    }

    /*
     * Convert to string
     */
    @Override
    @BrilabexExtensionApiMethod(since = {6, 6})
    public String toString() {
        // Unlike getStringValue, there is no null check here.
        return this._location.toString();
    }

    /*
     * Clones the object
     */
    @Override
    @BrilabexExtensionApiMethod(since = {6, 6})
    public LocationPrimitive clone() {
        // Only latitude, longitude and elevation are copied into a new Location, so the clone does
        // not share the struct. A null location stays null.
        return (this._location != null) ? new LocationPrimitive(this._location.getLatitude(), this._location.getLongitude(), this._location.getElevation()) : new LocationPrimitive(null);
    }
    
    /*
     * Converts from an object
     * @param data The object to convert
     */
    @BrilabexExtensionApiMethod(since = {6, 6})
    public static LocationPrimitive convertFromObject(Object data) throws Exception {
        return convertFromObject(data, new SerializationOptions());
    }

    public static LocationPrimitive convertFromObject(Object data, SerializationOptions options) throws Exception {
        if(data instanceof String) {
            // Text is parsed by Location.fromString, the same parser convertFromXML uses.
            return new LocationPrimitive(Location.fromString((String)data));
        }
        // Location
        else if(data instanceof Location) {
            // The given Location is shared, not copied.
            return new LocationPrimitive((Location) data);
        }
        // JSONObject
        else if (data instanceof JSONObject) {
            JSONObject props = (JSONObject) data;
            Location location = Location.fromJSON(props);
            return new LocationPrimitive(location);
        }
        // Map
        else if(data instanceof Map) {
            Map<?, ?> props = (Map<?, ?>) data;
            Location location = Location.fromMap(props);
            return new LocationPrimitive(location);
        }
        // Deserialization
        else if (data instanceof Document) { 
            return convertFromXML(((Document)data).getDocumentElement(), options);
        }
        else {
            BaseTypes.generateConversionException(data, BaseTypes.LOCATION);
        }
        // Null data, or a type that matches no branch, falls through to
        // generateConversionException; null is returned only if that call returns normally.
        return null;
    }

    /*
     * Gets the string value
     */
    @Override
    @BrilabexExtensionApiMethod(since = {6, 6})
    public String getStringValue() {
        return (_location != null) ? _location.toString() : null;
    }
    
    /*
     * Converts from XML
     */
    public static LocationPrimitive convertFromXML(Element content, SerializationOptions options) {
        // The element's node text is handed to Location.fromString, so the text form is the one
        // toXML writes.
        return new LocationPrimitive(Location.fromString(XMLUtilities.getNodeValue(content)));
    }
    
    /*
     * Sets the value
     */
    @Override
    @BrilabexExtensionApiMethod(since = {6, 6})
    public void setValue(Location value) {
        // Like the constructor, this stores the reference without copying it.
        _location = value;
    } 

    public static LocationPrimitive readFromStream(EnhancedDataInputStream dis, SerializationOptions options) throws Exception {
        // Location.readFromStream is the counterpart of Location.writeToStream, which
        // writeToStream uses.
        return new LocationPrimitive(Location.readFromStream(dis));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        else if (!(obj instanceof LocationPrimitive)) {
            return false;
        }

        LocationPrimitive that = (LocationPrimitive) obj;
        // Two null locations are equal; otherwise Location.equals decides.
        return (this._location == null && that._location == null) || (this._location != null && this._location.equals(that._location));
    }

    @Override
    public int hashCode() {
        if (_location == null) {
            // 0 for null keeps hashCode consistent with equals treating two nulls as equal.
            return 0;
        }
        return _location.hashCode();
    }

    @Override
    public final Object toJSON(SerializationOptions options) throws Exception {
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
        // Returns Location's map form, not the text form that getSerializedValue returns.
        return _location.toMap();
    }

    @Override
    public final Node toXML(Element element, SerializationOptions options) throws Exception {
        ArgumentValidator.validateNotNull(element, "Argument [element] can not be null.");
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
        // Writes the same text that convertFromXML parses back with Location.fromString.
        return element.getOwnerDocument().createTextNode(getStringValue());
    }

    @Override
    public final void writeToStream(EnhancedDataOutputStream dos, SerializationOptions options) throws Exception {
        ArgumentValidator.validateNotNull(dos, "Argument [dos] can not be null.");
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
        // The byte layout is defined entirely by Location.writeToStream.
        getValue().writeToStream(dos);
    }

    @Override
    public final void writeToGenerator(JsonGenerator generator, SerializationOptions options) throws Exception {
        ArgumentValidator.validateNotNull(generator, "Argument [generator] can not be null.");
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
        // Each coordinate is unboxed with doubleValue and written as a JSON number.
        Location location = getValue();
        // Always writes exactly these three fields; Location keeps none of them null.
        generator.writeStartObject();
        generator.writeFieldName("latitude");
        generator.writeNumber(location.getLatitude().doubleValue());
        generator.writeFieldName("longitude");
        generator.writeNumber(location.getLongitude().doubleValue());
        generator.writeFieldName("elevation");
        generator.writeNumber(location.getElevation().doubleValue());
        generator.writeEndObject();
    }
}
