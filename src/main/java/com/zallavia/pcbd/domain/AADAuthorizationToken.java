/*
 * Holds one cloud's token record for a user_principal: access token, refresh token and expiresOn.
 * Every setter stores its argument as given, with no checks, so nothing here compares expiresOn
 * with the clock.
 */
package com.zallavia.pcbd.domain;

public class AADAuthorizationToken {

	private int cloudId;
	private String user_principal;
	private String accessToken;
	private String refreshToken;
	/**
	 * expiresOn is a long and reads 0 until set.
	 */
	private long expiresOn;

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
