/*
 * Declares the report operations: reading report scheduler configs, writing spreadsheet reports
 * for audits, backups, devices and products, reading attempt histories and storage overviews, and
 * updating cloud limit flags. In ReportServiceImpl the boolean writers return false when there are
 * no rows or the file cannot be written, and the void writers log write failures instead of
 * throwing.
 */
package com.zallavia.report.service;

import com.zallavia.paracloud.element.BackupActivityHistoryElement;
import com.zallavia.paracloud.element.CloudOverviewElement;
import com.zallavia.paracloud.element.DevicePolicyDetailsElement;
import com.zallavia.paracloud.element.MSPCloudOverviewElement;
import com.zallavia.paracloud.element.ReportSchedulerElement;
import com.zallavia.paracloud.element.productOverviewElement;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.ReportQueryElement;
import com.zallavia.pcbd.domain.User;
import jakarta.servlet.http.HttpServletResponse;
import java.io.File;
import java.util.List;
import java.util.Map;

public interface ReportService {

	List<ReportSchedulerElement> getReportSchedulerNames(int cloudId, List<String> schedulerNames);

	ReportSchedulerElement getReportConfigById(int cloudId, String id);

	/**
	 * ReportServiceImpl returns the stored document itself as the map, or an empty map when none
	 * matches, and never null.
	 */
	Map<String, Object> getReportConfig(int cloudId, String name);

	/**
	 * noOfDays is a decimal string and endDate is MM/dd/yyyy; ReportServiceImpl counts back
	 * noOfDays days from endDate.
	 */
	boolean createExcelForAuditHistory(int cloudId, List<String> userNames, String noOfDays, String endDate);

	void createExcelForDailyBkpOverview(Cloud cloud, ReportQueryElement reportQueryElement, boolean showLatestBkpInfo, boolean hideCompressedSize);

	void createExcelForProductOverview(Cloud cloud, ReportQueryElement reportQueryElement, productOverviewElement productOverviewElement);

	boolean generateReportForAgentLastServerConection(Cloud cloud, ReportQueryElement reportQueryElement, HttpServletResponse response);

	void createFailedNotificationHistoryElement(Cloud cloud, ReportQueryElement reportQueryElement, HttpServletResponse response);

	boolean generateReportForAgentLastServerConectionInComplete(Cloud cloud, ReportQueryElement reportQueryElement);

	boolean generateReportForUserWitoutAgentInComplete(Cloud cloud, List<DevicePolicyDetailsElement> devices, ReportQueryElement reportQueryElement);

	boolean createExcelIncompleteBkpHistory(Cloud cloud, List<BackupActivityHistoryElement> batches, ReportQueryElement reportQueryElement, HttpServletResponse response);

	/**
	 * ReportServiceImpl creates missing parent folders and leaves an existing file as it is.
	 */
	void CreateEmptyFile(File file);

	void createExcelForBackupOverview(Cloud cloud, ReportQueryElement reportQueryElement, HttpServletResponse response);

	boolean createAuditHistoryExcel(int cloudId, List<String> miniClouds, String startDate, String endDate, String fileName, boolean fromScheduler, Cloud cloud, HttpServletResponse response);

	List<BackupBatch> getAllBackupBatchForStatus(int cloudId);

	List<DevicePolicyDetailsElement> getLastAgentServerConnectionDetails(Cloud cloud, ReportQueryElement reportQueryElement);

	List<BackupActivityHistoryElement> getBackupBatchHistoryElementForWeeklyMail(int cloudId, ReportQueryElement reportQueryElement);

	CloudOverviewElement getCloudOverviewElement(Cloud cloud, String cloudName, String filter);

	/**
	 * ReportServiceImpl accepts only the exact keys ODB, OUTLOOK and Sharepoint, and returns null
	 * for any other productType.
	 */
	CloudOverviewElement getOdbCloudOverviewElement(Cloud cloud, String productType);

	void updatePGOverloadLimitAndCloud(int cloudId, String limit, boolean limitReached);

	void updateUsedPercentage(int cloudId, double usedPercentage);

	/**
	 * ReportServiceImpl returns null when the delegated admin has no policy name or when no
	 * backupPolicy record has that name.
	 */
	MSPCloudOverviewElement getMspCloudOverviewElement(Cloud cloud, String cloudName, User delegatedAdmin, HttpServletResponse response);
}
