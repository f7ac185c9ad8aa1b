/*
 * Bundles a primitive value with a Joda timestamp and a quality status, and converts that triple
 * to and from a value collection, a one-row info table, a map, JSON, XML, a comma-separated string
 * and a binary stream. Setters and full constructors replace a null time with the current time and
 * a null quality with GOOD, and getTime stamps a missing time when it is first read. Readers for
 * maps, JSON and XML default a missing quality to GOOD and an unparsable one to UNKNOWN. The
 * binary layout is the primitive, then an 8-byte millisecond time, then a 1-byte quality code.
 */
package com.brilabex.types.primitives.structs;

import com.brilabex.common.utils.DateUtilities;
import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.constants.QualityStatus;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Value Time Quality
 */
@BrilabexExtensionApiClass(since = { 6, 6 }, canInstantiate = true)
public class VTQ implements Cloneable {

    public static final String VALUE = "value";
    public static final String TIME = "time";
    public static final String QUALITY = "quality";
    
	// Left null by the no-arg constructor and by fromStringTyped when the value part is blank or
	// fails to convert; only toValueCollection and clone test it for null before use.
	private IPrimitiveType _value;
	// Null until a constructor or setter sets it; getTime fills it with the current time on first
	// read.
	private DateTime _time;
	// Stays UNKNOWN only after the no-arg and BaseTypes constructors, because the other
	// constructors and setQuality turn a null quality into GOOD.
	private QualityStatus _quality = QualityStatus.UNKNOWN;

	public VTQ() {
	}
	
