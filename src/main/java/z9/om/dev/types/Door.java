/*
 * Door device entity that adds an embedded DoorConfig, whose columns are stored alongside Door's
 * own, and a many-to-many set of DataLayout links. JPA keeps that set in a join table, and it is
 * written to XML through DataLayoutRefAdapter. Both fields start non-null. Because the set is a
 * HashSet, adding the same DataLayout twice leaves a single entry, judged by DataLayout's equals
 * and hashCode.
 */
package z9.om.dev.types;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.ManyToMany;

import z9.om.cred.datalayout.DataLayout;
import z9.om.dev.Dev;
import z9.xml.DataLayoutRefAdapter;

/**
 * A door.
 */
@Entity
@DiscriminatorValue("Door")
@XmlType(name = "Door", namespace = "z9security.com")
public class Door extends Dev {
	private DoorConfig doorConfig = new DoorConfig();
	private Set<DataLayout> dataLayouts = new HashSet<>();

	@Embedded
	@XmlElement
	public DoorConfig getDoorConfig() { return doorConfig; }
	public void setDoorConfig(DoorConfig doorConfig) { this.doorConfig = doorConfig; }

	@ManyToMany
	@XmlJavaTypeAdapter(DataLayoutRefAdapter.class)
	public Set<DataLayout> getDataLayouts() { return dataLayouts; }
	public void setDataLayouts(Set<DataLayout> dataLayouts) { this.dataLayouts = dataLayouts; }
}
