/*
 * Backs up, checks and restores a PostgreSQL database by running pg_dump and pg_restore as child
 * processes. command turns the dialect's JDBC URL and login into each program's arguments and
 * environment. run then either feeds a backup stream to the program's stdin or copies its stdout
 * into one, and keeps stderr in a temp file for the error message. When encryption is asked for,
 * backup files go through the inherited encrypt and openBackup.
 */
package z9.db.admindialect;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import z9.license.SystemFingerprint;

/**
 * PostgreSQL: backups are pg_dump's custom format, restored by pg_restore (both from the
 * PostgreSQL client package), run against the dialect's URL as its user.
 */
public class PostgreSQLAdminDialect extends AdminDialect {

	public PostgreSQLAdminDialect(String url, String jdbcDriverClassName, String username, String password) {
		super(url, jdbcDriverClassName, username, password);
	}

	@Override
	public String getLabel() {
		return "postgresql";
	}

	@Override
	public void backupDatabase(String path, boolean encrypt, @CheckForNull SystemFingerprint systemFingerprint) throws Exception {
		final File file = new File(path);
		// When encryption is on, the encrypting stream wraps the file stream, so closing it at the
		// end of the try closes both.
		try (OutputStream out = encrypt ? encrypt(new FileOutputStream(file), systemFingerprint) : new FileOutputStream(file)) {
			// No input is given: pg_dump's stdout is the dump itself, and it is copied into out.
			run(command("pg_dump", "--format=custom"), null, out);
		} catch (Exception e) {
			// A partial file would pass for a backup.
			Files.deleteIfExists(file.toPath());
			throw e;
		}
	}

	@Override
	public void validateBackup(String path, boolean encrypted, @CheckForNull SystemFingerprint systemFingerprint) throws Exception {
		try (InputStream in = openBackup(path, encrypted, systemFingerprint)) {
			// readNBytes returns fewer bytes for a shorter file, so an empty file fails this
			// comparison instead of hitting end of stream. Custom-format dumps begin with these
			// five ASCII characters.
			if (!"PGDMP".equals(new String(in.readNBytes(5), StandardCharsets.US_ASCII))) {
				throw new IOException("Not a PostgreSQL backup: " + path);
			}
		}
	}

	/**
	 * In one transaction: a failed restore leaves the database as it was.
	 */
	@Override
	public void restore(String path, boolean encrypted, @CheckForNull SystemFingerprint systemFingerprint) throws Exception {
		try (InputStream in = openBackup(path, encrypted, systemFingerprint)) {
			// --clean with --if-exists drops each object before it is recreated, without failing
			// on objects that are absent. --no-owner leaves the restored objects owned by the
			// connecting user.
			run(command("pg_restore", "--clean", "--if-exists", "--no-owner", "--single-transaction"), in, null);
		}
	}

	private ProcessBuilder command(String program, String... args) {
		// A null from parseURL is taken to mean a URL the driver does not accept. Otherwise its
		// PGHOST, PGPORT and PGDBNAME entries become the program's connection options.
		final Properties p = org.postgresql.Driver.parseURL(getUrl(), null);
		if (p == null) {
			throw new IllegalArgumentException("Not a PostgreSQL URL: " + getUrl());
		}
		// --no-password makes the program fail, rather than wait at a prompt, when no password is
		// supplied.
		final List<String> command = new ArrayList<>(List.of(program, "--no-password", "--host=" + p.getProperty("PGHOST"), "--port=" + p.getProperty("PGPORT"),
				"--dbname=" + p.getProperty("PGDBNAME")));
		if (getUsername() != null) {
			command.add("--username=" + getUsername());
		}
		command.addAll(List.of(args));
		final ProcessBuilder result = new ProcessBuilder(command);
		// The password goes into the child's PGPASSWORD environment variable, not onto the command
		// line. A null or empty password sets nothing.
		if ((getPassword() != null) && !getPassword().isEmpty()) {
			result.environment().put("PGPASSWORD", getPassword());
		}
		return result;
	}

	/**
	 * Runs the program with in as its input and its output into out; throws with what it wrote
	 * to stderr when it fails.
	 */
	private static void run(ProcessBuilder pb, @CheckForNull InputStream in, @CheckForNull OutputStream out) throws IOException, InterruptedException {
		// The temp file's prefix comes from the program name, e.g. "z9-pg_dump". The outer finally
		// deletes it on every path.
		final File err = File.createTempFile("z9-" + pb.command().get(0), ".err");
		try {
			pb.redirectError(err);
			if (out == null) {
				pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
			}
			final Process process = pb.start();
			try {
				IOException inputError = null;
				// Closing stdin gives the program end of input, even when in is null. stdin is
				// written in full before stdout is read, so each caller here passes only one of in
				// and out.
				try (OutputStream stdin = process.getOutputStream()) {
					if (in != null) {
						in.transferTo(stdin);
					}
				} catch (IOException e) {
					// The program may have ended early; its own message tells why.
					inputError = e;
				}
				if (out != null) {
					process.getInputStream().transferTo(out);
				}
				// A non-zero exit is reported with the stderr text and takes precedence over an
				// input error, because a program that quits early also breaks the pipe.
				if (process.waitFor() != 0) {
					throw new IOException(pb.command().get(0) + " failed (exit " + process.exitValue() + "): " + Files.readString(err.toPath()).trim());
				}
				if (inputError != null) {
					throw inputError;
				}
			} finally {
				// Kills a child that is still running when an exception leaves early, for example
				// when copying to out fails.
				process.destroy();
			}
		} finally {
			Files.deleteIfExists(err.toPath());
		}
	}
}
