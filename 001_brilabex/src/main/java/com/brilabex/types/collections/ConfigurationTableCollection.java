/*
 * Holds configuration tables keyed by name, and reads or writes single property values in the
 * first row of each table. When a table is empty it falls back to the field's default; when a
 * value is missing it can fall back to a default the caller supplies. The bulk setters take nested
 * maps or JSON objects keyed by table and then by property, and pass every entry through setValue,
 * so conversion and error rules are the same everywhere. JSON and XML output lists tables by
 * ordinal and then by name, and differences add a comparison of each table to the base name and
 * description check.
 */
package com.brilabex.types.collections;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.ConfigurationTable;
import com.brilabex.types.InfoTable;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@BrilabexExtensionApiClass(since = {6, 6}, canInstantiate = true)
public final class ConfigurationTableCollection extends NamedObjectCollection<ConfigurationTable>
{
    // Sorts by ordinal ascending and breaks ties by name, ignoring case. For example, (2,"b"),
    // (1,"z") and (1,"A") sort as "A", "z", "b". This gives serialized output a fixed order
    // whatever order the tables were inserted in.
    private static final Comparator<ConfigurationTable> ordinalComparator = new Comparator<ConfigurationTable>() {
        @Override
        public int compare(ConfigurationTable o1, ConfigurationTable o2) {
            int comparison = Integer.valueOf(o1.getOrdinal()).compareTo(o2.getOrdinal());
            if (comparison == 0) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            } else {
                return comparison;
            }
        }
    };

    @BrilabexExtensionApiMethod(since = {6, 6})
    public ConfigurationTable getConfigurationTable(String tableName)
    {
        // An exact key lookup in the map, which gives null when no table has that name.
        return get(tableName);
    }


    @BrilabexExtensionApiMethod(since = {6, 6})
    public Object getValue(String tableName, String propertyName) {
        InfoTable table = getConfigurationTable(tableName);
        
        if (table == null) return null;
        
        if (table.getDataShape().getFieldDefinition(propertyName) == null) return null;
        
        // Only an empty table falls back to the field's declared default. A row that holds null
        // still returns null here, unlike getValueWithDefault.
        if ((table.getRowCount() <= 0) && (table.getDataShape().getFieldDefinition(propertyName).getDefaultValue() != null))
            return table.getDataShape().getFieldDefinition(propertyName).getDefaultValue().getValue();

        // Configuration values live in row 0, and any further rows of a multi-row table are
        // ignored.
        return table.getRow(0).getValue(propertyName);
    }
    
    @BrilabexExtensionApiMethod(since = {6, 6})
    public Object getValueWithDefault(String tableName, String propertyName, Object defaultValue) {
        InfoTable table = getConfigurationTable(tableName);
        
        if (table == null) return defaultValue;
        
        if (table.getDataShape().getFieldDefinition(propertyName) == null) return defaultValue;
        
        // Uses hasDefaultValue, whereas getValue tests getDefaultValue for null.
        if ((table.getRowCount() <= 0) && (table.getDataShape().getFieldDefinition(propertyName).hasDefaultValue()))
            return table.getDataShape().getFieldDefinition(propertyName).getDefaultValue().getValue();

        Object val = table.getRow(0).getValue(propertyName);
        
        // The caller's default covers a missing table, a missing field or a null stored value. For
        // an empty table, the field default takes precedence over it.
        if (val == null) val = defaultValue;
        
        return val;
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public Boolean isMultiRow(String tableName) {
    	ConfigurationTable table = getConfigurationTable(tableName);
        
        // A missing table reports false rather than null, so callers can unbox the result without
        // a null check.
        if (table == null) return false;
        
        return table.isMultiRow();
    }
    
    @BrilabexExtensionApiMethod(since = {7, 4})
    public Boolean isHidden(String tableName) {
        ConfigurationTable table = getConfigurationTable(tableName);

        if (table == null) return false;

        return table.isHidden();
    }
    
    @BrilabexExtensionApiMethod(since = {6, 6})
    public IPrimitiveType getPrimitive(String tableName, String propertyName)
    {
    	InfoTable table = getConfigurationTable(tableName);
        
        if (table == null) return null;
        
        // Unlike getValue, this checks neither that the field exists nor its default, and an empty
        // table simply gives null.
        if (table.getRowCount() <= 0) return null;

        return table.getRow(0).getPrimitive(propertyName);
    }


    @BrilabexExtensionApiMethod(since = {6, 6})
    public void setValue(String tableName, String propertyName, Object value) throws Exception {

        InfoTable table = getConfigurationTable(tableName);

        if (table == null) {
            throw new Exception("Table [" + tableName + "] does not exist");
        }

        if (table.getRowCount() <= 0) {
            throw new Exception("Table [" + tableName + "] does not have any data");
        }

        // Reads the existing primitive from row 0. A null here means the row has no such field,
        // which is reported by the exception in the else branch.
        IPrimitiveType rawValue = table.getRow(0).getPrimitive(propertyName);

        if (null != rawValue) {
            // Converts the value to the field's declared base type. A null result from the
            // conversion is rejected below.
            IPrimitiveType primitiveValue = BaseTypes.ConvertToPrimitive(value, table.getDataShape().getFieldDefinition(propertyName).getBaseType());

            if (null != primitiveValue) {
                // Mutates the primitive already in the row in place, so the row keeps the same
                // primitive object.
                rawValue.setValue(primitiveValue.getValue());
            } else {
                throw new Exception("Invalid value specified for field [" + propertyName + "]" +
                        " of table [" + tableName + "]." +
                        " That is, tables do not support null field values.");
            }
        } else {
            throw new Exception("Table [" + tableName + "] does not have a field named [" + propertyName + "]");
        }
    }

    // A null outer map does nothing. Each table is handed to the per-table overload, and an
    // exception stops the loop without undoing tables or properties already set.
    public void setValues(Map<String,Map<String,Object>> propertyMapsByTableName) throws Exception {
        if (null != propertyMapsByTableName) {
            for (Map.Entry<String, Map<String, Object>> entry : propertyMapsByTableName.entrySet()) {
                String tableName = entry.getKey();
                Map<String, Object> propertyValuesByName = entry.getValue();
                setValues(tableName, propertyValuesByName);
            }
        }
    }

    // A missing table throws even when the property map is null or empty. A null map for an
    // existing table does nothing.
    public void setValues(String tableName, Map<String,Object> propertyValuesByName) throws Exception {
        if (null != get(tableName)) {
            if (null != propertyValuesByName) {
                for (Map.Entry<String, Object> entry : propertyValuesByName.entrySet()) {
                    String propertyName = entry.getKey();
                    Object propertyValue = entry.getValue();

                    setValue(tableName, propertyName, propertyValue);
                }
            }
        } else {
            throw new Exception("Table [" + tableName + "] does not exist");
        }
    }

    public void setValues(String tableName, JSONObject properties) throws Exception {
        if (null != get(tableName)) {
            if (null != properties) {
                Iterator<String> propertyNamesIterator = properties.keys();

                while (propertyNamesIterator.hasNext()) {
                    String propertyName = propertyNamesIterator.next();
                    Object propertyValue;

                    if (null != propertyName) {
                        propertyValue = properties.get(propertyName);
                    } else {
                        propertyValue = null;
                    }

                    // Raw JSON values pass straight to setValue, where BaseTypes conversion turns
                    // them into the field's type.
                    setValue(tableName, propertyName, propertyValue);
                }
            }
        } else {
            throw new Exception("Table [" + tableName + "] does not exist");
        }
    }
    
    public void setValues(JSONObject propertiesByTableName) throws Exception {
        if (null != propertiesByTableName) {
            Iterator<String> tableNamesIterator = propertiesByTableName.keys();

            while (tableNamesIterator.hasNext()) {
                String tableName = tableNamesIterator.next();
                JSONObject propertyValuesByName;

                if (null != tableName) {
                    // org.json's getJSONObject throws if the value under this key is not a JSON
                    // object.
                    propertyValuesByName = propertiesByTableName.getJSONObject(tableName);
                } else {
                    propertyValuesByName = null;
                }

                setValues(tableName, propertyValuesByName);
            }
        }
    }

    @Override
    public ConfigurationTableCollection clone()
    {
        // Copies name and description and clones each table. Entries are keyed by the table's own
        // name rather than the source map key.
        ConfigurationTableCollection copy = new ConfigurationTableCollection();
        copy.setName(getName());
        copy.setDescription(getDescription());
        for(ConfigurationTable table : values())
        {
            copy.put(table.getName(), table.clone());
        }

        return copy;
    }

    public InfoTable toInfoTable()
    {
        try {
            // Builds a two-column table, name plus the configuration table wrapped as an infotable
            // value, in map iteration order rather than by ordinal.
            InfoTable it = new InfoTable();
            it.addField(new FieldDefinition("name", BaseTypes.STRING));
            it.addField(new FieldDefinition("configurationData", BaseTypes.INFOTABLE));

            for(ConfigurationTable infoTable : values())
            {
                ValueCollection values = new ValueCollection();
                values.put("name", new StringPrimitive(infoTable.getName()));
                values.put("configurationData", new InfoTablePrimitive(infoTable));
                it.addRow(values);
            }

            return it;
        }
        catch(Exception ex)
        {
            // Any failure yields null instead of propagating, so callers must check the result.
            return null;
        }
    }

    public static ConfigurationTableCollection fromXML(Element element, SerializationOptions options) throws Exception
    {
        ConfigurationTableCollection configurationData = new ConfigurationTableCollection();

        // Only child elements named after the ConfigurationTable relationship type are read, which
        // is the same tag toXML writes.
        ArrayList<Element> alConfigurationTables = XMLUtilities.getChildElementsByTagName(element, RelationshipTypes.BrilabexRelationshipTypes.ConfigurationTable.name());
        for (Element eTable : alConfigurationTables) {
            // The key comes from the element's name attribute, not from the parsed table's name.
            String tableName = eTable.getAttribute("name");
            ConfigurationTable table = ConfigurationTable.fromXML(eTable, options);
            if (table != null) {
                // The duplicate check applies only to tables that parsed to non-null. Null results
                // are skipped silently.
                if(configurationData.containsKey(tableName)) {
                    throw new RuntimeException("Duplicate Configuration Table Definition found for [ " + tableName + " ]");
                }
                configurationData.put(tableName, table);
            }
        }
        return configurationData;
    }

    public static ConfigurationTableCollection fromJSON(JSONObject jsonObject, SerializationOptions options) throws Exception
    {
        ConfigurationTableCollection configurationData = new ConfigurationTableCollection();

        if(jsonObject != null) {
            // org.json's getNames returns null for an object with no keys, hence the guard.
            String[] keyNames = JSONObject.getNames(jsonObject);
            if (keyNames != null) {
                for (String key : keyNames) {
                    JSONObject jsonTable = jsonObject.getJSONObject(key);
                    ConfigurationTable table = ConfigurationTable.fromJSON(jsonTable, options);
                    if (table != null) {
                        // Keyed by the table's own name rather than the JSON key, with no
                        // duplicate check, so a later table with the same name replaces an earlier
                        // one.
                        configurationData.put(table.getName(), table);
                    }
                }
            }
        }
        return configurationData;
    }

    public final JSONObject toJSON(SerializationOptions options) throws Exception {
        // Options are mandatory here, unlike in fromJSON, which passes them through unchecked.
        ArgumentValidator.validateNotNull(options,"Argument [options] can not be null.");

        JSONObject jsonTables = JSONUtilities.createJSON();

        for (ConfigurationTable table : getValuesSortedByOrdinal()) {
            JSONObject jsonTable = table.toJSON(options);
            jsonTables.put(table.getName(), jsonTable);
        }

        return jsonTables;
    }

    public final Element toXML(Document doc, String name, SerializationOptions options) throws Exception {
        ArgumentValidator.validateNotNull(doc,"Argument [doc] can not be null.");
        ArgumentValidator.validateNotNullOrEmpty(name, "Argument [name] can not be null or empty.");
        ArgumentValidator.validateNotNull(options,"Argument [options] can not be null.");

        // The caller chooses the outer element's name, while each child uses the fixed
        // ConfigurationTable tag, so fromXML can read the output back.
        Element eInfoTables = doc.createElement(name);
        for (ConfigurationTable table : getValuesSortedByOrdinal()) {
            Element eInfoTable = table.toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.ConfigurationTable.name(), options);
            eInfoTables.appendChild(eInfoTable);
        }

        return eInfoTables;
    }


    /**
     * Obtains the  differences between this object and the other diffable objects passed in.
     *
     * @param other the object to check against to verify differences.
     * @return The differences of the objects.
     */
    @Override
    public DifferenceCollection getDifferences(IDiffableObject other) {
        // The base class compares name and description, and this adds table-by-table adds, removes
        // and changes only when the other object is also a ConfigurationTableCollection.
        DifferenceCollection difference = super.getDifferences(other);

        if (other instanceof ConfigurationTableCollection) {
         difference.addAll(getCollectionDifferences((ConfigurationTableCollection)other));
        }

        return difference;
    }

    private List<ConfigurationTable> getValuesSortedByOrdinal(){
        // Sorts a copy, so the map's own iteration order is left unchanged.
        List<ConfigurationTable> valuesList = new ArrayList<>(values());
        Collections.sort(valuesList, ordinalComparator);
        return valuesList;
    }

}
