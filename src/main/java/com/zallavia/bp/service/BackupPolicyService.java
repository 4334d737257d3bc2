/*
 * Declares reading a cloud's backup policies that have an active subscription, and summing the
 * allotments of its active policies.
 */
package com.zallavia.bp.service;

import com.zallavia.paracloud.element.CloudCapParameter;
import com.zallavia.pcbd.domain.BackupPolicy;
import java.util.List;

public interface BackupPolicyService {

	List<BackupPolicy> getMspBackupPoliciesForActiveSubscription(int cloudId);

	CloudCapParameter mspCalculateBackupPoliciesParameter(int cloudId);
}
