/*
 * Stores one event as a persisted entity that is also written as XML, with its code, severity,
 * data, consumed flag and hardware and database times, plus embedded references to the objects it
 * concerns. Each reference copies its target's unid and name into columns of the event's own row,
 * so the event keeps them without a join to those objects. Enum values are kept by constant name,
 * and the two times pass through DateTimeConverter for the database and DateTimeAdapter for XML.
 */
package z9.om.evt;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import javax.persistence.Convert;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

import org.joda.time.DateTime;

import z9.om.BaseEntity;
import z9.om.util.DateTimeConverter;
import z9.xml.DateTimeAdapter;

/**
 * An event, as reported by a device or the system.
 */
@Entity
@XmlType(name = "Evt", namespace = "z9security.com")
public class Evt extends BaseEntity {
	private EvtCode evtCode;
	private EvtSubCode evtSubCode;
	private EvtSeverity evtSeverity;
	private String data;
	/**
	 * A primitive boolean, so it reads false until set and can never be null, unlike the boxed
	 * fields inside the references.
	 */
	private boolean consumed;
	private DateTime hwDateTime;
	private DateTime dbDateTime;
	private String hwTimeZone;
	/**
	 * The only embedded part that starts non-null, so getEvtModifiers returns an object on a new
	 * Evt; every reference field below stays null until it is set.
	 */
	private EvtModifiers evtModifiers = new EvtModifiers();
	private EvtDevRef evtDevRef;
	private EvtControlledAreaRef evtControlledAreaRef;
	private EvtControllerRef evtControllerRef;
	private EvtLocRef evtLocRef;
	private EvtNodeRef evtNodeRef;
	private EvtAccountRef evtAccountRef;
	private EvtPartitionRef evtPartitionRef;
	private EvtCredHolderRef evtCredHolderRef;
	private EvtCredRef evtCredRef;

	/**
	 * Kept by constant name, as are the sub-code and severity below, so renaming a constant in any
	 * of these enums breaks the reading of older rows.
	 */
	@Enumerated(EnumType.STRING)
	@XmlAttribute
	public EvtCode getEvtCode() { return evtCode; }
	public void setEvtCode(EvtCode evtCode) { this.evtCode = evtCode; }

	@Enumerated(EnumType.STRING)
	@XmlAttribute
	public EvtSubCode getEvtSubCode() { return evtSubCode; }
	public void setEvtSubCode(EvtSubCode evtSubCode) { this.evtSubCode = evtSubCode; }

	@Enumerated(EnumType.STRING)
	@XmlAttribute
	public EvtSeverity getEvtSeverity() { return evtSeverity; }
	public void setEvtSeverity(EvtSeverity evtSeverity) { this.evtSeverity = evtSeverity; }

	@XmlAttribute
	public String getData() { return data; }
	public void setData(String data) { this.data = data; }

	@XmlAttribute
	public boolean isConsumed() { return consumed; }
	public void setConsumed(boolean consumed) { this.consumed = consumed; }

	/**
	 * DateTimeConverter maps the Joda DateTime to a database column and DateTimeAdapter maps it to
	 * an XML attribute string; hwDateTime and dbDateTime each need both annotations to round-trip.
	 */
	@Convert(converter = DateTimeConverter.class)
	@XmlJavaTypeAdapter(DateTimeAdapter.class)
	@XmlAttribute
	public DateTime getHwDateTime() { return hwDateTime; }
	public void setHwDateTime(DateTime hwDateTime) { this.hwDateTime = hwDateTime; }

	@Convert(converter = DateTimeConverter.class)
	@XmlJavaTypeAdapter(DateTimeAdapter.class)
	@XmlAttribute
	public DateTime getDbDateTime() { return dbDateTime; }
	public void setDbDateTime(DateTime dbDateTime) { this.dbDateTime = dbDateTime; }

	@XmlAttribute
	public String getHwTimeZone() { return hwTimeZone; }
	public void setHwTimeZone(String hwTimeZone) { this.hwTimeZone = hwTimeZone; }

	@Embedded
	@XmlElement
	public EvtModifiers getEvtModifiers() { return evtModifiers; }
	public void setEvtModifiers(EvtModifiers evtModifiers) { this.evtModifiers = evtModifiers; }

	/**
	 * Each reference below is embedded into the event's table under the column names set by its
	 * own class, such as devUnid and devName, so no two reference classes may use the same column
	 * name.
	 */
	@Embedded
	@XmlElement
	public EvtDevRef getEvtDevRef() { return evtDevRef; }
	public void setEvtDevRef(EvtDevRef evtDevRef) { this.evtDevRef = evtDevRef; }

	@Embedded
	@XmlElement
	public EvtControlledAreaRef getEvtControlledAreaRef() { return evtControlledAreaRef; }
	public void setEvtControlledAreaRef(EvtControlledAreaRef evtControlledAreaRef) { this.evtControlledAreaRef = evtControlledAreaRef; }

	@Embedded
	@XmlElement
	public EvtControllerRef getEvtControllerRef() { return evtControllerRef; }
	public void setEvtControllerRef(EvtControllerRef evtControllerRef) { this.evtControllerRef = evtControllerRef; }

	@Embedded
	@XmlElement
	public EvtLocRef getEvtLocRef() { return evtLocRef; }
	public void setEvtLocRef(EvtLocRef evtLocRef) { this.evtLocRef = evtLocRef; }

	@Embedded
	@XmlElement
	public EvtNodeRef getEvtNodeRef() { return evtNodeRef; }
	public void setEvtNodeRef(EvtNodeRef evtNodeRef) { this.evtNodeRef = evtNodeRef; }

	@Embedded
	@XmlElement
	public EvtAccountRef getEvtAccountRef() { return evtAccountRef; }
	public void setEvtAccountRef(EvtAccountRef evtAccountRef) { this.evtAccountRef = evtAccountRef; }

	@Embedded
	@XmlElement
	public EvtPartitionRef getEvtPartitionRef() { return evtPartitionRef; }
	public void setEvtPartitionRef(EvtPartitionRef evtPartitionRef) { this.evtPartitionRef = evtPartitionRef; }

	@Embedded
	@XmlElement
	public EvtCredHolderRef getEvtCredHolderRef() { return evtCredHolderRef; }
	public void setEvtCredHolderRef(EvtCredHolderRef evtCredHolderRef) { this.evtCredHolderRef = evtCredHolderRef; }

	@Embedded
	@XmlElement
	public EvtCredRef getEvtCredRef() { return evtCredRef; }
	public void setEvtCredRef(EvtCredRef evtCredRef) { this.evtCredRef = evtCredRef; }
}
