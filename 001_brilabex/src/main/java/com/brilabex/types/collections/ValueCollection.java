package com.brilabex.types.collections;

import com.brilabex.common.NamedValueCollection;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.diff.ChangeDifference;
import com.brilabex.diff.Difference;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.diff.NamedDifferenceObject;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The Class ValueCollection.
 */
@BrilabexExtensionApiClass(since = {6, 6}, canInstantiate = true)
public class ValueCollection extends HashMap<String, IPrimitiveType> implements Cloneable, IDiffableObject
{

	// Maps field names to typed primitive values, and a key may map to null. Changing this id
	// breaks deserialization of instances that were serialized earlier.
	private static final long serialVersionUID = 1L;

	/**
	 * Instantiates a new value collection.
	 */
	public ValueCollection()
	{
	}

	/**
	 * Instantiates a new value collection.
	 * 
	 * @param initialCapacity the initial capacity
	 */
	public ValueCollection(int initialCapacity)
	{
		super(initialCapacity);
	}

	/**
	 * Gets the serialized value of the field.
	 * 
	 * @param name of the field
	 * @return the serialized value
	 * @throws Exception the exception
	 */
	public Object getSerializedValue(String name) throws Exception
	{
		// Returns null both for a missing key and for a key mapped to null.
		Object value = null;
		IPrimitiveType<?, ?> primitiveType = get(name);
		if(null != primitiveType)
		{
			value = primitiveType.getSerializedValue();
		}
		return value;
	}

	/**
	 * Sets the value.
	 * 
	 * @param name the name
	 * @param value the value
	 * @throws Exception the exception
	 */
	@BrilabexExtensionApiMethod(since = {6, 6})
	public void setValue(String name, IPrimitiveType value) throws Exception
	{
		put(name, value);
	}

	/**
	 * Sets the field value.
	 * 
	 * @param fieldDefinition Definition of the value being set
	 * @param value the value
	 * @throws Exception the exception
	 */
	public void SetValue(FieldDefinition fieldDefinition, Object value) throws Exception
	{
		// Name and target base type both come from the field definition, and a value that cannot
		// be converted throws.
		put(fieldDefinition.getName(), BaseTypes.ConvertToPrimitive(value, fieldDefinition.getBaseType()));
	}

	@BrilabexExtensionApiMethod(since = {6, 6})
	public void SetValue(String name, Object value, BaseTypes baseType) throws Exception
	{
		// All typed setters below delegate here. Conversion failures propagate and leave any
		// existing entry unchanged.
		put(name, BaseTypes.ConvertToPrimitive(value, baseType));
	}

	@BrilabexExtensionApiMethod(since = {6, 6})
	public void SetBooleanValue(String name, Object value) throws Exception
	{
		SetValue(name, value, BaseTypes.BOOLEAN);
	}

	@BrilabexExtensionApiMethod(since = {6, 6})
	public void SetNumberValue(String name, Object value) throws Exception
	{
		SetValue(name, value, BaseTypes.NUMBER);
	}

	@BrilabexExtensionApiMethod(since = {6, 6})
	public void SetIntegerValue(String name, Object value) throws Exception
	{
		SetValue(name, value, BaseTypes.INTEGER);
	}

	@BrilabexExtensionApiMethod(since = {6, 6})
	public void SetLongValue(String name, Object value) throws Exception
	{
		SetValue(name, value, BaseTypes.LONG);
	}

	@BrilabexExtensionApiMethod(since = {6, 6})
	public void SetImageValue(String name, Object value) throws Exception
	{
		SetValue(name, value, BaseTypes.IMAGE);
	}

	@BrilabexExtensionApiMethod(since = {6, 6})
	public void SetTagsValue(String name, Object value) throws Exception
	{
		SetValue(name, value, BaseTypes.TAGS);
	}

	@BrilabexExtensionApiMethod(since = {6, 6})
	public void SetInfoTableValue(String name, Object value) throws Exception
	{
		SetValue(name, value, BaseTypes.INFOTABLE);
	}

