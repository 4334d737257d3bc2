/*
 * Tests the scheduled report jobs end to end: before all tests one report_scheduler entry per case
 * is inserted and every entry's job is awaited, then each test fires an entry's job with
 * BackEnd.run and inspects the mails it sent, the key/value rows of the Excel attachment and the
 * last request the report API received. Most tests wrap a run in BackEnd.behindDisabledCloud with
 * a job-specific key and expect mails for cloud 1 all the same. After each test the token settings
 * collections are dropped and leftover mails taken, so the tests do not depend on their order; the
 * entries are removed after all tests.
 */
package com.zallavia.pc.timer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.fasterxml.jackson.databind.JsonNode;
import com.zallavia.pc.BackEnd;
import com.zallavia.paracloud.constant.ParaMailHelperConstant;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jakarta.mail.Address;
import jakarta.mail.BodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.quartz.JobKey;

/** The five report jobs that ask the portal's report API for a report and mail it. */
class PortalReportsTest {

	/**
	 * Format of the startDate and endDate rows, used by daysAgo to build the expected values.
	 */
	private static final DateTimeFormatter MDY = DateTimeFormatter.ofPattern("MM/dd/yyyy");
	private static final String ANN = "ann@demo.example";
	private static final String BOB = "bob@demo.example";
	/**
	 * Entry fragment with both recipients; check sorts the addresses it finds, so the expected
	 * ANN, BOB order must also be the sorted order.
	 */
	private static final String BOTH = "emailIds: ['" + ANN + "', '" + BOB + "']";
	/** The report_scheduler entries of the tests, all scheduled at once (a poll takes up to 15 s). */
	private static final Map<String, Document> ENTRIES = new LinkedHashMap<>();

	/**
	 * Every entry is inserted before any job is awaited, so the polls that pick them up overlap
	 * instead of adding up; each job is keyed by the hex string of its entry's _id.
	 */
	@BeforeAll
	static void schedule() throws Exception {
		// displayName ends up in the mail subject and in the attachment's file name, and noOfDays
		// sets the date range or day count the job requests.
		entry("history", "sendBackupHistoryReportTimer", "{displayName: 'Weekly', noOfDays: 7, " + BOTH + "}");
		entry("restore", "sendRestoreHistoryReportTimer", "{noOfDays: 3, " + BOTH + "}");
		entry("scorecard", "sendBkpSummeryReportTimer", "{displayName: 'Monthly', noOfDays: 30, " + BOTH + "}");
		entry("assets", "sendSystemwithoutBkpReportTimer", "{displayName: 'Nightly', systemsProtected: true, " + BOTH + "}");
		entry("overview", "sendBackupOverviewReportTimer", "{productType: 'ODB', " + BOTH + "}");
		// The plain entries have no displayName and only ANN, so each of their runs sends exactly
		// one mail; noOfDays 0 gives empty dates.
		entry("plainHistory", "sendBackupHistoryReportTimer", "{noOfDays: 0, emailIds: ['" + ANN + "']}");
		entry("plainAssets", "sendSystemwithoutBkpReportTimer", "{emailIds: ['" + ANN + "']}");
		// oneDayScorecard has a day count, unlike noDaysScorecard, which lets the token test reach
		// the scorecard request.
		entry("oneDayScorecard", "sendBkpSummeryReportTimer", "{noOfDays: 1, emailIds: ['" + ANN + "']}");
		entry("noDaysScorecard", "sendBkpSummeryReportTimer", "{noOfDays: 0, emailIds: ['" + ANN + "']}");
		for (Document entry : ENTRIES.values()) {
			BackEnd.awaitJob(new JobKey(entry.getObjectId("_id").toHexString()), true);
		}
	}

	/**
	 * Adds the job name, cloud 1, the BackEnd.NEVER cron expression and the creation time, so the
	 * tests fire the jobs themselves; insert sets the _id on this same Document, which key and the
	 * awaits read later.
	 */
	private static void entry(String name, String schedulerName, String json) {
		Document entry = Document.parse(json).append("schedulerName", schedulerName).append("cloudId", 1)
				.append("cronExprestion", BackEnd.NEVER).append("createdTimestamp", System.currentTimeMillis());
		BackEnd.mongo().insert(entry, "report_scheduler");
		ENTRIES.put(name, entry);
	}

	@AfterAll
	static void unschedule() {
		// Each entry is removed by the _id that insert gave it.
		ENTRIES.values().forEach(entry -> BackEnd.mongo().remove(query(where("_id").is(entry.get("_id"))), "report_scheduler"));
	}

	/**
	 * The settings collections exist only while the token test runs; dropping them keeps later
	 * runs without the token, and takeMails drains any mail a test left unread.
	 */
	@AfterEach
	void cleanUp() throws Exception {
		BackEnd.mongo().dropCollection("cloudProperties");
		BackEnd.mongo().dropCollection("apiGateWayProperties");
		BackEnd.takeMails();
	}

