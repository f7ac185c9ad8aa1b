package com.brilabex.metadata.collections;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.diff.ChangeDifference;
import com.brilabex.diff.Difference;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.diff.NamedDifferenceObject;
import com.brilabex.metadata.ConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.relationships.RelationshipTypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration table definitions keyed by table name. HashMap iteration order is arbitrary, so
 * both serializers walk the values sorted by ordinal to give a stable output order.
 */
@BrilabexExtensionApiClass(since = {6, 6}, canInstantiate = true)
public final class ConfigurationTableDefinitionCollection extends HashMap<String, ConfigurationTableDefinition> implements IDiffableObject {
    private static final long serialVersionUID = 1L;

    // Sorts by ascending ordinal. Equal ordinals compare as 0, and Collections.sort is stable, so
    // such tables keep their HashMap iteration order among themselves. Values must be non-null
    // once there is more than one to compare.
    static private final Comparator<ConfigurationTableDefinition> ordinalComparator = new Comparator<ConfigurationTableDefinition>() {

                                                                                        @Override
                                                                                        public int compare(final ConfigurationTableDefinition o1, final ConfigurationTableDefinition o2) {
                                                                                            return Integer.compare(o1.getOrdinal(), o2.getOrdinal());
                                                                                        }
                                                                                    };

    public ConfigurationTableDefinitionCollection() {
        super();
    }

    public ConfigurationTableDefinitionCollection(final int initialCapacity) {
        super(initialCapacity);
    }

    /**
     * Populates the collection from a JSON representation. The JSON is assumed to be in the format:
     * {tableName: {JSON configuration table definition} }, ...
     * 
     * @param jsonObject
     *            A JSON representation that should be put into the collection format
     * @param options
     *            Options and flags that should be honored during the ser/deserialization
     * @return The populated collection
     * @throws Exception
     */
    public static ConfigurationTableDefinitionCollection fromJSON(final JSONObject jsonObject, final SerializationOptions options) throws Exception {
        // A null object, or one with no keys, gives an empty collection, because
        // JSONObject.getNames returns null for an empty object. The JSON key is not used as the
        // map key. Entries are stored under table.getName(), so if two keys hold tables with the
        // same name, only the one read last is kept and no error is raised, unlike fromXML.
        final ConfigurationTableDefinitionCollection configurationData = new ConfigurationTableDefinitionCollection();

        if (jsonObject != null) {
            // Pull all of the key names from the JSON.
            final String[] keyNames = JSONObject.getNames(jsonObject);
            if (keyNames != null) {
                // Loop through all of the key names
                for (final String key : keyNames) {
                    // Get the JSON for the table definition
                    final JSONObject jsonTable = jsonObject.getJSONObject(key);
                    // Get the configuration table definition from the JSON
                    final ConfigurationTableDefinition table = ConfigurationTableDefinition.fromJSON(jsonTable, options);
                    // Null results are dropped rather than stored under a null name.
                    if (table != null) {
                        // Store the table with the key of the collection being the table definition name, and the
                        // value of the collection being the table definition.
                        configurationData.put(table.getName(), table);

                    }
                }
            }
        }

        return configurationData;
    }

    /**
     * Saves the contents of this object as a JSON object. The JSON is assumed to be in the format: {tableName: {JSON configuration table definition} },
     * ...
     * 
     * @param options
     *            Options and flags that should be honored during the ser/deserialization
     * @return A newly constructed JSON representation of this object
     * @throws Exception
     */
    public JSONObject toJSON(final SerializationOptions options) throws Exception {
        // Create the JSON object to store the tables
        final JSONObject jsonTables = JSONUtilities.createJSON();

        // Loop through our tables, ordered by ordinal
        for (final ConfigurationTableDefinition table : this.getValuesSortedByOrdinal()) {
            // Convert to JSON
            final JSONObject jsonTable = table.toJSON(options);

            // The output key is the table's own name, which matches how fromJSON keys its entries.
            jsonTables.put(table.getName(), jsonTable);
        }
        return jsonTables;
    }

    /**
     * Populates the collection from an XML representation
     * 
     * @param element
     *            An XML element that should be parsed into the collection format
     * @param options
     *            Options and flags that should be honored during the ser/deserialization
     * @return The populated collection
     * @throws Exception
     */
    public static ConfigurationTableDefinitionCollection fromXML(final Element element, final SerializationOptions options) throws Exception {
        // Every child element is read whatever its tag, which matches toXML writing one child per
        // definition. A repeated table name throws instead of overwriting the earlier entry.
        final ConfigurationTableDefinitionCollection configurationTableDefinitionCollection = new ConfigurationTableDefinitionCollection();
        for (final Element definition : XMLUtilities.getChildElements(element)) {
            final ConfigurationTableDefinition configTableDefinition = ConfigurationTableDefinition.fromXML(definition, options);
            if (configurationTableDefinitionCollection.containsKey(configTableDefinition.getName())) {
                throw (new RuntimeException("Configuration Table Definition by name [" + configTableDefinition.getName() + "] already exists"));
            } else {
                configurationTableDefinitionCollection.put(configTableDefinition.getName(), configTableDefinition);
            }
        }
        return configurationTableDefinitionCollection;
    }

