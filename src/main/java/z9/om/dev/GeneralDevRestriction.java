/*
 * Embeddable bundle of eight device restrictions, six from this package plus the location and node
 * ones from z9.om, each held as an embedded value and marshalled as its own XML element. A new
 * instance starts with default-constructed sub-restrictions. The varargs constructor replaces only
 * the specific-device one. isEmpty is the only computed member. It treats any sub-restriction that
 * is null as empty, and its transient annotations keep it out of persistence and serialization.
 */
package z9.om.dev;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlTransient;
import jakarta.xml.bind.annotation.XmlType;

import javax.persistence.Embeddable;
import javax.persistence.Embedded;
import javax.persistence.Transient;

import z9.meta.annotations.SerializationTransient;
import z9.om.LocRestriction;
import z9.om.NodeRestriction;

/**
 * Restriction of devices by the restrictions it holds, all of which must match.
 */
@Embeddable
@XmlType(name = "GeneralDevRestriction", namespace = "z9security.com")
public class GeneralDevRestriction {
	/**
	 * These defaults mean the getters return objects on a fresh instance. The setters can still
	 * store null, and isEmpty tolerates that.
	 */
	private SpecificDevRestriction specificDevRestriction = new SpecificDevRestriction();
	private DevTypeRestriction devTypeRestriction = new DevTypeRestriction();
	private DevSubTypeRestriction devSubTypeRestriction = new DevSubTypeRestriction();
	private DevModRestriction devModRestriction = new DevModRestriction();
	private DevUseRestriction devUseRestriction = new DevUseRestriction();
	private ZoneTypeRestriction zoneTypeRestriction = new ZoneTypeRestriction();
	private LocRestriction locRestriction = new LocRestriction();
	private NodeRestriction nodeRestriction = new NodeRestriction();

	/**
	 * No-argument constructor, which JPA requires of embeddables and JAXB of bound classes.
	 */
	public GeneralDevRestriction() {
	}

	/** Restricted to these devices. */
	public GeneralDevRestriction(final Dev... devs) {
		// Only the specific-device slot changes and the other seven keep their defaults, so
		// whether the result is empty depends on what SpecificDevRestriction makes of devs.
		this.specificDevRestriction = new SpecificDevRestriction(devs);
	}

	/** True if none of the held restrictions restricts anything. */
	@Transient
	@XmlTransient
	@SerializationTransient
	public boolean isEmpty() {
		// Short-circuit AND over eight terms. If, say, only devUseRestriction is non-empty, the
		// first four terms are true, the fifth is false, and the method returns false without
		// checking the last three. A sub-restriction added later needs a term here as well.
		return (specificDevRestriction == null || specificDevRestriction.isEmpty())
				&& (devTypeRestriction == null || devTypeRestriction.isEmpty())
				&& (devSubTypeRestriction == null || devSubTypeRestriction.isEmpty())
				&& (devModRestriction == null || devModRestriction.isEmpty())
				&& (devUseRestriction == null || devUseRestriction.isEmpty())
				&& (zoneTypeRestriction == null || zoneTypeRestriction.isEmpty())
				&& (locRestriction == null || locRestriction.isEmpty())
				&& (nodeRestriction == null || nodeRestriction.isEmpty());
	}

	/**
	 * Because this is embedded, its columns are flattened into the table of whatever entity embeds
	 * this class, one level deeper.
	 */
	@Embedded
	@XmlElement
	public SpecificDevRestriction getSpecificDevRestriction() { return specificDevRestriction; }
	public void setSpecificDevRestriction(SpecificDevRestriction specificDevRestriction) { this.specificDevRestriction = specificDevRestriction; }

	@Embedded
	@XmlElement
	public DevTypeRestriction getDevTypeRestriction() { return devTypeRestriction; }
	public void setDevTypeRestriction(DevTypeRestriction devTypeRestriction) { this.devTypeRestriction = devTypeRestriction; }

	@Embedded
	@XmlElement
	public DevSubTypeRestriction getDevSubTypeRestriction() { return devSubTypeRestriction; }
	public void setDevSubTypeRestriction(DevSubTypeRestriction devSubTypeRestriction) { this.devSubTypeRestriction = devSubTypeRestriction; }

	@Embedded
	@XmlElement
	public DevModRestriction getDevModRestriction() { return devModRestriction; }
	public void setDevModRestriction(DevModRestriction devModRestriction) { this.devModRestriction = devModRestriction; }

	@Embedded
	@XmlElement
	public DevUseRestriction getDevUseRestriction() { return devUseRestriction; }
	public void setDevUseRestriction(DevUseRestriction devUseRestriction) { this.devUseRestriction = devUseRestriction; }

	@Embedded
	@XmlElement
	public ZoneTypeRestriction getZoneTypeRestriction() { return zoneTypeRestriction; }
	public void setZoneTypeRestriction(ZoneTypeRestriction zoneTypeRestriction) { this.zoneTypeRestriction = zoneTypeRestriction; }

	@Embedded
	@XmlElement
	public LocRestriction getLocRestriction() { return locRestriction; }
	public void setLocRestriction(LocRestriction locRestriction) { this.locRestriction = locRestriction; }

	@Embedded
	@XmlElement
	public NodeRestriction getNodeRestriction() { return nodeRestriction; }
	public void setNodeRestriction(NodeRestriction nodeRestriction) { this.nodeRestriction = nodeRestriction; }
}
