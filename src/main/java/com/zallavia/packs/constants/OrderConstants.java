/*
 * Holds the order action name EXECUTE as a shared string constant.
 */
package com.zallavia.packs.constants;

public class OrderConstants {

	public static final String EXECUTE = "EXECUTE";
}
