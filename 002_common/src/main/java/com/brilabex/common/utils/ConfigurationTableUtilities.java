package com.brilabex.common.utils;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.metadata.ConfigurationTableDefinition;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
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
import java.util.List;

import org.json.JSONObject;
import org.w3c.dom.Document;

/**
 * Keeps an entity's configuration tables in step with the table definitions declared in
 * annotations on its class hierarchy.
 */
public final class ConfigurationTableUtilities {

  /* --------------------------
   * Load Configuration Tables
   * -------------------------- */

  /**
   * Populate Configuration Tables
   *
   * @param tables ConfigurationTableCollection to be populated
   * @param entityClass where to get configuration table definitions
   * @return boolean - whether configuration tables were changed
   * @throws Exception could not populate configuration table collection
   */
  public static boolean populateConfigurationTableStructure(ConfigurationTableCollection tables, Class entityClass) throws Exception {
    return populateConfigurationTableStructure(tables, ConfigurationTableUtilities.loadConfigurationTableDefinitions(entityClass));
  }

  /**
   * Populate Shared Configuration Tables
   *
   * @param tables ConfigurationTableCollection to be populated
   * @param entityClass where to get shared configuration table definitions
   * @return boolean - whether configuration tables were changed
   * @throws Exception could not populate configuration table collection
   */
  public static boolean populateSharedConfigurationTableStructure(ConfigurationTableCollection tables, Class entityClass) throws Exception {
    // Shared definitions come from a separate annotation but are synchronized the same way.
    return populateConfigurationTableStructure(tables, ConfigurationTableUtilities.loadSharedConfigurationTableDefinitions(entityClass));
  }

  /**
   * Builds a fresh collection from the class's definitions only, so the output shows the declared
   * structure, not stored data. The change flag is ignored.
   */
  public JSONObject generateJSONContent(Class entityClass) throws Exception {
    ConfigurationTableCollection tables = new ConfigurationTableCollection();
    ConfigurationTableUtilities.populateConfigurationTableStructure(tables, entityClass);
    return tables.toJSON();
  }

  public org.w3c.dom.Document generateXMLContent(Class entityClass) throws Exception {
    ConfigurationTableCollection tables = new ConfigurationTableCollection();
    ConfigurationTableUtilities.populateConfigurationTableStructure(tables, entityClass);

    org.w3c.dom.Document doc = XMLUtilities.createDocument();
    // The root element is named after the ConfigurationTables relationship type.
    doc.appendChild(tables.toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.ConfigurationTables.name()));

