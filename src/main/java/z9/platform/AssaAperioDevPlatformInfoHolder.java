/*
 * Describes the ASSA_APERIO device platform as one DevPlatformInfo, built once when the class
 * initialises and handed out unchanged by getInstance. The platform supports IO controllers and
 * doors, three controller and door actions and six event codes, and declares no device sub types
 * or event sub codes. Door modes, command credential policy templates, video and software update
 * validation all take the shared "none" values from DevPlatformInfo.
 */
package z9.platform;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import z9.brand.mdi.DevCreationTemplateData_ASSA_APERIO;
import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;
import z9.om.api.DevCreationTemplateType;
import z9.om.dev.DevPlatform;
import z9.om.dev.DevSubType;
import z9.om.dev.DevType;
import z9.om.dev.actions.DevActionType;
import z9.om.evt.EvtCode;
import z9.om.evt.EvtSubCode;

@SuppressWarnings("UnusedDeclaration")
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
public final class AssaAperioDevPlatformInfoHolder implements DevPlatformInfoHolder {

	/**
	 * The six event codes this platform can report; EnumSet keeps them in enum order.
	 */
	private static final Set<EvtCode> EVT_CODES =
		EnumSet.of(
			EvtCode.CONTROLLER_ONLINE,
			EvtCode.CONTROLLER_OFFLINE,
			EvtCode.DOOR_ACCESS_GRANTED,
			EvtCode.DOOR_ACCESS_DENIED,
			EvtCode.EXIT_REQUESTED,
			EvtCode.MOMENTARY_UNLOCK
		);
	/**
	 * No event sub codes are declared, so this set is passed to the builder empty.
	 */
	private static final Set<EvtSubCode> EVT_SUB_CODES = new HashSet<>();

	/**
	 * The nested add calls fill a fresh HashMap with both creation template types, door first and
	 * then controller, and map each to the same factory class.
	 */
	private static final DevPlatformInfo INSTANCE =
		new DevPlatformInfoBuilder(
			DevPlatform.ASSA_APERIO, new DevType[]{
				DevType.IO_CONTROLLER,
				DevType.DOOR,
			},
			new DevSubType[0],
			new DevActionCapabilities(new DevActionType[]{
				DevActionType.CONTROLLER_RESYNC,
				DevActionType.CONTROLLER_REBOOT,
				DevActionType.DOOR_MOMENTARY_UNLOCK,
			}),
			new CredCapabilities(),
			EVT_CODES, EVT_SUB_CODES,
			DevPlatformInfo.NO_DOOR_MODE_TYPES,
			DevPlatformInfo.NO_COMMAND_CRED_POLICY_TEMPLATE_TYPES,
			DevPlatformInfo.NO_VIDEO_CAPABILITIES,
			DevPlatformInfo.NO_SOFTWARE_UPDATE_FILE_VALIDATOR_FACTORY,
			DevPlatformInfo.add(
				DevCreationTemplateType.IO_CONTROLLER_ASSA_APERIO,
				DevCreationTemplateData_ASSA_APERIO.Factory.class,
				DevPlatformInfo.add(
					DevCreationTemplateType.DOOR_ASSA_APERIO,
					DevCreationTemplateData_ASSA_APERIO.Factory.class,
					new HashMap<>())
			)
		).build();

	@Override
	public DevPlatformInfo getInstance() {
		return INSTANCE;
	}

}
