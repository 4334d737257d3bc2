/*
 * Tracks four setup steps for one cloud as booleans: tenant id updated, ews app consented, ms app
 * consented and assets configured. Each starts false. Nothing here orders the steps or derives one
 * flag from another, so callers set each flag on its own.
 */
package com.zallavia.pcbd.domain;

public class TenantConsentStatus {

	private int cloudId;
	private boolean tenantIdUpdated;
	private boolean ewsAppConsented;
	private boolean msAppConsented;
	private boolean assetsConfigured;

	public int getCloudId() {
		return cloudId;
	}

	public void setCloudId(int cloudId) {
		this.cloudId = cloudId;
	}

	public boolean isTenantIdUpdated() {
		return tenantIdUpdated;
	}

	public void setTenantIdUpdated(boolean tenantIdUpdated) {
		this.tenantIdUpdated = tenantIdUpdated;
	}

	public boolean isEwsAppConsented() {
		return ewsAppConsented;
	}

	public void setEwsAppConsented(boolean ewsAppConsented) {
		this.ewsAppConsented = ewsAppConsented;
	}

	public boolean isMsAppConsented() {
		return msAppConsented;
	}

	public void setMsAppConsented(boolean msAppConsented) {
		this.msAppConsented = msAppConsented;
	}

	public boolean isAssetsConfigured() {
		return assetsConfigured;
	}

	public void setAssetsConfigured(boolean assetsConfigured) {
		this.assetsConfigured = assetsConfigured;
	}
}
