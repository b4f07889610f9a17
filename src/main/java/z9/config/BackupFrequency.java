package z9.config;

/**
 * How often the database is backed up: weekly on Sundays, monthly on the 1st.
 */
public enum BackupFrequency {
	DAILY,
	WEEKLY,
	MONTHLY
}
