/*
 * Declares the cleanup of a cloud's support logs older than a number of days.
 */
package com.zallavia.bluvault.settings.service;

public interface SupportService {

	void deleteOldSupportLogs(int cloudId, int noOfDays);
}
