/*
 * Holds one cloud's client id, client secret, scope and tenant id, read by cloudId through
 * EventHubDaoImpl. That lookup returns null for a cloud without a stored record. All fields are
 * plain strings stored without checks.
 */
package com.zallavia.pcbd.domain;

public class ApiGateWayProperties {

	private int cloudId;
	private String clientId;
	private String clientSecret;
	private String scope;
	private String tenantId;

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

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}
}
