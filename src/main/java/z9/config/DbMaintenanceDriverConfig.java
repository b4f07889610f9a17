/*
 * Driver config entity that groups the backup settings, embedded in its own table, with four
 * archive configs stored as separate entities, each starting with its own folder under archive/.
 * Cascade ALL means saving or deleting this entity does the same to its archive configs.
 */
package z9.config;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import javax.persistence.CascadeType;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.OneToOne;

/**
 * Settings of the database maintenance driver: backups, archiving and notification queue length.
 */
@Entity
@XmlType(name = "DbMaintenanceDriverConfig", namespace = "z9security.com")
public class DbMaintenanceDriverConfig extends DriverConfig {
	/**
	 * Starts with BackupConfig's own defaults rather than null.
	 */
	private BackupConfig backupConfig = new BackupConfig();
	/**
	 * The four archive folders differ only in their last segment: evts, audits, incidents and
	 * reportRuns.
	 */
	private ArchiveConfig evtArchiveConfig = new ArchiveConfig("archive/evts");
	private ArchiveConfig auditArchiveConfig = new ArchiveConfig("archive/audits");
	private ArchiveConfig incidentArchiveConfig = new ArchiveConfig("archive/incidents");
	private ArchiveConfig reportRunArchiveConfig = new ArchiveConfig("archive/reportRuns");
	/**
	 * Boxed and without a default, so it stays null unless set.
	 */
	private Integer maxNotificationCount;

	/**
	 * Embedded, so its fields are columns of this entity's table and it has no id of its own.
	 */
	@Embedded
	@XmlElement
	public BackupConfig getBackupConfig() { return backupConfig; }
	public void setBackupConfig(BackupConfig backupConfig) { this.backupConfig = backupConfig; }

	/**
	 * With orphanRemoval, passing a new ArchiveConfig to a setter leaves the old one orphaned, and
	 * it is deleted on flush. Change the existing object instead to keep its row. The same holds
	 * for all four archive configs.
	 */
	@OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
	@XmlElement
	public ArchiveConfig getEvtArchiveConfig() { return evtArchiveConfig; }
	public void setEvtArchiveConfig(ArchiveConfig evtArchiveConfig) { this.evtArchiveConfig = evtArchiveConfig; }

	@OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
	@XmlElement
	public ArchiveConfig getAuditArchiveConfig() { return auditArchiveConfig; }
	public void setAuditArchiveConfig(ArchiveConfig auditArchiveConfig) { this.auditArchiveConfig = auditArchiveConfig; }

	@OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
	@XmlElement
	public ArchiveConfig getIncidentArchiveConfig() { return incidentArchiveConfig; }
	public void setIncidentArchiveConfig(ArchiveConfig incidentArchiveConfig) { this.incidentArchiveConfig = incidentArchiveConfig; }

	@OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
	@XmlElement
	public ArchiveConfig getReportRunArchiveConfig() { return reportRunArchiveConfig; }
	public void setReportRunArchiveConfig(ArchiveConfig reportRunArchiveConfig) { this.reportRunArchiveConfig = reportRunArchiveConfig; }

	@XmlAttribute
	public Integer getMaxNotificationCount() { return maxNotificationCount; }
	public void setMaxNotificationCount(Integer maxNotificationCount) { this.maxNotificationCount = maxNotificationCount; }
}
