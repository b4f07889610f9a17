/*
 * Embeddable value with one nullable enum per state aspect, eighteen in all: seventeen from this
 * package plus DoorModeType from z9.om.dev.types. No field is initialised, so a fresh instance has
 * every aspect null until its setter is called. Each getter maps its enum as its constant name and
 * exposes it as an XML attribute, so the whole state marshals onto a single element. No method
 * relates one aspect to another, so any combination, such as ARMED with NOT_READY, can be stored.
 */
package z9.om.dev.state;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

import javax.persistence.Embeddable;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

import z9.om.dev.types.DoorModeType;

/**
 * The state of a device, one value per aspect.
 */
@Embeddable
@XmlType(name = "DevState", namespace = "z9security.com")
public class DevState {
	/**
	 * When embedded in an owner such as DevStateRecord, these fields become eighteen columns of
	 * the owner's table.
	 */
	private ActivityState activityState;
	private ArmingReadyState armingReadyState;
	private ArmingState armingState;
	private ArmingTypeState armingTypeState;
	private BatteryState batteryState;
	private BypassState bypassState;
	private CommActivityState commActivityState;
	private CommEncryptionState commEncryptionState;
	private CommState commState;
	private ConfigState configState;
	private DelayState delayState;
	private DoorLocalState doorLocalState;
	private LicenseState licenseState;
	private MaintenanceState maintenanceState;
	private MaskingState maskingState;
	private PowerState powerState;
	private SecurityState securityState;
	private DoorModeType doorModeType;

	/**
	 * EnumType.STRING stores names such as ACTIVE. Reordering the constants is harmless, but
	 * renaming one breaks reading rows written with the old name.
	 */
	@Enumerated(EnumType.STRING)
	@XmlAttribute
	public ActivityState getActivityState() { return activityState; }
	public void setActivityState(ActivityState activityState) { this.activityState = activityState; }

	@Enumerated(EnumType.STRING)
	@XmlAttribute
	public ArmingReadyState getArmingReadyState() { return armingReadyState; }
	public void setArmingReadyState(ArmingReadyState armingReadyState) { this.armingReadyState = armingReadyState; }

	@Enumerated(EnumType.STRING)
	@XmlAttribute
	public ArmingState getArmingState() { return armingState; }
	public void setArmingState(ArmingState armingState) { this.armingState = armingState; }

	@Enumerated(EnumType.STRING)
	@XmlAttribute
	public ArmingTypeState getArmingTypeState() { return armingTypeState; }
	public void setArmingTypeState(ArmingTypeState armingTypeState) { this.armingTypeState = armingTypeState; }

	@Enumerated(EnumType.STRING)
	@XmlAttribute
	public BatteryState getBatteryState() { return batteryState; }
	public void setBatteryState(BatteryState batteryState) { this.batteryState = batteryState; }

	@Enumerated(EnumType.STRING)
	@XmlAttribute
	public BypassState getBypassState() { return bypassState; }
	public void setBypassState(BypassState bypassState) { this.bypassState = bypassState; }

	@Enumerated(EnumType.STRING)
	@XmlAttribute
	public CommActivityState getCommActivityState() { return commActivityState; }
	public void setCommActivityState(CommActivityState commActivityState) { this.commActivityState = commActivityState; }

	@Enumerated(EnumType.STRING)
	@XmlAttribute
	public CommEncryptionState getCommEncryptionState() { return commEncryptionState; }
	public void setCommEncryptionState(CommEncryptionState commEncryptionState) { this.commEncryptionState = commEncryptionState; }

	/**
	 * A null aspect produces no XML attribute at all, so a reader sees absence rather than an
	 * empty value.
	 */
	@Enumerated(EnumType.STRING)
	@XmlAttribute
	public CommState getCommState() { return commState; }
	/**
	 * Passing null clears the aspect, and its column is then stored as null.
	 */
	public void setCommState(CommState commState) { this.commState = commState; }

	@Enumerated(EnumType.STRING)
	@XmlAttribute
	public ConfigState getConfigState() { return configState; }
	public void setConfigState(ConfigState configState) { this.configState = configState; }

	/**
	 * Three possible values rather than two, so consumers of this aspect cannot treat it as a
	 * flag.
	 */
	@Enumerated(EnumType.STRING)
	@XmlAttribute
	public DelayState getDelayState() { return delayState; }
	public void setDelayState(DelayState delayState) { this.delayState = delayState; }

	/**
	 * Four possible values, the most of any aspect enum in this package.
	 */
	@Enumerated(EnumType.STRING)
	@XmlAttribute
	public DoorLocalState getDoorLocalState() { return doorLocalState; }
	public void setDoorLocalState(DoorLocalState doorLocalState) { this.doorLocalState = doorLocalState; }

	@Enumerated(EnumType.STRING)
	@XmlAttribute
	public LicenseState getLicenseState() { return licenseState; }
	public void setLicenseState(LicenseState licenseState) { this.licenseState = licenseState; }

	@Enumerated(EnumType.STRING)
	@XmlAttribute
	public MaintenanceState getMaintenanceState() { return maintenanceState; }
	public void setMaintenanceState(MaintenanceState maintenanceState) { this.maintenanceState = maintenanceState; }

	@Enumerated(EnumType.STRING)
	@XmlAttribute
	public MaskingState getMaskingState() { return maskingState; }
	public void setMaskingState(MaskingState maskingState) { this.maskingState = maskingState; }

	@Enumerated(EnumType.STRING)
	@XmlAttribute
	public PowerState getPowerState() { return powerState; }
	public void setPowerState(PowerState powerState) { this.powerState = powerState; }

	@Enumerated(EnumType.STRING)
	@XmlAttribute
	public SecurityState getSecurityState() { return securityState; }
	public void setSecurityState(SecurityState securityState) { this.securityState = securityState; }

	/**
	 * The only aspect whose enum lives in z9.om.dev.types rather than in this package.
	 */
	@Enumerated(EnumType.STRING)
	@XmlAttribute
	public DoorModeType getDoorModeType() { return doorModeType; }
	public void setDoorModeType(DoorModeType doorModeType) { this.doorModeType = doorModeType; }
}
