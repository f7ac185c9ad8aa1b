package com.brilabex.types.events;

import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.Objects;

import org.joda.time.DateTime;

/**
 * An event descriptor plus the time the event happened and its data table. Payload rows follow the
 * shared static data shape.
 */
@com.brilabex.metadata.annotations.BrilabexExtensionApiClass(since = {6, 6}, canInstantiate = true)
public class EventOccurrence extends EventDescriptor {

	// Filled once in the static block. getDataShape returns this same instance, so a change made
	// through it affects every payload table.
	static DataShapeDefinition dataShape = new DataShapeDefinition();

	static {
		dataShape.getFields().addFieldDefinition(new FieldDefinition("eventName", BaseTypes.STRING));
		dataShape.getFields().addFieldDefinition(new FieldDefinition("eventTime", BaseTypes.DATETIME));
		dataShape.getFields().addFieldDefinition(new FieldDefinition("source", BaseTypes.STRING));
		dataShape.getFields().addFieldDefinition(new FieldDefinition("sourceProperty", BaseTypes.STRING));
		dataShape.getFields().addFieldDefinition(new FieldDefinition("eventData", BaseTypes.INFOTABLE));
	}

	// Defaults to the construction time when no time is given.
	private DateTime _eventTime = new DateTime();
	private InfoTable _data = null;

	public EventOccurrence() {
	}

	/**
	 * @param eventName Name of occurred event.
	 * @param source The name of the thing that generated the event.
	 * @param sourceProperty The name of the source property.
	 * @param eventTime Local date/time when the event occurred.
	 * @param data Event information.
	 */
	public EventOccurrence(String eventName, String source, String sourceProperty, DateTime eventTime, ValueCollection data) {
		// data must not be null, since it is converted right away.
		setEventName(eventName);
		if (source != null) {
			setSource(source);
		}
		if (sourceProperty != null) {
			setSourceProperty(sourceProperty);
		}
		this._eventTime = eventTime;
		this._data = data.toInfoTable();
	}

	/**
	 * @param eventName Name of occurred event.
	 * @param eventTime Local date/time when the event occurred.
	 * @param data Event information.
	 */
	public EventOccurrence(String eventName, DateTime eventTime, ValueCollection data) {
		setEventName(eventName);
		this._eventTime = eventTime;
		this._data = data.toInfoTable();
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj instanceof EventOccurrence) {
			EventOccurrence that = (EventOccurrence) obj;
			// Adds time and data to the fields compared by the superclass.
			return super.equals(that) // Compare with super class
					&& Objects.equals(this._eventTime, that._eventTime)
					&& Objects.equals(this._data, that._data);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// XOR with rotated hashes of the extra fields keeps the result tied to the superclass
		// fields equals also compares.
		int hash = super.hashCode(); // Don't recalculate the hash code from the superclass; use it
		if (this._eventTime != null) {
			hash ^= Integer.rotateLeft(this._eventTime.hashCode(), 4);
		}
		if (this._data != null) {
			hash ^= Integer.rotateRight(this._data.hashCode(), 14);
		}
		return hash;
	}

	@com.brilabex.metadata.annotations.BrilabexExtensionApiMethod(since = {6, 6})
	public void setEventTime(DateTime value) {
		this._eventTime = value;
	}

	@com.brilabex.metadata.annotations.BrilabexExtensionApiMethod(since = {6, 6})
	public DateTime getEventTime() {
		return this._eventTime;
	}

	@com.brilabex.metadata.annotations.BrilabexExtensionApiMethod(since = {6, 6})
	public void setEventData(InfoTable value) {
		this._data = value;
	}

	@com.brilabex.metadata.annotations.BrilabexExtensionApiMethod(since = {6, 6})
	public InfoTable getEventData() {
		return this._data;
	}

	/**
	 * Builds a service definition with the generic event parameters.
	 * @return serviceDefinition
	 */
	public static ServiceDefinition createGenericServiceDefinition() {

		// Only the four scalar payload fields become parameters. eventData is left out.
		ServiceDefinition serviceDefinition = new ServiceDefinition();

		serviceDefinition.getParameters().addFieldDefinition(
				new FieldDefinition("eventName", "Event name", BaseTypes.STRING));
		serviceDefinition.getParameters().addFieldDefinition(
				new FieldDefinition("eventTime", "Event timestamp", BaseTypes.DATETIME));
		serviceDefinition.getParameters().addFieldDefinition(
				new FieldDefinition("source", "Source thing name", BaseTypes.STRING));
		serviceDefinition.getParameters().addFieldDefinition(
				new FieldDefinition("sourceProperty", "Source Property (for data change events)", BaseTypes.STRING));

		return serviceDefinition;
	}

	/**
	 * Create a copy of this event
	 * @return a new EventOccurrence
	 */
	@Override
	public EventOccurrence clone() {
		EventOccurrence newEvent = new EventOccurrence();
		newEvent.setEventName(this.getEventName());
		// The time is copied into a new DateTime, and event data is cloned when present. Source
		// type, alert name and trigger are not copied, so the clone keeps the defaults.
		newEvent.setEventTime(new DateTime(this.getEventTime()));
		newEvent.setSource(this.getSource());
		newEvent.setSourceProperty(this.getSourceProperty());
		if (getEventData() != null) {
			newEvent.setEventData(getEventData().clone());
		}
		return newEvent;
	}

	/**
	 * @return dataShape Event descriptors data shape definition.
	 */
	public static DataShapeDefinition getDataShape() {
		return dataShape;
	}

	/**
	 * @return Event occurrence converted to an information table.
	 */
	public InfoTable getPayloadAsInfoTable() {
		// A one-row table whose shape is the shared dataShape.
		InfoTable it = new InfoTable();
		it.setDataShape(getDataShape());
		it.addRow(getPayload());
		return it;
	}

	/**
	 * @return eventValues The details of an event occurrence.
	 */
	public ValueCollection getPayload() {
		// Keys must match the field names declared in dataShape.
		ValueCollection eventValues = new ValueCollection();
		eventValues.put("eventName", new StringPrimitive(this.getEventName()));
		eventValues.put("eventTime", new DatetimePrimitive(this._eventTime));
		eventValues.put("source", new StringPrimitive(this.getSource()));
		eventValues.put("sourceProperty", new StringPrimitive(this.getSourceProperty()));
		eventValues.put("eventData", new InfoTablePrimitive(this._data));
		return eventValues;
	}
}
