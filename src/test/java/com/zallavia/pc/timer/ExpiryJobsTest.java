/*
 * Checks the licence-expiry and share-link-expiry jobs by registering one report_scheduler entry
 * for each before all tests and firing them on demand. The options of each job sit in a separate
 * report_scheduler entry, named licenceExpiry or fileShareLinkExpiry, which config replaces per
 * test. The licence date is taken from validityPeriod on the cloud document, and the links from
 * sharedFileImage. Results are read through MailJobsTest.mails() as "recipient: subject | body"
 * strings. Mails are drained before each test, and the options, data and validityPeriod are
 * removed after it, while the two job entries stay until all tests finish.
 */
package com.zallavia.pc.timer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.zallavia.pc.BackEnd;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.quartz.JobKey;
import org.springframework.data.mongodb.core.query.Update;

/** The licence and share-link expiry mails, run as SchedulerTimerTriger schedules them. */
class ExpiryJobsTest {

	/**
	 * Milliseconds in a day.
	 */
	private static final long DAY = 86400000L;
	/**
	 * Keys of the two jobs scheduled once for the whole class; each one is the hex id of its
	 * report_scheduler entry.
	 */
	private static JobKey licenceJob;
	private static JobKey shareJob;

	@BeforeAll
	static void schedule() throws Exception {
		licenceJob = schedule("checkLicenceExpiryTriggeredOn");
		shareJob = schedule("fileShareLinkExpiryTriggeredOn");
		// The tests fire the jobs only after awaitJob has returned for both keys.
		BackEnd.awaitJob(licenceJob, true);
		BackEnd.awaitJob(shareJob, true);
	}

	static JobKey schedule(String schedulerName) {
		// This entry only creates the job: cloud 1, the scheduler name, a cron of BackEnd.NEVER
		// and a creation time. The job's options go in the entry that config writes.
		Document entry = new Document("cloudId", 1).append("schedulerName", schedulerName)
				.append("cronExprestion", BackEnd.NEVER).append("createdTimestamp", System.currentTimeMillis());
		BackEnd.mongo().insert(entry, "report_scheduler");
		return new JobKey(entry.getObjectId("_id").toHexString());
	}

	@AfterAll
	static void unschedule() {
		// The entries are found again from the key names, which are their ObjectIds in hex.
		BackEnd.mongo().remove(query(where("_id").in(new ObjectId(licenceJob.getName()), new ObjectId(shareJob.getName()))), "report_scheduler");
	}

	@BeforeEach
	void clearMails() throws Exception {
		BackEnd.takeMails();
	}

	@AfterEach
	void dropData() {
		for (String collection : List.of("user", "sharedFileImage")) {
			BackEnd.mongo().dropCollection(collection);
		}
		// Removes the option entries only; the job entries from schedule() stay for the remaining
		// tests.
		BackEnd.mongo().remove(query(where("schedulerName").in("licenceExpiry", "fileShareLinkExpiry")), "report_scheduler");
		// validityPeriod is unset so the next test starts with no licence date on the cloud.
		BackEnd.mongo().updateFirst(query(where("cloudId").is(1)), new Update().unset("validityPeriod"), "cloud");
	}

	static void config(String name, String json) {
		// Every entry of that name is removed first, so a test can change the options mid-way and
		// only the latest entry remains.
		BackEnd.mongo().remove(query(where("schedulerName").is(name)), "report_scheduler");
		BackEnd.mongo().insert(Document.parse(json).append("cloudId", 1).append("schedulerName", name), "report_scheduler");
	}

	static long midnight() {
		// Today's midnight as FileShareLinkExpiryTimer computes it, so the expected day boundaries
		// match the job's own.
		return FileShareLinkExpiryTimer.removeTime(new Date()).getTime();
	}

	static String ist(String pattern, long millis) {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		// Expected dates are formatted in the IST zone, as the mails are expected to show them.
		format.setTimeZone(TimeZone.getTimeZone("IST"));
		return format.format(new Date(millis));
	}

