/*
 * Asks DevPlatformMgr for the ASSA_APERIO platform info and checks its device types, action types,
 * event codes and creation template types. It also checks that the info builds a factory only for
 * its own template types, and which platforms the manager holds.
 */
package z9.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Set;

import org.junit.jupiter.api.Test;

import z9.brand.mdi.DevCreationTemplateData_ASSA_APERIO;
import z9.db.importexport.demodata.DevCreationTemplateDataFactory;
import z9.om.api.DevCreationTemplateType;
import z9.om.dev.DevPlatform;
import z9.om.dev.DevType;
import z9.om.dev.actions.DevActionType;
import z9.om.evt.EvtCode;

class DevPlatformMgrTest {

	@Test
	void answersForAssaAperioAndKnowsItsPlatforms() throws Exception {
		final DevPlatformInfo info = DevPlatformMgr.getDevPlatformInfo(DevPlatform.ASSA_APERIO);
		assertEquals(DevPlatform.ASSA_APERIO, info.getDevPlatform());
		assertEquals(Set.of(DevType.IO_CONTROLLER, DevType.DOOR), info.getDevTypes());
		assertEquals(Set.of(DevActionType.CONTROLLER_RESYNC, DevActionType.CONTROLLER_REBOOT, DevActionType.DOOR_MOMENTARY_UNLOCK),
				info.getDevActionCapabilities().getDevActionTypes());
		assertEquals(Set.of(EvtCode.CONTROLLER_ONLINE, EvtCode.CONTROLLER_OFFLINE, EvtCode.DOOR_ACCESS_GRANTED, EvtCode.DOOR_ACCESS_DENIED,
				EvtCode.EXIT_REQUESTED, EvtCode.MOMENTARY_UNLOCK), info.getEvtCodes());
		assertEquals(Set.of(DevCreationTemplateType.IO_CONTROLLER_ASSA_APERIO, DevCreationTemplateType.DOOR_ASSA_APERIO), info.getDevCreationTemplateTypes());
		// The factory comes back as DevCreationTemplateData_ASSA_APERIO.Factory. A template type
		// of another platform gives null instead of throwing.
		final DevCreationTemplateDataFactory factory = info.createDevCreationTemplateDataFactory(DevCreationTemplateType.DOOR_ASSA_APERIO);
		assertInstanceOf(DevCreationTemplateData_ASSA_APERIO.Factory.class, factory);
		assertEquals(DevCreationTemplateType.DOOR_ASSA_APERIO, factory.createDevCreationTemplateParams(DevCreationTemplateType.DOOR_ASSA_APERIO).getType());
		assertNull(info.createDevCreationTemplateDataFactory(DevCreationTemplateType.IO_CONTROLLER_Z9_SPCORE_MDI_DDC2_SECONDARY));

		// CORE (the drivers' platform) and ASSA_APERIO are there; a platform without an info holder is not.
		DevPlatformMgr.verifyDevPlatformsContains(DevPlatform.CORE);
		DevPlatformMgr.verifyDevPlatformsContains(DevPlatform.ASSA_APERIO);
		// A missing platform is reported in two ways: the lookup returns null and the verification
		// throws.
		assertNull(DevPlatformMgr.getDevPlatformInfo(DevPlatform.MERCURY));
		assertThrows(IllegalStateException.class, () -> DevPlatformMgr.verifyDevPlatformsContains(DevPlatform.MERCURY));
	}
}
