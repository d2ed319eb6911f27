/*
 * One shared instance keeps a list of feature names, storing the reference it is given.
 */
package com.zalrito.common.util.client;

import java.util.List;

public class FeatureList {

	private static final FeatureList instance = new FeatureList();
	private List<String> features;

	public static FeatureList getInstance() {
		return instance;
	}

	public void setFeatures(List<String> features) {
		this.features = features;
	}
}
