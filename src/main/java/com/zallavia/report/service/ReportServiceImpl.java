/*
 * Builds spreadsheet reports and storage overviews for a cloud from MongoDB collections. Report
 * methods pick records with ReportQueries criteria, or take a caller's element list, and turn each
 * record into an Object[] row. They pass the rows to write, which puts a header row and the
 * records into a single-sheet workbook under the cloud's mount point from the registry. Boolean
 * report methods return false without writing when there are no rows, while the void ones still
 * write a header-only sheet. Other methods read scheduler configs and backup attempt histories,
 * sum latest-versions sizes into storage figures, or update cloud flags.
 */
package com.zallavia.report.service;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.zallavia.helper.constant.GeneralHelperConstant;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.element.BackupActivityHistoryElement;
import com.zallavia.paracloud.element.CloudCapParameter;
import com.zallavia.paracloud.element.CloudOverviewElement;
import com.zallavia.paracloud.element.DevicePolicyDetailsElement;
import com.zallavia.paracloud.element.MSPCloudOverviewElement;
import com.zallavia.paracloud.element.ReportSchedulerElement;
import com.zallavia.paracloud.element.productOverviewElement;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.LatestDeviceBackupInfo;
import com.zallavia.pcbd.domain.ReportQueryElement;
import com.zallavia.pcbd.domain.User;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Update;

public class ReportServiceImpl implements ReportService {

	/**
	 * Collection names reused across queries; other queries name their collection inline or rely
	 * on the class mapping.
	 */
	private static final String REPORT_SCHEDULER = "report_scheduler";
	private static final String BACKUP_BATCH = "backupBatch";
	private static final String DEVICE = "device";
	private static final String USER = "user";
	private static final String CLOUD = "cloud";
	/**
	 * formatSize steps through these by powers of 1024 and stops at the last entry.
	 */
	private static final String[] SIZE_UNITS = { "B", "KB", "MB", "GB", "TB", "PB" };
	/**
	 * Error texts are keyed by the error code as a string, so a numeric code must be turned into
	 * text before lookup. Map.ofEntries rejects duplicate keys when the class loads, and get with
	 * a null key throws.
	 */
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
	/**
	 * Texts that replace the general ones for these three codes on devices whose name holds either
	 * checked string; comments looks here first.
	 */
	private static final Map<String, String> OFFICE_COMMENTS = Map.of("909", "Network disconnected during the backup", "1992",
			"Admin paused BackUp manually", "1207", "Admin stopped BackUp manually");

	private static final Logger logger = LogManager.getLogger(ReportServiceImpl.class);

	private static final String AUDIT_HISTORY = "auditHistory";

	@Autowired
	private MongoTemplate mongoTemplate;

	/**
	 * Supplies each cloud's mount point, the root of every report path built below.
	 */
	@Autowired
	private CloudConfigRegistry registry;

	@Override
	public List<ReportSchedulerElement> getReportSchedulerNames(int cloudId, List<String> schedulerNames) {
		List<ReportSchedulerElement> elements = new ArrayList<>();
		for (Document document : mongoTemplate.find(query(where("cloudId").is(cloudId)), Document.class, REPORT_SCHEDULER)) {
			String schedulerName = document.getString("schedulerName");
			// A scheduler whose name matches any requested name, ignoring case, is kept once
			// however often the name is requested. Documents without a schedulerName are skipped,
			// and a null request list throws as soon as a named document is met.
			if (schedulerName != null && schedulerNames.stream().anyMatch(schedulerName::equalsIgnoreCase)) {
				// Converted with the template's own converter, so the element maps the same way a
				// typed find would map it.
				elements.add(mongoTemplate.getConverter().read(ReportSchedulerElement.class, document));
			}
		}
		return elements;
	}

	@Override
	public ReportSchedulerElement getReportConfigById(int cloudId, String id) {
		// Rejecting a malformed id here returns null instead of letting the ObjectId constructor
		// throw.
		if (id == null || !ObjectId.isValid(id)) {
			return null;
		}
		// The cloudId clause stops a valid id from another cloud from matching.
		return mongoTemplate.findOne(query(where("_id").is(new ObjectId(id)).and("cloudId").is(cloudId)),
				ReportSchedulerElement.class, REPORT_SCHEDULER);
	}

