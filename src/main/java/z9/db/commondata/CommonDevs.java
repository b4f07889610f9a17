/*
 * Builds the two controlled areas of a new installation, "Global Out" and "Muster". Each is an
 * enabled ControlledArea on the given node, with that node's NodeDev as its physical parent.
 * CommonReports' muster report takes both.
 */
package z9.db.commondata;

import z9.om.Node;
import z9.om.dev.types.ControlledArea;
import z9.om.dev.types.NodeDev;

/**
 * The devices of a new installation.
 */
public final class CommonDevs {

	private CommonDevs() {
	}

	/**
	 * The area a cred holder is in once out of every other.
	 */
	public static ControlledArea GLOBAL_OUT_CONTROLLED_AREA(Node node, NodeDev nodeDev) {
		return controlledArea("Global Out", node, nodeDev);
	}

	public static ControlledArea MUSTER_CONTROLLED_AREA(Node node, NodeDev nodeDev) {
		return controlledArea("Muster", node, nodeDev);
	}

	private static ControlledArea controlledArea(String name, Node node, NodeDev nodeDev) {
		final ControlledArea result = new ControlledArea();
		result.setName(name);
		result.setNode(node);
		result.setPhysicalParent(nodeDev);
		result.setEnabled(true);
		return result;
	}
}
