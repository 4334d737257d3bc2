/*
 * Declares the settings operations around licence tamper checks: recording a tamper event,
 * flagging a cloud as tampered, requesting a service restart, and the licence update entry point
 * that combines them.
 */
package com.zallavia.bluvault.settings.service;

import com.zallavia.bluvault.ah.service.AuditHistoryService;
import com.zallavia.pcbd.domain.Cloud;
import jakarta.servlet.http.HttpServletResponse;

public interface SettingsService {

	void addTamperDetection(String fileName, String message, boolean tampered);

	void updateCloud(String cloudName);

	void saveBrandingPropertyToRestartServices(int cloudId);

	void updateLicense(String fileName, String operation, HttpServletResponse response, String cloudName, String licenseKey, AuditHistoryService auditHistoryService, Cloud cloud, int cloudId);
}
