package com.zallavia.pcbd.domain;

public class AADAuthorizationToken {

	private int cloudId;
	private String user_principal;

	public int getCloudId() {
		return cloudId;
	}

	public void setCloudId(int cloudId) {
		this.cloudId = cloudId;
	}

	public String getUser_principal() {
		return user_principal;
	}

	public void setUser_principal(String user_principal) {
		this.user_principal = user_principal;
	}
}
