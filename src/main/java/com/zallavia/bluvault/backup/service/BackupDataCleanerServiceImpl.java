/*
 * Removes backup metadata from MongoDB and flags chunks for purging. Every file-deleting path ends
 * in deleteFilesAndMarkChunks, which removes BackupFile documents by id. It then sets toDelete on
 * the chunk documents that no remaining backup file of the cloud lists; the chunks themselves are
 * not removed here. Policy expiry and device dereferencing first narrow the candidate ids with
 * getDeletedBackupIds, so a file still referenced by a live image survives. Queries are scoped by
 * cloudId and, for per-user work, by userName through userRows.
 */
package com.zallavia.bluvault.backup.service;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.BackupFile;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.User;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

public class BackupDataCleanerServiceImpl implements BackupDataCleanerService {

	private static final String SYNC_OVERVIEW = "syncOverView";
	private static final String CHUNK = "chunk";
	/**
	 * Page length for getBackupFiles: page 0 covers rows 0 to 299, and page 2 starts at row 600.
	 */
	private static final int PAGE_SIZE = 300;

	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public void deleteBackupFileByPolicy(Cloud cloud) {
		// Versions older than their policy's retention days go; the latest version of each file stays.
		int cloudId = cloud.getCloudId();
		// Policies with retentionDays of 0 or less are not matched, so such a policy expires
		// nothing here.
		for (BackupPolicy policy : mongoTemplate.find(query(where("cloudId").is(cloudId).and("retentionDays").gt(0)), BackupPolicy.class)) {
			// Finds the users on this policy from User documents by policy name; an empty list
			// makes the in-criterion below match no image.
			List<String> users = mongoTemplate.findDistinct(query(where("cloudId").is(cloudId).and("policyName").is(policy.getPolicyName())),
					"userName", User.class, String.class);
			// With a retention of 30 days, the cutoff is now minus 2,592,000,000 ms.
			long cutoff = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(policy.getRetentionDays());
			// This query excludes images flagged latest, so the newest version of each file is not
			// expired by it.
			Query expired = query(where("cloudId").is(cloudId).and("userName").in(users).and("latest").ne(true).and("timestamp").lt(cutoff));
			// The backupIds are read before the images are removed, because after the remove the
			// same query finds nothing.
			List<ObjectId> backupIds = mongoTemplate.findDistinct(expired, "backupId", BackUpImage.class, ObjectId.class);
			mongoTemplate.remove(expired, BackUpImage.class);
			// Only ids with no remaining non-deleted image are passed on, so a backup file shared
			// with a newer image keeps its record and chunks. getDeletedBackupIds does not read
			// the null userName.
			deleteFilesAndMarkChunks(cloudId, getDeletedBackupIds(cloudId, cloud.getCloudName(), null, backupIds));
		}
	}

	@Override
	public long getCountOfODTable(int cloudId, String cloudName, String userName) {
		// Counts the same rows that getBackupFiles pages through, so the page count is this count
		// divided by PAGE_SIZE, rounded up; 601 rows give 3 pages.
		return mongoTemplate.count(userRows(cloudId, userName), BackupFile.class);
	}

	@Override
	public List<BackupFile> getBackupFiles(int cloudId, String cloudName, String userName, int page) {
		// Sorting by _id keeps page boundaries stable between calls; without a sort, skip could
		// return overlapping or missing rows. The long cast keeps page * PAGE_SIZE from
		// overflowing int on very large page numbers.
		Query files = userRows(cloudId, userName).with(Sort.by("_id")).skip((long) page * PAGE_SIZE).limit(PAGE_SIZE);
		return mongoTemplate.find(files, BackupFile.class);
	}

	@Override
	public List<ObjectId> getDeletedBackupIds(int cloudId, String cloudName, String userName, List<ObjectId> backupIds) {
		// A backup file counts as deleted once no backup image that is not deleted refers to it.
		List<ObjectId> live = mongoTemplate.findDistinct(query(where("cloudId").is(cloudId).and("backupId").in(backupIds).and("deleted").ne(true)),
				"backupId", BackUpImage.class, ObjectId.class);
		// Works on a copy so the caller's list is unchanged, and removeAll drops every occurrence
		// of each live id. Ids [a, b, c] with live [b] give [a, c], and an empty input gives an
		// empty result.
		List<ObjectId> deleted = new ArrayList<>(backupIds);
		deleted.removeAll(live);
		return deleted;
	}

