/*
 * Wraps a mutable Timespan (a start and end DateTime plus a period string) as a primitive value
 * and converts it to and from strings, maps, JSON objects, DOM XML and binary streams. The
 * convertFromObject, convertFromXML and readFromStream factories build instances, while toJSON,
 * toXML, writeToStream and writeToGenerator write them out, so each reader has to stay in step
 * with its matching writer. The start, end and period accessors change the wrapped Timespan in
 * place, so any caller holding the object returned by getValue sees those changes.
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
import com.brilabex.types.primitives.structs.Timespan;

import java.util.Map;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

@BrilabexExtensionApiClass(
		  since = {6, 6},
		  canInstantiate = true
		)
public final class TimespanPrimitive implements IPrimitiveType<TimespanPrimitive, Timespan>, Cloneable {
	// The wrapped value; it can be null when passed through the constructor or setValue, and
	// clone, getStringValue, equals and hashCode all allow for that.
	private Timespan _timespan;
	
	@BrilabexExtensionApiMethod(since = {6, 6})
	public TimespanPrimitive() {
		this._timespan = new Timespan();
	}
	
	@BrilabexExtensionApiMethod(since = {6, 6})
	public TimespanPrimitive(Timespan timespan) {
		// Keeps the given reference without copying, so the caller and this primitive share one
		// Timespan.
		this._timespan = timespan;
	}
	
	@Override
    @BrilabexExtensionApiMethod(since = {6, 6})
	public Timespan getValue() {
		return this._timespan;
	}

	@Override
    @BrilabexExtensionApiMethod(since = {6, 6})
	public BaseTypes getBaseType() {
		return BaseTypes.TIMESPAN;
	}

	@Override
    @BrilabexExtensionApiMethod(since = {6, 6})
	public void setValue(Timespan value) {
		this._timespan = value;
	}

	// The serialized form is the string form, so a null timespan serializes as null.
	@Override
    @BrilabexExtensionApiMethod(since = {6, 6})
	public Object getSerializedValue() {
		return this.getStringValue();
	}

    // These accessors delegate to the wrapped Timespan, which must be non-null; the setters mutate
    // that shared object rather than replacing it.
    @BrilabexExtensionApiMethod(since = {6, 6})
    public DateTime getStart() {
        return this._timespan.getStart();
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public void setStart(DateTime value) {
        this._timespan.setStart(value);
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public DateTime getEnd() {
        return this._timespan.getEnd();
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public void setEnd(DateTime value) {
        this._timespan.setEnd(value);
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public String getPeriod() {
        return this._timespan.getPeriod();
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public void setPeriod(String value) {
        this._timespan.setPeriod(value);
    }

	// Expects the argument to be a raw Timespan, not a TimespanPrimitive, because the cast fails
	// otherwise; the ordering is whatever Timespan.compareTo defines.
	@Override
    @BrilabexExtensionApiMethod(since = {6, 6})
	public int compareTo(Object value) {
		return this.getValue().compareTo((Timespan)value);
	}

	@Override
    @BrilabexExtensionApiMethod(since = {6, 6})
	public int compare(TimespanPrimitive v1, TimespanPrimitive v2) {
		return v1.getValue().compareTo(v2.getValue());
	}
	
	@BrilabexExtensionApiMethod(since = {6, 6})
	 public static TimespanPrimitive convertFromObject(Object data) throws Exception
	{
		return convertFromObject(data, new SerializationOptions());
	}
	
	//Object types supported: Timespan, String, Map, JSONObject, DOM Document
	    public static TimespanPrimitive convertFromObject(Object data, SerializationOptions options) throws Exception
	{
		//Easiest thing to do first
		if(data instanceof Timespan) {
			// Checked first because a Timespan needs no parsing; it is wrapped by reference, not
			// copied.
			return new TimespanPrimitive((Timespan)data);
		}
		
		if(data instanceof String) {
			return new TimespanPrimitive(Timespan.fromString((String)data));
		}
		
		// The cast is unchecked, so the key types are not verified here before Timespan.fromMap
		// reads the map.
		if((data instanceof Map)) {
			@SuppressWarnings("unchecked")
	        Map<String,Object> props = (Map<String,Object>)data;
			
			Timespan timespan = (Timespan.fromMap(props));
			return new TimespanPrimitive(timespan);
		}
		
		if(data instanceof JSONObject) {
	        JSONObject props = (JSONObject)data;
	        Timespan timespan = (Timespan.fromJSON(props));
			return new TimespanPrimitive(timespan);
		}
		
		// A whole DOM document is handled by reading the text of its root element through
		// convertFromXML.
		if(data instanceof Document)
			return convertFromXML(((Document)data).getDocumentElement(), options);

		
		// Unsupported types, including null (which fails every instanceof test above), raise the
		// conversion error here; the null below is returned only if that call returns normally.
		BaseTypes.generateConversionException(data, BaseTypes.TIMESPAN);
		
		return null;
	}

	@Override
    @BrilabexExtensionApiMethod(since = {6, 6})
	public TimespanPrimitive clone() {
		// Copies start, end and period into a fresh Timespan so that the clone's setters leave the
		// original untouched; the Joda DateTime values are immutable and can be shared.
		return new TimespanPrimitive(this._timespan != null ? new Timespan(this.getStart(), this.getEnd(), this.getPeriod()) : null);
	}

	//Convert from an XML Element
	@SuppressWarnings("unused")
	public static TimespanPrimitive convertFromXML(Element content, SerializationOptions options)
	{
		// Reads the element's text content and parses it with Timespan.fromString, which reverses
		// toXML, since toXML writes getStringValue as a text node.
		return new TimespanPrimitive(Timespan.fromString(XMLUtilities.getNodeValue(content)));
	}

	@Override
    @BrilabexExtensionApiMethod(since = {6, 6})
	public String getStringValue() {
		return this._timespan != null ? this._timespan.toString() : null;
	}

	//Stream-based deserialize
	@SuppressWarnings("unused")
	public static TimespanPrimitive readFromStream(EnhancedDataInputStream dis, SerializationOptions options) throws Exception
	{
		// Starts from an empty Timespan so that a start or end read as -1 stays unset. The layout
		// is start millis, end millis (each -1 when absent) and then the period as UTF-8, matching
		// writeToStream; for example a stored start of 1000 reads back as new DateTime(1000).
		Timespan timespan = new Timespan();
		
		long start = dis.readLong();
		
		if(start != -1) {
			timespan.setStart(new DateTime(start));
		}
		
		long end = dis.readLong();
		
		if(end != -1) {
			timespan.setEnd(new DateTime(end));
		}
		
		timespan.setPeriod(dis.readUTF8());
		
		return new TimespanPrimitive(timespan);
	}
	
	
	//Java methods
	@Override
	public boolean equals(Object obj) {
		if(this == obj) {
			return true;
		}
		
		if(obj instanceof TimespanPrimitive) {
			TimespanPrimitive that = (TimespanPrimitive)obj;
			
			// Two null timespans count as equal; otherwise Timespan.equals decides.
			return (this._timespan == null && that._timespan == null) || (this._timespan != null && this._timespan.equals(that._timespan));
		}
		
		return false;
	}

	@Override
	public int hashCode() {
		if(this._timespan == null) {
			// A fixed hash for a null timespan keeps hashCode consistent with equals, which treats
			// two nulls as equal.
			return Integer.MIN_VALUE;
		}
		else {
			return this._timespan.hashCode();
		}
	}

	@Override
	public final Object toJSON(SerializationOptions options) throws Exception {
        ArgumentValidator.validateNotNull(options,
                "Argument [options] can not be null.");

        // Returns the Timespan's map form, which needs a non-null wrapped timespan; options is
        // only validated, not used.
        return this._timespan.toMap();	    
	}

	@Override
	public final Node toXML(Element element, SerializationOptions options) throws Exception {
        ArgumentValidator.validateNotNull(element, "Argument [element] can not be null.");
        ArgumentValidator.validateNotNull(options,
                "Argument [options] can not be null.");
		// Writes the string form as a single text node, which convertFromXML reads back.
		return element.getOwnerDocument().createTextNode(this.getStringValue());
	}

	@Override
	public final void writeToStream(EnhancedDataOutputStream dos, SerializationOptions options) throws Exception {
        ArgumentValidator.validateNotNull(dos, "Argument [dos] can not be null.");
        ArgumentValidator.validateNotNull(options,
            "Argument [options] can not be null.");

        Timespan timespan = this.getValue();
        
        DateTime startDateTime = timespan.getStart();
        // An absent start or end is encoded as -1 milliseconds, and readFromStream maps -1 back to
        // unset. For example, a null start and an end at 5000 ms write -1, 5000 and then the
        // period.
        long startMillis = startDateTime != null ? startDateTime.getMillis() : -1;
        
        DateTime endDateTime = timespan.getEnd();
        long endMillis = endDateTime != null ? endDateTime.getMillis() : -1;
        
       dos.writeLong(startMillis);
       dos.writeLong(endMillis);
       dos.writeUTF8(timespan.getPeriod());
	}

	@Override
	public final void writeToGenerator(JsonGenerator generator,
			SerializationOptions options) throws Exception {
        ArgumentValidator.validateNotNull(generator, "Argument [generator] can not be null.");
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
        
        Timespan timespan = this.getValue();
		generator.writeStartObject();
        // Produces {"start": millis, "end": millis, "period": text}, leaving out start or end when
        // unset instead of writing -1 as the binary form does; the period is always written.
        if(timespan.getStart() != null) {
        	generator.writeFieldName("start");
        	generator.writeNumber(_timespan.getStart().getMillis());
        }
        
        if(timespan.getEnd() != null) {
        	generator.writeFieldName("end");
        	generator.writeNumber(_timespan.getEnd().getMillis());
        }
        
        generator.writeFieldName("period");
        generator.writeString(timespan.getPeriod());
        
		generator.writeEndObject();
	}
}
