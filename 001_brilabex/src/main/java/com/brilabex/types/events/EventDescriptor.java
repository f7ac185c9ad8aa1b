/*
 * Holds an event's name, source type, source, source property, alert name and trigger as separate
 * fields, turns them into a colon-separated string of Key.value segments and parses such strings
 * back. Setters keep an alert and a trigger from coexisting by throwing
 * UnsupportedOperationException, and null the cached strings so getEventDescriptor and
 * getLocalEventDescriptor rebuild them through the static builder. Parsing uses the keyed format
 * when isModernDescriptor's regex matches and a dot-separated legacy format otherwise. All parsers
 * go through the setters, so the same conflict checks apply. equals, hashCode and getDifferences
 * compare field values, not the cached strings.
 */
package com.brilabex.types.events;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.relationships.RelationshipTypes;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Identifies an event by name plus optional source type, source entity, source property, and
 * either an alert name or a trigger, never both. The full and local descriptor strings are built on
 * demand and cached. Every setter clears the caches that depend on its field.
 */
@com.brilabex.metadata.annotations.BrilabexExtensionApiClass(since = {6, 6}, canInstantiate = true)
public class EventDescriptor implements IDiffableObject {

	private static final Logger LOG = LoggerFactory.getLogger(EventDescriptor.class);
	// Segment keys: each segment is key, then VALUE_DELIMITER, then value, and
	// fromModernDescriptor switches on these same constants to route a value to its setter.
	private static final String ALERT_NAME_PREFIX = "Alert";
	private static final String EVENT_NAME_PREFIX = "Event";
	private static final String SOURCE_PREFIX = "Entity";
	private static final String SOURCE_PROPERTY_PREFIX = "Property";
	private static final String SOURCE_TYPE_PREFIX = "Type";
	private static final String TRIGGER_PREFIX = "Trigger";
	// Separates segments, while VALUE_DELIMITER splits key from value inside one segment; the
	// parser finds only the first dot, so values may themselves contain dots.
	private static final String PROPERTY_DELIMITER = ":";
	private static final String VALUE_DELIMITER = ".";
	// A colon has no special meaning in a regex, so the same text serves unescaped in
	// isModernDescriptor's pattern.
	private static final String PROPERTY_DELIMITER_REGEX = ":";

	// Cached result of getEventDescriptor; null means it must be rebuilt on the next call.
	private String _eventDescriptor;
	// Cached result of getLocalEventDescriptor; only setters of fields it includes null it, so
	// setSource and setSourceType leave it in place.
	private String _localEventDescriptor;

	/**
	 * @param sourceType the source type
	 * @param source the source
	 * @param eventName the event name
	 * @param sourceProperty the source property name
	 * @param alertName the alert name
	 * @param trigger the trigger name
	 * @return eventDescriptor
	 */
	public static final String buildEventDescriptorString(RelationshipTypes.BrilabexRelationshipTypes sourceType, String source, String eventName,
			String sourceProperty, String alertName, String trigger) {
		// Precondition shared with the setters: a non-empty alert name and a non-empty trigger
		// together are rejected before anything is built.
		if (StringUtilities.isNonEmpty(alertName) && StringUtilities.isNonEmpty(trigger)) {
			throw new UnsupportedOperationException("Cannot create EventDescriptor. Triggers and Alerts are not compatible.");
		}
		StringBuilder sb = new StringBuilder();
		// Type and Entity segments are written together or not at all, needing a non-null type and
		// a non-blank source; with type printing as Thing, source Pump1, event DataChange and
		// property Temp the result is "Type.Thing:Entity.Pump1:Event.DataChange:Property.Temp".
		if ((sourceType != null) && StringUtilities.isNotBlank(source)) {
			sb.append(SOURCE_TYPE_PREFIX);
			sb.append(VALUE_DELIMITER);
			sb.append(sourceType.toString());
			sb.append(PROPERTY_DELIMITER);
			sb.append(SOURCE_PREFIX);
			sb.append(VALUE_DELIMITER);
			sb.append(source);
			sb.append(PROPERTY_DELIMITER);
		}
		sb.append(EVENT_NAME_PREFIX);
		sb.append(VALUE_DELIMITER);
		sb.append(eventName);
		// eventName must be non-null here. For names beginning "Any", such as AnyDataChange, the
		// Property and Alert segments are dropped, yet a trigger is still appended below.
		if (!eventName.startsWith("Any")) {
			if (StringUtilities.isNonEmpty(sourceProperty)) {
				sb.append(PROPERTY_DELIMITER);
				sb.append(SOURCE_PROPERTY_PREFIX);
				sb.append(VALUE_DELIMITER);
				sb.append(sourceProperty);
			}
			if (StringUtilities.isNonEmpty(alertName)) {
				sb.append(PROPERTY_DELIMITER);
				sb.append(ALERT_NAME_PREFIX);
				sb.append(VALUE_DELIMITER);
				sb.append(alertName);
			}
		}
		if (StringUtilities.isNonEmpty(trigger)) {
			sb.append(PROPERTY_DELIMITER);
			sb.append(TRIGGER_PREFIX);
			sb.append(VALUE_DELIMITER);
			sb.append(trigger);
		}
		return sb.toString();
	}

