/*
 * Reads and writes a set of data shape definitions as JSON or XML. Each entry is keyed by a name.
 * The two formats order entries differently. JSON output follows the map's own entry order. XML
 * output follows getOrderedList, which sorts by name without regard to case. The JSON and XML
 * readers also take the key from different places.
 */
package com.brilabex.metadata.collections;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.collections.GenericObjectCollection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@BrilabexExtensionApiClass(since = { 7, 2 }, canInstantiate = true)
public final class DataShapeDefinitionCollection extends GenericObjectCollection<DataShapeDefinition> {
	
	// Each JSON key becomes the collection key as given. The definition's own name is not used
	// here, so a key and its definition's name can differ.
	public static DataShapeDefinitionCollection fromJSON(JSONObject jsonObject, SerializationOptions options) throws Exception {
		DataShapeDefinitionCollection collection = new DataShapeDefinitionCollection();

		// Pull all of the key names from the JSON.
		String[] keyNames = JSONObject.getNames(jsonObject);
		// JSONObject.getNames returns null for an object with no keys, so an empty JSON object
		// gives an empty collection instead of a failed loop.
		if (keyNames != null) {
			// Loop through all of the key names
			for (String key : keyNames) {
				DataShapeDefinition dataShapeDefinition = DataShapeDefinition.fromJSON(jsonObject.getJSONObject(key), options);
				collection.put(key, dataShapeDefinition);
			}
		}		
		return collection;
	}
	
	// Entries are written in the map's iteration order, not sorted, and under their map keys. A
	// reader of the output should not rely on key order.
	public final JSONObject toJSON(SerializationOptions options) throws Exception {		
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

		JSONObject jsonObject = JSONUtilities.createJSON();
		for (final Map.Entry<String, DataShapeDefinition> entry : this.entrySet()) {
			String name = entry.getKey();
			DataShapeDefinition dataShapeDefinition = entry.getValue();
			JSONObject jsonDataShapeDefinition = dataShapeDefinition.toJSON(options);
			jsonObject.put(name, jsonDataShapeDefinition);
		}
		return jsonObject;		
	}
	
	public static DataShapeDefinitionCollection fromXML(Element element, SerializationOptions options) throws Exception {

		DataShapeDefinitionCollection collection = new DataShapeDefinitionCollection();

		// Only direct children named after the DataShapeDefinitions relationship type are read.
		// toXML writes each child under that same tag, so output from toXML reads back here.
		ArrayList<Element> nlElements = XMLUtilities.getChildElementsByTagName(
				element, RelationshipTypes.BrilabexRelationshipTypes.DataShapeDefinitions.name());

		// Loop through every child element defining a data shape definition
		for (int i = 0; i < nlElements.size(); i++) {
			Element eType = nlElements.get(i);
			DataShapeDefinition dataShapeDefinition = DataShapeDefinition.fromXML(eType, options);
			// Unlike fromJSON, the key here comes from the parsed definition's name, not from the
			// element.
			collection.put(dataShapeDefinition.getName(), dataShapeDefinition);
		}

		return collection;
	}
	
	public final Element toXML(Document doc, String name, SerializationOptions options) throws Exception {

		ArgumentValidator.validateNotNull(doc, "Argument [doc] can not be null.");
		ArgumentValidator.validateNotNullOrEmpty(name, "Argument [name] can not be null or empty.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

		Element eCollection = doc.createElement(name);
        // The sorted list keeps the XML child order repeatable from run to run, whatever order the
        // map holds its entries in.
        for (DataShapeDefinition dataShapeDefinition : this.getOrderedList()) {
			Element elementDataShapeDefinition = dataShapeDefinition.toXML(
					doc,
					RelationshipTypes.BrilabexRelationshipTypes.DataShapeDefinitions.name(),
					options);
			eCollection.appendChild(elementDataShapeDefinition);
		}
		return eCollection;
	}
	
	// The values are copied into a new list before sorting, so sorting never changes the
	// collection itself.
	public ArrayList<DataShapeDefinition> getOrderedList() {
	    int nItems = this.size();
	    ArrayList<DataShapeDefinition> alDataShapes = new ArrayList<DataShapeDefinition>(nItems);
	    for(DataShapeDefinition t : this.values()) {
	        alDataShapes.add(t);
	    }
		Comparator<DataShapeDefinition> comparator = new Comparator<DataShapeDefinition>() {
			@Override
			public int compare(final DataShapeDefinition entry1, final DataShapeDefinition entry2) {
				// The comparison ignores case, so "Alpha" sorts before "beta" and "Beta".
				// Collections.sort is stable, so names that differ only in case keep the order
				// they had in values().
				return (entry1.getName().compareToIgnoreCase(entry2.getName()));
			}
		};
        Collections.sort(alDataShapes, comparator);
	    return alDataShapes;
	}	
	
}