	// Only the value is set here, so the time stays null until read and the quality stays UNKNOWN.
	public VTQ(BaseTypes baseType) {
		this._value = BaseTypes.GetDefault(baseType);
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public VTQ(IPrimitiveType value) {
		// A value given on its own is treated as a fresh good reading, stamped now.
		this._value = value;
		this._time = new DateTime();
		this._quality = QualityStatus.GOOD;
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public VTQ(IPrimitiveType value, DateTime time, QualityStatus quality) {
		this._value = value;
		
		if(time == null)
			this._time = DateTime.now();
		else 
			this._time = time;
		
		if(quality == null)
			this._quality = QualityStatus.GOOD;
		else
			this._quality = quality;
	}

	// Goes through the setters, so null time and quality get their defaults; the value reference
	// is shared with the source rather than cloned.
	public void setVTQ(VTQ vtqValue) {
		this.setValue(vtqValue.getValue());
		this.setQuality(vtqValue.getQuality());
		this.setTime(vtqValue.getTime());
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public IPrimitiveType getValue() {
		return this._value;
	}

	public void setValue(IPrimitiveType value) {
		this._value = value;
	}

	public void setQuality(QualityStatus quality) {
		if(quality == null)
			this._quality = QualityStatus.GOOD;
		else
			this._quality = quality;
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public QualityStatus getQuality() {
		return this._quality;
	}

	public void setTime(DateTime time) {
		if(time == null)
			this._time = DateTime.now();
		else 
			this._time = time;
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public DateTime getTime() {
		// The time is checked again inside the lock so that two threads reading a missing time at
		// once end up with a single stamp.
		if(this._time == null) {
			synchronized (this) {
				if(this._time == null) {
					this._time = new DateTime();
				}
			}
		}
		
		return _time;
	}
	
    public ValueCollection toValueCollection() {
    	ValueCollection values = new ValueCollection();
	    if(_value != null) {
		    // Cloned so later changes to this VTQ's value do not reach the collection; with no
		    // value the VALUE key is simply absent.
		    values.put(VALUE, _value.clone());
	    }
	    values.put(QUALITY, new StringPrimitive(_quality.name()));
	    // Uses getTime so a missing time is stamped before it is stored.
	    values.put(TIME, new DatetimePrimitive(this.getTime()));
        return values;
    }
	
	public InfoTable toInfoTable() {
        InfoTable it = new InfoTable();
	    // The value field takes the value's own base type, and the row comes from
	    // toValueCollection so its keys match these three field names.
	    it.addField(new FieldDefinition(VALUE, _value.getBaseType()));
	    it.addField(new FieldDefinition(QUALITY, BaseTypes.STRING));
	    it.addField(new FieldDefinition(TIME, BaseTypes.DATETIME));
        it.addRow(toValueCollection());
	    return it;
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public int compareTo(Object value) {
		// Any argument that is not a VTQ throws ClassCastException.
		return(compare(this, (VTQ)value));
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public int compare(VTQ v1, VTQ v2) {
		// Orders by time first, then by quality in enum declaration order, then by value; v2's raw
		// value is handed to v1's primitive compareTo.
		int result = v1.getTime().compareTo(v2.getTime());
		
		if(result == 0){
			result = v1.getQuality().compareTo(v2.getQuality());
		}

		if(result == 0) {
			result = v1.getValue().compareTo(v2.getValue().getValue());
		}
		
		return result;
	}

	// Expects TIME as a Number of epoch milliseconds and QUALITY as an enum constant name, the
	// layout toMap writes; a non-numeric time throws ClassCastException.
	public static VTQ fromMapTyped(BaseTypes baseType, Map<String, Object> props) throws Exception {
		VTQ vtq= new VTQ();
	
		vtq.setValue(BaseTypes.ConvertToPrimitive(props.get(VALUE), baseType));
		
		if (props.get(TIME) != null) {
			vtq.setTime(new DateTime(((Number) (props.get(TIME))).longValue()));
		}else{
			vtq.setTime(new DateTime());
		}
		
		if (props.get(QUALITY) != null) {
			try {
				vtq.setQuality( QualityStatus.valueOf((String) props.get(QUALITY)) );
			}catch (Exception eParse) {
				// An unknown quality name is kept as UNKNOWN rather than failing the whole read.
				vtq.setQuality(QualityStatus.UNKNOWN);
			}
		} else {
			vtq.setQuality(QualityStatus.GOOD);
		}
		
		return vtq;
	}
	
	// Writes the same keys and encodings that fromJSONTyped reads back: the primitive's JSON, the
	// quality name and the time in milliseconds.
	public static JSONObject toJSON(final VTQ vtq, final SerializationOptions options) throws Exception {
		ArgumentValidator.validateNotNull(vtq, "Argument [vtq] can not be null.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

		JSONObject jsonContent = JSONUtilities.createJSON();
		
		jsonContent.put(VALUE, vtq.getValue().toJSON(options));
		jsonContent.put(QUALITY, vtq.getQuality().name());
		jsonContent.put(TIME, vtq.getTime().getMillis());
		
		return jsonContent;
	}
	
	public static VTQ fromJSONTyped(BaseTypes baseType, JSONObject jsonObject, SerializationOptions options) throws Exception {
		VTQ vtq= new VTQ();
	
		vtq.setValue(BaseTypes.ConvertToPrimitive(jsonObject.get(VALUE), baseType, options));
		
		// opt returns null for an absent key, while getLong throws if the key holds something that
		// is not a number.
		if (jsonObject.opt(TIME) != null) {
			vtq.setTime(new DateTime(jsonObject.getLong(TIME)));
		}else{
			vtq.setTime(new DateTime());
		}
		
		if (jsonObject.opt(QUALITY) != null) {
			try {
				vtq.setQuality(QualityStatus.valueOf(jsonObject.getString(QUALITY)));
			}catch (Exception eParse) {
				vtq.setQuality(QualityStatus.UNKNOWN);
			}
		} else {
			vtq.setQuality(QualityStatus.GOOD);
		}
		
		return vtq;
	}
	
	public static VTQ fromXMLTyped(BaseTypes baseType, Element eValue, SerializationOptions options) throws Exception {
		String sTime;
		String sQuality;
		VTQ vtq = new VTQ();
		IPrimitiveType value;
		try {
			// Any conversion failure is replaced by a generic exception without the original
			// cause.
			value = BaseTypes.ConvertXMLToPrimitive(eValue, baseType, options);
			vtq.setValue(value);
		} catch (Exception ex) {
			throw new Exception("Invalid Property Value Provided");
		}
		
		// getAttribute gives an empty string for a missing attribute, so isNonEmpty sends absent
		// time and quality to their defaults.
		sTime = eValue.getAttribute(TIME);
		sQuality = eValue.getAttribute(QUALITY);
		
		if (StringUtilities.isNonEmpty(sTime) ) {
			try {
				vtq.setTime(DateUtilities.parseDateTime(sTime));
			} catch (Exception eParse) {
				// An unparsable time falls back to now here, whereas fromStringTyped falls back to
				// the epoch.
				vtq.setTime(new DateTime());
			}
		} else{
			vtq.setTime(new DateTime());
		}
		
		if (StringUtilities.isNonEmpty(sQuality) ) {
			try {
				vtq.setQuality(QualityStatus.valueOf( sQuality ));
			} catch (Exception eParse) {
				vtq.setQuality(QualityStatus.UNKNOWN);
			}
		} else{
			vtq.setQuality(QualityStatus.GOOD);
		}
		
		return vtq;
	}

	public Node toXMLTyped(Element parent, String name, SerializationOptions options) throws Exception {
		ArgumentValidator.validateNotNull(parent, "Argument [parent] can not be null.");
		ArgumentValidator.validateNotNullOrEmpty(name, "Argument [name] can not be null or empty.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
		// The new element is built from the parent's document but never appended to the parent;
		// the caller must attach the returned node.
		Element elemVTQ = parent.getOwnerDocument().createElement(name);
		Node nValue = getValue().toXML(elemVTQ, options);
		if (nValue != null) elemVTQ.appendChild(nValue);
		elemVTQ.setAttribute(TIME, DateUtilities.formatDateTime(getTime()));
		elemVTQ.setAttribute(QUALITY, getQuality().name());
		
		return elemVTQ;
	}

	/**
	 * Returns the VTQ attributes as a map
	 * @return Map of property and value pairs for a VTQ
	 */
	public Map<String, Object> toMap() {
		Map<String, Object> props = new HashMap<String, Object>();
		
		// Stores the raw value rather than a primitive, unlike toValueCollection, so fromMapTyped
		// must convert it back using a base type.
		props.put(VALUE, getValue().getValue());
		props.put(TIME, getTime().getMillis());
		props.put(QUALITY, getQuality().name());
		
		return props;
	}
	
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@Override
	public String toString() {
		StringBuilder sbVTQ = new StringBuilder();
		
		// The trailing comma survives a round trip because split drops trailing empty parts, so
		// "5,t,GOOD," splits into three; a value string containing a comma would shift the time
		// and quality parts.
		sbVTQ.append(getValue().getStringValue());
		sbVTQ.append(",");
		sbVTQ.append(DateUtilities.formatDateTime(getTime()));
		sbVTQ.append(",");
		sbVTQ.append(getQuality().name());
		sbVTQ.append(",");
		
		return sbVTQ.toString();
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@Override
	public VTQ clone() {
		VTQ vtq = new VTQ();
		vtq.setQuality(this.getQuality());
		// getTime stamps this instance first if its time is missing, and the copy is a new
		// DateTime.
		vtq.setTime(new DateTime(this.getTime()));
		if(this.getValue() != null) {
			vtq.setValue(this.getValue().clone());
		}

		return vtq;	
	}
	
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public static VTQ fromStringTyped(BaseTypes baseType, String value) {
		VTQ vtq = new VTQ();
		// Null input or fewer than three parts returns an empty VTQ, and a blank part leaves that
		// field at its default; for example "12,,GOOD" sets the value from "12", leaves the time
		// to be stamped on first read, and sets quality GOOD.
		if (value != null) {
			String[] sValues = value.split(",");
			if (sValues.length >= 3) {
				if (sValues[0].trim().length() > 0) {
					try {
						// The part is not trimmed before conversion; a conversion failure leaves
						// the value null.
						vtq.setValue(BaseTypes.ConvertToPrimitive(sValues[0], baseType));
					} catch (Exception e) {
						vtq.setValue(null);
					}
				}
				if (sValues[1].trim().length() > 0) {
					try {
						vtq.setTime(DateUtilities.parseDateTime(sValues[1]));
					} catch (Exception e) {
						vtq.setTime(new DateTime(0));
					}

				}
				if (sValues[2].trim().length() > 0) {
					try {
						// The part is not trimmed, so " GOOD" fails valueOf and yields UNKNOWN.
						vtq.setQuality( QualityStatus.valueOf(sValues[2]) );
					} catch (Exception e) {
						vtq.setQuality( QualityStatus.UNKNOWN );
					}
				}
			}
		}
		return vtq;
    }

    public static VTQ readFromStream(EnhancedDataInputStream dis, SerializationOptions options) throws Exception {
    	// Reads in exactly the order writeToStream writes: primitive, long milliseconds, one
    	// quality byte.
    	IPrimitiveType value =  BaseTypes.ReadPrimitiveFromStream(dis, options);
    	long timeStamp = dis.readLong();
    	byte quality = dis.readByte();
		return new VTQ(value, new DateTime(timeStamp), QualityStatus.fromCode(quality));
    }
    
    /**
     * Writes the VTQ to the given output stream
     * @param dos
     * @param options
     * @throws Exception
     */
	public void writeToStream(EnhancedDataOutputStream dos, SerializationOptions options) throws Exception
	{
		// Must stay in step with readFromStream, since the stream carries no field names.
		BaseTypes.WritePrimitiveToStream(dos, this.getValue(), options);
   		dos.writeLong(this.getTime().getMillis());
   		dos.writeByte(this.getQuality().code());
	}
}
