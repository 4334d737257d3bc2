/*
 * Declares per-cloud crawl statistics: a count per file type and totals of crawl, delete, DOD,
 * download and upload requests, each selected by cloudId and cloudName.
 */
package com.zallavia.psc.service;

import java.util.Map;

public interface CrawlStatisticsCollector {

	Map<String, Long> getFileTypeCount(int cloudId, String cloudName);

	long getTotalNumberOfCrawlRequest(int cloudId, String cloudName);

	long getTotalNumberOfDeleteRequest(int cloudId, String cloudName);

	long getTotalNumberOfDODRequest(int cloudId, String cloudName);

	long getTotalNumberOfDownloadRequest(int cloudId, String cloudName);

	long getTotalNumberOfUploadRequest(int cloudId, String cloudName);
}
