/*
 * Entity pairing one DevAspect with eighteen embedded per-state restrictions, and belonging to a
 * CompoundDevStateRestriction through a many-to-one parent link. Every sub-restriction starts as a
 * default-constructed instance, and because each getter is @Embedded, all of their columns go into
 * this entity's own table. isEmpty walks the eighteen in a fixed order and reports emptiness only
 * when each one is null or empty itself; the aspect and the parent play no part in that test. In
 * XML the aspect is an attribute, each sub-restriction is a nested element, and the parent is left
 * out.
 */
package z9.om.dev.state;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlTransient;
import jakarta.xml.bind.annotation.XmlType;

import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

import z9.meta.annotations.SerializationTransient;
import z9.om.BaseEntity;

/**
 * Restriction by the state of one device aspect: every held restriction must match.
 */
@Entity
@XmlType(name = "DevAspectStateRestriction", namespace = "z9security.com")
public class DevAspectStateRestriction extends BaseEntity {
	/**
	 * Back-reference to the owning compound. It is skipped in XML, so after unmarshalling it stays
	 * null unless code sets it.
	 */
	private CompoundDevStateRestriction parent;
	/**
	 * Can be null. isEmpty ignores it, so an instance with an aspect set but no state limits still
	 * counts as empty.
	 */
	private DevAspect devAspect;
	/**
	 * Every restriction field starts non-null, so the getters on a fresh instance hand back an
	 * object rather than null.
	 */
	private ActivityStateRestriction activityStateRestriction = new ActivityStateRestriction();
	private ArmingReadyStateRestriction armingReadyStateRestriction = new ArmingReadyStateRestriction();
	private ArmingStateRestriction armingStateRestriction = new ArmingStateRestriction();
	private ArmingTypeStateRestriction armingTypeStateRestriction = new ArmingTypeStateRestriction();
	private BatteryStateRestriction batteryStateRestriction = new BatteryStateRestriction();
	private BypassStateRestriction bypassStateRestriction = new BypassStateRestriction();
	private CommActivityStateRestriction commActivityStateRestriction = new CommActivityStateRestriction();
	private CommEncryptionStateRestriction commEncryptionStateRestriction = new CommEncryptionStateRestriction();
	private CommStateRestriction commStateRestriction = new CommStateRestriction();
	private ConfigStateRestriction configStateRestriction = new ConfigStateRestriction();
	private DelayStateRestriction delayStateRestriction = new DelayStateRestriction();
	private DoorLocalStateRestriction doorLocalStateRestriction = new DoorLocalStateRestriction();
	private LicenseStateRestriction licenseStateRestriction = new LicenseStateRestriction();
	private MaintenanceStateRestriction maintenanceStateRestriction = new MaintenanceStateRestriction();
	private MaskingStateRestriction maskingStateRestriction = new MaskingStateRestriction();
	private PowerStateRestriction powerStateRestriction = new PowerStateRestriction();
	private SecurityStateRestriction securityStateRestriction = new SecurityStateRestriction();
	private DoorModeTypeRestriction doorModeTypeRestriction = new DoorModeTypeRestriction();

	/** True if none of the held restrictions restricts anything. */
	@Transient
	@XmlTransient
	@SerializationTransient
	public boolean isEmpty() {
		// A null field is treated like an empty restriction, so passing null to any setter never
		// makes this check throw. && short-circuits: if only commStateRestriction is non-empty,
		// the first eight terms are true, the ninth is false, and the method returns false without
		// reading the remaining nine. Adding a restriction means adding a term here too; otherwise
		// isEmpty ignores it.
		return (activityStateRestriction == null || activityStateRestriction.isEmpty())
				&& (armingReadyStateRestriction == null || armingReadyStateRestriction.isEmpty())
				&& (armingStateRestriction == null || armingStateRestriction.isEmpty())
				&& (armingTypeStateRestriction == null || armingTypeStateRestriction.isEmpty())
				&& (batteryStateRestriction == null || batteryStateRestriction.isEmpty())
				&& (bypassStateRestriction == null || bypassStateRestriction.isEmpty())
				&& (commActivityStateRestriction == null || commActivityStateRestriction.isEmpty())
				&& (commEncryptionStateRestriction == null || commEncryptionStateRestriction.isEmpty())
				&& (commStateRestriction == null || commStateRestriction.isEmpty())
				&& (configStateRestriction == null || configStateRestriction.isEmpty())
				&& (delayStateRestriction == null || delayStateRestriction.isEmpty())
				&& (doorLocalStateRestriction == null || doorLocalStateRestriction.isEmpty())
				&& (licenseStateRestriction == null || licenseStateRestriction.isEmpty())
				&& (maintenanceStateRestriction == null || maintenanceStateRestriction.isEmpty())
				&& (maskingStateRestriction == null || maskingStateRestriction.isEmpty())
				&& (powerStateRestriction == null || powerStateRestriction.isEmpty())
				&& (securityStateRestriction == null || securityStateRestriction.isEmpty())
				&& (doorModeTypeRestriction == null || doorModeTypeRestriction.isEmpty());
	}

	@ManyToOne
	@XmlTransient
	public CompoundDevStateRestriction getParent() { return parent; }
	/**
	 * Only this side of the relation is updated; nothing here touches the parent object.
	 */
	public void setParent(CompoundDevStateRestriction parent) { this.parent = parent; }

	/**
	 * Stored by constant name, so reordering DevAspect constants leaves saved rows readable, but
	 * renaming one does not.
	 */
	@Enumerated(EnumType.STRING)
	@XmlAttribute
	public DevAspect getDevAspect() { return devAspect; }
	public void setDevAspect(DevAspect devAspect) { this.devAspect = devAspect; }

