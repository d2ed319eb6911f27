package com.zalrito.mobilitylab.cs.modelproviders;

public class ModelProvider {

	// the folder in the workspace where the docked monitors' recordings appear
	public static final String MONITOR_DATA_FOLDER = "monitor_data";
}
