/*
 * Base for recommender subcommands: executeContainer validates a data folder, then builds a
 * container run command. The command mounts that folder at /var/application under the configured
 * image, appends the non-blank parameters and runs with output shown. It returns false when a
 * precheck fails or the run throws, and true once the process-builder call returns.
 */
package com.ibm.mono2micro.cli.subcommands;

import com.ibm.mono2micro.cli.util.CLIExecutionException;
import com.ibm.mono2micro.cli.util.ConfigProcessor;
import com.ibm.mono2micro.cli.util.Constants;
import com.ibm.mono2micro.cli.util.CustomLogger;
import com.ibm.mono2micro.cli.util.LanguageHelper;
import com.ibm.mono2micro.cli.util.MessageFormatter;
import com.ibm.mono2micro.cli.util.RunExternalCommand;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class AbstractRecommender extends AbstractSubCommand {

    @Override
    public void run() {
        super.run();
    }

    /**
     * Unlike the analyzer, this requires write access to the data folder itself rather than its
     * parent, and mounts that folder directly.
     */
    public boolean executeContainer(String dataDir, String userId, String[] parameters) throws CLIExecutionException, InterruptedException, IOException {

        /*
         If a high-level check failed, skip low-level checks while preparing the container command.
        */
        if (!folderExists(dataDir) ||
                !canWriteOnFolder(dataDir) ||
                (getParentFolder(dataDir) == null) ||
                (getCurrentFolder(dataDir) == null) ||
                !isEngineOk()
        ) {
            return false;
        }

        String engine = ConfigProcessor.readContainerType();
        String imageName = getImageLocation(Constants.AIPL_REPO);

        // docker run [USER] -e LANG=[LOCALE] --rm -v [DATA_PARENT_FOLDER]/[DATA_CURRENT_FOLDER]:/var/application [IMAGE] [PARAMETERS]
        List<String> command = new ArrayList<>();

        command.add(engine);
        command.add("run");
        // The user fragment is split on spaces: "--user 1000 " gives --user and 1000, because
        // split drops trailing empty strings, while "" gives a single empty element that removeAll
        // discards below.
        command.addAll(Arrays.asList(userId.split(" ")));
        command.add("-e");
        command.add("LANG=" + LanguageHelper.getLocale());
        command.add("--rm");
        command.add("-v");
        // Parent, separator and name together rebuild the canonical path of dataDir; ":z" is
        // appended on Linux with podman.
        command.add(getParentFolder(dataDir) + File.separatorChar + getCurrentFolder(dataDir) + ":/var/application" + getMountLabelForSharedVolumes());
        command.add(imageName);

        for (String s : parameters) {
            if (! (s == null || s.trim().isEmpty())) {
                command.add(s);
            }
        }

        command.removeAll(Arrays.asList("", null));

        logger.info(
                MessageFormatter.formatMessage(
                        "abstract_subcommand_container_call",
                        Constants.getEngineName(engine),
                        getEquivalentContainerCommandLine(command)
                )
        );

        boolean showOutput = true;

        try {
            RunExternalCommand.runProcessBuilder(command, showOutput, true);
            return true;
        } catch (CLIExecutionException | InterruptedException | IOException e) {
            CustomLogger.printLogSevereAndQuit(logger, e.getMessage());
        }

        // Reached only when the runner threw one of the caught exceptions.
        return false;
    }

}
