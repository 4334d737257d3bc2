/*
 * Finds a cloud's ApiGateWayProperties by id; EventHubDaoImpl returns null when none exists.
 */
package com.zallavia.pcbd.dao;

import com.zallavia.pcbd.domain.ApiGateWayProperties;

public interface EventHubDao {

	ApiGateWayProperties getApiGateWayProperties(int cloudId);
}
