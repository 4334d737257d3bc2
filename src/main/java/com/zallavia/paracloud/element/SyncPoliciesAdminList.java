/*
 * Holds one string list that begins empty and is returned and replaced by reference, with no copy
 * made in either direction.
 */
package com.zallavia.paracloud.element;

import java.util.ArrayList;
import java.util.List;

public class SyncPoliciesAdminList {

	private List<String> syncPoliciesAdmin = new ArrayList<>();

	public List<String> getSyncPoliciesAdmin() {
		return syncPoliciesAdmin;
	}

	public void setSyncPoliciesAdmin(List<String> syncPoliciesAdmin) {
		this.syncPoliciesAdmin = syncPoliciesAdmin;
	}
}
