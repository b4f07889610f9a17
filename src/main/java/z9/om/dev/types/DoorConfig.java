/*
 * Holds a door's settings as one value that JPA embeds into its owning entity's table and JAXB
 * writes as XML, with the scalar settings as attributes and the default door mode as a nested
 * element. Every setting is a boxed type, so null stands for a value never set; only the default
 * door mode starts filled, as an empty DoorMode.
 */
package z9.om.dev.types;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import javax.persistence.Embeddable;
import javax.persistence.Embedded;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

/**
 * Settings of a door; times in milliseconds.
 */
@Embeddable
@XmlType(name = "DoorConfig", namespace = "z9security.com")
public class DoorConfig {
	private Boolean activateStrikeOnRex;
	/**
	 * Boxed Integer, so null means no strike time was given, which is not the same as zero; the
	 * extended strike and held times follow the same rule.
	 */
	private Integer strikeTime;
	private Integer extendedStrikeTime;
	private Integer heldTime;
	private Integer extendedHeldTime;
	/**
	 * Starts non-null so a caller can set its DoorModeType straight away without building a
	 * DoorMode first; passing null to the setter gives up that guarantee.
	 */
	private DoorMode defaultDoorMode = new DoorMode();
	private Boolean devActionsDisabled;
	private PrivacyButtonFunction privacyButtonFunction;
	private Boolean suppressRexEvt;
	private Boolean doorOpenClosedEvts;

	@XmlAttribute
	public Boolean getActivateStrikeOnRex() { return activateStrikeOnRex; }
	public void setActivateStrikeOnRex(Boolean activateStrikeOnRex) { this.activateStrikeOnRex = activateStrikeOnRex; }

	@XmlAttribute
	public Integer getStrikeTime() { return strikeTime; }
	public void setStrikeTime(Integer strikeTime) { this.strikeTime = strikeTime; }

	@XmlAttribute
	public Integer getExtendedStrikeTime() { return extendedStrikeTime; }
	public void setExtendedStrikeTime(Integer extendedStrikeTime) { this.extendedStrikeTime = extendedStrikeTime; }

	@XmlAttribute
	public Integer getHeldTime() { return heldTime; }
	public void setHeldTime(Integer heldTime) { this.heldTime = heldTime; }

	@XmlAttribute
	public Integer getExtendedHeldTime() { return extendedHeldTime; }
	public void setExtendedHeldTime(Integer extendedHeldTime) { this.extendedHeldTime = extendedHeldTime; }

	@Embedded
	@XmlElement
	public DoorMode getDefaultDoorMode() { return defaultDoorMode; }
	public void setDefaultDoorMode(DoorMode defaultDoorMode) { this.defaultDoorMode = defaultDoorMode; }

	@XmlAttribute
	public Boolean getDevActionsDisabled() { return devActionsDisabled; }
	public void setDevActionsDisabled(Boolean devActionsDisabled) { this.devActionsDisabled = devActionsDisabled; }

	/**
	 * Kept in the database by constant name, so renaming a PrivacyButtonFunction constant leaves
	 * rows written earlier unreadable.
	 */
	@Enumerated(EnumType.STRING)
	@XmlAttribute
	public PrivacyButtonFunction getPrivacyButtonFunction() { return privacyButtonFunction; }
	public void setPrivacyButtonFunction(PrivacyButtonFunction privacyButtonFunction) { this.privacyButtonFunction = privacyButtonFunction; }

	@XmlAttribute
	public Boolean getSuppressRexEvt() { return suppressRexEvt; }
	public void setSuppressRexEvt(Boolean suppressRexEvt) { this.suppressRexEvt = suppressRexEvt; }

	@XmlAttribute
	public Boolean getDoorOpenClosedEvts() { return doorOpenClosedEvts; }
	public void setDoorOpenClosedEvts(Boolean doorOpenClosedEvts) { this.doorOpenClosedEvts = doorOpenClosedEvts; }
}
