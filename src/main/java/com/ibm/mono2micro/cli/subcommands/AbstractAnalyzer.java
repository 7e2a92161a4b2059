/*
 * Base for analyzer subcommands: it validates the source and output folders, then builds and runs
 * a container command. That command mounts the parent of each folder into the image and passes the
 * folder names and options as arguments. Small helpers turn raw option values into command
 * fragments: the instrumentation target, the parser options, the nojparser flag and the output
 * directory. Each check prints its own error and returns false or null, so a failed check ends the
 * flow quietly for the caller.
 */
package com.ibm.mono2micro.cli.subcommands;

import com.ibm.mono2micro.cli.util.CLIExecutionException;
import com.ibm.mono2micro.cli.util.ConfigProcessor;
import com.ibm.mono2micro.cli.util.Constants;
import com.ibm.mono2micro.cli.util.CustomLogger;
import com.ibm.mono2micro.cli.util.CustomPrintHelper;
import com.ibm.mono2micro.cli.util.LanguageHelper;
import com.ibm.mono2micro.cli.util.MessageFormatter;
import com.ibm.mono2micro.cli.util.RunExternalCommand;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

public abstract class AbstractAnalyzer extends AbstractSubCommand {

    @Override
    public void run() {
        super.run();
    }

    /**
     * Short form: container output is shown and non-interactive output is collected.
     */
    public boolean executeContainer(
            String sourceDir,
            String outputDir,
            String[] javaParserOpts,
            String user,
            String[] parameters
    ) {
        return executeContainer(sourceDir, outputDir, javaParserOpts, user, parameters, false, true);
    }

    public boolean executeContainer(
            String sourceDir,
            String outputDir,
            String[] javaParserOpts,
            String user,
            String[] parameters,
            boolean isSilent,
            boolean isCollectingNonInteractiveOutput
    ) {
        // Stays false when a precheck fails; the checks short-circuit, so later ones are skipped
        // after the first failure.
        boolean response = false;

        /*
         If a high-level check failed, skip low-level checks while preparing the container command.
        */
        if (
                !folderExists(sourceDir) ||
                        !canWriteOnParentFolder(sourceDir) ||
                        (getParentFolder(sourceDir) == null) ||
                        (getParentFolder(outputDir) == null) ||
                        (getCurrentFolder(sourceDir) == null) ||
                        (getCurrentFolder(outputDir) == null) ||
                        !isEngineOk()
        ) {
            return response;
        }

        String engine = ConfigProcessor.readContainerType();
        // The image reference comes from the analyzer repository name plus its version tag.
        String imageName = getImageLocation(Constants.BLUEJAY_REPO);

        // docker run [USER] -e LANG=[LOCALE] --rm --env JPARSEROPTS=[JAVA_PARSER_OPTS] -v [SRC_PARENT_FOLDER]:/var/application -v [OUTPUT_FOLDER]:/var/output [IMAGE] /var/application/[SRC_CURRENT_FOLDER] output=/var/output/[OUT_CURRENT_FOLDER] [PARAMETERS]

        List<String> command = new ArrayList<>();

        command.add(engine);
        command.add("run");
        // The user fragment gives its flag and id as two arguments; an empty one is dropped by the
        // removeAll below.
        command.addAll(Arrays.asList(user.split(" ")));
        command.add("-e");
        command.add("LANG=" + LanguageHelper.getLocale());
        command.add("--rm");

        // Blank entries are skipped, so the empty array returned for a null option adds nothing.
        for (String s : javaParserOpts) {
            if (!(s == null || s.trim().isEmpty())) {
                command.add(s);
            }
        }

        command.add("-v");
        // The parent folder is mounted rather than the source folder itself, so the source is
        // addressed below by its last path element; for example, /home/u/app mounts /home/u at
        // /var/application and passes /var/application/app.
        command.add(getParentFolder(sourceDir) + ":/var/application" + getMountLabelForSharedVolumes());

        command.add("-v");
        // The output folder is handled the same way: /tmp/out mounts /tmp at /var/output and
        // passes output=/var/output/out.
        command.add(getParentFolder(outputDir) + ":/var/output" + getMountLabelForSharedVolumes());

        command.add(imageName);

        command.add("/var/application/" + getCurrentFolder(sourceDir));
        command.add("output=" + "/var/output/" + getCurrentFolder(outputDir));

        for (String s : parameters) {
            if (!(s == null || s.trim().isEmpty())) {
                command.add(s);
            }
        }

        //check if debug mode is activated
        if (CustomLogger.getLoggingLevel() != Level.OFF) {
            // Any log level other than OFF appends p_debug to the container arguments.
            command.add("p_debug");
        }

        // removeAll drops every occurrence of an empty string or null, not just the first.
        command.removeAll(Arrays.asList("", null));

        logger.info(
                MessageFormatter.formatMessage(
                        "abstract_subcommand_container_call",
                        Constants.getEngineName(engine),
                        getEquivalentContainerCommandLine(command)
                )
        );

        // isSilent hides the container's output.
        boolean showOutput = !isSilent;

        try {
            // If any of the three caught exceptions occurs, response is never set to true.
            RunExternalCommand.runProcessBuilder(command, showOutput, true, isCollectingNonInteractiveOutput);
            System.out.println();
            response = true;
        } catch (CLIExecutionException | InterruptedException | IOException e) {
            CustomLogger.printLogSevereAndQuit(logger, e.getMessage());
        }

        return response;
    }

