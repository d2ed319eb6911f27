/*
 * Runs a test from live samples. A background thread reads the monitor every TICK milliseconds.
 * While recording it stores each sample; otherwise it posts READY_TO_RECORD to the display thread.
 * Stopping writes the kept samples to a new recording file, which processRecording turns into
 * results. The machine returns to waiting for hardware after the page reads them. The sample list
 * and the flags are shared between that thread and the display thread.
 */
package com.zalrito.mobilitylab.views;

import com.zalrito.APDMException;
import com.zalrito.hardware.Hardware;
import com.zalrito.mobilitylab.views.AppBaseView.AppUIState;
import com.zalrito.mobilitylab.views.AppBaseView.AppViewState;
import com.zalrito.motionstudio.events.record.RecordEvent;
import com.zalrito.motionstudio.util.LoggingUtil;
import com.zalrito.motionstudio.util.WorkspaceUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.eclipse.swt.widgets.Display;

/**
 * Streaming-mode state machine: the monitors stream their samples, which are kept while recording.
 */
public class AppStreamingStateMachineBase extends AppStateMachineBase {

	// milliseconds between two reads of the monitors
	private static final int TICK = 100;
	private final List<String> samples = Collections.synchronizedList(new ArrayList<String>());
	private volatile boolean recording;
	private volatile Thread streamer;

	public AppStreamingStateMachineBase(AppBaseView view) {
		super(view);
	}

	@Override
	protected void updateViewState() {
		// hwStatus is null until the first event, and the switch treats that as no event.
		RecordEvent.RecordEventType ev = hwStatus == null ? null : hwStatus.getEventType();
		switch (viewState) {
		case TEST_WAITING_FOR_HW:
			// Without a ready event, hardwareStart is called. It returns at once if the thread
			// already exists, and the thread's next tick posts the ready event.
			if (ev == RecordEvent.RecordEventType.READY_TO_RECORD)
				viewState = AppViewState.TEST_WAITING_TO_RUN;
			else
				hardwareStart();
			break;
		case TEST_WAITING_TO_RUN:
			if (ev == RecordEvent.RecordEventType.START_RECORDING) {
				// Samples left from an earlier take are dropped before recording starts.
				samples.clear();
				recording = true;
				viewState = AppViewState.TEST_RUNNING;
			}
			break;
		case TEST_RUNNING:
			if (uiStatus == AppUIState.CANCELING_TEST) {
				// A cancel discards the samples and writes no file; the next ready event then
				// moves the state on to TEST_WAITING_TO_RUN.
				cancelBuffering();
				viewState = AppViewState.TEST_WAITING_FOR_HW;
			} else if (uiStatus == AppUIState.WAITING_FOR_DOCK || uiStatus == AppUIState.WAITING_FOR_ANALYSIS) {
				// Cleared before the copy, so the thread stops appending to the list being saved.
				recording = false;
				File saved = WorkspaceUtil.newRecordingFile("IWalk");
				try {
					Files.write(saved.toPath(), new ArrayList<String>(samples));
				} catch (IOException e) {
					// A failed write is only logged; processRecording then fails on the missing
					// file, and the state becomes TEST_FAILURE.
					LoggingUtil.logError("com.zalrito.mobilitylab", e);
				}
				playEndTestBeeps();
				viewState = AppViewState.TEST_PROCESSING;
				try {
					// This sends the results and sets processingComplete, but the state sent now
					// is TEST_PROCESSING until a later update, such as the next ready tick, moves
					// it on.
					processRecording(saved);
				} catch (APDMException e) {
					viewState = AppViewState.TEST_FAILURE;
				}
			}
			break;
		case TEST_PROCESSING:
			if (processingComplete) {
				viewState = AppViewState.TEST_PROCESSED;
				// Reset so that the next take waits for its own processing.
				processingComplete = false;
			}
			break;
		case TEST_PROCESSED:
			if (uiStatus == AppUIState.READING_RESULTS)
				viewState = AppViewState.TEST_WAITING_FOR_HW;
			break;
		default:
			break;
		}
	}

	// Reads the monitors every tick: their samples are kept while recording, else they are ready.
	@Override
	public void hardwareStart() {
		// Only one reading thread is started; later calls return at once.
		if (streamer != null)
			return;
		final Display display = view.parent.getDisplay();
		streamer = new Thread() {
			@Override
			public void run() {
				Hardware.Monitor monitor = new Hardware.Monitor();
				// The loop runs only while this thread is the current streamer. hardwareStop
				// clears the field, which ends it within a tick.
				while (streamer == this) {
					String sample = monitor.read();
					if (recording)
						samples.add(sample);
					else
						display.asyncExec(new Runnable() {
							@Override
							public void run() {
								// Skips ready events queued before hardwareStop.
								if (streamer != null)
									updateHardwareStatus(new RecordEvent(RecordEvent.RecordEventType.READY_TO_RECORD));
							}
						});
					try {
						// At 100 ms a tick, a two-second take holds about twenty lines.
						Thread.sleep(TICK);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		streamer.setDaemon(true);
		streamer.start();
	}

	@Override
	public void hardwareStop() {
		streamer = null;
	}

	@Override
	public void cancelBuffering() {
		recording = false;
		samples.clear();
	}

	@Override
	public void playEndTestBeeps() {
		view.parent.getDisplay().beep();
	}

	@Override
	public void addRecordingAnnotation(String annotation) {
		LoggingUtil.logInfo(new Date() + ": " + annotation);
	}
}
