package z9.config;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.File;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;

/**
 * Reads the daemon's XML config file.
 */
public final class Z9DaemonConfigIO {

    private Z9DaemonConfigIO() {}

    @NonNull
    public static Z9DaemonConfig read(final @NonNull File file) throws JAXBException {
        return (Z9DaemonConfig) JAXBContext.newInstance(Z9DaemonConfig.class).createUnmarshaller().unmarshal(file);
    }
}
