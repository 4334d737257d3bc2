/*
 * Holds one cloud's client id, client secret key, tenant id and client token URL as plain mutable
 * strings keyed by cloudId. Nothing here validates or formats them: unset strings stay null and
 * cloudId stays 0.
 */
package com.zallavia.pcbd.domain;

public class MSAppSetting {

	private int cloudId;
	private String clientId;
	private String clientSecretKey;
	private String tenantId;
	/**
	 * Kept as a bare String; nothing here checks that it is a well-formed URL.
	 */
	private String clientTokenURL;

	public int getCloudId() {
		return cloudId;
	}

	public void setCloudId(int cloudId) {
		this.cloudId = cloudId;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getClientSecretKey() {
		return clientSecretKey;
	}

	public void setClientSecretKey(String clientSecretKey) {
		this.clientSecretKey = clientSecretKey;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getClientTokenURL() {
		return clientTokenURL;
	}

	public void setClientTokenURL(String clientTokenURL) {
		this.clientTokenURL = clientTokenURL;
	}
}
