/*
 * Checks how event descriptors are built, parsed and edited, and how an event occurrence packs its
 * source, property, time and data into a payload. The first test builds a modern descriptor string
 * and parses it back in modern, legacy and local forms, then tries alert and trigger edits to see
 * which are refused. The second test wraps a value collection in an occurrence and reads it back
 * both as a value collection and as an info table.
 */
package com.brilabex.types.events;

import static org.junit.jupiter.api.Assertions.*;

import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class EventsTest {
	@Test
	void descriptorsModernLegacyAlertAndTrigger() {
		String modern = EventDescriptor.buildEventDescriptorString(BrilabexRelationshipTypes.Thing, "Pump1", "DataChange", "Temp", null, null);
		assertEquals("Type.Thing:Entity.Pump1:Event.DataChange:Property.Temp", modern);
		EventDescriptor parsed = EventDescriptor.fromExternalDescriptor(modern);
		assertEquals("Pump1", parsed.getSource());
		assertEquals("Temp", parsed.getSourceProperty());
		assertEquals(modern, parsed.getEventDescriptor());
		assertEquals("Event.DataChange:Property.Temp", parsed.getLocalEventDescriptor());
		// The legacy form "source:property.event" must parse to a descriptor equal to the one
		// parsed from the modern string.
		assertEquals(parsed, EventDescriptor.fromExternalDescriptor("Pump1:Temp.DataChange"));
		// Changing the property after parsing must show up in the local descriptor string, not
		// only in the getter.
		parsed.setSourceProperty("Pressure");
		assertEquals("Event.DataChange:Property.Pressure", parsed.getLocalEventDescriptor());
		EventDescriptor local = EventDescriptor.fromLocalDescriptor("Temp.DataChange");
		assertEquals("Temp", local.getSourceProperty());
		assertEquals("DataChange", local.getEventName());

		EventDescriptor alert = EventDescriptor.fromExternalDescriptor(modern + ":Alert.High");
		assertEquals("High", alert.getAlertName());
		// A descriptor with an alert name refuses a trigger. One with a trigger refuses an alert
		// name and refuses a built-in alert event name, so alert and trigger never sit on the same
		// descriptor.
		assertThrows(UnsupportedOperationException.class, () -> alert.setTrigger("T1"));
		EventDescriptor trigger = EventDescriptor.fromExternalDescriptor(modern + ":Trigger.T1");
		assertEquals("T1", trigger.getTrigger());
		assertThrows(UnsupportedOperationException.class, () -> trigger.setAlertName("High"));
		assertThrows(UnsupportedOperationException.class, () -> trigger.setEventName(EventTypes.ALERT_ACK_EVENT));
		trigger.setEventName("MyAlertLike"); // not a built-in alert event
		// The string builder refuses an alert and a trigger together in the same way, even when no
		// type or entity is given.
		assertThrows(UnsupportedOperationException.class,
				() -> EventDescriptor.buildEventDescriptorString(null, null, "DataChange", null, "High", "T1"));

		EventDescriptor any = new EventDescriptor();
		// The any-alert event name counts both as an any-event and as an alert event, while a name
		// that only starts with "Any" is not an any-event.
		any.setEventName(EventTypes.ANY_ALERT_EVENT);
		assertTrue(any.isAnyEvent() && any.isAlertEvent());
		any.setEventName("AnyThing");
		assertFalse(any.isAnyEvent());
	}

	@Test
	void occurrencePayload() throws Exception {
		ValueCollection data = new ValueCollection();
		data.SetNumberValue("value", 42.0);
		DateTime time = new DateTime(1700000000000L);
		// The arguments are, in order, the event name, source, source property, time and data.
		EventOccurrence occurrence = new EventOccurrence("DataChange", "Pump1", "Temp", time, data);
		assertEquals("Pump1", occurrence.getPayload().getStringValue("source"));
		InfoTable payload = occurrence.getPayloadAsInfoTable();
		// The info-table payload is read through its JSON rows; the first row holds the source
		// property as a plain column.
		JSONObject row = payload.toJSON(new SerializationOptions()).getJSONArray("rows").getJSONObject(0);
		assertEquals("Temp", row.getString("sourceProperty"));
		// The eventData column nests the original data as its own info table, so the 42.0 is read
		// from that inner table's first row.
		assertEquals(42.0, ((InfoTable) payload.getFirstRow().getValue("eventData")).getFirstRow().getValue("value"));
		// The generic service definition must declare exactly four parameters.
		assertEquals(4, EventOccurrence.createGenericServiceDefinition().getParameters().size());

		// a null source keeps the default rather than being stored as null
		EventOccurrence noSource = new EventOccurrence("ThingStart", null, null, time, data);
		assertEquals("", noSource.getSource());
		// The info-table form of the payload carries the same empty string for source.
		assertEquals("", noSource.getPayloadAsInfoTable().toJSON(new SerializationOptions()).getJSONArray("rows").getJSONObject(0).getString("source"));
	}
}
