/*
 * Holds service mappings keyed by name and converts them to and from XML and JSON without
 * serialization options. getDifferences adds per-entry comparison when both sides are mapping
 * collections. toXML writes each mapping as a child under the ServiceMapping relationship tag that
 * fromXML reads back, and toJSON keys each mapping by name for fromJSON to read.
 */
package com.brilabex.metadata.collections;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.metadata.ServiceMapping;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.collections.NamedObjectCollection;

import java.util.ArrayList;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class ServiceMappingCollection extends NamedObjectCollection<ServiceMapping> {

    /**
     * Only direct children with the ServiceMapping tag are parsed, each stored under the mapping's
     * own name; an element with none gives an empty collection.
     */
    public static ServiceMappingCollection fromXML(Element element) throws Exception {
        ServiceMappingCollection collection = new ServiceMappingCollection();
        ArrayList<Element> nlElements = XMLUtilities.getChildElementsByTagName(element,
                RelationshipTypes.BrilabexRelationshipTypes.ServiceMapping
                        .name());

        for (int i = 0; i < nlElements.size(); i++) {
            Element eType = nlElements.get(i);
            ServiceMapping serviceMapping = ServiceMapping.fromXML(eType);
            collection.put(serviceMapping.getName(), serviceMapping);
        }
        return collection;
    }

    public final Element toXML(Document doc, String name) throws Exception {
        ArgumentValidator.validateNotNull(doc, "Argument [doc] can not be null.");
        ArgumentValidator.validateNotNullOrEmpty(name, "Argument [name] can not be null or empty.");

        Element eCollection = doc.createElement(name);
        for (ServiceMapping serviceMapping : this.getOrderedList()) {
            eCollection.appendChild(serviceMapping.toXML(doc,
                    RelationshipTypes.BrilabexRelationshipTypes.ServiceMapping
                            .name()));
        }
        return eCollection;
    }

    public static ServiceMappingCollection fromJSON(Object object) throws Exception {
        // The argument is cast without a type check, so anything other than a JSONObject fails
        // here with a ClassCastException.
        JSONObject jsonObject = (JSONObject)object;
        ServiceMappingCollection collection = new ServiceMappingCollection();
        // An object with no keys yields null names and so an empty collection.
        String[] keyNames = JSONObject.getNames(jsonObject);
        if (keyNames != null) {
            for (String key : keyNames) {
                // Keys only locate values; entries are stored under each parsed mapping's name.
                ServiceMapping serviceMapping = ServiceMapping.fromJSON(jsonObject.getJSONObject(key));
                collection.put(serviceMapping.getName(), serviceMapping);
            }
        }

        return collection;
    }

    public final JSONObject toJSON() throws Exception {

        JSONObject jsonObject = JSONUtilities.createJSON();
        // Output is keyed by mapping name, matching the one-entry-per-key layout that fromJSON
        // reads.
        for (ServiceMapping serviceMapping : this.getOrderedList()) {
            jsonObject.put(serviceMapping.getName(), serviceMapping.toJSON());
        }

        return jsonObject;
    }

    @Override
    public DifferenceCollection getDifferences(IDiffableObject other) {
        DifferenceCollection difference = super.getDifferences(other);

        // For any other argument, including null, only the inherited differences are returned.
        if (other instanceof ServiceMappingCollection) {
            difference.addAll(super.getCollectionDifferences((ServiceMappingCollection) other));
        }

        return difference;
    }

}
