/*
 * A JFace dialog that shows the hardware state kept by Activator and offers two radio buttons for
 * the recording mode. On OK it saves the chosen label under the clinic setting recording_mode and
 * marks the view configured, without calling super.okPressed. The two buttons always start
 * opposite each other.
 */
package com.zalrito.mobilityclinic.dialog;

import com.zalrito.mobilitylab.views.AppBaseView;
import com.zalrito.motionstudio.Activator;
import com.zalrito.motionstudio.properties.PropertyManager;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Shows the hardware found and lets the user choose the recording mode of the next start.
 */
public class ConfigurationDialog extends Dialog {

	private final AppBaseView view;
	/**
	 * Kept so okPressed can read which mode was chosen; streaming is simply its complement.
	 */
	private Button logging;

	public ConfigurationDialog(Shell parentShell, AppBaseView view) {
		super(parentShell);
		this.view = view;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Configuration");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		new Label(area, SWT.NONE).setText("Hardware: " + Activator.getHardwareState());
		logging = new Button(area, SWT.RADIO);
		logging.setText("Synchronized Logging");
		Button streaming = new Button(area, SWT.RADIO);
		streaming.setText("Synchronized Streaming");
		// Any stored value other than the exact logging label selects streaming, including null
		// when the clinic setting is unset.
		logging.setSelection("Synchronized Logging".equals(PropertyManager.getInstance().getPropertyValue("recording_mode")));
		streaming.setSelection(!logging.getSelection());
		return area;
	}

	// The view closes the dialog once it is configured.
	@Override
	protected void okPressed() {
		PropertyManager.getInstance().setPropertyValue("recording_mode",
				logging.getSelection() ? "Synchronized Logging" : "Synchronized Streaming");
		view.setConfigured(true);
	}
}
