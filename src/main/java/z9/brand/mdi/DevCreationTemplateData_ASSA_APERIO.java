/*
 * Builds the devices for an ASSA Aperio creation template beneath a given parent device: either
 * one Aperio hub controller or one Aperio door, chosen by the template type in the params. The
 * nested Factory creates params and instances, and generateData does the work. When the parent
 * runs on the Mercury or HID Aero platform, generateData instead hands the whole request to the
 * Mercury Aperio template with the same node, language, params and data layouts.
 * setDoorConfigDefaults_APERIO fills a door's timing, mode and event settings and is public and
 * static, usable without an instance.
 */
package z9.brand.mdi;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;

import z9.brand.z9security.DevCreationTemplateData_MERCURY_APERIO;
import z9.db.UniqueNameHelper;
import z9.db.commondata.CommonDoorModes;
import z9.db.importexport.demodata.DevCreationTemplateData;
import z9.db.importexport.demodata.DevCreationTemplateDataFactory;
import z9.db.importexport.demodata.DevCreationTemplateDataResult;
import z9.db.importexport.demodata.DoorNamer;
import z9.drivers.assa.aperio.AssaAperioControllerDevModConfig;
import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;
import z9.om.Account;
import z9.om.Node;
import z9.om.api.DevCreationTemplateParams;
import z9.om.api.DevCreationTemplateType;
import z9.om.cred.datalayout.DataLayout;
import z9.om.dev.CommFamily;
import z9.om.dev.Dev;
import z9.om.dev.DevMod;
import z9.om.dev.DevPlatform;
import z9.om.dev.DevSubType;
import z9.om.dev.DevType;
import z9.om.dev.types.Controller;
import z9.om.dev.types.Door;
import z9.om.dev.types.DoorConfig;
import z9.om.dev.types.PrivacyButtonFunction;
import z9.presentation.StringFormatter;

/**
 * DevCreationTemplateData_ASSA_APERIO<br>
 */
@NoObfuscate(reason=NoObfuscateReason.EXTERNAL)
public class DevCreationTemplateData_ASSA_APERIO extends DevCreationTemplateData {

	private static final Logger logger = LogManager.getLogger(DevCreationTemplateData_ASSA_APERIO.class);

	/**
	 * Kept only to pass on: each generated door gets these layouts, and the Mercury delegate
	 * receives the same list.
	 */
	private final List<DataLayout> dataLayouts;

	/**
	 * Factory DevCreationTemplateData_ASSA_APERIO<br>
	 */
	public static class Factory implements DevCreationTemplateDataFactory {

		/**
		 * createDevCreationTemplateParams<br>
		 *
		 * @see z9.db.importexport.demodata.DevCreationTemplateDataFactory#createDevCreationTemplateParams(z9.om.api.DevCreationTemplateType)
		 */
		@Override
		public DevCreationTemplateParams createDevCreationTemplateParams(DevCreationTemplateType type) {
			// The params carry only the requested type here; every other field is left at whatever
			// the params constructor gives it.
			return new DevCreationTemplateParams(type);
		}

		/**
		 * createTemplateData<br>
		 *
		 * @see z9.db.importexport.demodata.DevCreationTemplateDataFactory#createTemplateData(java.lang.Long, java.lang.String, z9.om.api.DevCreationTemplateParams, java.util.List)
		 */
		@Override
		public DevCreationTemplateData createTemplateData(Long nodeId, String language, @NotNull DevCreationTemplateParams devCreationTemplateParams, List<DataLayout> dataLayouts) {
			// The params are stored as given; their type later decides in generateData whether a
			// hub or a door is built.
			return new DevCreationTemplateData_ASSA_APERIO(nodeId, language, devCreationTemplateParams, dataLayouts);
		}

	}

	/**
	 * Ctor<br>
	 *
	 * @param nodeId
	 * @param language
	 * @param devCreationTemplateParams
	 * @param dataLayouts
	 */
	public DevCreationTemplateData_ASSA_APERIO(Long nodeId, String language, DevCreationTemplateParams devCreationTemplateParams, List<DataLayout> dataLayouts) {
		super(nodeId, language, devCreationTemplateParams);
		this.dataLayouts = dataLayouts;
	}

