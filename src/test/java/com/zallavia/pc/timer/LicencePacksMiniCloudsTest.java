/*
 * Runs the licence, tamper, client-update, pack-expiry, mini-cloud-expiry and size-check jobs of
 * cloud 1 through the BackEnd harness. It then checks the documents, files and mails they leave.
 * Tests seed MongoDB with small documents from the static helpers, start a job by class or through
 * a scheduler document, and read back collections and the drained, sorted mails. After each test
 * the licence key and client download folders from cloud 1's config are emptied, the listed
 * collections dropped, and the miniCloudExpiry entry and licence fields removed. The size check
 * uses its own runner, which interrupts the job's thread so that the job finishes.
 */
package com.zallavia.pc.timer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.zallavia.bluvault.ah.service.AuditHistoryService;
import com.zallavia.bluvault.settings.service.SettingsService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.pc.BackEnd;
import com.zallavia.pcbd.domain.Cloud;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import jakarta.mail.Address;
import jakarta.mail.internet.MimeMessage;

import org.apache.commons.io.FileUtils;
import org.bson.Document;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.impl.matchers.KeyMatcher;
import org.quartz.listeners.JobListenerSupport;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Update;

/** LicenseUpdateTimer, LicenseKeyTamperTimer, CloudUpdateTimer, PackExpiryTimer, MiniCloudExpiryTimer, MCSizeCheckJob. */
class LicencePacksMiniCloudsTest {

	/**
	 * Values are in milliseconds; DAY is 86,400,000.
	 */
	private static final long HOUR = 3600000L;
	private static final long DAY = 24 * HOUR;
	/**
	 * Every collection a test here writes to; all of them are dropped after each test, while the
	 * cloud document is only partly reset.
	 */
	private static final List<String> COLLECTIONS = List.of("auditHistory", "tamperDetection", "cloudProperties",
			"release", "backupPolicy", "user", "miniCloud", "miniCloudAccess", "backUpImage");

	private final MongoTemplate mongo = BackEnd.mongo();
	private final CloudConfigRegistry registry = BackEnd.context().getBean(CloudConfigRegistry.class);
	/**
	 * The folders are resolved from cloud 1's config and emptied in cleanUp, so a key file or
	 * download left by one test cannot satisfy another.
	 */
	private final File keyFolder = new File(registry.get(1).value("licenseKeyFolder", null));
	private final File clientFolder = new File(registry.get(1).getPropertyFileValueClientDownloadPath());

	@BeforeEach
	void forgetMails() throws Exception {
		// Mails left over from earlier classes would otherwise end up in this test's sorted list.
		BackEnd.takeMails();
	}

	@AfterEach
	void cleanUp() throws Exception {
		COLLECTIONS.forEach(mongo::dropCollection);
		mongo.remove(query(where("schedulerName").is("miniCloudExpiry")), "report_scheduler");
		mongo.updateFirst(query(where("cloudId").is(1)),
				new Update().unset("licenseKeyFileName").unset("licenseKey").unset("tampered"), "cloud");
		FileUtils.cleanDirectory(keyFolder);
		FileUtils.cleanDirectory(clientFolder);
	}

	@Test
	void refusedLicenceUpdateChangesNothing() throws Exception {
		mongo.updateFirst(query(where("cloudId").is(1)),
				new Update().set("licenseKeyFileName", "demo.lic").set("licenseKey", "licence as stored"), "cloud");
		Files.writeString(new File(keyFolder, "demo.lic").toPath(), "key file as installed");
		// This snapshots the whole cloud document: a refused update must leave every field
		// unchanged, not just the key.
		Document before = cloud();

		assertNull(BackEnd.runStaticJob(LicenseUpdateTimer.class));
		// Calling the service directly shows the refusal the job met: status 403.
		assertEquals(403, BackEnd.context().getBean(LicenseService.class).updateLicenseFromZallaviaApi("demo"));

		assertEquals(before, cloud());
		assertEquals("key file as installed", Files.readString(new File(keyFolder, "demo.lic").toPath()));
	}

