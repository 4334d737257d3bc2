package com.zallavia.pcbd.domain;

public class CloudProperties {

	private boolean validateAuthToken;

	public boolean isValidateAuthToken() {
		return validateAuthToken;
	}

	public void setValidateAuthToken(boolean validateAuthToken) {
		this.validateAuthToken = validateAuthToken;
	}
}