	@Override
	public Map<String, Object> getReportConfig(int cloudId, String name) {
		Document config = mongoTemplate.findOne(query(where("cloudId").is(cloudId).and("schedulerName").is(name)),
				Document.class, REPORT_SCHEDULER);
		// Document implements Map, so the stored document is returned as is; unlike the
		// case-insensitive match in getReportSchedulerNames, the name must match exactly.
		return config == null ? new HashMap<>() : config;
	}

	@Override
	public boolean createExcelForAuditHistory(int cloudId, List<String> userNames, String noOfDays, String endDate) {
		// With endDate D and noOfDays "7", the start is D minus 7 days. between then spans from
		// the start of that day up to the start of D+1, eight calendar days in all. A malformed
		// date or count throws.
		LocalDate end = LocalDate.parse(endDate, ReportQueries.DATE);
		String startDate = end.minusDays(Long.parseLong(noOfDays)).format(ReportQueries.DATE);
		Criteria criteria = ReportQueries.between(where("cloudId").is(cloudId).and("actionBy").in(userNames), "timestamp", startDate, endDate);
		// The name is fixed, so each run replaces the cloud's previous file.
		return writeAuditHistory(criteria, new File(mountPoint(cloudId) + "/reports/Audit_OverviewStatus.xlsx"));
	}

	@Override
	public void createExcelForDailyBkpOverview(Cloud cloud, ReportQueryElement reportQueryElement, boolean showLatestBkpInfo, boolean hideCompressedSize) {
		// The optional columns are appended in the same order, and under the same flags, as the
		// row cells below; changing one without the other shifts the columns.
		List<String> header = new ArrayList<>(List.of("User Name", "Device Name", "Backup Size (KB)"));
		if (!hideCompressedSize) {
			header.add("Compressed Size (KB)");
		}
		if (showLatestBkpInfo) {
			header.add("Latest Versions Size (KB)");
		}
		List<Object[]> rows = new ArrayList<>();
		for (Device device : find(devices(cloud, reportQueryElement))) {
			DeviceBackupOverView overview = overview(device);
			// overview never returns null, so a device without an overview record still yields a
			// row.
			List<Object> row = new ArrayList<>(Arrays.asList(device.getUserName(), device.getDeviceName(), overview.getTotalBkpSize()));
			if (!hideCompressedSize) {
				row.add(overview.getCompressedBkpSize());
			}
			if (showLatestBkpInfo) {
				// Sums every latest-versions record of the device; a device with none gets 0.
				row.add(mongoTemplate.find(query(where("cloudId").is(cloud.getCloudId()).and("deviceUUID").is(device.getDeviceUUID())),
						LatestDeviceBackupInfo.class).stream().mapToLong(LatestDeviceBackupInfo::getLatestVersionsSize).sum());
			}
			rows.add(row.toArray());
		}
		// Stored under bkpOverview with a name from fileName, e.g. Storage_Utilization_Report.xlsx
		// when no display name is set.
		write(new File(mountPoint(cloud.getCloudId()) + "/bkpOverview/" + fileName("Storage_Utilization_Report", reportQueryElement)),
				header.toArray(new String[0]), rows);
	}

	@Override
	public void createExcelForProductOverview(Cloud cloud, ReportQueryElement reportQueryElement, productOverviewElement productOverviewElement) {
		List<Object[]> rows = new ArrayList<>();
		// Rows come straight from the caller's element, in its order; nothing is read from the
		// database.
		for (productOverviewElement.ProductCount count : productOverviewElement.getProducts()) {
			rows.add(new Object[] { count.getProduct(), count.getUsers(), count.getDevices(), count.getBackups() });
		}
		write(new File(mountPoint(cloud.getCloudId()) + "/bkpOverview/Product_OverviewStatus.xlsx"),
				new String[] { "Product", "Active Users", "Devices", "Backups" }, rows);
	}

