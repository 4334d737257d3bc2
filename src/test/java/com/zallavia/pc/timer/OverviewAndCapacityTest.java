/*
 * Tests the report jobs that SchedulerTimerTriger schedules against data inserted for cloud 1: the
 * weekly and new cloud overview mails, the usage checker, the cloud size check and the MSP cap
 * check. keepCloud keeps a copy of the cloud document and empties the mail store. restore writes
 * that copy back, drops the inserted collections, removes the report_scheduler entries made here
 * and empties the mail store again. Some jobs run through BackEnd.runReportJob with a scheduler
 * name. Others get a report_scheduler entry with the NEVER cron through schedule(), and
 * BackEnd.run(job) then runs them on demand, as often as a test needs.
 */
package com.zallavia.pc.timer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.zallavia.pc.BackEnd;
import com.zallavia.paracloud.constant.ParaMailHelperConstant;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import jakarta.mail.internet.MimeMessage;

import org.bson.Document;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.quartz.JobKey;
import org.springframework.data.mongodb.core.query.Update;

/** The overview mails and the size and cap checks, run as SchedulerTimerTriger schedules them. */
class OverviewAndCapacityTest {

	private static final long DAY = 86400000L;
	/**
	 * The cloud document as it was before the test; each test may change it through cloud().
	 */
	private Document cloud;

	@BeforeEach
	void keepCloud() throws Exception {
		cloud = BackEnd.mongo().findOne(query(where("cloudId").is(1)), Document.class, "cloud");
		BackEnd.takeMails();
	}

	@AfterEach
	void restore() throws Exception {
		cloud.remove("_id");
		BackEnd.mongo().findAndReplace(query(where("cloudId").is(1)), cloud, "cloud");
		for (String collection : List.of("user", "device", "deviceBackupOverView", "backupBatch", "latestDeviceBackupInfo",
				"backupPolicy", "cloudProperties")) {
			BackEnd.mongo().dropCollection(collection);
		}
		// Only the entries that schedule() made, marked by the NEVER cron, are removed.
		BackEnd.mongo().remove(query(where("cloudId").is(1).and("cronExprestion").is(BackEnd.NEVER)), "report_scheduler");
		BackEnd.takeMails();
	}

	@Test
	void cloudOverviewTimerMailsEachActiveUserTheWeekGroupedByDayOldestFirst() throws Exception {
		// u2 is inactive and gets no mail. u3 has an empty displayName and is greeted by user
		// name.
		insert("user", "{userName: 'u1', emailId: 'u1@demo.example', displayName: 'Alice A', active: true, backupEnabled: true}",
				"{userName: 'u2', emailId: 'u2@demo.example', active: false, backupEnabled: true}",
				"{userName: 'u3', emailId: 'u3@demo.example', displayName: '', active: true, backupEnabled: true}");
		insert("device", "{deviceUUID: 'd1', deviceName: 'laptop <1>', deviceType: 'BACKUP', userName: 'u1'}",
				"{deviceUUID: 'd2', deviceName: 'pc', deviceType: 'BACKUP', userName: 'u2'}",
				"{deviceUUID: 'd3', deviceName: 'tab', deviceType: 'BACKUP', userName: 'u3'}");
		for (String uuid : List.of("d1", "d2", "d3")) {
			insert("deviceBackupOverView", "{deviceUUID: '" + uuid + "', lastBkpStatus: 'COMPLETED', lastBkpStartTime: 'x',"
					+ " lastSuccessfulBkp: 'last Monday', epaInstallationDate: '" + (System.currentTimeMillis() - 30 * DAY) + "'}");
		}
		// d1's two sizes add up to 1,572,864. That figure, divided by 1024 twice, is 1.5, and the
		// body shows it as "1.50 GB".
		insert("latestDeviceBackupInfo", "{deviceUUID: 'd1', latestVersionsSize: 1048576}", "{deviceUUID: 'd1', latestVersionsSize: 524288}");
		// Day offsets at 10:00. The paused attempt began nine days ago, before the week, and ended
		// six days ago, inside it. The batch of twelve days ago lies wholly outside.
		long paused = at(-9);
		long completed = at(-5);
		long interrupted = at(-2);
		insert("backupBatch", batch("laptop <1>", paused, at(-6), "1992", "FAILED"),
				batch("laptop <1>", completed, completed + 3600000, "0", "COMPLETED"),
				batch("laptop <1>", interrupted, interrupted + 1800000, "909", "FAILED"),
				batch("laptop <1>", at(-12), at(-11), "0", "COMPLETED"), batch("pc", completed, completed + 60000, "0", "COMPLETED"));

		BackEnd.behindDisabledCloud("sendCloudOverviewTrigger",
				() -> BackEnd.runReportJob(new Document("schedulerName", "sendCloudOverviewTriggeredOn")));

		Map<String, String> bodies = new TreeMap<>();
		// One mail per recipient is expected, keyed by its first address.
		for (MimeMessage mail : BackEnd.takeMails()) {
			assertEquals("Weekly backup status of demo", mail.getSubject());
			bodies.put(mail.getAllRecipients()[0].toString(), (String) mail.getContent());
		}
		assertEquals(List.of("u1@demo.example", "u3@demo.example"), new ArrayList<>(bodies.keySet()));
		assertTrue(bodies.get("u3@demo.example").startsWith("Hello u3,"), bodies.get("u3@demo.example"));
		String body = bodies.get("u1@demo.example");
		// the greeting and the device's storage, then its table
		assertTrue(body.startsWith("Hello Alice A,") && body.indexOf("1.50 GB") > 0 && body.indexOf("1.50 GB") < body.indexOf("<table"), body);
		// The device name is HTML-escaped in the body.
		assertTrue(body.contains("laptop &lt;1&gt;") && body.contains("last Monday") && body.contains("45(25 %)"), body);
		// one row per attempt under its day, the days oldest first: the paused attempt that began
		// before the window under the day it ended, the others under the day they started
		int[] rows = Arrays.stream(new long[] { paused, completed, interrupted }).mapToInt(start -> body.indexOf(time(start)))
				.toArray();
		assertTrue(rows[0] > 0 && rows[0] < rows[1] && rows[1] < rows[2], body);
		assertTrue(body.contains("User paused BackUp manually") && !body.contains(time(at(-12))), body);
	}

