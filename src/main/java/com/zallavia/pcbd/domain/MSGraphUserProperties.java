/*
 * Holds per-cloud settings: two booleans for odb and ex auto migration, and the names in
 * defaultOdbPolicyName and defaultExchangePolicyName. All are plain mutable fields with no
 * cross-checks between them.
 */
package com.zallavia.pcbd.domain;

public class MSGraphUserProperties {

	private int cloudId;
	/**
	 * Both switches start false, so a new bean reports auto migration off until it is set.
	 */
	private boolean odbAutoMigrationEnabled;
	private boolean exAutoMigrationEnabled;
	/**
	 * Plain names; nothing here checks that a policy of that name exists.
	 */
	private String defaultOdbPolicyName;
	private String defaultExchangePolicyName;

	public int getCloudId() {
		return cloudId;
	}

	public void setCloudId(int cloudId) {
		this.cloudId = cloudId;
	}

	public boolean isOdbAutoMigrationEnabled() {
		return odbAutoMigrationEnabled;
	}

	public void setOdbAutoMigrationEnabled(boolean odbAutoMigrationEnabled) {
		this.odbAutoMigrationEnabled = odbAutoMigrationEnabled;
	}

	public boolean isExAutoMigrationEnabled() {
		return exAutoMigrationEnabled;
	}

	public void setExAutoMigrationEnabled(boolean exAutoMigrationEnabled) {
		this.exAutoMigrationEnabled = exAutoMigrationEnabled;
	}

	public String getDefaultOdbPolicyName() {
		return defaultOdbPolicyName;
	}

	public void setDefaultOdbPolicyName(String defaultOdbPolicyName) {
		this.defaultOdbPolicyName = defaultOdbPolicyName;
	}

	public String getDefaultExchangePolicyName() {
		return defaultExchangePolicyName;
	}

	public void setDefaultExchangePolicyName(String defaultExchangePolicyName) {
		this.defaultExchangePolicyName = defaultExchangePolicyName;
	}
}