	@BrilabexExtensionApiMethod(since = {6, 6})
	public void SetDateTimeValue(String name, Object value) throws Exception
	{
		SetValue(name, value, BaseTypes.DATETIME);
	}

	@BrilabexExtensionApiMethod(since = {6, 6})
	public void SetStringValue(String name, Object value) throws Exception
	{
		SetValue(name, value, BaseTypes.STRING);
	}

	@BrilabexExtensionApiMethod(since = {6, 6})
	public void SetLocationValue(String name, Object value) throws Exception
	{
		SetValue(name, value, BaseTypes.LOCATION);
	}

	@BrilabexExtensionApiMethod(since = {7, 1})
	public void SetVec2Value(String name, Object value) throws Exception
	{
		SetValue(name, value, BaseTypes.VEC2);
	}

	@BrilabexExtensionApiMethod(since = {7, 1})
	public void SetVec3Value(String name, Object value) throws Exception
	{
		SetValue(name, value, BaseTypes.VEC3);
	}

	@BrilabexExtensionApiMethod(since = {7, 1})
	public void SetVec4Value(String name, Object value) throws Exception
	{
		SetValue(name, value, BaseTypes.VEC4);
	}

	@BrilabexExtensionApiMethod(since = {7, 1})
	public void SetThingCodeValue(String name, Object value) throws Exception
	{
		SetValue(name, value, BaseTypes.THINGCODE);
	}

	@BrilabexExtensionApiMethod(since = {6, 6})
	public void SetXMLValue(String name, Object value) throws Exception
	{
		SetValue(name, value, BaseTypes.XML);
	}

	@BrilabexExtensionApiMethod(since = {6, 6})
	public void SetJSONValue(String name, Object value) throws Exception
	{
		SetValue(name, value, BaseTypes.JSON);
	}

	/**
	 *
	 * @deprecated as of 8.4, please use {@link ValueCollection#toJSON(String, SerializationOptions)}
	 *
	 */
	@Deprecated
	@BrilabexExtensionApiMethod(since = {6, 6}, deprecatedSince = {8, 4})
	public Object getJSONSerializedValue(String name) throws Exception
	{
		SerializationOptions options = new SerializationOptions();
		return toJSON(name, options);
	}

	@BrilabexExtensionApiMethod(since = {6, 6})
	public Object getValue(String name)
	{
		// A missing key and a key mapped to null both give null; use has() to tell them apart.
		if(containsKey(name))
		{
			IPrimitiveType value = get(name);
			if(value != null)
			{
				return value.getValue();
			}
			else
			{
				return null;
			}
		}
		else
		{
			return null;
		}
	}

	@BrilabexExtensionApiMethod(since = {6, 6})
	public String getStringValue(String name)
	{
		if(containsKey(name))
		{
			IPrimitiveType value = get(name);
			if(value != null)
			{
				return value.getStringValue();
			}
			else
			{
				return null;
			}
		}
		else
		{
			return null;
		}
	}

	@BrilabexExtensionApiMethod(since = {6, 6})
	public IPrimitiveType getPrimitive(String name)
	{
		return get(name);
	}

	@Override
	@BrilabexExtensionApiMethod(since = {6, 6})
	public ValueCollection clone()
	{
		ValueCollection values = new ValueCollection();
		for(Entry<String, IPrimitiveType> entry : entrySet())
		{
			IPrimitiveType value = entry.getValue();
			// Each value is cloned, so changing a value in the copy does not touch this
			// collection; null entries stay null.
			values.put(entry.getKey(), value != null ? value.clone() : null);
		}
		return values;
	}

