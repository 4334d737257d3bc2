package com.zallavia.rf.service;

import com.zallavia.pcbd.domain.Cloud;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;

public class DeleteTimerServiceImpl implements DeleteTimerService {

	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public Long getCountOfAllLatestFileRevisions(int cloudId, String cloudName, boolean versioningEnabled) {
		throw new UnsupportedOperationException("DeleteTimerService.getCountOfAllLatestFileRevisions");
	}

	@Override
	public void deleteOlderFileRevisionsBasedOnRevisionCount(int cloudId, String cloudName, Cloud cloud, boolean versioningEnabled, int skip, int limit) {
		throw new UnsupportedOperationException("DeleteTimerService.deleteOlderFileRevisionsBasedOnRevisionCount");
	}

	@Override
	public void saveTask(int cloudId, String cloudName) {
		throw new UnsupportedOperationException("DeleteTimerService.saveTask");
	}
}