	@Test
	void tamperTimerRecordsMissingOrAlteredKeyFile() throws Exception {
		// The cloud names a key file, but cleanUp emptied the key folder, so the file is missing
		// when the timer runs.
		mongo.updateFirst(query(where("cloudId").is(1)),
				new Update().set("licenseKeyFileName", "demo.lic").set("licenseKey", "licence as stored"), "cloud");

		assertNull(BackEnd.runReportJob(new Document("schedulerName", "licenseKeyTamperTimerTriggeredOn")));

		Document audit = mongo.findOne(query(where("cloudId").is(1)), Document.class, "auditHistory");
		assertEquals("Tampering detected-License key not found on the server", audit.get("action"));
		assertEquals("demo", audit.get("cloudName"));
		assertEquals(3, audit.get("actionType"));
		assertEquals(true, cloud().get("tampered"));
		assertEquals("demo.lic", mongo.findOne(query(where("tampered").is(true)), Document.class, "tamperDetection").get("fileName"));
		// Besides the audit entry, the test expects tampering to flag the cloud, record the file
		// in tamperDetection and set restartServices in cloudProperties.
		assertEquals(true, mongo.findOne(query(where("cloudId").is(1)), Document.class, "cloudProperties").get("restartServices"));

		// a key file that differs from the stored licence counts as tampering too
		Files.writeString(new File(keyFolder, "demo.lic").toPath(), "licence edited by hand");
		Cloud cloud = mongo.findOne(query(where("cloudId").is(1)), Cloud.class);
		// The mismatch case goes straight through SettingsService.updateLicense with the "tamper"
		// argument instead of the timer; exactly one audit entry with the mismatch text is
		// expected.
		BackEnd.context().getBean(SettingsService.class).updateLicense("demo.lic", "tamper", null, "demo", "",
				BackEnd.context().getBean(AuditHistoryService.class), cloud, 1);
		assertEquals(1, mongo.count(query(where("action").is("Tampering detected-License key does not match the licence")),
				"auditHistory"));
	}

	@Test
	void cloudUpdateDownloadsNewerClientBuilds() throws Exception {
		// There are three releases: one whose group is None, a Windows client at 5.0.0 and a Mac
		// client at 5.1.0.
		mongo.insert(List.of(release("r1", "Paracloud", "None", "4.0.0"), release("r2", "Blusync", "Windows", "5.0.0"),
				release("r3", "Blusync", "Mac", "5.1.0")), "release");

		assertNull(BackEnd.runStaticJob(CloudUpdateTimer.class));

		// The Windows client is expected to move to the 5.2.0 build and to be saved in a file
		// named after its group; the Mac client keeps 5.1.0 and gets no file.
		assertEquals(Files.readString(new File("stubs/data/vendor/builds/blusync-windows-5.2.0.txt").toPath()),
				Files.readString(new File(clientFolder, "Windows").toPath()));
		Document windows = mongo.findOne(query(where("releaseId").is("r2")), Document.class, "release");
		assertEquals("5.2.0", windows.get("productVersion"));
		assertTrue(windows.getString("downloadLink").endsWith("/api/download/blusync-windows-5.2.0.txt"));
		assertEquals("5.1.0", mongo.findOne(query(where("releaseId").is("r3")), Document.class, "release").get("productVersion"));
		assertFalse(new File(clientFolder, "Mac").exists());
	}

