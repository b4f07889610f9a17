/*
 * Per-kind archive settings stored as their own entity and bound to XML attributes. The class only
 * holds values: maxCount starts at -1, batchSize at 1000, and every other setting starts null or
 * false. No setter checks its argument.
 */
package z9.config;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

import javax.persistence.Entity;

import z9.om.BaseEntity;

/**
 * Where and how one kind of record is archived. A negative maxCount means no limit.
 */
@Entity
@XmlType(name = "ArchiveConfig", namespace = "z9security.com")
public class ArchiveConfig extends BaseEntity {
	/**
	 * Set by the one-argument constructor; DbMaintenanceDriverConfig gives each kind its own
	 * folder, such as "archive/evts".
	 */
	private String folder;
	/**
	 * A primitive int, so it can never be unset; -1 is the default.
	 */
	private int maxCount = -1;
	/**
	 * Boxed types, so these three limits stay null until set, unlike maxCount.
	 */
	private Integer maxRetentionDays;
	private Integer maxFilesToKeep;
	private Long maxFileSize;
	private String filename_Current;
	private String filenameFormat_Rolling;
	private boolean usePresentationFormat;
	/**
	 * Starts at 1000; setBatchSize stores any int, 0 and negatives included.
	 */
	private int batchSize = 1000;

	/**
	 * No-argument constructor, which JPA and JAXB both require; it leaves folder null.
	 */
	public ArchiveConfig() {
	}

	public ArchiveConfig(String folder) {
		this.folder = folder;
	}

	@XmlAttribute
	public String getFolder() { return folder; }
	public void setFolder(String folder) { this.folder = folder; }

	@XmlAttribute
	public int getMaxCount() { return maxCount; }
	public void setMaxCount(int maxCount) { this.maxCount = maxCount; }

	@XmlAttribute
	public Integer getMaxRetentionDays() { return maxRetentionDays; }
	public void setMaxRetentionDays(Integer maxRetentionDays) { this.maxRetentionDays = maxRetentionDays; }

	@XmlAttribute
	public Integer getMaxFilesToKeep() { return maxFilesToKeep; }
	public void setMaxFilesToKeep(Integer maxFilesToKeep) { this.maxFilesToKeep = maxFilesToKeep; }

	@XmlAttribute
	public Long getMaxFileSize() { return maxFileSize; }
	public void setMaxFileSize(Long maxFileSize) { this.maxFileSize = maxFileSize; }

	/**
	 * JAXB names the attribute after the property, underscore kept, so it is "filename_Current".
	 * Renaming the getter renames the attribute in stored XML.
	 */
	@XmlAttribute
	public String getFilename_Current() { return filename_Current; }
	public void setFilename_Current(String filename_Current) { this.filename_Current = filename_Current; }

	@XmlAttribute
	public String getFilenameFormat_Rolling() { return filenameFormat_Rolling; }
	public void setFilenameFormat_Rolling(String filenameFormat_Rolling) { this.filenameFormat_Rolling = filenameFormat_Rolling; }

	@XmlAttribute
	public boolean isUsePresentationFormat() { return usePresentationFormat; }
	public void setUsePresentationFormat(boolean usePresentationFormat) { this.usePresentationFormat = usePresentationFormat; }

	@XmlAttribute
	public int getBatchSize() { return batchSize; }
	public void setBatchSize(int batchSize) { this.batchSize = batchSize; }
}
