package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

public class BackupFile {

	private int cloudId;
	private ObjectId id;

	public int getCloudId() {
		return cloudId;
	}

	public void setCloudId(int cloudId) {
		this.cloudId = cloudId;
	}

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}
}
