/*
 * Declares copying a cloud's directory users into its user records.
 */
package com.zallavia.mt.service;

import com.zallavia.pcbd.domain.Cloud;

public interface LdapService {

	void autoMigrateUsersFormAD(Cloud cloud);
}
