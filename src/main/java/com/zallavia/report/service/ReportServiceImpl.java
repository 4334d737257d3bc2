package com.zallavia.report.service;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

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

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jakarta.servlet.http.HttpServletResponse;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;

public class ReportServiceImpl implements ReportService {

	private static final String REPORT_SCHEDULER = "report_scheduler";

	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public List<ReportSchedulerElement> getReportSchedulerNames(int cloudId, List<String> schedulerNames) {
		List<ReportSchedulerElement> elements = new ArrayList<>();
		for (Document document : mongoTemplate.find(query(where("cloudId").is(cloudId)), Document.class, REPORT_SCHEDULER)) {
			String schedulerName = document.getString("schedulerName");
			if (schedulerName != null && schedulerNames.stream().anyMatch(schedulerName::equalsIgnoreCase)) {
				elements.add(mongoTemplate.getConverter().read(ReportSchedulerElement.class, document));
			}
		}
		return elements;
	}

	@Override
	public ReportSchedulerElement getReportConfigById(int cloudId, String id) {
		if (id == null || !ObjectId.isValid(id)) {
			return null;
		}
		return mongoTemplate.findOne(query(where("_id").is(new ObjectId(id)).and("cloudId").is(cloudId)),
				ReportSchedulerElement.class, REPORT_SCHEDULER);
	}

	@Override
	public Map<String, Object> getReportConfig(int cloudId, String name) {
		Document config = mongoTemplate.findOne(query(where("cloudId").is(cloudId).and("schedulerName").is(name)),
				Document.class, REPORT_SCHEDULER);
		return config == null ? new HashMap<>() : config;
	}

	@Override
	public boolean createExcelForAuditHistory(int cloudId, List<String> userNames, String noOfDays, String endDate) {
		throw new UnsupportedOperationException("ReportService.createExcelForAuditHistory");
	}

	@Override
	public void createExcelForDailyBkpOverview(Cloud cloud, ReportQueryElement reportQueryElement, boolean showLatestBkpInfo, boolean hideCompressedSize) {
		throw new UnsupportedOperationException("ReportService.createExcelForDailyBkpOverview");
	}

	@Override
	public void createExcelForProductOverview(Cloud cloud, ReportQueryElement reportQueryElement, productOverviewElement productOverviewElement) {
		throw new UnsupportedOperationException("ReportService.createExcelForProductOverview");
	}

	@Override
	public boolean generateReportForAgentLastServerConection(Cloud cloud, ReportQueryElement reportQueryElement, HttpServletResponse response) {
		throw new UnsupportedOperationException("ReportService.generateReportForAgentLastServerConection");
	}

	@Override
	public void createFailedNotificationHistoryElement(Cloud cloud, ReportQueryElement reportQueryElement, HttpServletResponse response) {
		throw new UnsupportedOperationException("ReportService.createFailedNotificationHistoryElement");
	}

	@Override
	public boolean generateReportForAgentLastServerConectionInComplete(Cloud cloud, ReportQueryElement reportQueryElement) {
		throw new UnsupportedOperationException("ReportService.generateReportForAgentLastServerConectionInComplete");
	}

	@Override
	public boolean generateReportForUserWitoutAgentInComplete(Cloud cloud, List<DevicePolicyDetailsElement> devices, ReportQueryElement reportQueryElement) {
		throw new UnsupportedOperationException("ReportService.generateReportForUserWitoutAgentInComplete");
	}

	@Override
	public boolean createExcelIncompleteBkpHistory(Cloud cloud, List<BackupActivityHistoryElement> batches, ReportQueryElement reportQueryElement, HttpServletResponse response) {
		throw new UnsupportedOperationException("ReportService.createExcelIncompleteBkpHistory");
	}

	@Override
	public void CreateEmptyFile(File file) {
		throw new UnsupportedOperationException("ReportService.CreateEmptyFile");
	}

	@Override
	public void createExcelForBackupOverview(Cloud cloud, ReportQueryElement reportQueryElement, HttpServletResponse response) {
		throw new UnsupportedOperationException("ReportService.createExcelForBackupOverview");
	}

	@Override
	public boolean createAuditHistoryExcel(int cloudId, List<String> miniClouds, String startDate, String endDate, String fileName, boolean fromScheduler, Cloud cloud, HttpServletResponse response) {
		throw new UnsupportedOperationException("ReportService.createAuditHistoryExcel");
	}

	@Override
	public List<BackupBatch> getAllBackupBatchForStatus(int cloudId) {
		throw new UnsupportedOperationException("ReportService.getAllBackupBatchForStatus");
	}

	@Override
	public List<DevicePolicyDetailsElement> getLastAgentServerConnectionDetails(Cloud cloud, ReportQueryElement reportQueryElement) {
		throw new UnsupportedOperationException("ReportService.getLastAgentServerConnectionDetails");
	}

	@Override
	public List<BackupActivityHistoryElement> getBackupBatchHistoryElementForWeeklyMail(int cloudId, ReportQueryElement reportQueryElement) {
		throw new UnsupportedOperationException("ReportService.getBackupBatchHistoryElementForWeeklyMail");
	}

	@Override
	public CloudOverviewElement getCloudOverviewElement(Cloud cloud, String cloudName, String filter) {
		throw new UnsupportedOperationException("ReportService.getCloudOverviewElement");
	}

	@Override
	public CloudOverviewElement getOdbCloudOverviewElement(Cloud cloud, String productType) {
		throw new UnsupportedOperationException("ReportService.getOdbCloudOverviewElement");
	}

	@Override
	public void updatePGOverloadLimitAndCloud(int cloudId, String limit, boolean limitReached) {
		throw new UnsupportedOperationException("ReportService.updatePGOverloadLimitAndCloud");
	}

	@Override
	public void updateUsedPercentage(int cloudId, double usedPercentage) {
		throw new UnsupportedOperationException("ReportService.updateUsedPercentage");
	}

	@Override
	public MSPCloudOverviewElement getMspCloudOverviewElement(Cloud cloud, String cloudName, User delegatedAdmin, HttpServletResponse response) {
		throw new UnsupportedOperationException("ReportService.getMspCloudOverviewElement");
	}
}