    /**
     * Saves the contents of this object as an XML element
     * 
     * @param doc
     *            The owner XML document
     * @param name
     *            The name of the new XML element
     * @param options
     *            Options and flags that should be honored during the ser/deserialization
     * @return The newly constructed XML element representing this object
     * @throws Exception
     */
    public Element toXML(final Document doc, final String name, final SerializationOptions options) throws Exception {
        // Convert the tables to an XML representation
        final Element eInfoTables = doc.createElement(name);

        // Loop through our table definitions, ordered by ordinal
        for (final ConfigurationTableDefinition definition : this.getValuesSortedByOrdinal()) {
            final Element eDefinition = definition.toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.ConfigurationTableDefinition.name(), options);
            eInfoTables.appendChild(eDefinition);
        }
        return eInfoTables;
    }

    // Only another ConfigurationTableDefinitionCollection is compared; any other argument,
    // including null, gives an empty collection. Null values are allowed in both maps. A key that
    // is null on both sides gives no difference, and a null value whose key is absent on the other
    // side is neither a REMOVE nor an ADD.
    @Override
    public DifferenceCollection getDifferences(IDiffableObject other) {
        DifferenceCollection difference = new DifferenceCollection();

        if (other instanceof ConfigurationTableDefinitionCollection) {
            ConfigurationTableDefinitionCollection otherCol = (ConfigurationTableDefinitionCollection) other;

            // Loop through this group, checking against the other. If there is no matching table definition,
            // there is a difference (the other is missing)
            for (Map.Entry<String, ConfigurationTableDefinition> entry : this.entrySet()) {
                ConfigurationTableDefinition thisDefinition = entry.getValue();
                // Using containsKey rather than get() != null separates a key mapped to null,
                // which is a CHANGE to or from null, from a missing key, which is a REMOVE.
                if (otherCol.containsKey(entry.getKey())) {
                    ConfigurationTableDefinition otherDefinition = otherCol.get(entry.getKey());
                    if (thisDefinition != null) {
                        if (otherDefinition != null) {
                            // Both are non-null: check their differences
                            difference.addAll(thisDefinition.getDifferences(otherDefinition));
                        } else {
                            // Change to null
                            difference.add(new Difference(Difference.DiffType.CHANGE, this.getClass().getSimpleName(), new ChangeDifference(entry.getKey(), thisDefinition
                                    .getClass().getSimpleName(), thisDefinition, otherDefinition)));
                        }
                    } else {
                        if (otherDefinition != null) {
                            // Change from null (add)
                            difference.add(new Difference(Difference.DiffType.CHANGE, this.getClass().getSimpleName(), new ChangeDifference(entry.getKey(),
                                    otherDefinition.getClass().getSimpleName(), thisDefinition, otherDefinition)));
                        }
                        // Else both are null: do nothing
                    }
                } else {
                    if (thisDefinition != null) {
                        // This has a definition and the other does not: non-null change (delete)
                        difference.add(new Difference(Difference.DiffType.REMOVE, this.getClass().getSimpleName(), new NamedDifferenceObject(entry.getKey(), entry
                                .getValue().getClass().getSimpleName(), entry.getValue())));
                    }
                }
            }
            // Loop through all table definitions in the other group. If there is no matching table definition by name,
            // there is a difference (this one is missing)
            for (Map.Entry<String, ConfigurationTableDefinition> otherEntry : otherCol.entrySet()) {
                ConfigurationTableDefinition otherTableDef = otherEntry.getValue();
                // Keys present in both maps were already compared in the first loop, so only keys
                // absent here produce an ADD.
                if (otherTableDef != null && !this.containsKey(otherEntry.getKey())) {
                    difference.add(new Difference(Difference.DiffType.ADD, this.getClass().getSimpleName(), new NamedDifferenceObject(otherEntry.getKey(), otherTableDef
                            .getClass().getSimpleName(), otherTableDef)));
                }
            }
        }
        return difference;
    }

    // Sorts a new copy of the values and leaves the map unchanged. Both toJSON and toXML use it,
    // so the two formats list tables in the same order.
    private List<ConfigurationTableDefinition> getValuesSortedByOrdinal() {
        List<ConfigurationTableDefinition> valuesList = new ArrayList<ConfigurationTableDefinition>(this.values());
        Collections.sort(valuesList, ordinalComparator);
        return valuesList;
    }
}
