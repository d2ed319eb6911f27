package com.zalrito.mobilityclinic.view;

import com.zalrito.APDMException;
import com.zalrito.common.util.jvm.ReturnStatus;
import com.zalrito.mobilitylab.cs.modelproviders.ModelProvider;
import com.zalrito.mobilitylab.views.AppBaseView;
import com.zalrito.mobilitylab.views.AppBaseView.AppUIState;
import com.zalrito.mobilitylab.views.AppBaseView.AppViewState;
import com.zalrito.mobilitylab.views.AppStateMachineBase;
import com.zalrito.motionstudio.events.record.RecordEvent;
import com.zalrito.motionstudio.events.record.RecordStatusEvent;
import com.zalrito.motionstudio.util.LoggedDataPoller;
import com.zalrito.motionstudio.util.WorkspaceUtil;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

/**
 * Logging-mode state machine. Instead of streaming, it polls recordings that the monitors saved to
 * the monitor data folder, then copies, converts and processes them.
 */
public class ClinicLogging extends AppStateMachineBase {

	private LoggedDataPoller dataPoller;

	public ClinicLogging(AppBaseView view) {
		super(view);
	}

	@Override
	public void hardwareStart() {
		hardwareStop();
		ReturnStatus ret = new ReturnStatus();
		boolean dispatchToUI = true;
		boolean loop = true;
		boolean onlyProcessNewRecordings = true;
		// The poller watches the working data directory joined with MONITOR_DATA_FOLDER.
		String location = WorkspaceUtil.getWorkingDataDirectoryAsFile().getPath() + File.separator + ModelProvider.MONITOR_DATA_FOLDER;
		dataPoller = new LoggedDataPoller(ret, view.parent.getShell(), this, dispatchToUI,
				location, loop, onlyProcessNewRecordings);
		dataPoller.start();
	}

	@Override
	public void hardwareStop() {
		// This can be called before any start or more than once. Afterwards dataPoller is null, so
		// startRecording needs hardwareStart to have run first.
		if(dataPoller != null)
			dataPoller.stopPolling();
		dataPoller = null;
	}

	@Override
	public void cancelBuffering() {
		// do nothing
	}