	/**
	 * returns true if the values in this row match those in the passed in row
	 * 
	 * @param valuesToCompare the row to compare against
	 * @return true if every value of this row matches the corresponding value of the other row
	 */
	@BrilabexExtensionApiMethod(since = {6, 6})
	public boolean matches(ValueCollection valuesToCompare)
	{
		// Only this collection's keys are checked, so keys present only in valuesToCompare do not
		// affect the result; a matches b does not imply b matches a.
		for(String key : keySet())
		{
			IPrimitiveType myValue = getPrimitive(key);
			IPrimitiveType otherValue = valuesToCompare.getPrimitive(key);
			if(myValue == null)
			{
				if(otherValue == null)
				{
					continue;
				}
			}
			else
			{
				if(otherValue == null)
				{
					return false;
				}
				try
				{
					if(myValue.compare(myValue, otherValue) == 0)
					{
						continue;
					}
				}
				catch(Exception eCompare)
				{
					// A value pair that cannot be compared counts as a mismatch instead of
					// propagating the error.
					return false;
				}
			}
			// Reached when this value is null but the other is not, or when compare reports a
			// difference.
			return false;
		}
		return true;
	}

	/**
	 * Typed xml load.
	 * 
	 * @param element the element
	 * @param type the type
	 * @param options the options
	 * @return the value collection
	 * @throws Exception the exception
	 */
	public static ValueCollection fromXMLTyped(Element element, DataShapeDefinition type, SerializationOptions options)
			throws Exception
	{
		ValueCollection values = new ValueCollection();

		NodeList nlValues = element.getChildNodes();
		for(int i = 0; i < nlValues.getLength(); i++)
		{
			Node nValue = nlValues.item(i);
			if(nValue.getNodeType() == Node.ELEMENT_NODE)
			{
				Element eValue = (Element) nValue;
				String sFieldName = eValue.getNodeName();
				FieldDefinition fieldDefinition = type.getFieldDefinition(sFieldName);
				if(fieldDefinition != null)
				{
					try
					{
						IPrimitiveType value = BaseTypes.ConvertXMLToPrimitive(eValue,
								fieldDefinition.getBaseType(), options);
						if(value != null)
						{
							values.put(eValue.getNodeName(), value);
						}
					}
					catch(Exception eConvert)
					{
						// Only the message of the conversion error is kept, prefixed with the
						// field name. The original exception is not attached as the cause.
						throw new Exception("Conversion Error on Field " + sFieldName + " : " + eConvert.getMessage());
					}
				}
			}
		}

		// Defaults fill every shape field that is absent here, including one whose conversion
		// returned null. XML elements not named in the data shape were skipped above.
		for(FieldDefinition field : type.getFields().values())
		{
			if(values.get(field.getName()) == null && field.getDefaultValue() != null)
			{
				values.put(field.getName(), field.getDefaultValue());
			}
		}

		return values;
	}

