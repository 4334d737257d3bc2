/*
 * Contract for the delete-timer job: count files with surplus revisions, delete those revisions
 * one page at a time, and record the run.
 */
package com.zallavia.rf.service;

import com.zallavia.pcbd.domain.Cloud;

public interface DeleteTimerService {

	Long getCountOfAllLatestFileRevisions(int cloudId, String cloudName, boolean versioningEnabled);

	/**
	 * skip and limit page over files, not over individual revisions.
	 */
	void deleteOlderFileRevisionsBasedOnRevisionCount(int cloudId, String cloudName, Cloud cloud, boolean versioningEnabled, int skip, int limit);

	void saveTask(int cloudId, String cloudName);
}