	@Embedded
	@XmlElement
	public ActivityStateRestriction getActivityStateRestriction() { return activityStateRestriction; }
	/**
	 * Accepts null, after which isEmpty treats this state as unrestricted.
	 */
	public void setActivityStateRestriction(ActivityStateRestriction activityStateRestriction) { this.activityStateRestriction = activityStateRestriction; }

	/**
	 * Like every getter here, it returns the held instance itself, so changes made through the
	 * returned object change this entity.
	 */
	@Embedded
	@XmlElement
	public ArmingReadyStateRestriction getArmingReadyStateRestriction() { return armingReadyStateRestriction; }
	/**
	 * Replaces the whole sub-restriction, discarding whatever the previous instance held.
	 */
	public void setArmingReadyStateRestriction(ArmingReadyStateRestriction armingReadyStateRestriction) { this.armingReadyStateRestriction = armingReadyStateRestriction; }

	@Embedded
	@XmlElement
	public ArmingStateRestriction getArmingStateRestriction() { return armingStateRestriction; }
	public void setArmingStateRestriction(ArmingStateRestriction armingStateRestriction) { this.armingStateRestriction = armingStateRestriction; }

	@Embedded
	@XmlElement
	public ArmingTypeStateRestriction getArmingTypeStateRestriction() { return armingTypeStateRestriction; }
	public void setArmingTypeStateRestriction(ArmingTypeStateRestriction armingTypeStateRestriction) { this.armingTypeStateRestriction = armingTypeStateRestriction; }

	@Embedded
	@XmlElement
	public BatteryStateRestriction getBatteryStateRestriction() { return batteryStateRestriction; }
	public void setBatteryStateRestriction(BatteryStateRestriction batteryStateRestriction) { this.batteryStateRestriction = batteryStateRestriction; }

	@Embedded
	@XmlElement
	public BypassStateRestriction getBypassStateRestriction() { return bypassStateRestriction; }
	public void setBypassStateRestriction(BypassStateRestriction bypassStateRestriction) { this.bypassStateRestriction = bypassStateRestriction; }

	@Embedded
	@XmlElement
	public CommActivityStateRestriction getCommActivityStateRestriction() { return commActivityStateRestriction; }
	public void setCommActivityStateRestriction(CommActivityStateRestriction commActivityStateRestriction) { this.commActivityStateRestriction = commActivityStateRestriction; }

	@Embedded
	@XmlElement
	public CommEncryptionStateRestriction getCommEncryptionStateRestriction() { return commEncryptionStateRestriction; }
	public void setCommEncryptionStateRestriction(CommEncryptionStateRestriction commEncryptionStateRestriction) { this.commEncryptionStateRestriction = commEncryptionStateRestriction; }

	/**
	 * JAXB names the element after the property, here commStateRestriction, and the other
	 * restrictions follow the same pattern.
	 */
	@Embedded
	@XmlElement
	public CommStateRestriction getCommStateRestriction() { return commStateRestriction; }
	public void setCommStateRestriction(CommStateRestriction commStateRestriction) { this.commStateRestriction = commStateRestriction; }

	@Embedded
	@XmlElement
	public ConfigStateRestriction getConfigStateRestriction() { return configStateRestriction; }
	public void setConfigStateRestriction(ConfigStateRestriction configStateRestriction) { this.configStateRestriction = configStateRestriction; }

	@Embedded
	@XmlElement
	public DelayStateRestriction getDelayStateRestriction() { return delayStateRestriction; }
	public void setDelayStateRestriction(DelayStateRestriction delayStateRestriction) { this.delayStateRestriction = delayStateRestriction; }

	@Embedded
	@XmlElement
	public DoorLocalStateRestriction getDoorLocalStateRestriction() { return doorLocalStateRestriction; }
	public void setDoorLocalStateRestriction(DoorLocalStateRestriction doorLocalStateRestriction) { this.doorLocalStateRestriction = doorLocalStateRestriction; }

	@Embedded
	@XmlElement
	public LicenseStateRestriction getLicenseStateRestriction() { return licenseStateRestriction; }
	public void setLicenseStateRestriction(LicenseStateRestriction licenseStateRestriction) { this.licenseStateRestriction = licenseStateRestriction; }

	@Embedded
	@XmlElement
	public MaintenanceStateRestriction getMaintenanceStateRestriction() { return maintenanceStateRestriction; }
	public void setMaintenanceStateRestriction(MaintenanceStateRestriction maintenanceStateRestriction) { this.maintenanceStateRestriction = maintenanceStateRestriction; }

	@Embedded
	@XmlElement
	public MaskingStateRestriction getMaskingStateRestriction() { return maskingStateRestriction; }
	public void setMaskingStateRestriction(MaskingStateRestriction maskingStateRestriction) { this.maskingStateRestriction = maskingStateRestriction; }

	@Embedded
	@XmlElement
	public PowerStateRestriction getPowerStateRestriction() { return powerStateRestriction; }
	public void setPowerStateRestriction(PowerStateRestriction powerStateRestriction) { this.powerStateRestriction = powerStateRestriction; }

	@Embedded
	@XmlElement
	public SecurityStateRestriction getSecurityStateRestriction() { return securityStateRestriction; }
	public void setSecurityStateRestriction(SecurityStateRestriction securityStateRestriction) { this.securityStateRestriction = securityStateRestriction; }

	/**
	 * The only restriction whose name does not end in StateRestriction. It is still the last term
	 * isEmpty checks.
	 */
	@Embedded
	@XmlElement
	public DoorModeTypeRestriction getDoorModeTypeRestriction() { return doorModeTypeRestriction; }
	public void setDoorModeTypeRestriction(DoorModeTypeRestriction doorModeTypeRestriction) { this.doorModeTypeRestriction = doorModeTypeRestriction; }
}
