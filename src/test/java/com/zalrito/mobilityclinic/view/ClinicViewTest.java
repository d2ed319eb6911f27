/*
 * UI tests that open the clinic view in a workbench page, drive its browser page with scripts and
 * clicks, and check the state names the view logs. Setup points the workspace setting at a
 * temporary folder and starts the Activator's server once for all tests. A shared log collects
 * every logger message plus the titles of the dialogs handled. waitFor consumes that log in order,
 * so each test waits for states in the sequence they occur. until pumps the display's event loop
 * while waiting, which lets queued asyncExec work and browser callbacks run.
 */
package com.zalrito.mobilityclinic.view;

import static org.junit.Assert.*;

import com.zalrito.mobilitylab.cs.modelproviders.ModelProvider;
import com.zalrito.motionstudio.Activator;
import com.zalrito.motionstudio.properties.*;
import com.zalrito.motionstudio.util.*;
import com.zalrito.workbench.Workbench;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.*;
import java.util.logging.*;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.*;
import org.junit.*;

public class ClinicViewTest {

	static File workspace, monitors;
	/**
	 * Copy-on-write, because log records may arrive from polling threads as well as the display
	 * thread.
	 */
	static final List<String> log = new CopyOnWriteArrayList<String>();
	static final Display display = Display.getDefault();
	ClinicView view;

	@BeforeClass
	public static void startPlugIn() throws Exception {
		workspace = Files.createTempDirectory("clinic").toFile();
		monitors = new File(workspace, ModelProvider.MONITOR_DATA_FOLDER);
		// Set before any property store is built, since each store reads the workspace location
		// once.
		System.setProperty("workspace", workspace.getPath());
		new Activator().start(null);
		// Keeps only each record's message text, with no level or formatting.
		LoggingUtil.LOGGER.addHandler(new StreamHandler() {
			public void publish(LogRecord record) {
				log.add(record.getMessage());
			}
		});
	}

	@After
	public void closeView() {
		view.stateMachine.hardwareStop();
		Workbench.page.hideView(view);
	}

	void open(String mode) throws Exception {
		if (mode != null)
			PropertyManager.getInstance().setPropertyValue("recording_mode", mode);
		view = (ClinicView) Workbench.page.showView(ClinicView.class.getName());
		// Waits until the page holds a string in its global state, which the load listener's
		// message provides.
		until(() -> eval("typeof state == 'string' && state") instanceof String);
		// The view logs each state it reaches; the log is then cleared so that waitFor starts from
		// this point.
		assertTrue(log.contains("View state: " + eval("state")));
		log.clear();
	}

