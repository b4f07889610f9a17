/*
 * Holds the JDBC url and credentials of one kind of database server and gives subclasses shared
 * backup helpers. Subclasses supply getLabel and, where they support it, override backupDatabase,
 * validateBackup and restore, which otherwise throw UnsupportedOperationException. Backups are
 * written through encrypt and read through openBackup. Both share the key derivation and the key
 * check, so a file written with one fingerprint opens only with the same one.
 */
package z9.db.admindialect;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import z9.license.SystemFingerprint;
import z9.license.SystemFingerprintWriter;

/**
 * What the daemon does to its database outside Hibernate, for one kind of server: run SQL, back
 * it up and restore it.
 */
public abstract class AdminDialect {

	private final String url;
	private final String jdbcDriverClassName;
	private final String username;
	private final String password;

	protected AdminDialect(String url, String jdbcDriverClassName, String username, String password) {
		this.url = url;
		this.jdbcDriverClassName = jdbcDriverClassName;
		this.username = username;
		this.password = password;
	}

	/**
	 * The name of this kind of server in the master changelog's file name.
	 */
	public abstract String getLabel();

	public String getUrl() {
		return url;
	}

	public String getJdbcDriverClassName() {
		return jdbcDriverClassName;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Runs one statement on the database at url, as this dialect's user.
	 */
	public void executeSQL(String url, String sql) throws SQLException {
		// The url comes from the caller, not the field, so a statement can run against another
		// url, still with this dialect's username and password.
		try (Connection c = DriverManager.getConnection(url, username, password); Statement s = c.createStatement()) {
			s.execute(sql);
		}
	}

	/**
	 * True for a database that lives only in memory, which cannot be backed up.
	 */
	public boolean isInMemoryOnly() {
		// The base answers false; subclasses override it.
		return false;
	}

	/**
	 * Writes a backup of the whole database to the file at path, encrypted with the key of the
	 * fingerprint when encrypt is set.
	 */
	public void backupDatabase(String path, boolean encrypt, @CheckForNull SystemFingerprint systemFingerprint) throws Exception {
		throw new UnsupportedOperationException("backupDatabase is not available for " + getLabel());
	}

	/**
	 * Throws unless the file is a backup of this kind of server that the fingerprint's key opens
	 * (InvalidKeyException for another key).
	 */
	public void validateBackup(String path, boolean encrypted, @CheckForNull SystemFingerprint systemFingerprint) throws Exception {
		throw new UnsupportedOperationException("validateBackup is not available for " + getLabel());
	}

	/**
	 * Replaces the database's content with that of the backup at path.
	 */
	public void restore(String path, boolean encrypted, @CheckForNull SystemFingerprint systemFingerprint) throws Exception {
		throw new UnsupportedOperationException("restore is not available for " + getLabel());
	}

	/**
	 * An encrypted backup: a random IV, an HMAC-SHA256 of the IV that tells whether a key is the
	 * right one, then the content in AES/CBC. The key is the SHA-256 of the fingerprint's hex
	 * form.
	 */
	protected static OutputStream encrypt(OutputStream out, SystemFingerprint systemFingerprint) throws IOException, GeneralSecurityException {
		// The key is derived anew on each call, so writer and reader agree whenever the
		// fingerprint's hex form is the same.
		final SecretKeySpec key = key(systemFingerprint);
		final byte[] iv = new byte[16];
		// A fresh 16-byte IV, the AES block size, is made for each backup. It is written in clear
		// at the start of the file, where openBackup reads it back.
		new SecureRandom().nextBytes(iv);
		out.write(iv);
		// The 32-byte HMAC follows the IV, so 48 bytes of header come before the encrypted
		// content.
		out.write(keyCheck(key, iv));
		final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
		// The caller must close the returned stream: CipherOutputStream writes the final padded
		// block only on close, and closing it also closes out.
		return new CipherOutputStream(out, cipher);
	}

	/**
	 * The content of a backup file, decrypted when it is encrypted; InvalidKeyException when the
	 * fingerprint's key is not the one it was encrypted with.
	 */
	protected static InputStream openBackup(String path, boolean encrypted, @CheckForNull SystemFingerprint systemFingerprint) throws IOException, GeneralSecurityException {
		final InputStream in = new FileInputStream(new File(path));
		if (!encrypted) {
			// An unencrypted backup is returned as is, and the fingerprint is ignored.
			return in;
		}
		try {
			// A missing fingerprint is reported as InvalidKeyException, the same type as a wrong
			// key, so callers handle both alike.
			if (systemFingerprint == null) {
				throw new InvalidKeyException("No key for the encrypted backup " + path);
			}
			final SecretKeySpec key = key(systemFingerprint);
			final byte[] iv = new byte[16];
			final byte[] check = new byte[32];
			final DataInputStream data = new DataInputStream(in);
			// readFully throws EOFException on a file shorter than the 48-byte header. The catch
			// below passes it on after closing the file.
			data.readFully(iv);
			data.readFully(check);
			// MessageDigest.isEqual compares all 32 bytes. A mismatch means the check was written
			// under a key that differs from the one derived here.
			if (!MessageDigest.isEqual(check, keyCheck(key, iv))) {
				throw new InvalidKeyException("The backup " + path + " was encrypted with another key");
			}
			final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
			return new CipherInputStream(in, cipher);
		} catch (IOException | GeneralSecurityException | RuntimeException e) {
			in.close();
			throw e;
		}
	}

	private static SecretKeySpec key(SystemFingerprint systemFingerprint) throws GeneralSecurityException {
		final String hex = new SystemFingerprintWriter().writeToHexString(systemFingerprint);
		// US-ASCII covers the hex digits. SHA-256 yields 32 bytes, so the AES key is 256 bits.
		return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(hex.getBytes(StandardCharsets.US_ASCII)), "AES");
	}

	private static byte[] keyCheck(SecretKeySpec key, byte[] iv) throws GeneralSecurityException {
		final Mac mac = Mac.getInstance("HmacSHA256");
		// The HMAC key reuses the AES key's bytes, so only the same fingerprint reproduces the
		// check stored for the IV.
		mac.init(new SecretKeySpec(key.getEncoded(), "HmacSHA256"));
		return mac.doFinal(iv);
	}
}
