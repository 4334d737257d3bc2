/*
 * Implements the empty service interface and holds no state or behavior.
 */
package com.zallavia.rf.service;

public class ResourceFunnelDatabaseReadAndWriteServiceImpl implements ResourceFunnelDatabaseReadAndWriteService {
}
