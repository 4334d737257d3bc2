/*
 * Checks how the scheduler follows a report_scheduler entry: a new entry gets a job that runs on
 * the entry's cron, a changed cronExprestion with a later modifiedTimestamp reschedules that job's
 * trigger, and removing the entry removes the job. A second test fires three jobs that do nothing
 * and expects each to return null.
 */
package com.zallavia.pc.timer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.quartz.CronTrigger;
import org.quartz.JobKey;
import org.quartz.TriggerKey;
import org.springframework.data.mongodb.core.query.Update;

import com.zallavia.pc.BackEnd;

class SchedulerTimerTrigerTest {

	@Test
	void startsReschedulesAndStopsTheJobOfAnEntry() throws Exception {
		// One record is 40 days old (40 times the 86400000 ms of a day) and one is new, so the
		// cleanup must delete only the old one.
		BackEnd.mongo().insert(List.of(
				Document.parse("{cloudId: 1, userName: 'old', timestamp: " + (System.currentTimeMillis() - 40L * 86400000) + "}"),
				Document.parse("{cloudId: 1, userName: 'recent', timestamp: " + System.currentTimeMillis() + "}")),
				"syncOverView");
		// an entry of cloud 2, listed before cloud 1 and with the job switched off: its job is scheduled
		// all the same and cleans cloud 1
		BackEnd.behindDisabledCloud("deleteSyncOverviewTrigger", () -> {
			// The cron fires every 2 seconds, so the cleanup runs soon after the job is scheduled.
			Document entry = Document.parse("{cloudId: 2, schedulerName: 'DELETESYNCOVERVIEWTRIGGEREDON', cronExprestion: '*/2 * * * * ?', createdTimestamp: 1000}");
			BackEnd.mongo().insert(entry, "report_scheduler");
			String id = entry.getObjectId("_id").toHexString();
			JobKey job = new JobKey(id);
			// The trigger is named after the job class, and the group is the entry's id.
			TriggerKey trigger = new TriggerKey(DeleteSyncOverviewTimer.class.getName(), id);

			BackEnd.awaitJob(job, true);
			// Polls for up to 20 s until the old record is gone; the assertion below reports the
			// outcome if time runs out.
			long end = System.currentTimeMillis() + 20000;
			while (BackEnd.mongo().count(query(where("userName").is("old")), "syncOverView") > 0 && System.currentTimeMillis() < end) {
				Thread.sleep(200);
			}
			assertEquals(List.of("recent"), BackEnd.mongo().findDistinct(query(where("cloudId").is(1)), "userName", "syncOverView", String.class));

			// modifiedTimestamp 2000 is later than createdTimestamp 1000, which marks the entry as
			// changed.
			BackEnd.mongo().updateFirst(query(where("_id").is(entry.getObjectId("_id"))),
					new Update().set("cronExprestion", BackEnd.NEVER).set("modifiedTimestamp", 2000L), "report_scheduler");
			end = System.currentTimeMillis() + 40000;
			// Polls for up to 40 s until the trigger carries the new cron expression.
			while (!BackEnd.NEVER.equals(((CronTrigger) BackEnd.scheduler().getTrigger(trigger)).getCronExpression())) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("never rescheduled");
				}
				Thread.sleep(200);
			}

			BackEnd.mongo().remove(query(where("_id").is(entry.getObjectId("_id"))), "report_scheduler");
			BackEnd.awaitJob(job, false);
			return null;
		});
		BackEnd.mongo().dropCollection("syncOverView");
	}

	@Test
	void theJobsThatDoNothingAreScheduledAndRunWithoutError() throws Exception {
		for (Class<?> job : List.of(ExternalStorageFileImageUpdateTimer.class, StatisticsUpdaterTimer.class,
				UserStatusCheckForOffice365Job.class)) {
			assertNull(BackEnd.runStaticJob(job), job.getSimpleName());
		}
	}
}