	@Test
	void backupHistory() throws Exception {
		// noOfDays 7 gives a startDate seven days before today and an endDate of today; "Weekly"
		// appears in the subject and, after _From_Scheduler_, in the file name.
		Map<String, String> rows = check(BackEnd.behindDisabledCloud("sendBackupHistory", () -> run("history")),
				"Backup history report Weekly", "demo/BackupHistory_From_Scheduler_Weekly.xlsx", ANN, BOB);
		assertEquals("BACKUP_HISTORY", rows.get("report"));
		assertEquals("GENERATE_EXCEL", rows.get("operationType"));
		assertEquals(daysAgo(7), rows.get("startDate"));
		assertEquals(daysAgo(0), rows.get("endDate"));
	}

	@Test
	void restoreHistory() throws Exception {
		Map<String, String> rows = check(BackEnd.behindDisabledCloud("sendRestoreHistoryReport", () -> run("restore")),
				"Restore history report", "demo/RestoreHistory.xlsx", ANN, BOB);
		// A cloud without the entry ("none" is a key no job checks) is skipped too.
		assertEquals(2, BackEnd.behindDisabledCloud("none", () -> run("restore")).size());
		// noOfDays 3 without a displayName: the range is three days back to today and the subject
		// and file name carry no suffix.
		assertEquals("RESTORE_HISTORY", rows.get("report"));
		assertEquals(daysAgo(3), rows.get("startDate"));
		assertEquals(daysAgo(0), rows.get("endDate"));
	}

	@Test
	void dataProtectionScorecard() throws Exception {
		// The scorecard request carries its day count as the row "30" instead of a date range.
		Map<String, String> rows = check(BackEnd.behindDisabledCloud("sendBackupSummeryReport", () -> run("scorecard")),
				"Data protection scorecard Monthly", "demo/DataProtectionScorecard_From_Scheduler_Monthly.xlsx", ANN, BOB);
		assertEquals(2, BackEnd.behindDisabledCloud("none", () -> run("scorecard")).size());
		assertEquals("DATA_PROTECTION_SCORECARD", rows.get("report"));
		assertEquals("BACKUP", rows.get("productType"));
		assertEquals("30", rows.get("noOfDays"));
	}

	@Test
	void assetsNotProtected() throws Exception {
		// This report name has no demo/ folder, so check looks for the file directly under the
		// reports folder; systemsProtected true becomes systemBased "true".
		Map<String, String> rows = check(BackEnd.behindDisabledCloud("noBackupReportTrigger", () -> run("assets")),
				"Assets not protected Nightly", "Systems_Without_Backup_From_Scheduler_Nightly.xlsx", ANN, BOB);
		assertEquals("ASSETS_NOT_PROTECTED", rows.get("report"));
		assertEquals("true", rows.get("systemBased"));
	}

	@Test
	void backupOverview() throws Exception {
		// The mails are kept so that the raw MIME of the first one can be searched after check.
		List<MimeMessage> mails = BackEnd.behindDisabledCloud("sendBakcupOverviewReport", () -> run("overview"));
		Map<String, String> rows = check(mails, "Backup overview report", "demo/Backup_OverviewStatus.xlsx", ANN, BOB);
		assertEquals("BACKUP_OVERVIEW", rows.get("report"));
		assertEquals("ODB", rows.get("productType"));
		assertEquals(2, BackEnd.behindDisabledCloud("none", () -> run("overview")).size());
		// Writing the whole message out lets the test find the portal link wherever the body
		// places it.
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		mails.get(0).writeTo(raw);
		assertTrue(raw.toString().contains(ParaMailHelperConstant.getPropertyFileValueParacloudUrl() + "/portal/report/incompleteBackup/backup"));
	}

