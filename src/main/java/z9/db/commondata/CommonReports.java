/*
 * Builds the starting reports. Every factory goes through report, which returns a fresh, unsaved
 * Report holding only its ReportType and display name. Only CRED_HOLDER_MUSTER needs more: the two
 * controlled areas it compares, which the caller builds first with CommonDevs and passes in. Since
 * each call makes a new object, calling a factory twice gives two separate reports of the same
 * type and name.
 */
package z9.db.commondata;

import z9.om.dev.types.ControlledArea;
import z9.om.report.Report;
import z9.om.report.ReportType;

/**
 * The reports of a new installation, one of each ReportType.
 */
public final class CommonReports {

	private CommonReports() {
	}

	/**
	 * One factory per ReportType, each only pairing the type with a display name. The name need
	 * not echo the constant: CONTROLLER_NON_SUB_ERRORS shows as "Controller Errors", and EVT as
	 * "Events". Adding a report type means adding one line here with its name.
	 */
	public static Report EVT() { return report(ReportType.EVT, "Events"); }
	public static Report APP_AUDIT() { return report(ReportType.APP_AUDIT, "App Audit"); }
	public static Report SYSTEM_STATUS() { return report(ReportType.SYSTEM_STATUS, "System Status"); }
	public static Report INCIDENT() { return report(ReportType.INCIDENT, "Incidents"); }
	public static Report DOOR_ACCESSIBLE_BY_CRED_HOLDER() { return report(ReportType.DOOR_ACCESSIBLE_BY_CRED_HOLDER, "Doors Accessible by Cred Holder"); }
	public static Report CRED_HOLDER_WITH_ACCESS_TO_DOOR() { return report(ReportType.CRED_HOLDER_WITH_ACCESS_TO_DOOR, "Cred Holders with Access to Door"); }
	public static Report DOOR_ACCESS_PRIV_WITH_ACCESS_TO_DOOR() { return report(ReportType.DOOR_ACCESS_PRIV_WITH_ACCESS_TO_DOOR, "Door Access Privs with Access to Door"); }
	public static Report DOOR_ACCESS_PRIV_ACCESSIBLE_BY_CRED_HOLDER() { return report(ReportType.DOOR_ACCESS_PRIV_ACCESSIBLE_BY_CRED_HOLDER, "Door Access Privs Accessible by Cred Holder"); }
	public static Report CRED_HOLDER_WITH_ACCESS_TO_DOOR_ACCESS_PRIV() { return report(ReportType.CRED_HOLDER_WITH_ACCESS_TO_DOOR_ACCESS_PRIV, "Cred Holders with Access to Door Access Priv"); }
	public static Report DOOR() { return report(ReportType.DOOR, "Doors"); }
	public static Report DOOR_ACCESS_PRIV() { return report(ReportType.DOOR_ACCESS_PRIV, "Door Access Privs"); }
	public static Report SCHED() { return report(ReportType.SCHED, "Schedules"); }
	public static Report CRED_HOLDER() { return report(ReportType.CRED_HOLDER, "Cred Holders"); }
	public static Report DEV_STATE() { return report(ReportType.DEV_STATE, "Device States"); }
	public static Report DOOR_ERRORS() { return report(ReportType.DOOR_ERRORS, "Door Errors"); }
	public static Report CONTROLLER_NON_SUB_ERRORS() { return report(ReportType.CONTROLLER_NON_SUB_ERRORS, "Controller Errors"); }
	public static Report CONTROLLER_SUB_ERRORS() { return report(ReportType.CONTROLLER_SUB_ERRORS, "Sub-Controller Errors"); }
	public static Report DOOR_BATTERY_ISSUES() { return report(ReportType.DOOR_BATTERY_ISSUES, "Door Battery Issues"); }
	public static Report ACCOUNT_STATUS() { return report(ReportType.ACCOUNT_STATUS, "Account Status"); }

	/**
	 * Who is in the muster area and who is still out of it.
	 */
	public static Report CRED_HOLDER_MUSTER(ControlledArea globalOutControlledArea, ControlledArea musterControlledArea) {
		// The areas are kept in argument order: the Global Out area first, then the Muster area.
		final Report result = report(ReportType.CRED_HOLDER_MUSTER, "Muster");
		result.getControlledAreas().add(globalOutControlledArea);
		result.getControlledAreas().add(musterControlledArea);
		return result;
	}

	/**
	 * No setting beyond type and name is made, so everything else on the report keeps the Report
	 * class's own defaults.
	 */
	private static Report report(ReportType reportType, String name) {
		final Report result = new Report();
		result.setReportType(reportType);
		result.setName(name);
		return result;
	}
}
