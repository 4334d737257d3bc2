/*
 * Declares no methods, so implementers are bound to nothing.
 */
package com.zallavia.rf.service;

public interface ResourceFunnelDatabaseReadAndWriteService {
}
