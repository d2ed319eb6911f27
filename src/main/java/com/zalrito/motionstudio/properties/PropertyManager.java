/*
 * Key-value settings loaded once from a properties file in the workspace and written back whole on
 * every change. getInstance gives the clinic store, while subclasses choose another file and the
 * value returned for missing keys. The workspace location is read when a store is built, so
 * changing it later does not move an existing store.
 */
package com.zalrito.motionstudio.properties;

import com.zalrito.motionstudio.util.LoggingUtil;
import com.zalrito.motionstudio.util.WorkspaceUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class PropertyManager {

	private static PropertyManager instance;
	private final File file;
	private final Properties properties = new Properties();
	/**
	 * Returned for keys that are not set; it is null for the clinic store.
	 */
	private final String unset;

	protected PropertyManager(String fileName, String unset) {
		this.unset = unset;
		file = new File(WorkspaceUtil.getWorkingDataDirectoryAsFile(), fileName);
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		} catch (IOException e) {
			// no file yet: nothing is set
		}
	}

	public static PropertyManager getInstance() {
		if (instance == null)
			instance = new PropertyManager("clinic.properties", null);
		return instance;
	}

	public String getPropertyValue(String key) {
		return properties.getProperty(key, unset);
	}

	public void setPropertyValue(String key, String value) {
		properties.setProperty(key, value);
		// The whole table is rewritten on every set; a failed write is logged, and the value is
		// then kept in memory only.
		try (OutputStream out = new FileOutputStream(file)) {
			properties.store(out, null);
		} catch (IOException e) {
			LoggingUtil.logError("com.zalrito.motionstudio", e);
		}
	}
}
