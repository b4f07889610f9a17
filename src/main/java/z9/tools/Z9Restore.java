/*
 * Checks and restores a database backup through the AdminDialect, after choosing the system
 * fingerprint that decrypts it. validatePreRestore and restore both derive that fingerprint with
 * fingerprint, so a backup that validates is opened with the same key when restored.
 */
package z9.tools;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.io.File;
import java.io.FileNotFoundException;
import java.security.NoSuchAlgorithmException;

import org.apache.logging.log4j.Logger;

import z9.brand.BrandedHooksSingleton;
import z9.config.CloneConfig;
import z9.config.Z9DaemonConfig;
import z9.db.admindialect.AdminDialect;
import z9.license.SystemFingerprint;
import z9.license.SystemFingerprinter;
import z9.util.NullSafe;
import z9.util.UnobfuscatedLoggerFactory;

/**
 * Restores the database from a backup file (a path) that the database maintenance made. An
 * encrypted backup opens only with the key of the fingerprint it was made with; on a clone, that
 * of the source node its CloneConfig names.
 */
public class Z9Restore {

	private static final Logger logger = UnobfuscatedLoggerFactory.getLogger(Z9Restore.class, "z9.tools", "Z9Restore");

	private final Z9DaemonConfig daemonConfig;
	private final AdminDialect adminDialect;

	public Z9Restore(Z9DaemonConfig daemonConfig, AdminDialect adminDialect) {
		this.daemonConfig = daemonConfig;
		this.adminDialect = adminDialect;
	}

	/**
	 * Throws unless the file is a backup this database can be restored from: FileNotFoundException,
	 * InvalidKeyException for an encrypted backup of another key.
	 */
	public void validatePreRestore(String filename, boolean encrypted, @CheckForNull SystemFingerprint systemFingerprint, @CheckForNull CloneConfig cloneConfig)
			throws Exception {
		final File file = new File(filename);
		// isFile rejects a directory as well as a missing path, and both are reported as not
		// found.
		if (!file.isFile()) {
			throw new FileNotFoundException("No backup file " + file.getAbsolutePath());
		}
		// The path is made absolute before the dialect sees it, the same way restore does.
		adminDialect.validateBackup(file.getAbsolutePath(), encrypted, fingerprint(systemFingerprint, cloneConfig));
	}

	public void restore(String filename, boolean encrypted, @CheckForNull SystemFingerprint systemFingerprint, @CheckForNull CloneConfig cloneConfig) throws Exception {
		final String path = new File(filename).getAbsolutePath();
		// Logs this node's uuid, even when the key comes from a clone's source node.
		logger.info("Restoring node " + daemonConfig.getNodeConfig().getNodeUuid() + " from " + path);
		adminDialect.restore(path, encrypted, fingerprint(systemFingerprint, cloneConfig));
		logger.info("Restored from " + path);
	}

	@CheckForNull
	private static SystemFingerprint fingerprint(@CheckForNull SystemFingerprint systemFingerprint, @CheckForNull CloneConfig cloneConfig) throws NoSuchAlgorithmException {
		// The given fingerprint is used as it is unless it is present and a clone config with a
		// non-blank source node uuid is also present. A null fingerprint stays null, even on a
		// clone.
		if ((systemFingerprint == null) || (cloneConfig == null) || NullSafe.isNullOrBlank(cloneConfig.getSourceNodeUuid())) {
			return systemFingerprint;
		}
		// Reads the fingerprint for the clone's source node, so that a backup made there is opened
		// here with that node's key.
		return SystemFingerprinter.read(null, cloneConfig.getSourceNodeUuid(), BrandedHooksSingleton.INSTANCE.getLicenseHandler());
	}
}