	@Test
	void cloudOverviewNewTimerCountsOnlyTheBatchesOfUnblockedDevicesOfActiveUsers() throws Exception {
		// The allowed counts, 50 backup users and 20 OneDrive users, come back in the mail text.
		cloud(new Document("cloudCustomisableDetails", List.of(new Document("name", "backup enabled"),
				new Document("name", "OneDrive Backup Enabled"))).append("noOfBackupUsersAllowed", 50L)
				.append("noOfOneDriveUsersAllowed", 20L));
		// Only adm is an active admin, so only adm is mailed. u4 is inactive, so its device d4 is
		// not counted.
		insert("user", "{userName: 'adm', emailId: 'adm@demo.example', admin: true, active: true}",
				"{userName: 'old', emailId: 'old@demo.example', admin: true, active: false}",
				"{userName: 'u1', active: true, backupEnabled: true}", "{userName: 'u2', active: true, backupEnabled: true}",
				"{userName: 'u3', active: true, onedriveBkpEnabled: true}", "{userName: 'u4', active: false, backupEnabled: true}");
		long now = System.currentTimeMillis();
		// d1 last connected ten days ago and counts as a device silent for seven days. d2 is
		// blocked, so its batches are not counted.
		insert("device", "{deviceUUID: 'd1', deviceType: 'BACKUP', userName: 'u1', lastConnectedTimestamp: " + (now - 10 * DAY) + "}",
				"{deviceUUID: 'd2', deviceType: 'BACKUP', userName: 'u1', blocked: true, lastConnectedTimestamp: " + now + "}",
				"{deviceUUID: 'o1', deviceType: 'ONEDRIVE', userName: 'u3'}", "{deviceUUID: 'd4', deviceType: 'BACKUP', userName: 'u4'}");
		insert("deviceBackupOverView", "{deviceUUID: 'd1', deviceType: 'BACKUP', firstBkpEndTime: 'x', userActive: true}",
				"{deviceUUID: 'd2', deviceType: 'BACKUP', firstBkpEndTime: 'x', userActive: true, deviceBolcked: true}",
				"{deviceUUID: 'o1', deviceType: 'ONEDRIVE', lastSuccessfulBkp: 'x', userActive: true}");
		List<String> batches = new ArrayList<>();
		// Every batch starts a day ago. d1's four error codes make up its four incomplete backups,
		// one of each kind the text lists, and each STARTED batch counts as running.
		for (String uuidAndCode : List.of("d1 909", "d1 1992", "d1 1209", "d1 911", "d1 STARTED", "d2 909", "d4 1207", "o1 1208",
				"o1 STARTED")) {
			String[] split = uuidAndCode.split(" ");
			batches.add("{deviceUUID: '" + split[0] + "', batchStartTimestamp: " + (now - DAY) + ", "
					+ (split[1].equals("STARTED") ? "status: 'STARTED'" : "errorCode: '" + split[1] + "'") + "}");
		}
		// A 909 batch of ten days ago; Interrupted stays at 1, so it is not counted.
		batches.add("{deviceUUID: 'd1', batchStartTimestamp: " + (now - 10 * DAY) + ", errorCode: '909'}");
		insert("backupBatch", batches.toArray(new String[0]));

		BackEnd.behindDisabledCloud("CloudOverviewNewTimer", () -> BackEnd.runReportJob(new Document("schedulerName", "cloudoverviewnewtimer")));

		List<MimeMessage> mails = BackEnd.takeMails();
		assertEquals(List.of("adm@demo.example"), to(mails));
		assertTrue(((String) mails.get(0).getContent()).startsWith("Hello,<br><br>Incomplete backups: "
				+ ParaMailHelperConstant.getPropertyFileValueParacloudUrl() + "/portal/report/incompleteBackup/backup<br><table"));
		// Tags become spaces and runs of whitespace collapse, so the table reads as one line of
		// labels and numbers.
		String text = ((String) mails.get(0).getContent()).replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ");
		assertTrue(text.contains("Number of Onedrive Backup Users Allowed 20 Number of active users 1 Number of first backups"
				+ " completed 1 Number of backups currently running 1 Number of backups incomplete 1 Interrupted 0 Paused 1"
				+ " Stopped 0 "), text);
		assertTrue(text.contains("Number of Backup Users Allowed 50 Number of active users 2 Number of first backups completed 1"
				+ " Number of backups currently running 1 Number of backups incomplete 4 Interrupted 1 Paused 1 Stopped 1"
				+ " User exited the agent 1 Number of devices that have not communicated for 7 days 1 Number of users without"
				+ " agent 1 "), text);
		assertTrue(!text.contains("Exchange"), text);
	}

