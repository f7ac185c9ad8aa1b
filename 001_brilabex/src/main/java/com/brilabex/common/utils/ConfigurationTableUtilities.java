/*
 * Reconciles live configuration tables with table definitions that come from class annotations or
 * from configurable objects, and reports whether anything changed so the caller knows to persist.
 * Definitions are built by walking a class and its superclasses through loadTableDefinition.
 * populateConfigurationTableStructure then creates, removes and updates tables, and hands each
 * table to reconfigureConfigurationTable and reconfigureInfoTable to align fields and row values.
 * mergeValues carries row values from an older collection into a newer one.
 * validateNameConflictsInConfigurationTables and checkIfDoImport reject clashing or incompatible
 * definitions. getKeyField and findConfigurationTableRow find a row in a multi-row table by its
 * primary-key value.
 */
package com.brilabex.common.utils;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.interfaces.IConfigurableObject;
import com.brilabex.metadata.ConfigurationTableDefinition;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.metadata.annotations.BrilabexSharedConfigurationTableDefinitions;
import com.brilabex.metadata.collections.ConfigurationTableDefinitionCollection;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.ConfigurationTable;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.AspectCollection;
import com.brilabex.types.collections.ConfigurationTableCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.naming.InvalidNameException;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Static helpers that bring configuration tables in line with their definitions, load those
 * definitions from class annotations, merge values between collections and check table-name
 * conflicts, and render a class's declared tables as JSON or XML. No state is kept besides the
 * logger; only generateJSONContent and generateXMLContent are instance methods.
 */
@BrilabexExtensionApiClass(since = {6, 6}, canInstantiate = true)
public final class ConfigurationTableUtilities {
    // Used for the table-removal warnings in populateConfigurationTableStructure and for the
    // import refusals logged by checkIfDoImport.
    private static final Logger _logger = LoggerFactory.getLogger(ConfigurationTableUtilities.class);
    // With matches() the whole name must fit, so the leading and trailing .* make this true
    // whenever the name holds any whitespace character: "my field" matches and "myField" does not.
    // loadTableDefinition uses it to reject field names.
    private static final Pattern WHITE_SPACE_PATTERN = Pattern.compile(".*\\s.*");

    /**
     * <p>
     * Updates the passed-in ConfigurationTableCollection such that it includes all Configuration
     * Tables defined in the passed-is Class.
     * </p>
     *
     * @param tables a non-null ConfigurationTableCollection which may have entries added to it.
     * @param clazz a non-null Class containing the configuration table definitions
     * @return true if the collection is physically different from what it started as.
     *
     * @throws Exception
     */
    public static boolean populateConfigurationTableStructure(ConfigurationTableCollection tables, Class clazz)
            throws Exception {
        // Passes no entity name, relationship type or inherited tables, so removal warnings name
        // only the table, and every missing table is built from its data shape.
        return populateConfigurationTableStructure(null, null, tables, loadConfigurationTableDefinitions(clazz), null);
    }

    public static boolean populateConfigurationTableStructure(ConfigurationTableCollection tables, ConfigurationTableDefinitionCollection definitions)
            throws Exception {
        // Same reconciliation as above, for definitions the caller has already loaded, with no
        // entity context and no inherited tables.
        return populateConfigurationTableStructure(null, null, tables, definitions, null);
    }