	@Test
	void packExpiryMailsInsideTheFreemiumWindowAndCancelsAtTheEnd() throws Exception {
		long now = System.currentTimeMillis();
		// The recipients are an active admin, an inactive admin and a non-admin who is read-only
		// admin of Gold; the inactive admin gets nothing.
		mongo.insert(List.of(user("admin", true, true, null), user("former", true, false, null),
				user("reseller", false, true, "Gold")), "user");
		// Gold is active and holds free packs (cost 0) ending in 3, 7 and 8 days plus an hour and
		// in one hour, plus a paid pack that ended an hour ago. Lapsed is inactive, with one paid
		// pack that ended an hour ago.
		mongo.insert(List.of(policy("Gold", true, pack("F3", 0, now + 3 * DAY + HOUR), pack("F7", 0, now + 7 * DAY + HOUR),
				pack("F8", 0, now + 8 * DAY + HOUR), pack("F0", 0, now + HOUR), pack("P", 10, now - HOUR)),
				policy("Lapsed", false, pack("S", 10, now - HOUR))), "backupPolicy");

		assertNull(BackEnd.runReportJob(new Document("schedulerName", "packExpiryTimer")));

		List<String> mails = mails();
		// Sorting puts the "The plan" lines first. The free pack ending within the hour and the
		// paid pack of the inactive policy are cancelled and mailed to the admin only. The 3- and
		// 7-day free packs warn both the admin and the read-only admin, and the 8-day pack mails
		// no one.
		assertEquals(List.of("The plan F0 of demo is cancelled to admin@demo.example",
				"The plan S of demo is cancelled to admin@demo.example",
				"Your free plan F3 ends on " + date(now + 3 * DAY + HOUR) + " to admin@demo.example",
				"Your free plan F3 ends on " + date(now + 3 * DAY + HOUR) + " to reseller@demo.example",
				"Your free plan F7 ends on " + date(now + 7 * DAY + HOUR) + " to admin@demo.example",
				"Your free plan F7 ends on " + date(now + 7 * DAY + HOUR) + " to reseller@demo.example"), mails);
		// Collects the skuCodes still active, in stored order; F0 and S must be gone, while P, a
		// paid pack past its end in an active policy, stays.
		List<String> active = new ArrayList<>();
		for (Document policy : mongo.findAll(Document.class, "backupPolicy")) {
			for (Document pack : policy.getList("packs", Document.class)) {
				if (pack.getBoolean("subscriptionActive")) {
					active.add(pack.getString("skuCode"));
				}
			}
		}
		assertEquals(List.of("F3", "F7", "F8", "P"), active);
	}

	@Test
	void miniCloudExpiryMailsOnTheConfiguredDaysAndRemovesAccessAfterTheDate() throws Exception {
		// With days "3,0", only the disable date 3 days ahead is expected to be mailed; the one 2
		// days ahead is not mailed.
		mongo.insert(new Document("cloudId", 1).append("schedulerName", "miniCloudExpiry").append("days", "3,0"),
				"report_scheduler");
		mongo.insert(List.of(user("alice", false, true, null), user("bob", false, true, null)), "user");
		miniCloud("_mc_Projects", LocalDate.now().plusDays(3));
		// Its date was yesterday, so the non-owner's access is expected to be removed while the
		// owner's stays.
		miniCloud("Archive", LocalDate.now().minusDays(1));
		miniCloud("Later", LocalDate.now().plusDays(2));
		// a disable date in another form is no date: nothing is mailed or removed
		miniCloud("Iso", LocalDate.now().plusDays(3));
		mongo.updateFirst(query(where("miniCloudName").is("Iso")), Update.update("mcDisableDate", "2000-01-01"), "miniCloud");

		assertNull(BackEnd.behindDisabledCloud("miniCloudExpiryTrigger",
				() -> BackEnd.runReportJob(new Document("schedulerName", "miniCloudExpiryTriggeredOn"))));

		// The subject drops the _mc_ prefix and shows the date as dd-MMM-yyyy with English month
		// names.
		String subject = "Mini cloud Projects is disabled on "
				+ LocalDate.now().plusDays(3).format(DateTimeFormatter.ofPattern("dd-MMM-yyyy", Locale.ENGLISH));
		assertEquals(List.of(subject + " to alice@demo.example", subject + " to bob@demo.example"), mails());
		// Sorted by String order, where '_' comes after capital letters, so _mc_Projects comes
		// last; only the non-owner's access to Archive is missing.
		assertEquals(List.of("Archive alice", "Iso alice", "Iso bob", "Later alice", "Later bob", "_mc_Projects alice", "_mc_Projects bob"),
				mongo.findAll(Document.class, "miniCloudAccess").stream()
						.map(access -> access.getString("miniCloudName") + " " + access.getString("userName")).sorted().toList());
	}

