package com.zallavia.pcbd.domain;

public class MSGTokens {

	private int cloudId;

	public int getCloudId() {
		return cloudId;
	}

	public void setCloudId(int cloudId) {
		this.cloudId = cloudId;
	}
}
