/*
 * A recording event that also carries the written file; the poller sends it when conversion
 * finishes.
 */
package com.zalrito.motionstudio.events.record;

import java.io.File;

public class RecordStatusEvent extends RecordEvent {

	private final File savedFile;

	public RecordStatusEvent(RecordEventType eventType, File savedFile) {
		super(eventType);
		this.savedFile = savedFile;
	}

	public File getSavedFile() {
		return savedFile;
	}
}