    /**
     * Maps the target: null and "err" give "", "out" in any letter case gives "out", and anything
     * else prints an error and returns null. "err" is compared case-sensitively, so "ERR" falls
     * into the error branch.
     */
    public String getInstrumentationTarget(String instrumentTarget) {
        String response = "";

        if (instrumentTarget == null) {
            return response;
        }
        if ("out".equalsIgnoreCase(instrumentTarget)) {
            response = "out";
        } else if ("err".equals(instrumentTarget)) {
            ;
        } else {
            CustomPrintHelper.printlnMessage("ERROR", MessageFormatter.formatMessage("abstract_analyzer_invalid_instrumentation_target"));
            return null;
        }

        return response;
    }

    /**
     * Returns null after the first failed check, each of which prints its own error; otherwise it
     * returns the output folder with trailing slashes removed. With no output folder given, it
     * defaults to the source path plus a suffix, which requires write access to the source's
     * parent; for example, source "/a/app/" becomes "/a/app" plus the suffix.
     */
    public String getOutputDir(String sourceDir, String outputDir, boolean isInstrumentCommand) {
        String response = null;

        if (!folderExists(sourceDir)) {
            return response;
        }

        sourceDir = removeTrailingSlash(sourceDir);

        if (outputDir == null) {
            if (!canWriteOnParentFolder(sourceDir)) {
                return response;
            }

            outputDir = sourceDir + Constants.MONO2MICRO_SUFFIX;
        } else {
            outputDir = removeTrailingSlash(outputDir);
        }

        // for an instrument command, the output directory must not exist yet
        if (isInstrumentCommand && outputFolderExists(outputDir)) {
            return response;
        }

        if (!canWriteOnParentFolder(outputDir)) {
            return response;
        }

        // An output folder that already exists must be a directory, and if it holds table files
        // the user must agree to overwrite them.
        if (exists(outputDir) && !(isReadyToHoldNewTableFiles(outputDir))) {
            return response;
        }

        response = outputDir;
        return response;
    }

    /**
     * The options stay one value: "-Xmx2g -Dk=v" gives --env and JPARSEROPTS=-Xmx2g -Dk=v.
     */
    public String[] getJavaParserOpts(String javaParserOpts) {
        // null yields an empty array, which adds nothing to the container command.
        if (javaParserOpts == null) {
            return new String[0];
        }

        return new String[] {"--env", "JPARSEROPTS=" + javaParserOpts};
    }

    /**
     * Returns either the container argument nojparser or "", which executeContainer skips as
     * blank.
     */
    public String getNoJparser(boolean noJparser) {
        String response = "";

        if (noJparser) {
            response = "nojparser";
        }

        return response;
    }
}
