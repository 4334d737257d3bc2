/*
 * Runs each Excel report job against documents stored for cloud 1 and checks the workbooks it
 * mails or writes. Fixtures go in through store, which appends cloudId 1 to every document. A test
 * then either passes a scheduler entry straight to runReportJob through run, or registers it in
 * report_scheduler and fires it once per cloud-2 key through runBehindCloud2. mails drains the
 * captured messages and turns each attachment into its recipient, file name and cell rows, and
 * rows reads those cells from the single sheet with POI's DataFormatter. clean runs after every
 * test and removes the collections, the audit entry, the mount directory's files and any pending
 * mail, so no test sees another's data.
 */
package com.zallavia.pc.timer;

import static com.zallavia.report.service.ReportQueries.startOf;
import static com.zallavia.report.service.ReportQueries.time;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.zallavia.bluvault.ah.service.AuditHistoryService;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.pc.BackEnd;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import jakarta.mail.BodyPart;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;

import org.apache.commons.io.FileUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.bson.Document;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.quartz.JobKey;

/** The eight Excel report jobs, run as the scheduler runs them, and the rules their workbooks rest on. */
class ExcelReportsTest {

	/**
	 * Milliseconds in a day, so DAY / 48 is half an hour and DAY / 24 one hour.
	 */
	private static final long DAY = 86400000L;
	/**
	 * Read once when the class loads, so every test measures against the same instant, and the
	 * expected cells are built from it with time().
	 */
	private static final long NOW = System.currentTimeMillis();
	/** Half an hour after, and before, the first day of a two-day range ending today. */
	private static final long FIRST_DAY = startOf(LocalDate.now().minusDays(2)) + DAY / 48;
	/**
	 * Used for records that each test expects the report to leave out.
	 */
	private static final long DAY_BEFORE = FIRST_DAY - DAY / 24;

	/**
	 * One mail attachment reduced to its first recipient, file name and sheet cells. Record
	 * equality lets the mails of whole runs be compared with a single assertEquals.
	 */
	private record Mail(String to, String file, List<List<String>> rows) {
	}

	@AfterEach
	void clean() throws Exception {
		// report_scheduler is not in this list. runBehindCloud2 removes its own entries in a
		// finally block, and only the audit test stores an entry by name, which the next line
		// removes.
		for (String collection : List.of("user", "device", "backupBatch", "auditHistory", "miniCloud", "miniCloudAccess",
				"deviceBackupOverView", "latestDeviceBackupInfo", "cloudProperties")) {
			BackEnd.mongo().dropCollection(collection);
		}
		BackEnd.mongo().remove(query(where("schedulerName").is("sendAuditHistory")), "report_scheduler");
		// Empties cloud 1's mount point, where report files are written, so the file checks of
		// each test start from an empty directory.
		FileUtils.cleanDirectory(new File(mount()));
		// Draining the captured mails discards any that a failing test left behind.
		BackEnd.takeMails();
	}

	@Test
	void heartbeatReportListsTheDevicesSilentLongerThanItsDays() throws Exception {
		// The first device last connected four days ago, past the three-day threshold. The second
		// connected two days ago, is within it, and must not appear.
		store("device", "{deviceUUID: 'u1', userName: 'ann', deviceName: 'laptop', lastConnectedTimestamp: " + (NOW - 4 * DAY) + "}",
				"{deviceUUID: 'u2', userName: 'bob', deviceName: 'desk', lastConnectedTimestamp: " + (NOW - 2 * DAY) + "}");
		// The two runs differ only in cloud 2: first its heartbeat trigger is switched off, then
		// it is left on with no entry of its own. Both runs must mail exactly cloud 1's report.
		List<List<Mail>> runs = runBehindCloud2("sendDeviceHeartbeatReportTimer", "{noOfDays: 3, displayName: 'Weekly', emailIds: ['a@x.example', 'b@x.example']}",
				"agentLastConnectionReportTrigger", "none");
		List<List<String>> rows = List.of(List.of("User Name", "Device Name", "Last Connected"), List.of("ann", "laptop", time(NOW - 4 * DAY)));
		List<Mail> expected = List.of(new Mail("a@x.example", "Device_Heartbeat_Report_From_Scheduler_Weekly.xlsx", rows),
				new Mail("b@x.example", "Device_Heartbeat_Report_From_Scheduler_Weekly.xlsx", rows));
		// One mail per address in emailIds, in the recipient order that mails() sorts them into.
		assertEquals(List.of(expected, expected), runs);
		// The workbook is mailed, but no copy is left under the mount's reports directory.
		assertFalse(new File(mount() + "/reports/demo/Device_Heartbeat_Report_From_Scheduler_Weekly.xlsx").exists());
	}