	@Test
	void usageCheckerTriggerWarnsFromNinetyPercentUsersOrEightyStorageAndTellsOfExcessAtAHundred() throws Exception {
		// Storage sizes are read as MB of 1000 below, and each pool's read-only admin is mailed
		// with the active admins.
		cloud(new Document("cloudCustomisableDetails", List.of(new Document("name", "MSP Environment Enabled"))));
		insert("user", "{userName: 'adm', emailId: 'adm@demo.example', admin: true, active: true}",
				"{userName: 'old', emailId: 'old@demo.example', admin: true, active: false}",
				"{userName: 'd0', emailId: 'd0@demo.example', readOnlyAdmin: true, active: true}");
		// pool: allotted users, active users, used MB of 1000; no users allotted counts as 0% of the users
		int[][] pools = { { 10, 9, 0 }, { 9, 8, 790 }, { 10, 1, 800 }, { 2, 2, 0 }, { 0, 1, 850 } };
		for (int p = 1; p <= pools.length; p++) {
			int[] pool = pools[p - 1];
			insert("backupPolicy", "{policyName: 'P" + p + "', active: true, storageSizeInMb: 1000, userCount: " + pool[0] + "}");
			// Each pool's read-only admin has the pool's policy, and its displayName ends the mail
			// subject. d0 has no policy and gets no mail.
			insert("user", "{userName: 'd" + p + "', emailId: 'd" + p + "@demo.example', displayName: 'D" + p + "', policyName: 'P" + p
					+ "', readOnlyAdmin: true, active: true}");
			for (int u = 0; u < pool[1]; u++) {
				insert("user", "{userName: 'p" + p + "u" + u + "', policyName: 'P" + p + "', active: true, backupEnabled: true}");
			}
			insert("device", "{deviceUUID: 'dev" + p + "', deviceType: 'BACKUP', userName: 'p" + p + "u0'}");
			// Converts each pool's MB to the stored size, so 800 becomes 819,200.
			insert("latestDeviceBackupInfo", "{deviceUUID: 'dev" + p + "', latestVersionsSize: " + pool[2] * 1024 + "}");
		}

		BackEnd.behindDisabledCloud("UsageCheckerTrigger", () -> BackEnd.runReportJob(new Document("schedulerName", "UsageCheckerTriggerOn")));

		Map<String, List<String>> mails = new TreeMap<>();
		for (MimeMessage mail : BackEnd.takeMails()) {
			// Each subject maps to its recipients; a second mail with the same subject would
			// overwrite the first.
			mails.put(mail.getSubject(), to(List.of(mail)));
			String body = (String) mail.getContent();
			if (mail.getSubject().endsWith("D3")) {
				assertTrue(body.contains("uses 10% of the user pool 10 and 80% of the storage pool 1000.00 MB"), body);
			} else if (mail.getSubject().endsWith("D1")) {
				assertTrue(body.contains("uses 90% of the user pool 10 and 0% of the storage pool"), body);
			}
		}
		assertEquals(Map.of("User or storage limit approaching for D1", List.of("adm@demo.example", "d1@demo.example"),
				"User or storage limit approaching for D3", List.of("adm@demo.example", "d3@demo.example"),
				"User or storage limit approaching for D5", List.of("adm@demo.example", "d5@demo.example"),
				"User or storage limit exceeded for D4", List.of("adm@demo.example", "d4@demo.example")), mails);
	}