	/**
	 * setDoorConfigDefaults_APERIO<br>
	 *
	 * @param doorConfig
	 * @param devCreationTemplateParams
	 */
	public static void setDoorConfigDefaults_APERIO(@NonNull DoorConfig doorConfig, @CheckForNull DevCreationTemplateParams devCreationTemplateParams) {
		// Strike on request-to-exit is enabled no matter what the params say. Strike time and
		// extended strike time come from the params when present; null params, or a null field in
		// them, fall back to defaults. Example: with no params the strike time becomes 10000 and
		// the extended strike time is derived from that 10000, while a params strike time of 5000
		// with no extended time gives an extended time derived from 5000.
		doorConfig.setActivateStrikeOnRex(true);
		if (devCreationTemplateParams != null && devCreationTemplateParams.getDoorStrikeTime() != null) {
			// Door strike time specified in devCreationTemplateParams
			doorConfig.setStrikeTime(devCreationTemplateParams.getDoorStrikeTime());
		} else {
			doorConfig.setStrikeTime(10000);
		}
		if (devCreationTemplateParams != null && devCreationTemplateParams.getDoorExtendedStrikeTime() != null) {
			// Extended door strike time specified in devCreationTemplateParams
			doorConfig.setExtendedStrikeTime(devCreationTemplateParams.getDoorExtendedStrikeTime());
		} else {
			// Reads the strike time set just above, so this must stay after the strike-time
			// branch.
			doorConfig.setExtendedStrikeTime(DevCreationTemplateData_IO_CONTROLLER_Z9_SPCORE_MDI_DDC2_SECONDARY.EXT_STRIKE_TIME(doorConfig.getStrikeTime()));
		}
		// Held time, extended held time, default mode and the event flags below are fixed values,
		// never taken from params.
		doorConfig.setHeldTime(30000);
		doorConfig.setExtendedHeldTime(60000);
		doorConfig.setDefaultDoorMode(CommonDoorModes.CARD_ONLY());
		doorConfig.setDevActionsDisabled(false);
		doorConfig.setPrivacyButtonFunction(PrivacyButtonFunction.PRIVACY);
		doorConfig.setSuppressRexEvt(true);
		doorConfig.setDoorOpenClosedEvts(false);
	}

