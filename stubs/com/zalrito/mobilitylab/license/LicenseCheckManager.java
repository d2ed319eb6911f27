package com.zalrito.mobilitylab.license;

/**
 * Stand-in for the licence server, which can't be had here: it always refuses.
 */
public class LicenseCheckManager {

	private static final LicenseCheckManager instance = new LicenseCheckManager();

	public static LicenseCheckManager get() {
		return instance;
	}

	public boolean isEnabled() {
		return false;
	}
}
