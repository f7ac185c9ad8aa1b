package com.brilabex.diff;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.INamedObject;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;

import java.util.ArrayList;
import java.util.Arrays;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A list of Difference entries that can also carry a name and description, so a whole collection
 * can be nested inside another as a single change.
 */
public class DifferenceCollection extends ArrayList<Difference> implements
		INamedObject {
	private String _name = "";
	private String _description = "";
	
	@Override
	public String getName() {
		return _name;
	}

	@Override
	public void setName(String name) {
		_name = name;
	}

	@Override
	public String getDescription() {
		return _description;
	}

	@Override
	public void setDescription(String description) {
		_description = description;
	}

	/**
	 * toJSON and toXML both serialize through toInfoTable with default SerializationOptions.
	 */
	public JSONObject toJSON() throws Exception {
		SerializationOptions options = new SerializationOptions(); 
		return toInfoTable().toJSON(options);
	}

	public Element toXML(Document doc, String name) throws Exception {
		SerializationOptions options = new SerializationOptions();
		return toInfoTable().toXML(doc, name, options);
	}
	
	public InfoTable toInfoTable() {
		InfoTable it = new InfoTable();		
		// An empty collection gives an InfoTable with no fields and no rows.
		if(size() > 0) {
			// create the field definitions. assume all elements have the same fields
			for(String column: get(0).toValueCollection().keySet()) {
				IPrimitiveType<?,?> value = get(0).toValueCollection().get(column);
				it.addField(new FieldDefinition(column, value.getBaseType()));
			}
			
			for(Difference diff: this) {
				ValueCollection row = diff.toValueCollection();
				it.addRow(row);
			}
		}		
		return it;
	}
	
	/**
	 * check for a difference between two objects and add the difference to the collection
	 * @param thisObj
	 * @param otherObj
	 * @param propertyName - name of the property
	 * @param parent - the object that contains the property
	 */
	public void checkDifference(Object thisObj, Object otherObj, String propertyName, INamedObject parent) {
		// parentType is the simple class name of parent, so parent must not be null.
		checkDifference(thisObj, otherObj, propertyName, parent.getName(),
				parent.getClass().getSimpleName());
	}

	/**
	 * check for a difference between two objects and add the difference to the collection
	 * @param thisObj
	 * @param otherObj
	 * @param propertyName - name of the property
	 * @param parentName - name of the object that contains the property
	 * @param parentType - type of the object that contains the property
	 */
	public void checkDifference(Object thisObj, Object otherObj, String propertyName, String parentName, String parentType) {
		if(checkNulls(thisObj, otherObj, propertyName, parentName, parentType)) {
			// Relies on the equals of thisObj. With identity equals, distinct objects holding
			// equal values are recorded as changed.
			if (!thisObj.equals(otherObj)) {
				add(new Difference(Difference.DiffType.CHANGE, parentType,
						new ChangeDifference(parentName, propertyName, thisObj, otherObj)));
			}
		}
	}
		
	/**
	 * check for a string difference between two objects and add the difference to the diff collection
	 * @param thisString - the this string
	 * @param otherString - the other string
	 * @param propertyName - name of the property
	 * @param parent - the object that contains the property
	 */
	public void checkStringDifference(String thisString, String otherString, String propertyName, INamedObject parent) {
		checkStringDifference(thisString, otherString, propertyName, parent, false);
	}
	
	/**
	 * check for a string difference between two objects and add the difference to the diff collection
	 * @param thisString - the this string
	 * @param otherString - the other string
	 * @param propertyName - name of the property
	 * @param parent - the object that contains the property
	 * @param ignoreCase boolean to instruct the check to be case insensitive or not
	 */
	public void checkStringDifference(String thisString, String otherString, String propertyName, INamedObject parent, boolean ignoreCase) {
		checkStringDifference(thisString, otherString, propertyName, parent.getName(),
				parent.getClass().getSimpleName(), ignoreCase);
	}
	
	/**
	 * check for a string difference between two objects and add the difference to the diff collection
	 * @param thisString - the this string
	 * @param otherString - the other string
	 * @param propertyName - name of the property
	 * @param parentName - name of the object that contains the property
	 * @param parentType - type of the object that contains the property
	 */
	public void checkStringDifference(String thisString, String otherString, String propertyName, String parentName, String parentType) {
		checkStringDifference(thisString, otherString, propertyName, parentName, parentType, false);
	}
	
	/**
	 * check for a string difference between two objects and add the difference to the diff collection
	 * @param thisString - the this string
	 * @param otherString - the other string
	 * @param propertyName - name of the property
	 * @param parentName - name of the object that contains the property
	 * @param parentType - type of the object that contains the property
	 * @param ignoreCase boolean to instruct the check to be case insensitive or not
	 */
	public void checkStringDifference(String thisString, String otherString, String propertyName, String parentName, String parentType, boolean ignoreCase) {
		if(checkNulls(thisString, otherString, propertyName, parentName, parentType)) {
			// Both sides are trimmed before comparing, so differences only in leading or trailing
			// whitespace are never recorded.
			if (!isStringEqual(thisString, otherString, ignoreCase)) {
				add(new Difference(Difference.DiffType.CHANGE, parentType,
						new ChangeDifference(parentName, propertyName, thisString, otherString)));
			}
		}
	}

	/**
	 * returns whether two strings are equal, with the option to ignore case.
	 * @param thisString - This string
	 * @param otherString - the other string
	 * @param ignoreCase - ignores case upon comparison when true
	 * @return whether two strings are equal
	 */
	private boolean isStringEqual(String thisString, String otherString,
			boolean ignoreCase) {
		boolean isEqual = false;
		if (ignoreCase) {
			// For example, " Abc" and "abc " are equal when case is ignored and unequal otherwise.
			isEqual = thisString.trim().equalsIgnoreCase(otherString.trim());
		} else {
			isEqual = thisString.trim().equals(otherString.trim());
		}
		return isEqual;
	}
	
	/**
	 * check for a date difference and add to the diff collection
	 * @param thisDate - this date
	 * @param otherDate - the other date
	 * @param propertyName - name of the property
	 * @param parent - the object that contains the property
	 */
	public void checkDateDifference(DateTime thisDate, DateTime otherDate, String propertyName, INamedObject parent) {
		checkDateDifference(thisDate, otherDate, propertyName, parent.getName(),
				parent.getClass().getSimpleName());
	}

	/**
	 * check for a date difference and add to the diff collection
	 * @param thisDate - this date
	 * @param otherDate - the other date
	 * @param propertyName - name of the property
	 * @param parentName - name of the object that contains the property
	 * @param parentType - type of the object that contains the property
	 */
	public void checkDateDifference(DateTime thisDate, DateTime otherDate, String propertyName, String parentName, String parentType) {
		if(checkNulls(thisDate, otherDate, propertyName, parentName, parentType)) {
			// Only the instants are compared, so the same moment in a different time zone or
			// chronology counts as no change.
			if (thisDate.getMillis() != otherDate.getMillis()) {
				add(new Difference(Difference.DiffType.CHANGE, parentType,
						new ChangeDifference(parentName, propertyName, thisDate,
								otherDate)));
			}
		}
	}

	/**
	 * check the collection and add the difference to this DiffCollection
	 * 
	 * @param thisObject - this object
	 * @param otherObject - the other object
	 * @param propertyName - the property name
	 * @param parent - the parent object
	 */
	public void checkCollectionDifference(IDiffableObject thisObject,
			IDiffableObject otherObject, String propertyName, INamedObject parent) {
		checkCollectionDifference(thisObject, otherObject, propertyName, parent.getName(),
				parent.getClass().getSimpleName());
	}

	/**
	 * check the collection and add the difference to this DiffCollection
	 * 
	 * @param thisObject - this object
	 * @param otherObject - the other object
	 * @param propertyName - the property name
	 * @param parentName - the parent name
	 * @param parentType - the parent type
	 */
	public void checkCollectionDifference(IDiffableObject thisObject,
			IDiffableObject otherObject, String propertyName, String parentName, String parentType) {
		if(checkNulls(thisObject, otherObject, propertyName, parentName, parentType)) {
			// The nested differences are recorded as one entry, named after the parent and
			// described by the property name. The entry is added only when there is at least one
			// nested difference.
			DifferenceCollection collectionDiff = thisObject
					.getDifferences(otherObject);
			if (collectionDiff.size() > 0) {
				collectionDiff.setName(parentName);
				collectionDiff.setDescription(propertyName);
	
				add(new Difference(Difference.DiffType.CHANGE, parentType, collectionDiff));
			}
		}
	}
	
	/**
	 * check the JSONObjects and add the difference to this DiffCollection
	 * @param thisObject
	 * @param otherObject
	 * @param propertyName
	 * @param parentName
	 * @param parentType
	 * @throws Exception
	 */
	public void checkJSONObjectDifference(JSONObject thisObject,
			JSONObject otherObject, String propertyName, String parentName,
			String parentType) throws Exception {
		if(checkNulls(thisObject, otherObject, propertyName, parentName, parentType)) {
			// Goes through the string overload, so key order and formatting do not count as a
			// change.
			checkJSONObjectDifference(thisObject.toString(), otherObject.toString(), propertyName, parentName, parentType);
		}
	}

	/**
	 * This is the string form used by the JSONObject overload. Null strings are handled by
	 * checkNulls before any parsing.
	 */
	public void checkJSONObjectDifference(String thisJSONString, String otherJSONString, String propertyName, String parentName,
			String parentType) throws Exception {
		if(checkNulls(thisJSONString, otherJSONString, propertyName, parentName, parentType)) {
			ObjectMapper mapper = new ObjectMapper();

			// Invalid JSON throws from readTree. Trees compare structurally, so {"a":1,"b":2}
			// equals {"b":2,"a":1}.
			JsonNode thisTree = mapper.readTree(thisJSONString);
			JsonNode thatTree = mapper.readTree(otherJSONString);

			if (!thisTree.equals(thatTree)) {
				add(new Difference(Difference.DiffType.CHANGE, parentType,
						new ChangeDifference(parentName, propertyName, thisJSONString, otherJSONString)));
			}
		}
	}

	/**
	 *  check image differences
	 * @param thisImage
	 * @param otherImage
	 * @param propertyName
	 * @param parent
	 */
	public void checkImageDifference(byte[] thisImage, byte[] otherImage, String propertyName, INamedObject parent) {
		checkImageDifference(thisImage, otherImage, propertyName, parent.getName(),
				parent.getClass().getSimpleName());
	}

	
	/**
	 *  check image differences
	 * @param thisImage
	 * @param otherImage
	 * @param propertyName
	 * @param parentName
	 * @param parentType
	 */
	public void checkImageDifference(byte[] thisImage, byte[] otherImage, String propertyName, String parentName,
			String parentType) {
		if(checkNulls(thisImage, otherImage, propertyName, parentName, parentType)) {
			// Compares byte contents, not array identity.
			if (!Arrays.equals(thisImage,otherImage)) {
				add(new Difference(Difference.DiffType.CHANGE, parentType,
						new ChangeDifference(parentName, propertyName, thisImage, otherImage)));
			}
		}
	}

	
	/**
	 *  A null check for all the difference check methods.
	 *  Records a difference when exactly one of the objects is null,
	 *  since no equality test can be performed in that case.
	 * @param thisObject - this object
	 * @param otherObject - the other object
	 * @param propertyName - the property name
	 * @param parentName - the parent name 
	 * @param parentType - the parent type
	 * @return true if none of the objects are null
	 */
	private boolean checkNulls(Object thisObject, Object otherObject, String propertyName, String parentName, String parentType) {
		// When both values are null, nothing is recorded and false is returned, so callers skip
		// their own comparison. When exactly one is null, a change is recorded with null on that
		// side, and false is also returned.
		boolean noNulls = false;
		
		if(thisObject == null) {
			if(otherObject != null) {
				add(new Difference(Difference.DiffType.CHANGE, parentType,
						new ChangeDifference(parentName, propertyName, null, otherObject)));
			}
		}
		else {
			if(otherObject == null) {
				add(new Difference(Difference.DiffType.CHANGE, parentType,
						new ChangeDifference(parentName, propertyName, thisObject, null)));
			}
			else {
				noNulls = true;
			}
		}
		
		return noNulls;
	}	
}
