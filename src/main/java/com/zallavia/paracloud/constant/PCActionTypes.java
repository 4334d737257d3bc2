package com.zallavia.paracloud.constant;

/** The action types that audit records carry. */
public enum PCActionTypes {
	LOGIN(1), CHANGE_BACKUP_POLICY(2), LICENSE_KEY(3), CLOUD_DELETE(4);

	private final int actionTypeValue;

	PCActionTypes(int actionTypeValue) {
		this.actionTypeValue = actionTypeValue;
	}

	public int getActionTypeValue() {
		return actionTypeValue;
	}
}
