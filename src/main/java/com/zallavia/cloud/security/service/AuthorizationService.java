/*
 * Declares removal of a user's expired or surplus tokens, split into ordinary tokens and tokens of
 * limited validity.
 */
package com.zallavia.cloud.security.service;

import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.User;

public interface AuthorizationService {

	void deleteAllExpiredTokensByUserBasedOnDevicesAllowed(int cloudId, String cloudName, User user, Cloud cloud);

	void deleteAllLimitedValiditoryPeriodTokens(int cloudId, String cloudName, User user);
}
