package com.zallavia.pcbd.domain;

public class SharePointProperties {

	private String defaultSPPolicyName;

	public String getDefaultSPPolicyName() {
		return defaultSPPolicyName;
	}

	public void setDefaultSPPolicyName(String defaultSPPolicyName) {
		this.defaultSPPolicyName = defaultSPPolicyName;
	}
}
