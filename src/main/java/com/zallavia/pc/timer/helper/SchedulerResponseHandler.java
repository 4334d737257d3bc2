/*
 * Builds the recipient list for a scheduled report from its configured addresses and, when the
 * schedule's all-admins flag is set, from the cloud's active admins. As a side effect it narrows
 * the caller's query element to the creator's policy names when the creator is a read-only admin.
 * The caller must pass the same query element it later uses to generate the report, so that this
 * policy filter reaches the report.
 */
package com.zallavia.pc.timer.helper;

import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.paracloud.element.ReportSchedulerElement;
import com.zallavia.paracloud.element.UserElement;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.ReportQueryElement;
import com.zallavia.pcbd.domain.User;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

public class SchedulerResponseHandler {
	public static List<User> getValidUsers(ReportSchedulerElement reportConfigBySchedulerName,
			ReportQueryElement reportQueryElement, Cloud cloud, UserManagementService userManagementService) {
		List<User> users = new ArrayList<User>();
		if (reportConfigBySchedulerName != null
				&& !CollectionUtils.isEmpty(reportConfigBySchedulerName.getEmailIds())) {
			for (String mailId : reportConfigBySchedulerName.getEmailIds()) {
				// Entries equal to "all admins", in any case, are neither looked up nor added
				// here; admins are added further down only when isAllAdmins is set.
				if (!mailId.equalsIgnoreCase("all admins")) {
					UserElement userByUserName = userManagementService.getUserByUserNameOrEmail(cloud.getCloudId(), mailId);
					// A non-null user name means the address matched a known user; a matched but
					// inactive user is dropped, while an unmatched address falls through and is
					// kept.
					if (userByUserName.getUserName() != null && !userByUserName.isActive())
						continue;
					User user = new User();
					user.setEmailId(mailId);
					// The address serves as both email and user name; an unmatched address becomes
					// an active non-admin recipient.
					user.setUserName(mailId);
					user.setAdmin(userByUserName.getUserName() != null ? userByUserName.isAdmin() : false);
					user.setActive(userByUserName.getUserName() != null ? userByUserName.isActive() : true);
					users.add(user);
				}
			}
		}
		if (!StringUtils.isEmpty(reportConfigBySchedulerName.getCreatedBy())) {
			UserElement userByUserName = userManagementService.getUserByUserName(cloud,
					reportConfigBySchedulerName.getCreatedBy());
			// For a read-only admin creator, backup, sync, ODB and SP admin policy names are
			// merged in that order, keeping duplicates, and they replace the query's policy names;
			// an empty merge still sets an empty list.
			if (userByUserName != null && userByUserName.isReadOnlyAdmin()) {
				List<String> policyNameLists = new ArrayList<String>();
				if (!CollectionUtils.isEmpty(userByUserName.getBackupPoliciesAdminList().getBackupPoliciesAdmin())) {
					policyNameLists.addAll(userByUserName.getBackupPoliciesAdminList().getBackupPoliciesAdmin());
				}
				if (!CollectionUtils.isEmpty(userByUserName.getSyncPoliciesAdminList().getSyncPoliciesAdmin())) {
					policyNameLists.addAll(userByUserName.getSyncPoliciesAdminList().getSyncPoliciesAdmin());
				}
				if (!CollectionUtils.isEmpty(userByUserName.getOdbPoliciesAdminList().getOdbPoliciesAdminForUser())) {
					policyNameLists.addAll(userByUserName.getOdbPoliciesAdminList().getOdbPoliciesAdminForUser());
				}
				if (!CollectionUtils.isEmpty(userByUserName.getSpPoliciesAdminList().getSpPoliciesAdmin())) {
					policyNameLists.addAll(userByUserName.getSpPoliciesAdminList().getSpPoliciesAdmin());
				}
				reportQueryElement.setPolicyNames(policyNameLists);
			}
		}
		if (reportConfigBySchedulerName.isAllAdmins()) {
			List<User> admins = userManagementService.getAllAdmins(cloud.getCloudId(), cloud.getCloudName());
			// Active admins are appended after the configured addresses without checking for
			// entries already in the list.
			admins.forEach(admin -> {
				if (admin.isActive()) {
					users.add(admin);
				}
			});
		}
		return users;
	}
}
