package com.zallavia.report.service;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.zallavia.helper.constant.GeneralHelperConstant;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.element.BackupActivityHistoryElement;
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
import java.util.Map;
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

public class ReportServiceImpl implements ReportService {

	private static final String REPORT_SCHEDULER = "report_scheduler";

	private static final Logger logger = LogManager.getLogger(ReportServiceImpl.class);

	private static final String AUDIT_HISTORY = "auditHistory";

	@Autowired
	private MongoTemplate mongoTemplate;

	@Autowired
	private CloudConfigRegistry registry;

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
		LocalDate end = LocalDate.parse(endDate, ReportQueries.DATE);
		String startDate = end.minusDays(Long.parseLong(noOfDays)).format(ReportQueries.DATE);
		Criteria criteria = ReportQueries.between(where("cloudId").is(cloudId).and("actionBy").in(userNames), "timestamp", startDate, endDate);
		return writeAuditHistory(criteria, new File(mountPoint(cloudId) + "/reports/Audit_OverviewStatus.xlsx"));
	}

	@Override
	public void createExcelForDailyBkpOverview(Cloud cloud, ReportQueryElement reportQueryElement, boolean showLatestBkpInfo, boolean hideCompressedSize) {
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
			List<Object> row = new ArrayList<>(Arrays.asList(device.getUserName(), device.getDeviceName(), overview.getTotalBkpSize()));
			if (!hideCompressedSize) {
				row.add(overview.getCompressedBkpSize());
			}
			if (showLatestBkpInfo) {
				row.add(mongoTemplate.find(query(where("cloudId").is(cloud.getCloudId()).and("deviceUUID").is(device.getDeviceUUID())),
						LatestDeviceBackupInfo.class).stream().mapToLong(LatestDeviceBackupInfo::getLatestVersionsSize).sum());
			}
			rows.add(row.toArray());
		}
		write(new File(mountPoint(cloud.getCloudId()) + "/bkpOverview/" + fileName("Storage_Utilization_Report", reportQueryElement)),
				header.toArray(new String[0]), rows);
	}

	@Override
	public void createExcelForProductOverview(Cloud cloud, ReportQueryElement reportQueryElement, productOverviewElement productOverviewElement) {
		List<Object[]> rows = new ArrayList<>();
		for (productOverviewElement.ProductCount count : productOverviewElement.getProducts()) {
			rows.add(new Object[] { count.getProduct(), count.getUsers(), count.getDevices(), count.getBackups() });
		}
		write(new File(mountPoint(cloud.getCloudId()) + "/bkpOverview/Product_OverviewStatus.xlsx"),
				new String[] { "Product", "Active Users", "Devices", "Backups" }, rows);
	}

	@Override
	public boolean generateReportForAgentLastServerConection(Cloud cloud, ReportQueryElement reportQueryElement, HttpServletResponse response) {
		return writeNotHeardDevices(cloud, reportQueryElement,
				new File(cloudReportFolder(cloud) + fileName("Device_Heartbeat_Report", reportQueryElement)));
	}

	@Override
	public void createFailedNotificationHistoryElement(Cloud cloud, ReportQueryElement reportQueryElement, HttpServletResponse response) {
		Criteria criteria = batches(cloud, reportQueryElement).and("status").is(BackupBatch.STATUS.FAILED.toString());
		ReportQueries.between(criteria, "batchStartTimestamp", reportQueryElement.getStartDate(), reportQueryElement.getEndDate());
		List<Object[]> rows = new ArrayList<>();
		for (BackupBatch batch : mongoTemplate.find(query(criteria).with(Sort.by("batchStartTimestamp")), BackupBatch.class)) {
			rows.add(new Object[] { batch.getUserName(), batch.getDeviceName(), ReportQueries.time(batch.getBatchStartTimestamp()),
					batch.getErrorCode() });
		}
		write(new File(cloudReportFolder(cloud) + fileName("FailedBackupHistory", reportQueryElement)),
				new String[] { "User Name", "Device Name", "Start Time", "Error Code" }, rows);
	}

	@Override
	public boolean generateReportForAgentLastServerConectionInComplete(Cloud cloud, ReportQueryElement reportQueryElement) {
		return writeNotHeardDevices(cloud, reportQueryElement, incompleteBackupFile(cloud));
	}

	@Override
	public boolean generateReportForUserWitoutAgentInComplete(Cloud cloud, List<DevicePolicyDetailsElement> devices, ReportQueryElement reportQueryElement) {
		List<Object[]> rows = new ArrayList<>();
		for (DevicePolicyDetailsElement device : devices) {
			rows.add(new Object[] { device.getUserName(), device.getDeviceName() });
		}
		return !rows.isEmpty() && write(incompleteBackupFile(cloud), new String[] { "User Name", "Device Name" }, rows);
	}

	@Override
	public boolean createExcelIncompleteBkpHistory(Cloud cloud, List<BackupActivityHistoryElement> batches, ReportQueryElement reportQueryElement, HttpServletResponse response) {
		List<Object[]> rows = new ArrayList<>();
		for (BackupActivityHistoryElement batch : batches) {
			rows.add(new Object[] { batch.getUserName(), batch.getDeviceName(), batch.getStartTime(), batch.getStatus(), batch.getErrorCode() });
		}
		return !rows.isEmpty() && write(incompleteBackupFile(cloud),
				new String[] { "User Name", "Device Name", "Start Time", "Status", "Error Code" }, rows);
	}

	@Override
	public void CreateEmptyFile(File file) {
		try {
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
		write(new File(mountPoint(cloud.getCloudId()) + "/bkpOverview/" + cloud.getCloudName() + "/Backup_OverviewStatus.xlsx"),
				new String[] { "User Name", "Device Name", "Device Type", "Last Backup Status", "Last Backup Start", "Last Successful Backup" },
				rows);
	}

	@Override
	public boolean createAuditHistoryExcel(int cloudId, List<String> miniClouds, String startDate, String endDate, String fileName, boolean fromScheduler, Cloud cloud, HttpServletResponse response) {
		Criteria criteria = ReportQueries.between(where("cloudId").is(cloudId).and("device").in(miniClouds), "timestamp", startDate, endDate);
		return writeAuditHistory(criteria, new File(cloudReportFolder(cloud) + fileName));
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

	private Criteria devices(Cloud cloud, ReportQueryElement reportQueryElement) {
		return ReportQueries.devices(mongoTemplate, cloud.getCloudId(), reportQueryElement.getPolicyNames(), reportQueryElement.getProductType());
	}

	/** The devices the criteria select, by user and name. */
	private List<Device> find(Criteria devices) {
		return mongoTemplate.find(query(devices).with(Sort.by("userName", "deviceName")), Device.class);
	}

	private Criteria batches(Cloud cloud, ReportQueryElement reportQueryElement) {
		return ReportQueries.batches(mongoTemplate, cloud.getCloudId(), reportQueryElement.getPolicyNames(), reportQueryElement.getProductType());
	}

	private DeviceBackupOverView overview(Device device) {
		DeviceBackupOverView overview = mongoTemplate.findOne(
				query(where("cloudId").is(device.getCloudId()).and("deviceUUID").is(device.getDeviceUUID())), DeviceBackupOverView.class);
		return overview == null ? new DeviceBackupOverView() : overview;
	}

	/** Writes the devices not heard from for more than noOfDays days; false when there is none. */
	private boolean writeNotHeardDevices(Cloud cloud, ReportQueryElement reportQueryElement, File file) {
		long cutoff = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(reportQueryElement.getNoOfDays());
		List<Object[]> rows = new ArrayList<>();
		for (Device device : find(devices(cloud, reportQueryElement).and("lastConnectedTimestamp").lt(cutoff))) {
			rows.add(new Object[] { device.getUserName(), device.getDeviceName(), ReportQueries.time(device.getLastConnectedTimestamp()) });
		}
		return !rows.isEmpty() && write(file, new String[] { "User Name", "Device Name", "Last Connected" }, rows);
	}

	/** Writes the audit records the criteria select, oldest first; false when there is none. */
	private boolean writeAuditHistory(Criteria criteria, File file) {
		List<Object[]> rows = new ArrayList<>();
		for (Document record : mongoTemplate.find(query(criteria).with(Sort.by("timestamp")), Document.class, AUDIT_HISTORY)) {
			rows.add(new Object[] { record.getString("actionBy"), record.getString("action"), record.getString("actionOn"),
					record.getString("device"), ReportQueries.time(((Number) record.get("timestamp")).longValue()) });
		}
		return !rows.isEmpty() && write(file, new String[] { "Action By", "Action", "Action On", "Device", "Time" }, rows);
	}

	private String mountPoint(int cloudId) {
		return registry.get(cloudId).getPropertyFileValueParacloudMountPoint();
	}

	private String cloudReportFolder(Cloud cloud) {
		return mountPoint(cloud.getCloudId()) + "/reports/" + cloud.getCloudName() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
	}

	private File incompleteBackupFile(Cloud cloud) {
		return new File(mountPoint(cloud.getCloudId()) + "/reports/IncompleteBackupHistory.xlsx");
	}

	/** The name the jobs attach: with the schedule's display name, Name_From_Scheduler_Weekly.xlsx. */
	private static String fileName(String name, ReportQueryElement reportQueryElement) {
		String displayName = reportQueryElement.getDisplayName();
		return name + (StringUtils.isEmpty(displayName) ? "" : "_From_Scheduler_" + displayName) + ".xlsx";
	}

	/** Writes one sheet: the header row, then a row per record. False when the file could not be written. */
	private static boolean write(File file, String[] header, List<Object[]> rows) {
		file.getParentFile().mkdirs();
		try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
			Sheet sheet = workbook.createSheet();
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
				row.createCell(i).setCellValue(((Number) values[i]).doubleValue());
			} else {
				row.createCell(i).setCellValue(values[i] == null ? "" : values[i].toString());
			}
		}
	}
}