	/** Runs the licence job with the cloud valid until the given time; returns the mails. */
	static List<String> licenceMails(long validUntil) throws Exception {
		// Writes the expiry onto cloud 1's document before firing the licence job.
		BackEnd.mongo().updateFirst(query(where("cloudId").is(1)), new Update().set("validityPeriod", validUntil), "cloud");
		assertNull(BackEnd.run(licenceJob));
		return MailJobsTest.mails();
	}

	@Test
	void checkLicenceExpiryTimerWarnsTheConfiguredAddresses() throws Exception {
		config("licenceExpiry", "{emailIds: 'it@demo.example, boss@demo.example', days: '30,7'}");
		// Seven days and one hour past midnight, which with days '30,7' is the 7-day warning. The
		// mail shows that day formatted in IST.
		long validUntil = midnight() + 7 * DAY + 3600000L;
		String date = ist("dd:MM:yyyy", validUntil);
		String mail = ": The licence of demo expires on " + date + " | Hello,<br><br>The licence of cloud demo () expires on " + date
				+ ". Renew it to keep your backups running.";
		assertEquals(List.of("boss@demo.example" + mail, "it@demo.example" + mail), licenceMails(validUntil));
	}

	@Test
	void checkLicenceExpiryTimerWarnsOnTheListedDaysAndMailsExpiryOnEveryRun() throws Exception {
		config("licenceExpiry", "{emailIds: 'it@demo.example', days: '30,7,0'}");
		long midnight = midnight();
		// Six days and an hour, and 31 days and an hour, match none of the listed days, so nothing
		// is sent. Exactly 30 days ahead warns, and so does one millisecond before tomorrow's
		// midnight, which falls on day 0.
		assertEquals(List.of(), licenceMails(midnight + 6 * DAY + 3600000L));
		assertEquals(List.of(), licenceMails(midnight + 31 * DAY + 3600000L));
		String subject = "it@demo.example: The licence of demo ";
		assertEquals(subject + "expires on ", licenceMails(midnight + 30 * DAY).get(0).replaceAll("on .*", "on "));
		assertEquals(subject + "expires on ", licenceMails(midnight + DAY - 1).get(0).replaceAll("on .*", "on "));
		// A validity at or before today's midnight counts as expired. The run 40 days past shows
		// that the expired mail is sent whatever days are listed.
		assertEquals(subject + "has expired", licenceMails(midnight).get(0).replaceAll(" \\|.*", ""));
		assertEquals(subject + "has expired", licenceMails(midnight - 40 * DAY).get(0).replaceAll(" \\|.*", ""));

		// With no days listed, the 7-day case sends nothing, but an expired licence is still
		// mailed.
		config("licenceExpiry", "{emailIds: 'it@demo.example'}");
		assertEquals(List.of(), licenceMails(midnight + 7 * DAY));
		assertEquals(1, licenceMails(midnight - 1).size());
		// An emailIds of only a space sends nothing here, even for day 0 and an expired licence;
		// this test stores no users.
		config("licenceExpiry", "{emailIds: ' ', days: '0'}");
		assertEquals(List.of(), licenceMails(midnight - 1));
	}

	@Test
	void checkLicenceExpiryTimerFallsBackToAllAdminsWithAnAddress() throws Exception {
		// No emailIds, so the recipients come from the stored users.
		config("licenceExpiry", "{days: '7'}");
		for (String user : List.of("{userName: 'root', emailId: 'root@demo.example', admin: true, active: true}",
				"{userName: 'old', emailId: 'old@demo.example', admin: true, active: false}",
				"{userName: 'nomail', emailId: '', admin: true, active: true}",
				"{userName: 'eve', emailId: 'eve@demo.example', active: true}")) {
			MailJobsTest.user(user);
		}
		List<String> mails = licenceMails(midnight() + 7 * DAY);
		// Both admins with an address are mailed, the inactive one included. The admin with an
		// empty address and the non-admin are not.
		assertEquals(List.of("old@demo.example", "root@demo.example"), mails.stream().map(mail -> mail.replaceAll(":.*", "")).toList());
	}

