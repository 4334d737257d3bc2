package com.zallavia.bluvault.settings.service;

import com.zallavia.bluvault.ah.service.AuditHistoryService;
import com.zallavia.pcbd.domain.Cloud;

import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;

public class SettingsServiceImpl implements SettingsService {

	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public void addTamperDetection(String fileName, String message, boolean tampered) {
		throw new UnsupportedOperationException("SettingsService.addTamperDetection");
	}

	@Override
	public void updateCloud(String cloudName) {
		throw new UnsupportedOperationException("SettingsService.updateCloud");
	}

	@Override
	public void saveBrandingPropertyToRestartServices(int cloudId) {
		throw new UnsupportedOperationException("SettingsService.saveBrandingPropertyToRestartServices");
	}

	@Override
	public void updateLicense(String fileName, String operation, HttpServletResponse response, String cloudName, String licenseKey, AuditHistoryService auditHistoryService, Cloud cloud, int cloudId) {
		throw new UnsupportedOperationException("SettingsService.updateLicense");
	}
}
