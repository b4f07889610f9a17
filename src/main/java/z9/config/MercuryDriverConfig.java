/*
 * Entity subclass with no fields of its own, so only the inherited generated id and node id are
 * stored.
 */
package z9.config;

import edu.umd.cs.findbugs.annotations.NonNull;

import jakarta.xml.bind.annotation.XmlType;

import javax.persistence.Entity;

/**
 * Settings of the Mercury controller driver.
 */
@Entity
@XmlType(name = "MercuryDriverConfig", namespace = "z9security.com")
public class MercuryDriverConfig extends DriverConfig {
	public MercuryDriverConfig() {
	}

	/**
	 * Delegates to DriverConfig's copy constructor, which copies the node id but not the generated
	 * id.
	 */
	public MercuryDriverConfig(@NonNull MercuryDriverConfig src) {
		super(src);
	}
}
