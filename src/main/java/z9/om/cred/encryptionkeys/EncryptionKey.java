/*
 * Persists an encryption key as a JPA entity holding a display name and the identifier by which it
 * is known; no key material is held in these fields.
 */
package z9.om.cred.encryptionkeys;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

import javax.persistence.Entity;

import z9.om.BaseEntity;
import z9.om.Named;

/**
 * An encryption key, known by its identifier.
 */
@Entity
@XmlType(name = "EncryptionKey", namespace = "z9security.com")
public class EncryptionKey extends BaseEntity implements Named {
	private String name;
	/**
	 * EncryptionKeyRef copies this value when built from a key, so a later change here does not
	 * reach existing refs.
	 */
	private String keyIdentifier;

	@XmlAttribute
	@Override
	public String getName() { return name; }
	@Override
	public void setName(String name) { this.name = name; }

	@XmlAttribute
	public String getKeyIdentifier() { return keyIdentifier; }
	public void setKeyIdentifier(String keyIdentifier) { this.keyIdentifier = keyIdentifier; }
}
