/*
 * Result of one processed recording: its name, the distinct monitors seen, the number of sample
 * lines, and the time span covered.
 */
package com.zalrito.mobilitylab.cs.persistent;

import java.util.Collection;

public class Trial {

	public final String name;
	public final Collection<String> monitors;
	public final int samples;
	public final double duration;

	public Trial(String name, Collection<String> monitors, int samples, double duration) {
		this.name = name;
		this.monitors = monitors;
		this.samples = samples;
		this.duration = duration;
	}
}
