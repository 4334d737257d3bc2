/*
 * Removes one cloud's crawl status documents directly through the injected MongoTemplate, with no
 * further lookup or checks.
 */
package com.zallavia.rf.delegate;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;

public class CrawlDelegateServiceAsyncImpl implements CrawlDelegateServiceAsync {

	private static final String CRAWL_STATUS = "crawlStatus";

	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public void deleteCrawlStatusListBeforeTimestamp(int cloudId, long timestamp) {
		// The comparison is strict less-than, so a record stamped exactly at the given timestamp
		// is kept, and a query matching nothing deletes nothing.
		mongoTemplate.remove(query(where("cloudId").is(cloudId).and("timestamp").lt(timestamp)), CRAWL_STATUS);
	}
}