	@Override
	public boolean generateReportForAgentLastServerConection(Cloud cloud, ReportQueryElement reportQueryElement, HttpServletResponse response) {
		// Uses the same device selection as the incomplete variant, but writes to the cloud's
		// report folder under its own name.
		return writeNotHeardDevices(cloud, reportQueryElement,
				new File(cloudReportFolder(cloud) + fileName("Device_Heartbeat_Report", reportQueryElement)));
	}

	@Override
	public void createFailedNotificationHistoryElement(Cloud cloud, ReportQueryElement reportQueryElement, HttpServletResponse response) {
		// batches returns a fresh Criteria, so adding the status and the date range changes only
		// this query. between adds to it in place, which is why its return value can be ignored.
		Criteria criteria = batches(cloud, reportQueryElement).and("status").is(BackupBatch.STATUS.FAILED.toString());
		ReportQueries.between(criteria, "batchStartTimestamp", reportQueryElement.getStartDate(), reportQueryElement.getEndDate());
		List<Object[]> rows = new ArrayList<>();
		// Oldest attempt first; with no failed batch the file still gets its header row.
		for (BackupBatch batch : mongoTemplate.find(query(criteria).with(Sort.by("batchStartTimestamp")), BackupBatch.class)) {
			rows.add(new Object[] { batch.getUserName(), batch.getDeviceName(), ReportQueries.time(batch.getBatchStartTimestamp()),
					batch.getErrorCode() });
		}
		write(new File(cloudReportFolder(cloud) + fileName("FailedBackupHistory", reportQueryElement)),
				new String[] { "User Name", "Device Name", "Start Time", "Error Code" }, rows);
	}

	@Override
	public boolean generateReportForAgentLastServerConectionInComplete(Cloud cloud, ReportQueryElement reportQueryElement) {
		// Writes to the file shared with the two other incomplete-backup reports, so whichever
		// runs last leaves its rows there.
		return writeNotHeardDevices(cloud, reportQueryElement, incompleteBackupFile(cloud));
	}

	@Override
	public boolean generateReportForUserWitoutAgentInComplete(Cloud cloud, List<DevicePolicyDetailsElement> devices, ReportQueryElement reportQueryElement) {
		List<Object[]> rows = new ArrayList<>();
		for (DevicePolicyDetailsElement device : devices) {
			rows.add(new Object[] { device.getUserName(), device.getDeviceName() });
		}
		// An empty list returns false, and && skips the write, leaving any earlier file untouched.
		return !rows.isEmpty() && write(incompleteBackupFile(cloud), new String[] { "User Name", "Device Name" }, rows);
	}

	@Override
	public boolean createExcelIncompleteBkpHistory(Cloud cloud, List<BackupActivityHistoryElement> batches, ReportQueryElement reportQueryElement, HttpServletResponse response) {
		List<Object[]> rows = new ArrayList<>();
		for (BackupActivityHistoryElement batch : batches) {
			// Start time and status are copied as the element gives them, without reformatting.
			rows.add(new Object[] { batch.getUserName(), batch.getDeviceName(), batch.getStartTime(), batch.getStatus(), batch.getErrorCode() });
		}
		return !rows.isEmpty() && write(incompleteBackupFile(cloud),
				new String[] { "User Name", "Device Name", "Start Time", "Status", "Error Code" }, rows);
	}

	@Override
	public void CreateEmptyFile(File file) {
		try {
			// file must have a parent directory in its path. createNewFile leaves an existing file
			// as it is, and an IOException is only logged.
			file.getParentFile().mkdirs();
			file.createNewFile();
		} catch (IOException e) {
			logger.error("could not create " + file, e);
		}
	}

	@Override
	public void createExcelForBackupOverview(Cloud cloud, ReportQueryElement reportQueryElement, HttpServletResponse response) {
		List<Object[]> rows = new ArrayList<>();
		for (Device device : find(devices(cloud, reportQueryElement))) {
			DeviceBackupOverView overview = overview(device);
			rows.add(new Object[] { device.getUserName(), device.getDeviceName(), device.getDeviceType(), overview.getLastBkpStatus(),
					overview.getLastBkpStartTime(), overview.getLastSuccessfulBkp() });
		}
		// Kept in a folder named after the cloud, with a fixed file name, so each run replaces the
		// last.
		write(new File(mountPoint(cloud.getCloudId()) + "/bkpOverview/" + cloud.getCloudName() + "/Backup_OverviewStatus.xlsx"),
				new String[] { "User Name", "Device Name", "Device Type", "Last Backup Status", "Last Backup Start", "Last Successful Backup" },
				rows);
	}

