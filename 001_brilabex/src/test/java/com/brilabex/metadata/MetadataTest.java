/*
 * Round-trips metadata definitions (data shapes, services, events, properties, thing shapes and
 * configuration tables) through JSON and XML, then checks clones, equality and the number of
 * differences after edits. Helpers build fields with an ordinal and with aspects given as
 * key:value strings, and build shapes from those fields. The shared empty SerializationOptions
 * goes to every serializer call, and each XML write gets a fresh DOM document.
 */
package com.brilabex.metadata;

import static org.junit.jupiter.api.Assertions.*;

import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.metadata.ConfigurationTableDefinition.ConfigurationTableSource;
import com.brilabex.metadata.collections.*;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.AspectCollection;

import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class MetadataTest {
	private static final SerializationOptions OPTS = new SerializationOptions();

	private static Document doc() throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
	}

	/**
	 * Aspects go in as key:value strings together with the base type, and the ordinal is set after
	 * construction.
	 */
	private static FieldDefinition field(String name, BaseTypes type, int ordinal, String... aspects) throws Exception {
		FieldDefinition f = new FieldDefinition(name, name, type, AspectCollection.fromArray(aspects, type));
		f.setOrdinal(ordinal);
		return f;
	}

	private static DataShapeDefinition shape(String name, FieldDefinition... fields) {
		DataShapeDefinition ds = new DataShapeDefinition();
		ds.setName(name);
		for (FieldDefinition f : fields)
			ds.addFieldDefinition(f);
		return ds;
	}

	@Test
	void dataShapeRoundTripsClonesComparesAndDiffs() throws Exception {
		// An INFOTABLE field names a data shape through its aspect and also holds a local shape,
		// so cloning and serializing have to carry a nested definition.
		FieldDefinition rows = field("rows", BaseTypes.INFOTABLE, 2, "dataShape:Inner");
		rows.setLocalDataShape(shape("", field("x", BaseTypes.STRING, 0)));
		DataShapeDefinition ds = shape("Pump", field("id", BaseTypes.STRING, 0, "isPrimaryKey:true", "defaultValue:p1"),
				field("count", BaseTypes.INTEGER, 1, "defaultValue:5"), rows);

		// The JSON round trip is checked on the field collection only, and the XML one on the
		// whole definition.
		assertEquals(ds.getFields(), DataShapeDefinition.fromJSON(ds.toJSON(OPTS), OPTS).getFields());
		assertEquals(ds, DataShapeDefinition.fromXML(ds.toXML(doc(), "DataShape", OPTS), OPTS));

		DataShapeDefinition copy = ds.clone();
		copy.setName("Pump");
		assertEquals(ds, copy);
		assertEquals(ds.hashCode(), copy.hashCode());
		// The clone copies the nested local shape instead of sharing it, so edits to the copy
		// cannot reach ds.
		assertNotSame(rows.getLocalDataShape(), copy.getFieldDefinition("rows").getLocalDataShape());
		assertTrue(ds.getFields().getDifferences(copy.getFields()).isEmpty());

		copy.addFieldDefinition(new FieldDefinition("extra", BaseTypes.BOOLEAN));
		assertFalse(ds.equals(copy));
		// An added field breaks equality in both directions.
		assertFalse(copy.equals(ds));
		copy.getFieldDefinition("count").setBaseType(BaseTypes.NUMBER);
		// This gives two entries: the added extra field, and count's type change from INTEGER to
		// NUMBER.
		assertEquals(2, copy.getFields().getDifferences(ds.getFields()).size());

		DataShapeDefinitionCollection shapes = new DataShapeDefinitionCollection();
		shapes.put("A", shape("A", field("a", BaseTypes.STRING, 0)));
		shapes.put("B", shape("B", field("b", BaseTypes.NUMBER, 0)));
		DataShapeDefinitionCollection back = DataShapeDefinitionCollection.fromXML(shapes.toXML(doc(), "Shapes", OPTS), OPTS);
		assertEquals(Set.of("A", "B"), back.keySet());
		assertEquals(shapes.get("B"), back.get("B"));
	}

	@Test
	void accumulatedDataShapeKeepsDeletedFields() throws Exception {
		DataShapeDefinition existing = shape("", field("A", BaseTypes.STRING, 0), field("B", BaseTypes.STRING, 1), field("C", BaseTypes.STRING, 2));
		// The new shape lists only B and D, while existing holds A, B and C at ordinals 0 to 2.
		DataShapeDefinition acc = shape("", field("B", BaseTypes.NUMBER, 7), field("D", BaseTypes.STRING, 8)).getAccumulatedDataShape(existing);

		assertTrue(acc.getFieldDefinition("A").isDeleted());
		assertTrue(acc.getFieldDefinition("C").isDeleted());
		assertFalse(acc.getFieldDefinition("B").isDeleted());
		assertEquals(BaseTypes.NUMBER, acc.getFieldDefinition("B").getBaseType());
		// D's own ordinal of 8 is replaced by 3, one past the existing ordinals 0 to 2.
		assertEquals(3, acc.getFieldDefinition("D").getOrdinal());
		// Accumulation marks deleted fields on its result only and leaves the existing shape
		// unchanged.
		assertFalse(existing.getFieldDefinition("A").isDeleted());

		DataShapeDefinition again = shape("", field("A", BaseTypes.STRING, 0)).getAccumulatedDataShape(acc);
		// A field that reappears is no longer deleted, while D, now absent, is kept and marked
		// deleted.
		assertFalse(again.getFieldDefinition("A").isDeleted());
		assertTrue(again.getFieldDefinition("D").isDeleted());
	}

	/**
	 * Builds a service with two NUMBER parameters (b defaulting to 1), a result field, the private
	 * and override flags, a category and the isAsync aspect, so the round trips have several parts
	 * to carry.
	 */
	private static ServiceDefinition service() throws Exception {
		ServiceDefinition sd = new ServiceDefinition("Add", "adds");
		sd.getParameters().addFieldDefinition(field("a", BaseTypes.NUMBER, 0));
		sd.getParameters().addFieldDefinition(field("b", BaseTypes.NUMBER, 1, "defaultValue:1"));
		sd.setResultType(new FieldDefinition("sum", BaseTypes.NUMBER));
		sd.setPrivate(true);
		sd.setAllowOverride(true);
		sd.setCategory("Math");
		sd.getAspects().setBooleanAspect("isAsync", true);
		return sd;
	}

	@Test
	void serviceDefinitionSerializesRendersClonesAndDiffs() throws Exception {
		ServiceDefinition sd = service();
		assertTrue(sd.getDifferences(ServiceDefinition.fromJSON(sd.toJSON(OPTS), OPTS)).isEmpty());
		ServiceDefinitionCollection services = new ServiceDefinitionCollection();
		services.put("Add", sd);
		ServiceDefinition back = ServiceDefinitionCollection.fromXML(services.toXML(doc(), "Services", OPTS), OPTS).get("Add");
		assertTrue(sd.getDifferences(back).isEmpty());
		// The isAsync aspect and the private flag come back through XML, read by their own
		// accessors.
		assertTrue(back.isAsync() && back.isPrivate());

		InfoTable it = ServiceDefinition.createInfoTable();
		it.addRow(sd.toValueCollection());
		assertEquals("Math", it.getRow(0).getStringValue("category"));
		// The parameters travel as a nested info table with one row for each parameter.
		assertEquals(2, ((InfoTable) it.getRow(0).getValue("parameterDefinitions")).getRowCount());
		assertEquals(2, sd.getInputDataShape().getFields().size());

		ServiceDefinition copy = sd.clone();
		assertTrue(sd.getDifferences(copy).isEmpty());
		copy.setCategory("Other");
		copy.getParameters().getFieldDefinition("b").setBaseType(BaseTypes.INTEGER);
		// There is one difference for the category and one for b's base type.
		assertEquals(2, sd.getDifferences(copy).size());
		copy.getAspects().setBooleanAspect("isAsync", false);
		// The copy has its own aspects, so changing isAsync there leaves the original async.
		assertTrue(sd.isAsync());
	}

	@Test
	void eventDefinitionCarriesPayloadAndAuditTokens() throws Exception {
		EventDefinition alarm = new EventDefinition("Alarm", "raised");
		alarm.setDataShapeName("AlarmData");
		alarm.getAspects().setStringAspect("auditCategoryKey", "Cat");
		EventDefinition plain = new EventDefinition("Plain", "");
		EventDefinitionCollection events = new EventDefinitionCollection();
		events.put("Alarm", alarm);
		events.put("Plain", plain);

		// Alarm's token joins the class name, Pump1 and the event name with dots and ends in
		// .Audit, while Plain gets no token.
		events.generateAuditMessageLocalizationTokens(MetadataTest.class, "Pump1");
		assertEquals(MetadataTest.class.getName() + ".Pump1.Alarm.Audit", alarm.getAuditMessageLocalizationToken());
		assertNull(plain.getAuditMessageLocalizationToken());

		EventDefinition back = EventDefinitionCollection.fromXML(events.toXML(doc(), "Events", OPTS), OPTS).get("Alarm");
		assertTrue(alarm.getDifferences(back).isEmpty());
		assertTrue(back.isAuditable());
		InfoTable it = EventDefinition.createInfoTable();
		it.addRow(alarm.toValueCollection());
		assertEquals("AlarmData", it.getRow(0).getStringValue("dataShape"));
	}

	private static PropertyDefinition property(String name, BaseTypes type, String... aspects) throws Exception {
		PropertyDefinition p = new PropertyDefinition(name, name, type);
		p.setAspects(AspectCollection.fromArray(aspects, type));
		return p;
	}

	@Test
	void propertyDefinitionsToDataShapes() throws Exception {
		PropertyDefinitionCollection props = new PropertyDefinitionCollection();
		props.put("temp", property("temp", BaseTypes.NUMBER));
		props.put("Speed", property("Speed", BaseTypes.INTEGER));
		props.put("table", property("table", BaseTypes.INFOTABLE, "dataShape:Inner"));

		DataShapeDefinition ds = props.toDataShape();
		// Speed gets 0 and temp gets 2, which matches case-sensitive name order (Speed, table,
		// temp), where uppercase sorts first.
		assertEquals(0, ds.getFieldDefinition("Speed").getOrdinal());
		assertEquals(2, ds.getFieldDefinition("temp").getOrdinal());
		// Building the shape leaves the ordinals of the property definitions themselves at 0.
		assertEquals(0, props.get("temp").getOrdinal());

		DataShapeDefinition vtq = props.toVTQDataShape().getFieldDefinition("table").getLocalDataShape();
		assertEquals(Set.of("time", "quality", "value"), vtq.getFields().keySet());
		// The value field takes over the property's own dataShape aspect.
		assertEquals("Inner", vtq.getFieldDefinition("value").getDataShapeName());

		FieldDefinition vtqa = props.toVTQADataShape().getFieldDefinition("temp");
		assertEquals(BaseTypes.INFOTABLE, vtqa.getBaseType());
		// The default of true passed here means isMultiRow has to be stored as false explicitly.
		assertFalse(vtqa.getAspects().getBooleanAspect("isMultiRow", true));
		assertEquals(BaseTypes.NUMBER, vtqa.getLocalDataShape().getFieldDefinition("value").getBaseType());
		// The VTQA form wraps even a NUMBER property in a single-row info table whose local shape
		// has five fields, with value keeping NUMBER.
		assertEquals(5, vtqa.getLocalDataShape().getFields().size());
	}

	@Test
	void thingShapeBundlesDefinitionsAndMappings() throws Exception {
		ThingShapeDefinitionBase shape = new ThingShapeDefinitionBase();
		PropertyDefinition temp = property("temp", BaseTypes.NUMBER, "defaultValue:20");
		temp.setLogged(true);
		temp.setCategory("Sensors");
		temp.setLocalOnly(true);
		shape.getPropertyDefinitions().put("temp", temp);
		shape.getPropertyDefinitions().put("speed", property("speed", BaseTypes.INTEGER));
		ServiceDefinition open = service();
		open.setName("Open");
		open.setPrivate(false);
		// Add stays private while Open, a renamed copy, is made public, so the two services can be
		// told apart after serialization.
		shape.getServiceDefinitions().put("Add", service());
		shape.getServiceDefinitions().put("Open", open);
		EventDefinition alarm = new EventDefinition("Alarm", "");
		alarm.setDataShapeName("Inner");
		shape.getEventDefinitions().put("Alarm", alarm);
		shape.getServiceMappings().put("Entries", new ServiceMapping("Entries", "", "List", "Query", "Delete"));
		shape.getDataShapeDefinitions().put("Inner", shape("Inner", field("x", BaseTypes.STRING, 0)));

		Document d = doc();
		ThingShapeDefinitionBase xml = ThingShapeDefinitionBase.fromXML(shape.toXML(d, "Shape", OPTS).get(), OPTS).get();
		assertTrue(shape.getDifferences(xml).isEmpty());
		assertTrue(xml.getPropertyDefinition("temp").isLogged() && xml.getPropertyDefinition("temp").isLocalOnly());
		assertEquals("Sensors", xml.getPropertyDefinition("temp").getCategory());
		assertEquals(shape.getDataShapeDefinitions().get("Inner"), xml.getDataShapeDefinitions().get("Inner"));

		ThingShapeDefinitionBase json = ThingShapeDefinitionBase.fromJSON(shape.toJSON(OPTS).get(), OPTS).get();
		// Only the public Open comes back from JSON and the private Add is left out, whereas the
		// XML round trip kept both.
		assertEquals(Set.of("Open"), json.getServiceDefinitions().keySet());
		assertEquals("Query", json.getServiceMapping("Entries").getQueryService());
		assertTrue(shape.getPropertyDefinitions().getDifferences(json.getPropertyDefinitions()).isEmpty());
		// Only temp was marked logged, so it alone appears among the logged properties.
		assertEquals(Set.of("temp"), json.getLoggedPropertyDefinitions().keySet());

		json.getServiceMapping("Entries").setDeleteService("Purge");
		assertEquals(1, shape.getServiceMappings().getDifferences(json.getServiceMappings()).size());
		// temp is the very object stored in shape, so this edit changes the original and gives one
		// property difference.
		temp.setLogged(false);
		assertEquals(1, shape.getPropertyDefinitions().getDifferences(json.getPropertyDefinitions()).size());
	}

	@Test
	void configurationTableDefinitionsSerializeAndDiff() throws Exception {
		ConfigurationTableDefinitionCollection defs = new ConfigurationTableDefinitionCollection();
		// Settings is single-row with source REST, and Users is multi-row with source IMPORT.
		defs.put("Settings", new ConfigurationTableDefinition("Settings", "main", "c", "SettingsShape", null, false, 1, ConfigurationTableSource.REST, true));
		defs.put("Users", new ConfigurationTableDefinition("Users", "people", "c", "UserShape", null, true, 2, ConfigurationTableSource.IMPORT, false));

		assertTrue(defs.getDifferences(ConfigurationTableDefinitionCollection.fromJSON(defs.toJSON(OPTS), OPTS)).isEmpty());
		ConfigurationTableDefinitionCollection xml = ConfigurationTableDefinitionCollection.fromXML(defs.toXML(doc(), "Defs", OPTS), OPTS);
		assertTrue(defs.getDifferences(xml).isEmpty());
		assertEquals(ConfigurationTableSource.REST, xml.get("Settings").getConfigurationTableSource());

		InfoTable row = defs.get("Users").asInfoTable();
		assertEquals(true, row.getRow(0).getValue("isMultiRow"));
		assertEquals("UserShape", row.getRow(0).getStringValue("dataShapeName"));

		xml.remove("Users");
		xml.get("Settings").setMultiRow(true);
		xml.put("Extra", new ConfigurationTableDefinition("Extra", "x", "c", "S", null, false, 3, ConfigurationTableSource.REST, false));
		// There are three differences: Users removed, Settings changed to multi-row and Extra
		// added.
		assertEquals(3, defs.getDifferences(xml).size());
	}
}
