/*
 * Stores named aspect values as primitives on top of ValueCollection and gives typed getters that
 * fall back to a default when a value is missing or of the wrong kind. The static builders read
 * aspects from JSON, from "name:value;name:value" text, from a string array or from XML
 * attributes. Each builder picks the conversion type per aspect: aspects that Aspects marks as
 * type-specific use the caller's base type, and the others use the type that Aspects records for
 * that name. Output goes back to JSON, a Jackson generator or the semicolon text. matches tests
 * this collection against a filter collection.
 */
package com.brilabex.types.collections;

import com.fasterxml.jackson.core.JsonGenerator;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.constants.Aspects;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A special Collection of name-value pairs that encapsulate a set of aspects. This is a specialisation of ValueCollection.
 * 
 */
@BrilabexExtensionApiClass(since = {6,6}, canInstantiate = true)
public final class AspectCollection extends ValueCollection {

	// Prefix in a matches filter value that turns an alternative into "must differ from".
	private static final String NOT_OPERATOR = "!";

	public AspectCollection() {
		super();
	}

	@BrilabexExtensionApiMethod(since = {6,6})
	public IPrimitiveType getAspect(String aspectName) {
		return getPrimitive(aspectName);
	}

	@BrilabexExtensionApiMethod(since = {6,6})
	public IPrimitiveType getDefaultValueAspect() {
		if (containsKey("defaultValue"))
			return get("defaultValue");
		else
			return null;
	}

	public Boolean getBooleanAspect(String aspectName) {
		return getBooleanAspect(aspectName, Boolean.FALSE);
	}

	// A missing aspect or a non-boolean value gives the default; the one-argument form uses FALSE
	// rather than null.
	public Boolean getBooleanAspect(String aspectName, Boolean defaultValue) {
		IPrimitiveType value = getAspect(aspectName);
		if (value != null && value instanceof BooleanPrimitive)
			return (Boolean) value.getValue();
		else
			return defaultValue;
	}

	public Integer getIntegerAspect(String aspectName) {
		return getIntegerAspect(aspectName, null);
	}

	// Any NumberPrimitive is accepted and truncated, so a stored 2.7 returns 2.
	public Integer getIntegerAspect(String aspectName, Integer defaultValue) {
		IPrimitiveType value = getAspect(aspectName);
		if (value != null && value instanceof NumberPrimitive)
			return ((Number) value.getValue()).intValue();
		else
			return defaultValue;
	}

	public Long getLongAspect(String aspectName) {
		return getLongAspect(aspectName, null);
	}

	public Long getLongAspect(String aspectName, Long defaultValue) {
		IPrimitiveType value = getAspect(aspectName);
		if (value != null && value instanceof NumberPrimitive)
			return ((Number) value.getValue()).longValue();
		else
			return defaultValue;
	}

	public InfoTable getInfoTableAspect(String aspectName) {
		return getInfoTableAspect(aspectName, null);
	}

	public InfoTable getInfoTableAspect(String aspectName, InfoTable defaultValue) {
		IPrimitiveType value = getAspect(aspectName);
		if (value != null && value instanceof InfoTablePrimitive)
			return (InfoTable) value.getValue();
		else
			return defaultValue;
	}

	public Double getDoubleAspect(String aspectName) {
		return getDoubleAspect(aspectName, null);
	}

	public Double getDoubleAspect(String aspectName, Double defaultValue) {
		IPrimitiveType value = getAspect(aspectName);
		if (value != null && value instanceof NumberPrimitive)
			return (Double) value.getValue();
		else
			return defaultValue;
	}

	public boolean hasAspect(String aspectName) {
		return this.containsKey(aspectName);
	}

	public String getStringAspect(String aspectName) {
		return getStringAspect(aspectName, null);
	}

	// Values that are not strings are rendered with getStringValue, so a number or boolean aspect
	// still yields text rather than the default.
	public String getStringAspect(String aspectName, String defaultValue) {
		IPrimitiveType value = getAspect(aspectName);
		if (value != null) {
			if (value instanceof StringPrimitive) {
				return (String) value.getValue();
			} else {
				return value.getStringValue();
			}
		} else
			return defaultValue;
	}

	public void setIntegerAspect(String aspectName, Integer value) {
		// Stored as a NumberPrimitive, so the value is visible to the integer and long getters.
		this.put(aspectName, new NumberPrimitive((Number) value));
	}

	public void setDoubleAspect(String aspectName, Double value) {
		this.put(aspectName, new NumberPrimitive((Number) value));
	}

