/*
 * Holds one cloud's defaultSPPolicyName, keyed by cloudId, as a plain mutable bean with no checks.
 */
package com.zallavia.pcbd.domain;

public class SharePointProperties {

	private int cloudId;
	private String defaultSPPolicyName;

	public int getCloudId() {
		return cloudId;
	}

	public void setCloudId(int cloudId) {
		this.cloudId = cloudId;
	}

	public String getDefaultSPPolicyName() {
		return defaultSPPolicyName;
	}

	public void setDefaultSPPolicyName(String defaultSPPolicyName) {
		this.defaultSPPolicyName = defaultSPPolicyName;
	}
}
