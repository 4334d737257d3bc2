/*
 * Describes one backed-up file record of a user in a cloud, with its ObjectId and a list of chunk
 * strings. chunks stays null until set, unlike the lists that some other classes here start empty.
 */
package com.zallavia.pcbd.domain;

import java.util.List;

import org.bson.types.ObjectId;

public class BackupFile {

	private int cloudId;
	private ObjectId id;
	private String userName;
	private List<String> chunks;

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

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public List<String> getChunks() {
		return chunks;
	}

	public void setChunks(List<String> chunks) {
		this.chunks = chunks;
	}
}
