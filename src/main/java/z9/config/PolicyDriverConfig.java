/*
 * Entity subclass that adds no columns; it stores only the inherited generated id and node id.
 */
package z9.config;

import edu.umd.cs.findbugs.annotations.NonNull;

import jakarta.xml.bind.annotation.XmlType;

import javax.persistence.Entity;

/**
 * Settings of the policy driver.
 */
@Entity
@XmlType(name = "PolicyDriverConfig", namespace = "z9security.com")
public class PolicyDriverConfig extends DriverConfig {
	public PolicyDriverConfig() {
	}

	/**
	 * Copies just the node id through DriverConfig; the generated id starts null.
	 */
	public PolicyDriverConfig(@NonNull PolicyDriverConfig src) {
		super(src);
	}
}
