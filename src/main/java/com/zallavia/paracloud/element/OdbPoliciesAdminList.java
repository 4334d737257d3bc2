/*
 * Holds one list of strings that starts as an empty ArrayList, so the getter returns an empty list
 * rather than null unless null is passed to the setter.
 */
package com.zallavia.paracloud.element;

import java.util.ArrayList;
import java.util.List;

public class OdbPoliciesAdminList {

	private List<String> odbPoliciesAdminForUser = new ArrayList<>();

	public List<String> getOdbPoliciesAdminForUser() {
		return odbPoliciesAdminForUser;
	}

	public void setOdbPoliciesAdminForUser(List<String> odbPoliciesAdminForUser) {
		this.odbPoliciesAdminForUser = odbPoliciesAdminForUser;
	}
}
