package com.zalrito.mobilityclinic.view;

import com.zalrito.common.util.client.FeatureList;
import com.zalrito.common.util.client.events.message.MessageEvent;
import com.zalrito.common.util.client.events.message.MessageType;
import com.zalrito.common.util.jvm.ReturnStatus;
import com.zalrito.mobilityclinic.dialog.ConfigurationDialog;
import com.zalrito.mobilitylab.license.LicenseCheckManager;
import com.zalrito.mobilitylab.views.AppBaseView;
import com.zalrito.mobilitylab.views.AppStreamingStateMachineBase;
import com.zalrito.motionstudio.Activator;
import com.zalrito.motionstudio.events.message.MessageDispatcherRcpImpl;
import com.zalrito.motionstudio.properties.ApplicationPropertyManager;
import com.zalrito.motionstudio.properties.PropertyManager;
import com.zalrito.motionstudio.util.ConfigurationUtil;
import com.zalrito.motionstudio.util.LoggingUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PartInitException;

/**
 * The UI is an HTML page shown in an SWT Browser and served from the local Jetty port.
 */
public class ClinicView extends AppBaseView {

	private ConfigurationDialog configurationDialog;

	@Override
	public void createPartControl(Composite parent) {
		this.parent = parent;
		parent.setLayout(new FillLayout());
		parent.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		String os = System.getProperty("os.name");

		// Linux and Mac OS X force WebKit. Other systems use the platform default engine.
		if (os.equals("Linux")) {
			browser = new Browser(parent, SWT.WEBKIT);
		} else if (os.equals("Mac OS X")) {
			browser = new Browser(parent, SWT.WEBKIT);
		} else {
			browser = new Browser(parent, SWT.NONE);
		}

		browser.setJavascriptEnabled(true);
		jettyPort = Activator.getJettyPort();
		String urlStr = "http://localhost:" + jettyPort
				+ "/mobility_clinic/html/loading.html";
		browser.setUrl(urlStr);
		LoggingUtil.logInfo("Mobility app being served at URL: " + urlStr);
		LoggingUtil.logInfo("Browser: " + browser.getBrowserType());
		LoggingUtil.logInfo("JavaScript enabled: " + browser.getJavascriptEnabled());

		initializeListeners(Display.getCurrent(), browser);
		new JavaScriptLogFunction(browser, "javaScriptLog");
		new PrintPreviewFunction(browser, "printPreview");

		/*
		 * Now setup the app state machine according to the recording mode.
		 */
		String typeStr = String.valueOf(PropertyManager.getInstance().getPropertyValue("recording_mode"));
		// Only "Synchronized Logging" selects the logging state machine. Any other value selects
		// streaming, including a missing one, which String.valueOf turns into "null".
		if(typeStr.equals("Synchronized Logging")){
			stateMachine = new ClinicLogging(this);
			streamingMode = false;
		} else{
			stateMachine = new AppStreamingStateMachineBase(this);
			streamingMode = true;
		}
		stateMachine.updateViewState(AppViewState.TEST_WAITING_FOR_INIT);
		stateMachine.updateUIState(AppUIState.READY_TO_START);
		// Hardware already configured as V2 marks the view as configured from the start.
		if(ApplicationPropertyManager.getInstance().getPropertyValue("configured_hardware_type").equals("V2"))
			setConfigured(true);

		initData();
	}

	@Override
	protected void afterDataReady0() {
		try {
			// setup the features, stop the hardware, wait for hardware and show the main page
			List<String> features = new ArrayList<String>();
			features.add("MOBILITY_LAB_V2_RESEARCH");
			LicenseCheckManager.get().isEnabled();
			FeatureList.getInstance().setFeatures(features);
			super.afterDataReady0();

			// Any running poller is stopped before waiting for hardware. In logging mode, the next
			// update in TEST_WAITING_FOR_HW starts it again.
			stateMachine.hardwareStop();
			stateMachine.updateViewState(AppViewState.TEST_WAITING_FOR_HW);
			String urlStr = "http://localhost:" + jettyPort
					+ "/mobility_clinic/html/main.html";
			browser.setUrl(urlStr);
		} catch (Exception e) {
			e.printStackTrace();
			String urlStr = "http://localhost:" + jettyPort
					+ "/static/html/fatal_error.html";
			browser.setUrl(urlStr);
		}
	}