	// Fields start as empty strings so the builder and isAlertEvent can call string methods on
	// them; setSource and setTrigger store their argument as given.
	private String _eventName = "";
	private String _source = "";
	private String _sourceProperty = "";
	// Defaults to Thing, whereas setSourceType(null) stores Unknown.
	private RelationshipTypes.BrilabexRelationshipTypes _sourceType = RelationshipTypes.BrilabexRelationshipTypes.Thing;
	private String _alertName = "";
	private String _trigger = "";

	/**
	 * Get the trigger name.
	 * 
	 * @return trigger name
	 */
	public String getTrigger() {
		return this._trigger;
	}

	/**
	 * Set the trigger name.
	 * 
	 * @param trigger name to set
	 */
	public void setTrigger(String trigger) {
		// A trigger is refused both when an alert name is stored and when the event name itself is
		// an alert event per isAlertEvent; an empty or null trigger is always accepted.
		if (StringUtilities.isNonEmpty(trigger) && (StringUtilities.isNonEmpty(this._alertName) || this.isAlertEvent())) {
			throw new UnsupportedOperationException("Cannot set Trigger. Triggers and Alerts are not compatible.");
		}
		this._trigger = trigger;
		this._eventDescriptor = null;
		this._localEventDescriptor = null;
	}

	/**
	 * Check if this event has a trigger.
	 * 
	 * @return true if a trigger is set
	 */
	public boolean hasTrigger() {
		return StringUtilities.isNonEmpty(this._trigger);
	}

	@BrilabexExtensionApiMethod(since = {7, 4})
	public String getAlertName() {
		return this._alertName;
	}

	@BrilabexExtensionApiMethod(since = {7, 4})
	public void setAlertName(String value) {
		// Mirror of setTrigger's check: a non-empty alert name is refused while a trigger is set;
		// null is normalised to "".
		if (StringUtilities.isNonEmpty(this._trigger) && StringUtilities.isNonEmpty(value)) {
			throw new UnsupportedOperationException("Cannot set Alert Name. Triggers and Alerts are not compatible.");
		}
		this._alertName = (value != null) ? value : "";
		this._eventDescriptor = null;
		this._localEventDescriptor = null;
	}

	@BrilabexExtensionApiMethod(since = {6, 6})
	public String getSource() {
		return this._source;
	}

	@BrilabexExtensionApiMethod(since = {6, 6})
	public String getEventName() {
		return this._eventName;
	}

	@BrilabexExtensionApiMethod(since = {6, 6})
	public String getSourceProperty() {
		return this._sourceProperty;
	}

	@BrilabexExtensionApiMethod(since = {6, 6})
	public void setSource(String value) {
		this._source = value;
		// The local descriptor omits the source, so only the full cache needs clearing.
		this._eventDescriptor = null;
	}

	public RelationshipTypes.BrilabexRelationshipTypes getSourceType() {
		return this._sourceType;
	}

	public void setSourceType(RelationshipTypes.BrilabexRelationshipTypes value) {
		this._sourceType = (value != null) ? value : RelationshipTypes.BrilabexRelationshipTypes.Unknown;
		this._eventDescriptor = null;
	}

	@BrilabexExtensionApiMethod(since = {6, 6})
	public void setEventName(String value) {
		// Blocks switching to an alert-style event name once a trigger exists, using the same test
		// as isAlertEvent.
		if (this.hasTrigger() && (value != null) && value.contains(ALERT_NAME_PREFIX) && (EventType.get(value) != null)) {
			throw new UnsupportedOperationException("Cannot set Alert Name. Triggers and Alerts are not compatible.");
		}
		this._eventName = (value != null) ? value : "";
		this._eventDescriptor = null;
		this._localEventDescriptor = null;
	}

	@BrilabexExtensionApiMethod(since = {6, 6})
	public boolean isPropertyEvent() {
		return StringUtilities.isNonEmpty(this._sourceProperty);
	}

	@BrilabexExtensionApiMethod(since = {7, 4})
	public boolean isAlertEvent() {
		// Both conditions are needed: the name must contain "Alert" and must also be known to
		// EventType.get, so an unregistered name containing "Alert" does not count.
		return this._eventName.contains(ALERT_NAME_PREFIX) && (EventType.get(this._eventName) != null);
	}

