/*
 * Wraps a list of strings that starts empty; the setter replaces the whole list, null included.
 */
package com.zallavia.paracloud.element;

import java.util.ArrayList;
import java.util.List;

public class BackupPoliciesAdminList {

	private List<String> backupPoliciesAdmin = new ArrayList<>();

	public List<String> getBackupPoliciesAdmin() {
		return backupPoliciesAdmin;
	}

	public void setBackupPoliciesAdmin(List<String> backupPoliciesAdmin) {
		this.backupPoliciesAdmin = backupPoliciesAdmin;
	}
}
