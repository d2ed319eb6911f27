/*
 * A background thread that reports what it finds in the monitor folder to the state machine as
 * record events. With no folder it reports DOCK_ERROR, and with no start date it reports
 * READY_TO_RECORD. Otherwise a conversion reports MONITORS_DOCKED, DONE_FILE_IMPORT and
 * DONE_FILE_CONVERSION in order, or FILE_ERROR on a failure, and then the start date is cleared.
 * Events reach the display thread when dispatchToUI is set, or run on this thread otherwise. After
 * stopPolling they are dropped.
 */
package com.zalrito.motionstudio.util;

import com.zalrito.common.util.jvm.ReturnStatus;
import com.zalrito.mobilitylab.views.AppStateMachineBase;
import com.zalrito.motionstudio.events.record.RecordEvent;
import com.zalrito.motionstudio.events.record.RecordEvent.RecordEventType;
import com.zalrito.motionstudio.events.record.RecordStatusEvent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Polls the folder of the docked monitors' recordings (lines time,ax,ay,az). Those made since the
 * start date are copied into the workspace and converted into one recording (monitor,time,ax,ay,az).
 */
public class LoggedDataPoller extends Thread {

	/**
	 * Milliseconds slept between two polls.
	 */
	public int pollingInterval = 500;
	private final Display display;
	private final AppStateMachineBase stateMachine;
	private final boolean dispatchToUI;
	private final String location;
	private final boolean loop;
	/**
	 * When false, every file in the folder is taken, whatever its age.
	 */
	private final boolean onlyProcessNewRecordings;
	private volatile boolean polling = true;
	/**
	 * Volatile because it is set from another thread; null means no take is waiting, so each poll
	 * reports ready.
	 */
	private volatile Date recordStartDate;
	private volatile String fileName;

	public LoggedDataPoller(ReturnStatus ret, Shell shell, AppStateMachineBase stateMachine, boolean dispatchToUI,
			String location, boolean loop, boolean onlyProcessNewRecordings) {
		this.display = shell.getDisplay();
		this.stateMachine = stateMachine;
		this.dispatchToUI = dispatchToUI;
		this.location = location;
		this.loop = loop;
		this.onlyProcessNewRecordings = onlyProcessNewRecordings;
		// A daemon thread, so a poller left running does not keep the JVM alive.
		setDaemon(true);
	}

	public void setRecordStartDate(Date recordStartDate) {
		this.recordStartDate = recordStartDate;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void stopPolling() {
		polling = false;
	}

	@Override
	public void run() {
		while (polling) {
			poll();
			// A poller that does not loop makes a single poll and then ends.
			if (!loop)
				return;
			try {
				Thread.sleep(pollingInterval);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private void poll() {
		File folder = new File(location);
		// Read once, so a concurrent set or clear cannot change it partway through the poll.
		Date startDate = recordStartDate;
		if (!folder.isDirectory()) {
			send(RecordEventType.DOCK_ERROR, null);
			return;
		}
		if (startDate == null) {
			send(RecordEventType.READY_TO_RECORD, null);
			return;
		}
		List<File> found = new ArrayList<File>();
		for (File file : folder.listFiles())
			if (file.isFile() && (!onlyProcessNewRecordings || file.lastModified() >= startDate.getTime()))
				found.add(file);
		// Nothing new yet: the date is kept, so the next poll looks again.
		if (found.isEmpty())
			return;
		send(RecordEventType.MONITORS_DOCKED, null);
		try {
			File workspace = WorkspaceUtil.getWorkingDataDirectoryAsFile();
			for (File file : found)
				Files.copy(file.toPath(), new File(workspace, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			send(RecordEventType.DONE_FILE_IMPORT, null);
			List<String> recording = new ArrayList<String>();
			for (File file : found) {
				// The monitor name is the file name without its last extension: m0.csv gives m0,
				// and a.b.csv gives a.b.
				String monitor = file.getName().replaceFirst("\\.[^.]*$", "");
				for (String line : Files.readAllLines(new File(workspace, file.getName()).toPath())) {
					// Parsed only to check the time field; a line such as x,0,0,9.8 throws
					// NumberFormatException, which ends the conversion with FILE_ERROR. An empty
					// file adds no lines.
					Double.parseDouble(line.split(",")[0]);
					recording.add(monitor + "," + line);
				}
			}
			File saved = WorkspaceUtil.newRecordingFile(fileName);
			Files.write(saved.toPath(), recording);
			send(RecordEventType.DONE_FILE_CONVERSION, saved);
		} catch (IOException | NumberFormatException e) {
			LoggingUtil.logError("com.zalrito.motionstudio", e);
			send(RecordEventType.FILE_ERROR, null);
		}
		// Cleared after success and failure alike, so a take is converted once, and later polls
		// report ready until a new date is set.
		recordStartDate = null;
	}

	private void send(RecordEventType type, File saved) {
		final RecordEvent event = saved == null ? new RecordEvent(type) : new RecordStatusEvent(type, saved);
		Runnable dispatch = new Runnable() {
			@Override
			public void run() {
				// Checked on the thread that runs the dispatch, so events queued before
				// stopPolling are dropped too.
				if (polling)
					stateMachine.updateHardwareStatus(event);
			}
		};
		if (dispatchToUI)
			display.asyncExec(dispatch);
		else
			dispatch.run();
	}
}
