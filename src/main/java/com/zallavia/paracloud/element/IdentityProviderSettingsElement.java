/*
 * Mutable holder for five string settings: a login mode, a client id and secret, an API token and
 * a refresh token. Each is read and written through its own getter and setter, with no checks.
 */
package com.zallavia.paracloud.element;

public class IdentityProviderSettingsElement {

	/**
	 * Every field starts null, and no default login mode is set here.
	 */
	private String loginMode;
	private String clientId;
	private String clientSecret;
	private String apiToken;
	private String refreshToken;

	public String getLoginMode() {
		return loginMode;
	}

	public void setLoginMode(String loginMode) {
		this.loginMode = loginMode;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public String getApiToken() {
		return apiToken;
	}

	public void setApiToken(String apiToken) {
		this.apiToken = apiToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}
}
