/*
 * Entity holding one keystore string, also bound to XML as an attribute.
 */
package z9.config;

import edu.umd.cs.findbugs.annotations.NonNull;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

import javax.persistence.Entity;

import z9.om.BaseEntity;

/**
 * The keystore a driver uses for TLS.
 */
@Entity
@XmlType(name = "KeystoreConfig", namespace = "z9security.com")
public class KeystoreConfig extends BaseEntity {
	private String keystore;

	public KeystoreConfig() {
	}

	/**
	 * Only keystore is copied; the implicit no-argument BaseEntity constructor runs for the rest.
	 */
	public KeystoreConfig(@NonNull KeystoreConfig src) {
		this.keystore = src.getKeystore();
	}

	@XmlAttribute
	public String getKeystore() { return keystore; }
	public void setKeystore(String keystore) { this.keystore = keystore; }
}
