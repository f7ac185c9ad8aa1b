/*
 * Holds service definitions keyed by name and converts the collection to and from XML and JSON,
 * with getDifferences adding per-entry comparison on top of the inherited one. The writers and
 * readers are paired: toXML emits one child per definition under the ServiceDefinition
 * relationship tag that fromXML reads back. toJSON writes each definition under its name, and
 * fromJSON reads one entry per key.
 */
package com.brilabex.metadata.collections;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.collections.NamedObjectCollection;

import java.util.ArrayList;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@BrilabexExtensionApiClass(since = {6, 6}, canInstantiate = true)
public final class ServiceDefinitionCollection extends NamedObjectCollection<ServiceDefinition> {

    // Only direct children tagged with the ServiceDefinition relationship name are read; each
    // parsed definition is stored under its own name, and an element with none yields an empty
    // collection.
    public static ServiceDefinitionCollection fromXML(Element element, SerializationOptions options) throws Exception {
        ServiceDefinitionCollection collection = new ServiceDefinitionCollection();
        ArrayList<Element> nlElements = XMLUtilities.getChildElementsByTagName(element,
                RelationshipTypes.BrilabexRelationshipTypes.ServiceDefinition
                        .name());

        for (int i = 0; i < nlElements.size(); i++) {
            Element eType = nlElements.get(i);
            ServiceDefinition serviceDefinition = ServiceDefinition.fromXML(eType, options);
            collection.put(serviceDefinition.getName(), serviceDefinition);
        }
        return collection;
    }

    public final Element toXML(Document doc, String name, SerializationOptions options) throws Exception {
        ArgumentValidator.validateNotNull(doc, "Argument [doc] can not be null.");
        ArgumentValidator.validateNotNullOrEmpty(name, "Argument [name] can not be null or empty.");
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

        // The wrapper takes the caller's name, while the children always carry the fixed tag that
        // fromXML looks for.
        Element eCollection = doc.createElement(name);
        for (ServiceDefinition serviceDefinition : this.getOrderedList()) {
            eCollection.appendChild(serviceDefinition.toXML(doc,
                    RelationshipTypes.BrilabexRelationshipTypes.ServiceDefinition
                            .name(), options));
        }
        return eCollection;
    }

    public static ServiceDefinitionCollection fromJSON(JSONObject jsonObject, SerializationOptions options)
            throws Exception {
        ServiceDefinitionCollection collection = new ServiceDefinitionCollection();
        // getNames gives null for an object with no keys, which is why the null check stands
        // before the loop.
        String[] keyNames = JSONObject.getNames(jsonObject);
        if (keyNames != null) {
            for (String key : keyNames) {
                // Every value must be a JSON object; the key only locates it, since the entry is
                // stored under the parsed definition's name.
                ServiceDefinition serviceDefinition = ServiceDefinition.fromJSON(jsonObject.getJSONObject(key), options);
                collection.put(serviceDefinition.getName(), serviceDefinition);
            }
        }

        return collection;
    }

    public final JSONObject toJSON(SerializationOptions options) throws Exception {
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

        JSONObject jsonObject = JSONUtilities.createJSON();
        for (ServiceDefinition serviceDefinition : this.getOrderedList()) {
            jsonObject.put(serviceDefinition.getName(), serviceDefinition.toJSON(options));
        }

        return jsonObject;
    }

    @Override
    public DifferenceCollection getDifferences(IDiffableObject other) {
        DifferenceCollection difference = super.getDifferences(other);

        // A null or differently typed other gets only the inherited differences.
        if (other instanceof ServiceDefinitionCollection) {
            difference.addAll(super.getCollectionDifferences((ServiceDefinitionCollection) other));
        }

        return difference;
    }

}
