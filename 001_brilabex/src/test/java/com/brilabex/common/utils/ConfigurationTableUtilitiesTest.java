/*
 * Tests ConfigurationTableUtilities using annotated nested classes as definition sources: Base
 * declares a single-row Settings table with defaults, Child adds a multi-row Users table keyed on
 * user plus a shared table, and Bad declares a field name containing a space. Configurable is a
 * small IConfigurableObject holding one runtime table definition. The tests cover loading
 * definitions, building and reshaping tables from them, merging old values into fresh tables, name
 * conflict and import checks, and JSON and XML output.
 */
package com.brilabex.common.utils;

import static org.junit.jupiter.api.Assertions.*;

import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.interfaces.IConfigurableObject;
import com.brilabex.metadata.ConfigurationTableDefinition;
import com.brilabex.metadata.ConfigurationTableDefinition.ConfigurationTableSource;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.annotations.*;
import com.brilabex.metadata.collections.ConfigurationTableDefinitionCollection;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.ConfigurationTable;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ConfigurationTableCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.List;
import java.util.Set;

import javax.naming.InvalidNameException;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class ConfigurationTableUtilitiesTest {

	/**
	 * The defaultValue aspects give host localhost and port 8080, which
	 * populateConfigurationTableStructure writes into the first row of Settings.
	 */
	@BrilabexConfigurationTableDefinitions(tables = {
			@BrilabexConfigurationTableDefinition(name = "Settings", description = "main", ordinal = 1, dataShape = @BrilabexDataShapeDefinition(fields = {
					@BrilabexFieldDefinition(name = "host", baseType = "STRING", aspects = { "defaultValue:localhost" }),
					@BrilabexFieldDefinition(name = "port", baseType = "INTEGER", ordinal = 1, aspects = { "defaultValue:8080" }) })) })
	static class Base {
	}

	@BrilabexConfigurationTableDefinitions(tables = {
			@BrilabexConfigurationTableDefinition(name = "Users", isMultiRow = true, dataShape = @BrilabexDataShapeDefinition(fields = {
					@BrilabexFieldDefinition(name = "user", baseType = "STRING", aspects = { "isPrimaryKey:true" }),
					@BrilabexFieldDefinition(name = "level", baseType = "NUMBER", ordinal = 1) })) })
	@BrilabexSharedConfigurationTableDefinitions(tables = {
			@BrilabexConfigurationTableDefinition(name = "Shared", dataShape = @BrilabexDataShapeDefinition(fields = {
					@BrilabexFieldDefinition(name = "flag", baseType = "BOOLEAN") })) })
	static class Child extends Base {
	}

	/**
	 * The space in the field name makes loading these definitions throw InvalidNameException.
	 */
	@BrilabexConfigurationTableDefinitions(tables = {
			@BrilabexConfigurationTableDefinition(name = "Bad", dataShape = @BrilabexDataShapeDefinition(fields = {
					@BrilabexFieldDefinition(name = "bad name", baseType = "STRING") })) })
	static class Bad {
	}

	static class Configurable extends Base implements IConfigurableObject {
		ConfigurationTableCollection data;
		ConfigurationTableDefinitionCollection defs = new ConfigurationTableDefinitionCollection();

		/**
		 * Registers one definition under the given table name with the given multi-row flag and
		 * data shape name; the other constructor arguments are the same for every instance.
		 */
		Configurable(String table, boolean multiRow, String shapeName) {
			defs.put(table, new ConfigurationTableDefinition(table, "", "", shapeName, null, multiRow, 0, ConfigurationTableSource.IMPORT, false));
		}
		public ConfigurationTableCollection getConfigurationData() { return data; }
		public void setConfigurationData(ConfigurationTableCollection rows) { data = rows; }
		public ConfigurationTableDefinitionCollection getConfigurationTableDefinitions() { return defs; }
		public void setConfigurationTableDefinitions(ConfigurationTableDefinitionCollection d) { defs = d; }
		/**
		 * Returns the same collection as the runtime definitions, so the effective set is exactly
		 * what the constructor registered.
		 */
		public ConfigurationTableDefinitionCollection getEffectiveConfigurationTableDefinitions() { return defs; }
	}

	@Test
	void loadsDefinitionsFromAnnotations() throws Exception {
		ConfigurationTableDefinitionCollection defs = ConfigurationTableUtilities.loadConfigurationTableDefinitions(Child.class);
		// Child inherits Base's Settings, while the Shared table is kept apart and only appears
		// through loadSharedConfigurationTableDefinitions.
		assertEquals(Set.of("Settings", "Users"), defs.keySet());
		assertTrue(defs.get("Users").isMultiRow());
		assertTrue(defs.get("Users").getDataShape().getFieldDefinition("user").isPrimaryKey());
		assertEquals(8080, defs.get("Settings").getDataShape().getFieldDefinition("port").getDefaultValue().getValue());
		assertEquals(Set.of("Shared"), ConfigurationTableUtilities.loadSharedConfigurationTableDefinitions(Child.class).keySet());
		assertEquals(Set.of("Settings", "Users"), ConfigurationTableUtilities.loadAnnotatedConfigurationTableNames(Child.class));
		// Passing a configurable object adds its runtime Custom definition to Base's annotated
		// Settings.
		assertEquals(Set.of("Settings", "Custom"),
				ConfigurationTableUtilities.loadConfigurationTableDefinitions(Base.class, new Configurable("Custom", false, "S")).keySet());
		assertThrows(InvalidNameException.class, () -> ConfigurationTableUtilities.loadConfigurationTableDefinitions(Bad.class));
	}

	@Test
	void alignsTablesWithDefinitionsAndMergesValues() throws Exception {
		ConfigurationTableCollection tables = new ConfigurationTableCollection();
		// The first call adds the missing tables and reports a change; the second finds nothing to
		// add and returns false.
		assertTrue(ConfigurationTableUtilities.populateConfigurationTableStructure(tables, Child.class));
		assertFalse(ConfigurationTableUtilities.populateConfigurationTableStructure(tables, Child.class));
		assertEquals("localhost", tables.getValue("Settings", "host"));
		assertEquals(8080, tables.getValue("Settings", "port"));
		assertEquals("main", tables.getConfigurationTable("Settings").getDescription());

		ConfigurationTable users = tables.getConfigurationTable("Users");
		ValueCollection ann = new ValueCollection();
		ann.put("user", new StringPrimitive("ann"));
		users.addRow(ann);
		assertEquals("user", ConfigurationTableUtilities.getKeyField(users));
		assertEquals(0, ConfigurationTableUtilities.findConfigurationTableRow(users, "ann"));
		assertEquals(-1, ConfigurationTableUtilities.findConfigurationTableRow(users, "bob"));
		// Settings has no primary key field, so asking for its key field throws.
		assertThrows(Exception.class, () -> ConfigurationTableUtilities.getKeyField(tables.getConfigurationTable("Settings")));

		tables.setValue("Settings", "port", 9000);
		// Cloned after port became 9000 and after the ann row was added, so old keeps both for the
		// merge at the end.
		ConfigurationTableCollection old = tables.clone();
		ConfigurationTableDefinitionCollection defs = ConfigurationTableUtilities.loadConfigurationTableDefinitions(Base.class);
		DataShapeDefinition shape = defs.get("Settings").getDataShape();
		// The definition is reshaped: host is dropped, port becomes STRING with no default, and a
		// NUMBER timeout field is added.
		shape.getFields().remove("host");
		shape.getFieldDefinition("port").setBaseType(BaseTypes.STRING);
		shape.getFieldDefinition("port").setAspects(null);
		shape.addFieldDefinition(new FieldDefinition("timeout", BaseTypes.NUMBER));
		assertTrue(ConfigurationTableUtilities.populateConfigurationTableStructure(tables, defs));
		// Users is removed because defs, loaded from Base, holds only Settings; port keeps 9000
		// converted to text and the new timeout field gets 0.0.
		assertEquals(Set.of("Settings"), tables.keySet());
		assertEquals("9000", tables.getValue("Settings", "port"));
		assertEquals(0.0, tables.getValue("Settings", "timeout"));
		assertFalse(tables.getConfigurationTable("Settings").getRow(0).containsKey("host"));

		InfoTable plain = new InfoTable();
		plain.addRow(new ValueCollection());
		// An InfoTable with one empty row is reshaped by the same shape, and its new NUMBER field
		// also gets 0.0.
		assertTrue(ConfigurationTableUtilities.reconfigureInfoTable(plain, shape));
		assertEquals(0.0, plain.getRow(0).getValue("timeout"));

		ConfigurationTableCollection fresh = new ConfigurationTableCollection();
		ConfigurationTableUtilities.populateConfigurationTableStructure(fresh, Base.class);
		// host is changed on the old copy so mergeValues has a value that differs from the default
		// to carry over.
		old.getConfigurationTable("Settings").getRow(0).put("host", new StringPrimitive("example.org"));
		ConfigurationTableUtilities.mergeValues(fresh, old);
		assertEquals("example.org", fresh.getValue("Settings", "host"));
		assertEquals(9000, fresh.getValue("Settings", "port"));
		// fresh was built from Base and had no Users table, yet the ann row appears after
		// mergeValues, so merging also brings in tables the target lacked.
		assertEquals("ann", fresh.getConfigurationTable("Users").getRow(0).getStringValue("user"));
	}

	@Test
	void checksNameConflictsAndImports() throws Exception {
		Configurable a = new Configurable("Custom", true, "S1");
		List<IConfigurableObject> distinct = List.of(a, new Configurable("Other", false, "S1"));
		// Tables with different names pass; two objects both declaring Custom with the same flag
		// and shape throw InvalidRequestException.
		ConfigurationTableUtilities.validateNameConflictsInConfigurationTables("E", BrilabexRelationshipTypes.Thing, distinct);
		assertThrows(InvalidRequestException.class, () -> ConfigurationTableUtilities.validateNameConflictsInConfigurationTables("E",
				BrilabexRelationshipTypes.Thing, List.of(a, new Configurable("Custom", true, "S1"))));

		// Import goes ahead only when the incoming table matches the existing one in both
		// multi-row flag and shape name; a mismatch in either returns false.
		assertTrue(ConfigurationTableUtilities.checkIfDoImport("E", a, new Configurable("Custom", true, "S1")));
		assertFalse(ConfigurationTableUtilities.checkIfDoImport("E", a, new Configurable("Custom", false, "S1")));
		assertFalse(ConfigurationTableUtilities.checkIfDoImport("E", a, new Configurable("Custom", true, "S2")));
	}

	@Test
	void generatesDeclaredStructureAsJSONAndXML() throws Exception {
		ConfigurationTableUtilities utilities = new ConfigurationTableUtilities();
		JSONObject json = utilities.generateJSONContent(Child.class);
		// Only the non-shared tables appear as top-level keys, and the XML root holds two
		// ConfigurationTable elements for the same two tables.
		assertEquals(Set.of("Settings", "Users"), json.keySet());
		Element root = utilities.generateXMLContent(Child.class).getDocumentElement();
		assertEquals(BrilabexRelationshipTypes.ConfigurationTables.name(), root.getTagName());
		assertEquals(2, root.getElementsByTagName(BrilabexRelationshipTypes.ConfigurationTable.name()).getLength());
	}
}
