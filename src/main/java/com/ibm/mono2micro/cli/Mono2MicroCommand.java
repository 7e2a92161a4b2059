/*
 * Top-level picocli command for the mono2micro CLI: main builds a CommandLine around this class,
 * sets parsing and help layout, runs it and exits with its result. The work is done by the eight
 * registered subcommands; running the top command alone checks the install date and then throws a
 * ParameterException so picocli reports a usage error. The verbose and version options are setter
 * methods that picocli calls while parsing, so they take effect at once: verbose raises the shared
 * log level, and version prints the version and exits before any subcommand runs.
 */
package com.ibm.mono2micro.cli;

import com.ibm.mono2micro.cli.subcommands.AnalyzeAsClass;
import com.ibm.mono2micro.cli.subcommands.InstallAsClass;
import com.ibm.mono2micro.cli.subcommands.InstrumentAsClass;
import com.ibm.mono2micro.cli.subcommands.RecommendAsClass;
import com.ibm.mono2micro.cli.subcommands.RefineAsClass;
import com.ibm.mono2micro.cli.subcommands.TransformAsClass;
import com.ibm.mono2micro.cli.subcommands.UseCaseAsClass;
import com.ibm.mono2micro.cli.subcommands.WorkbenchAsClass;
import com.ibm.mono2micro.cli.util.ConfigProcessor;
import com.ibm.mono2micro.cli.util.CustomLogger;
import com.ibm.mono2micro.cli.util.CustomPrintHelper;
import com.ibm.mono2micro.cli.util.FilePathHelper;
import com.ibm.mono2micro.cli.util.MessageFormatter;

import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.configuration.ConfigurationException;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.Model;
import picocli.CommandLine.Option;
import picocli.CommandLine.ParameterException;

@Command(
        name = "mono2micro",
        synopsisSubcommandLabel = "COMMAND",
        mixinStandardHelpOptions = true,
        resourceBundle = "com.ibm.mono2micro.cli.main.messages_main",
        subcommands = {
                InstallAsClass.class,
                AnalyzeAsClass.class,
                InstrumentAsClass.class,
                UseCaseAsClass.class,
                RecommendAsClass.class,
                WorkbenchAsClass.class,
                RefineAsClass.class,
                TransformAsClass.class
        }
)
public class Mono2MicroCommand implements Runnable {

    public static Logger logger = CustomLogger.getLogger(Mono2MicroCommand.class);

    // Picocli calls this setter whenever the option is parsed; the array contents are ignored, and
    // any occurrence sets logging to FINEST.
    @Option(names = {"-z", "--verbose"}, descriptionKey = "main_verbose_option")
    public void setVerbose(final boolean[] verbose) {
        CustomLogger.setLoggingLevel(Level.FINEST);
    }

    @Option(names = {"-h", "--help"}, usageHelp = true, descriptionKey = "main_help_option")
    boolean usageHelpRequested = false;

    @Option (names = "--user", hidden = true, descriptionKey = "main_user_option")
    String userId;

    @CommandLine.Spec
    Model.CommandSpec spec;

    // Runs during parsing, so the process exits with status 0 before run or any subcommand
    // executes.
    @Option(names = {"-v", "--version"}, descriptionKey = "main_version_option")
    public void showVersion(final boolean[] version) {
        showCLIVersion();
        System.exit(0);
    }

    @Override
    public void run() {

        try {
            ConfigProcessor.checkCLIVersionInstallDate();
            // Reached when no subcommand was given; throwing an empty-message ParameterException
            // from run makes picocli's execute treat it as a parameter error rather than a
            // successful run.
            throw new ParameterException(spec.commandLine(), "");
        } catch (ConfigurationException | IOException e) {
            CustomLogger.printLogSevereAndQuit(logger, e.getMessage());
        }
    }

    public static void main(String... args) {
        // Unknown arguments are rejected, while subcommand and option names match regardless of
        // case.
        CommandLine cmd = new CommandLine(new Mono2MicroCommand())
                .setUnmatchedArgumentsAllowed(false)
                .setSubcommandsCaseInsensitive(true)
                .setOptionsCaseInsensitive(true)
                .setUsageHelpAutoWidth(true);

        String m2mCommandHelp = "'mono2micro COMMAND --help'";

        Model.CommandSpec cs = cmd.getCommandSpec();
        cs.usageMessage().footer(System.lineSeparator() + MessageFormatter.formatMessage("mono2micro_general_command_footer", m2mCommandHelp));

        // The long-options column is capped at 40 only when the auto-detected width leaves more
        // than 20 columns beyond it; width 80 leaves 40 and gets the cap, while width 55 leaves 15
        // and keeps picocli's default.
        int width = cmd.getUsageHelpWidth();
        int defaultLongOptionsWidth = 40;
        if (width - defaultLongOptionsWidth > 20) {
            cmd.setUsageHelpLongOptionsMaxWidth(defaultLongOptionsWidth);
        }

        // execute returns picocli's exit code, which is passed straight to System.exit.
        System.exit(cmd.execute(args));
    }

    public void showCLIVersion() {

        // When app.home is unset or empty, it is set to the working directory before the version
        // file path is resolved.
        String appHome = System.getProperty("app.home");

        if (appHome == null || appHome.isEmpty()) {
            System.setProperty("app.home", System.getProperty("user.dir"));
        }

        Properties props = new Properties();

        try {
            props.load(new FileReader(FilePathHelper.getVersionFilePath()));
        } catch (IOException e) {
            CustomLogger.printLogSevereAndQuit(logger, e.getMessage());
        }

        // The version is read from the key mono2micro-cli; if the key is absent, getProperty
        // returns null and the text "null" is printed.
        CustomPrintHelper.printlnMessage("INFO", "mono2micro-cli version: " + props.getProperty("mono2micro-cli"));
    }
}