	@BrilabexExtensionApiMethod(since = {7, 4})
	public boolean isAnyEvent() {
		return this._eventName.startsWith("Any") && (EventType.get(this._eventName) != null);
	}

	@BrilabexExtensionApiMethod(since = {6, 6})
	public void setSourceProperty(String value) {
		this._sourceProperty = (value != null) ? value : "";
		this._eventDescriptor = null;
		this._localEventDescriptor = null;
	}

	/**
	 * Get event descriptor string
	 * 
	 * @return eventDescriptor
	 */
	@BrilabexExtensionApiMethod(since = {6, 6})
	public String getEventDescriptor() {
		// Built lazily from the current fields; any setter that nulls the cache forces a rebuild
		// here.
		if (this._eventDescriptor == null) {
			this._eventDescriptor = buildEventDescriptorString(this._sourceType, this._source, this._eventName, this._sourceProperty, this._alertName,
					this._trigger);
		}
		return this._eventDescriptor;
	}

	public String getLocalEventDescriptor() {
		// Built without the Type and Entity segments, e.g. "Event.DataChange:Property.Temp". It is
		// built on first call and reused until a setter of one of those fields clears it.
		if (this._localEventDescriptor == null) {
			this._localEventDescriptor = buildEventDescriptorString(null, null, this._eventName, this._sourceProperty, this._alertName, this._trigger);
		}
		return this._localEventDescriptor;
	}

	/**
	 * Creates a new subscription from a local descriptor string
	 */
	public static EventDescriptor fromLocalDescriptor(String descriptor) {
		// Strings in the keyed format are parsed by key; anything else falls to the dot-separated
		// legacy parser.
		if (isModernDescriptor(descriptor)) {
			return fromModernDescriptor(descriptor);
		}
		return fromLegacyLocalDescriptor(descriptor);
	}

	/**
	 * Creates a new subscription from a local descriptor string using the legacy format
	 */
	private static EventDescriptor fromLegacyLocalDescriptor(String descriptor) {
		EventDescriptor subscriptionDescriptor = new EventDescriptor();
		if (StringUtilities.isNonEmpty(descriptor)) {
			// "Temp.DataChange" gives property Temp and event DataChange, while "DataChange" gives
			// only the event name; parts after the second are ignored. Empty input yields a
			// descriptor with default fields.
			String[] parts = descriptor.split("\\.");
			if (parts.length == 1) {
				subscriptionDescriptor.setEventName(parts[0]);
			} else {
				subscriptionDescriptor.setSourceProperty(parts[0]);
				subscriptionDescriptor.setEventName(parts[1]);
			}
		}
		return subscriptionDescriptor;
	}

	/**
	 * Creates a new subscription from an external descriptor string
	 */
	public static EventDescriptor fromExternalDescriptor(String descriptor) {
		if (isModernDescriptor(descriptor)) {
			return fromModernDescriptor(descriptor);
		}
		return fromLegacyExternalDescriptor(descriptor);
	}

	private static boolean isModernDescriptor(String descriptor) {
		// Requires Type, Entity and Event segments in that order, then optional Property, Alert
		// and Trigger segments in that order; the Event, Property, Alert and Trigger values cannot
		// contain a colon.
		String modernDescriptorRegex = "^" + SOURCE_TYPE_PREFIX + "\\..*" + PROPERTY_DELIMITER_REGEX + SOURCE_PREFIX + "\\..*" + PROPERTY_DELIMITER_REGEX
				+ EVENT_NAME_PREFIX + "\\.[^" + PROPERTY_DELIMITER_REGEX + "]*(" + PROPERTY_DELIMITER_REGEX + SOURCE_PROPERTY_PREFIX + "\\.[^"
				+ PROPERTY_DELIMITER_REGEX + "]*)?(" + PROPERTY_DELIMITER_REGEX + ALERT_NAME_PREFIX + "\\.[^" + PROPERTY_DELIMITER_REGEX + "]*)?("
				+ PROPERTY_DELIMITER_REGEX + TRIGGER_PREFIX + "\\.[^" + PROPERTY_DELIMITER_REGEX + "]*)?$";
		Pattern pattern = Pattern.compile(modernDescriptorRegex);
		Matcher matcher = pattern.matcher(descriptor);
		// The ^ and $ anchors make find() test the whole string, not a substring.
		return matcher.find();
	}