    /**
     * <p>
     * Updates the passed-in ConfigurationTableCollection such that it includes all Configuration
     * Tables defined in the ConfigurationTableDefinitionCollection.
     * </p>
     *
     * @param tables a non-null ConfigurationTableCollection which may have entries added to it.
     * @param configTablesToInherit
     * @return true if the collection is physically different from what it started as.
     *
     * @throws Exception
     */
    public static boolean populateConfigurationTableStructure(String entityName,
                                                              RelationshipTypes.BrilabexRelationshipTypes type,
                                                              ConfigurationTableCollection tables,
                                                              ConfigurationTableDefinitionCollection definitions,
                                                              ConfigurationTableCollection configTablesToInherit)
            throws Exception {
        // Becomes true on any creation, removal or update below, so a caller can skip saving when
        // the tables already match.
        boolean needPersistence = false;

        // create the new tables if they are not already there
        for (ConfigurationTableDefinition definition : definitions.values()) {
            // Only names missing from the collection are created here; existing tables keep their
            // rows and are brought in line by the third pass.
            if (tables.getConfigurationTable(definition.getName()) == null) {
                ConfigurationTable configTable = null;
                // An inherited table with the same name is preferred, and its clone, not the
                // inherited instance, is what gets stored.
                if ((configTablesToInherit != null) && configTablesToInherit.containsKey(definition.getName())) {
                    configTable = configTablesToInherit.get(definition.getName()).clone();
                } else {
                    // Without an inherited table, the new table is built from the definition's
                    // shape, multi-row flag, ordinal and hidden flag.
                    configTable = ConfigurationTable.createFromDataShape(definition.getName(), definition.getDataShape(), definition.isMultiRow(), definition.getOrdinal(), definition.isHidden());
                }
                tables.put(configTable.getName(), configTable);
                needPersistence = true;
            }
        }

        // remove any tables that no longer are defined by the collection
        ArrayList<String> tablesToRemove = new ArrayList<>();
        // Names are gathered first and removed in a separate loop, because removing entries from
        // tables while iterating tables.values() would disturb that iteration.
        for (ConfigurationTable table : tables.values()) {
            if (definitions.get(table.getName()) == null) {
                tablesToRemove.add(table.getName());
            }
        }

        if (tablesToRemove.size() > 0) {
            // The message grows with the context given; with entityName "Pump" and a null type it
            // reads "ConfigurationTableDefinition not found for table %s in Pump so removing the
            // configuration Table!".
            StringBuilder errorFormatStr = new StringBuilder("ConfigurationTableDefinition not found for table %s");
            if (!StringUtilities.isNullOrEmpty(entityName)) {
                errorFormatStr.append(" in");
                if (type != null) {
                    errorFormatStr.append(" ").append(type.name());
                }
                errorFormatStr.append(" ").append(entityName);
            }
            errorFormatStr.append(" so removing the configuration Table!");
            for (String tableToRemove : tablesToRemove) {
                // The single %s placeholder is filled with the name of the table being removed.
                String msg = String.format(errorFormatStr.toString(), tableToRemove);
                // The warning is logged and a change is recorded only when remove actually
                // returned a table.
                if (tables.remove(tableToRemove) != null) {
                    _logger.warn(msg);
                    needPersistence = true;
                }
            }
        }
        // This pass runs after creation, so every defined name has a table in the collection by
        // now.
        for (ConfigurationTableDefinition definition : definitions.values()) {
            // we just added these tables so we should not get a null
            ConfigurationTable existingTable = tables.getConfigurationTable(definition.getName());

            // Aligns the table's fields and row values with the definition's shape; single-row
            // tables are also given a row first if they have none.
            if (reconfigureConfigurationTable(existingTable, definition.getDataShape())) {
                needPersistence = true;
            }

            // The multi-row flag is only ever raised: a definition with isMultiRow false leaves an
            // existing multi-row table multi-row.
            if (definition.isMultiRow() && (!existingTable.isMultiRow())) {
                existingTable.setMultiRow(true);
                needPersistence = true;
            }

            // The ordinal always follows the definition, whichever direction it changed.
            if (definition.getOrdinal() != existingTable.getOrdinal()) {
                existingTable.setOrdinal(definition.getOrdinal());
                needPersistence = true;
            }

            // A null description in the definition leaves the table's current description
            // unchanged.
            if (definition.getDescription() != null && !definition.getDescription().equals(existingTable.getDescription())) {
                existingTable.setDescription(definition.getDescription());
                needPersistence = true;
            }

        }
        return needPersistence;
    }

    public static boolean populateSharedConfigurationTableStructure(ConfigurationTableCollection tables, Class clazz)
        throws Exception {
        // Shared definitions come from a different annotation but go through the same
        // reconciliation, with no entity context.
        return populateConfigurationTableStructure(tables, loadSharedConfigurationTableDefinitions(clazz));
    }

    // Builds a fresh, empty collection, so the JSON reflects only what entityClass and its
    // superclasses declare, with new tables and no stored values.
    public JSONObject generateJSONContent(Class entityClass) throws Exception {
        ConfigurationTableCollection tables = new ConfigurationTableCollection();
        ConfigurationTableUtilities.populateConfigurationTableStructure(tables, entityClass);
        return tables.toJSON(new SerializationOptions());
    }