	@Test
	void failedBackupReportCoversWholeDaysFromStartToToday() throws Exception {
		// With noOfDays 2 the range starts at midnight two days back. The DAY_BEFORE batch falls
		// before it and the STARTED batch has not failed, so only the FAILED batches at FIRST_DAY
		// and NOW are expected, listed FIRST_DAY first.
		store("backupBatch", batch("FAILED", "0", DAY_BEFORE), batch("FAILED", "909", FIRST_DAY), batch("STARTED", "0", NOW),
				batch("FAILED", "911", NOW));
		List<Mail> expected = List.of(new Mail("a@x.example", "FailedBackupHistory.xlsx", List.of(List.of("User Name", "Device Name", "Start Time", "Error Code"),
				List.of("ann", "laptop", time(FIRST_DAY), "909"), List.of("ann", "laptop", time(NOW), "911"))));
		assertEquals(List.of(expected, expected), runBehindCloud2("sendFailedBackupHistoryReportTimer", "{noOfDays: 2, emailIds: ['a@x.example']}",
				"sendFailedBackupHistory", "none"));
	}

	@Test
	void storageReportOfAReadOnlyAdminHoldsOnlyTheUsersOfTheirPolicies() throws Exception {
		// The read-only admin holds policy P1 through backupPoliciesAdminList. So of the two
		// ordinary users, only the one on P1 belongs in the report that this admin created.
		store("user", "{userName: 'ro', emailId: 'ro@x.example', active: true, readOnlyAdmin: true, backupPoliciesAdminList: {backupPoliciesAdmin: ['P1']}}",
				"{userName: 'ann', policyName: 'P1'}", "{userName: 'bob', policyName: 'P2'}");
		store("device", "{deviceUUID: 'u1', userName: 'ann', deviceName: 'laptop'}", "{deviceUUID: 'u2', userName: 'bob', deviceName: 'desk'}");
		store("deviceBackupOverView", "{deviceUUID: 'u1', totalBkpSize: 2048, compressedBkpSize: 1024}", "{deviceUUID: 'u2', totalBkpSize: 10}");
		// The expected row keeps totalBkpSize as stored (2048). The compressed size is absent
		// because hideCompressedSize is set. The two latestDeviceBackupInfo rows of u1 add up to
		// 100 + 50 = 150 in the column that showLatestBkpInfo brings in.
		store("latestDeviceBackupInfo", "{deviceUUID: 'u1', latestVersionsSize: 100}", "{deviceUUID: 'u1', latestVersionsSize: 50}");
		store("cloudProperties", "{showLatestBkpInfo: true, hideCompressedSize: true}");
		List<Mail> expected = List.of(new Mail("ro@x.example", "Storage_Utilization_Report_From_Scheduler_Daily.xlsx",
				List.of(List.of("User Name", "Device Name", "Backup Size (KB)", "Latest Versions Size (KB)"), List.of("ann", "laptop", "2048", "150"))));
		assertEquals(List.of(expected, expected), runBehindCloud2("sendStorageUtilizationReportTimer",
				"{displayName: 'Daily', createdBy: 'ro', emailIds: ['ro@x.example']}", "sendStorageUtilizationReport", "none"));
	}

	@Test
	void auditReportHoldsTheNamedUsersRecordsOfItsDaysAndGoesToActiveAdmins() throws Exception {
		// The audit job's days and user list come from this entry. Both names of the
		// comma-and-space list appear in the expected rows.
		store("report_scheduler", "{schedulerName: 'sendAuditHistory', noOfDays: 2, username: 'ann, bob'}");
		// Only the active admin is expected to receive the report; the inactive admin gets no
		// mail.
		store("user", "{userName: 'adm', emailId: 'adm@x.example', admin: true, active: true}",
				"{userName: 'gone', emailId: 'gone@x.example', admin: true, active: false}");
		AuditHistoryService audit = BackEnd.context().getBean(AuditHistoryService.class);
		// Of the four records, the one at DAY_BEFORE is outside the two days and the fourth user
		// is not named. That leaves two rows, expected with the FIRST_DAY record before the one at
		// NOW.
		audit.saveStatisticToDatabase(1, "demo", "logged in", "ann", "", "Portal", NOW, 1);
		audit.saveStatisticToDatabase(1, "demo", "changed policy", "bob", "P1", "Portal", FIRST_DAY, 2);
		audit.saveStatisticToDatabase(1, "demo", "logged in", "ann", "", "Portal", DAY_BEFORE, 1);
		audit.saveStatisticToDatabase(1, "demo", "logged in", "carol", "", "Portal", NOW, 1);
		// A single run behind the audit key, so the expected value is one run holding one mail.
		assertEquals(List.of(List.of(new Mail("adm@x.example", "Audit_OverviewStatus.xlsx", List.of(List.of("Action By", "Action", "Action On", "Device", "Time"),
				List.of("bob", "changed policy", "P1", "Portal", time(FIRST_DAY)), List.of("ann", "logged in", "", "Portal", time(NOW)))))),
				runBehindCloud2("sendAuditHistoryReportTriggeredOn", "{}", "sendAuditHistoryReport"));
	}

