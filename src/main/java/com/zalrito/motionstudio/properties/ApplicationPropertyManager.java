/*
 * Lazily created single store of application settings, kept in application.properties under the
 * workspace and separate from the clinic store.
 */
package com.zalrito.motionstudio.properties;

public class ApplicationPropertyManager extends PropertyManager {

	private static ApplicationPropertyManager instance;

	private ApplicationPropertyManager() {
		// an unset setting reads as NONE
		super("application.properties", "NONE");
	}

	public static ApplicationPropertyManager getInstance() {
		if (instance == null)
			instance = new ApplicationPropertyManager();
		return instance;
	}
}
