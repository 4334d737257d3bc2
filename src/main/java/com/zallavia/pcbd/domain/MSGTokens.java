/*
 * Holds an access token and a refresh token for one user, identified by a BSON ObjectId, in one
 * cloud, together with an expiresOn value. The bean only stores them: it checks no expiry and does
 * not keep the two tokens in step.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

public class MSGTokens {

	private ObjectId userId;
	private int cloudId;
	private String accessToken;
	private String refreshToken;
	/**
	 * Starts at 0 until set, and nothing here tells 0 apart from a real value.
	 */
	private long expiresOn;

	public ObjectId getUserId() {
		return userId;
	}

	public void setUserId(ObjectId userId) {
		this.userId = userId;
	}

	public int getCloudId() {
		return cloudId;
	}

	public void setCloudId(int cloudId) {
		this.cloudId = cloudId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public long getExpiresOn() {
		return expiresOn;
	}

	public void setExpiresOn(long expiresOn) {
		this.expiresOn = expiresOn;
	}
}
