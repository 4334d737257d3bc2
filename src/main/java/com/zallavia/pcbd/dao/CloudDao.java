/*
 * Finds a cloud's properties by id; CloudDaoImpl never returns null.
 */
package com.zallavia.pcbd.dao;

import com.zallavia.pcbd.domain.CloudProperties;

public interface CloudDao {

	CloudProperties getCloudProperties(int cloudId);
}