	@Override
	public void deleteODTableEntriesAndMarkchunksToDelete(int cloudId, String cloudName, String userName, List<BackupFile> filesToDelete) {
		// The files' ids go through the shared path, so chunks still listed by another backup file
		// are not flagged.
		deleteFilesAndMarkChunks(cloudId, filesToDelete.stream().map(BackupFile::getId).toList());
	}

	@Override
	public void deleteDBEntriesForDeletedUser(int cloudId, String cloudName, String userName) {
		// One query object serves four collections, so each of them must store the user as cloudId
		// plus userName.
		Query rows = userRows(cloudId, userName);
		mongoTemplate.remove(rows, BackupBatch.class);
		mongoTemplate.remove(rows, SYNC_OVERVIEW);
		mongoTemplate.remove(rows, BackUpImage.class);
		// Backup files are handled last and through the shared path, so their chunks are flagged
		// for purging rather than left unmarked.
		deleteFilesAndMarkChunks(cloudId, mongoTemplate.findDistinct(rows, "_id", BackupFile.class, ObjectId.class));
	}

	@Override
	public void dereferenceChunksInBackupImages(int cloudId, String cloudName, String userName, Device device) {
		// The device's images are marked deleted; the backup files no other image refers to go, with their chunks.
		Query images = query(where("cloudId").is(cloudId).and("deviceUUID").is(device.getDeviceUUID()));
		// With a null userName, the images of every user on the device are matched.
		if (userName != null) {
			images.addCriteria(where("userName").is(userName));
		}
		// The ids are collected before the update. getDeletedBackupIds then sees these images as
		// deleted, so only files that other images refer to survive.
		List<ObjectId> backupIds = mongoTemplate.findDistinct(images, "backupId", BackUpImage.class, ObjectId.class);
		// The images are flagged, not removed, so their records stay for later removal by
		// deleteDBEntriesForDeletedDevice.
		mongoTemplate.updateMulti(images, new Update().set("deleted", true), BackUpImage.class);
		deleteFilesAndMarkChunks(cloudId, getDeletedBackupIds(cloudId, cloudName, userName, backupIds));
	}

	@Override
	public void deleteDBEntriesForDeletedDevice(int cloudId, Device device) {
		// Removes by device only and leaves backup files and chunks alone. If this runs before
		// dereferenceChunksInBackupImages, that method finds no images and flags no chunks.
		Query rows = query(where("cloudId").is(cloudId).and("deviceUUID").is(device.getDeviceUUID()));
		mongoTemplate.remove(rows, BackupBatch.class);
		mongoTemplate.remove(rows, BackUpImage.class);
		mongoTemplate.remove(rows, Device.class);
	}

	@Override
	public boolean isDeletedUserCleaned(int cloudId, String cloudName, String userName) {
		Query rows = userRows(cloudId, userName);
		// True only when none of the four collections has a row for the user; the && chain stops
		// at the first collection that still has one.
		return !mongoTemplate.exists(rows, BackupBatch.class) && !mongoTemplate.exists(rows, SYNC_OVERVIEW)
				&& !mongoTemplate.exists(rows, BackUpImage.class) && !mongoTemplate.exists(rows, BackupFile.class);
	}

	/**
	 * Shared filter for per-user operations. A null userName matches rows where userName is null
	 * or missing, following MongoDB equality on null.
	 */
	private Query userRows(int cloudId, String userName) {
		return query(where("cloudId").is(cloudId).and("userName").is(userName));
	}

	/** Deletes the backup files and marks for the external purge the chunks that no backup file left refers to. */
	private void deleteFilesAndMarkChunks(int cloudId, List<ObjectId> backupIds) {
		// An empty id list matches no file, so nothing is removed and the later chunk queries
		// match nothing.
		Query files = query(where("cloudId").is(cloudId).and("_id").in(backupIds));
		// Chunk ids are collected before the removal, and findDistinct on the array field yields
		// each chunk id once. They are copied into an ArrayList because removeAll needs a mutable
		// list.
		List<String> chunks = new ArrayList<>(mongoTemplate.findDistinct(files, "chunks", BackupFile.class, String.class));
		mongoTemplate.remove(files, BackupFile.class);
		// After the removal, any chunk still listed by another backup file of the cloud is
		// dropped. Removing X{c1, c2} while Y{c2} remains leaves only c1 to flag.
		chunks.removeAll(mongoTemplate.findDistinct(query(where("cloudId").is(cloudId).and("chunks").in(chunks)), "chunks",
				BackupFile.class, String.class));
		// Chunks are only flagged with toDelete; whatever reads that flag does the actual purge.
		mongoTemplate.updateMulti(query(where("cloudId").is(cloudId).and("chunkId").in(chunks)), new Update().set("toDelete", true), CHUNK);
	}
}
