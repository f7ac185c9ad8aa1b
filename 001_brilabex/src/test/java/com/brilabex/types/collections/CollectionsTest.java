/*
 * Tests collection types: row indexes over an InfoTable, configuration tables keyed by table and
 * field name, aspect collections read from strings, arrays, JSON and XML, and name-keyed object
 * collections with their orderings. Indexes are built from a live table and store row positions,
 * so their results are checked against row numbers. The names helper turns any list of named
 * objects into their names, in list order.
 */
package com.brilabex.types.collections;

import static org.junit.jupiter.api.Assertions.*;

import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.ConfigurationTable;
import com.brilabex.types.InfoTable;
import com.brilabex.types.NamedObject;
import com.brilabex.types.primitives.IntegerPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class CollectionsTest {
	static List<String> names(List<? extends NamedObject> items) {
		List<String> names = new ArrayList<String>();
		for (NamedObject item : items)
			names.add(item.getName());
		return names;
	}

	@Test
	void indexRowsByKeyFields() throws Exception {
		// The isPrimaryKey aspect marks id as the key used by indexOnPrimaryKey and PrimaryIndex.
		AspectCollection primaryKey = new AspectCollection();
		primaryKey.setBooleanAspect("isPrimaryKey", true);
		DataShapeDefinition shape = new DataShapeDefinition();
		shape.addFieldDefinition(new FieldDefinition("id", BaseTypes.INTEGER, primaryKey));
		shape.addFieldDefinition(new FieldDefinition("city", BaseTypes.STRING));
		InfoTable table = new InfoTable(shape);
		String[] cities = { "Oslo", "Rome", "Oslo" };
		for (int i = 0; i < cities.length; i++)
			table.AddRow(new JSONObject().put("id", i + 1).put("city", cities[i]));

		table.indexOn("city", false);
		assertEquals(2, table.getIndex().getRowsForKey("Oslo").size());
		// A unique index on city fails because Oslo repeats.
		assertThrows(Exception.class, () -> table.indexOn("city", true));
		table.indexOnPrimaryKey();
		// The key is passed as the text "2" for the integer id 2, and it finds Rome.
		assertEquals("Rome", table.getIndex().getUniqueRow("2").getStringValue("city"));

		PrimaryIndex primary = new PrimaryIndex(table);
		// findIndex returns the row position, here 2 for the row with id 3.
		assertEquals(2, primary.findIndex(table.getRow(2)));
		CompositeIndex byCity = new CompositeIndex(table, new ArrayList<FieldDefinition>(List.of(shape.getFieldDefinition("city"))));
		ValueCollection oslo = table.getRow(0);
		// findIndexes returns the positions of every row whose city equals the given row's city.
		assertEquals(List.of(0, 2), new ArrayList<Integer>(byCity.findIndexes(oslo)));
		assertEquals(-1, byCity.findIndex(oslo)); // two rows share the key
		// removeIndex drops one position from a key; once a single position remains, findIndex
		// returns it.
		byCity.removeIndex(oslo, 0);
		assertEquals(2, byCity.findIndex(oslo));
		byCity.removeIndex(oslo, 2);
		// Removing the last position removes the key itself, so only Rome is left and size counts
		// 1 key.
		assertNull(byCity.findIndexes(oslo));
		assertEquals(1, byCity.size());
	}

	@Test
	void configurationTables() throws Exception {
		// The defaultValue aspect gives the port field its starting value of 80.
		AspectCollection portDefault = new AspectCollection();
		portDefault.put("defaultValue", new IntegerPrimitive(80));
		DataShapeDefinition connShape = new DataShapeDefinition();
		connShape.addFieldDefinition(new FieldDefinition("host", BaseTypes.STRING));
		connShape.addFieldDefinition(new FieldDefinition("port", BaseTypes.INTEGER, portDefault));
		DataShapeDefinition authShape = new DataShapeDefinition();
		authShape.addFieldDefinition(new FieldDefinition("user", BaseTypes.STRING));

		ConfigurationTableCollection tables = new ConfigurationTableCollection();
		// conn gets ordinal 2 and auth gets 1, which decides their order in the XML output below.
		tables.put("conn", ConfigurationTable.createFromDataShape("conn", connShape, false, 2));
		tables.put("auth", ConfigurationTable.createFromDataShape("auth", authShape, false, 1));
		assertEquals(80, tables.getValue("conn", "port"));
		// The text "8080" is converted to an INTEGER by the field's type.
		tables.setValue("conn", "port", "8080");
		assertEquals(8080, tables.getPrimitive("conn", "port").getValue());
		// A field the table lacks returns the given default.
		assertEquals("none", tables.getValueWithDefault("conn", "missing", "none"));
		// setValues takes either a nested Map or JSON, keyed first by table name and then by field
		// name.
		tables.setValues(Map.of("conn", Map.<String, Object>of("host", "h1")));
		tables.setValues(new JSONObject("{\"auth\":{\"user\":\"u1\"}}"));
		assertEquals("h1", tables.getValue("conn", "host"));
		assertEquals("u1", tables.getValue("auth", "user"));

		SerializationOptions options = new SerializationOptions();
		ConfigurationTableCollection back = ConfigurationTableCollection.fromJSON(tables.toJSON(options), options);
		assertEquals(8080, back.getValue("conn", "port"));
		assertEquals("u1", back.getValue("auth", "user"));
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element xml = tables.toXML(doc, "ConfigurationTables", options);
		assertEquals("auth", ((Element) xml.getFirstChild()).getAttribute("name")); // lower ordinal first
		assertEquals("h1", ConfigurationTableCollection.fromXML(xml, options).getValue("conn", "host"));
		// toInfoTable gives one row per configuration table, which makes 2 here.
		assertEquals(2, tables.toInfoTable().getRowCount());
	}

	static AspectCollection criteria(String units) {
		AspectCollection criteria = new AspectCollection();
		criteria.setStringAspect("units", units);
		return criteria;
	}

	@Test
	void aspectSets() throws Exception {
		// Aspects are separated by ';' and a name from its value by ':'. A bare name such as
		// isPrimaryKey reads as true.
		AspectCollection aspects = AspectCollection.fromString("isPrimaryKey;units:m;isNullable:false");
		assertTrue(aspects.getBooleanAspect("isPrimaryKey"));
		assertFalse(aspects.getBooleanAspect("isNullable"));
		assertEquals("m", aspects.getStringAspect("units"));
		// toString writes the same syntax that fromString reads.
		assertEquals(aspects, AspectCollection.fromString(aspects.toString()));
		// defaultValue is converted with the given NUMBER type, and 5 reads back as the integer 5.
		assertEquals(5, AspectCollection.fromArray(new String[] { "defaultValue:5", "units:km" }, BaseTypes.NUMBER).getIntegerAspect("defaultValue"));
		assertEquals(aspects, AspectCollection.fromJSON(aspects.toJSON(new SerializationOptions()), BaseTypes.STRING, new SerializationOptions()));

		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element element = doc.createElement("Field");
		// Element attributes with the "aspect." prefix become aspects.
		element.setAttribute("aspect.isRequired", "true");
		element.setAttribute("aspect.units", "m");
		AspectCollection fromXml = AspectCollection.fromXML(element, BaseTypes.STRING, new SerializationOptions());
		assertTrue(fromXml.getBooleanAspect("isRequired"));

		// The units here are m. "km;m" matches because either option may match, and "!km" matches
		// because m is not km. "!m" and "km" both fail.
		assertTrue(aspects.matches(criteria("km;m")));
		assertTrue(aspects.matches(criteria("!km")));
		assertFalse(aspects.matches(criteria("!m")));
		assertFalse(aspects.matches(criteria("km")));
	}

	@Test
	void namedCollectionsOrderedByName() {
		NamedObjectCollection<FieldDefinition> fields = new NamedObjectCollection<FieldDefinition>();
		// The names are mixed case, so the orderings below differ.
		for (String name : new String[] { "beta", "Gamma", "alpha" })
			fields.put(name, new FieldDefinition(name, BaseTypes.STRING));
		// getOrderedList ignores case and gives alpha, beta, Gamma, while getNames puts the
		// uppercase Gamma first.
		assertEquals(List.of("alpha", "beta", "Gamma"), names(fields.getOrderedList()));
		assertEquals(List.of("Gamma", "alpha", "beta"), fields.getNames());
		InfoTable names = fields.getNamesAsInfoTable();
		// The names table follows the case-ignoring order, so Gamma is its last row.
		assertEquals("Gamma", names.getLastRow().getStringValue("name"));
		List<FieldDefinition> byComparator = new ArrayList<FieldDefinition>(fields.values());
		// NAME_COMPARATOR orders the same way as getNames: uppercase first.
		Collections.sort(byComparator, NamedObject.NAME_COMPARATOR);
		assertEquals(Arrays.asList("Gamma", "alpha", "beta"), names(byComparator));
	}
}
