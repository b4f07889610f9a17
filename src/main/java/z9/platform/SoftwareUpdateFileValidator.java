/*
 * Contract for per-platform checks on an upload, looking at both its filename and its bytes.
 */
package z9.platform;

import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * Checks that an uploaded file is a software update for the devices it was made for.
 */
public interface SoftwareUpdateFileValidator {
	boolean isValid(@NonNull String filename, @NonNull byte[] content);
}
