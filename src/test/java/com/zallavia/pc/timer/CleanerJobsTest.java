/*
 * Tests six cleaner jobs against BackEnd's shared back end: audit history, unusual activity, old
 * downloads, support logs, expired shares and authorization tokens. Each test seeds cloud 1 data
 * and runs the job once, mostly inside behindDisabledCloud so that a cloud 2 with the job off is
 * listed first. It then asserts which records, files and audit entries remain. dropData drops the
 * touched collections after each test. Per-cloud properties and edits to the cloud document are
 * undone in finally blocks, because the settings outlive the test.
 */
package com.zallavia.pc.timer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.zallavia.paracloud.constant.ParaMailHelperConstant;
import com.zallavia.pc.BackEnd;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

/** The audit, unusual-activity, downloads, support-log, share and token cleaners. */
class CleanerJobsTest {

	/**
	 * The first BackEnd.mongo() call starts the whole back end; later instances get the same
	 * template.
	 */
	private final MongoTemplate mongo = BackEnd.mongo();

	@AfterEach
	void dropData() {
		List.of("auditHistory", "unusualActivity", "supportLog", "sharedFileImage", "usersSharedFile", "user",
				"authorizationToken").forEach(mongo::dropCollection);
	}

	static long daysAgo(int days) {
		// days is multiplied as a long. 400 days is 34,560,000,000 ms, which would overflow an
		// int.
		return System.currentTimeMillis() - days * 86400000L;
	}

	private List<String> values(Query query, String field, String collection) {
		return mongo.findDistinct(query, field, collection, String.class).stream().sorted().toList();
	}

	@Test
	void auditCleanerKeepsTheConfiguredDaysButNeverLessThanThirty() throws Exception {
		// With the default retention, 20 and 40 days survive and 400 does not.
		for (int age : new int[] { 20, 40, 400 }) {
			mongo.insert(new Document("cloudId", 1).append("actionOn", "age" + age).append("timestamp", daysAgo(age)), "auditHistory");
		}
		mongo.insert(new Document("cloudId", 2).append("actionOn", "other cloud").append("timestamp", daysAgo(400)), "auditHistory");
		assertNull(BackEnd.behindDisabledCloud("auditCleanerTimerTrigger", () -> BackEnd.runStaticJob(AuditHistoryCleanerTimer.class)));
		assertEquals(List.of("age20", "age40", "other cloud"), values(new Query(), "actionOn", "auditHistory"));

		// Ten days is below the floor of thirty, so 30 applies: the 40-day entry now goes and the
		// 20-day one stays.
		ParaMailHelperConstant.getProperties().setProperty("cloud.1.daysToKeepAuditLog", "10");
		try {
			// The second run is not behind behindDisabledCloud; only cloud 1 exists.
			assertNull(BackEnd.runStaticJob(AuditHistoryCleanerTimer.class));
		} finally {
			ParaMailHelperConstant.getProperties().remove("cloud.1.daysToKeepAuditLog");
		}
		assertEquals(List.of("age20", "other cloud"), values(new Query(), "actionOn", "auditHistory"));
	}

	@Test
	void unusualActivityCleanerDeletesRecordsPastTheAuditRetention() throws Exception {
		mongo.insert(List.of(new Document("cloudId", 1).append("action", "recent").append("timestamp", daysAgo(40)),
				new Document("cloudId", 1).append("action", "old").append("timestamp", daysAgo(400))), "unusualActivity");
		// The job name serves both as the report entry's schedulerName and as the key switched off
		// for cloud 2.
		assertNull(BackEnd.behindDisabledCloud("UnusualAuditHistoryCleanerTimer",
				() -> BackEnd.runReportJob(new Document("schedulerName", "UnusualAuditHistoryCleanerTimer"))));
		assertEquals(List.of("recent"), values(new Query(), "action", "unusualActivity"));
	}

	@Test
	void oldDownloadsAreDeletedAndAudited() throws Exception {
		File downloads = new File("/zallavia/Downloads");
		// created is the topmost directory this test makes. It is null if Downloads already
		// existed; it is /zallavia if neither /zallavia nor Downloads existed. Cleanup then
		// removes only what the test added.
		File created = downloads.exists() ? null : downloads.getParentFile().exists() ? downloads : downloads.getParentFile();
		File folder = new File(downloads, "test-" + System.nanoTime());
		folder.mkdirs();
		File old = new File(folder, "old.zip");
		File recent = new File(folder, "new.zip");
		try {
			Files.writeString(old.toPath(), "old");
			Files.writeString(recent.toPath(), "new");
			// Only old.zip is backdated; new.zip keeps its fresh modification time.
			old.setLastModified(daysAgo(400));
			assertNull(BackEnd.behindDisabledCloud("deleteOldDownloadsJobCleaner",
					() -> BackEnd.runReportJob(new Document("schedulerName", "deleteOldDownloadsJobTimer"))));
			assertFalse(old.exists());
			assertTrue(recent.exists());
			Document audit = mongo.findOne(new Query(), Document.class, "auditHistory");
			// The audit names the file relative to Downloads, and exactly one entry is written,
			// for the deleted file alone.
			assertEquals(folder.getName() + "/old.zip from downloads", audit.get("actionOn"));
			assertEquals(List.of(1, "deleted file :", "Auto Job", 4), List.of(audit.get("cloudId"), audit.get("action"),
					audit.get("actionBy"), audit.get("actionType")));
			assertEquals(1, mongo.count(new Query(), "auditHistory"));
		} finally {
			FileUtils.deleteDirectory(created == null ? folder : created);
		}
	}

