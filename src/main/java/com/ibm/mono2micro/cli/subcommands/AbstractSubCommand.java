/*
 * Shared base for CLI subcommands. run enforces the install-date check and license acceptance
 * before any subcommand work. The protected helpers validate paths, query the configured container
 * engine and build pieces of container command lines. Path checks resolve canonical files and
 * print a localized error before returning false or null, so callers can chain them with || and
 * stop at the first failure. Failures to canonicalize a path, and engine problems, are routed
 * through printLogSevereAndQuit.
 */
package com.ibm.mono2micro.cli.subcommands;

import com.ibm.mono2micro.cli.util.CLIExecutionException;
import com.ibm.mono2micro.cli.util.ConfigProcessor;
import com.ibm.mono2micro.cli.util.Constants;
import com.ibm.mono2micro.cli.util.CustomLogger;
import com.ibm.mono2micro.cli.util.CustomPrintHelper;
import com.ibm.mono2micro.cli.util.MessageFormatter;
import com.ibm.mono2micro.cli.util.RunExternalCommand;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Scanner;
import java.util.logging.Logger;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.lang.StringUtils;

public abstract class AbstractSubCommand implements Runnable {

    protected Logger logger;

    @Override
    public void run() {

        // Starts false, so if reading the configuration fails and execution continues, the license
        // branch below still exits.
        boolean isLicenceAccepted = false;

        try {
            ConfigProcessor.checkCLIVersionInstallDate();

            isLicenceAccepted = ConfigProcessor.readAcceptLicense();
        } catch (ConfigurationException | IOException e) {
            CustomLogger.printLogSevereAndQuit(logger, e.getMessage());
        }

        // Stop if the license has not been accepted
        if (!isLicenceAccepted) {
            CustomPrintHelper.printlnMessage("ERROR", MessageFormatter.formatMessage("license_not_accepted"));
            // Exit status 1 ends the process, so subclasses calling super.run() never continue
            // without an accepted license.
            System.exit(1);
        }
    }

    protected boolean canWriteOnFolder(String dir) {
        if (!canWrite(dir)) {
            CustomPrintHelper.printlnMessage("ERROR", MessageFormatter.formatMessage("abstract_subcommand_no_write_folder_permission", dir));
            return false;
        }

        return true;
    }

    protected boolean folderExists(String dir) {
        if (!exists(dir)) {
            CustomPrintHelper.printlnMessage("ERROR", MessageFormatter.formatMessage("abstract_subcommand_folder_does_not_exist", dir));
            return false;
        }

        return true;
    }

    protected boolean fileExists(String filePath) {
        if (!exists(filePath)) {
            CustomPrintHelper.printlnMessage("ERROR", MessageFormatter.formatMessage("abstract_subcommand_file_does_not_exist", filePath));
            return false;
        }

        return true;
    }

    protected boolean canReadFile(String filePath) {
        if (!canRead(filePath)) {
            CustomPrintHelper.printlnMessage("ERROR", MessageFormatter.formatMessage("abstract_subcommand_no_read_file_permission", filePath));
            return false;
        }

        return true;
    }

