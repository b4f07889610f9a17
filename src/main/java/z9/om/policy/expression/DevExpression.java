/*
 * Embeddable naming a single device. It is stored as a foreign-key column in whichever entity
 * embeds it and written to XML through DevRefAdapter.
 */
package z9.om.policy.expression;

import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import javax.persistence.Embeddable;
import javax.persistence.ManyToOne;

import z9.om.dev.Dev;
import z9.xml.DevRefAdapter;

/**
 * The device(s) a policy assertion acts on.
 */
@Embeddable
@XmlType(name = "DevExpression", namespace = "z9security.com")
public class DevExpression {
	private Dev dev;

	/**
	 * Leaves dev null; JPA and JAXB need this no-argument form.
	 */
	public DevExpression() {
	}

	public DevExpression(Dev dev) {
		this.dev = dev;
	}

	@ManyToOne
	@XmlJavaTypeAdapter(DevRefAdapter.class)
	public Dev getDev() { return dev; }
	public void setDev(Dev dev) { this.dev = dev; }
}