	@Test
	void theTokenHeaderIsSentOnlyWhenTheCloudValidatesTokens() throws Exception {
		// Jackson's path gives a missing node for an absent key, whose isNull is false, so this
		// passes only when the recorded request holds azuretToken as an explicit null.
		run("plainHistory");
		assertTrue(lastRequest().path("azuretToken").isNull());

		// validateAuthToken turns on the token for cloud 1, and the gateway properties give the
		// client credentials it is requested with.
		BackEnd.mongo().insert(Document.parse("{cloudId: 1, validateAuthToken: true}"), "cloudProperties");
		BackEnd.mongo().insert(Document.parse("{cloudId: 1, clientId: 'demo-client', clientSecret: 'demo-secret', scope: 'api://portal/.default', "
				+ "tenantId: '11111111-2222-3333-4444-555555555555'}"), "apiGateWayProperties");
		// The other three jobs read the settings as this one does; SendNoBackupReport reads them through the DAOs.
		// A cloud listed first without the entry ("none" is a key no job checks) is skipped.
		for (String job : List.of("plainHistory", "plainAssets")) {
			// One mail is expected because these entries mail only ANN, and the disabled "none"
			// cloud adds no mail of its own.
			assertEquals(1, BackEnd.behindDisabledCloud("none", () -> run(job)).size(), job);
			assertFalse(lastRequest().path("azuretToken").isNull(), job);
		}

		// No token (unknown client): the request goes out without the header and the portal refuses it;
		// the job only skips that cloud.
		BackEnd.mongo().dropCollection("apiGateWayProperties");
		// The collection is dropped first so that only this unknown client is left to be found.
		BackEnd.mongo().insert(Document.parse("{cloudId: 1, clientId: 'unknown', clientSecret: 'x', scope: 's', tenantId: 't'}"), "apiGateWayProperties");
		for (String job : List.of("oneDayScorecard", "plainHistory", "plainAssets", "overview")) {
			// No mail for any of the four jobs, since the refused request yields no report;
			// oneDayScorecard is used because noDaysScorecard sends no request at all.
			assertEquals(0, run(job).size(), job);
			assertTrue(lastRequest().path("azuretToken").isNull(), job);
		}
	}

	@Test
	void theDateRangeComesFromNoOfDays() throws Exception {
		// noOfDays 0 gives empty strings for both dates, not today's date.
		Map<String, String> rows = check(run("plainHistory"), "Backup history report", "demo/BackupHistory.xlsx", ANN);
		assertEquals("", rows.get("startDate"));
		assertEquals("", rows.get("endDate"));

		// The scorecard needs a day count: without one nothing is requested or mailed.
		int requests = BackEnd.reportApi().received().size();
		assertEquals(0, run("noDaysScorecard").size());
		assertEquals(requests, BackEnd.reportApi().received().size());
	}

	private static JobKey key(String entry) {
		return new JobKey(ENTRIES.get(entry).getObjectId("_id").toHexString());
	}

	/**
	 * BackEnd.run must return null for a run without error; the mails returned are the ones sent
	 * since the last takeMails.
	 */
	private static List<MimeMessage> run(String entry) throws Exception {
		assertNull(BackEnd.run(key(entry)));
		return BackEnd.takeMails();
	}

	/**
	 * The report API keeps its requests in order of arrival, so the last element belongs to the
	 * latest run; this throws if no request was received.
	 */
	private static JsonNode lastRequest() {
		List<JsonNode> received = BackEnd.reportApi().received();
		return received.get(received.size() - 1);
	}

	private static String daysAgo(int days) {
		return LocalDate.now().minusDays(days).format(MDY);
	}

	/**
	 * One mail per recipient, each with the report attached (so it is deleted only after the last
	 * mail) and the report gone afterwards; returns the rows of the report.
	 */
	private static Map<String, String> check(List<MimeMessage> mails, String subject, String report, String... recipients) throws Exception {
		// Addresses are gathered across all mails, so the final comparison also proves that each
		// recipient got one mail and no one got two.
		List<String> to = new ArrayList<>();
		Map<String, String> rows = new HashMap<>();
		// Attachments are named without the folder, so only the last part of the report path is
		// compared.
		String fileName = new File(report).getName();
		for (MimeMessage mail : mails) {
			for (Address address : mail.getAllRecipients()) {
				to.add(address.toString());
			}
			assertEquals(subject, mail.getSubject().trim());
			MimeMultipart parts = (MimeMultipart) mail.getContent();
			BodyPart attachment = null;
			for (int i = 0; i < parts.getCount(); i++) {
				// Scans every part and keeps the last one whose file name matches; parts without a
				// file name never match.
				attachment = fileName.equals(parts.getBodyPart(i).getFileName()) ? parts.getBodyPart(i) : attachment;
			}
			assertNotNull(attachment, "no " + fileName + " in the mail to " + to);
			// Cleared for each mail, so the rows returned are those of the last mail's attachment.
			rows.clear();
			try (XSSFWorkbook workbook = new XSSFWorkbook(attachment.getInputStream())) {
				// Column A holds the key and column B the value; getStringCellValue throws on
				// numeric cells, so numbers such as noOfDays must be stored as text.
				workbook.getSheetAt(0).forEach(row -> rows.put(row.getCell(0).getStringCellValue(), row.getCell(1).getStringCellValue()));
			}
		}
		to.sort(null);
		assertEquals(List.of(recipients), to);
		// The job must delete the report file from the mount point's reports folder once it has
		// mailed it.
		assertFalse(new File(ParaMailHelperConstant.getProperty("paracloudMountPoint"), "reports/" + report).exists());
		return rows;
	}
}
