/*
 * Prunes old file revisions in the fileRevision collection and records the job's runs in the task
 * collection. Both public revision methods build the same pipeline through
 * filesWithSurplusRevisions. That pipeline groups a cloud's revisions per fileId, newest first,
 * and keeps only files over the retention count from revisionsToKeep. The count method appends a
 * count stage, while the delete method pages through those files with skip and limit and removes
 * every revision past the retained ones. saveTask upserts one task document per cloud with the
 * time of the run.
 */
package com.zallavia.rf.service;

import static org.springframework.data.mongodb.core.aggregation.Aggregation.count;
import static org.springframework.data.mongodb.core.aggregation.Aggregation.group;
import static org.springframework.data.mongodb.core.aggregation.Aggregation.limit;
import static org.springframework.data.mongodb.core.aggregation.Aggregation.match;
import static org.springframework.data.mongodb.core.aggregation.Aggregation.newAggregation;
import static org.springframework.data.mongodb.core.aggregation.Aggregation.skip;
import static org.springframework.data.mongodb.core.aggregation.Aggregation.sort;
import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.pcbd.domain.Cloud;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.aggregation.AggregationOperation;
import org.springframework.data.mongodb.core.query.Update;

public class DeleteTimerServiceImpl implements DeleteTimerService {

	private static final String FILE_REVISION = "fileRevision";
	private static final String TASK = "task";

	@Autowired
	private MongoTemplate mongoTemplate;

	@Autowired
	private CloudConfigRegistry registry;

	@Override
	public Long getCountOfAllLatestFileRevisions(int cloudId, String cloudName, boolean versioningEnabled) {
		List<AggregationOperation> stages = filesWithSurplusRevisions(cloudId, versioningEnabled);
		stages.add(count().as("count"));
		Document result = mongoTemplate.aggregate(newAggregation(stages), FILE_REVISION, Document.class).getUniqueMappedResult();
		// An aggregation over no matching files emits no count document, so a null result maps to
		// 0.
		return result == null ? 0L : result.get("count", Number.class).longValue();
	}

	@Override
	public void deleteOlderFileRevisionsBasedOnRevisionCount(int cloudId, String cloudName, Cloud cloud, boolean versioningEnabled, int skip, int limit) {
		// This is computed by the same rule the pipeline filters on, so every returned file has
		// more than keep revisions and the subList below never starts past its end.
		int keep = revisionsToKeep(cloudId, versioningEnabled);
		List<AggregationOperation> stages = filesWithSurplusRevisions(cloudId, versioningEnabled);
		// Sorting the groups by their fileId key gives a fixed order for skip and limit to page
		// over.
		stages.add(sort(Sort.by("_id")));
		stages.add(skip((long) skip));
		stages.add(limit(limit));
		List<ObjectId> older = new ArrayList<>();
		for (Document file : mongoTemplate.aggregate(newAggregation(stages), FILE_REVISION, Document.class)) {
			List<ObjectId> revisions = file.getList("revisions", ObjectId.class);
			// Revisions are newest first, so dropping the first keep ids leaves the older ones:
			// with keep 10 and 13 revisions, the 3 oldest go.
			older.addAll(revisions.subList(keep, revisions.size()));
		}
		// One remove per page covers all collected ids, and an empty page matches nothing.
		mongoTemplate.remove(query(where("_id").in(older)), FILE_REVISION);
	}

	@Override
	public void saveTask(int cloudId, String cloudName) {
		// The upsert is keyed on cloudId and the fixed task name deleteTimer. The first run
		// inserts the document, and later runs overwrite cloudName and lastRunTimestamp in epoch
		// milliseconds.
		mongoTemplate.upsert(query(where("cloudId").is(cloudId).and("taskName").is("deleteTimer")),
				new Update().set("cloudName", cloudName).set("lastRunTimestamp", System.currentTimeMillis()), TASK);
	}

	/** With versioning off only the latest revision of a file is kept, otherwise fileRevisionsToKeep. */
	private int revisionsToKeep(int cloudId, boolean versioningEnabled) {
		// The registry value is parsed as an int, with "10" passed as its default; a non-numeric
		// setting raises NumberFormatException.
		return versioningEnabled ? Integer.parseInt(registry.get(cloudId).value("fileRevisionsToKeep", "10")) : 1;
	}

	/** One row per file with more revisions than are kept: its revision ids, newest first. */
	private List<AggregationOperation> filesWithSurplusRevisions(int cloudId, boolean versioningEnabled) {
		List<AggregationOperation> stages = new ArrayList<>();
		stages.add(match(where("cloudId").is(cloudId)));
		// Sorting by revision before grouping makes push collect each file's ids newest first,
		// which the subList in the delete method relies on.
		stages.add(sort(Sort.by(Sort.Direction.DESC, "revision")));
		stages.add(group("fileId").push("_id").as("revisions").count().as("total"));
		// The test is strictly greater: a file holding exactly the kept number of revisions has
		// nothing to delete and is left out.
		stages.add(match(where("total").gt(revisionsToKeep(cloudId, versioningEnabled))));
		return stages;
	}
}
