/*
 * Holds a cloud's validateAuthToken flag. When none is stored, CloudDaoImpl returns a new instance
 * with cloudId 0 and the flag false.
 */
package com.zallavia.pcbd.domain;

public class CloudProperties {

	private int cloudId;
	private boolean validateAuthToken;

	public int getCloudId() {
		return cloudId;
	}

	public void setCloudId(int cloudId) {
		this.cloudId = cloudId;
	}

	public boolean isValidateAuthToken() {
		return validateAuthToken;
	}

	public void setValidateAuthToken(boolean validateAuthToken) {
		this.validateAuthToken = validateAuthToken;
	}
}
