package com.zalrito.motionstudio.util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WorkspaceUtil {

	// the workspace: the setting "workspace", else clinic-workspace in the user's home
	public static File getWorkingDataDirectoryAsFile() {
		return new File(System.getProperty("workspace", System.getProperty("user.home") + File.separator + "clinic-workspace"));
	}

	// a new recording in the workspace: <name>_<yyyyMMdd_HHmmss>.csv
	public static File newRecordingFile(String name) {
		return new File(getWorkingDataDirectoryAsFile(), name + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".csv");
	}
}
