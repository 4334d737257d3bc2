/*
 * Implements the crawl statistics collector by throwing UnsupportedOperationException from each of
 * its six methods. Each message joins the interface name and the method name with a dot, for
 * example CrawlStatisticsCollector.getFileTypeCount, so a log line shows which statistic was asked
 * for. No method reads data or returns a value.
 */
package com.zallavia.psc.service;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;

public class CrawlStatisticsCollectorImpl implements CrawlStatisticsCollector {

	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public Map<String, Long> getFileTypeCount(int cloudId, String cloudName) {
		// The exception is thrown before any parameter is read, so null or out-of-range arguments
		// make no difference to the outcome.
		throw new UnsupportedOperationException("CrawlStatisticsCollector.getFileTypeCount");
	}

	@Override
	public long getTotalNumberOfCrawlRequest(int cloudId, String cloudName) {
		throw new UnsupportedOperationException("CrawlStatisticsCollector.getTotalNumberOfCrawlRequest");
	}

	@Override
	public long getTotalNumberOfDeleteRequest(int cloudId, String cloudName) {
		throw new UnsupportedOperationException("CrawlStatisticsCollector.getTotalNumberOfDeleteRequest");
	}

	@Override
	public long getTotalNumberOfDODRequest(int cloudId, String cloudName) {
		throw new UnsupportedOperationException("CrawlStatisticsCollector.getTotalNumberOfDODRequest");
	}

	@Override
	public long getTotalNumberOfDownloadRequest(int cloudId, String cloudName) {
		throw new UnsupportedOperationException("CrawlStatisticsCollector.getTotalNumberOfDownloadRequest");
	}

	@Override
	public long getTotalNumberOfUploadRequest(int cloudId, String cloudName) {
		throw new UnsupportedOperationException("CrawlStatisticsCollector.getTotalNumberOfUploadRequest");
	}
}
