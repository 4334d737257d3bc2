/*
 * Tests the mail-sending timer jobs and the recipient selection of scheduled reports against the
 * shared BackEnd. Each test inserts user, device or backupBatch documents for cloud 1, then runs a
 * job through BackEnd.runStaticJob, in some tests wrapped in behindDisabledCloud with a trigger
 * name. It then reads what was sent through mails(). clearMails empties the mail store before each
 * test, and dropData removes the inserted data afterwards, so no test sees another's documents or
 * mails. Mails are compared as sorted "recipient: subject | body" strings, so the order in which a
 * job sends them does not matter.
 */
package com.zallavia.pc.timer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.paracloud.element.ReportSchedulerElement;
import com.zallavia.pc.BackEnd;
import com.zallavia.pc.timer.helper.SchedulerResponseHandler;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.ReportQueryElement;
import com.zallavia.pcbd.domain.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import jakarta.mail.Address;
import jakarta.mail.internet.MimeMessage;

import org.bson.Document;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.data.mongodb.core.query.Update;

/** The static mail jobs of the C group and the recipient selection of the scheduled reports. */
class MailJobsTest {

	/**
	 * Milliseconds, so that HOUR is 3,600,000 and DAY is 86,400,000; the batch ages below are
	 * built from these.
	 */
	private static final long HOUR = 3600000L;
	private static final long DAY = 24 * HOUR;

	@BeforeEach
	void clearMails() throws Exception {
		// The returned mails are dropped: the call only empties the store, so that the assertions
		// see just the mails of this test's job.
		BackEnd.takeMails();
	}

	@AfterEach
	void dropData() {
		for (String collection : List.of("user", "device", "backupBatch")) {
			BackEnd.mongo().dropCollection(collection);
		}
		// The cloud document itself stays, because the jobs run for cloud 1; only the size
		// allowance set by the disk usage test is taken off again.
		BackEnd.mongo().updateFirst(query(where("cloudId").is(1)), new Update().unset("cloudSizeAllowed"), "cloud");
	}

	static void user(String json) {
		// Every user lands in cloud 1, the cloud the jobs are run for.
		BackEnd.mongo().insert(Document.parse(json).append("cloudId", 1), "user");
	}

	/**
	 * Stores a batch that started age milliseconds before now, with a device name built from the
	 * UUID, so "d1" gives "d1-pc".
	 */
	static void batch(String userName, String deviceUUID, String status, long age) {
		BackEnd.mongo().insert(new Document("cloudId", 1).append("userName", userName).append("deviceUUID", deviceUUID)
				.append("deviceName", deviceUUID + "-pc").append("status", status)
				.append("batchStartTimestamp", System.currentTimeMillis() - age), "backupBatch");
	}

	/** Each mail received as "recipient: subject | body", sorted. */
	static List<String> mails() throws Exception {
		// Counts the copies seen of each distinct mail, so that the n-th copy is matched with the
		// n-th address of the mail.
		TreeMap<String, Integer> seen = new TreeMap<>();
		List<String> mails = new ArrayList<>();
		for (MimeMessage mail : BackEnd.takeMails()) {
			// GreenMail keeps one copy per recipient, each with every address of the mail.
			Address[] all = mail.getAllRecipients();
			String key = mail.getSubject() + mail.getContent() + List.of(all);
			// merge returns the new count, so the first copy gets index 0 and the second index 1;
			// a mail to two addresses thus yields one line per address.
			int copy = seen.merge(key, 1, Integer::sum) - 1;
			mails.add(all[copy] + ": " + mail.getSubject() + " | " + mail.getContent());
		}
		// Natural order, so the lines sort by recipient and then by subject.
		mails.sort(null);
		return mails;
	}

	/**
	 * The same pattern the job's mail text uses, in the JVM's default time zone.
	 */
	static String date(long millis) {
		return new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss").format(new Date(millis));
	}

