/*
 * Records an uploaded file's display name, file name, size and content hash as a persisted entity,
 * each also written as an XML attribute. getDefaultPath derives the folder for the file's data
 * from the entity's unid alone, so the folder belongs to one DeviceFile and not to a file name.
 */
package z9.om.devicefile;

import edu.umd.cs.findbugs.annotations.NonNull;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

import java.io.File;

import javax.persistence.Entity;

import z9.om.BaseEntity;
import z9.om.Named;

/**
 * A file uploaded for transfer to devices.
 */
@Entity
@XmlType(name = "DeviceFile", namespace = "z9security.com")
public class DeviceFile extends BaseEntity implements Named {
	private String name;
	private String filename;
	private Long fileSize;
	private String contentHash;

	/** Folder of the file's data, relative to the software-update folder: one per DeviceFile. */
	public static String getDefaultPath(@NonNull DeviceFile deviceFile) {
		// Joins a fixed prefix and the unid with the platform separator; for example, unid 42
		// gives deviceFiles/42 where the separator is a slash.
		return "deviceFiles" + File.separator + deviceFile.getUnid();
	}

	@XmlAttribute
	@Override
	public String getName() { return name; }
	@Override
	public void setName(String name) { this.name = name; }

	@XmlAttribute
	public String getFilename() { return filename; }
	public void setFilename(String filename) { this.filename = filename; }

	@XmlAttribute
	public Long getFileSize() { return fileSize; }
	public void setFileSize(Long fileSize) { this.fileSize = fileSize; }

	@XmlAttribute
	public String getContentHash() { return contentHash; }
	public void setContentHash(String contentHash) { this.contentHash = contentHash; }
}
