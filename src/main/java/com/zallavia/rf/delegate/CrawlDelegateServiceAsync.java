/*
 * Contract for removing a cloud's crawl status records older than a timestamp.
 */
package com.zallavia.rf.delegate;

public interface CrawlDelegateServiceAsync {

	void deleteCrawlStatusListBeforeTimestamp(int cloudId, long timestamp);
}
