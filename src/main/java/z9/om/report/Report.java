/*
 * JPA entity and XML type for a stored report. Name, tag and report type are attributes, the
 * controlled areas are written by reference, and the report also holds an embedded incident-state
 * restriction and optional device-state parameters that it owns one-to-one.
 */
package z9.om.report;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.ManyToMany;
import javax.persistence.OneToOne;

import z9.om.BaseEntity;
import z9.om.Named;
import z9.om.Taggable;
import z9.om.dev.types.ControlledArea;
import z9.om.incident.IncidentStateRestriction;
import z9.xml.ControlledAreaRefAdapter;

/**
 * A stored report definition.
 */
@Entity
@XmlType(name = "Report", namespace = "z9security.com")
public class Report extends BaseEntity implements Named, Taggable {
	private String name;
	private String tag;
	private ReportType reportType;
	/**
	 * Starts empty. Being a Set, adding the same area twice keeps one entry, as judged by
	 * ControlledArea's equals. It is stored through a join table and written to XML via
	 * ControlledAreaRefAdapter.
	 */
	private Set<ControlledArea> controlledAreas = new HashSet<>();
	/**
	 * Begins non-null and is stored in the report's own columns.
	 */
	private IncidentStateRestriction incidentStateRestriction = new IncidentStateRestriction();
	/**
	 * Null until set; unlike the other parts, it has no default instance.
	 */
	private DevStateReportParams devStateReportParams;

	@XmlAttribute
	@Override
	public String getName() { return name; }
	@Override
	public void setName(String name) { this.name = name; }

	@XmlAttribute
	@Override
	public String getTag() { return tag; }
	@Override
	public void setTag(String tag) { this.tag = tag; }

	/**
	 * Stored by constant name, so renaming a ReportType constant breaks existing rows.
	 */
	@Enumerated(EnumType.STRING)
	@XmlAttribute
	public ReportType getReportType() { return reportType; }
	public void setReportType(ReportType reportType) { this.reportType = reportType; }

	@ManyToMany
	@XmlJavaTypeAdapter(ControlledAreaRefAdapter.class)
	public Set<ControlledArea> getControlledAreas() { return controlledAreas; }
	public void setControlledAreas(Set<ControlledArea> controlledAreas) { this.controlledAreas = controlledAreas; }

	@Embedded
	@XmlElement
	public IncidentStateRestriction getIncidentStateRestriction() { return incidentStateRestriction; }
	public void setIncidentStateRestriction(IncidentStateRestriction incidentStateRestriction) { this.incidentStateRestriction = incidentStateRestriction; }

	/**
	 * The report holds the key to its params. Because of cascade ALL and orphanRemoval, replacing
	 * or clearing this field deletes the old params row, and through that row's own cascade, its
	 * restriction.
	 */
	@OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
	@XmlElement
	public DevStateReportParams getDevStateReportParams() { return devStateReportParams; }
	public void setDevStateReportParams(DevStateReportParams devStateReportParams) { this.devStateReportParams = devStateReportParams; }
}