    /**
     * The sense is inverted: true means the folder already exists and an error was printed; false
     * means the name is free.
     */
    protected boolean outputFolderExists(String outputDir) {

        if (exists(outputDir)) {
            CustomPrintHelper.printlnMessage("ERROR", MessageFormatter.formatMessage("abstract_subcommand_output_folder_exists", outputDir));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks the canonical parent; for example, a relative "out" under /home/u is checked through
     * /home/u.
     */
    protected boolean canWriteOnParentFolder(String directory) {
        String parentDir = getParentFolder(directory);

        if (parentDir == null) {
            CustomPrintHelper.printlnMessage("ERROR", MessageFormatter.formatMessage("abstract_subcommand_inaccessible_parent_folder", directory));
            return false;
        }

        if (!canWrite(parentDir)) {
            CustomPrintHelper.printlnMessage("ERROR", MessageFormatter.formatMessage("abstract_subcommand_no_write_folder_permission", parentDir));
            return false;
        }

        return true;
    }

    /**
     * Only top-level files are inspected. The first of the three table file names, matched
     * case-insensitively, triggers a single prompt: 1 overwrites, 2 declines, and any other answer,
     * or none, is rejected. A folder that cannot be listed is rejected as unreadable.
     */
    protected boolean isReadyToHoldNewTableFiles(String path) {
        File f = new File(path);

        if (!f.isDirectory()) {
            CustomPrintHelper.printlnMessage("ERROR", MessageFormatter.formatMessage("abstract_subcommand_invalid_directory", path));
            return false;
        }

        File[] files = f.listFiles();
        if (files == null) {
            CustomPrintHelper.printlnMessage("ERROR", MessageFormatter.formatMessage("abstract_subcommand_no_read_file_permission", path));
            return false;
        }

        for (File filePath : files) {
            if (!filePath.isDirectory()) {
                String fileName = filePath.getName();
                if ("symTable.json".equalsIgnoreCase(fileName)
                        || "instrumenter-config.json".equalsIgnoreCase(fileName)
                        || "refTable.json".equalsIgnoreCase(fileName)) {

                    System.out.println();
                    CustomPrintHelper.printMessage("INFO", MessageFormatter.formatMessage("abstract_subcommand_before_overwrite_files", path));
                    // Closing this Scanner also closes System.in, so standard input cannot be read
                    // again later in the process.
                    final Scanner in = new Scanner(System.in);
                    String answer = in.hasNext() ? in.next() : "";
                    in.close();
                    if ("1".equals(answer.trim())) {
                        return true;
                    } else if ("2".equals(answer.trim())) {
                        CustomPrintHelper.printlnMessage("WARNING", MessageFormatter.formatMessage("abstract_subcommand_no_files_overwritten", path));
                        return false;
                    } else {
                        CustomPrintHelper.printlnMessage("ERROR", MessageFormatter.formatMessage("abstract_subcommand_overwrite_files_invalid_option"));
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Supports podman and docker, matched case-insensitively, each against its own minimum
     * version. The result is the version check's answer; any other engine name, and any exception
     * including runtime ones, is reported through printLogSevereAndQuit.
     */
    protected boolean isEngineOk() {
        String engine = ConfigProcessor.readContainerType();
        boolean isEngineOK = false;

        try {
            if ("podman".equalsIgnoreCase(engine)) {
                isEngineOK = RunExternalCommand.isEngineVersionOK(engine, Constants.MIN_PODMAN_VERSION);
            } else if ("docker".equalsIgnoreCase(engine)) {
                isEngineOK = RunExternalCommand.isEngineVersionOK(engine, Constants.MIN_DOCKER_VERSION);
            } else {
                CustomLogger.printLogSevereAndQuit(logger, Constants.UNKNOWN_ENGINE);
            }
        } catch (CLIExecutionException | IOException | InterruptedException | RuntimeException e) {
            String engineName = Constants.getEngineName(engine);
            // A known engine gets a localized engine-not-found message; otherwise the
            // unknown-engine text is logged.
            if (engineName != null) {
                CustomPrintHelper.printlnMessage("ERROR", MessageFormatter.formatMessage("RunExtCommand_error_engine_not_found", engineName));
            } else {
                logger.severe(Constants.UNKNOWN_ENGINE);
            }
            CustomLogger.printLogSevereAndQuit(logger, e.getMessage());
        }

        return isEngineOK;
    }

    /**
     * The image reference is location + repo + ":" + version tag with no separator inserted
     * between location and repo, so location L, repo R and tag T give "LR:T".
     */
    protected String getImageLocation(String imageTagName) {
        String imageLocation = "";

        try {
            imageLocation = ConfigProcessor.getImageLocation();
        } catch (IOException e) {
            CustomLogger.printLogSevereAndQuit(logger, e.getMessage());
        }

        String imageName = "";

        try {
            imageName = imageLocation + imageTagName + ":" + RunExternalCommand.readImageVersionTag(imageTagName);
        } catch (CLIExecutionException e) {
            CustomLogger.printLogSevereAndQuit(logger, e.getMessage());
        }

        return imageName;
    }

    protected boolean exists(String outputDir) {
        File f = new File(outputDir);
        return f.exists();
    }

    /**
     * Returns the canonical absolute path of the parent, or null when the path has no parent, such
     * as a filesystem root; for example, "./app/" resolved from /home/u becomes /home/u/./app with
     * parent /home/u/., which canonicalizes to /home/u.
     */
    protected String getParentFolder(String path) {

        File f = new File(path);

        if (f != null && f.getAbsoluteFile() != null && f.getAbsoluteFile().getParentFile() != null) {
            File parent = new File(path).getAbsoluteFile().getParentFile();
            File parentCanonicalFormat = getFileCheckingCanonicalPath(parent.getAbsolutePath());

            if (parentCanonicalFormat != null) {
                return parentCanonicalFormat.getAbsolutePath();
            }
        }

        return null;
    }

    /**
     * Takes the last element of the canonical path, so trailing slashes and "." segments do not
     * affect it; "/a/b/" gives "b".
     */
    protected String getCurrentFolder(String path) {

        File f = getFileCheckingCanonicalPath(path);

        if (f != null) {
            return f.getName();
        }

        return null;
    }

    /**
     * Requires both File.canWrite and Files.isWritable on the canonical path.
     */
    private boolean canWrite(String path) {
        File f = getFileCheckingCanonicalPath(path);

        if (f != null) {
            return f.canWrite() && Files.isWritable(f.toPath());
        }

        return false;
    }

    private boolean canRead(String path) {
        File f = getFileCheckingCanonicalPath(path);

        if (f != null) {
            return f.canRead();
        }

        return false;
    }

    /**
     * Builds the --user fragment with a trailing space, so "1000" gives "--user 1000 "; the
     * executeContainer methods split their user argument on spaces into separate arguments. null
     * or empty input gives "".
     */
    protected String getUserId(String userid) {
        String response = "";

        if (! (userid == null || userid.isEmpty())) {
            response = "--user " + userid + " ";
        }

        return response;
    }

    protected boolean isLinux() {
        return System.getProperty("os.name").toLowerCase().contains("linux");
    }

    protected boolean isPodman() {
        String engine = ConfigProcessor.readContainerType();
        return "podman".equalsIgnoreCase(engine);
    }

    /**
     * Adds the :z volume option, which has podman relabel the mount for shared container access,
     * only on Linux with podman; otherwise it adds nothing.
     */
    protected String getMountLabelForSharedVolumes() {
        if (isLinux() && isPodman()) {
            return ":z";
        }

        return "";
    }

    /**
     * Joins the arguments with single spaces for the log message; arguments are not quoted.
     */
    protected String getEquivalentContainerCommandLine(List<String> commands) {
        StringBuilder sb = new StringBuilder();

        for (String s : commands) {
            sb.append(s + " ");
        }

        return sb.toString().trim();
    }

    /**
     * Any exception raised while building or canonicalizing the path prints an error and calls
     * printLogSevereAndQuit; null is returned only if that call returns.
     */
    protected File getFileCheckingCanonicalPath(String path) {
        try {
            File f = new File(path);
            return f.getCanonicalFile();
        } catch (Exception e) {
            CustomPrintHelper.printlnMessage("ERROR", MessageFormatter.formatMessage("abstract_subcommand_path_is_not_canonical", path));
            CustomLogger.printLogSevereAndQuit(logger, e.getMessage());
        }

        return null;
    }

    protected boolean isPathValid(String path) {
        return getFileCheckingCanonicalPath(path) != null;
    }

    protected String getCanonicalPath(String path) {
        File canonicalFile = getFileCheckingCanonicalPath(path);

        if (canonicalFile != null) {
            return canonicalFile.getPath();
        }
        return null;
    }

    /**
     * Strips every trailing slash, so "a//" gives "a", but "/" is kept as is because stripping
     * would leave it empty.
     */
    protected String removeTrailingSlash(String dir) {

        if (dir.endsWith("/")) {
            String strippedDir = StringUtils.stripEnd(dir, "/");

            if (!strippedDir.isEmpty()) {
                return strippedDir;
            }
        }

        return dir;
    }

    /**
     * Parses the java.version property: "1.8.0_292" gives 8 from the single character after "1.",
     * "17.0.2" gives 17, and "21" gives 21. Any failure prints a warning and returns null.
     */
    protected Integer getJavaVersion() {

        Integer javaVersion = null;

        try {
            String version = System.getProperty("java.version");

            if (version.startsWith("1.")) {
                version = version.substring(2, 3);
            } else {
                int dot = version.indexOf(".");
                if (dot != -1) {
                    version = version.substring(0, dot);
                }
            }

            javaVersion = Integer.parseInt(version);

            CustomPrintHelper.printlnMessage("INFO", MessageFormatter.formatMessage("abstract_subcommand_java_version_detected", javaVersion));
        } catch (Exception e) {
            CustomPrintHelper.printlnMessage("WARNING", MessageFormatter.formatMessage("abstract_subcommand_java_version_failure", e.getMessage()));
        }

        return javaVersion;
    }
}
