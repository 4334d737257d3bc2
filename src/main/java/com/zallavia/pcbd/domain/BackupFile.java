package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

public class BackupFile {

	private ObjectId id;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}
}
