/*
 * Resolves each setting through value(): the cloud-scoped key first, then the plain key, then the
 * caller's default. The typed getters wrap value() with their own defaults and read the shared
 * properties again on every call, so a reload of ParaMailHelperConstant shows up in them. The four
 * Microsoft settings are read once in the constructor and kept in fields, so a reload does not
 * change them and only their setters do.
 */
package com.zallavia.paracloud.constant;

/**
 * One cloud's settings: a key set as cloud.&lt;cloudId&gt;.&lt;key&gt; overrides the installation's value.
 * The Microsoft app settings can also be set at run time, from the cloud's stored MS app settings.
 */
public class CloudConfig {

	private final int cloudId;
	private String MSClientId;
	private String MSClientSecret;
	private String MSTenantId;
	private String MSSharePointUrl;

	/**
	 * The Microsoft settings are read now and are not refreshed later; CloudConfigRegistry builds
	 * one instance per cloud id.
	 */
	public CloudConfig(int cloudId) {
		this.cloudId = cloudId;
		this.MSClientId = value("msClientId", "");
		this.MSClientSecret = value("msClientSecret", "");
		this.MSTenantId = value("msTenantId", "");
		this.MSSharePointUrl = value("msSharePointUrl", "");
	}

	/**
	 * For cloudId 7 and key bulkEmailDelay it looks up cloud.7.bulkEmailDelay, then
	 * bulkEmailDelay. A found value of " 5 " comes back as "5".
	 */
	public String value(String key, String defaultValue) {
		String value = ParaMailHelperConstant.getProperty("cloud." + cloudId + "." + key);
		if (value == null) {
			value = ParaMailHelperConstant.getProperty(key);
		}
		// A found value is trimmed, but the default is returned as passed. Only null falls
		// through, so a blank value set for the cloud still wins over the plain key.
		return value == null ? defaultValue : value.trim();
	}

	private int intValue(String key, int defaultValue) {
		// The default goes through value() as text, so a missing key parses back to it. A present
		// value that is not a number, an empty one included, throws NumberFormatException.
		return Integer.parseInt(value(key, String.valueOf(defaultValue)));
	}

	/** True unless the settings switch the job off with job.&lt;key&gt;=false. */
	public boolean isJobEnabled(String key) {
		// Any value other than false, in any case, keeps the job on, so job.x=no leaves job x
		// enabled.
		return !"false".equalsIgnoreCase(value("job." + key, "true"));
	}

	public boolean isBrevityLogging() {
		// Only the text true, in any case, turns it on; any other value reads as false.
		return Boolean.parseBoolean(value("brevityLogging", "false"));
	}

	public String getClientMailName() {
		return value("clientMailName", "");
	}

	public int getNoOfDaysToStartSendingMailForFreemiumCancel() {
		return intValue("noOfDaysToStartSendingMailForFreemiumCancel", 7);
	}

	public int getNoOfDaysToCancelSuspendedSubscription() {
		return intValue("noOfDaysToCancelSuspendedSubscription", 30);
	}

	public String getPropertyFileValueClientDownloadPath() {
		return value("clientDownloadPath", "");
	}

	public int getDaysToKeepAuditLog() {
		return intValue("daysToKeepAuditLog", 365);
	}

	public long getDownloadRetentionDays() {
		// Parsed as a long, unlike the int getters, with the same NumberFormatException on text
		// that is not a number.
		return Long.parseLong(value("downloadRetentionDays", "365"));
	}

	public String getPropertyFileValueZallaviaFolderBasePath(String cloudName) {
		// The cloud name is appended with no separator, so the base path needs its own trailing
		// slash; the default with cloud sales gives /zallavia/sales.
		return value("zallaviaFolderBasePath", "/zallavia/") + cloudName;
	}

	public boolean getPropertyFileValueEmailsToadminsOnly() {
		// Reads the key emailsToAdminsOnly, and only the text true, in any case, gives true.
		return Boolean.parseBoolean(value("emailsToAdminsOnly", "false"));
	}

	public String getPropertyFileValueImpUsersPolicyNames() {
		return value("impUsersPolicyNames", "");
	}

	public int getBulkEmailDelay() {
		return intValue("bulkEmailDelay", 0);
	}

	public String getPropertyFileValueCloudUrl() {
		return value("cloudUrl", "");
	}

	public String getPropertyFileValueParacloudUrl() {
		return value("paracloudUrl", "");
	}

	public String getPropertyFileValueParacloudMountPoint() {
		return value("paracloudMountPoint", "/zallavia");
	}

	public String getPropertyValueComponentName() {
		return value("componentName", "");
	}

	public String getOneDriveBackupType() {
		return value("oneDriveBackupType", "");
	}

	/** The OneDrive personal site of a login: the SharePoint URL with /personal/ and the login, its '@' and '.' as '_'. */
	public String getPersonalSite(String sharePointUrl, String login) {
		return sharePointUrl + "/personal/" + String.valueOf(login).replaceAll("[@.]", "_");
	}

	public String getGraphUrl() {
		// Both endpoints default to the public Microsoft Graph and sign-in hosts, and per-cloud
		// keys can point elsewhere.
		return value("graphUrl", "https://graph.microsoft.com");
	}

	public String getLoginUrl() {
		return value("loginUrl", "https://login.microsoftonline.com");
	}

	/**
	 * Returns the value cached at construction or by the setter, not a fresh settings read.
	 */
	public String getMSClientId() {
		return MSClientId;
	}

	/**
	 * Replaces the cached value for this instance only and writes nothing back to the settings.
	 */
	public void setMSClientId(String MSClientId) {
		this.MSClientId = MSClientId;
	}

	public String getMSClientSecret() {
		return MSClientSecret;
	}

	public void setMSClientSecret(String MSClientSecret) {
		this.MSClientSecret = MSClientSecret;
	}

	public String getMSTenantId() {
		return MSTenantId;
	}

	public void setMSTenantId(String MSTenantId) {
		this.MSTenantId = MSTenantId;
	}

	public String getMSSharePointUrl() {
		return MSSharePointUrl;
	}

	public void setMSSharePointUrl(String MSSharePointUrl) {
		this.MSSharePointUrl = MSSharePointUrl;
	}
}