    public Document generateXMLContent(Class entityClass) throws Exception {
        ConfigurationTableCollection tables = new ConfigurationTableCollection();
        ConfigurationTableUtilities.populateConfigurationTableStructure(tables, entityClass);

        // The collection is written under a root element named after the ConfigurationTables
        // relationship type.
        Document doc = XMLUtilities.createDocument();
        doc.appendChild(tables.toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.ConfigurationTables.name(), new SerializationOptions()));

        return doc;
    }

    public static boolean reconfigureConfigurationTable(ConfigurationTable table, DataShapeDefinition dataShape)
            throws Exception {
        // ensure the table has a row
        if (!table.isMultiRow() && (table.getRowCount() <= 0)) {
            // A single-row table with no rows is given one empty row so reconfigureInfoTable has a
            // row to fill with defaults; multi-row tables may stay empty.
            table.addRow(new ValueCollection());
        }

        return reconfigureInfoTable(table, dataShape);
    }

    public static boolean reconfigureInfoTable(InfoTable table, DataShapeDefinition dataShape)
            throws Exception {
        boolean needPersistence = false;

        // With no shape to compare against, nothing is touched and no change is reported.
        if (dataShape == null) {
            return false;
        }

        try {
            // add any fields that need adding
            for (FieldDefinition fieldDefinition : dataShape.getFields().values()) {
                // First pass: every field in the new shape that the table lacks is added to the
                // table's shape as a clone.
                FieldDefinition existingFieldDefinition = table.getDataShape().getFieldDefinition(fieldDefinition.getName());

                if (existingFieldDefinition == null) {
                    // then need to add the field
                    table.getDataShape().addFieldDefinition(fieldDefinition.clone());

                    needPersistence = true;
                }
            }

            // add the default values, converting types
            for (ValueCollection row : table.getRows()) {
                // Second pass: each row is checked against each field of the new shape, filling
                // missing values and converting values whose type differs.
                for (FieldDefinition fieldDefinition : dataShape.getFields().values()) {
                    IPrimitiveType oldValue = row.get(fieldDefinition.getName());
                    // A missing value gets the field's default value if it has one, else the base
                    // type's default when the field is non-nullable; a nullable field with no
                    // default stays absent.
                    if (oldValue == null) {
                        table.getDataShape().addFieldDefinition(fieldDefinition);

                        IPrimitiveType defaultValue = fieldDefinition.getDefaultValue();
                        if (defaultValue != null) {
                            row.put(fieldDefinition.getName(), defaultValue);

                            needPersistence = true;
                        } else if (!fieldDefinition.isNullable()) {
                            row.put(fieldDefinition.getName(), BaseTypes.GetDefault(fieldDefinition.getBaseType()));

                            needPersistence = true;
                        }
                    } else if (oldValue.getBaseType() != BaseTypes.GetDefault(fieldDefinition.getBaseType()).getBaseType()) {
                        // see if we can convert the type
                        try {
                            // This runs when the stored value's base type differs from that of the
                            // base type's default for the field. A null conversion result gives a
                            // non-nullable field the base default and leaves a nullable field's
                            // old value in place.
                            IPrimitiveType convertedValue = BaseTypes.ConvertToPrimitive(oldValue.getValue(), fieldDefinition.getBaseType());
                            if (convertedValue != null) {
                                row.put(fieldDefinition.getName(), convertedValue);
                            } else {
                                if (!fieldDefinition.isNullable()) {
                                    row.put(fieldDefinition.getName(), BaseTypes.GetDefault(fieldDefinition.getBaseType()));
                                }
                            }
                        } catch (Exception ex) {
                            // assign a default value
                            IPrimitiveType defaultValue = fieldDefinition.getDefaultValue();
                            // A failed conversion falls back to the field's default value, then to
                            // the base default for a non-nullable field; a nullable field with no
                            // default keeps its old value.
                            if (defaultValue != null) {
                                row.put(fieldDefinition.getName(), defaultValue);
                            } else if (!fieldDefinition.isNullable()) {
                                row.put(fieldDefinition.getName(), BaseTypes.GetDefault(fieldDefinition.getBaseType()));
                            }
                        }

                        // Any row whose value type differed counts as a change, even when the
                        // value ended up untouched.
                        needPersistence = true;
                    }
                }
            }

            // remove any fields that no longer exist
            ArrayList<String> fieldsToRemove = new ArrayList<>();
            // Third pass: each field still in the table's shape takes the new definition's base
            // type, aspects and ordinal; fields no longer defined are queued for removal.
            for (FieldDefinition existingDefinition : table.getDataShape().getFields().values()) {
                // see if the field still exists
                String fieldName = existingDefinition.getName();
                FieldDefinition newDefinition = dataShape.getFieldDefinition(fieldName);
                if (newDefinition == null) {
                    // Removal is deferred to the loop below so the field map is not changed while
                    // it is being iterated, and continue skips comparing a field that is about to
                    // go.
                    fieldsToRemove.add(fieldName);
                    continue;
                }

                // if the basetypes differ, update the table
                if (existingDefinition.getBaseType() != newDefinition.getBaseType()) {
                    existingDefinition.setBaseType(newDefinition.getBaseType());
                    needPersistence = true;
                }

                // if the aspects are different, update the table
                if (!existingDefinition.aspectsMatch(newDefinition.getAspects())) {
                    existingDefinition.setAspects(newDefinition.getAspects());
                    needPersistence = true;
                }

                // update the ordinals if needed
                if (!existingDefinition.getOrdinal().equals(newDefinition.getOrdinal())) {
                    existingDefinition.setOrdinal(newDefinition.getOrdinal());
                    needPersistence = true;
                }
            }

            // removed the fields that no longer exist
            for (String fieldToRemove : fieldsToRemove) {
                // Each removed field leaves both the shape and every row; exceptions from a row's
                // removal are ignored so one row cannot stop the rest.
                table.getDataShape().getFields().remove(fieldToRemove);
                needPersistence = true;
                // remove the data from the rows
                for (ValueCollection row : table.getRows()) {
                    try {
                        row.remove(fieldToRemove);
                    } catch (Exception e) {
                    }
                }
            }

            // After the rows and fields are aligned, the table's shape is set to the passed-in
            // definition.
            table.setDataShape(dataShape);

        } catch (Exception err) {
            throw err;
        }

        // True if any field was added, defaulted, converted, updated or removed.
        return needPersistence;
    }


    @BrilabexExtensionApiMethod(since = {6, 6})
    public static String getKeyField(ConfigurationTable table) throws Exception{
        // Only multi-row tables have a key field; a single-row table throws a plain Exception.
        if (table.isMultiRow()) {
            String primaryKeyField = null;
            // The loop does not stop at the first match, so if several fields are marked primary
            // key, the last one in the shape's iteration order is returned.
            for(FieldDefinition field : table.getDataShape().getFields().values()){
                if(field.isPrimaryKey()){
                    primaryKeyField = field.getName();
                }
            }

            if(primaryKeyField == null){
                // A multi-row table with no primary-key field is reported as an
                // InvalidRequestException with a not-found status.
                throw new InvalidRequestException(table.getName() + " does not have a primary key field assigned",  RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
            }
            return primaryKeyField;
        } else {
            throw new Exception(table.getName() + " is not a multi-row table");
        }
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public static int findConfigurationTableRow(ConfigurationTable table, String key) throws Exception{
        // Throws, through getKeyField, for a single-row table or one with no primary key, before
        // any row is read.
        String primaryKeyField = getKeyField(table);
        int rowNo = 0;
        int nRows = table.getRowCount();
        // table loop to find the index; returns -1 if the key is not found
        for(rowNo = 0; rowNo < nRows; ++rowNo) {
            ValueCollection row = table.getRow(rowNo);
            // Rows are compared by the key field's string value, and the first match wins: for
            // keys "a", "b", "c", key "b" returns 1 and "z" returns -1.
            String value = row.getStringValue(primaryKeyField);
            if (value.equals(key)) {
                return rowNo;
            }
        }
        return -1;
    }



    /**
     * <p>
     * Loads the definition of all ConfigurationTableDefinitions defined in the passed-in class, expanding them for convenient usage.
     * </p>
     *
     * @param entityClass A class containing the ConfigurationTableDefinitions annotation.
     *
     * @return a ConfigurationTableDefinitionCollection containing all the defined configuration tables
     *
     * @throws Exception
     */
    public static ConfigurationTableDefinitionCollection loadConfigurationTableDefinitions(Class entityClass)
            throws Exception {
        // Keyed by table name, so a later definition with the same name replaces an earlier one.
        ConfigurationTableDefinitionCollection definitions = new ConfigurationTableDefinitionCollection();
        Class loadedClass = entityClass;

        // Walks from entityClass up to Object, so subclass annotations are read first and a
        // superclass definition with the same name replaces the subclass's.
        while (loadedClass != null) {
            BrilabexConfigurationTableDefinitions tableDefinitions = (BrilabexConfigurationTableDefinitions) loadedClass.getAnnotation(BrilabexConfigurationTableDefinitions.class);
            if (tableDefinitions != null) {
                for (BrilabexConfigurationTableDefinition table : tableDefinitions.tables()) {
                    ConfigurationTableDefinition tableDefinition = loadTableDefinition(table);


                    definitions.put(tableDefinition.getName(), tableDefinition);
                }
            }
            loadedClass = loadedClass.getSuperclass();
        }

        return definitions;
    }

    public static ConfigurationTableDefinitionCollection loadConfigurationTableDefinitions(Class entityClass, IConfigurableObject configurableObject)
            throws Exception {
        // The configurable object's effective definitions are added last, so they replace any
        // annotation-defined table with the same name.
        ConfigurationTableDefinitionCollection definitions = loadConfigurationTableDefinitions(entityClass);
        // include the definitions from the configurable object
        definitions.putAll(configurableObject.getEffectiveConfigurationTableDefinitions());

        return definitions;
    }

    public static ConfigurationTableDefinitionCollection loadSharedConfigurationTableDefinitions(Class entityClass)
        throws Exception {
        // Same hierarchy walk and name-keyed replacement as loadConfigurationTableDefinitions, but
        // reading the shared-tables annotation.
        ConfigurationTableDefinitionCollection definitions = new ConfigurationTableDefinitionCollection();
        Class       classObj = entityClass;

        while (classObj != null) {
            BrilabexSharedConfigurationTableDefinitions tableDefinitions = (BrilabexSharedConfigurationTableDefinitions)classObj.getAnnotation(BrilabexSharedConfigurationTableDefinitions.class);
            if (tableDefinitions != null) {
                for (BrilabexConfigurationTableDefinition table : tableDefinitions.tables()) {
                    ConfigurationTableDefinition tableDefinition = loadTableDefinition(table);


                    definitions.put(tableDefinition.getName(), tableDefinition);
                }
            }
            classObj = classObj.getSuperclass();
        }

        return definitions;
    }

    protected static ConfigurationTableDefinition loadTableDefinition(BrilabexConfigurationTableDefinition table)
            throws Exception {
        ConfigurationTableDefinition tableDefinition = new ConfigurationTableDefinition();
        // Copies the annotation's table-level attributes one for one before the shape is built.
        tableDefinition.setName(table.name());
        tableDefinition.setDescription(table.description());
        tableDefinition.setCategory(table.category());
        tableDefinition.setMultiRow(table.isMultiRow());
        tableDefinition.setOrdinal(table.ordinal());
        tableDefinition.setHidden(table.isHidden());

        // load the data shape
        BrilabexDataShapeDefinition dataShape = table.dataShape();
        // Fields are added to the shape in the order the annotation lists them.
        DataShapeDefinition tableShape = new DataShapeDefinition();

        for (BrilabexFieldDefinition field : dataShape.fields()) {
            // One field name with whitespace aborts the whole definition with an
            // InvalidNameException.
            if(WHITE_SPACE_PATTERN.matcher(field.name()).matches()){
                throw new InvalidNameException("Field Definition Name should not contain spaces : " + field.name());
            }
            // The annotation's baseType string must exactly name a BaseTypes constant; otherwise
            // Enum.valueOf throws IllegalArgumentException.
            FieldDefinition     fieldDefinition = new FieldDefinition(field.name(), field.description(), BaseTypes.valueOf(field.baseType()));
            fieldDefinition.setOrdinal(field.ordinal());
            // Aspects are parsed against the field's base type, so the base type must be known
            // before this call.
            fieldDefinition.setAspects(AspectCollection.fromArray(field.aspects(), fieldDefinition.getBaseType()));
            tableShape.addFieldDefinition(fieldDefinition);
        }

        tableDefinition.setDataShape(tableShape);

        return tableDefinition;
    }

    // goes through the existing ConfigurationTable and copies the values from the old
    // to the new if the BaseTypes of the field definitions are compatible
    public static void mergeValues(ConfigurationTableCollection newConfig, ConfigurationTableCollection existingConfig)
            throws Exception {
        // With nothing to merge from, newConfig is left exactly as given.
        if (existingConfig == null) {
            return;
        }

        for (Map.Entry<String, ConfigurationTable> entry : existingConfig.entrySet()) {
            // Tables that exist only in newConfig are never visited and keep their values.
            ConfigurationTable newTable = ((newConfig == null) ? null : newConfig.get(entry.getKey()));

            if (newTable != null) {
                // a new table exists so merge the old into the new
                ConfigurationTable existingTable = entry.getValue();
                List<String>    matchingFields = new ArrayList<String>();
                // go through the new table and find any fields that have a compatible type
                for (FieldDefinition fieldDefinition : newTable.getDataShape().getFields().values()) {
                    FieldDefinition existingFieldDefinition = existingTable.getDataShape().getFieldDefinition(fieldDefinition.getName());
                    // A field is carried over only if it exists in both tables and
                    // BaseTypes.areCompatible accepts the old and new base types.
                    if ((existingFieldDefinition != null) && BaseTypes.areCompatible(existingFieldDefinition.getBaseType(), fieldDefinition.getBaseType())) {
                        matchingFields.add(fieldDefinition.getName());
                    }
                }
                if ((matchingFields.size() > 0) && (existingTable.getRowCount() > 0)) {
                    // Old rows update new rows by position and extra old rows are appended: with 3
                    // old rows and 1 new row, row 0 is updated and rows 1 and 2 are added holding
                    // only the matching fields; new rows beyond the old count are left alone.
                    int existingRowCount = existingTable.getRowCount();
                    int newRowCount = newTable.getRowCount();
                    // go through and copy the data from the old config into the new
                    for (int rowNumber = 0; rowNumber < existingRowCount; rowNumber++) {
                        ValueCollection existingValues = existingTable.getRow(rowNumber);
                        ValueCollection newValues;

                        if (rowNumber < newRowCount) {
                            // update the existing row
                            newValues = newTable.getRow(rowNumber);
                        } else {
                            newValues = new ValueCollection();
                        }
                        for (String fieldName : matchingFields) {
                            newValues.setValue(fieldName, existingValues.get(fieldName));
                        }
                        if (rowNumber >= newRowCount) {
                            // add a new row
                            newTable.addRow(newValues);
                        }
                    }
                }
            } else {
                // just clone the old one into the new collection
                newConfig.put(entry.getKey(), entry.getValue().clone());
            }
        }
    }

    public static Set<String> loadAnnotatedConfigurationTableNames(Class entityClass)
            throws Exception {
        // Collects names from the table-definitions annotation across the whole hierarchy; custom
        // and shared definitions are not included.
        Set<String> configTableNames = new HashSet<String>();
        Class superClass = entityClass;

        while (superClass != null) {
            readConfigurationTableAnnotation(superClass, configTableNames);

            superClass = superClass.getSuperclass();
        }

        return configTableNames;
    }

    private static Set<String> loadAnnotatedConfigurationTableNames(IConfigurableObject entity,Set<String> classesAlreadyRead)
            throws Exception {
        // Classes already listed in classesAlreadyRead are skipped and newly read ones are added,
        // so a superclass shared by several entities contributes its table names only once per
        // validation run and is not reported as conflicting with itself.
        Set<String> configTableNames = new HashSet<String>();
        Class superClass = entity.getClass();
        while (superClass != null) {
            if (!classesAlreadyRead.contains(superClass.getName())) {
                readConfigurationTableAnnotation(superClass, configTableNames);
                classesAlreadyRead.add(superClass.getName());
            }
            superClass = superClass.getSuperclass();
        }
        return configTableNames;
    }

    private static void readConfigurationTableAnnotation(Class superClass, Set<String> configTableNames) throws Exception {
        // Full definitions are built just to read their names, so the whitespace check in
        // loadTableDefinition applies and can throw here too.
        BrilabexConfigurationTableDefinitions tableDefinitions = (BrilabexConfigurationTableDefinitions) superClass.getAnnotation(BrilabexConfigurationTableDefinitions.class);
        if (tableDefinitions != null) {
            for (BrilabexConfigurationTableDefinition table : tableDefinitions.tables()) {
                ConfigurationTableDefinition tableDefinition = loadTableDefinition(table);
                configTableNames.add(tableDefinition.getName());
            }
        }
    }

    public static void validateNameConflictsInConfigurationTables(String entityName, RelationshipTypes.BrilabexRelationshipTypes type,
                                                                  List<IConfigurableObject> entitiesToValidate) throws Exception {

        // names holds every table name from entities checked so far; classesAlreadyRead is shared
        // across entities so inherited annotations are counted once.
        Set<String> names = new HashSet<String>();
        Set<String> classesAlreadyRead = new HashSet<String>();
        // Built once before the loop; type.name() is called here, so type must not be null.
        String
                errorFormatStr =
                "A Name Conflict Has Been Detected With ConfigurationTable names [%s] in "
                        + type.name() + " " + entityName;

        for (IConfigurableObject entity : entitiesToValidate) {
            // An entity whose definitions are null is skipped entirely, including its annotated
            // tables.
            if (entity.getConfigurationTableDefinitions() != null) {
                Set<String> configTableNamesFromCustomTables = entity.getConfigurationTableDefinitions().keySet();
                Set<String> configTableNamesFromAnnotations =
                        loadAnnotatedConfigurationTableNames(entity,classesAlreadyRead);
                Set<String>
                        configTableNames =
                        new HashSet<String>(configTableNamesFromCustomTables);
                configTableNames.addAll(configTableNamesFromAnnotations);
                // The entity's custom and annotated names are merged first and then intersected
                // with earlier entities' names, so only clashes across entities are reported, not
                // a duplicate within one entity.
                configTableNames.retainAll(names); //intersection

                if (configTableNames.size() > 0) {
                    StringBuilder conflictedNames = new StringBuilder();
                    for (String name : configTableNames) {
                        conflictedNames.append(name).append(", ");
                    }
                    // The trailing ", " is cut off: a conflict set {A, B} yields "A, B", in the
                    // set's iteration order.
                    String msg = String.format(errorFormatStr,conflictedNames.substring(0, conflictedNames.length() - 2));

                    throw new InvalidRequestException(msg, RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
                }
                // Names are added only after the check, so an entity is compared only against
                // those before it in the list.
                names.addAll(configTableNamesFromAnnotations);
                names.addAll(configTableNamesFromCustomTables);
            }
        }
    }

    public static boolean checkIfDoImport(String entityName, IConfigurableObject existingEntity,
                                          IConfigurableObject entityBeingImported) {

        // Each refusal is logged and the loop goes on, so every incompatible table is reported
        // before returning.
        boolean doImport = true;

        // If either entity has no definitions, there is nothing to compare and the import is
        // allowed.
        if (CollectionUtilities.isNonEmpty(existingEntity.getConfigurationTableDefinitions())
                && CollectionUtilities.isNonEmpty(entityBeingImported.getConfigurationTableDefinitions())) {
            for (String tableName : entityBeingImported.getConfigurationTableDefinitions().keySet()) {
                if (existingEntity.getConfigurationTableDefinitions().keySet().contains(tableName)) {
                    ConfigurationTableDefinition
                            existingTable =
                            existingEntity.getConfigurationTableDefinitions().get(tableName);
                    ConfigurationTableDefinition
                            newTable =
                            entityBeingImported.getConfigurationTableDefinitions().get(tableName);

                    // Turning a multi-row table into a single-row one is refused; the reverse
                    // change is allowed.
                    if (!newTable.isMultiRow() && existingTable.isMultiRow()) {
                        _logger.error(
                                "Cannot change multi-row configurationTableDefinition [{}] to single row. " +
                                        "The entity [{}] will not be imported.",
                                tableName, entityName);
                        doImport = false;
                    }
                    // A null data shape name on the imported table is ignored; any other name that
                    // differs from the existing one refuses the import.
                    if (newTable.getDataShapeName() != null
                            && !newTable.getDataShapeName().equals(existingTable.getDataShapeName())) {
                        _logger.error(
                                "Cannot change the datashapename of the " +
                                        "configurationTableDefinition [{}] from [{}] to [{}]. " +
                                        "The entity [{}] will not be imported."
                                , tableName, existingTable.getDataShapeName(),
                                newTable.getDataShapeName(), entityName
                        );
                        doImport = false;
                    }
                }
            }
        }
        // False if any shared table failed either check.
        return doImport;
    }

}