	public void setStringAspect(String aspectName, String value) {
		this.put(aspectName, new StringPrimitive(value));
	}
        
        public void setBooleanAspect(String aspectName, Boolean value) {
		this.put(aspectName, new BooleanPrimitive(value));
	}

	// Keys come from the JSON object's own iterator, and each value is converted by
	// BaseTypes.ConvertToPrimitive with the options passed in.
	public static AspectCollection fromJSON(JSONObject jsonAspects, BaseTypes baseType,SerializationOptions options) throws Exception {
		AspectCollection aspects = new AspectCollection();

		Iterator<String> iAspects = jsonAspects.keys();
		while (iAspects.hasNext()) {
			String aspect = iAspects.next();
			//if aspect is a type specific aspect, get the mapping specified
			if(Aspects.isTypeSpecific(aspect)){
				aspects.put(aspect, BaseTypes.ConvertToPrimitive(jsonAspects.get(aspect), baseType, options));
			} 
			else {
				aspects.put(aspect, BaseTypes.ConvertToPrimitive(jsonAspects.get(aspect), Aspects.getAspectType(aspect), options));
			}
		}

		return aspects;
	}

	// Each ";" fragment is split at its first colon, so "a;b:5" gives aspect a as boolean true and
	// b converted by its recorded type. Unlike fromArray and fromJSON, this method never uses a
	// field base type. A failure in any fragment aborts the whole parse with a message naming that
	// fragment, and the original exception is not kept. Text for which isNonEmpty is false gives
	// an empty collection.
	public static AspectCollection fromString(String serializedAspects) throws Exception {
		AspectCollection aspects = new AspectCollection();

		if (StringUtilities.isNonEmpty(serializedAspects)) {
			String[] sAspects = serializedAspects.split(";");
			for (String sAspect : sAspects) {
				try {
					String[] sParts = sAspect.trim().split(":", 2);
					if (sParts.length > 0) {
						String aspectName = sParts[0].trim();
						IPrimitiveType value = null;
						if (sParts.length == 1) {
							value = new BooleanPrimitive(true);
						} else 
							value =  BaseTypes.ConvertToPrimitive(sParts[1].trim(), Aspects.getAspectType(aspectName));
						
						
						aspects.put(aspectName, value);
					}
				} catch (Exception eParse) {
					throw new Exception("Error parsing aspect : " + sAspect);
				}
			}
		}

		return aspects;
	}

	// A bare name with no value becomes the base type's default for type-specific aspects and an
	// empty string for all others. fromString treats the same bare name as boolean true.
	public static AspectCollection fromArray(String[] sAspects, BaseTypes baseType) throws Exception {
		AspectCollection aspects = new AspectCollection();

		for (String sAspect : sAspects) {
			try {
				String[] sParts = sAspect.trim().split(":", 2);
				if (sParts.length > 0) {
					String aspectName = sParts[0].trim();
					IPrimitiveType value = null;
					if (sParts.length == 1)
						if(Aspects.isTypeSpecific(aspectName))
							value = BaseTypes.GetDefault(baseType);
						else
							value = new StringPrimitive("");
					else{
						if(Aspects.isTypeSpecific(aspectName))
							value = BaseTypes.ConvertToPrimitive(sParts[1].trim(),baseType);
						else
							value = BaseTypes.ConvertToPrimitive(sParts[1].trim(), Aspects.getAspectType(aspectName));
					}
					aspects.put(aspectName, value);
				}
			} catch (Exception eParse) {
				throw new Exception("Error parsing aspect : " + sAspect);
			}
		}

		return aspects;
	}

	// Writes a field name before the object, so the generator must already be inside an open JSON
	// object. Arguments are checked before anything is written.
	public final void writeToGenerator(JsonGenerator generator, SerializationOptions options) throws Exception {
        ArgumentValidator.validateNotNull(generator, "Argument [generator] can not be null.");
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

		generator.writeFieldName("aspects");
		generator.writeStartObject();

		for (String sAspectName : this.keySet()) {
			generator.writeFieldName(sAspectName);
			this.getPrimitive(sAspectName).writeToGenerator(generator, options);
		}

		generator.writeEndObject();
	}

	@Override
	@Deprecated
	public final JSONObject toJSON() throws Exception {
		SerializationOptions options = new SerializationOptions();
		return toJSON(options);
	}