	@Override
	public boolean createAuditHistoryExcel(int cloudId, List<String> miniClouds, String startDate, String endDate, String fileName, boolean fromScheduler, Cloud cloud, HttpServletResponse response) {
		// Selects audit records whose device field is one of miniClouds; an empty start or end
		// date leaves that side of the range open.
		Criteria criteria = ReportQueries.between(where("cloudId").is(cloudId).and("device").in(miniClouds), "timestamp", startDate, endDate);
		// fileName is appended to the cloud report folder as given, so it must carry its own
		// extension.
		return writeAuditHistory(criteria, new File(cloudReportFolder(cloud) + fileName));
	}

	@Override
	public List<BackupBatch> getAllBackupBatchForStatus(int cloudId) {
		// Returns only batches still in STARTED status, in query order.
		return mongoTemplate.find(query(where("cloudId").is(cloudId).and("status").is(BackupBatch.STATUS.STARTED.toString())),
				BackupBatch.class, BACKUP_BATCH);
	}

	@Override
	public List<DevicePolicyDetailsElement> getLastAgentServerConnectionDetails(Cloud cloud, ReportQueryElement reportQueryElement) {
		// noOfDays 3 puts the cutoff 72 hours before now; 0 selects every device last connected
		// before now.
		long cutoff = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(reportQueryElement.getNoOfDays());
		// Unlike writeNotHeardDevices, this matches only BACKUP devices and applies no policy or
		// product filter. Devices with no lastConnectedTimestamp never match lt.
		return mongoTemplate.find(query(where("cloudId").is(cloud.getCloudId()).and("deviceType").is("BACKUP")
				.and("lastConnectedTimestamp").lt(cutoff)), DevicePolicyDetailsElement.class, DEVICE);
	}

	@Override
	public List<BackupActivityHistoryElement> getBackupBatchHistoryElementForWeeklyMail(int cloudId, ReportQueryElement reportQueryElement) {
		// from is the first millisecond of startDate and to is the last millisecond of endDate,
		// both in the system time zone.
		long from = ReportQueries.startOf(LocalDate.parse(reportQueryElement.getStartDate(), ReportQueries.DATE));
		long to = ReportQueries.startOf(LocalDate.parse(reportQueryElement.getEndDate(), ReportQueries.DATE).plusDays(1)) - 1;
		List<BackupActivityHistoryElement> attempts = new ArrayList<>();
		// The query drops attempts starting after to, and the check below drops those ending
		// before from. Any attempt overlapping the range is therefore kept, e.g. one started the
		// day before the range and finished inside it.
		for (Document batch : mongoTemplate.find(query(where("cloudId").is(cloudId).and("deviceName").is(reportQueryElement.getDeviceName())
				.and("userName").is(reportQueryElement.getUserName()).and("batchStartTimestamp").lte(to)), Document.class, BACKUP_BATCH)) {
			// number gives 0 for a missing or non-numeric start.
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
			// A missing code becomes an empty string and a numeric one becomes its decimal text,
			// e.g. 909 becomes "909", the key form the comment maps use.
			attempt.setErrorCode(Objects.toString(batch.get("errorCode"), ""));
			attempt.setComments(comments(attempt.getStatus(), attempt.getErrorCode(), batch.getString("deviceName")));
			attempt.setStartTime(ReportQueries.time(start));
			attempt.setEndTime(ReportQueries.time(end));
			attempt.setStartTimeInMillis(start);
			attempt.setEndTimeInMillis(end);
			attempt.setNoOfFilesBackedup(Objects.toString(batch.get("noOfFilesBackedup"), ""));
			attempt.setNoOfFilesFailed(Objects.toString(batch.get("noOfFilesFailed"), ""));
			// The file total is numeric and 0 when missing, while the two counts above are text
			// and empty when missing.
			attempt.setTotalNumberOfFiles(number(batch, "totalNumberOfFiles"));
			attempts.add(attempt);
		}
		return attempts;
	}