	@Test
	void cloudSizeCheckJobStoresTheUsedPercentageAndFlipsTheLimitOnlyOnAChange() throws Exception {
		// 2097152 allowed against sizes in bytes: e1 and o1 together are 1024 MiB, which the job
		// reports as 50%. m1 has no size.
		cloud(new Document("cloudSizeAllowed", 2097152L).append("cloudSizeAllowedPercentage", 50.0)
				.append("cloudSizeLimitReached", false));
		insert("device", "{deviceUUID: 'e1', deviceType: 'BACKUP'}", "{deviceUUID: 'o1', deviceType: 'ONEDRIVE'}",
				"{deviceUUID: 'm1', deviceType: 'OUTLOOK'}");
		insert("latestDeviceBackupInfo", "{deviceUUID: 'e1', latestVersionsSize: " + 500L * 1024 * 1024 + "}",
				"{deviceUUID: 'o1', latestVersionsSize: " + 524L * 1024 * 1024 + "}");
		// The entry carries the NEVER cron, so the job only runs when BackEnd.run calls it.
		JobKey job = schedule("cloudSizeCheckJobTimerTriggeredOn");

		BackEnd.behindDisabledCloud("cloudSizeCheckTimer", () -> BackEnd.run(job));
		// The first run reaches the 50% limit, sets the flag and writes "0" to pgOverloadLimit.
		assertEquals(List.of(50.0, true, "0"), sizeState());
		// A marker value; it survives the next run only if that run leaves the properties alone.
		BackEnd.mongo().updateFirst(query(where("cloudId").is(1)), Update.update("pgOverloadLimit", "kept"), "cloudProperties");
		BackEnd.run(job);
		// Nothing changed, so the flag stays and "kept" is not overwritten.
		assertEquals(List.of(50.0, true, "kept"), sizeState());
		BackEnd.mongo().remove(query(where("deviceUUID").is("o1")), "latestDeviceBackupInfo");
		BackEnd.run(job);
		// Without o1, 500 MiB of the allowance is 24.41%. The flag flips back to false and
		// pgOverloadLimit becomes "50".
		assertEquals(List.of(24.41, false, "50"), sizeState());
	}

