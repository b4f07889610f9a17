/*
 * JPA entity and XML type recording one run of a report: when it ran, who ran it and which report
 * it was, all written as XML attributes.
 */
package z9.om.report;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

import java.util.Date;

import javax.persistence.Entity;

import z9.om.BaseEntity;

/**
 * One run of a report; archived by the database maintenance.
 */
@Entity
@XmlType(name = "ReportRun", namespace = "z9security.com")
public class ReportRun extends BaseEntity {
	private Date created;
	private String createdBy;
	/**
	 * Holds the report's name as text, not a link to a Report entity, so a run's row does not
	 * depend on any Report row.
	 */
	private String reportName;

	@XmlAttribute
	public Date getCreated() { return created; }
	public void setCreated(Date created) { this.created = created; }

	@XmlAttribute
	public String getCreatedBy() { return createdBy; }
	public void setCreatedBy(String createdBy) { this.createdBy = createdBy; }

	@XmlAttribute
	public String getReportName() { return reportName; }
	public void setReportName(String reportName) { this.reportName = reportName; }
}