	@Test
	void backupBatchJobTimerMailsTheOwnersOfStartedAndFailedBatches() throws Exception {
		user("{userName: 'alice', emailId: 'alice@demo.example', active: true}");
		batch("alice", "d1", "STARTED", HOUR);
		batch("alice", "d1", "FAILED", 30 * HOUR);
		batch("ghost", "d9", "STARTED", HOUR);
		batch("alice", "d1", "COMPLETED", 30 * HOUR);

		// Of the four batches, only alice's STARTED batch of an hour ago and her FAILED one of 30
		// hours ago give mails. Ghost's batch has no user document, and the COMPLETED batch is
		// neither started nor failed.
		assertNull(BackEnd.behindDisabledCloud("cronTrigger", () -> BackEnd.runStaticJob(BackupBatchJobTimer.class)));
		List<String> mails = mails();
		assertEquals(2, mails.size(), mails.toString());
		// "did not complete" sorts before "failed" because 'd' comes before 'f'.
		assertTrue(mails.get(0).startsWith("alice@demo.example: Backup of alice did not complete | Hello alice"), mails.get(0));
		assertTrue(mails.get(1).startsWith("alice@demo.example: Backup of alice failed a day ago | "), mails.get(1));
	}

	@Test
	void backupBatchJobTimerMailsFailedBatchesInTheirDayWindowsOnly() throws Exception {
		user("{userName: 'alice', emailId: 'alice@demo.example'}");
		// The ages lie just inside and just outside each window. Of the ten, only four give a
		// mail: two in the day window and one each in the month and week windows.
		for (long age : new long[] { 23 * HOUR, 25 * HOUR, 47 * HOUR, 49 * HOUR, 7 * DAY + HOUR, 8 * DAY + HOUR,
				29 * DAY, 30 * DAY + HOUR, 31 * DAY + HOUR, 400 * DAY }) {
			batch("alice", "d1", "FAILED", age);
		}

		assertNull(BackEnd.runStaticJob(BackupBatchJobTimer.class));
		// Cuts each line at " |", so only recipient and subject are compared.
		List<String> subjects = mails().stream().map(mail -> mail.replaceAll(" \\|.*", "")).toList();
		assertEquals(List.of("alice@demo.example: Backup of alice failed a day ago",
				"alice@demo.example: Backup of alice failed a day ago",
				"alice@demo.example: Backup of alice failed a month ago",
				"alice@demo.example: Backup of alice failed a week ago"), subjects);
	}

	/**
	 * Only bob has legal hold, and only his device "idle" has no batch for more than a day. "busy"
	 * has a STARTED batch of two hours ago, "new" has no batch at all, and carol has no legal
	 * hold. Both admins are mailed, the inactive one too.
	 */
	@Test
	void backupActivityNotifierTimerTellsEveryAdminOfIdleLegalHoldDevices() throws Exception {
		user("{userName: 'root', emailId: 'root@demo.example', admin: true, active: true}");
		user("{userName: 'old', emailId: 'old@demo.example', admin: true, active: false}");
		user("{userName: 'bob', emailId: 'bob@demo.example', legalHold: true, active: true}");
		user("{userName: 'carol', emailId: 'carol@demo.example', active: true}");
		for (String device : List.of("{deviceUUID: 'idle', deviceName: 'idle-pc', userName: 'bob'}",
				"{deviceUUID: 'busy', deviceName: 'busy-pc', userName: 'bob'}",
				"{deviceUUID: 'new', deviceName: 'new-pc', userName: 'bob'}",
				"{deviceUUID: 'other', deviceName: 'other-pc', userName: 'carol'}")) {
			BackEnd.mongo().insert(Document.parse(device).append("cloudId", 1), "device");
		}
		// Kept so that the expected subject can carry the exact start time the job prints.
		long idleStart = System.currentTimeMillis() - 30 * HOUR;
		batch("bob", "idle", "COMPLETED", 60 * HOUR);
		// Inserted by hand because batch() always sets a status; this newest batch of "idle" has
		// none.
		BackEnd.mongo().insert(new Document("cloudId", 1).append("userName", "bob").append("deviceUUID", "idle")
				.append("deviceName", "idle-pc").append("batchStartTimestamp", idleStart), "backupBatch");
		batch("bob", "busy", "COMPLETED", 3 * DAY);
		batch("bob", "busy", "STARTED", 2 * HOUR);
		batch("carol", "other", "COMPLETED", 3 * DAY);

		assertNull(BackEnd.behindDisabledCloud("backupActivityNotifierTrigger", () -> BackEnd.runStaticJob(BackupActivityNotifierTimer.class)));
		// %s takes the admin's name, once for each recipient.
		String mail = ": No backup from idle-pc since " + date(idleStart) + " | Hello %s,<br><br>The device idle-pc of bob,";
		List<String> mails = mails();
		assertEquals(2, mails.size(), mails.toString());
		assertTrue(mails.get(0).startsWith("old@demo.example" + mail.formatted("old")), mails.get(0));
		assertTrue(mails.get(1).startsWith("root@demo.example" + mail.formatted("root")), mails.get(1));
	}

