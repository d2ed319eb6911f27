/*
 * Base of the views: keeps the parent composite, which must be set before setFocus, and declares
 * the reset and finished-analysis handlers.
 */
package com.zalrito.mobilitylab.views;

import com.zalrito.mobilitylab.cs.persistent.Trial;

import java.util.Collection;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

public abstract class ViewBase extends ViewPart {

	public Composite parent;

	@Override
	public void setFocus() {
		parent.setFocus();
	}

	public abstract void resetInitialView();

	public abstract void analysisComplete(Collection<Trial> trials, boolean isRecompute);
}
