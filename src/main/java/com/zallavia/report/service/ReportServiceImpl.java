package com.zallavia.report.service;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.zallavia.paracloud.element.BackupActivityHistoryElement;
import com.zallavia.paracloud.element.CloudCapParameter;
import com.zallavia.paracloud.element.CloudOverviewElement;
import com.zallavia.paracloud.element.DevicePolicyDetailsElement;
import com.zallavia.paracloud.element.MSPCloudOverviewElement;
import com.zallavia.paracloud.element.ReportSchedulerElement;
import com.zallavia.paracloud.element.productOverviewElement;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.LatestDeviceBackupInfo;
import com.zallavia.pcbd.domain.ReportQueryElement;
import com.zallavia.pcbd.domain.User;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import jakarta.servlet.http.HttpServletResponse;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Update;

public class ReportServiceImpl implements ReportService {

	private static final String REPORT_SCHEDULER = "report_scheduler";
	private static final String BACKUP_BATCH = "backupBatch";
	private static final String DEVICE = "device";
	private static final String USER = "user";
	private static final String CLOUD = "cloud";
	private static final String MM_DD_YYYY = "MM/dd/yyyy";
	private static final String[] SIZE_UNITS = { "B", "KB", "MB", "GB", "TB", "PB" };
	private static final Map<String, String> COMMENTS = Map.ofEntries(Map.entry("0", "Successfully Completed"),
			Map.entry("909", "Network disconnected or endpoint was shutdown during the backup"),
			Map.entry("911", "User exited the agent manually or the endpoint was shutdown during the backup"),
			Map.entry("912", "Machine Utilization exceeded during backup"),
			Map.entry("2304", "Backup temporarily suspended because server is busy.Will be retried later"),
			Map.entry("1992", "User paused BackUp manually"), Map.entry("1981", "User storage limit reached."),
			Map.entry("1996", "Backup Deferred."), Map.entry("1207", "User stopped BackUp manually"),
			Map.entry("1208", "Admin paused BackUp manually"), Map.entry("1209", "Admin stopped BackUp manually"),
			Map.entry("543", "OneDrive target not assigned"), Map.entry("544", "Invalid Mailbox License"),
			Map.entry("545", "Invalid SharePoint License"), Map.entry("1211", "Pre scan command failed."),
			Map.entry("1210", "Pre backup command failed."), Map.entry("1501", "License Expired"),
			Map.entry("1212", "Access denied."));
	private static final Map<String, String> OFFICE_COMMENTS = Map.of("909", "Network disconnected during the backup", "1992",
			"Admin paused BackUp manually", "1207", "Admin stopped BackUp manually");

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
		return mongoTemplate.find(query(where("cloudId").is(cloudId).and("status").is(BackupBatch.STATUS.STARTED.toString())),
				BackupBatch.class, BACKUP_BATCH);
	}

	@Override
	public List<DevicePolicyDetailsElement> getLastAgentServerConnectionDetails(Cloud cloud, ReportQueryElement reportQueryElement) {
		long cutoff = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(reportQueryElement.getNoOfDays());
		return mongoTemplate.find(query(where("cloudId").is(cloud.getCloudId()).and("deviceType").is("BACKUP")
				.and("lastConnectedTimestamp").lt(cutoff)), DevicePolicyDetailsElement.class, DEVICE);
	}

	@Override
	public List<BackupActivityHistoryElement> getBackupBatchHistoryElementForWeeklyMail(int cloudId, ReportQueryElement reportQueryElement) {
		long from;
		long to;
		try {
			from = new SimpleDateFormat(MM_DD_YYYY).parse(reportQueryElement.getStartDate()).getTime();
			to = new SimpleDateFormat(MM_DD_YYYY).parse(reportQueryElement.getEndDate()).getTime() + TimeUnit.DAYS.toMillis(1) - 1;
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
		SimpleDateFormat time = new SimpleDateFormat(MM_DD_YYYY + " HH:mm:ss");
		List<BackupActivityHistoryElement> attempts = new ArrayList<>();
		for (Document batch : mongoTemplate.find(query(where("cloudId").is(cloudId).and("deviceName").is(reportQueryElement.getDeviceName())
				.and("userName").is(reportQueryElement.getUserName()).and("batchStartTimestamp").lte(to)), Document.class, BACKUP_BATCH)) {
			long start = number(batch, "batchStartTimestamp");
			// a running attempt has no end yet: it runs until now
			long end = number(batch, "batchEndTimestamp") > 0 ? number(batch, "batchEndTimestamp") : System.currentTimeMillis();
			if (end < from) {
				continue;
			}
			BackupActivityHistoryElement attempt = new BackupActivityHistoryElement();
			// the attempts that resume a batch carry its batchId; a batch's first attempt is the batch itself
			attempt.setBatchId(batch.get("batchId", batch.getObjectId("_id").toHexString()));
			attempt.setStatus(batch.getString("status"));
			attempt.setErrorCode(Objects.toString(batch.get("errorCode"), ""));
			attempt.setComments(comments(attempt.getStatus(), attempt.getErrorCode(), batch.getString("deviceName")));
			attempt.setStartTime(time.format(new Date(start)));
			attempt.setEndTime(time.format(new Date(end)));
			attempt.setStartTimeInMillis(start);
			attempt.setEndTimeInMillis(end);
			attempt.setNoOfFilesBackedup(Objects.toString(batch.get("noOfFilesBackedup"), ""));
			attempt.setNoOfFilesFailed(Objects.toString(batch.get("noOfFilesFailed"), ""));
			attempt.setTotalNumberOfFiles(number(batch, "totalNumberOfFiles"));
			attempts.add(attempt);
		}
		return attempts;
	}

	@Override
	public CloudOverviewElement getCloudOverviewElement(Cloud cloud, String cloudName, String filter) {
		return storageOf(cloud.getCloudId(), "BACKUP");
	}

	@Override
	public CloudOverviewElement getOdbCloudOverviewElement(Cloud cloud, String productType) {
		// Exchange mailboxes are the OUTLOOK devices, counted once under OUTLOOK
		String deviceType = Map.of("ODB", "ONEDRIVE", "OUTLOOK", "OUTLOOK", "Sharepoint", "SHAREPOINT").get(productType);
		return deviceType == null ? null : storageOf(cloud.getCloudId(), deviceType);
	}

	@Override
	public void updatePGOverloadLimitAndCloud(int cloudId, String limit, boolean limitReached) {
		mongoTemplate.updateFirst(query(where("cloudId").is(cloudId)), Update.update("cloudSizeLimitReached", limitReached), CLOUD);
		mongoTemplate.upsert(query(where("cloudId").is(cloudId)), Update.update("pgOverloadLimit", limit), "cloudProperties");
	}

	@Override
	public void updateUsedPercentage(int cloudId, double usedPercentage) {
		mongoTemplate.updateFirst(query(where("cloudId").is(cloudId)), Update.update("usedPercentage", usedPercentage), CLOUD);
	}

	@Override
	public MSPCloudOverviewElement getMspCloudOverviewElement(Cloud cloud, String cloudName, User delegatedAdmin, HttpServletResponse response) {
		int cloudId = cloud.getCloudId();
		String policyName = delegatedAdmin.getPolicyName();
		// the pool's allotment: the storage (MB) and the users of the delegated admin's policy
		CloudCapParameter allotted = policyName == null ? null
				: mongoTemplate.findOne(query(where("cloudId").is(cloudId).and("policyName").is(policyName)), CloudCapParameter.class,
						"backupPolicy");
		if (allotted == null) {
			return null;
		}
		MSPCloudOverviewElement overview = new MSPCloudOverviewElement();
		overview.setTotalNoOfUsersAlloted(allotted.getUserCount());
		overview.setTotalNoOfActiveUsers(mongoTemplate.count(query(where("cloudId").is(cloudId).and("policyName").is(policyName)
				.and("active").is(true).and("backupEnabled").is(true)), USER));
		List<String> userNames = mongoTemplate.findDistinct(query(where("cloudId").is(cloudId).and("policyName").is(policyName)),
				"userName", USER, String.class);
		long usedKb = sizeKb(cloudId, mongoTemplate.findDistinct(query(where("cloudId").is(cloudId).and("userName").in(userNames)),
				"deviceUUID", DEVICE, String.class));
		long allottedKb = allotted.getStorageSizeInMb() * 1024;
		overview.setTotalStorageAlloted(formatSize(allottedKb));
		overview.setTotalStoragePercent(allottedKb > 0 ? usedKb * 100.0 / allottedKb : 0);
		return overview;
	}

	/** The storage of the cloud's devices of one type, or null when it has none. */
	private CloudOverviewElement storageOf(int cloudId, String deviceType) {
		List<String> uuids = mongoTemplate.findDistinct(query(where("cloudId").is(cloudId).and("deviceType").is(deviceType)),
				"deviceUUID", DEVICE, String.class);
		if (uuids.isEmpty()) {
			return null;
		}
		CloudOverviewElement overview = new CloudOverviewElement();
		overview.setTotalStorageUtilized(formatSize(sizeKb(cloudId, uuids)));
		return overview;
	}

	/** The latest versions' size (KB) summed over the devices. */
	private long sizeKb(int cloudId, List<String> deviceUUIDs) {
		return mongoTemplate.find(query(where("cloudId").is(cloudId).and("deviceUUID").in(deviceUUIDs)), LatestDeviceBackupInfo.class,
				"latestDeviceBackupInfo").stream().mapToLong(LatestDeviceBackupInfo::getLatestVersionsSize).sum();
	}

	/** A size in KB as "1.09 TB": two decimals, '.' as the decimal point, B to PB. */
	static String formatSize(long kb) {
		double size = kb * 1024.0;
		int unit = 0;
		while (size >= 1024 && unit < SIZE_UNITS.length - 1) {
			size /= 1024;
			unit++;
		}
		return String.format(Locale.ROOT, "%.2f %s", size, SIZE_UNITS[unit]);
	}

	private static long number(Document document, String key) {
		Object value = document.get(key);
		return value instanceof Number ? ((Number) value).longValue() : 0L;
	}

	/**
	 * The comment of a backup attempt from its status and error code, as CloudOverviewTimer's
	 * table gives it: Exchange and OneDrive devices (known by name) get the admin and short
	 * network texts; a PRESCAN_COMMAND_EXECUTION status without another code gives "-".
	 */
	static String comments(String status, String errorCode, String deviceName) {
		if ("STARTED".equalsIgnoreCase(status)) {
			return "";
		}
		String comment = deviceName.contains("Microsoft Exchange") || deviceName.contains("Microsoft OneDrive")
				? OFFICE_COMMENTS.get(errorCode) : null;
		if (comment == null) {
			comment = COMMENTS.get(errorCode);
		}
		if ("PRESCAN_COMMAND_EXECUTION".equals(status) && (comment == null || "0".equals(errorCode))) {
			comment = "-";
		}
		return comment == null ? "" : comment;
	}
}
