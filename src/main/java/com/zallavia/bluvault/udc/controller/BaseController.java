package com.zallavia.bluvault.udc.controller;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Shared helpers of the controllers and jobs.
 */
public class BaseController {

	private static Logger logger = LogManager.getLogger(BaseController.class);

	/**
	 * Logs a progress message. With brevity logging on, the message is only written at debug
	 * level; otherwise it is written at info level.
	 */
	public static void printLogs(String message, boolean brevityLogging) {
		if (brevityLogging) {
			logger.debug(message);
		} else {
			logger.info(message);
		}
	}
}
