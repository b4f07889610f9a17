/*
 * Persists a device-held link to an EncryptionKey together with a copy of its identifier. The key
 * itself is left out of XML, so a marshalled ref carries only the identifier.
 */
package z9.om.cred.encryptionkeys;

import edu.umd.cs.findbugs.annotations.NonNull;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlTransient;
import jakarta.xml.bind.annotation.XmlType;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;

import z9.om.BaseEntity;

/**
 * Reference to an EncryptionKey by its identifier, as held by a device.
 */
@Entity
@XmlType(name = "EncryptionKeyRef", namespace = "z9security.com")
public class EncryptionKeyRef extends BaseEntity {
	private EncryptionKey encryptionKey;
	private String keyIdentifier;

	/**
	 * No-argument constructor, which JPA and JAXB need; leaves both fields null.
	 */
	public EncryptionKeyRef() {
	}

	/**
	 * Copies the identifier at construction, so the two fields can later differ if either side
	 * changes; a null key throws NullPointerException on getKeyIdentifier.
	 */
	public EncryptionKeyRef(@NonNull EncryptionKey key) {
		this.encryptionKey = key;
		this.keyIdentifier = key.getKeyIdentifier();
	}

	@ManyToOne
	@XmlTransient
	public EncryptionKey getEncryptionKey() { return encryptionKey; }
	public void setEncryptionKey(EncryptionKey encryptionKey) { this.encryptionKey = encryptionKey; }

	@XmlAttribute
	public String getKeyIdentifier() { return keyIdentifier; }
	public void setKeyIdentifier(String keyIdentifier) { this.keyIdentifier = keyIdentifier; }
}
