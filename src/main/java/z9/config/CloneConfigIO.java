/*
 * Static helpers that pick the clone config's path and unmarshal it with JAXB. The class cannot be
 * instantiated and keeps no state.
 */
package z9.config;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.File;
import java.io.FileNotFoundException;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;

import z9.util.NullSafe;

/**
 * Reads a unit's clone config (XML).
 */
public final class CloneConfigIO {

    /**
     * Where the clone config is when the daemon config names no path: in the working directory.
     */
    public static final String DEFAULT_PATH = "cloneConfig.xml";

    private CloneConfigIO() {}

    /**
     * The configured path, else the default one.
     */
    @NonNull
    public static String getDefaultConfigurationPath(final @CheckForNull String cloneConfigPathConfig) {
        // A value NullSafe.isNullOrBlank accepts falls back to DEFAULT_PATH; any other value is
        // returned as given, untrimmed.
        return NullSafe.isNullOrBlank(cloneConfigPathConfig) ? DEFAULT_PATH : cloneConfigPathConfig;
    }

    /**
     * FileNotFoundException when there is no such file.
     */
    @NonNull
    public static CloneConfig read(final @NonNull File file) throws FileNotFoundException, JAXBException {
        // isFile is false both for a missing path and for a directory, so a directory also gives
        // FileNotFoundException, with the absolute path as its message.
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getAbsolutePath());
        }
        // A new JAXBContext is built on every call. Input that is not well-formed, or whose root
        // element is not cloneConfig in the z9security.com namespace, ends in JAXBException.
        return (CloneConfig) JAXBContext.newInstance(CloneConfig.class).createUnmarshaller().unmarshal(file);
    }
}
