/*
 * Holds the inputs of a test's progress: the view state, the page's UI state and the last hardware
 * event. Each update method stores its input and then runs update, where the subclass's
 * updateViewState and the clinic hook may advance viewState before it is sent to the page.
 * processRecording turns a saved recording into one trial for the view and sets processingComplete
 * for the subclass to act on.
 */
package com.zalrito.mobilitylab.views;

import com.zalrito.APDMException;
import com.zalrito.common.util.client.events.message.MessageType;
import com.zalrito.mobilitylab.cs.persistent.Trial;
import com.zalrito.mobilitylab.views.AppBaseView.AppUIState;
import com.zalrito.mobilitylab.views.AppBaseView.AppViewState;
import com.zalrito.motionstudio.events.record.RecordEvent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class AppStateMachineBase {

	protected final AppBaseView view;
	protected AppViewState viewState;
	protected AppUIState uiStatus;
	protected RecordEvent hwStatus;
	protected boolean processingComplete;
	protected Date startRecordDate;
	/**
	 * The state last sent to the page; null until the first send.
	 */
	private AppViewState sentState;

	public AppStateMachineBase(AppBaseView view) {
		this.view = view;
	}

	public void updateViewState(AppViewState viewState) {
		this.viewState = viewState;
		update();
	}

	public void updateUIState(AppUIState uiStatus) {
		this.uiStatus = uiStatus;
		update();
	}

	public void updateHardwareStatus(RecordEvent hwStatus) {
		this.hwStatus = hwStatus;
		update();
	}

	private void update() {
		updateViewState();
		updateClinicViewState();
		// The page answers some states, so an unchanged state is not sent again.
		if (viewState != sentState)
			sendViewState();
	}

	void sendViewState() {
		// Recorded before sending, so that update can skip repeats.
		sentState = viewState;
		view.send(MessageType.STATE, String.valueOf(viewState));
	}

	protected abstract void updateViewState();

	protected void updateClinicViewState() {
	}

	public abstract void hardwareStart();

	public abstract void hardwareStop();

	public abstract void cancelBuffering();

	public abstract void playEndTestBeeps();

	public abstract void addRecordingAnnotation(String annotation);

	// A recording has a line a sample: monitor,time,ax,ay,az. It makes one trial.
	protected void processRecording(File saved) throws APDMException {
		List<String> lines;
		try {
			lines = Files.readAllLines(saved.toPath());
		} catch (IOException e) {
			// The IOException is wrapped with only its text, so callers see an APDMException for
			// unreadable or missing files.
			throw new APDMException(e.toString());
		}
		if (lines.isEmpty())
			throw new APDMException("No samples in " + saved.getName());
		// Insertion-ordered set, so a monitor named on many lines counts once.
		Set<String> monitors = new LinkedHashSet<String>();
		for (String line : lines)
			monitors.add(line.split(",")[0]);
		// Only the first and last lines count. With two monitors' lines in sequence, 0, 1 and 2.5
		// then 0 and 2.5, the span is 2.5 minus 0, which is 2.5.
		double duration = time(lines.get(lines.size() - 1)) - time(lines.get(0));
		view.analysisComplete(Collections.singletonList(new Trial(saved.getName(), monitors, lines.size(), duration)), false);
		// Set after the results are sent; the subclass clears it once it moves past processing.
		processingComplete = true;
	}

	private static double time(String line) {
		// Field 1 of a line is its time; a short or non-numeric line throws an unchecked exception
		// that is not caught here.
		return Double.parseDouble(line.split(",")[1]);
	}
}