	/**
	 * Typed xml save.
	 * 
	 * @param doc the document
	 * @param dataShapeDefinition the dataShapeDefinition
	 * @param name the name
	 * @param options the options
	 * @return the element
	 * @throws Exception the exception
	 */
	public Element toXMLTyped(Document doc, DataShapeDefinition dataShapeDefinition, String name,
			SerializationOptions options) throws Exception
	{
		ArgumentValidator.validateNotNull(doc, "Argument [doc] can not be null.");
		ArgumentValidator.validateNotNull(dataShapeDefinition, "Argument [dataShapeDefinition] can not be null.");
		ArgumentValidator.validateNotNullOrEmpty(name, "Argument [name] can not be null or empty.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
		
		Element eValues = doc.createElement(name);

		// Keys are written in sorted order so that the XML output does not depend on hash order.
		Iterator<String> iterator = XMLUtilities.getSortedKeysIterator(keySet());
		while(iterator.hasNext())
		{
			String fieldName = iterator.next();
			Element eValue = doc.createElement(fieldName);

			IPrimitiveType value = getPrimitive(fieldName);
			// Keys mapped to null produce no element at all, while a value whose content is null
			// still produces an empty element.
			if(value != null)
			{
				Node eContent = getPrimitive(fieldName).toXML(eValue, options);

				if(eContent != null)
				{
					eValue.appendChild(eContent);
				}
				
				eValues.appendChild(eValue);
			}
		}

		return eValues;
	}

	/**
	 * Transform JSON into a ValueCollection, using default serialization options.
	 * 
	 * @param object The JSON representation of this ValueCollection.
	 * @param type The DataShapeDefinition for this ValueCollection.
	 * @return a ValueCollection representation of the JSON input.
	 * @throws Exception
	 * 
	 * @deprecated as of 8.4, please use {@link ValueCollection#fromJSONTyped(JSONObject, DataShapeDefinition, SerializationOptions)}
	 */
	@Deprecated
	@BrilabexExtensionApiMethod(since = {6, 6}, deprecatedSince = {8, 4})
	public static ValueCollection fromJSONTyped(Object object, DataShapeDefinition type) throws Exception
	{
		// A non-JSONObject argument fails with a ClassCastException. Default serialization options
		// are used.
		return fromJSONTyped((JSONObject) object, type, new SerializationOptions());
	}

	/**
	 * Transform JSON into a ValueCollection
	 * 
	 * @param jsonRow The JSON representation of this ValueCollection.
	 * @param type The DataShapeDefinition for this ValueCollection.
	 * @param options The SerializationOptions for conversion.
	 * @return a ValueCollection representation of the JSON input.
	 * @throws Exception
	 */
	public static ValueCollection fromJSONTyped(JSONObject jsonRow, DataShapeDefinition type,
			SerializationOptions options) throws Exception
	{
		ValueCollection values = new ValueCollection();

		// Only data shape fields are read, so JSON keys the shape does not define are dropped.
		for(FieldDefinition field : type.getFields().values())
		{
			Object oValue = jsonRow.opt(field.getName());
			// A missing key and an explicit JSON null are handled the same way: the field gets its
			// default, unless defaults are being ignored, in which case it stays absent.
			if(oValue == null || oValue == JSONObject.NULL)
			{
				if(!options.isIgnoringDefaultValues() && field.getDefaultValue() != null)
				{
					values.put(field.getName(), field.getDefaultValue());
				}
			}
			else
			{
				IPrimitiveType newValue = null;
				try
				{
					newValue = BaseTypes.ConvertToPrimitive(oValue, field.getBaseType(), options);
					if(newValue != null)
					{
						values.put(field.getName(), newValue);
					}
				}
				catch(Exception eConvert)
				{
					// When defaults are ignored, a conversion failure propagates. Otherwise it is
					// swallowed and the field falls back to its default, or stays absent when it
					// has none.
					if(options.isIgnoringDefaultValues())
					{
						throw eConvert;
					}

					if(field.getDefaultValue() != null)
					{
						values.put(field.getName(), field.getDefaultValue());
					}
				}
			}
		}
		return values;
	}

	/**
	 * Transform into JSON, based on a given DataShapeDefinition (type information)
	 *
	 * @param dataShapeDefinition DataShapeDefinition
	 * @return {@link JSONObject}
	 * @throws Exception
	 * @deprecated as of 8.4, please use {@link ValueCollection#toJSONTyped(DataShapeDefinition, SerializationOptions)}
	 */
	@Deprecated
	@BrilabexExtensionApiMethod(since = {6, 6}, deprecatedSince = {8, 4})
	public JSONObject toJSONTyped(DataShapeDefinition dataShapeDefinition) throws Exception
	{
		SerializationOptions options = new SerializationOptions();

		return toJSONTyped(dataShapeDefinition, options);
	}

	/**
	 * Transform into JSON, based on a given DataShapeDefinition (type information)
	 *
	 * @param dataShapeDefinition Type information
	 * @param options Serialization options
	 * @return {@link JSONObject}
	 * @throws Exception when either of input arguments is null or empty
	 */
	public JSONObject toJSONTyped(DataShapeDefinition dataShapeDefinition, SerializationOptions options)
			throws Exception
	{
		ArgumentValidator.validateNotNull(dataShapeDefinition,
				"Argument [dataShapeDefinition] can not be null or empty.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

		JSONObject row = JSONUtilities.createJSON();

		// Only fields defined in the data shape are written, and fields whose JSON form is null
		// are omitted.
		for(FieldDefinition field : dataShapeDefinition.getFields().values())
		{
			String fieldName = field.getName();

			Object value = toJSON(fieldName, options);

			if(value != null)
			{
				row.put(fieldName, value);
			}
		}
		return row;
	}

	public JSONObject toJSONTypedLite(DataShapeDefinition dataShapeDefinition, SerializationOptions options)
			throws Exception
	{
		ArgumentValidator.validateNotNull(dataShapeDefinition,
				"Argument [dataShapeDefinition] can not be null or empty.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

		JSONObject row = JSONUtilities.createJSON();

		for(FieldDefinition field : dataShapeDefinition.getFields().values())
		{
			String fieldName = field.getName();

			Object value = toJSON(fieldName, options);

			// infotable values are written without their data shape
			if(field.getBaseType() == BaseTypes.INFOTABLE && value != null)
			{
				JSONObject jsonValue = (JSONObject) value;
				// Removing the data shape keeps each row small when the outer table already
				// describes the field.
				jsonValue.remove("dataShape");
			}

			if(value != null)
			{
				row.put(fieldName, value);
			}
		}

		return row;
	}

	/**
	 * Typed JSON save.
	 * 
	 * @return the JSON object
	 * @throws Exception the exception
	 * @deprecated as of 8.4, please use {@link ValueCollection#toJSON(SerializationOptions)}
	 */
	@Deprecated
	@BrilabexExtensionApiMethod(since = {6, 6}, deprecatedSince = {8, 4})
	public JSONObject toJSON() throws Exception
	{
		SerializationOptions options = new SerializationOptions();
		return toJSON(options);
	}

	/**
	 * Typed JSON save.
	 * 
	 * @param options Serialization options
	 * @return the JSON object
	 * @throws Exception the exception
	 */
	public JSONObject toJSON(SerializationOptions options) throws Exception
	{
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
		
		JSONObject row = JSONUtilities.createJSON();

		// Unlike toJSONTyped, every entry is written whether or not a data shape defines it. Null
		// primitives and null JSON forms are skipped.
		for(Entry<String,IPrimitiveType> entry : entrySet())
		{
			String name = entry.getKey();
			IPrimitiveType<?, ?> primitiveType = entry.getValue();
			if(null != primitiveType)
			{
				Object jsonObject = primitiveType.toJSON(options);
				if(null != jsonObject)
				{
					row.put(name, jsonObject);
				}
			}
		}
		return row;
	}

	/**
	 * @param name the name of the field
	 * @param options Serialization options
	 * @return the JSON representation of the field value, or null if there is none
	 * @throws Exception when either of the input arguments is empty or null
	 */
	public Object toJSON(String name, SerializationOptions options) throws Exception
	{
		// An empty name is rejected. An absent key or a key mapped to null returns null.
		ArgumentValidator.validateNotNullOrEmpty(name, "Argument [name] can not be null or empty.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
		
		Object value = null;
		IPrimitiveType<?, ?> primitiveType = get(name);
		if(null != primitiveType)
		{
			value = primitiveType.toJSON(options);
		}

		return value;
	}

	/**
	 * Checks for field.
	 * 
	 * @param name the name
	 * @return true, if successful
	 */
	@BrilabexExtensionApiMethod(since = {6, 6})
	public boolean has(String name)
	{
		return containsKey(name);
	}

	@BrilabexExtensionApiMethod(since = {6, 6})
	public InfoTable toInfoTable()
	{
		InfoTable dt = new InfoTable();
		for(String column : keySet())
		{
			IPrimitiveType value = get(column);
			// Keys mapped to null get no field definition, yet the whole collection is still added
			// as the single row.
			if(value != null)
			{
				dt.addField(new FieldDefinition(column, value.getBaseType()));
			}
		}
		dt.addRow(this);
		return dt;
	}

	public InfoTable toInfoTable(String name)
	{
		// The name argument is not used.
		return toInfoTable();
	}

	@BrilabexExtensionApiMethod(since = {6, 6})
	public NamedValueCollection toNamedValueCollection()
	{
		NamedValueCollection namedValues = new NamedValueCollection();
		for(String key : keySet())
		{
			// Values are unwrapped to their raw form, and keys mapped to null keep a null value.
			namedValues.put(key, getValue(key));
		}
		return namedValues;
	}

	@Override
	public DifferenceCollection getDifferences(IDiffableObject other)
	{
		DifferenceCollection difference = new DifferenceCollection();

		// When other is not a ValueCollection, the result is an empty collection with no name set.
		if(other instanceof ValueCollection)
		{
			ValueCollection otherValues = (ValueCollection) other;
			difference.setName(ValueCollection.class.getSimpleName());

			for(Entry<String, IPrimitiveType> entry : entrySet())
			{
				IPrimitiveType thisValue = entry.getValue();
				// A key present on both sides is compared; a key only here is reported as REMOVE,
				// and a key only in the other collection is reported as ADD by the second loop. A
				// null primitive and a primitive holding a null value are treated alike, so
				// neither side is flagged for that difference.
				if(true == otherValues.containsKey(entry.getKey()))
				{
					IPrimitiveType otherValue = otherValues.get(entry.getKey());
					if(thisValue == null || thisValue.getValue() == null)
					{
						if(otherValue != null && otherValue.getValue() != null)
						{
							difference.add(new Difference(Difference.DiffType.CHANGE, getClass().getSimpleName(),
									new ChangeDifference(entry.getKey(), otherValue.getClass().getSimpleName(),
											thisValue,
											otherValue.getStringValue())));
						}
						continue;
					}
					if(otherValue == null || otherValue.getValue() == null)
					{
						difference.add(new Difference(Difference.DiffType.CHANGE, getClass().getSimpleName(),
								new ChangeDifference(entry.getKey(), thisValue.getClass().getSimpleName(),
										thisValue.getStringValue(),
										otherValue)));
						continue;
					}
					// The exact value comparison runs only when the other value's class is this
					// value's class or a subclass of it. Otherwise the string forms are compared
					// ignoring case, so a STRING "10" and a NUMBER 10 count as equal when they
					// render the same.
					if(thisValue.getClass().isAssignableFrom(otherValue.getClass()))
					{
						if(!isEqual(thisValue, otherValue))
						{
							difference.add(new Difference(Difference.DiffType.CHANGE, getClass().getSimpleName(),
									new ChangeDifference(entry.getKey(), thisValue.getClass().getSimpleName(),
											thisValue.getStringValue(),
											otherValue.getStringValue())));
						}
					}
					else
					{
						if(!thisValue.getStringValue().equalsIgnoreCase(otherValue.getStringValue()))
						{
							difference.add(new Difference(Difference.DiffType.CHANGE, getClass().getSimpleName(),
									new ChangeDifference(entry.getKey(), thisValue.getClass().getSimpleName(),
											thisValue.getStringValue(),
											otherValue.getStringValue())));
						}
					}
				}
				else
				{
					if(thisValue == null || thisValue.getValue() == null)
						continue;
					difference.add(new Difference(Difference.DiffType.REMOVE, getClass().getSimpleName(),
							new NamedDifferenceObject(entry.getKey(), thisValue.getClass().getSimpleName(), thisValue)));
				}
			}
			for(Entry<String, IPrimitiveType> otherEntry : otherValues.entrySet())
			{
				IPrimitiveType otherValue = otherEntry.getValue();
				if(otherValue == null)
				{
					continue;
				}
				if(!containsKey(otherEntry.getKey()))
				{
					difference.add(new Difference(Difference.DiffType.ADD, getClass().getSimpleName(),
							new NamedDifferenceObject(otherEntry.getKey(), otherValue.getClass().getSimpleName(),
									otherValue)));
				}
			}
		}
		return difference;
	}

	private boolean isEqual(IPrimitiveType thisValue, IPrimitiveType otherValue)
	{
		boolean isEqual = false;
		// The cast of otherValue cannot fail here, because getDifferences calls this only after
		// checking that otherValue's class is assignable to thisValue's class.
		if(thisValue instanceof StringPrimitive)
		{
			String thisValueStr = ((StringPrimitive) thisValue).getValue();
			String otherValueStr = ((StringPrimitive) otherValue).getValue();
			isEqual = StringUtilities.areEquivalent(thisValueStr, otherValueStr);
		}
		else
		{
			isEqual = thisValue.compare(thisValue, otherValue) == 0;
		}
		return isEqual;
	}

}