	@Test
	void sizeCheckClosesUploadsOnlyAboveTheQuota() throws Exception {
		// quota in MB: 1.2 MB in the folder tree is over 1, exactly 1 MB (deleted files aside) is not, 0 is none
		mongo.insert(List.of(new Document("cloudId", 1).append("miniCloudName", "Full").append("mcQuota", 1),
				new Document("cloudId", 1).append("miniCloudName", "Exact").append("mcQuota", 1),
				new Document("cloudId", 1).append("miniCloudName", "Open").append("mcQuota", 0)), "miniCloud");
		// devicePath links the folder trees. Full holds two files of 600,000 bytes, one nested in
		// docs, 1,200,000 in all against 1,048,576. Exact holds exactly 1,048,576 plus a deleted
		// file. Open holds 5,000,000 with quota 0.
		mongo.insert(List.of(image("ZallaVia", "Full", true, 0), image("ZallaVia/Full", "a.bin", false, 600000),
				image("ZallaVia/Full", "docs", true, 0), image("ZallaVia/Full/docs", "b.bin", false, 600000),
				image("ZallaVia", "Exact", true, 0), image("ZallaVia/Exact", "c.bin", false, 1048576),
				image("ZallaVia/Exact", "gone.bin", false, 1000).append("deleted", true),
				image("ZallaVia", "Open", true, 0), image("ZallaVia/Open", "d.bin", false, 5000000)), "backUpImage");

		// The flags are read only after runSizeCheck returns, which is after the job has
		// completed.
		BackEnd.behindDisabledCloud("mCSizeCheckJobTrigger", () -> {
			runSizeCheck();
			return null;
		});

		assertEquals(false, miniCloudDocument("Full").get("uploadAllowed"));
		assertEquals(true, miniCloudDocument("Exact").get("uploadAllowed"));
		assertEquals(true, miniCloudDocument("Open").get("uploadAllowed"));
	}

	/** MCSizeCheckJob sleeps five minutes after each cloud: once it has set the flags, wake it. */
	private void runSizeCheck() throws Exception {
		// The listener reacts only to this key, and the interrupt loop relies on it being the key
		// of the job run below.
		JobKey key = new JobKey("mCSizeCheckJobJob");
		// A one-element array lets the anonymous listener hand the thread back to this method.
		Thread[] worker = new Thread[1];
		BackEnd.scheduler().getListenerManager().addJobListener(new JobListenerSupport() {
			public String getName() {
				return "size-check-worker";
			}

			public void jobToBeExecuted(JobExecutionContext context) {
				// Records the thread that runs the job, which is the one to interrupt later.
				worker[0] = Thread.currentThread();
			}
		}, KeyMatcher.keyEquals(key));
		try {
			// supplyAsync cannot throw checked exceptions, so a failure is wrapped in
			// CompletionException and surfaces from run.get() as an ExecutionException.
			CompletableFuture<JobExecutionException> run = CompletableFuture.supplyAsync(() -> {
				try {
					return BackEnd.runStaticJob(MCSizeCheckJob.class);
				} catch (Exception e) {
					throw new CompletionException(e);
				}
			});
			long end = System.currentTimeMillis() + 60000;
			// Polls every 100 ms, for at most 60 s, until all three mini clouds carry an
			// uploadAllowed field.
			while (mongo.count(query(where("uploadAllowed").exists(true)), "miniCloud") < 3 && System.currentTimeMillis() < end) {
				Thread.sleep(100);
			}
			// Waits an extra half second after the flags appear before the first interrupt.
			Thread.sleep(500);
			// Interrupts every 200 ms until the job completes, which also covers a sleep the job
			// starts after an earlier interrupt.
			while (!run.isDone()) {
				worker[0].interrupt();
				Thread.sleep(200);
			}
			assertNull(run.get());
		} finally {
			// Removing the listener by name stops it from firing on later runs of the same key.
			BackEnd.scheduler().getListenerManager().removeJobListener("size-check-worker");
		}
	}

