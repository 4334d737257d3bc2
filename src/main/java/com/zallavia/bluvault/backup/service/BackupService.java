/*
 * Declares report queries over backup batches: a mapped list of incomplete batches for display,
 * the raw batches, and their count, each filtered by the reason and day range of a
 * ReportQueryElement.
 */
package com.zallavia.bluvault.backup.service;

import com.zallavia.paracloud.element.BackupActivityHistoryElement;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.ReportQueryElement;
import java.util.List;

public interface BackupService {

	List<BackupActivityHistoryElement> getAllBackupBatchWthPagination(Cloud cloud, String cloudName, int page, ReportQueryElement reportQueryElement, boolean count);

	List<BackupBatch> getAllBackupBatchWthoutPagination(Cloud cloud, String cloudName, int page, ReportQueryElement reportQueryElement);

	long getCountAllBackupBatchWthPagination(Cloud cloud, String cloudName, int page, ReportQueryElement reportQueryElement);
}
