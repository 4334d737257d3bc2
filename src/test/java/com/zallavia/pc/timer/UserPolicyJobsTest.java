/*
 * Checks the user and device rules that three jobs apply from each user's policy: soft-blocked
 * users are blocked once their grace period ends, users blocked too long are deleted and archived
 * with their devices, and devices out of contact are blocked and later deleted. Each test inserts
 * users, policies and devices for cloud 1, runs one job through BackEnd.runReportJob behind a
 * disabled cloud, and reads the result back from the collections. The collections are dropped
 * after each test, so no test sees another's data.
 */
package com.zallavia.pc.timer;

import static com.zallavia.pc.timer.CleanerJobsTest.daysAgo;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.zallavia.pc.BackEnd;

import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;

/** The soft-block, user-delete and device block/delete rules. */
class UserPolicyJobsTest {

	/**
	 * One template is used for the inserts, the job's results and the cleanup.
	 */
	private final MongoTemplate mongo = BackEnd.mongo();

	@AfterEach
	void dropData() {
		List.of("user", "device", "backupPolicy", "deletedUser").forEach(mongo::dropCollection);
	}

	/**
	 * Distinct names are sorted so that lists can be compared whatever order the database returns.
	 */
	private List<String> names(Query query, String collection) {
		return mongo.findDistinct(query, "userName", collection, String.class).stream().sorted().toList();
	}

	/**
	 * A blockedTimestamp of 0 stands for users that were never blocked.
	 */
	private static Document user(String userName, String policyName, boolean active, long blockedTimestamp) {
		return new Document("cloudId", 1).append("userName", userName).append("policyName", policyName).append("active", active)
				.append("blockedTimestamp", blockedTimestamp);
	}

	@Test
	void softBlockedUsersAreBlockedOnceTheGracePeriodEnds() throws Exception {
		// One user was soft-blocked 10 days ago and one 2 days ago; the grace period lies
		// somewhere in between, and the test does not fix it more precisely.
		mongo.insert(List.of(user("late", "P", true, 0).append("softBlocked", true).append("softBlockedTimestamp", daysAgo(10)),
				user("inGrace", "P", true, 0).append("softBlocked", true).append("softBlockedTimestamp", daysAgo(2))), "user");
		// The job is chosen by the schedulerName of the entry handed to runReportJob, and a null
		// result means it ran without error.
		assertNull(BackEnd.behindDisabledCloud("AutoBlockSoftBlockedUsersTimer",
				() -> BackEnd.runReportJob(new Document("schedulerName", "AutoBlockSoftBlockedUsersTimer"))));
		assertEquals(List.of("late"), names(query(where("active").is(false)), "user"));
		assertEquals(List.of("inGrace"), names(query(where("softBlocked").is(true)), "user"));
		Document late = mongo.findOne(query(where("userName").is("late")), Document.class, "user");
		// The block time is set at the run itself, so it is newer than one day ago.
		assertTrue(late.getLong("blockedTimestamp") > daysAgo(1));
	}

	@Test
	void usersBlockedLongerThanTheirPolicyAllowsAreDeleted() throws Exception {
		// Policy P deletes users blocked longer than 30 days; Q has no limit, so its users are
		// never deleted.
		mongo.insert(List.of(new Document("cloudId", 1).append("policyName", "P").append("deleteBlockedUserAfterDays", 30),
				new Document("cloudId", 1).append("policyName", "Q")), "backupPolicy");
		// Only "old" is blocked for 40 days under P; "recent" is within the 30 days, "noLimit" is
		// under Q, and "active" is not blocked at all.
		mongo.insert(List.of(user("old", "P", false, daysAgo(40)), user("recent", "P", false, daysAgo(10)),
				user("noLimit", "Q", false, daysAgo(40)), user("active", "P", true, daysAgo(40))), "user");
		// Devices d1 and d2 belong to the deleted user and must be archived with it; d3 belongs to
		// a user who is kept.
		mongo.insert(List.of(new Document("cloudId", 1).append("userName", "old").append("deviceUUID", "d1"),
				new Document("cloudId", 1).append("userName", "old").append("deviceUUID", "d2"),
				new Document("cloudId", 1).append("userName", "recent").append("deviceUUID", "d3")), "device");
		assertNull(BackEnd.behindDisabledCloud("autoDeleteUserTimerTrigger",
				() -> BackEnd.runReportJob(new Document("schedulerName", "autoDeleteUserTimerTriggeredOn"))));
		assertEquals(List.of("old"), names(query(where("deleted").is(true)), "user"));
		Document deleted = mongo.findOne(new Query(), Document.class, "deletedUser");
		// The archive record holds the cloud, the user and the UUIDs of every one of that user's
		// devices, sorted here for the comparison.
		assertEquals(List.of(1, "old", List.of("d1", "d2")), List.of(deleted.get("cloudId"), deleted.get("userName"),
				deleted.getList("deviceUUIDs", String.class).stream().sorted().toList()));
		// One archive record shows that no one other than "old" was archived.
		assertEquals(1, mongo.count(new Query(), "deletedUser"));
	}

	@Test
	void devicesOutOfContactAreBlockedThenDeletedByTheirUsersPolicy() throws Exception {
		// Under P a device is blocked after 10 days without contact and deleted after 30; Q sets
		// neither limit.
		mongo.insert(List.of(new Document("cloudId", 1).append("policyName", "P").append("blockDeviceAfterDays", 10)
				.append("deleteDeviceAfterDays", 30), new Document("cloudId", 1).append("policyName", "Q")), "backupPolicy");
		mongo.insert(List.of(user("u", "P", true, 0), user("v", "Q", true, 0)), "user");
		// Each row gives a user, a UUID and the days since last contact: u5 is kept, u15 is
		// blocked, u40 is blocked and deleted, and v40 is untouched because its user's policy is
		// Q.
		for (String[] device : new String[][] { { "u", "u5", "5" }, { "u", "u15", "15" }, { "u", "u40", "40" }, { "v", "v40", "40" } }) {
			mongo.insert(new Document("cloudId", 1).append("userName", device[0]).append("deviceUUID", device[1])
					.append("lastConnectedTimestamp", daysAgo(Integer.parseInt(device[2]))), "device");
		}
		assertNull(BackEnd.behindDisabledCloud("autoDeviceBlockerTimerTrigger",
				() -> BackEnd.runReportJob(new Document("schedulerName", "autoBlockDeviceByPolicyDataTriggeredOn"))));
		assertEquals(List.of("u15", "u40"), uuids(query(where("blocked").is(true))));
		assertEquals(List.of("u40"), uuids(query(where("deleted").is(true))));
	}

	/**
	 * Sorted like names, so that the comparison does not depend on the order the database returns.
	 */
	private List<String> uuids(Query query) {
		return mongo.findDistinct(query, "deviceUUID", "device", String.class).stream().sorted().toList();
	}
}
