/*
 * Wraps one list of strings that starts as an empty ArrayList, and the getter hands back that same
 * list, so callers can add to it directly.
 */
package com.zallavia.paracloud.element;

import java.util.ArrayList;
import java.util.List;

public class SpPoliciesAdminList {

	private List<String> spPoliciesAdmin = new ArrayList<>();

	public List<String> getSpPoliciesAdmin() {
		return spPoliciesAdmin;
	}

	public void setSpPoliciesAdmin(List<String> spPoliciesAdmin) {
		this.spPoliciesAdmin = spPoliciesAdmin;
	}
}
