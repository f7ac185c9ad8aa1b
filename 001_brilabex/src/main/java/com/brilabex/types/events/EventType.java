package com.brilabex.types.events;

import java.util.HashMap;
import java.util.Map;

/**
 * The built-in events, looked up by the names in EventTypes.
 */
public enum EventType {
	ANY_DATA_CHANGE(EventTypes.ANY_DATA_CHANGE_EVENT),
	DATA_CHANGE(EventTypes.DATA_CHANGE_EVENT),
	THING_START(EventTypes.THING_START_EVENT),
	ALERT(EventTypes.ALERT_EVENT),
	ALERT_ACK(EventTypes.ALERT_ACK_EVENT),
	ALERT_RESET(EventTypes.ALERT_RESET_EVENT),
	ANY_ALERT(EventTypes.ANY_ALERT_EVENT),
	ANY_ALERT_ACK(EventTypes.ANY_ALERT_ACK_EVENT),
	ANY_ALERT_RESET(EventTypes.ANY_ALERT_RESET_EVENT),
	ANY_ANOMALY_MONITOR_STATUS(EventTypes.ANY_ANOMALY_MONITOR_STATUS_EVENT),
	ANOMALY_MONITOR_STATUS(EventTypes.ANOMALY_MONITOR_STATUS_EVENT),
	NOTIFICATION_SENT(EventTypes.NOTIFICATION_SENT_EVENT),
	NOTIFICATION_FAILED(EventTypes.NOTIFICATION_FAILED_EVENT);

	private static final Map<String, EventType> BY_NAME = new HashMap<String, EventType>();

	static {
		for (EventType type : values()) {
			BY_NAME.put(type._eventName, type);
		}
	}

	private final String _eventName;

	EventType(String eventName) {
		_eventName = eventName;
	}

	/**
	 * The built-in event with this name, or null when the name is not a built-in event.
	 */
	public static EventType get(String eventName) {
		return BY_NAME.get(eventName);
	}
}
