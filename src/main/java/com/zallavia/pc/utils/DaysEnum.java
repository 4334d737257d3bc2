/*
 * Seven day constants with Sunday first, so ordinals run 0 to 6.
 */
package com.zallavia.pc.utils;

public enum DaysEnum {
	SUNDAY, MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY
}