	static void until(BooleanSupplier condition) {
		// Each wait may take up to twenty seconds; a timeout fails the test.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// A 50 ms timer makes sure sleep wakes even when no other event comes, so the
			// condition is rechecked at least that often.
			display.timerExec(50, () -> {});
			if (!display.readAndDispatch())
				display.sleep();
		}
	}

	// waits for a log line that ends so, and takes it and those before it
	static void waitFor(String end) {
		until(() -> log.stream().anyMatch(line -> line.endsWith(end)));
		// Removes the lines up to and including the first match, so a later wait for the same
		// state needs a new occurrence.
		for (String line = log.remove(0); !line.endsWith(end); line = log.remove(0));
	}

	Object eval(String script) {
		// evaluate needs a return statement to yield a value.
		return view.browser.evaluate("return " + script);
	}

	void click(String id) {
		view.browser.execute("el('" + id + "').click()");
	}

	Object results() {
		// Reads cells 1 to 3 of the table's second row as a JSON array of strings, for example
		// ["2","5","2.50"].
		return eval("JSON.stringify([1, 2, 3].map(i => el('results').rows[1].cells[i].textContent))");
	}

	// when a window with this title opens, acts on it
	static void onShell(String title, Consumer<Shell> action) {
		// Checks every 100 ms until a shell with the title appears, acts on it, and logs the title
		// so that waitFor can wait for the action.
		display.timerExec(100, new Runnable() {
			public void run() {
				for (Shell shell : display.getShells())
					if (title.equals(shell.getText())) {
						action.accept(shell);
						log.add(title);
						return;
					}
				display.timerExec(100, this);
			}
		});
	}

	@Test
	public void mainPageIsShownInEachMode() throws Exception {
		open("Synchronized Logging");
		// The logging mode must create the logging state machine, and the streaming mode must set
		// streamingMode.
		assertTrue(view.stateMachine instanceof ClinicLogging);
		closeView();
		open("Synchronized Streaming");
		assertTrue(view.streamingMode);
	}

	@Test
	public void loggingProcessesRecordingsAndGoesOnAfterErrors() throws Exception {
		open("Synchronized Logging");
		click("start");
		waitFor("TEST_RUNNING");
		// A first take is cancelled and must lead back to waiting for hardware.
		click("cancel");
		waitFor("TEST_WAITING_FOR_HW");
		// two monitors, then a bad line, then an empty recording; one poller is left running
		String[][][] recordings = { { { "0,0,0,9.8", "1,0,0,9.8", "2.5,0,0,9.8" }, { "0,0,0,9.8", "2.5,0,0,9.8" } },
				{ { "0,0,0,9.8", "x,0,0,9.8" } }, { {} } };
		// The first take has 2 monitors and 3 + 2 = 5 lines, and its duration is 2.5 - 0; the page
		// shows it with two decimals.
		String[] results = { "[\"2\",\"5\",\"2.50\"]", "TEST_FILE_ERROR", "TEST_FAILURE" };
		for (int i = 0; i < 3; i++) {
			click("start");
			waitFor("TEST_RUNNING");
			// Old monitor files are removed, so each take is made only from the files written
			// here.
			for (File file : monitors.listFiles())
				file.delete();
			for (int m = 0; m < recordings[i].length; m++)
				Files.write(new File(monitors, "m" + m + ".csv").toPath(), List.of(recordings[i][m]));
			boolean processed = results[i].startsWith("[");
			waitFor(processed ? "TEST_PROCESSED" : results[i]);
			if (processed)
				assertEquals(results[i], results());
			// After the result and after the file error a new take is offered; the last take ends
			// the loop without waiting for one.
			if (i < 2)
				waitFor("TEST_WAITING_TO_RUN");
		}
		// Counts the live LoggedDataPoller threads in the whole JVM; the pollers of earlier takes
		// must have ended within the wait.
		until(() -> Thread.getAllStackTraces().keySet().stream().filter(LoggedDataPoller.class::isInstance).count() == 1);
	}

	@Test
	public void streamingRecordsUntilStopAndCancelSavesNothing() throws Exception {
		open("Synchronized Streaming");
		for (int seconds = 1; seconds < 3; seconds++) {
			click("start");
			waitFor("TEST_RUNNING");
			long end = System.currentTimeMillis() + 1000 * seconds;
			// Pumping events while waiting lets the streaming thread's posts and the page's
			// messages be handled.
			until(() -> System.currentTimeMillis() > end);
			click("stop");
			waitFor("TEST_PROCESSED");
			waitFor("TEST_WAITING_TO_RUN");
			String[] result = ((String) results()).split("\"");
			// Result parts 3 and 5 are the second and third cells. At ten samples a second, a
			// one-second take gives about 10 lines over 1 second, and the deltas of 4 and 0.4
			// allow for timing jitter.
			assertEquals(seconds, Double.parseDouble(result[5]), 0.4);
			assertEquals(10 * seconds, Integer.parseInt(result[3]), 4);
		}
		// Counted before a cancelled take, which must add no file to the workspace.
		int files = workspace.list().length;
		click("start");
		waitFor("TEST_RUNNING");
		click("cancel");
		waitFor("TEST_WAITING_TO_RUN");
		assertEquals(files, workspace.list().length);
	}

	@Test
	public void configureChecksTheHardwareAndSavesTheMode() throws Exception {
		open("Synchronized Logging");
		PropertyManager settings = ApplicationPropertyManager.getInstance();
		// Stored as NONE first, so the failed check can be seen to leave it unchanged.
		settings.setPropertyValue("configured_hardware_type", "NONE");
		System.setProperty("hardware", "V1,V2");
		// With both V1 and V2 attached, configuring must show a Configuration Error dialog, which
		// is closed here.
		onShell("Configuration Error", Shell::close);
		click("configure");
		waitFor("Configuration Error");
		assertEquals("NONE", settings.getPropertyValue("configured_hardware_type"));
		System.setProperty("hardware", "V2");
		onShell("Configuration", shell -> {
			((Button) ((Composite) ((Composite) shell.getChildren()[0]).getChildren()[0]).getChildren()[1]).setSelection(false);
			// Sending Selection to the default button runs the dialog's OK handling, as a click
			// would.
			shell.getDefaultButton().notifyListeners(SWT.Selection, new Event());
		});
		click("configure");
		waitFor("Configuration");
		// the dialog is closed and the poller runs again
		waitFor("TEST_WAITING_TO_RUN");
		// Only the workbench shell remains, so the dialog was closed.
		assertEquals(1, display.getShells().length);
		assertEquals("V2", settings.getPropertyValue("configured_hardware_type"));
		closeView();
		// Reopened with no mode given, so the mode saved by the dialog applies.
		open(null);
		assertTrue(view.streamingMode);
		until(() -> "Configured".equals(eval("el('configured').textContent")));
	}

	@Test
	public void printPreviewShowsThePageAndNewTestClearsIt() throws Exception {
		open("Synchronized Streaming");
		// Each argument is a JavaScript string literal inside a Java literal, holding quotes,
		// backslashes, line breaks or markup, to check how the print page shows them.
		view.browser.execute("printPreview('Jo\\'s\\\\\\r\\nA', 'T\\'1\\\\\\nB', '<i>t</i>', '<b>vis</b>', 'No\\'s\\\\\\r\\nC')");
		// The print preview opens a second shell.
		until(() -> display.getShells().length == 2);
		Shell print = display.getShells()[1];
		Browser browser = (Browser) print.getChildren()[0];
		// Waits until jQuery is loaded and the notes field has text.
		until(() -> !"".equals(browser.evaluate("return window.$ ? $('#print-report-trial-notes').text() : ''")));
		assertEquals("[\"Jo's\\\\A\",\"T'1\\\\B\",\"<i>t</i>\",\"<b>vis</b>\",\"No's\\\\ C\"]",
				browser.evaluate("return JSON.stringify(['subject-name', 'trial-title', 'table-div', 'vis-div', 'trial-notes'].map(i => $('#print-report-' + i).html()))"));
		browser.execute("$('#close').click()");
		until(print::isDisposed);
		// Fills the notes and the results, so that new-test can be seen to clear both.
		view.browser.execute("el('notes').value = 'n'; el('results').innerHTML = '<tr><td>1</td></tr>'");
		click("new-test");
		until(() -> "".equals(eval("el('notes').value + el('results').innerHTML")));
	}
}
