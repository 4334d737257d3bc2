package com.zallavia.paracloud.element;

public class IdentityProviderSettingsElement {

	private String loginMode;

	public String getLoginMode() {
		return loginMode;
	}

	public void setLoginMode(String loginMode) {
		this.loginMode = loginMode;
	}
}
