/*
 * Persists one audit record as a JPA entity: when it was made, by whom, and its data as a string,
 * all marshalled as XML attributes.
 */
package z9.om.audit;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

import java.util.Date;

import javax.persistence.Entity;

import z9.om.BaseEntity;

/**
 * A record of what an app user did; kept unless the DbConfig says noAudits, and archived by the
 * database maintenance.
 */
@Entity
@XmlType(name = "Audit", namespace = "z9security.com")
public class Audit extends BaseEntity {
	private Date created;
	private String createdBy;
	/**
	 * Marshalled as an attribute, so the whole payload goes into one XML attribute value.
	 */
	private String data;

	@XmlAttribute
	public Date getCreated() { return created; }
	public void setCreated(Date created) { this.created = created; }

	@XmlAttribute
	public String getCreatedBy() { return createdBy; }
	public void setCreatedBy(String createdBy) { this.createdBy = createdBy; }

	@XmlAttribute
	public String getData() { return data; }
	public void setData(String data) { this.data = data; }
}
