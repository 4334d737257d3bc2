/*
 * Holds the separator placed between the parts of a cloud path.
 */
package com.zallavia.helper.constant;

public class GeneralHelperConstant {

	public static final String CLOUD_PATH_SEPARATOR = "/";
}