	private Document cloud() {
		return mongo.findOne(query(where("cloudId").is(1)), Document.class, "cloud");
	}

	private Document miniCloudDocument(String name) {
		return mongo.findOne(query(where("miniCloudName").is(name)), Document.class, "miniCloud");
	}

	/** The received mails as "subject to recipient", sorted. */
	private static List<String> mails() throws Exception {
		// A TreeSet sorts the lines and merges exact duplicates, and each recipient gives its own
		// line: a mail with subject S to addresses a and b yields "S to a" and "S to b".
		TreeSet<String> mails = new TreeSet<>();
		for (MimeMessage mail : BackEnd.takeMails()) {
			for (Address to : mail.getAllRecipients()) {
				mails.add(mail.getSubject() + " to " + to);
			}
		}
		return new ArrayList<>(mails);
	}

	private static String date(long ms) {
		// Formats as dd/MM/yyyy in the JVM's default time zone, the form the free-plan subjects
		// are expected to use.
		return new SimpleDateFormat("dd/MM/yyyy").format(ms);
	}

	private static Document release(String id, String family, String group, String version) {
		return new Document("releaseId", id).append("productFamily", family).append("productMinorGroup", group)
				.append("productVersion", version);
	}

	private static Document user(String name, boolean admin, boolean active, String readOnlyAdminOf) {
		Document user = new Document("cloudId", 1).append("userName", name)
				.append("emailId", name + "@demo.example").append("displayName", name).append("admin", admin)
				.append("active", active);
		if (readOnlyAdminOf != null) {
			// Makes the user read-only admin of one policy, listed under
			// backupPoliciesAdminList.backupPoliciesAdmin.
			user.append("readOnlyAdmin", true).append("backupPoliciesAdminList",
					new Document("backupPoliciesAdmin", List.of(readOnlyAdminOf)));
		}
		return user;
	}

	private static Document policy(String name, boolean active, Document... packs) {
		return new Document("cloudId", 1).append("policyName", name).append("active", active).append("packs", List.of(packs));
	}

	private static Document pack(String sku, double cost, long end) {
		// Every pack starts active; subscriptionEndDate is in epoch milliseconds.
		return new Document("subscriptionId", "sub-" + sku).append("skuCode", sku).append("cost", cost)
				.append("subscriptionActive", true).append("subscriptionEndDate", end);
	}

	/** A mini cloud owned by alice, with access for alice and bob. */
	private void miniCloud(String name, LocalDate disableOn) {
		// The disable date is stored as text in dd-MMM-yyyy with English month names; the expiry
		// test overwrites one mini cloud's date with another form to check that it is ignored.
		mongo.insert(new Document("cloudId", 1).append("miniCloudName", name).append("owner", "alice")
				.append("mcDisableDate", disableOn.format(DateTimeFormatter.ofPattern("dd-MMM-yyyy", Locale.ENGLISH))),
				"miniCloud");
		// Every mini cloud gives both users access, so removals show up as missing access entries.
		for (String user : List.of("alice", "bob")) {
			mongo.insert(new Document("cloudId", 1).append("miniCloudName", name).append("userName", user), "miniCloudAccess");
		}
	}

	private static Document image(String path, String name, boolean folder, long size) {
		// devicePath is the parent folder, and fileName is the file or folder placed inside it.
		return new Document("cloudId", 1).append("devicePath", path).append("fileName", name).append("folder", folder)
				.append("size", size);
	}
}
