package com.zallavia.rf.delegate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;

public class CrawlDelegateServiceAsyncImpl implements CrawlDelegateServiceAsync {

	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public void deleteCrawlStatusListBeforeTimestamp(int cloudId, long timestamp) {
		throw new UnsupportedOperationException("CrawlDelegateServiceAsync.deleteCrawlStatusListBeforeTimestamp");
	}
}
