/*
 * Holds event definitions keyed by name and converts them to and from XML and JSON. It can also
 * prepare audit message localization tokens for a given class and entity name. Its diff adds a
 * collection-level comparison on top of the base class result, but only when the other object is
 * also an event collection.
 */
package com.brilabex.metadata.collections;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.metadata.EventDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.collections.NamedObjectCollection;

import java.util.ArrayList;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@BrilabexExtensionApiClass(since = { 6, 6 }, canInstantiate = true)
public final class EventDefinitionCollection extends NamedObjectCollection<EventDefinition> {	
	// Definitions that are not auditable are skipped, so only auditable events receive a token.
	// The class and entity name are passed unchanged to each definition.
	public void generateAuditMessageLocalizationTokens(final Class<?> clazz, String entityName) {
		for (EventDefinition def : values()) {
			if(def.isAuditable()) {
				def.generateAuditMessageLocalizationToken(clazz, entityName);
			}
		}
	}
	
	public static EventDefinitionCollection fromXML(Element element, SerializationOptions options) throws Exception {

		EventDefinitionCollection collection = new EventDefinitionCollection();

		// Only direct children tagged with the EventDefinition relationship type are read. toXML
		// writes children under the same tag.
		ArrayList<Element> nlElements = XMLUtilities.getChildElementsByTagName(
				element, RelationshipTypes.BrilabexRelationshipTypes.EventDefinition.name());

		// Loop through every child element defining a event definition
		for (int i = 0; i < nlElements.size(); i++) {
			Element eType = nlElements.get(i);
			EventDefinition eventDefinition = EventDefinition.fromXML(eType,options);
			// The key is the parsed definition's name, so the element's position has no effect on
			// the key.
			collection.put(eventDefinition.getName(), eventDefinition);
		}

		return collection;
	}

	public final Element toXML(Document doc, String name, SerializationOptions options) throws Exception {

		ArgumentValidator.validateNotNull(doc, "Argument [doc] can not be null.");
		ArgumentValidator.validateNotNullOrEmpty(name, "Argument [name] can not be null or empty.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

		Element eCollection = doc.createElement(name);


		// Children are emitted in getOrderedList order rather than raw map order.
		for (EventDefinition eventDefinition : this.getOrderedList()) {
			eCollection.appendChild(eventDefinition.toXML(doc,	RelationshipTypes.BrilabexRelationshipTypes.EventDefinition.name(),	options));
		}
		return eCollection;
	} 
	
	public static EventDefinitionCollection fromJSON(JSONObject jsonObject, SerializationOptions options) throws Exception {
		EventDefinitionCollection collection = new EventDefinitionCollection();

		// Pull all of the key names from the JSON.
		String[] keyNames = JSONObject.getNames(jsonObject);
		if (keyNames != null) {
			// Loop through all of the key names
			for (String key : keyNames) {
				EventDefinition eventDefinition = EventDefinition.fromJSON(
						jsonObject.getJSONObject(key),options);
				// The key is taken from the parsed definition's name, not from the JSON key it was
				// read under.
				collection.put(eventDefinition.getName(), eventDefinition);
			}
		}		
		return collection;
	} 
	
	public final JSONObject toJSON(SerializationOptions options) throws Exception {
		
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

		JSONObject jsonObject = JSONUtilities.createJSON();
		// This loop uses values() directly, so JSON output follows map order, not the ordered list
		// that toXML uses.
		for (EventDefinition eventDefinition : this.values()) {
			JSONObject jsonEventDefinition = eventDefinition.toJSON(options);
			jsonObject.put(eventDefinition.getName(), jsonEventDefinition);
		}
		return jsonObject;
	}
	
	@Override
	public DifferenceCollection getDifferences(IDiffableObject other) {
		// The base comparison always runs. The per-definition comparison is added only for another
		// EventDefinitionCollection; for any other type only the base result is returned.
		DifferenceCollection difference = super.getDifferences(other);
		if (other instanceof EventDefinitionCollection) {
			difference.addAll(getCollectionDifferences((EventDefinitionCollection) other));
		}
		return difference;
	}
}
