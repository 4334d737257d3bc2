/*
 * Removes a cloud's old support log records from the supportLog collection and deletes the files
 * they point to.
 */
package com.zallavia.bluvault.settings.service;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;

public class SupportServiceImpl implements SupportService {

	private static final String SUPPORT_LOG = "supportLog";

	@Autowired
	private MongoTemplate mongoTemplate;

	/** Deletes the cloud's support log records older than the days given, and their files. */
	@Override
	public void deleteOldSupportLogs(int cloudId, int noOfDays) {
		// With noOfDays 30, records with a timestamp before now minus 2,592,000,000 ms are
		// removed; 0 removes everything older than now.
		Query old = query(where("cloudId").is(cloudId).and("timestamp")
				.lt(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(noOfDays)));
		// findAllAndRemove returns the removed documents, so the file paths come from what was
		// just removed without a second query.
		for (Document log : mongoTemplate.findAllAndRemove(old, Document.class, SUPPORT_LOG)) {
			// A record without filePath is only removed from the collection, with no file to
			// delete.
			if (log.getString("filePath") != null) {
				new File(log.getString("filePath")).delete();
			}
		}
	}
}
