/*
 * Persists a registered OAuth client as a JPA entity whose only own field is its name, marshalled
 * as an XML attribute.
 */
package z9.om;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

import javax.persistence.Entity;
import javax.validation.constraints.NotNull;

/**
 * A registered OAuth client.
 */
@Entity
@XmlType(name = "OauthClientRegistration", namespace = "z9security.com")
public class OauthClientRegistration extends BaseEntity implements Named {
	private String name;

	/**
	 * Bean Validation rejects an instance whose name is null when validation runs.
	 */
	@NotNull
	@XmlAttribute
	@Override
	public String getName() { return name; }
	@Override
	public void setName(String name) { this.name = name; }
}