	@Override
	public CloudOverviewElement getCloudOverviewElement(Cloud cloud, String cloudName, String filter) {
		// Covers only BACKUP devices, and gives null when the cloud has none.
		return storageOf(cloud.getCloudId(), "BACKUP");
	}

	@Override
	public CloudOverviewElement getOdbCloudOverviewElement(Cloud cloud, String productType) {
		// Exchange mailboxes are the OUTLOOK devices, counted once under OUTLOOK
		String deviceType = Map.of("ODB", "ONEDRIVE", "OUTLOOK", "OUTLOOK", "Sharepoint", "SHAREPOINT").get(productType);
		// deviceType is null for any key other than those three exact-case ones, e.g. "SharePoint"
		// or "odb", and the result is then null. A null productType throws in the lookup above,
		// since Map.of rejects null keys.
		return deviceType == null ? null : storageOf(cloud.getCloudId(), deviceType);
	}

	@Override
	public void updatePGOverloadLimitAndCloud(int cloudId, String limit, boolean limitReached) {
		// updateFirst changes an existing cloud document only, while the upsert below creates a
		// cloudProperties document holding cloudId and pgOverloadLimit when none exists. The two
		// writes are separate, so one can succeed without the other.
		mongoTemplate.updateFirst(query(where("cloudId").is(cloudId)), Update.update("cloudSizeLimitReached", limitReached), CLOUD);
		mongoTemplate.upsert(query(where("cloudId").is(cloudId)), Update.update("pgOverloadLimit", limit), "cloudProperties");
	}

	@Override
	public void updateUsedPercentage(int cloudId, double usedPercentage) {
		// No document is created when the cloud has none.
		mongoTemplate.updateFirst(query(where("cloudId").is(cloudId)), Update.update("usedPercentage", usedPercentage), CLOUD);
	}

	@Override
	public MSPCloudOverviewElement getMspCloudOverviewElement(Cloud cloud, String cloudName, User delegatedAdmin, HttpServletResponse response) {
		int cloudId = cloud.getCloudId();
		// A null delegatedAdmin throws here.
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
		// Counts users of the policy with both active and backupEnabled true; the allotment's user
		// count is reported beside it unchanged.
		overview.setTotalNoOfActiveUsers(mongoTemplate.count(query(where("cloudId").is(cloudId).and("policyName").is(policyName)
				.and("active").is(true).and("backupEnabled").is(true)), USER));
		List<String> userNames = mongoTemplate.findDistinct(query(where("cloudId").is(cloudId).and("policyName").is(policyName)),
				"userName", USER, String.class);
		// Used storage covers every device of every user of the policy, whatever its type. With no
		// users or no devices the in() lists are empty and the total is 0.
		long usedKb = sizeKb(cloudId, mongoTemplate.findDistinct(query(where("cloudId").is(cloudId).and("userName").in(userNames)),
				"deviceUUID", DEVICE, String.class));
		// 2048 MB gives 2,097,152 KB, shown as "2.00 GB"; with 524,288 KB used, the percent is
		// 25.0.
		long allottedKb = allotted.getStorageSizeInMb() * 1024;
		overview.setTotalStorageAlloted(formatSize(allottedKb));
		// A zero allotment reports 0 percent instead of the Infinity or NaN that the double
		// division would give.
		overview.setTotalStoragePercent(allottedKb > 0 ? usedKb * 100.0 / allottedKb : 0);
		return overview;
	}

	/** The storage of the cloud's devices of one type, or null when it has none. */
	private CloudOverviewElement storageOf(int cloudId, String deviceType) {
		List<String> uuids = mongoTemplate.findDistinct(query(where("cloudId").is(cloudId).and("deviceType").is(deviceType)),
				"deviceUUID", DEVICE, String.class);
		// Returning null rather than "0.00 B" lets callers tell a cloud with no such devices from
		// one whose devices hold nothing.
		if (uuids.isEmpty()) {
			return null;
		}
		CloudOverviewElement overview = new CloudOverviewElement();
		overview.setTotalStorageUtilized(formatSize(sizeKb(cloudId, uuids)));
		return overview;
	}