	static void share(String userName, String to, long validUntil) {
		// The expiry is stored as validUntil and also built into the link, so each mail's body can
		// be matched to its share.
		BackEnd.mongo().insert(new Document("cloudId", 1).append("userName", userName).append("fileName", "plan.docx")
				.append("toEmailList", to).append("downloadLink", "http://localhost:8080/share/" + validUntil)
				.append("validUntil", validUntil), "sharedFileImage");
	}

	@Test
	void fileShareLinkExpiryTimerMailsTheRecipientsOfLinksEndingOnAListedDay() throws Exception {
		config("fileShareLinkExpiry", "{days: '2'}");
		MailJobsTest.user("{userName: 'alice', emailId: 'alice@demo.example', active: true}");
		// With days '2', a link ending three days and an hour from midnight is mailed, while the
		// one ending exactly four days ahead is not.
		long validUntil = midnight() + 3 * DAY + 3600000L;
		// The recipients are one comma-separated string, and each address gets a mail of its own.
		share("alice", "x@ext.example, dave@demo.example", validUntil);
		share("alice", "late@ext.example", midnight() + 4 * DAY);

		// Fired with cloud 2's file-share trigger switched off, so only cloud 1's links are
		// mailed.
		assertNull(BackEnd.behindDisabledCloud("fileShareLinkExpiryTrigger", () -> BackEnd.run(shareJob)));
		String date = ist("dd-MMM-yyyy", validUntil);
		// The sharer is shown by name with the e-mail of the matching user document, and the date
		// as dd-MMM-yyyy in IST.
		String mail = ": A shared link from alice (alice@demo.example) expires on " + date
				+ " | Hello,<br><br>The link to a file that alice (alice@demo.example) shared with you expires on " + date
				+ ": http://localhost:8080/share/" + validUntil + "<br>";
		assertEquals(List.of("dave@demo.example" + mail, "x@ext.example" + mail), MailJobsTest.mails());
	}

	@Test
	void fileShareLinkExpiryTimerCountsOneDayLessAndSkipsExpiredLinks() throws Exception {
		config("fileShareLinkExpiry", "{days: '0'}");
		MailJobsTest.user("{userName: 'bob@demo.example', emailId: 'bob@demo.example', active: true}");
		long midnight = midnight();
		share("bob@demo.example", "a@ext.example", midnight + DAY + 3600000L);
		share("bob@demo.example", "b@ext.example", midnight + DAY - 1);
		// The userName of this share has no user document, yet it is still mailed, showing the
		// bare name after 'from'.
		share("ghost", "c@ext.example", midnight + DAY - 1);
		share("bob@demo.example", "d@ext.example", midnight + 2 * DAY);
		share("bob@demo.example", "e@ext.example", midnight - 1);

		// cloud 2 runs the job too, with the same days: each share is mailed under its own cloud only
		assertNull(BackEnd.behindDisabledCloud("none", () -> {
			// Inserted inside the callback, after behindDisabledCloud has set up cloud 2. dropData
			// removes it by scheduler name.
			BackEnd.mongo().insert(new Document("cloudId", 2).append("schedulerName", "fileShareLinkExpiry").append("days", "0"),
					"report_scheduler");
			return BackEnd.run(shareJob);
		}));
		// Cutting each mail at " expires" leaves the recipient and sender. Three mails are
		// expected: the links ending before the day after tomorrow, with none for the one ending
		// exactly then, none for the expired one, and no duplicate from cloud 2.
		List<String> from = MailJobsTest.mails().stream().map(mail -> mail.replaceAll(" expires.*", "")).toList();
		assertEquals(List.of("a@ext.example: A shared link from bob@demo.example", "b@ext.example: A shared link from bob@demo.example",
				"c@ext.example: A shared link from ghost"), from);
	}
}
