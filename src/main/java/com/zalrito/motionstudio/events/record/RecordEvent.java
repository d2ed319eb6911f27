/*
 * A hardware or recording event that carries only its type; the state machines read the type to
 * choose the next view state.
 */
package com.zalrito.motionstudio.events.record;

public class RecordEvent {

	public enum RecordEventType {
		READY_TO_RECORD, START_RECORDING, MONITORS_DOCKED, DONE_FILE_IMPORT, DONE_FILE_CONVERSION,
		DOCK_ERROR, MONITOR_ERROR, CONFIGURATION_ERROR, FILE_ERROR
	}

	private final RecordEventType eventType;

	public RecordEvent(RecordEventType eventType) {
		this.eventType = eventType;
	}

	public RecordEventType getEventType() {
		return eventType;
	}
}
