/*
 * Builds the initial data set for a single node at install time, as one list of new objects. The
 * list holds an encryption key, application privileges, an admin credential and its holder,
 * credential templates, a holiday calendar, supervisions, controlled areas, reports and custom
 * data fields. It also holds driver configurations, holiday and location types, a muster
 * privilege, and color and incident policies. generateData creates each object from the Common
 * factories or a constructor, sets node links where needed and appends it; objects that take
 * others as arguments are created after them. Driver configurations are built from the daemon
 * configuration returned by getDaemonConfig and then tied to this node's id.
 */
package z9.brand.tridium;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import z9.config.DbMaintenanceDriverConfig;
import z9.config.MercuryDriverConfig;
import z9.config.PolicyDriverConfig;
import z9.config.SpCoreDriverConfig;
import z9.db.commondata.CommonAppPrivs;
import z9.db.commondata.CommonCredHolders;
import z9.db.commondata.CommonCredTemplates;
import z9.db.commondata.CommonCreds;
import z9.db.commondata.CommonDevs;
import z9.db.commondata.CommonDoorAccessPrivs;
import z9.db.commondata.CommonEncryptionKeys;
import z9.db.commondata.CommonHolCals;
import z9.db.commondata.CommonHolTypes;
import z9.db.commondata.CommonKeyMaps;
import z9.db.commondata.CommonLocTypes;
import z9.db.commondata.CommonPolicies;
import z9.db.commondata.CommonReports;
import z9.db.commondata.CommonSupervisions;
import z9.db.importexport.demodata.SingleNodeDemoData;
import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;
import z9.om.Color;
import z9.om.GeneralConfig;
import z9.om.Node;
import z9.om.cred.Cred;
import z9.om.cred.CredTemplate;
import z9.om.cred.encryptionkeys.EncryptionKey;
import z9.om.cred.encryptionkeys.EncryptionKeyRef;
import z9.om.cred.priv.AppPriv;
import z9.om.cred.priv.DoorAccessPriv;
import z9.om.credholder.CredHolder;
import z9.om.custom.CustomDataConfig;
import z9.om.custom.CustomDataConfigElement;
import z9.om.custom.CustomDataConfigElementType;
import z9.om.custom.CustomizableType;
import z9.om.dev.GeneralDevRestriction;
import z9.om.dev.types.ControlledArea;
import z9.om.dev.types.NodeDev;
import z9.om.evt.EvtCode;
import z9.om.loc.LocType;
import z9.om.policy.EvtPolicyTrigger;
import z9.om.policy.Policy;
import z9.om.sched.HolCal;
import z9.om.sched.HolType;
import z9.presentation.Messages;
import z9.presentation.StringFormatter;

@NoObfuscate(reason=NoObfuscateReason.UNSPECIFIED)
public class TridiumInstallData01 extends SingleNodeDemoData {

	private static final Logger logger = LogManager.getLogger(TridiumInstallData01.class);

	/**
	 * Used as both the minimum and maximum PIN length on every PIN-bearing template below, so
	 * their PINs must be exactly 8 long.
	 */
	private static final int DEFAULT_PIN_LENGTH = 8;
	/**
	 * Used as both the first and last name of the administrator credential holder.
	 */
	private static final String ADMIN_FIRST_NAME = "Admin";
	private static final String ADMIN_LAST_NAME = "Admin";
	private static final boolean INCLUDE_CARD_FORMATS = false;
	private static final boolean ENABLE_FACILITY_CODE_FORMATS_BY_DEFAULT = false;
	/**
	 * TridiumInstallData01<br>
	 *
	 * @param nodeId
	 * @param nodeName
	 */
	public TridiumInstallData01(Long nodeId, String nodeName) {
		super(nodeId, nodeName);
	}