	@Override
	public final JSONObject toJSON(SerializationOptions options) throws Exception {
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
		
		JSONObject jsonAspects = JSONUtilities.createJSON();

		// Entries with a null value are left out of the JSON rather than written as null.
		for (Map.Entry<String, IPrimitiveType> entry : this.entrySet()) {
			String aspectName = entry.getKey();
			IPrimitiveType primitiveType = entry.getValue();
			if(null != primitiveType) {
				Object value = primitiveType.toJSON(options);
				jsonAspects.put(aspectName, value);
			}
		}
		return jsonAspects;
	}

	@Override
	@BrilabexExtensionApiMethod(since = {6,6})
	public String toString() {
		// Produces the same "name:value;name:value" layout that fromString splits.
		StringBuilder sbAspects = new StringBuilder();

		boolean bFirst = true;
		for (String aspectName : this.keySet()) {
			if (!bFirst) {
				sbAspects.append(";");
			} else {
				bFirst = false;
			}

			sbAspects.append(aspectName);
			sbAspects.append(":");
			sbAspects.append(this.get(aspectName).getStringValue());
		}

		return sbAspects.toString();
	}
    
	// The type registered for the name wins, except for defaultValue and unregistered names, which
	// take alternativeType. NUMBER is read as a Double. Every type without its own case, such as
	// an info table, is read as text.
	public Object getValue(String aspectName, BaseTypes alternativeType)
	{
		BaseTypes baseType = Aspects.ALL_ASPECTS.get(aspectName);
        if(baseType == null || aspectName.equals("defaultValue"))
        {
            baseType = alternativeType;
        }

        switch(baseType)
        {
        case BOOLEAN:
            return getBooleanAspect(aspectName);
        case NUMBER:
            return getDoubleAspect(aspectName);
        case INTEGER:
            return getIntegerAspect(aspectName);
        case LONG:
            return getLongAspect(aspectName);
        default:
            return getStringAspect(aspectName);
        }
	}
    
	@SuppressWarnings("unchecked")
	@Override
	@BrilabexExtensionApiMethod(since = {6,6})
	public AspectCollection clone() {
		AspectCollection aspects = new AspectCollection();
		for (String col : this.keySet()) {
			aspects.put(col, this.get(col).clone());
		}
		return aspects;
	}

	@BrilabexExtensionApiMethod(since = {6,6})
	public boolean matches(AspectCollection aspectsToCompare) {
		if (aspectsToCompare == null)
			return true;

		if (aspectsToCompare.size() == 0)
			return true;

		for (String aspectName : aspectsToCompare.keySet()) {
			String aspectValue = aspectsToCompare.get(aspectName).getStringValue();
			String[] comparisonValues = aspectValue.split(";");

			boolean bFoundMatch = false;
			for (String valueToCompare : comparisonValues) {
				if (valueToCompare.startsWith(NOT_OPERATOR)) {
					IPrimitiveType comparisonValue = new StringPrimitive(valueToCompare.substring(1));
					try {
						if (comparisonValue.compareTo(this.getValue(aspectName, comparisonValue.getBaseType()).toString()) != 0)
							bFoundMatch = true;
					} catch (Exception e) {
						// must not have been a match
					}
				} else {
					IPrimitiveType comparisonValue = new StringPrimitive(valueToCompare);
					try {
						if (comparisonValue.compareTo(this.getValue(aspectName, comparisonValue.getBaseType()).toString()) == 0)
							bFoundMatch = true;
					} catch (Exception e) {
						// must not have been a match
					}
				}
			}

			if (!bFoundMatch)
				return false;
		}

		return true;
	}

	// Only attributes whose names start with "aspect" are read. The second part of the split
	// qualified name becomes the aspect name, and the attribute's text is converted using the same
	// type-specific rule as fromJSON.
	public static AspectCollection fromXML(Element element, BaseTypes baseType, SerializationOptions options) throws Exception
	{
		AspectCollection result = new AspectCollection();
        
		NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++)
        {
        	Node node = attributes.item(i);
            String propName = node.getNodeName();
            if (propName.startsWith("aspect"))
            {
            	String[] parts = Aspects.splitQualifiedName(propName);
                String aspect = parts[1];
                Object oValue = element.getAttribute(propName);
                
   				if(Aspects.isTypeSpecific(aspect)) {
					result.put(aspect, BaseTypes.ConvertToPrimitive(oValue, baseType, options));
   				}
                else {
					result.put(aspect, BaseTypes.ConvertToPrimitive(oValue, Aspects.getAspectType(aspect), options));
                }
            }
        }
        
		return result;
	}
}