	/** The latest versions' size (KB) summed over the devices. */
	private long sizeKb(int cloudId, List<String> deviceUUIDs) {
		// Every record of each device is added, so a device with several records counts each one;
		// an empty list sums to 0.
		return mongoTemplate.find(query(where("cloudId").is(cloudId).and("deviceUUID").in(deviceUUIDs)), LatestDeviceBackupInfo.class,
				"latestDeviceBackupInfo").stream().mapToLong(LatestDeviceBackupInfo::getLatestVersionsSize).sum();
	}

	/** A size in KB as "1.09 TB": two decimals, '.' as the decimal point, B to PB. */
	static String formatSize(long kb) {
		// 1536 KB is 1,572,864 B, which two divisions by 1024 bring to 1.50 MB. Multiplying by
		// 1024.0 keeps the arithmetic in double, so a large kb cannot overflow a long.
		double size = kb * 1024.0;
		int unit = 0;
		// The unit bound keeps the index inside SIZE_UNITS. Sizes of 1024 PB and up stay in PB,
		// e.g. "2048.00 PB", and 0 or negative sizes stay in B.
		while (size >= 1024 && unit < SIZE_UNITS.length - 1) {
			size /= 1024;
			unit++;
		}
		return String.format(Locale.ROOT, "%.2f %s", size, SIZE_UNITS[unit]);
	}

	private static long number(Document document, String key) {
		Object value = document.get(key);
		// Strings, nulls and other types give 0, and longValue truncates a fractional number.
		return value instanceof Number ? ((Number) value).longValue() : 0L;
	}

	/**
	 * The comment of a backup attempt from its status and error code, as CloudOverviewTimer's
	 * table gives it: Exchange and OneDrive devices (known by name) get the admin and short
	 * network texts; a PRESCAN_COMMAND_EXECUTION status without another code gives "-".
	 */
	static String comments(String status, String errorCode, String deviceName) {
		// A running attempt, STARTED in any case, gets no comment, before any lookup is made.
		if ("STARTED".equalsIgnoreCase(status)) {
			return "";
		}
		// The name check is case-sensitive, and a null deviceName throws here.
		String comment = deviceName.contains("Microsoft Exchange") || deviceName.contains("Microsoft OneDrive")
				? OFFICE_COMMENTS.get(errorCode) : null;
		if (comment == null) {
			// errorCode must not be null, because the immutable maps throw on a null key; callers
			// pass "" for a missing code, which finds no text.
			comment = COMMENTS.get(errorCode);
		}
		// The status match is exact-case, unlike the STARTED check. Code "0" gives "-" instead of
		// "Successfully Completed", while "1211" keeps its text.
		if ("PRESCAN_COMMAND_EXECUTION".equals(status) && (comment == null || "0".equals(errorCode))) {
			comment = "-";
		}
		// Codes with no text in either map give an empty comment.
		return comment == null ? "" : comment;
	}

	private Criteria devices(Cloud cloud, ReportQueryElement reportQueryElement) {
		// Builds a new Criteria on each call, so callers may add clauses without affecting other
		// queries.
		return ReportQueries.devices(mongoTemplate, cloud.getCloudId(), reportQueryElement.getPolicyNames(), reportQueryElement.getProductType());
	}

	/** The devices the criteria select, by user and name. */
	private List<Device> find(Criteria devices) {
		// Sorted by userName and then deviceName; the collection is the one mapped for Device.
		return mongoTemplate.find(query(devices).with(Sort.by("userName", "deviceName")), Device.class);
	}

	private Criteria batches(Cloud cloud, ReportQueryElement reportQueryElement) {
		return ReportQueries.batches(mongoTemplate, cloud.getCloudId(), reportQueryElement.getPolicyNames(), reportQueryElement.getProductType());
	}

	private DeviceBackupOverView overview(Device device) {
		DeviceBackupOverView overview = mongoTemplate.findOne(
				query(where("cloudId").is(device.getCloudId()).and("deviceUUID").is(device.getDeviceUUID())), DeviceBackupOverView.class);
		// A device without an overview gets a fresh DeviceBackupOverView, so rows take its unset
		// values instead of failing on null.
		return overview == null ? new DeviceBackupOverView() : overview;
	}

