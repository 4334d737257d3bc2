/*
 * Implements licence tamper handling on MongoDB. updateLicense accepts only the tamper operation,
 * reads the cloud's licence key file from the folder set in the registry, and compares it with the
 * key stored on the Cloud. On a mismatch or an unreadable file it writes a tamperDetection
 * document and sets tampered on the cloud. It then records an audit entry and requests a service
 * restart through CloudProperties.
 */
package com.zallavia.bluvault.settings.service;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.zallavia.bluvault.ah.service.AuditHistoryService;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.constant.PCActionTypes;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudProperties;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import jakarta.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.Document;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Update;

public class SettingsServiceImpl implements SettingsService {

	private static final Logger logger = LogManager.getLogger(SettingsServiceImpl.class);

	@Autowired
	private MongoTemplate mongoTemplate;

	@Autowired
	private CloudConfigRegistry registry;

	@Override
	public void addTamperDetection(String fileName, String message, boolean tampered) {
		// Each call inserts a new document, so repeated detections are kept as separate rows timed
		// by the server clock.
		mongoTemplate.insert(new Document("fileName", fileName).append("message", message).append("tampered", tampered)
				.append("timestamp", System.currentTimeMillis()), "tamperDetection");
	}

	@Override
	public void updateCloud(String cloudName) {
		// Matches by cloudName and updates only the first matching cloud.
		mongoTemplate.updateFirst(query(where("cloudName").is(cloudName)), Update.update("tampered", true), Cloud.class);
	}

	@Override
	public void saveBrandingPropertyToRestartServices(int cloudId) {
		// The upsert creates the cloud's CloudProperties document when none exists, so the restart
		// flag is set either way.
		mongoTemplate.upsert(query(where("cloudId").is(cloudId)), Update.update("restartServices", true),
				CloudProperties.class);
	}

	/**
	 * Operation "tamper" only verifies: the cloud's licence key file must hold the licence key stored
	 * with the cloud. A missing, unreadable or different file is recorded as tampering, as the
	 * LicenseKeyTamperTimer records a missing file name.
	 */
	@Override
	public void updateLicense(String fileName, String operation, HttpServletResponse response, String cloudName, String licenseKey, AuditHistoryService auditHistoryService, Cloud cloud, int cloudId) {
		// Any other operation, including null, throws; equals is called on the literal, so a null
		// operation raises no NullPointerException at this check.
		if (!"tamper".equals(operation)) {
			throw new UnsupportedOperationException("SettingsService.updateLicense " + operation);
		}
		// The folder comes from the cloud's registry entry and defaults to /zallavia/license when
		// licenseKeyFolder has no value.
		File keyFile = new File(registry.get(cloudId).value("licenseKeyFolder", "/zallavia/license"), fileName);
		String key = null;
		try {
			// readString decodes the file as UTF-8 and keeps the whole content, including any
			// trailing line break, for the comparison.
			key = Files.readString(keyFile.toPath());
		} catch (IOException e) {
			// The failure is only logged; key stays null and is reported as not found below.
			logger.error("Licence key file " + keyFile + " could not be read: " + e);
		}
		// Gives three outcomes: an unreadable file gives "not found", different content gives
		// "does not match", and equal content gives null, which ends the check with nothing
		// written.
		String message = key == null ? "License key not found on the server"
				: key.equals(cloud.getLicenseKey()) ? null : "License key does not match the licence";
		if (message == null) {
			return;
		}
		// The following steps run in order with no rollback, so if one throws, the ones before it
		// stay written.
		addTamperDetection(fileName, message, true);
		updateCloud(cloudName);
		// The action text joins the prefix and the message with a hyphen, as in "Tampering
		// detected-License key not found on the server". actionBy and actionOn are empty, and the
		// device is Portal.
		auditHistoryService.saveStatisticToDatabase(cloudId, cloudName, "Tampering detected" + "-" + message, "", "",
				"Portal", System.currentTimeMillis(), PCActionTypes.LICENSE_KEY.getActionTypeValue());
		saveBrandingPropertyToRestartServices(cloudId);
	}
}
