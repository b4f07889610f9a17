/*
 * Builds one new device below an existing parent device, picking a hub Controller or a Door by the
 * template type in the params. Both paths then share one tail: the params are applied, the device
 * is enabled, linked to its parent on both sides, given the node and account, and its name made
 * unique. The device is returned as the only element of the result list.
 */
package z9.brand.z9security;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;

import z9.brand.mdi.DevCreationTemplateData_ASSA_APERIO;
import z9.db.UniqueNameHelper;
import z9.db.importexport.demodata.DevCreationTemplateData;
import z9.db.importexport.demodata.DevCreationTemplateDataResult;
import z9.db.importexport.demodata.DoorNamer;
import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;
import z9.om.Account;
import z9.om.Node;
import z9.om.api.DevCreationTemplateParams;
import z9.om.cred.datalayout.DataLayout;
import z9.om.dev.Dev;
import z9.om.dev.DevMod;
import z9.om.dev.DevSubType;
import z9.om.dev.DevType;
import z9.om.dev.types.Controller;
import z9.om.dev.types.Door;
import z9.presentation.StringFormatter;

/**
 * The Aperio templates under a Mercury or HID Aero controller: an Aperio hub there is a sub-panel of the
 * controller (IO_CONTROLLER_MERCURY_APERIO_HUB), and its doors are Aperio doors; both take the
 * controller's platform.
 */
@NoObfuscate(reason=NoObfuscateReason.EXTERNAL)
public class DevCreationTemplateData_MERCURY_APERIO extends DevCreationTemplateData {

	/**
	 * Handed to every door this template builds; the hub path does not use them.
	 */
	private final List<DataLayout> dataLayouts;

	public DevCreationTemplateData_MERCURY_APERIO(Long nodeId, String language, DevCreationTemplateParams devCreationTemplateParams, List<DataLayout> dataLayouts) {
		super(nodeId, language, devCreationTemplateParams);
		this.dataLayouts = dataLayouts;
	}

	/**
	 * parentDev is required because the platform, the physical link and the default door name all
	 * come from it. account may be null and is stored as given.
	 */
	@Override
	public DevCreationTemplateDataResult generateData(Session session, Node node, Dev parentDev, @CheckForNull Account account) throws Exception {
		if (parentDev == null) {
			throw new IllegalArgumentException("Missing parentDev");
		}
		final Dev dev;
		switch (devCreationTemplateParams.getType()) {
			case IO_CONTROLLER_ASSA_APERIO:
				dev = new Controller();
				// The name is the fixed prefix plus the params' address; clashes with existing
				// names are left to ensureNameUnique_Dev below.
				dev.setName("Aperio Hub " + devCreationTemplateParams.getAddress());
				dev.setAutoSetName(false);
				dev.setDevMod(DevMod.IO_CONTROLLER_MERCURY_APERIO_HUB);
				dev.setDevSubType(DevSubType.IO_CONTROLLER_SUB);
				break;
			case DOOR_ASSA_APERIO: {
				final Door door = new Door();
				final List<String> doorNames = devCreationTemplateParams.getDoorNames();
				// The first given door name wins and any further names are ignored. With none,
				// DoorNamer gets two parts: the parent's name plus a space, and the localized DOOR
				// type text plus a space and the address. For example, parent "Panel 1" and
				// address 2 give "Panel 1 " and the door text followed by " 2".
				door.setName((doorNames != null && !doorNames.isEmpty()) ? doorNames.get(0)
						: DoorNamer.buildDoorName(parentDev.getName() + " ", StringFormatter.INSTANCE(language).devTypeToStr(DevType.DOOR) + " " + devCreationTemplateParams.getAddress()));
				// Defaults come from DevCreationTemplateData_ASSA_APERIO's static helper, so a
				// change there changes these doors too.
				DevCreationTemplateData_ASSA_APERIO.setDoorConfigDefaults_APERIO(door.getDoorConfig(), devCreationTemplateParams);
				door.setDevMod(DevMod.DOOR_ASSA_APERIO);
				setDataLayouts(door, dataLayouts);
				dev = door;
				break;
			}
			default:
				// Any other type is rejected before anything is linked to parentDev, so the parent
				// is left unchanged.
				throw new IllegalArgumentException("Not an Aperio template: " + devCreationTemplateParams.getType());
		}
		// Runs after the switch so both kinds record their template type. applyTo then comes after
		// the type-specific settings, so whatever it sets is set last.
		dev.getDevConfig().setDevCreationTemplateType(devCreationTemplateParams.getType());
		devCreationTemplateParams.applyTo(dev, session);
		dev.setEnabled(true);
		// Set after applyTo, so the parent's platform holds even if applyTo set another.
		dev.setDevPlatform(parentDev.getDevPlatform());
		// Both sides of the physical link are set, so the parent's children list already holds the
		// device when it is returned.
		dev.setPhysicalParent(parentDev);
		parentDev.getPhysicalChildren().add(dev);
		dev.setNode(node);
		dev.setAccount(account);
		// Runs only after the name and all links are set.
		UniqueNameHelper.ensureNameUnique_Dev(dev, session);
		final List<Object> result = new ArrayList<>();
		result.add(dev);
		return new DevCreationTemplateDataResult(result);
	}
}
