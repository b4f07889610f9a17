/*
 * Holds the settings every device shares, embedded into Dev's table. It holds two references to
 * EncryptionKeyRef rows, the current one and a next one, plus the template type the device was
 * created from.
 */
package z9.om.dev;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import javax.persistence.Embeddable;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.ManyToOne;

import z9.om.api.DevCreationTemplateType;
import z9.om.cred.encryptionkeys.EncryptionKeyRef;
import z9.xml.EncryptionKeyRefRefAdapter;

/**
 * Settings common to all devices.
 */
@Embeddable
@XmlType(name = "DevConfig", namespace = "z9security.com")
public class DevConfig {
	private EncryptionKeyRef encryptionKeyRef;
	/**
	 * Nothing here relates this to encryptionKeyRef; each is an independent many-to-one reference
	 * sent to XML through EncryptionKeyRefRefAdapter.
	 */
	private EncryptionKeyRef encryptionKeyRefNext;
	/**
	 * Stored by constant name, so renaming a DevCreationTemplateType constant would orphan stored
	 * values.
	 */
	private DevCreationTemplateType devCreationTemplateType;

	@ManyToOne
	@XmlJavaTypeAdapter(EncryptionKeyRefRefAdapter.class)
	public EncryptionKeyRef getEncryptionKeyRef() { return encryptionKeyRef; }
	public void setEncryptionKeyRef(EncryptionKeyRef encryptionKeyRef) { this.encryptionKeyRef = encryptionKeyRef; }

	@ManyToOne
	@XmlJavaTypeAdapter(EncryptionKeyRefRefAdapter.class)
	public EncryptionKeyRef getEncryptionKeyRefNext() { return encryptionKeyRefNext; }
	public void setEncryptionKeyRefNext(EncryptionKeyRef encryptionKeyRefNext) { this.encryptionKeyRefNext = encryptionKeyRefNext; }

	@Enumerated(EnumType.STRING)
	@XmlAttribute
	public DevCreationTemplateType getDevCreationTemplateType() { return devCreationTemplateType; }
	public void setDevCreationTemplateType(DevCreationTemplateType devCreationTemplateType) { this.devCreationTemplateType = devCreationTemplateType; }
}
