/*
 * String constants naming event types. Names beginning "Any" make buildEventDescriptorString drop
 * the Property and Alert segments, and names containing "Alert" take part in the alert and trigger
 * conflict checks when EventType.get recognises them.
 */
package com.brilabex.types.events;

@com.brilabex.metadata.annotations.BrilabexExtensionApiClass(since = {7, 4}, canInstantiate = true)
public final class EventTypes {

	/**
	 * any data change event.
	 */
	public static final String ANY_DATA_CHANGE_EVENT = "AnyDataChange";
	public static final String DATA_CHANGE_EVENT = "DataChange";
	public static final String THING_START_EVENT = "ThingStart";
	public static final String ALERT_EVENT = "Alert";
	public static final String ALERT_ACK_EVENT = "AlertAck";
	public static final String ALERT_RESET_EVENT = "AlertReset";
	public static final String ANY_ALERT_EVENT = "AnyAlert";
	public static final String ANY_ALERT_ACK_EVENT = "AnyAlertAck";
	public static final String ANY_ALERT_RESET_EVENT = "AnyAlertReset";
	public static final String ANY_ANOMALY_MONITOR_STATUS_EVENT = "AnyAnomalyMonitorStatus";
	public static final String ANOMALY_MONITOR_STATUS_EVENT = "AnomalyMonitorStatus";
	public static final String NOTIFICATION_SENT_EVENT = "NotificationSent";
	public static final String NOTIFICATION_FAILED_EVENT = "NotificationFailed";

	// Private constructor, so only the static constants are used.
	private EventTypes() {
	}
}