	/** Writes the devices not heard from for more than noOfDays days; false when there is none. */
	private boolean writeNotHeardDevices(Cloud cloud, ReportQueryElement reportQueryElement, File file) {
		long cutoff = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(reportQueryElement.getNoOfDays());
		List<Object[]> rows = new ArrayList<>();
		// Devices with no lastConnectedTimestamp never match lt, so they are left out.
		for (Device device : find(devices(cloud, reportQueryElement).and("lastConnectedTimestamp").lt(cutoff))) {
			rows.add(new Object[] { device.getUserName(), device.getDeviceName(), ReportQueries.time(device.getLastConnectedTimestamp()) });
		}
		return !rows.isEmpty() && write(file, new String[] { "User Name", "Device Name", "Last Connected" }, rows);
	}

	/** Writes the audit records the criteria select, oldest first; false when there is none. */
	private boolean writeAuditHistory(Criteria criteria, File file) {
		List<Object[]> rows = new ArrayList<>();
		for (Document record : mongoTemplate.find(query(criteria).with(Sort.by("timestamp")), Document.class, AUDIT_HISTORY)) {
			// Unlike number, this cast expects every selected record to hold a numeric timestamp.
			rows.add(new Object[] { record.getString("actionBy"), record.getString("action"), record.getString("actionOn"),
					record.getString("device"), ReportQueries.time(((Number) record.get("timestamp")).longValue()) });
		}
		return !rows.isEmpty() && write(file, new String[] { "Action By", "Action", "Action On", "Device", "Time" }, rows);
	}

	private String mountPoint(int cloudId) {
		// Every report path starts from this per-cloud value.
		return registry.get(cloudId).getPropertyFileValueParacloudMountPoint();
	}

	private String cloudReportFolder(Cloud cloud) {
		// Ends with the path separator constant, so a file name can be appended directly.
		return mountPoint(cloud.getCloudId()) + "/reports/" + cloud.getCloudName() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
	}

	private File incompleteBackupFile(Cloud cloud) {
		// One fixed file per cloud, shared by the three incomplete-backup reports.
		return new File(mountPoint(cloud.getCloudId()) + "/reports/IncompleteBackupHistory.xlsx");
	}

	/** The name the jobs attach: with the schedule's display name, Name_From_Scheduler_Weekly.xlsx. */
	private static String fileName(String name, ReportQueryElement reportQueryElement) {
		String displayName = reportQueryElement.getDisplayName();
		// A null or empty display name adds nothing, giving e.g. Device_Heartbeat_Report.xlsx.
		return name + (StringUtils.isEmpty(displayName) ? "" : "_From_Scheduler_" + displayName) + ".xlsx";
	}

	/** Writes one sheet: the header row, then a row per record. False when the file could not be written. */
	private static boolean write(File file, String[] header, List<Object[]> rows) {
		// Parent directories are created first because FileOutputStream fails on a missing
		// directory; an existing directory is left as it is. An existing file is overwritten.
		file.getParentFile().mkdirs();
		// Resources close in reverse order, the stream before the workbook, whether or not writing
		// succeeds. Only IOException is caught; other failures propagate.
		try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
			Sheet sheet = workbook.createSheet();
			// The header takes row 0, so record i goes to row i + 1.
			addRow(sheet, 0, header);
			for (int i = 0; i < rows.size(); i++) {
				addRow(sheet, i + 1, rows.get(i));
			}
			workbook.write(out);
			return true;
		} catch (IOException e) {
			logger.error("could not write " + file, e);
			return false;
		}
	}

	private static void addRow(Sheet sheet, int index, Object[] values) {
		Row row = sheet.createRow(index);
		for (int i = 0; i < values.length; i++) {
			if (values[i] instanceof Number) {
				// Numbers become numeric cells via double, so a long beyond 2^53 loses precision;
				// a Long 1536 is stored as 1536.0.
				row.createCell(i).setCellValue(((Number) values[i]).doubleValue());
			} else {
				// null becomes an empty cell text, and every other value uses toString.
				row.createCell(i).setCellValue(values[i] == null ? "" : values[i].toString());
			}
		}
	}
}
