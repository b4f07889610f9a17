/*
 * Connects command-line flags to the second lock driver's settings inside Z9DaemonConfig.
 * addOptions registers eight flags, each taking one argument, on the Options that will parse the
 * arguments; applyCommandLine then reads the parsed CommandLine and writes each flag that is
 * present into the driver config held by the daemon config. Absent flags leave existing values
 * untouched, so the command line overrides only what it names.
 */
package z9.config;

import edu.umd.cs.findbugs.annotations.NonNull;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

import z9.obfuscation.Obfuscate;
import z9.platform.DriverSpecificCommandLineOptions;

@Obfuscate
public class DormakabaEvoDriverConfigCommandLineOptions implements DriverSpecificCommandLineOptions {
    @Override
    public void addOptions(final @NonNull Options options) {
        // These names must match the strings checked in applyCommandLine exactly; renaming a flag
        // on one side alone makes it parsed but silently ignored, or rejected by the parser as
        // unknown.
        options.addOption("dormakabaEvoApiKey", true, "dormakaba EVO API Key");
        options.addOption("dormakabaEvoTenantId", true, "dormakaba EVO tenant ID");
        options.addOption("dormakabaEvoClientId", true, "dormakaba EVO client ID");
        options.addOption("dormakabaEvoClientSecret", true, "dormakaba EVO client secret");
        options.addOption("dormakabaEvoApiUrl", true, "dormakaba EVO API URL");
        options.addOption("dormakabaEvoOauthUrl", true, "dormakaba EVO oauth URL");
        options.addOption("dormakabaEvoMobileAppId", true, "dormakaba EVO mobile app ID");
        options.addOption("dormakabaEvoNumExecutorThreads", true, "dormakaba EVO number of executor threads");
    }

    @Override
    public void applyCommandLine(final @NonNull CommandLine cmd, final @NonNull Z9DaemonConfig config) {
        // Each branch fetches the nested driver config afresh and assumes it is non-null; the
        // checks run in a fixed order, so earlier values are already stored if a later branch
        // throws.
        if (cmd.hasOption("dormakabaEvoApiKey")) {
            config.getDormakabaEvoDriverConfig().setApiKey(cmd.getOptionValue("dormakabaEvoApiKey"));
        }

        if (cmd.hasOption("dormakabaEvoTenantId")) {
            config.getDormakabaEvoDriverConfig().setApiTenantId(cmd.getOptionValue("dormakabaEvoTenantId"));
        }

        if (cmd.hasOption("dormakabaEvoClientId")) {
            config.getDormakabaEvoDriverConfig().setApiClientId(cmd.getOptionValue("dormakabaEvoClientId"));
        }

        if (cmd.hasOption("dormakabaEvoClientSecret")) {
            config.getDormakabaEvoDriverConfig().setApiClientSecret(cmd.getOptionValue("dormakabaEvoClientSecret"));
        }

        if (cmd.hasOption("dormakabaEvoApiUrl")) {
            config.getDormakabaEvoDriverConfig().setApiUrl(cmd.getOptionValue("dormakabaEvoApiUrl"));
        }

        if (cmd.hasOption("dormakabaEvoOauthUrl")) {
            config.getDormakabaEvoDriverConfig().setOauthUrl(cmd.getOptionValue("dormakabaEvoOauthUrl"));
        }

        if (cmd.hasOption("dormakabaEvoMobileAppId")) {
            // Integer.parseInt turns "42" into 42 but throws NumberFormatException on "abc" or an
            // empty value, after the six string flags above have already been applied.
            config.getDormakabaEvoDriverConfig().setMobileAppId(Integer.parseInt(cmd.getOptionValue("dormakabaEvoMobileAppId")));
        }

        if (cmd.hasOption("dormakabaEvoNumExecutorThreads")) {
            // No bounds check follows the parse, so a value such as 0 or -3 is stored as given.
            config.getDormakabaEvoDriverConfig().setNumExecutorThreads(Integer.parseInt(cmd.getOptionValue("dormakabaEvoNumExecutorThreads")));
        }
    }
}
