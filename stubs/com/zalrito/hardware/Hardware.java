package com.zalrito.hardware;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the monitors and their docks (a device). Which hardware is attached comes from the
 * setting "hardware", a comma list of V1 and V2 (none when unset); the monitor is at rest.
 */
public class Hardware {

	public static List<String> attached() {
		String hardware = System.getProperty("hardware", "");
		return hardware.isEmpty() ? List.of() : Arrays.asList(hardware.split(","));
	}

	// A streaming monitor at rest.
	public static class Monitor {

		private final long start = System.nanoTime();

		// the next sample: monitor,time in seconds since the stream started,ax,ay,az
		public String read() {
			return "Monitor_1," + (System.nanoTime() - start) / 1e9 + ",0,0,9.81";
		}
	}
}
