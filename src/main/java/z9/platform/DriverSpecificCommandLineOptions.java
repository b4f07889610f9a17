/*
 * Lets a driver extend the daemon's command line: addOptions runs before parsing and
 * applyCommandLine after it.
 */
package z9.platform;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

import z9.config.Z9DaemonConfig;

/**
 * A driver's own command-line options: added to the daemon's options, then applied over the
 * daemon config read from its file.
 */
public interface DriverSpecificCommandLineOptions {

	void addOptions(Options options);

	void applyCommandLine(CommandLine cmd, Z9DaemonConfig config);
}