	@Override
	public void resetInitialView() {
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				MessageDispatcherRcpImpl.cast().dispatchMessageEvent(new MessageEvent(MessageType.VIEW, "RESET_VIEW"));
			}
		});
	}

	public void configure() {
		final AppBaseView view = this;
		// The work is posted back to the display thread, because the dialogs and the browser must
		// be used from the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						try {
							ReturnStatus ret = new ReturnStatus();
							String hardwareType = ConfigurationUtil.checkHardwareState(ret);
							// With mixed hardware, this returns before the hardware state or
							// property is saved.
							if(hardwareType.equals("MIXED")) {
								MessageDialog.openError(parent.getShell(), "Configuration Error",
										"Both V1 and V2 hardware is attached to your computer. You cannot mix hardware versions. "
										+ "Unplug either the V1 or V2 hardware from your computer and try again.");
								return;
							} else {
								Activator.setHardwareState(hardwareType);
								ApplicationPropertyManager.getInstance().setPropertyValue("configured_hardware_type", hardwareType);
							}
							if(Activator.getHardwareState().equals("V2")) {
								String os = System.getProperty("os.name");
								if(os.equals("Mac OS X")) {
									String currentVersion = System.getProperty("os.version");
									// For V2 on Mac, versions 10.5 to 10.10 are rejected by
									// prefix. The list does not contain a "10.1" prefix, so 10.11
									// and later pass.
									if(currentVersion.startsWith("10.10") || currentVersion.startsWith("10.9") || currentVersion.startsWith("10.8")
											|| currentVersion.startsWith("10.7") || currentVersion.startsWith("10.6")
											|| currentVersion.startsWith("10.5")) {
										MessageDialog.openError(parent.getShell(), "Unsupported Operating System",
												"Versions of Mac OSX before El Capitan (10.11) are not supported. You are running version " + currentVersion + ". "
														+ "You must update to OSX El Capitan or later to continue.");
										return;
									}
								}
							}
							// Hardware is stopped before the configuration dialog opens.
							stateMachine.hardwareStop();
							configurationDialog = new ConfigurationDialog(parent.getShell(), view);
							configurationDialog.create();
							configurationDialog.open();
							stateMachine.hardwareStart();
						} catch (Exception ex) {
							LoggingUtil.logError("com.zalrito.mobilitylab",ex);
							ex.printStackTrace();
						}
					}
				});
			}
		}).start();

	}

	public void printPage() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						browser.execute("javascript:window.print()");
					}
				});
			}
		}).start();
	}

	class JavaScriptLogFunction extends BrowserFunction {
		JavaScriptLogFunction(Browser browser, String name) {
			super(browser, name);
		}

		public Object function(Object[] arguments) {
			// This expects at least one argument, and the first must be a String. Otherwise the
			// call throws.
			LoggingUtil.logInfo((String)arguments[0]);
			// This is supposed to return something but we don't care
			return null;
		}
	}

	// Opens the print preview with the subject, trial title, table, visualization and notes.
	class PrintPreviewFunction extends BrowserFunction {
		PrintPreviewFunction(Browser browser, String name) {
			super(browser, name);
		}

		public Object function(Object[] arguments) {
			try {
				PrintView printView = (PrintView) getViewSite().getPage().showView(PrintView.class.getName());
				printView.setSubjectTitle((String) arguments[0]);
				printView.setTrialTitle((String) arguments[1]);
				printView.setTableDiv((String) arguments[2]);
				printView.setVisDiv((String) arguments[3]);
				printView.setNotes((String) arguments[4]);
			} catch (PartInitException e) {
				LoggingUtil.logError("com.zalrito.mobilitylab", e);
			}
			return null;
		}
	}

	@Override
	public void setConfigured(boolean config) {
		super.setConfigured(config);
		// The open dialog closes only once configuration succeeds. The field is cleared so a later
		// call does not close it again.
		if (config && configurationDialog != null) {
			configurationDialog.close();
			configurationDialog = null;
		}
	}

}
