/*
 * Three frequencies that BackupConfig stores by name, so the constant names are what persists.
 */
package z9.config;

import jakarta.xml.bind.annotation.XmlType;

/**
 * How often the database is backed up: weekly on Sundays, monthly on the 1st.
 */
@XmlType(name = "BackupFrequency", namespace = "z9security.com")
public enum BackupFrequency {
	DAILY,
	WEEKLY,
	MONTHLY
}