	private static EventDescriptor fromModernDescriptor(String descriptor) {
		EventDescriptor subscriptionDescriptor = new EventDescriptor();
		if (StringUtilities.isNonEmpty(descriptor)) {
			String[] parts = descriptor.split(PROPERTY_DELIMITER);
			for (String part : parts) {
				// For "Entity.my.pump" the key is Entity and the value is "my.pump", since only
				// the first dot splits.
				String key = part.substring(0, part.indexOf(VALUE_DELIMITER));
				String value = part.substring(part.indexOf(VALUE_DELIMITER) + 1, part.length());
				switch (key) {
				case SOURCE_TYPE_PREFIX:
					// Enum.valueOf throws IllegalArgumentException when the value is not a
					// constant name.
					RelationshipTypes.BrilabexRelationshipTypes type = Enum.valueOf(RelationshipTypes.BrilabexRelationshipTypes.class, value);
					subscriptionDescriptor.setSourceType(type);
					break;
				case SOURCE_PREFIX:
					subscriptionDescriptor.setSource(value);
					break;
				case EVENT_NAME_PREFIX:
					subscriptionDescriptor.setEventName(value);
					break;
				case SOURCE_PROPERTY_PREFIX:
					subscriptionDescriptor.setSourceProperty(value);
					break;
				case ALERT_NAME_PREFIX:
					subscriptionDescriptor.setAlertName(value);
					break;
				case TRIGGER_PREFIX:
					subscriptionDescriptor.setTrigger(value);
					break;
				default:
					// Unknown keys are only logged; the remaining segments are still applied.
					LOG.error("Invalid event descriptor property [" + key + "]");
				}
			}
		}

		return subscriptionDescriptor;
	}

	private static EventDescriptor fromLegacyExternalDescriptor(String descriptor) {
		EventDescriptor subscriptionDescriptor = new EventDescriptor();
		if (StringUtilities.isNonEmpty(descriptor)) {
			// "Pump1:Temp.DataChange" gives source Pump1, property Temp and event DataChange; only
			// the first two colon-separated parts are read.
			String[] mainParts = descriptor.split(":");

			subscriptionDescriptor.setSource(mainParts[0]);

			String[] parts = mainParts[1].split("\\.");
			if (parts.length == 1) {
				subscriptionDescriptor.setEventName(parts[0]);
			} else {
				subscriptionDescriptor.setSourceProperty(parts[0]);
				subscriptionDescriptor.setEventName(parts[1]);
			}
		}
		return subscriptionDescriptor;
	}

	@Override
	public DifferenceCollection getDifferences(IDiffableObject other) {

		DifferenceCollection difference = new DifferenceCollection();
		// For any other type, including null, an empty collection with no name is returned.
		if (other instanceof EventDescriptor) {

			EventDescriptor otherEvent = (EventDescriptor) other;

			difference.setName(this.getEventName());
			difference.setDescription(this.getClass().getSimpleName());

			difference.checkStringDifference(this.getEventName(), otherEvent.getEventName(), "eventName", this.getEventName(), this
					.getClass().getSimpleName());
			difference.checkStringDifference(this.getSource(), otherEvent.getSource(), "source", this.getEventName(), this.getClass()
					.getSimpleName());
			difference.checkStringDifference(this.getSourceProperty(), otherEvent.getSourceProperty(), "sourceProperty", this
					.getEventName(), this.getClass().getSimpleName());
			difference.checkStringDifference(this.getAlertName(), otherEvent.getAlertName(), "alertName", this.getEventName(), this
					.getClass().getSimpleName());
		}

		return difference;
	}

	@Override
	public String toString() {
		return getEventDescriptor();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj instanceof EventDescriptor) {
			EventDescriptor that = (EventDescriptor) obj;
			// Compares event name, source, source property, alert name and source type; the enum
			// is compared by identity.
			return (StringUtilities.areEquivalent(this._eventName, that._eventName))
					&& (StringUtilities.areEquivalent(this._source, that._source))
					&& (StringUtilities.areEquivalent(this._sourceProperty, that._sourceProperty)) && (this._sourceType == that._sourceType)
					&& (StringUtilities.areEquivalent(this._alertName, that._alertName));
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Each field's hash is rotated or bit-reversed differently before XOR, so equal strings in
		// two fields, such as source and event name both "X", do not cancel each other out.
		int hash = 1239523;
		if (this._eventName != null) {
			hash ^= this._eventName.hashCode();
		}
		if (this._source != null) {
			hash ^= Integer.reverse(this._source.hashCode());
		}
		if (this._sourceType != null) {
			hash ^= Integer.rotateLeft(this._sourceType.hashCode(), 8);
		}
		if (this._sourceProperty != null) {
			hash ^= Integer.rotateRight(Integer.reverse(this._sourceProperty.hashCode()), 8);
		}
		if (this._alertName != null) {
			hash ^= Integer.rotateLeft(this._alertName.hashCode(), 12);
		}
		return hash;
	}
}
