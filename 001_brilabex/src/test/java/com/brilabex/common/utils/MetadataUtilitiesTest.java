/*
 * Checks how data shapes are resolved through a provider for fields, services and events, and how
 * entity metadata is turned into JSON and info tables for clients. The provider is a lookup in a
 * map of named shapes. The map holds the stream-entry and data-table-entry shapes, and a shape
 * named Self whose child field points back to itself to test the recursion limit. A small entity
 * holds its own metadata: a stream service, a local-only count service, an event, one local-only
 * property and one normal property. This lets the tests show which members client metadata leaves
 * out.
 */
package com.brilabex.common.utils;

import static org.junit.jupiter.api.Assertions.*;

import com.brilabex.common.interfaces.IDataShapeDefinitionProvider;
import com.brilabex.metadata.*;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.NamedObject;
import com.brilabex.types.collections.AspectCollection;

import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class MetadataUtilitiesTest {
	private static final SerializationOptions OPTS = new SerializationOptions();

	private static DataShapeDefinition shape(String... fieldNames) {
		DataShapeDefinition ds = new DataShapeDefinition();
		for (String name : fieldNames)
			ds.addFieldDefinition(new FieldDefinition(name, BaseTypes.STRING));
		return ds;
	}

	/**
	 * Builds an info-table field whose aspect text names its data shape and any flags, such as
	 * "dataShape:Inner;isStreamEntry".
	 */
	private static FieldDefinition table(String name, String aspects) throws Exception {
		return new FieldDefinition(name, BaseTypes.INFOTABLE, AspectCollection.fromString(aspects));
	}

	/**
	 * Combines a name with an entity definition whose metadata the test fills in directly.
	 */
	private static class Entity extends NamedObject implements IEntityDefinition {
		final ThingShapeDefinitionBase metadata = new ThingShapeDefinitionBase();

		@Override
		public ThingShapeDefinitionBase getMetadata() {
			return metadata;
		}
	}

	@Test
	void resolvesDataShapesAndProducesClientMetadata() throws Exception {
		DataShapeDefinition self = shape("name");
		self.addFieldDefinition(table("child", "dataShape:Self"));
		Map<String, DataShapeDefinition> shapes = Map.of("Inner", shape("x"), "Self", self,
				BrilabexRelationshipTypes.StreamEntry.name(), shape("timestamp", "source"), BrilabexRelationshipTypes.DataTableEntry.name(), shape("key"));
		// The map lookup returns null for names it does not hold.
		IDataShapeDefinitionProvider provider = shapes::get;

		FieldDefinition local = table("rows", "dataShape:Inner");
		local.setLocalDataShape(shape("y"));
		// Without a local shape, the provider's own instance is returned.
		assertSame(shapes.get("Inner"), MetadataUtilities.getDataShapeDefinition(provider, table("rows", "dataShape:Inner")));
		// A local shape takes precedence over the named one.
		assertEquals(Set.of("y"), MetadataUtilities.getDataShapeDefinition(provider, local).getFields().keySet());
		// A field that is not an info table has no shape.
		assertNull(MetadataUtilities.getDataShapeDefinition(provider, new FieldDefinition("n", BaseTypes.NUMBER)));

		ServiceDefinition stream = new ServiceDefinition("Read", "");
		stream.setResultType(table("result", "dataShape:Inner;isStreamEntry"));
		stream.getParameters().addFieldDefinition(table("filter", "dataShape:Inner"));
		// The stream-entry flag adds the timestamp and source fields to the result shape.
		assertEquals(Set.of("x", "timestamp", "source"), MetadataUtilities.getDataShapeDefinition(provider, stream).getFields().keySet());
		// The merge works on a copy, so the shared Inner shape keeps its single field.
		assertEquals(Set.of("x"), shapes.get("Inner").getFields().keySet());
		ServiceDefinition count = new ServiceDefinition("Count", "");
		count.setResultType(new FieldDefinition("n", BaseTypes.NUMBER));
		count.setLocalOnly(true);
		// A result that is not an info table gives a one-field shape holding that result field.
		assertEquals(Set.of("n"), MetadataUtilities.getDataShapeDefinition(provider, count).getFields().keySet());

		EventDefinition event = new EventDefinition("Changed", "");
		event.setDataShapeName("Inner");
		assertSame(shapes.get("Inner"), MetadataUtilities.getDataShapeDefinition(provider, event));

		JSONObject json = MetadataUtilities.toJSONSimpleMetadata(provider, stream, OPTS);
		// Input fields that are info tables carry their data shape inline.
		assertTrue(json.getJSONObject("Inputs").getJSONObject("fieldDefinitions").getJSONObject("filter").has("dataShape"));
		assertEquals(Set.of("x", "timestamp", "source"), json.getJSONObject("Outputs").getJSONObject("fieldDefinitions").keySet());
		JSONObject level = MetadataUtilities.toJSONMetadataRecursive(provider, self, 0, OPTS);
		int depth = 0;
		while (level.getJSONObject("fieldDefinitions").getJSONObject("child").has("dataShape")) {
			level = level.getJSONObject("fieldDefinitions").getJSONObject("child").getJSONObject("dataShape");
			depth++;
		}
		// Self refers to itself, so the nesting would not end on its own; the output stops after
		// five nested data shapes.
		assertEquals(5, depth);

		Entity entity = new Entity();
		entity.setName("Pump1");
		entity.metadata.getServiceDefinitions().put("Read", stream);
		entity.metadata.getServiceDefinitions().put("Count", count);
		entity.metadata.getEventDefinitions().put("Changed", event);
		PropertyDefinition hidden = new PropertyDefinition("hidden", "", BaseTypes.STRING);
		hidden.setLocalOnly(true);
		entity.metadata.getPropertyDefinitions().put("hidden", hidden);
		entity.metadata.getPropertyDefinitions().put("temp", new PropertyDefinition("temp", "", BaseTypes.NUMBER));

		JSONObject summary = (JSONObject) MetadataUtilities.createJSONMetadata(provider, entity, OPTS).getRow(0).getValue("result");
		assertEquals("Pump1", summary.getString("name"));
		// The local-only Count service is left out, leaving only Read.
		assertEquals(Set.of("Read"), summary.getJSONObject("serviceDefinitions").keySet());
		// The local-only hidden property is left out in the same way.
		assertEquals(Set.of("temp"), summary.getJSONObject("propertyDefinitions").keySet());
		// Events carry their resolved data shape under EventData.
		assertTrue(summary.getJSONObject("eventDefinitions").getJSONObject("Changed").has("EventData"));

		// With the last argument true, local-only members are left out: one service row, and temp
		// as the only property.
		InfoTable it = MetadataUtilities.createMetadata(provider, entity, BrilabexRelationshipTypes.Thing, entity.metadata, true);
		assertEquals(1, ((InfoTable) it.getRow(0).getValue("serviceDefinitions")).getRowCount());
		assertEquals("temp", ((InfoTable) it.getRow(0).getValue("propertyDefinitions")).getRow(0).getStringValue("name"));
		// With false, both properties are listed.
		assertEquals(2, ((InfoTable) MetadataUtilities.createMetadata(provider, entity, BrilabexRelationshipTypes.Thing, entity.metadata, false)
				.getRow(0).getValue("propertyDefinitions")).getRowCount());
	}
}
