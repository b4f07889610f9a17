/*
 * Builds a mirror from a backup config, then copies a finished backup file into the mirror folder
 * under the same file name.
 */
package z9.drivers.dbmaint;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.logging.log4j.Logger;

import z9.config.BackupConfig;
import z9.util.NullSafe;
import z9.util.UnobfuscatedLoggerFactory;

/**
 * Copies backups to the backup config's remoteMirrorFolder, a folder on another machine mounted
 * here (e.g. a network share).
 */
public class RemoteMirror {

	private static final Logger logger = UnobfuscatedLoggerFactory.getLogger(RemoteMirror.class, "z9.drivers.dbmaint", "RemoteMirror");

	private final String remoteMirrorFolder;

	private RemoteMirror(String remoteMirrorFolder) {
		this.remoteMirrorFolder = remoteMirrorFolder;
	}

	@NonNull
	public static RemoteMirror forBackupConfig(@NonNull BackupConfig backupConfig) {
		// The folder is read once, here; a later change to the config does not reach this mirror.
		return new RemoteMirror(backupConfig.getRemoteMirrorFolder());
	}

	/**
	 * Copies the backup (a file) into the remote folder under its own name. A failure throws
	 * when throwOnFailure is set, else it is only logged.
	 */
	public void mirrorBackup(@NonNull File path, boolean throwOnFailure) throws Exception {
		try {
			// A null or blank folder throws inside the try, so it follows the same throw-or-log
			// rule as a failed copy.
			if (NullSafe.isNullOrBlank(remoteMirrorFolder)) {
				throw new IOException("No remoteMirrorFolder is configured");
			}
			// E.g. /backups/db.bak with the folder /mnt/mirror becomes /mnt/mirror/db.bak.
			final File target = new File(remoteMirrorFolder, path.getName());
			// REPLACE_EXISTING overwrites a file of the same name left by an earlier mirror.
			Files.copy(path.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			logger.info("Mirrored " + path + " to " + target);
		} catch (Exception e) {
			if (throwOnFailure) {
				// The caught exception is rethrown as it is, keeping its own type.
				throw e;
			}
			logger.warn("mirrorBackup: " + path + ": " + e, e);
		}
	}
}