	@Test
	void productOverviewCountsTheBackupProduct() throws Exception {
		// Only active users count: of the two backup-enabled users one is inactive, giving Active
		// Users 1.
		store("user", "{userName: 'ann', active: true, backupEnabled: true}", "{userName: 'bob', active: false, backupEnabled: true}");
		store("device", "{deviceUUID: 'u1', userName: 'ann', deviceType: 'BACKUP'}", "{deviceUUID: 'u2', userName: 'ann', deviceType: 'ONEDRIVE'}");
		// The ONEDRIVE device and its batch are not counted for the Backup product, and the batch
		// ten days old is outside noOfDays 7. That leaves 1 device and 1 backup.
		store("backupBatch", batch("FAILED", "0", NOW), batch("FAILED", "0", NOW - 10 * DAY),
				"{deviceUUID: 'u2', batchStartTimestamp: " + NOW + "}");
		List<Mail> expected = List.of(new Mail("a@x.example", "Product_OverviewStatus.xlsx",
				List.of(List.of("Product", "Active Users", "Devices", "Backups"), List.of("Backup", "1", "1", "1"))));
		assertEquals(List.of(expected, expected), runBehindCloud2("sendProductOverviewReportTimer", "{noOfDays: 7, emailIds: ['a@x.example']}",
				"sendProductOverviewReportTimer", "none"));
	}

	@Test
	void incompleteBackupReportListsTheBatchesOfItsReasonInSevenDays() throws Exception {
		// The 912 batch is eight days old and is dropped even though noOfDays is 30. Of the two
		// recent STARTED batches, only error code 909 is expected for reason 'interrupted'.
		store("backupBatch", batch("STARTED", "909", NOW - DAY), batch("STARTED", "1992", NOW - DAY), batch("STARTED", "912", NOW - 8 * DAY));
		// Run once, behind the incomplete-report key alone.
		assertEquals(List.of(List.of(new Mail("a@x.example", "IncompleteBackupHistory.xlsx", List.of(List.of("User Name", "Device Name", "Start Time", "Status", "Error Code"),
				List.of("ann", "laptop", time(NOW - DAY), "STARTED", "909"))))), runBehindCloud2("sendIncompleteBackupHistoryReportTimer",
				"{reason: 'interrupted', noOfDays: 30, emailIds: ['a@x.example']}", "sendIncompleteBackupHistoryReportTimer"));
	}

	@Test
	void incompleteBackupReasonsForDevicesAndUsersAndTheEmptyFile() throws Exception {
		// The users differ in name case, active flag and backupEnabled. For 'usersWithoutAgent'
		// only the two active, backup-enabled users without a BACKUP device are expected, each
		// with '-' as its device.
		store("user", "{userName: 'ann', active: true, backupEnabled: true}", "{userName: 'Bob', active: true, backupEnabled: true}",
				"{userName: 'cid', active: true, backupEnabled: true}", "{userName: 'dan', active: false, backupEnabled: true}",
				"{userName: 'eve', active: true}");
		// For 'NotHeardDevices' only the BACKUP device silent for eight days is expected. The one
		// silent for six days and the ONEDRIVE device are not.
		store("device", "{deviceUUID: 'u1', userName: 'ann', deviceName: 'laptop', deviceType: 'BACKUP', lastConnectedTimestamp: " + (NOW - 8 * DAY) + "}",
				"{deviceUUID: 'u2', userName: 'ann', deviceName: 'desk', deviceType: 'BACKUP', lastConnectedTimestamp: " + (NOW - 6 * DAY) + "}",
				"{deviceUUID: 'u3', userName: 'cid', deviceName: 'drive', deviceType: 'ONEDRIVE', lastConnectedTimestamp: " + NOW + "}");
		// run passes the entry straight to runReportJob without storing it, so each reason below
		// is a separate run with its own mail.
		run("sendIncompleteBackupHistoryReportTimer", "{reason: 'NotHeardDevices', emailIds: ['a@x.example']}");
		assertEquals(List.of(List.of("User Name", "Device Name", "Last Connected"), List.of("ann", "laptop", time(NOW - 8 * DAY))), mails().get(0).rows());
		run("sendIncompleteBackupHistoryReportTimer", "{reason: 'usersWithoutAgent', emailIds: ['a@x.example']}");
		assertEquals(List.of(List.of("User Name", "Device Name"), List.of("Bob", "-"), List.of("cid", "-")), mails().get(0).rows());
		run("sendIncompleteBackupHistoryReportTimer", "{reason: 'PAUSED', emailIds: ['a@x.example']}");
		// Reason 'PAUSED' matches no stored data. The mail still carries an attachment of no
		// bytes, which rows() turns into an empty list.
		assertEquals(List.of(new Mail("a@x.example", "IncompleteBackupHistory.xlsx", List.of())), mails());
	}

