/*
 * Wraps a platform's descriptions in one DevPlatformInfo, made once in the constructor and handed
 * out by build. The constructor takes every capability, sub-type, door mode, validator factory and
 * other platform input. Only the platform, device types, action capabilities, event codes and
 * creation-template factories reach the DevPlatformInfo; the other arguments are dropped.
 */
package z9.platform;

import java.util.Map;
import java.util.Set;

import z9.db.importexport.demodata.DevCreationTemplateDataFactory;
import z9.om.api.DevCreationTemplateType;
import z9.om.dev.DevPlatform;
import z9.om.dev.DevSubType;
import z9.om.dev.DevType;
import z9.om.dev.types.DoorModeType;
import z9.om.evt.EvtCode;
import z9.om.evt.EvtSubCode;

/**
 * Builds a platform's DevPlatformInfo. Only what is read of it is kept: its device types, actions,
 * event codes and device-creation templates.
 */
public final class DevPlatformInfoBuilder {
	private final DevPlatformInfo result;

	public DevPlatformInfoBuilder(DevPlatform devPlatform, DevType[] devTypes, DevSubType[] devSubTypes,
			DevActionCapabilities devActionCapabilities, CredCapabilities credCapabilities,
			Set<EvtCode> evtCodes, Set<EvtSubCode> evtSubCodes, Set<DoorModeType> doorModeTypes,
			Set<?> commandCredPolicyTemplateTypes, Object videoCapabilities,
			SoftwareUpdateFileValidatorFactory softwareUpdateFileValidatorFactory,
			Map<DevCreationTemplateType, Class<? extends DevCreationTemplateDataFactory>> devCreationTemplateDataFactories) {
		// The DevPlatformInfo is made here, so build has no work left to do.
		result = new DevPlatformInfo(devPlatform, devTypes, devActionCapabilities, evtCodes, devCreationTemplateDataFactories);
	}

	/**
	 * Has no side effects and returns the same instance on every call.
	 */
	public DevPlatformInfo build() {
		return result;
	}
}
