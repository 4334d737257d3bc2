package com.zallavia.pcbd.domain;

public class AADAuthorizationToken {

	private String user_principal;

	public String getUser_principal() {
		return user_principal;
	}

	public void setUser_principal(String user_principal) {
		this.user_principal = user_principal;
	}
}
