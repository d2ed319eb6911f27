/*
 * Base of the browser-hosted views. Java talks to the page through the shared message dispatcher,
 * and the page talks back through named browser functions. Every message passed to send reaches
 * each registered listener. The listener added in initializeListeners replays it in the page as a
 * receiveMessage call on the display thread. The page's calls drive the state machine, call
 * configure or printPage, or reset the view. stateMachine must be set before a page finishes
 * loading, because the load listener asks it to resend the state.
 */
package com.zalrito.mobilitylab.views;

import com.zalrito.common.util.client.events.message.MessageEvent;
import com.zalrito.common.util.client.events.message.MessageType;
import com.zalrito.mobilitylab.cs.modelproviders.ModelProvider;
import com.zalrito.mobilitylab.cs.persistent.Trial;
import com.zalrito.motionstudio.events.message.MessageDispatcherRcpImpl;
import com.zalrito.motionstudio.events.record.RecordEvent;
import com.zalrito.motionstudio.util.WorkspaceUtil;

import java.io.File;
import java.util.Collection;
import java.util.StringJoiner;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.ProgressAdapter;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.widgets.Display;

public abstract class AppBaseView extends ViewBase {

	public enum AppViewState {
		TEST_WAITING_FOR_INIT, TEST_WAITING_FOR_HW, TEST_READY_TO_START, TEST_WAITING_TO_RUN, TEST_RUNNING,
		TEST_COPYING_FILES, TEST_CONVERTING_FILES, TEST_PROCESSING, TEST_PROCESSED,
		TEST_DOCK_ERROR, TEST_CONFIGURATION_ERROR, TEST_FILE_ERROR, TEST_FAILURE
	}

	public enum AppUIState {
		READY_TO_START, RUNNING_TEST, WAITING_FOR_DOCK, WAITING_FOR_ANALYSIS, READING_RESULTS,
		WAITING_FOR_ATTACH, CANCELING_TEST
	}

	public Browser browser;
	public int jettyPort;
	public AppStateMachineBase stateMachine;
	/**
	 * Read by the tests and subclasses to tell which recording mode the view was opened in.
	 */
	public boolean streamingMode;
	/**
	 * Remembered so that a page loaded later is told the flag by the load listener.
	 */
	private boolean configured;

	public abstract void configure();

	public abstract void printPage();

	protected void initializeListeners(final Display display, final Browser browser) {
		// Each message is queued on the display thread with asyncExec, so send may be called from
		// any thread, such as a polling or streaming thread.
		MessageDispatcherRcpImpl.cast().addListener(event -> display.asyncExec(() -> {
			// Backslashes are doubled before quotes are escaped, so the backslashes added for
			// quotes are not doubled again; for example it's becomes it\'s inside the
			// single-quoted script string. A disposed browser skips the message.
			if (!browser.isDisposed())
				browser.execute("receiveMessage('" + event.type + "', '"
						+ event.text.replace("\\", "\\\\").replace("'", "\\'") + "')");
		}));
		// a page that has just loaded is told the current state
		browser.addProgressListener(new ProgressAdapter() {
			@Override
			public void completed(ProgressEvent event) {
				// This also resets the last-sent state, so a reloaded page learns the current
				// state even when it has not changed.
				stateMachine.sendViewState();
				send(MessageType.CONFIGURED, String.valueOf(configured));
			}
		});
		// Each name becomes a global JavaScript function in the page. PageFunction dispatches on
		// the same name, so the two lists must agree.
		for (String name : new String[] { "updateUIState", "START_RECORDING", "configure", "printPage", "resetInitialView" })
			new PageFunction(browser, name);
	}

	// the page's calls into Java
	class PageFunction extends BrowserFunction {
		PageFunction(Browser browser, String name) {
			super(browser, name);
		}

		public Object function(Object[] arguments) {
			switch (getName()) {
			case "updateUIState":
				// The page passes a constant name; a name that is not in AppUIState makes valueOf
				// throw IllegalArgumentException.
				stateMachine.updateUIState(AppUIState.valueOf((String) arguments[0]));
				break;
			case "START_RECORDING":
				stateMachine.updateHardwareStatus(new RecordEvent(RecordEvent.RecordEventType.START_RECORDING));
				break;
			case "configure":
				configure();
				break;
			case "printPage":
				printPage();
				break;
			// Only resetInitialView can reach here, since no other name is registered.
			default:
				resetInitialView();
			}
			return null;
		}
	}

	// makes the workspace and the monitors' folder, then goes on once the display is free
	protected void initData() {
		new File(WorkspaceUtil.getWorkingDataDirectoryAsFile(), ModelProvider.MONITOR_DATA_FOLDER).mkdirs();
		// Queued rather than called, so afterDataReady0 runs on a later turn of the event loop.
		// The caller must be on the display thread, or getCurrent returns null.
		Display.getCurrent().asyncExec(this::afterDataReady0);
	}

	protected void afterDataReady0() {
	}

	public void setConfigured(boolean config) {
		configured = config;
		send(MessageType.CONFIGURED, String.valueOf(config));
	}

	@Override
	public void analysisComplete(Collection<Trial> trials, boolean isRecompute) {
		StringJoiner json = new StringJoiner(",", "[", "]");
		// Builds a JSON array with one object per trial, where monitors is a count rather than the
		// names. Two monitors, five lines and 2.5 seconds give
		// {"name":"m.csv","monitors":2,"samples":5,"duration":2.5}.
		for (Trial trial : trials)
			json.add("{\"name\":\"" + trial.name + "\",\"monitors\":" + trial.monitors.size()
					+ ",\"samples\":" + trial.samples + ",\"duration\":" + trial.duration + "}");
		send(MessageType.RESULTS, json.toString());
	}

	protected void send(MessageType type, String text) {
		// Goes through the shared dispatcher, so every registered listener receives it, not only
		// this view's browser.
		MessageDispatcherRcpImpl.cast().dispatchMessageEvent(new MessageEvent(type, text));
	}
}