	@Override
	protected void updateClinicViewState() {
		if (this.hwStatus == null)
			return;
		RecordEvent.RecordEventType ev = this.hwStatus.getEventType();
		// this is the main state machine for the app.
		// operation in each state is explained in more detail below.

		if (ev == RecordEvent.RecordEventType.DOCK_ERROR
				|| ev == RecordEvent.RecordEventType.MONITOR_ERROR)
			viewState = AppViewState.TEST_DOCK_ERROR;
		else if (ev == RecordEvent.RecordEventType.CONFIGURATION_ERROR)
			viewState = AppViewState.TEST_CONFIGURATION_ERROR;
		else if (ev == RecordEvent.RecordEventType.FILE_ERROR
				&& (viewState == AppViewState.TEST_RUNNING
				|| viewState == AppViewState.TEST_COPYING_FILES
				|| viewState == AppViewState.TEST_CONVERTING_FILES))
			viewState = AppViewState.TEST_FILE_ERROR;

		// Error events are mapped before the switch, so the error state's case runs in this same
		// call. FILE_ERROR only counts while running, copying or converting.
		switch (viewState) {
		case TEST_WAITING_FOR_HW:
			if (ev == RecordEvent.RecordEventType.READY_TO_RECORD
					|| ev == RecordEvent.RecordEventType.MONITORS_DOCKED) 
				viewState = AppViewState.TEST_READY_TO_START;
			else
				hardwareStart();
			break;
		case TEST_READY_TO_START:
			// the hardware driver is ready to start;
			// once the UI is ready we go to TEST_WAITING_TO_RUN
			if (uiStatus == AppUIState.READING_RESULTS
					|| uiStatus == AppUIState.READY_TO_START
					|| uiStatus == AppUIState.WAITING_FOR_ATTACH)
				viewState = AppViewState.TEST_WAITING_TO_RUN;
			break;
		case TEST_WAITING_TO_RUN:
			// if the driver accepts the command and starts recording we go to
			// TEST_RUNNING
			if (ev == RecordEvent.RecordEventType.START_RECORDING) {
				startRecording();
				viewState = AppViewState.TEST_RUNNING;
			}
			break;
		case TEST_RUNNING:
			// monitors have been docked, we start importing files.
			if ((uiStatus == AppUIState.WAITING_FOR_DOCK || uiStatus == AppUIState.RUNNING_TEST)
					&& ev == RecordEvent.RecordEventType.MONITORS_DOCKED)
				viewState = AppViewState.TEST_COPYING_FILES;
			else if (uiStatus == AppUIState.WAITING_FOR_ATTACH
					&& ev == RecordEvent.RecordEventType.MONITORS_DOCKED)
				// then move to waiting state when configuring.
				viewState = AppViewState.TEST_WAITING_FOR_HW;
			else if (uiStatus == AppUIState.CANCELING_TEST)
				viewState = AppViewState.TEST_WAITING_FOR_HW;
			break;
		case TEST_COPYING_FILES:
			if ((uiStatus == AppUIState.WAITING_FOR_DOCK
					|| uiStatus == AppUIState.WAITING_FOR_ANALYSIS || uiStatus == AppUIState.RUNNING_TEST)
					&& ev == RecordEvent.RecordEventType.DONE_FILE_IMPORT)
				viewState = AppViewState.TEST_CONVERTING_FILES;
			break;
		case TEST_CONVERTING_FILES:
			if ((uiStatus == AppUIState.WAITING_FOR_DOCK
					|| uiStatus == AppUIState.WAITING_FOR_ANALYSIS || uiStatus == AppUIState.RUNNING_TEST)
					&& ev == RecordEvent.RecordEventType.DONE_FILE_CONVERSION) {
				viewState = AppViewState.TEST_PROCESSING;
				// Set before processRecording, because the override returns without processing
				// when this is null.
				this.doneStatusEvent = (RecordStatusEvent) this.hwStatus;
				try {
					File saved = ((RecordStatusEvent) this.hwStatus).getSavedFile();
					processRecording(saved);
				} catch (APDMException e) {
					viewState = AppViewState.TEST_FAILURE;
					// The recursive call repeats the error mapping. No case handles TEST_FAILURE,
					// so the state stays there.
					updateClinicViewState();
				}
			}
			break;
		case TEST_PROCESSING:
			if (this.processingComplete && uiStatus == AppUIState.WAITING_FOR_ANALYSIS) {
				viewState = AppViewState.TEST_PROCESSED;
				// Cleared so the next recording waits for its own completion.
				this.processingComplete = false;
			}
			break;
		case TEST_PROCESSED:
			if (uiStatus == AppUIState.READING_RESULTS)
				viewState = AppViewState.TEST_WAITING_FOR_HW;
			break;
		case TEST_DOCK_ERROR:
			if (ev == RecordEvent.RecordEventType.READY_TO_RECORD)
				viewState = AppViewState.TEST_READY_TO_START;
			break;
		case TEST_CONFIGURATION_ERROR:
		case TEST_FILE_ERROR:
			if (ev == RecordEvent.RecordEventType.READY_TO_RECORD)
				viewState = AppViewState.TEST_READY_TO_START;
			break;

		}

	}

	private void startRecording() {
		// make the start time a little earlier, to prevent failure due to gaps
		startRecordDate = new Date();
		Calendar c = Calendar.getInstance();
		c.setTime(startRecordDate);
		// pollingInterval is added as milliseconds, so an interval of 500 moves the start 1000 ms
		// earlier.
		c.add(Calendar.MILLISECOND, -2 * dataPoller.pollingInterval);
		startRecordDate = c.getTime();
		dataPoller.setRecordStartDate(startRecordDate);
		dataPoller.setFileName("IWalk");
	}

	private RecordStatusEvent doneStatusEvent;

	@Override
	protected void processRecording(File saved) throws APDMException {
		// This only processes once per DONE_FILE_CONVERSION. It is cleared afterwards, so repeated
		// calls do nothing.
		if (this.doneStatusEvent == null)
			return;
		super.processRecording(saved);
		this.doneStatusEvent = null;
	}

	@Override
	protected void updateViewState() {
		// do nothing
	}

	@Override
	public void playEndTestBeeps() {
		// do nothing
	}

	@Override
	public void addRecordingAnnotation(String annotation) {
		// do nothing
	}
}
