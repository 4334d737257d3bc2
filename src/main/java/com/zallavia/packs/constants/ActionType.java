/*
 * Names the kinds of action an order request can carry, and CANCEL is the only one.
 */
package com.zallavia.packs.constants;

public enum ActionType {
	CANCEL
}