	@Test
	void miniCloudReportGoesToItsUsersAndRecipientsForEachActiveMiniCloud() throws Exception {
		// Only the mini cloud without mcDisableDate is expected to report: its access user and the
		// scheduler's emailIds each get a mail, while the disabled one and its user get none.
		store("miniCloud", "{miniCloudName: '_mc_sales'}", "{miniCloudName: 'old', mcDisableDate: '01-Jan-2020'}");
		store("miniCloudAccess", "{miniCloudName: '_mc_sales', userName: 'ann'}", "{miniCloudName: 'old', userName: 'bob'}");
		store("user", "{userName: 'ann', emailId: 'ann@x.example'}", "{userName: 'bob', emailId: 'bob@x.example'}");
		AuditHistoryService audit = BackEnd.context().getBean(AuditHistoryService.class);
		audit.saveStatisticToDatabase(1, "demo", "uploaded", "ann", "a.txt", "sales", NOW, 1);
		audit.saveStatisticToDatabase(1, "demo", "uploaded", "bob", "b.txt", "old", NOW, 1);
		List<List<Mail>> runs = runBehindCloud2("sendMinicloudReportTimer", "{noOfDays: 7, displayName: 'Weekly', emailIds: ['boss@x.example']}",
				"sendMinicloudReportTimer");
		List<List<String>> rows = List.of(List.of("Action By", "Action", "Action On", "Device", "Time"), List.of("ann", "uploaded", "a.txt", "sales", time(NOW)));
		// Two mails with the same rows, in the order sorted by recipient.
		assertEquals(List.of(List.of(new Mail("ann@x.example", "MC_sales_AuditHistory_From_Scheduler_Weekly.xlsx", rows),
				new Mail("boss@x.example", "MC_sales_AuditHistory_From_Scheduler_Weekly.xlsx", rows))), runs);
	}

	@Test
	void backupOverviewWorkbookHoldsEachDeviceWithItsOverview() throws Exception {
		store("device", "{deviceUUID: 'u1', userName: 'ann', deviceName: 'laptop', deviceType: 'BACKUP'}");
		store("deviceBackupOverView", "{deviceUUID: 'u1', lastBkpStatus: 'Completed', lastBkpStartTime: '06/01/2026 10:00:00', lastSuccessfulBkp: '06/01/2026 10:30:00'}");
		// The overview job is run as a static job rather than through report_scheduler, with cloud
		// 2's backupOverviewExcelTrigger switched off. Its workbook is read from disk instead of
		// from a mail.
		assertNull(BackEnd.behindDisabledCloud("backupOverviewExcelTrigger", () -> BackEnd.runStaticJob(BackupOverviewCreateExcelTimer.class)));
		// The status and time cells are expected exactly as the strings stored in
		// deviceBackupOverView.
		assertEquals(List.of(List.of("User Name", "Device Name", "Device Type", "Last Backup Status", "Last Backup Start", "Last Successful Backup"),
				List.of("ann", "laptop", "BACKUP", "Completed", "06/01/2026 10:00:00", "06/01/2026 10:30:00")),
				rows(FileUtils.readFileToByteArray(new File(mount() + "/bkpOverview/demo/Backup_OverviewStatus.xlsx"))));
	}

	/**
	 * Builds a backupBatch document for device u1 of one fixed user, with the error code as a
	 * string and the start time in epoch milliseconds.
	 */
	private static String batch(String status, String errorCode, long start) {
		return "{deviceUUID: 'u1', userName: 'ann', deviceName: 'laptop', status: '" + status + "', errorCode: '" + errorCode
				+ "', batchStartTimestamp: " + start + "}";
	}

	/**
	 * Every document gets cloudId 1, the cloud whose mount and mails the tests read.
	 */
	private static void store(String collection, String... documents) {
		for (String json : documents) {
			BackEnd.mongo().insert(Document.parse(json).append("cloudId", 1), collection);
		}
	}