	/**
	 * generateData<br>
	 *
	 * @see z9.db.importexport.demodata.DevCreationTemplateData#generateData(org.hibernate.Session, z9.om.Node, z9.om.dev.Dev, z9.om.Account)
	 */
	@Override
	public DevCreationTemplateDataResult generateData(Session session, Node node, Dev parentDev, @CheckForNull Account account) throws Exception {
		// This check comes before the type switch, so a Mercury or HID Aero parent is delegated
		// for any template type and the rest of this method never runs for it.
		if (parentDev != null && (parentDev.getDevPlatform() == DevPlatform.MERCURY || parentDev.getDevPlatform() == DevPlatform.HID_AERO)) {
			// Parent is a Mercury/HID Aero controller: delegate to the Mercury Aperio template
			return new DevCreationTemplateData_MERCURY_APERIO(nodeId, language, devCreationTemplateParams, dataLayouts).generateData(session, node, parentDev, account);
		}
		final StringFormatter stringFormatter = StringFormatter.INSTANCE(language);
		final List<Object> result = new ArrayList<>();

		final boolean hub;
		final boolean doors;
		// Exactly one of hub and doors ends up true, and any other template type throws, so the
		// non-delegated result always holds a single device.
		switch (devCreationTemplateParams.getType()) {
			case IO_CONTROLLER_ASSA_APERIO:
				hub = true;
				doors = false;
				break;
			case DOOR_ASSA_APERIO:
				hub = false;
				doors = true;
				break;
			default: {
				throw new IllegalArgumentException();
			}
		}
		final int rootQuantity = 1;
		// A null parent reaches this point because the delegation check lets it through; it is
		// rejected here because both branches attach the new device to the parent's children.
		if (parentDev == null) {
			throw new IllegalArgumentException("Missing parentDev");
		}
		if (hub) {
			// An Aperio hub
			final Controller aperioHub = new Controller();
			aperioHub.getDevConfig().setDevCreationTemplateType(devCreationTemplateParams.getType());
			AssaAperioControllerDevModConfig devModConfig = new AssaAperioControllerDevModConfig();
			aperioHub.setDevModConfig(devModConfig);
			// Links the mod config back to its device so each side can reach the other.
			aperioHub.getDevModConfig().setDev(aperioHub);
			// The name uses the address the params give the hub (applyTo sets it below).
			aperioHub.setName("Aperio Hub " + devCreationTemplateParams.getAddress());
			aperioHub.setAutoSetName(false);
			// applyTo runs after the name and auto-name flag are set and before the fixed fields
			// below, so if applyTo writes any of those later fields, the later settings win.
			devCreationTemplateParams.applyTo(aperioHub, session);
			aperioHub.setEnabled(true);
			aperioHub.setDevMod(DevMod.IO_CONTROLLER_ASSA_APERIO);
			aperioHub.setDevSubType(DevSubType.IO_CONTROLLER_SUB);
			aperioHub.setPhysicalParent(parentDev);
			parentDev.getPhysicalChildren().add(aperioHub);
			aperioHub.setCommFamily(CommFamily.NETWORK);
			aperioHub.setNode(node);
			aperioHub.setAccount(account);
			UniqueNameHelper.ensureNameUnique_Dev(aperioHub, session); // Ensure name based on address is unique
			result.add(aperioHub);
		} else {
			// No hub: doors are attached directly to parentDev
		}
		if (doors) {
			// Generate doors
			final int quantity = 1;
			// Doors hang directly off parentDev, and the loop runs once, so only index 0 of the
			// door names list is ever read.
			final Dev doorParent = parentDev;
			for (int i = 0; i < quantity; ++i) {
				final Door aperioDoor = new Door();
				aperioDoor.getDevConfig().setDevCreationTemplateType(DevCreationTemplateType.DOOR_ASSA_APERIO);
				// A supplied name is used only if the list has an entry at this index. Otherwise
				// DoorNamer gets the parent's name plus a space, and the localized door-type text,
				// a space and the params address. For example, a parent named Hub A with address 3
				// passes "Hub A " and "<door type text> 3".
				if (devCreationTemplateParams.getDoorNames() != null && devCreationTemplateParams.getDoorNames().size() > i) {
					aperioDoor.setName(devCreationTemplateParams.getDoorNames().get(i));
				} else {
					aperioDoor.setName(DoorNamer.buildDoorName(doorParent.getName() + " ", stringFormatter.devTypeToStr(DevType.DOOR) + " " + devCreationTemplateParams.getAddress()));
				}
				// Defaults go in before applyTo, so any door-config value that applyTo sets
				// replaces the default.
				setDoorConfigDefaults_APERIO(aperioDoor.getDoorConfig(), devCreationTemplateParams);
				devCreationTemplateParams.applyTo(aperioDoor, session);
				aperioDoor.setEnabled(true);
				aperioDoor.setDevMod(DevMod.DOOR_ASSA_APERIO); // Set the aperio door dev mod
				aperioDoor.setDevPlatform(DevPlatform.ASSA_APERIO); // Set the dev platform to ASSA Aperio
				aperioDoor.setPhysicalParent(doorParent);
				doorParent.getPhysicalChildren().add(aperioDoor);
				aperioDoor.setNode(node);
				setDataLayouts(aperioDoor, dataLayouts);
				aperioDoor.setAccount(account);
				// Runs after every other field of the door is set, so the uniqueness check sees
				// the final name.
				UniqueNameHelper.ensureNameUnique_Dev(aperioDoor, session); // Ensure name based on address is unique
				result.add(aperioDoor);
			}
		}
		return new DevCreationTemplateDataResult(result);
	}

}
