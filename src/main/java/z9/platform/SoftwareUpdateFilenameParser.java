package z9.platform;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * Reads the software version from the name of a software-update file.
 */
public interface SoftwareUpdateFilenameParser {
	// Returns the version, or null when filename is not the name of an update file of these devices.
	@CheckForNull
	String parseVersion(@NonNull String filename);
}
