/*
 * A persisted driver config that adds a KeystoreConfig to DriverConfig. The KeystoreConfig is
 * stored as a one-to-one row that is saved and deleted along with this config, and it is written
 * to XML as a nested element.
 */
package z9.config;

import edu.umd.cs.findbugs.annotations.NonNull;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.OneToOne;

/**
 * Settings of the SP-core controller driver.
 */
@Entity
@XmlType(name = "SpCoreDriverConfig", namespace = "z9security.com")
public class SpCoreDriverConfig extends DriverConfig {
	/**
	 * Starts as an empty KeystoreConfig, so a config made with the no-argument constructor already
	 * has one.
	 */
	private KeystoreConfig keystoreConfig = new KeystoreConfig();

	public SpCoreDriverConfig() {
	}

	public SpCoreDriverConfig(@NonNull SpCoreDriverConfig src) {
		super(src);
		// Builds a new KeystoreConfig from the source's, so the copy does not hold the same
		// keystore instance as the source.
		this.keystoreConfig = new KeystoreConfig(src.getKeystoreConfig());
	}

	/**
	 * Because orphan removal is on, replacing the keystore through the setter deletes the old
	 * keystore row when the session flushes.
	 */
	@OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
	@XmlElement
	public KeystoreConfig getKeystoreConfig() { return keystoreConfig; }
	public void setKeystoreConfig(KeystoreConfig keystoreConfig) { this.keystoreConfig = keystoreConfig; }
}
