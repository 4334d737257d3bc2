package com.zallavia.paracloud.constant;

/** The reports that the portal's report API generates, with the names of their files. */
public enum Report {
	BACKUP_HISTORY("BackupHistory"),
	RESTORE_HISTORY("RestoreHistory"),
	DATA_PROTECTION_SCORECARD("DataProtectionScorecard"),
	ASSETS_NOT_PROTECTED("Users_Without_Backup", "Systems_Without_Backup"),
	BACKUP_OVERVIEW("Backup_OverviewStatus");

	private final String[] fileName;

	Report(String... fileName) {
		this.fileName = fileName;
	}

	public String[] getFileName() {
		return fileName;
	}
}