	private static void run(String schedulerName, String entry) throws Exception {
		// The null result is asserted on every run, as in the other run helpers.
		assertNull(BackEnd.runReportJob(Document.parse(entry).append("schedulerName", schedulerName)));
	}

	/**
	 * Stores the entry as BackEnd.runReportJob does, then runs its job once behind each cloud 2 of
	 * BackEnd.behindDisabledCloud (the job of that key switched off there; "none", a key no job
	 * checks, leaves it on for a cloud without the entry); returns the mails of each run.
	 */
	private static List<List<Mail>> runBehindCloud2(String schedulerName, String entry, String... cloud2Keys) throws Exception {
		// The entry holds what a scheduled report needs: the cron under the key cronExprestion,
		// set to BackEnd.NEVER, and a creation time.
		Document document = Document.parse(entry).append("schedulerName", schedulerName).append("cloudId", 1)
				.append("cronExprestion", BackEnd.NEVER).append("createdTimestamp", System.currentTimeMillis());
		BackEnd.mongo().insert(document, "report_scheduler");
		// The job for this entry is keyed by the hex form of the ObjectId that insert gave the
		// document.
		JobKey key = new JobKey(document.getObjectId("_id").toHexString());
		List<List<Mail>> runs = new ArrayList<>();
		try {
			// The runs below start only after awaitJob returns for this key.
			BackEnd.awaitJob(key, true);
			for (String cloud2Key : cloud2Keys) {
				// The key is the assertion message, so a failure names the cloud-2 setting it
				// occurred under. mails() drains the mails after each run, so each list holds that
				// run's mails alone.
				assertNull(BackEnd.behindDisabledCloud(cloud2Key, () -> BackEnd.run(key)), cloud2Key);
				runs.add(mails());
			}
		} finally {
			// Removed even when a run fails, so no later test finds this entry still registered.
			BackEnd.mongo().remove(query(where("_id").is(document.get("_id"))), "report_scheduler");
		}
		return runs;
	}

	private static String mount() {
		// The mount point from cloud 1's configuration, under which the jobs' report files are
		// looked for.
		return BackEnd.context().getBean(CloudConfigRegistry.class).get(1).getPropertyFileValueParacloudMountPoint();
	}

	/** Each mail's recipient, attachment name and workbook rows, by recipient; each mail names the cloud. */
	private static List<Mail> mails() throws Exception {
		List<Mail> mails = new ArrayList<>();
		for (MimeMessage message : BackEnd.takeMails()) {
			Multipart parts = (Multipart) message.getContent();
			// The first body part is itself multipart, and its first part is the text. The check
			// ties every mail to the cloud whose name in these tests is demo.
			String text = (String) ((Multipart) parts.getBodyPart(0).getContent()).getBodyPart(0).getContent();
			assertTrue(text.contains(" of cloud demo "), text);
			for (int i = 0; i < parts.getCount(); i++) {
				BodyPart part = parts.getBodyPart(i);
				// Only parts marked as attachments become Mail entries, one per attachment.
				if (Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition())) {
					// Only the first recipient is read, so each expected mail stands for one
					// addressee.
					mails.add(new Mail(message.getAllRecipients()[0].toString(), part.getFileName(), rows(part.getInputStream().readAllBytes())));
				}
			}
		}
		// Sorting by recipient makes the comparison independent of the order in which mails were
		// sent.
		mails.sort(Comparator.comparing(Mail::to));
		return mails;
	}

	/** The cells of the workbook's one sheet as text, a list per row; none for an empty file. */
	private static List<List<String>> rows(byte[] workbook) throws Exception {
		List<List<String>> rows = new ArrayList<>();
		// An attachment with no bytes is taken as an empty report and is not handed to
		// XSSFWorkbook.
		if (workbook.length == 0) {
			return rows;
		}
		try (XSSFWorkbook book = new XSSFWorkbook(new ByteArrayInputStream(workbook))) {
			// Every report workbook is expected to have exactly one sheet.
			assertEquals(1, book.getNumberOfSheets());
			for (Row row : book.getSheetAt(0)) {
				List<String> cells = new ArrayList<>();
				for (Cell cell : row) {
					// DataFormatter renders a cell as Excel displays it, so a numeric 2048
					// compares equal to "2048". Iterating a Row yields only cells that exist, so
					// an empty string appears only where a cell was written.
					cells.add(new DataFormatter().formatCellValue(cell));
				}
				rows.add(cells);
			}
		}
		return rows;
	}
}
