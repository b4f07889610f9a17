/*
 * Turns the XML config file into a Z9DaemonConfig with JAXB, and looks up a node's driver config
 * row in the database through Hibernate criteria. Both are static helpers, and the private
 * constructor stops anyone making an instance.
 */
package z9.config;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.File;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;

import org.apache.commons.cli.CommandLine;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

import z9.meta.ObjectModel;

/**
 * Reads the daemon's XML config file.
 */
public final class Z9DaemonConfigIO {

    private Z9DaemonConfigIO() {}

    @NonNull
    public static Z9DaemonConfig read(final @NonNull File file) throws JAXBException {
        // Builds a new JAXBContext on every call. A file whose root element is not the one
        // declared on Z9DaemonConfig makes unmarshal throw a JAXBException.
        return (Z9DaemonConfig) JAXBContext.newInstance(Z9DaemonConfig.class).createUnmarshaller().unmarshal(file);
    }

    /**
     * This node's row of the driver config class (the one with the node's nodeId, the first by
     * unid if there are several), as the install data stores it; null when there is none.
     */
    @CheckForNull
    public static <T extends DriverConfig> T getDriverConfig(final @NonNull Z9DaemonConfig daemonConfig, final @CheckForNull CommandLine commandLine,
            final @NonNull ObjectModel objectModel, final @NonNull Session session, final @NonNull Class<T> cls) {
        // Ordering by unid and keeping one row stops uniqueResult from throwing when the node has
        // several rows. For example, with rows of unid 7 and 3 for the node, the row with unid 3
        // is returned. The node id comes from the config's NodeConfig.
        return cls.cast(session.createCriteria(cls)
                .add(Restrictions.eq("nodeId", daemonConfig.getNodeConfig().getNodeId()))
                .addOrder(Order.asc("unid"))
                .setMaxResults(1)
                .uniqueResult());
    }
}
