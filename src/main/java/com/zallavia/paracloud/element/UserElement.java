/*
 * Carries one user's name, email id, role flags (admin, readOnlyAdmin, active), the
 * onedriveBkpEnabled and exchangeBkpEnabled flags, and four policy admin lists. It is a plain bean
 * of get and set pairs with no checks.
 */
package com.zallavia.paracloud.element;

public class UserElement {

	private String userName;
	private String emailId;
	/**
	 * All five booleans start false, so a new instance describes an inactive user with no admin
	 * rights and neither flag enabled.
	 */
	private boolean admin;
	private boolean active;
	private boolean readOnlyAdmin;
	private boolean onedriveBkpEnabled;
	private boolean exchangeBkpEnabled;
	/**
	 * The four list fields start as new empty instances, so their getters return an object before
	 * any setter runs. A setter called with null replaces that object, and later getters then
	 * return null.
	 */
	private BackupPoliciesAdminList backupPoliciesAdminList = new BackupPoliciesAdminList();
	private SyncPoliciesAdminList syncPoliciesAdminList = new SyncPoliciesAdminList();
	private OdbPoliciesAdminList odbPoliciesAdminList = new OdbPoliciesAdminList();
	private SpPoliciesAdminList spPoliciesAdminList = new SpPoliciesAdminList();

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getEmailId() {
		return emailId;
	}

	public void setEmailId(String emailId) {
		this.emailId = emailId;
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

	public boolean isReadOnlyAdmin() {
		return readOnlyAdmin;
	}

	public void setReadOnlyAdmin(boolean readOnlyAdmin) {
		this.readOnlyAdmin = readOnlyAdmin;
	}

	public boolean isOnedriveBkpEnabled() {
		return onedriveBkpEnabled;
	}

	public void setOnedriveBkpEnabled(boolean onedriveBkpEnabled) {
		this.onedriveBkpEnabled = onedriveBkpEnabled;
	}

	public boolean isExchangeBkpEnabled() {
		return exchangeBkpEnabled;
	}

	public void setExchangeBkpEnabled(boolean exchangeBkpEnabled) {
		this.exchangeBkpEnabled = exchangeBkpEnabled;
	}

	public BackupPoliciesAdminList getBackupPoliciesAdminList() {
		return backupPoliciesAdminList;
	}

	/**
	 * Each setter stores the given object itself, so changes made through the caller's reference
	 * show up here too.
	 */
	public void setBackupPoliciesAdminList(BackupPoliciesAdminList backupPoliciesAdminList) {
		this.backupPoliciesAdminList = backupPoliciesAdminList;
	}

	public SyncPoliciesAdminList getSyncPoliciesAdminList() {
		return syncPoliciesAdminList;
	}

	public void setSyncPoliciesAdminList(SyncPoliciesAdminList syncPoliciesAdminList) {
		this.syncPoliciesAdminList = syncPoliciesAdminList;
	}

	public OdbPoliciesAdminList getOdbPoliciesAdminList() {
		return odbPoliciesAdminList;
	}

	public void setOdbPoliciesAdminList(OdbPoliciesAdminList odbPoliciesAdminList) {
		this.odbPoliciesAdminList = odbPoliciesAdminList;
	}

	public SpPoliciesAdminList getSpPoliciesAdminList() {
		return spPoliciesAdminList;
	}

	public void setSpPoliciesAdminList(SpPoliciesAdminList spPoliciesAdminList) {
		this.spPoliciesAdminList = spPoliciesAdminList;
	}
}