	@Test
	void mspCloudCapCheckTimerMailsTheActiveAdminsOnlyAboveEightyPercent() throws Exception {
		// Caps: 100 backup users, 1000 of storage and 10 servers; only active policies count
		// towards them.
		cloud(new Document("noOfBackupUsersAllowed", 100L).append("cloudSizeAllowed", 1000L).append("noOfServerUsersAllowed", 10L));
		insert("user", "{userName: 'adm', emailId: 'adm@demo.example', admin: true, active: true}",
				"{userName: 'old', emailId: 'old@demo.example', admin: true, active: false}");
		insert("backupPolicy", "{policyName: 'A', active: true, storageSizeInMb: 605, userCount: 50, serverCount: 8}",
				"{policyName: 'B', active: true, storageSizeInMb: 200, userCount: 10, serverCount: 0}",
				"{policyName: 'C', active: false, storageSizeInMb: 500, userCount: 90, serverCount: 9}");
		JobKey job = schedule("mspCloudCapCheckTimer");

		// Active A and B give storage 805 of 1000, users 60 of 100 and servers 8 of 10, and no
		// mail is sent. The inactive C is left out.
		BackEnd.run(job);
		assertEquals(List.of(), BackEnd.takeMails());
		// B's 205 raises storage to 810 of 1000, or 81%, which gets a mail to the active admin
		// only.
		BackEnd.mongo().updateFirst(query(where("policyName").is("B")), Update.update("storageSizeInMb", 205), "backupPolicy");
		BackEnd.behindDisabledCloud("mspCloudCapCheckTimer", () -> BackEnd.run(job));

		List<MimeMessage> mails = BackEnd.takeMails();
		assertEquals(List.of("adm@demo.example"), to(mails));
		assertEquals("Hello,<br><br>Storage: 81% of 1000<br>Users: 60% of 100<br>Servers: 80% of 10", mails.get(0).getContent());
		// a cap of 0 is no cap
		cloud(new Document("noOfServerUsersAllowed", 0L));
		BackEnd.run(job);
		assertEquals("Hello,<br><br>Storage: 81% of 1000<br>Users: 60% of 100<br>Servers: 0% of 0", BackEnd.takeMails().get(0).getContent());
	}

	private static void insert(String collection, String... json) {
		// Each parsed document gets cloudId 1 before all are inserted in one call.
		BackEnd.mongo().insert(Arrays.stream(json).map(Document::parse).peek(doc -> doc.put("cloudId", 1)).collect(Collectors.toList()),
				collection);
	}

	private static void cloud(Document fields) {
		// $set only adds or overwrites the given fields of cloud 1; restore puts the whole
		// document back.
		BackEnd.mongo().updateFirst(query(where("cloudId").is(1)), Update.fromDocument(new Document("$set", fields)), "cloud");
	}

	private static String batch(String device, long start, long end, String errorCode, String status) {
		// The device "pc" belongs to u2 and every other device to u1. Every batch has the same
		// file counts: 45 backed up, 5 failed, 200 in total.
		return "{deviceName: '" + device + "', userName: '" + (device.equals("pc") ? "u2" : "u1") + "', batchStartTimestamp: " + start
				+ ", batchEndTimestamp: " + end + ", errorCode: '" + errorCode + "', status: '" + status
				+ "', noOfFilesBackedup: 45, noOfFilesFailed: 5, totalNumberOfFiles: 200}";
	}

	/** Today plus the days, at 10:00. */
	private static long at(int days) {
		// Local calendar, so the day shift follows the JVM's time zone.
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_MONTH, days);
		calendar.set(Calendar.HOUR_OF_DAY, 10);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		return calendar.getTimeInMillis();
	}

	private static String time(long millis) {
		return new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss").format(new Date(millis));
	}

	private static List<String> to(List<MimeMessage> mails) throws Exception {
		List<String> to = new ArrayList<>();
		for (MimeMessage mail : mails) {
			// Keeps each address once, in the order it was first seen.
			Arrays.stream(mail.getAllRecipients()).map(Object::toString).filter(address -> !to.contains(address)).forEach(to::add);
		}
		return to;
	}

	private static JobKey schedule(String schedulerName) throws Exception {
		// The NEVER cron keeps the scheduler from starting the job on its own, and
		// createdTimestamp records when the entry was made.
		Document entry = new Document("cloudId", 1).append("schedulerName", schedulerName).append("cronExprestion", BackEnd.NEVER)
				.append("createdTimestamp", System.currentTimeMillis());
		BackEnd.mongo().insert(entry, "report_scheduler");
		// The job's key is the hex string of the entry's generated _id.
		JobKey job = new JobKey(entry.getObjectId("_id").toHexString());
		// The key is handed back only after this wait, so the first BackEnd.run(job) follows it.
		BackEnd.awaitJob(job, true);
		return job;
	}

	private static List<Object> sizeState() {
		Document cloud = BackEnd.mongo().findOne(query(where("cloudId").is(1)), Document.class, "cloud");
		Document properties = BackEnd.mongo().findOne(query(where("cloudId").is(1)), Document.class, "cloudProperties");
		// The used percentage and limit flag from the cloud document, with pgOverloadLimit from
		// cloudProperties, in the order the assertions expect.
		return List.of(cloud.get("usedPercentage"), cloud.get("cloudSizeLimitReached"), properties.get("pgOverloadLimit"));
	}
}