    return doc;
  }

  /**
   * Populate Configuration Tables
   *
   * @param tables ConfigurationTableCollection to be populated
   * @param defs ConfigurationTableDefinitionCollection where to get configuration tables from
   * @return boolean - whether configuration tables were changed
   * @throws Exception
   */
  public static boolean populateConfigurationTableStructure(ConfigurationTableCollection tables, ConfigurationTableDefinitionCollection defs) throws Exception {
    // There are three passes in this order: add missing tables, drop undefined ones, then
    // reconcile each table. Adding first ensures the last pass finds a table for every definition.
    // The result is true when anything changed, so the caller knows to persist.
    boolean needPersistence = false;
    // loop the table definitions
    for (ConfigurationTableDefinition def : defs.values()) {
      // add it to the ConfigurationTableCollection if the tables does not have
      // this one already
      if (tables.getConfigurationTable(def.getName()) == null) {
        // A new table also goes through the reconcile pass below. That pass gives a single-row
        // table its first row if it has none.
        ConfigurationTable cfgtable = ConfigurationTable.createFromDataShape(def.getName(), def.getDataShape(), def.isMultiRow(), def.getOrdinal());
        tables.put(cfgtable.getName(), cfgtable);
        needPersistence = true;
      }
    }
    // remove tables which are not found in definition collection
    List<String> tablesToRemove = new ArrayList<String>();
    // check each table in collection to see if it was in the definition
    for (ConfigurationTable table : tables.values()) {
      // see if entry is in the definition collection
      ConfigurationTableDefinition tdef = defs.get(table.getName());
      // add to list to remove if no definition is found
      if (tdef == null)
          tablesToRemove.add(table.getName());
    }
    // loop over tables to remove and remove them
    for (String curTableName : tablesToRemove) {
      // Names are collected first so the collection is not modified while its values are being
      // iterated.
      tables.remove(curTableName);
      needPersistence = true;
    }
    // now loop the defs to check for updates to configuration tables
    for (ConfigurationTableDefinition def : defs.values()) {
      // check each table definition preserving old data
      ConfigurationTable existingTable = tables.getConfigurationTable(def.getName());

      // bring the existing table in line with its definition
      if (ConfigurationTableUtilities.reconfigureConfigurationTable(existingTable, def.getDataShape()) == true)
        needPersistence = true;
      // Ordinal and description are copied from the definition onto the table; row data is handled
      // by the reconcile step above.
      if (def.getOrdinal() != existingTable.getOrdinal()) {
        existingTable.setOrdinal(def.getOrdinal());
        needPersistence = true;
      }
      
      if(!def.getDescription().equals(existingTable.getDescription())) {
        existingTable.setDescription(def.getDescription());
        needPersistence = true;
      }
    }
    // indicate config table definitions were changed
    return needPersistence;
  }

  /**
   * Match Configuration Table To Definition
   *
   * @param table - The configuration table data
   * @param dataShape - The current table definition
   * @return Boolean indicating whether or not the configuration table data was
   *         modified
   */
  public static boolean reconfigureConfigurationTable(ConfigurationTable table, DataShapeDefinition dataShape) throws Exception {
    // single row scalar tables do not have an empty row they need something
    // right off the bat
    if (table.isMultiRow() == false && table.getRowCount() <= 0)
      table.addRow(new ValueCollection());
    // The row is added before reconciling so it receives the field defaults in the same pass.
    return reconfigureInfoTable(table, dataShape);
  }

  /**
   * Match InfoTable To Definition
   *
   * @param table - The configuration table data
   * @param dataShape - The current table definition
   * @return Boolean indicating whether or not the configuration table data was
   *         modified
   */
  public static boolean reconfigureInfoTable(InfoTable table, DataShapeDefinition dataShape) throws Exception {
    // create a flag to indicate updates happened
    boolean needPersistence = false;
    // return false if the data shape is null
    if (dataShape == null) {
      // A null shape leaves the table unchanged and reports no change.
      return false;
    }
    try {
      // first loop the datashape, and check if this field exists in the table
      // if not lets add it
      for (FieldDefinition fd : dataShape.getFields().values()) {
        // Missing fields get a clone, so the table's shape does not share field objects with the
        // definition.
        FieldDefinition fd2 = table.getDataShape().getFieldDefinition(fd.getName());
        // so if the field does not even exist we will add it
        if (fd2 == null) {
          table.getDataShape().addFieldDefinition(fd.clone());
          needPersistence = true;
        }
      }

      /*
       * Attempt to convert any existing data that the new definition expects in
       * a different PrimitveType.
       */

      // loop each row
      for (ValueCollection row : table.getRows()) {
        // loop each field in table definition
        for (FieldDefinition fd : dataShape.getFields().values()) {
          // for each row check if it already has a value assigned
          IPrimitiveType oldValue = (IPrimitiveType) row.get(fd.getName());
          // if old value is not set,
          if (oldValue == null) {
            table.getDataShape().addFieldDefinition(fd);
            // A missing value is filled in this order: the field's default, then the type default
            // for a non-nullable field. A nullable field with no default is left unset.
            IPrimitiveType defaultValue = fd.getDefaultValue();
            if (defaultValue != null) {
              row.put(fd.getName(), defaultValue);
            } else if (fd.isNullable() == false) {
              row.put(fd.getName(), BaseTypes.GetDefault(fd.getBaseType()));
            }
            needPersistence = true;
          } else {
            // if old value is not null we should check if base type is still
            // valid
            if (oldValue.getBaseType() != BaseTypes.GetDefault(fd.getBaseType()).getBaseType()) {
              try {
                // convert to the new base type
                IPrimitiveType newValue = BaseTypes.ConvertToPrimitive(oldValue.getValue(), fd.getBaseType());
                if (newValue != null)
                  row.put(fd.getName(), newValue);
                else if (fd.isNullable() == false)
                  row.put(fd.getName(), BaseTypes.GetDefault(fd.getBaseType()));
              } catch (Exception ex) {
                // If conversion fails, the field default, or for a non-nullable field the type
                // default, replaces the value.
                IPrimitiveType defaultValue = fd.getDefaultValue();
                if (defaultValue != null) {
                  row.put(fd.getName(), defaultValue);
                } else if (fd.isNullable() == false) {
                  row.put(fd.getName(), BaseTypes.GetDefault(fd.getBaseType()));
                }
              }
              needPersistence = true;
            }
          }
        }
      }

      /*
       * Because we index the datashape based on the table, if any of the fields
       * need to be updated we can do so by comparing the fields and updating it
       * directly.
       */

      // any field which no longer exists we may need to remove from our
      // configuration data, so lets add them to an array
      List<String> fieldsToRemove = new ArrayList<String>();
      // loop existing fields
      for (FieldDefinition fd : table.getDataShape().getFields().values()) {
        // get the name
        String currentFieldName = fd.getName();
        // see if it exists in new config
        FieldDefinition tableForm = dataShape.getFieldDefinition(currentFieldName);
        // if field did not exists at all add it to list of items to remove
        if (tableForm == null) {
          // Removal is deferred until after the loop, so the field map is not modified while it is
          // being iterated.
          fieldsToRemove.add(currentFieldName);
        } else {
          // Type, aspect and ordinal differences each count as a change.
          if (fd.getBaseType() != tableForm.getBaseType()) {
            // if a fields baseType is valid but differs from the current
            // definition then we will update the field definition.
            fd.setBaseType(tableForm.getBaseType());
            needPersistence = true;
          }
          // check aspects
          if (fd.aspectsMatch(tableForm.getAspects()) == false) {
            fd.setAspects(tableForm.getAspects());
            needPersistence = true;
          }
          // if the ordinal does not match
          if (fd.getOrdinal().equals(tableForm.getOrdinal()) == false) {
            // update the ordinal
            fd.setOrdinal(tableForm.getOrdinal());
            needPersistence = true;
          }
        }
      }
      // Check for any items that need to be removed from the configuration data
      for (String currentFieldName : fieldsToRemove) {
        // remove the entry from the data shape
        table.getDataShape().getFields().remove(currentFieldName);
        // indicate data store needs saving
        needPersistence = true;
        // loop rows and remove that key from all of them
        for (ValueCollection row : table.getRows()) {
          try {
            row.remove(currentFieldName);
          } catch (Exception eRemove) {
            // columns with this key may not exist, ok to ignore
          }
        }
      }
      // if we make it here, we just set the new data shape and return the
      // new table with its updated datashape
      table.setDataShape(dataShape);
      // once we are done, that is it. Return the result
      return needPersistence;
    } catch (Exception err) {
      throw err;
    }
  }

  /**
   * Get the Key Field of the MultiRow Configuration Table
   *
   * @param table ConfigurationTable where to find the key
   * @return key of configuration table
   * @throws Exception table is not multi-row or has no primary key field
   */
  public static String getKeyField(ConfigurationTable table) throws Exception {
    // Only multi-row tables are looked up by key.
    if (!table.isMultiRow()) {
      throw new Exception(table.getName() + " is not a multi-row table");
    }

    // determine primary key field
    String primaryKeyField = null;
    // The loop does not break, so if several fields are marked primary key the last one wins.
    for (FieldDefinition def : table.getDataShape().getFields().values()) {
      if (def.isPrimaryKey()) {
        primaryKeyField = def.getName();
      }
    }

    // does the multi-row table have a primary key assigned?
    if (primaryKeyField == null) {
      // Reported to callers as a not-found status.
      throw new InvalidRequestException(table.getName() + " does not have a primary key field assigned", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
    }
    return primaryKeyField;
  }

  /**
   * Find the index of a row in a multi-row configuration table
   *
   * @param table ConfigurationTable to find the row in
   * @param key key value
   * @return the index of the row or -1 if it does not exist
   * @exception Exception
   */
  public static int findConfigurationTableRow(ConfigurationTable table, String key) throws Exception {
    // determine primary key field
    String primaryKeyField = ConfigurationTableUtilities.getKeyField(table);

    // Linear scan that returns the first row whose key, read as a string, exactly equals the given
    // key. It returns -1 when no row matches.
    int rowNo = 0;
    int nRows = table.getRowCount();

    for (rowNo = 0; rowNo < nRows; rowNo++) {
      ValueCollection row = table.getRow(rowNo);
      String value = row.getStringValue(primaryKeyField);
      if (value.equals(key)) {
        return rowNo;
      }
    }
    return -1;
  }

  /**
   * Load Table Definition Info
   *
   * @param entityClass Entity class
   * @return ConfigurationTableDefinitionCollection containing configuration
   *         table definitions
   */
  public static ConfigurationTableDefinitionCollection loadConfigurationTableDefinitions(Class entityClass) throws Exception {
    ConfigurationTableDefinitionCollection definitions = new ConfigurationTableDefinitionCollection();
    // Walks from the class itself up through every superclass. Definitions are put in that order,
    // so for a repeated name the superclass's definition is put last.
    for (Class c = entityClass; c != null; c = c.getSuperclass()) {

      // check for annotation
      BrilabexConfigurationTableDefinitions tableDefinitions = (BrilabexConfigurationTableDefinitions) c.getAnnotation(BrilabexConfigurationTableDefinitions.class);
      if (tableDefinitions != null) {
        // take the annotated definitions and make live ConfigurationTableDefinitionCollection definition objects
        for (BrilabexConfigurationTableDefinition table : tableDefinitions.tables()) {
          ConfigurationTableDefinition tableDefinition = ConfigurationTableUtilities.loadTableDefinition(table);

          // populate the top level configuration table collection with the definition
          definitions.put(tableDefinition.getName(), tableDefinition);
        }
      }
    }
    return definitions;
  }

  /**
   * Load Shared Table Definition Info
   *
   * @param entityClass Entity class
   * @return ConfigurationTableDefinitionCollection containing configuration
   *         table definitions
   */
  public static ConfigurationTableDefinitionCollection loadSharedConfigurationTableDefinitions(Class entityClass) throws Exception {
    ConfigurationTableDefinitionCollection definitions = new ConfigurationTableDefinitionCollection();
    // Same walk as for regular definitions, but reading the shared-table annotation.
    for (Class c = entityClass; c != null; c = c.getSuperclass()) {
      // check for annotation
      BrilabexSharedConfigurationTableDefinitions tableDefinitions = (BrilabexSharedConfigurationTableDefinitions) c.getAnnotation(BrilabexSharedConfigurationTableDefinitions.class);
      if (tableDefinitions != null) {
        for (BrilabexConfigurationTableDefinition table : tableDefinitions.tables()) {
          // take the annotated definitions and make live ConfigurationTableDefinitionCollection definition objects
          ConfigurationTableDefinition tableDefinition = ConfigurationTableUtilities.loadTableDefinition(table);
          // populate the top level configuration table collection with the definition
          definitions.put(tableDefinition.getName(), tableDefinition);
        }
      }
    }
    return definitions;
  }

  /**
   * Build a configuration table definition from its annotation
   *
   * @param table annotation describing the configuration table
   * @return the configuration table definition
   * @throws Exception
   */
  protected static ConfigurationTableDefinition loadTableDefinition(BrilabexConfigurationTableDefinition table) throws Exception {
    ConfigurationTableDefinition tableDefinition = new ConfigurationTableDefinition();
    // Set the table name
    tableDefinition.setName(table.name());
    tableDefinition.setDescription(table.description());
    tableDefinition.setCategory(table.category());
    // Set the multi row?
    tableDefinition.setMultiRow(table.isMultiRow());
    // set the ordinal
    tableDefinition.setOrdinal(table.ordinal());
    // get the data shape annotation
    BrilabexDataShapeDefinition dataShape = table.dataShape();
    // create table shape
    DataShapeDefinition tableShape = new DataShapeDefinition();
    // loop fields
    for (BrilabexFieldDefinition field : dataShape.fields()) {
      // The annotation gives the base type by name, and it must match a BaseTypes constant.
      FieldDefinition f = new FieldDefinition(field.name(), field.description(), BaseTypes.valueOf(field.baseType()));
      f.setOrdinal(field.ordinal());
      // Aspects are parsed against the field's base type, so the type must be set first.
      f.setAspects(AspectCollection.fromArray(field.aspects(), f.getBaseType()));
      tableShape.addFieldDefinition(f);
    }
    tableDefinition.setDataShape(tableShape);

    return tableDefinition;
  }
}
