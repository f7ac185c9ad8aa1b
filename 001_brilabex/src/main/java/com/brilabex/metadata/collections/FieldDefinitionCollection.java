/*
 * Holds field definitions keyed by name. They can be converted to and from XML or JSON, copied
 * into a new data shape, cloned, listed in two sort orders, or compared against another
 * collection. Both the XML and JSON writers use getOrderedList. The clone and toDataShape methods
 * give each target clones of the fields rather than the same instances. The diff adds a per-field
 * comparison to the base class result when the other object is also a field collection.
 */
package com.brilabex.metadata.collections;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.collections.NamedObjectCollection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@BrilabexExtensionApiClass(since = { 6, 6 }, canInstantiate = true)
public final class FieldDefinitionCollection extends
		NamedObjectCollection<FieldDefinition> {

	public static FieldDefinitionCollection fromXML(Element element,
			SerializationOptions options) throws Exception {

		FieldDefinitionCollection collection = new FieldDefinitionCollection();

		// Only direct children tagged with the FieldDefinition relationship type are read. toXML
		// writes each field under the same tag, so its output reads back here.
		ArrayList<Element> nlElements = XMLUtilities.getChildElementsByTagName(
				element, RelationshipTypes.BrilabexRelationshipTypes.FieldDefinition.name());

		// Loop through every child element defining a field definition
		for (int i = 0; i < nlElements.size(); i++) {
			Element eType = nlElements.get(i);
			FieldDefinition fieldDefinition = FieldDefinition.fromXML(eType,
					options);
			// The key is the parsed field's name, not anything taken from the element.
			collection.put(fieldDefinition.getName(), fieldDefinition);
		}

		return collection;
	}

	public final Element toXML(Document doc, String name,
			SerializationOptions options) throws Exception {

		ArgumentValidator.validateNotNull(doc, "Argument [doc] can not be null.");
		ArgumentValidator.validateNotNullOrEmpty(name, "Argument [name] can not be null or empty.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

		Element eCollection = doc.createElement(name);

		// Fields are written in getOrderedList order, so the XML is the same whatever order the
		// map holds.
		for (FieldDefinition fieldDefinition : this.getOrderedList()) {
			eCollection.appendChild(fieldDefinition.toXML(doc,
					RelationshipTypes.BrilabexRelationshipTypes.FieldDefinition.name(),
					options));
		}
		return eCollection;
	}

	public static FieldDefinitionCollection fromJSON(JSONObject jsonObject,
			SerializationOptions options) throws Exception {
		FieldDefinitionCollection collection = new FieldDefinitionCollection();

		// Pull all of the key names from the JSON.
		String[] keyNames = JSONObject.getNames(jsonObject);
		if (keyNames != null) {
			// Loop through all of the key names
			for (String key : keyNames) {
				FieldDefinition fieldDefinition = FieldDefinition.fromJSON(
						jsonObject.getJSONObject(key), options);
				// The key is the field's own name, not the JSON key it was read under.
				collection.put(fieldDefinition.getName(), fieldDefinition);
			}
		}
		return collection;
	}

	public final JSONObject toJSON(SerializationOptions options)
			throws Exception {

		// Unlike toXML, options is not checked here first; it is passed straight to each field's
		// toJSON.
		JSONObject jsonObject = JSONUtilities.createJSON();
		for (FieldDefinition fieldDefinition : this.getOrderedList()) {
			jsonObject.put(fieldDefinition.getName(),
					fieldDefinition.toJSON(options));
		}
		return jsonObject;
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public FieldDefinition getFieldDefinition(String name) {
		return this.get(name);
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public void addFieldDefinition(FieldDefinition field) {
		// The key is the field's current name, so a null field throws a NullPointerException. A
		// field renamed after it was added stays under its old key.
		this.put(field.getName(), field);
	}

	/**
	 * Returns a data shape definition using the fields from this field
	 * definition collection
	 */
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public DataShapeDefinition toDataShape() {
		// Each field is cloned before it is added. Later changes to the returned shape's fields do
		// not touch the instances held by this collection.
		DataShapeDefinition dataShape = new DataShapeDefinition();
		for (FieldDefinition fieldDefinition : this.values()) {
			FieldDefinition newDefinition = fieldDefinition.clone();
			dataShape.addFieldDefinition(newDefinition);
		}
		return dataShape;
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public ArrayList<FieldDefinition> getOrderedFields() {
		return this.getOrderedList();
	}
	
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public ArrayList<FieldDefinition> getOrderedFieldsByOrdinal() {
		// This returns the ordinal-sorted list, while getOrderedFields returns getOrderedList. The
		// two can differ when names and ordinals do not sort the same way.
		return this.getOrderedListByOrdinal();
	}
	
	// The values are copied into a new list, so sorting never changes the collection.
	private ArrayList<FieldDefinition> getOrderedListByOrdinal() {
	    int nItems = this.size();
		ArrayList<FieldDefinition> alFields = new ArrayList<FieldDefinition>(nItems);
	    for(FieldDefinition t : this.values()) {
	        alFields.add(t);
	    }
		Comparator<FieldDefinition> comparator = new Comparator<FieldDefinition>() {
			@Override
			public int compare(final FieldDefinition entry1, final FieldDefinition entry2) {
				// Fields are sorted by ascending ordinal. For example, fields with ordinals 2, 0
				// and 1 come out as 0, 1, 2. Collections.sort is stable, so equal ordinals keep
				// their values() order.
				return (entry1.getOrdinal().compareTo(entry2.getOrdinal()));
			}
		};
        Collections.sort(alFields,comparator);
	    return alFields;
	}
	
	

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@Override
	public FieldDefinitionCollection clone() {
		// The new collection gets a copy of the name and description, so it has the same labels as
		// this one.
		FieldDefinitionCollection newFields = new FieldDefinitionCollection();
		newFields.setName(this.getName());
		newFields.setDescription(this.getDescription());

		for (FieldDefinition fieldDefinition : this.values()) {
			FieldDefinition newDefinition = fieldDefinition.clone();
			// Each clone is keyed by its own name. It has no tie to the key this collection held
			// it under.
			newFields.put(newDefinition.getName(), newDefinition);
		}
		return newFields;
	}
	
	@Override
	public DifferenceCollection getDifferences(IDiffableObject other) {
		// The base comparison always runs. The per-field comparison is added only when the other
		// object is a FieldDefinitionCollection.
		DifferenceCollection difference = super.getDifferences(other);
		if (other instanceof FieldDefinitionCollection) {	
			difference.addAll(getCollectionDifferences(
					(FieldDefinitionCollection) other));
		}
		return difference;
	}
}
