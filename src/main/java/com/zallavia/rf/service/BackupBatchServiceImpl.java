/*
 * Reads and prunes BackupBatch documents in MongoDB, and every method scopes its query by cloudId.
 * The read methods filter by status or by device UUID. The cleanup method sorts a device's batches
 * newest first by batchStartTimestamp, skips the ones to keep, and deletes the rest by id in a
 * second call.
 */
package com.zallavia.rf.service;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.User;

import java.util.List;

import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;

public class BackupBatchServiceImpl implements BackupBatchService {

	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public List<BackupBatch> getAllBackupBatchForStatus(int cloudId, String cloudName, String status) {
		return mongoTemplate.find(query(where("cloudId").is(cloudId).and("status").is(status)), BackupBatch.class);
	}

	@Override
	public BackupBatch getLastBackupOnly(int cloudId, String cloudName, User user, Device device) {
		// Sorting descending and taking the first match yields the batch with the latest
		// batchStartTimestamp. findOne returns null when the device has no batch, and device must
		// not be null because its UUID is read.
		return mongoTemplate.findOne(query(where("cloudId").is(cloudId).and("deviceUUID").is(device.getDeviceUUID()))
				.with(Sort.by(Sort.Direction.DESC, "batchStartTimestamp")), BackupBatch.class);
	}

	@Override
	public void cleanBackupBatchForDeviceUUID(int cloudId, String deviceUUID, int noOfBackupBatchToKeep) {
		// Everything after the newest noOfBackupBatchToKeep batches of the device goes.
		Query older = query(where("cloudId").is(cloudId).and("deviceUUID").is(deviceUUID))
				.with(Sort.by(Sort.Direction.DESC, "batchStartTimestamp")).skip(noOfBackupBatchToKeep);
		// Only ids are fetched, since the rest of each batch is not needed for the delete.
		older.fields().include("_id");
		List<ObjectId> ids = mongoTemplate.find(older, BackupBatch.class).stream().map(BackupBatch::getId).toList();
		// For example, 7 batches with noOfBackupBatchToKeep 3 leave 4 ids to remove; with 3 or
		// fewer batches the id list is empty and nothing matches.
		mongoTemplate.remove(query(where("_id").in(ids)), BackupBatch.class);
	}
}
