/*
 * Models one user record of a cloud: identity strings, a policy name for each kind, login ids,
 * timestamps kept as strings, and role and backup switches. The userId field is the document id.
 * Equality and hashing use only userName and emailId, so two instances from different clouds, or
 * with different ids, can still be equal.
 */
package com.zallavia.pcbd.domain;

import java.util.Objects;
import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;

public class User {

	private int cloudId;
	@Id
	private ObjectId userId;
	private String userName;
	/**
	 * Set separately from userName: setUserName does not touch it, so code that changes the name
	 * must set both.
	 */
	private String userNameLowerCase;
	private String emailId;
	private String displayName;
	/**
	 * ReportQueries.users matches a user on this or any of the next three policy names, while the
	 * MSP overview in ReportServiceImpl looks at this one alone.
	 */
	private String policyName;
	private String spPolicyName;
	private String oneDrivePolicyName;
	private String exchangePolicyName;
	private String siteId;
	private String azureUniqueId;
	private String aadLoginId;
	private String odbLoginId;
	private String destOdbLoginId;
	/**
	 * These timestamps are Strings, unlike Release's long, so ordering them depends on the text
	 * format the writer used.
	 */
	private String createdTimestamp;
	private String lastModifiedTimestamp;
	private boolean admin;
	/**
	 * ReportServiceImpl's MSP overview counts a user as active only when both this and
	 * backupEnabled are true.
	 */
	private boolean active;
	private boolean site;
	private boolean localUser;
	private boolean backupEnabled;
	private boolean syncEnabled;
	private boolean exchangeBkpEnabled;
	private boolean onedriveBkpEnabled;
	private boolean legalHold;

	public int getCloudId() {
		return cloudId;
	}

	public void setCloudId(int cloudId) {
		this.cloudId = cloudId;
	}

	public ObjectId getUserId() {
		return userId;
	}

	public void setUserId(ObjectId userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserNameLowerCase() {
		return userNameLowerCase;
	}

	public void setUserNameLowerCase(String userNameLowerCase) {
		this.userNameLowerCase = userNameLowerCase;
	}

	public String getEmailId() {
		return emailId;
	}

	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getPolicyName() {
		return policyName;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}

	public String getSpPolicyName() {
		return spPolicyName;
	}

	public void setSpPolicyName(String spPolicyName) {
		this.spPolicyName = spPolicyName;
	}

	public String getOneDrivePolicyName() {
		return oneDrivePolicyName;
	}

	public void setOneDrivePolicyName(String oneDrivePolicyName) {
		this.oneDrivePolicyName = oneDrivePolicyName;
	}

	public String getExchangePolicyName() {
		return exchangePolicyName;
	}

	public void setExchangePolicyName(String exchangePolicyName) {
		this.exchangePolicyName = exchangePolicyName;
	}

	public String getSiteId() {
		return siteId;
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	public String getAzureUniqueId() {
		return azureUniqueId;
	}

	public void setAzureUniqueId(String azureUniqueId) {
		this.azureUniqueId = azureUniqueId;
	}

	public String getAadLoginId() {
		return aadLoginId;
	}

	public void setAadLoginId(String aadLoginId) {
		this.aadLoginId = aadLoginId;
	}

	public String getOdbLoginId() {
		return odbLoginId;
	}

	public void setOdbLoginId(String odbLoginId) {
		this.odbLoginId = odbLoginId;
	}

	public String getDestOdbLoginId() {
		return destOdbLoginId;
	}

	public void setDestOdbLoginId(String destOdbLoginId) {
		this.destOdbLoginId = destOdbLoginId;
	}

	public String getCreatedTimestamp() {
		return createdTimestamp;
	}

	public void setCreatedTimestamp(String createdTimestamp) {
		this.createdTimestamp = createdTimestamp;
	}

	public String getLastModifiedTimestamp() {
		return lastModifiedTimestamp;
	}

	public void setLastModifiedTimestamp(String lastModifiedTimestamp) {
		this.lastModifiedTimestamp = lastModifiedTimestamp;
	}

	public boolean isAdmin() {
		return admin;
	}

	public void setAdmin(boolean admin) {
		this.admin = admin;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isSite() {
		return site;
	}

	public void setSite(boolean site) {
		this.site = site;
	}

	public boolean isLocalUser() {
		return localUser;
	}

	public void setLocalUser(boolean localUser) {
		this.localUser = localUser;
	}

	public boolean isBackupEnabled() {
		return backupEnabled;
	}

	public void setBackupEnabled(boolean backupEnabled) {
		this.backupEnabled = backupEnabled;
	}

	public boolean isSyncEnabled() {
		return syncEnabled;
	}

	public void setSyncEnabled(boolean syncEnabled) {
		this.syncEnabled = syncEnabled;
	}

	public boolean isExchangeBkpEnabled() {
		return exchangeBkpEnabled;
	}

	public void setExchangeBkpEnabled(boolean exchangeBkpEnabled) {
		this.exchangeBkpEnabled = exchangeBkpEnabled;
	}

	public boolean isOnedriveBkpEnabled() {
		return onedriveBkpEnabled;
	}

	public void setOnedriveBkpEnabled(boolean onedriveBkpEnabled) {
		this.onedriveBkpEnabled = onedriveBkpEnabled;
	}

	public boolean isLegalHold() {
		return legalHold;
	}

	public void setLegalHold(boolean legalHold) {
		this.legalHold = legalHold;
	}

	/**
	 * Two users are equal when userName and emailId match exactly, case included. cloudId, userId
	 * and every other field are ignored, and two null values also count as a match.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// instanceof also accepts subclasses of User, so equality holds across a subclass that has
		// the same two fields.
		if (!(o instanceof User)) {
			return false;
		}
		User other = (User) o;
		return Objects.equals(userName, other.userName) && Objects.equals(emailId, other.emailId);
	}

	/**
	 * Hashes the same two fields as equals, so equal users share a hash code; changing userName or
	 * emailId while a user sits in a HashSet or is a HashMap key loses it there.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(userName, emailId);
	}
}