	@Test
	void diskUsageNotifierTimerRunsThroughTheCloudsWithoutMail() throws Exception {
		// a cloud without a size allowed is no exception
		assertNull(BackEnd.runStaticJob(DiskUsageNotifierTimer.class));
		// Cloud 1 gets a size allowance of 1048576 and an active admin; the job still sends
		// nothing. dropData unsets the allowance again.
		BackEnd.mongo().updateFirst(query(where("cloudId").is(1)), new Update().set("cloudSizeAllowed", 1048576L), "cloud");
		user("{userName: 'alice', emailId: 'alice@demo.example', admin: true, active: true}");

		assertNull(BackEnd.runStaticJob(DiskUsageNotifierTimer.class));
		assertEquals(List.of(), mails());
	}

	@Test
	void getValidUsersKeepsKnownActiveAndUnknownAddressesAndAddsActiveAdmins() {
		user("{userName: 'root', emailId: 'root@demo.example', admin: true, active: true}");
		user("{userName: 'old', emailId: 'old@demo.example', admin: true, active: false}");
		user("{userName: 'eve', emailId: 'eve@demo.example', active: true}");
		user("{userName: 'ina', emailId: 'ina@demo.example', active: false}");
		// ro is a read-only admin whose policy lists hold B1, O1 and S1; an empty list such as
		// syncPoliciesAdmin adds nothing.
		user("{userName: 'ro', emailId: 'ro@demo.example', admin: true, active: true, readOnlyAdmin: true,"
				+ " backupPoliciesAdminList: {backupPoliciesAdmin: ['B1']}, syncPoliciesAdminList: {syncPoliciesAdmin: []},"
				+ " odbPoliciesAdminList: {odbPoliciesAdminForUser: ['O1']}, spPoliciesAdminList: {spPoliciesAdmin: ['S1']}}");
		UserManagementService ums = BackEnd.context().getBean(UserManagementService.class);
		Cloud cloud = new Cloud();
		cloud.setCloudId(1);
		cloud.setCloudName("demo");
		ReportSchedulerElement cfg = new ReportSchedulerElement();
		// The entries cover a known active address, an inactive user's name, an unknown address,
		// the "All Admins" entry and an admin's user name.
		cfg.setEmailIds(List.of("eve@demo.example", "ina", "outsider@ext.example", "All Admins", "root"));
		cfg.setCreatedBy("ro");
		cfg.setAllAdmins(true);
		// getValidUsers writes the creator's policy names into q as a side effect.
		ReportQueryElement q = new ReportQueryElement();

		List<User> users = SchedulerResponseHandler.getValidUsers(cfg, q, cloud, ums);
		List<String> found = users.stream()
				.map(u -> u.getUserName() + "/" + u.getEmailId() + "/" + u.isAdmin() + "/" + u.isActive()).toList();
		// eve is kept, ina is dropped, and the unknown address comes back as an active user named
		// after itself. root appears both under its bare name and with its stored address, and ro
		// is added. The inactive admin old is left out.
		assertEquals(List.of("eve@demo.example/eve@demo.example/false/true",
				"outsider@ext.example/outsider@ext.example/false/true", "root/root/true/true",
				"root/root@demo.example/true/true", "ro/ro@demo.example/true/true"), found);
		assertEquals(List.of("B1", "O1", "S1"), q.getPolicyNames());

		// With an unknown creator and no all-admins flag, three users remain: eve, the outsider
		// and root. q gets no policy names.
		cfg.setCreatedBy("nobody");
		cfg.setAllAdmins(false);
		q = new ReportQueryElement();
		assertEquals(3, SchedulerResponseHandler.getValidUsers(cfg, q, cloud, ums).size());
		assertNull(q.getPolicyNames());
	}
}