	@Test
	void supportLogsOlderThanTheConfiguredDaysAreDeletedWithTheirFiles() throws Exception {
		File recent = File.createTempFile("support", ".log");
		File old = File.createTempFile("support", ".log");
		mongo.insert(List.of(new Document("cloudId", 1).append("filePath", recent.getPath()).append("timestamp", daysAgo(5)),
				new Document("cloudId", 1).append("filePath", old.getPath()).append("timestamp", daysAgo(20))), "supportLog");
		try {
			runSupportLogsCleaner(1, "10", "supportLogsCleaner");
			assertFalse(old.exists());
			assertEquals(List.of(recent.getPath()), values(new Query(), "filePath", "supportLog"));

			// A cloud without a configured retention keeps the default 30 days, whatever an earlier cloud set.
			runSupportLogsCleaner(2, "1", "none");
			assertEquals(List.of(recent.getPath()), values(new Query(), "filePath", "supportLog"));
		} finally {
			recent.delete();
		}
	}

	/** Runs the support-log cleaner with that cloud's configured days, behind BackEnd.behindDisabledCloud's cloud 2. */
	private void runSupportLogsCleaner(int cloudId, String noOfDays, String cloud2Key) throws Exception {
		// A per-cloud config entry in report_scheduler, separate from the job entry that
		// runReportJob creates; noOfDays is stored as a string.
		Document config = new Document("cloudId", cloudId).append("schedulerName", "supportLogsCleaner").append("noOfDays", noOfDays);
		mongo.insert(config, "report_scheduler");
		try {
			assertNull(BackEnd.behindDisabledCloud(cloud2Key,
					() -> BackEnd.runReportJob(new Document("schedulerName", "supportLogsCleanerTriggeredOn"))));
		} finally {
			// Removed so that the next run sees only its own cloud's config.
			mongo.remove(query(where("_id").is(config.get("_id"))), "report_scheduler");
		}
	}

	@Test
	void expiredSharesAreDeletedWithTheirUserRows() throws Exception {
		// ObjectIds from one process increase in creation order, so valid sorts before never,
		// matching the sorted list below.
		ObjectId expired = new ObjectId(), valid = new ObjectId(), never = new ObjectId();
		// validUntil 0 survives the run, so 0 means no expiry here.
		mongo.insert(List.of(share(expired, System.currentTimeMillis() - 1000), share(valid, System.currentTimeMillis() + 86400000L),
				share(never, 0)), "sharedFileImage");
		for (ObjectId id : List.of(expired, valid, never)) {
			mongo.insert(new Document("cloudId", 1).append("sharedFileImageId", id), "usersSharedFile");
		}
		assertNull(BackEnd.behindDisabledCloud("fileSharingCleanerTrigger",
				() -> BackEnd.runReportJob(new Document("schedulerName", "fileShareCleaningExpiryTriggeredOn"))));
		List<ObjectId> left = List.of(valid, never);
		assertEquals(left, mongo.findDistinct(new Query(), "_id", "sharedFileImage", ObjectId.class).stream().sorted().toList());
		// The usersSharedFile row of the expired share goes with it.
		assertEquals(left, mongo.findDistinct(new Query(), "sharedFileImageId", "usersSharedFile", ObjectId.class).stream().sorted().toList());
	}

	private static Document share(ObjectId id, long validUntil) {
		return new Document("_id", id).append("cloudId", 1).append("validUntil", validUntil);
	}

	@Test
	void expiredAndSurplusTokensAreDeletedForUsersNotDeleted() throws Exception {
		// 'gone' is a deleted user; its expired token survives because the job skips deleted
		// users.
		mongo.insert(List.of(new Document("cloudId", 1).append("userName", "ann").append("active", true),
				new Document("cloudId", 1).append("userName", "gone").append("deleted", true)), "user");
		long now = System.currentTimeMillis();
		// ann has three live unlimited tokens, created at 1, 2 and 3. With noOfDevicesAllowed 2,
		// 'first' goes as the oldest. Limited tokens don't count toward the limit, but the expired
		// one goes.
		mongo.insert(List.of(token("ann", "expired", 1, now - 1000, false), token("ann", "first", 1, now + 60000, false),
				token("ann", "second", 2, now + 60000, false), token("ann", "third", 3, now + 60000, false),
				token("ann", "limitedExpired", 4, now - 1000, true), token("ann", "limited", 4, now + 60000, true),
				token("gone", "ofDeletedUser", 1, now - 1000, false)), "authorizationToken");
		mongo.updateFirst(query(where("cloudId").is(1)), Update.update("noOfDevicesAllowed", 2), "cloud");
		try {
			assertNull(BackEnd.behindDisabledCloud("authorizationTokenCleanerTimerTrigger",
					() -> BackEnd.runStaticJob(AuthorizationTokenCleanerTimer.class)));
		} finally {
			mongo.updateFirst(query(where("cloudId").is(1)), new Update().unset("noOfDevicesAllowed"), "cloud");
		}
		assertEquals(List.of("limited", "ofDeletedUser", "second", "third"), values(new Query(), "token", "authorizationToken"));
	}

	/**
	 * created is a small ordinal and not a clock time; only the order of the values matters to the
	 * job.
	 */
	private static Document token(String userName, String token, long created, long expiry, boolean limitedValidity) {
		return new Document("cloudId", 1).append("userName", userName).append("token", token).append("createdTimestamp", created)
				.append("expiryTimestamp", expiry).append("limitedValidity", limitedValidity);
	}
}