	/**
	 * generateData<br>
	 *
	 * @see z9.db.importexport.demodata.SingleNodeDemoData#generateData(z9.om.Node, z9.om.dev.types.NodeDev)
	 */
	@Override
	public List<Object> generateData(Node node, NodeDev nodeDev) throws Exception {
		final List<Object> result = new ArrayList<>();
		@SuppressWarnings("unused")
		final StringFormatter stringFormatter = StringFormatter.INSTANCE(language);

		// The reference wraps the key created just above, and both go into the list.
		final EncryptionKey defaultKey = CommonEncryptionKeys.OSDP_DEFAULT_SCBKD();
		result.add(defaultKey);
		final EncryptionKeyRef defaultKeyRef = new EncryptionKeyRef(defaultKey);
		result.add(defaultKeyRef);

		// Each of the four application privileges is tied to the node before it is added; the
		// admin one is also handed to the admin credential.
		final AppPriv minimalAppPriv = CommonAppPrivs.MINIMAL();
		minimalAppPriv.setNode(node);
		result.add(minimalAppPriv);

		final AppPriv monitorAppPriv = CommonAppPrivs.MONITOR();
		monitorAppPriv.setNode(node);
		result.add(monitorAppPriv);

		final AppPriv managementAppPriv = CommonAppPrivs.MANAGEMENT();
		managementAppPriv.setNode(node);
		result.add(managementAppPriv);

		final AppPriv adminAppPriv = CommonAppPrivs.ADMIN();
		adminAppPriv.setNode(node);
		result.add(adminAppPriv);

		// This username/password template is the one the admin credential is built from.
		final CredTemplate userPassCredTemplate = CommonCredTemplates.APP_USER_PASS();
		result.add(userPassCredTemplate);

		// Needs the template and admin privilege created above plus the node, so it must follow
		// them.
		final Cred cred = CommonCreds.ADMIN(userPassCredTemplate, adminAppPriv, node);
		result.add(cred);

		final CredHolder credHolder = CommonCredHolders.APP_CREDHOLDER(cred);
		credHolder.setFirst(ADMIN_FIRST_NAME);
		credHolder.setLast(ADMIN_LAST_NAME);
		credHolder.setAutoSetName(true);
		credHolder.setLanguage(language);
		credHolder.getAllowedPrivTypes().setDoor(true); // Allow door access privileges
		result.add(credHolder);

		final HolCal holCal = CommonHolCals.EMPTY();
		result.add(holCal);

		final CredTemplate credTemplateCardPin = CommonCredTemplates.CARD_PIN();
		// Minimum and maximum are both 8, which leaves no range; the same pair is applied to the
		// group, emergency and unique PIN templates below.
		credTemplateCardPin.getCardPinTemplate().setMinPinLength(DEFAULT_PIN_LENGTH);
		credTemplateCardPin.getCardPinTemplate().setMaxPinLength(DEFAULT_PIN_LENGTH);
		result.add(credTemplateCardPin);

		result.add(CommonKeyMaps.AUTO());

		result.add(CommonSupervisions.Z9_ZKC5_1K_2K());
		result.add(CommonSupervisions.Z9_ZKC5_2K_4K());
		result.add(CommonSupervisions.Z9_ZKC5_5K_10K());
		result.add(CommonSupervisions.Z9_ZKC5_10K_20K());

		final CredTemplate credTemplateGroupCode = CommonCredTemplates.GROUP_CODE();
		credTemplateGroupCode.getCardPinTemplate().setMinPinLength(DEFAULT_PIN_LENGTH);
		credTemplateGroupCode.getCardPinTemplate().setMaxPinLength(DEFAULT_PIN_LENGTH);
		result.add(credTemplateGroupCode);

		final CredTemplate credTemplateEmergencyCode = CommonCredTemplates.EMERGENCY_CODE();
		credTemplateEmergencyCode.getCardPinTemplate().setMinPinLength(DEFAULT_PIN_LENGTH);
		credTemplateEmergencyCode.getCardPinTemplate().setMaxPinLength(DEFAULT_PIN_LENGTH);
		result.add(credTemplateEmergencyCode);

		final CredTemplate credTemplateUniquePin = CommonCredTemplates.UNIQUE_PIN();
		credTemplateUniquePin.getCardPinTemplate().setMinPinLength(DEFAULT_PIN_LENGTH);
		credTemplateUniquePin.getCardPinTemplate().setMaxPinLength(DEFAULT_PIN_LENGTH);
		result.add(credTemplateUniquePin);

		// Global out controlled area
		final ControlledArea globalOutControlledArea = CommonDevs.GLOBAL_OUT_CONTROLLED_AREA(node, nodeDev);
		result.add(globalOutControlledArea);

		// Muster controlled area
		final ControlledArea musterControlledArea = CommonDevs.MUSTER_CONTROLLED_AREA(node, nodeDev);
		result.add(musterControlledArea);

		result.add(CommonReports.EVT());
		result.add(CommonReports.APP_AUDIT());
		result.add(CommonReports.CRED_HOLDER_MUSTER(globalOutControlledArea, musterControlledArea)); // Depends on globalOutControlledArea and musterControlledArea
		result.add(CommonReports.SYSTEM_STATUS());
		result.add(CommonReports.INCIDENT());
		result.add(CommonReports.DOOR_ACCESSIBLE_BY_CRED_HOLDER());
		result.add(CommonReports.CRED_HOLDER_WITH_ACCESS_TO_DOOR());
		result.add(CommonReports.DOOR_ACCESS_PRIV_WITH_ACCESS_TO_DOOR());
		result.add(CommonReports.DOOR_ACCESS_PRIV_ACCESSIBLE_BY_CRED_HOLDER());
		result.add(CommonReports.CRED_HOLDER_WITH_ACCESS_TO_DOOR_ACCESS_PRIV());
		result.add(CommonReports.DOOR());
		result.add(CommonReports.DOOR_ACCESS_PRIV());
		result.add(CommonReports.SCHED());
		result.add(CommonReports.CRED_HOLDER());
		result.add(CommonReports.DEV_STATE());
		result.add(CommonReports.DOOR_ERRORS());
		result.add(CommonReports.CONTROLLER_NON_SUB_ERRORS());
		result.add(CommonReports.CONTROLLER_SUB_ERRORS());
		result.add(CommonReports.DOOR_BATTERY_ISSUES());
		result.add(CommonReports.ACCOUNT_STATUS());

		// A single credential-holder custom data layout with four text elements, indices 0 to 3.
		// Each element is labelled from its own message key and given this config as its owner.
		final CustomDataConfig customDataConfig = new CustomDataConfig();
		customDataConfig.setCustomizableType(CustomizableType.CRED_HOLDER);
		customDataConfig.getElements().add(new CustomDataConfigElement(CustomDataConfigElementType.TEXT, 0, 0, true, Messages.getString("CustomDataConfig.default.customText0"), null, customDataConfig));
		customDataConfig.getElements().add(new CustomDataConfigElement(CustomDataConfigElementType.TEXT, 1, 1, true, Messages.getString("CustomDataConfig.default.customText1"), null, customDataConfig));
		customDataConfig.getElements().add(new CustomDataConfigElement(CustomDataConfigElementType.TEXT, 2, 2, true, Messages.getString("CustomDataConfig.default.customText2"), null, customDataConfig));
		customDataConfig.getElements().add(new CustomDataConfigElement(CustomDataConfigElementType.TEXT, 3, 3, true, Messages.getString("CustomDataConfig.default.customText3"), null, customDataConfig));
		result.add(customDataConfig);

		final GeneralConfig generalConfig = GeneralConfig.createDefault();
		result.add(generalConfig);

		// Database maintenance driver configuration
		final DbMaintenanceDriverConfig dbMaintenanceDriverConfig = new DbMaintenanceDriverConfig();
		dbMaintenanceDriverConfig.setNodeId(nodeId);
		dbMaintenanceDriverConfig.getBackupConfig().setBackup(false);
		dbMaintenanceDriverConfig.getBackupConfig().setBackupToCloud(false);
		dbMaintenanceDriverConfig.getBackupConfig().setEncryptBackups(false);
		dbMaintenanceDriverConfig.getBackupConfig().setBackupFolder(new File(dbMaintenanceDriverConfig.getBackupConfig().getBackupFolder()).getAbsolutePath());
		dbMaintenanceDriverConfig.getAuditArchiveConfig().setFolder(new File(dbMaintenanceDriverConfig.getAuditArchiveConfig().getFolder()).getAbsolutePath());
		dbMaintenanceDriverConfig.getEvtArchiveConfig().setFolder(new File(dbMaintenanceDriverConfig.getEvtArchiveConfig().getFolder()).getAbsolutePath());
		dbMaintenanceDriverConfig.getIncidentArchiveConfig().setFolder(new File(dbMaintenanceDriverConfig.getIncidentArchiveConfig().getFolder()).getAbsolutePath());
		result.add(dbMaintenanceDriverConfig);

		// Hardware driver configuration
		final SpCoreDriverConfig spCoreDriverConfig = new SpCoreDriverConfig(getDaemonConfig().getSpCoreDriverConfig());
		spCoreDriverConfig.setNodeId(nodeId);
		// Guarded so the message string is built only when debug logging is enabled.
		if (logger.isDebugEnabled()) logger.debug("spCoreDriverConfig.keystoreConfig.keyStore="+spCoreDriverConfig.getKeystoreConfig().getKeystore());
		result.add(spCoreDriverConfig);
		// The keystore config is added to the list on its own as well as through its driver
		// config.
		result.add(spCoreDriverConfig.getKeystoreConfig());

		// Policy driver configuration
		final PolicyDriverConfig policyDriverConfig = new PolicyDriverConfig(getDaemonConfig().getPolicyDriverConfig());
		policyDriverConfig.setNodeId(nodeId);
		result.add(policyDriverConfig);

		// MercuryDriverConfig
		final MercuryDriverConfig mercuryDriverConfig = new MercuryDriverConfig(getDaemonConfig().getMercuryDriverConfig());
		mercuryDriverConfig.setNodeId(nodeId);
		result.add(mercuryDriverConfig);

		// HolTypes
		final HolType[] holTypes = new HolType[8];
		for (int i = 0; i < holTypes.length; ++i) {
			final HolType holType = CommonHolTypes.TYPE(i);
			if (i == 0) {
				holType.setColor(new Color(Color.RED)); // Color
			} else if (i == 1) {
				holType.setColor(new Color(Color.GREEN)); // Color
			} else if (i == 2) {
				holType.setColor(new Color(Color.BLUE)); // Color
			} else if (i == 3) {
				holType.setColor(new Color(Color.MAGENTA)); // Color
			} else if (i == 4) {
				holType.setColor(new Color(Color.CYAN)); // Color
			} else if (i == 5) {
				holType.setColor(new Color(Color.YELLOW)); // Color
			} else if (i == 6) {
				holType.setColor(new Color(127, 127, 127)); // Color
			} else if (i == 7) {
				holType.setColor(new Color(122, 60, 158)); // Color
			}
			holTypes[i] = holType;
			result.add(holType);
		}

		// LocTypes
		final LocType[] locTypes = new LocType[6];
		for (int i = 0; i < locTypes.length; ++i) {
			final LocType locType = CommonLocTypes.TYPE(i);
			locTypes[i] = locType;
			result.add(locType);
		}

		// Muster Door Access Priv
		final DoorAccessPriv musterDoorAccessPriv = CommonDoorAccessPrivs.MUSTER();
		result.add(musterDoorAccessPriv);

		// Define some default policies
		final Policy policy = CommonPolicies.EVT_DELTA_COLOR(Color.parseHtmlColorString("#FFEE58"), null, CommonPolicies.DEFAULT_YELLOW_EVT_CODES());
		policy.setNode(node);
		policy.setExecuteOnDevRestriction(new GeneralDevRestriction(nodeDev));
		policy.setName("Yellow Events");
		policy.setEvalOrder(-1);
		result.add(policy);
		final Policy policy1 = CommonPolicies.EVT_DELTA_COLOR(Color.parseHtmlColorString("#FFEE58"), null, EvtCode.SENSOR_ACTIVE);
		// Takes the first start trigger and casts it, so EVT_DELTA_COLOR must give this policy at
		// least one trigger, and that trigger must be an EvtPolicyTrigger, or this line throws.
		final EvtPolicyTrigger t = (EvtPolicyTrigger) policy1.getStartTriggers().iterator().next();
		// Limits this policy to sensor-active events whose armed modifier is set.
		t.getEvtRestriction().getEvtModifiersRestriction().getEvtModifiers().setArmed(true);
		policy1.setNode(node);
		policy1.setExecuteOnDevRestriction(new GeneralDevRestriction(nodeDev));
		policy1.setName("Yellow Events - Sensor Active (Armed)");
		policy1.setEvalOrder(-1);
		result.add(policy1);
		// One green policy covering access-granted, command-granted and momentary-unlock events.
		final Policy policy2 = CommonPolicies.EVT_DELTA_COLOR(Color.parseHtmlColorString("#81C784"), null, EvtCode.DOOR_ACCESS_GRANTED, EvtCode.COMMAND_GRANTED, EvtCode.MOMENTARY_UNLOCK);
		policy2.setNode(node);
		policy2.setExecuteOnDevRestriction(new GeneralDevRestriction(nodeDev));
		policy2.setName("Green Events");
		policy2.setEvalOrder(-1);
		result.add(policy2);
		{
			// Add some incident policies
			final List<EvtCode> incidentEvtCodes = new ArrayList<>();
			incidentEvtCodes.add(EvtCode.NODE_DEV_DOOR_MODE_EMERGENCY_STATIC_STATE_UNLOCKED);
			incidentEvtCodes.add(EvtCode.NODE_DEV_DOOR_MODE_EMERGENCY_STATIC_STATE_LOCKED);
			incidentEvtCodes.add(EvtCode.DURESS);
			incidentEvtCodes.add(EvtCode.EMERGENCY_CRED);

			for (final EvtCode evtCode : incidentEvtCodes) {
				final Policy p = CommonPolicies.EVT_INCIDENT(2, null, Color.parseHtmlColorString("#E95D5D"), null, evtCode);
				result.add(p);
			}
		}
		// The caller receives the objects in the order they were created.
		return result;
	}

}
