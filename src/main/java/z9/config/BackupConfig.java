/*
 * Backup schedule and retention settings, embedded in the owning entity's table and bound to XML
 * attributes. The defaults give a daily backup at 03:00 into "backups", keeping 7. Cloud copy and
 * encryption start off, and the remote mirror settings start null. Nothing here runs a backup or
 * checks a value.
 */
package z9.config;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.sql.Time;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

import z9.xml.TimeAdapter;

/**
 * When and where the database is backed up, and how many backups are kept.
 */
@Embeddable
@XmlType(name = "BackupConfig", namespace = "z9security.com")
public class BackupConfig {
	private boolean backup = true;
	private boolean backupToCloud;
	private boolean encryptBackups;
	private String backupFolder = "backups";
	/**
	 * Written in Java date pattern syntax, where quoted text is literal, so only yyyyMMdd and
	 * HHmmss vary. The result is z9-, eight date digits, a dash and six time digits, then .backup;
	 * a 03:00:00 run ends in -030000.backup.
	 */
	private String backupFilenameFormat = "'z9-'yyyyMMdd-HHmmss'.backup'";
	/**
	 * Time.valueOf parses HH:mm:ss, giving a default of three in the morning.
	 */
	private Time backupTime = Time.valueOf("03:00:00");
	private BackupFrequency backupFrequency = BackupFrequency.DAILY;
	/**
	 * Default 7; there is no check, so 0 or a negative value is stored as given.
	 */
	private int maxBackupsToKeep = 7;
	/**
	 * A boxed Boolean, so it can be null, unlike the other flags, which are primitives: false by
	 * default, or true for backup.
	 */
	private Boolean enableRemoteMirror;
	private String remoteMirrorFolder;

	/**
	 * The column is named backupEnabled, while the XML attribute takes the property name, backup.
	 * Renaming one side changes only that format.
	 */
	@Column(name = "backupEnabled")
	@XmlAttribute
	public boolean isBackup() { return backup; }
	public void setBackup(boolean backup) { this.backup = backup; }

	@XmlAttribute
	public boolean isBackupToCloud() { return backupToCloud; }
	public void setBackupToCloud(boolean backupToCloud) { this.backupToCloud = backupToCloud; }

	@XmlAttribute
	public boolean isEncryptBackups() { return encryptBackups; }
	public void setEncryptBackups(boolean encryptBackups) { this.encryptBackups = encryptBackups; }

	@XmlAttribute
	public String getBackupFolder() { return backupFolder; }
	public void setBackupFolder(String backupFolder) { this.backupFolder = backupFolder; }

	@XmlAttribute
	public String getBackupFilenameFormat() { return backupFilenameFormat; }
	public void setBackupFilenameFormat(String backupFilenameFormat) { this.backupFilenameFormat = backupFilenameFormat; }

	/**
	 * TimeAdapter converts between the Time and its attribute text in both directions.
	 */
	@XmlJavaTypeAdapter(TimeAdapter.class)
	@XmlAttribute
	public Time getBackupTime() { return backupTime; }
	public void setBackupTime(Time backupTime) { this.backupTime = backupTime; }

	/**
	 * Stored by constant name, so renaming a BackupFrequency constant no longer matches rows
	 * already saved; reordering the constants changes nothing stored.
	 */
	@Enumerated(EnumType.STRING)
	@XmlAttribute
	public BackupFrequency getBackupFrequency() { return backupFrequency; }
	public void setBackupFrequency(BackupFrequency backupFrequency) { this.backupFrequency = backupFrequency; }

	@XmlAttribute
	public int getMaxBackupsToKeep() { return maxBackupsToKeep; }
	public void setMaxBackupsToKeep(int maxBackupsToKeep) { this.maxBackupsToKeep = maxBackupsToKeep; }

	/**
	 * The only boxed flag here, so an absent attribute reads back as null, not false.
	 */
	@XmlAttribute
	public Boolean getEnableRemoteMirror() { return enableRemoteMirror; }
	public void setEnableRemoteMirror(Boolean enableRemoteMirror) { this.enableRemoteMirror = enableRemoteMirror; }

	/**
	 * Where enableRemoteMirror copies each backup: a folder, e.g. a mounted network share.
	 */
	@XmlAttribute
	public String getRemoteMirrorFolder() { return remoteMirrorFolder; }
	public void setRemoteMirrorFolder(String remoteMirrorFolder) { this.remoteMirrorFolder = remoteMirrorFolder; }
}
