/*
 * Builds the first objects of a new single-node database. generateData() makes the node and its
 * enabled NodeDev, both named after the node, then appends what the subclass makes for them.
 * Finally it applies the admin login from the daemon config. The returned list is in save order,
 * with the node first.
 */
package z9.db.importexport.demodata;

import java.util.ArrayList;
import java.util.List;

import z9.config.NodeConfig;
import z9.config.Z9DaemonConfig;
import z9.om.Node;
import z9.om.cred.Cred;
import z9.om.dev.types.NodeDev;

/**
 * The first data of a new database for one node, in the order it is saved: the node and its
 * NodeDev, then what the subclass generates for them.
 */
public abstract class SingleNodeDemoData {

	protected final Long nodeId;
	protected final String nodeName;
	protected final String language = "en";
	/**
	 * A default config until setDaemonConfig replaces it. Set it before calling generateData() for
	 * its NodeConfig to be applied.
	 */
	private Z9DaemonConfig daemonConfig = new Z9DaemonConfig();

	public SingleNodeDemoData(Long nodeId, String nodeName) {
		this.nodeId = nodeId;
		this.nodeName = nodeName;
	}

	public Z9DaemonConfig getDaemonConfig() {
		return daemonConfig;
	}

	public void setDaemonConfig(Z9DaemonConfig daemonConfig) {
		this.daemonConfig = daemonConfig;
	}

	public abstract List<Object> generateData(Node node, NodeDev nodeDev) throws Exception;

	/**
	 * The node, its NodeDev, then generateData(node, nodeDev). The app user among them (the admin)
	 * gets the login the daemon config's NodeConfig names, where it names one.
	 */
	public List<Object> generateData() throws Exception {
		final Node node = new Node();
		node.setName(nodeName);
		final NodeDev nodeDev = new NodeDev();
		nodeDev.setName(nodeName);
		nodeDev.setNode(node);
		nodeDev.setEnabled(true);
		final List<Object> result = new ArrayList<>(List.of(node, nodeDev));
		result.addAll(generateData(node, nodeDev));
		final NodeConfig nodeConfig = daemonConfig.getNodeConfig();
		// Every Cred with a non-null username gets the configured login, not only the first one.
		// With no NodeConfig nothing changes. A null admin username or password keeps the value
		// the subclass set, so a config giving only a password leaves the username as it was.
		for (Object o : result) {
			if ((o instanceof Cred) && (((Cred) o).getUsername() != null) && (nodeConfig != null)) {
				final Cred cred = (Cred) o;
				if (nodeConfig.getAdminUsername() != null) {
					cred.setUsername(nodeConfig.getAdminUsername());
				}
				if (nodeConfig.getAdminPassword() != null) {
					// The configured password is stored through Cred.hashPassword, the same call
					// CommonCreds uses for its default.
					cred.setPassword(Cred.hashPassword(nodeConfig.getAdminPassword()));
				}
			}
		}
		return result;
	}
}
