/*
 * Starts the workbench UI as a container through the configured engine, which
 * ConfigProcessor.readContainerType supplies. run first lists running containers that have the
 * fixed container name. If one is found, it asks the user whether to remove it (1) or keep it (2);
 * otherwise it removes any stopped container with that name. It then builds one run command
 * string, splits it into arguments, executes it and checks the output for a container id. A
 * rejected engine, an invalid answer, a failed launch with a message or empty run output ends the
 * JVM with status 1.
 */
package com.ibm.mono2micro.cli.subcommands;

import com.ibm.mono2micro.cli.util.ConfigProcessor;
import com.ibm.mono2micro.cli.util.Constants;
import com.ibm.mono2micro.cli.util.CustomLogger;
import com.ibm.mono2micro.cli.util.CustomPrintHelper;
import com.ibm.mono2micro.cli.util.MessageFormatter;
import com.ibm.mono2micro.cli.util.RunExternalCommand;

import java.util.Scanner;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

@Command(name = "workbench", resourceBundle = "com.ibm.mono2micro.cli.workbench.messages_workbench", customSynopsis = {
        "mono2micro workbench [options]\n"
                + "Options:" })
public class WorkbenchAsClass extends AbstractSubCommand {

    @Option(names = { "-z", "--verbose" }, descriptionKey = "main_verbose_option")
    public void setVerbose(boolean[] verbose) {
        CustomLogger.setLoggingLevel(Level.FINEST);
    }

    @Option(names = {
            "-h", "--help" }, usageHelp = true, descriptionKey = "main_help_option")
    boolean usageHelpRequested = false;

    @Option(names = {"--user"}, hidden = true, descriptionKey = "main_user_option")
    String userId; 

    @Option(names = {"-p", "--port"}, arity = "1", paramLabel="<port>", descriptionKey = "workbench_port_option")
    String port;


    @Override
    public void run() {
        // The parent run happens before the logger is replaced with one for this class.
        super.run();
        logger = CustomLogger.getLogger(WorkbenchAsClass.class);

        String engine = ConfigProcessor.readContainerType(), imageName = this.getImageLocation(Constants.UI_REPO);
        // The port the UI listens on inside the container; the user-facing port is mapped onto it,
        // so port 8080 gives -p 8080:3000.
        int innerPort = 3000;
        
        if (this.isEngineOk()) {
            // A missing or blank port falls back to Constants.DEFAULT_PORT_NUMBER.
            if(this.port == null || this.port.trim().isEmpty())
                this.port = Constants.DEFAULT_PORT_NUMBER;

            String response = "";
            String containerCommand = engine + " run " + this.getUserId(this.userId) + "-d -p " + this.port + ":" + innerPort
                    + " --name=" + Constants.MONO2MICRO_CONTAINER_NAME + " " + imageName;
            // The command is split on single spaces, so the engine, user id part, port and image
            // name must not contain spaces, or they become separate arguments.
            String[] commandElements = containerCommand.split(" ");

            // Check if docker container is running, then ask whether to stop and remove
            try {
                // This is to list containers, lookig for workbench containers
                response = RunExternalCommand.runProcessBuilder(new String[] { engine, "container", "ls", "-f", "name=" + Constants.MONO2MICRO_CONTAINER_NAME }, false, true);
                logger.finest(response);
                // Only a match past index 0 counts as finding the container in the listing.
                if (response.indexOf(Constants.MONO2MICRO_CONTAINER_NAME) > 0) {
                    logger.finest("Container m2mgui exist and it is running");
                    CustomPrintHelper.printMessage("INFO", MessageFormatter.formatMessage("workbench_ask_before_remove_container", Constants.getEngineName(engine)));
                    Scanner in = new Scanner(System.in);
                    // Reads one whitespace-delimited token. 1 removes the running container and
                    // goes on to launch a new one, 2 keeps it and exits, and anything else is
                    // rejected.
                    String answer = in.next();
                    in.close();

                    // User wants to stop container and remove it
                    if ("1".equals(answer.trim())) {
                        logger.finest(MessageFormatter.formatMessage("workbench_container_removal", Constants.MONO2MICRO_CONTAINER_NAME));
                        response = RunExternalCommand.runProcessBuilder(new String[] { engine, "rm", "-f", Constants.MONO2MICRO_CONTAINER_NAME }, false, true);
                        logger.finest(Constants.CONTAINER_REMOVED + response);    

                    } // User wants to keep the container running
                    else if ("2".equals(answer.trim())) {
                        Pattern pattern = Pattern.compile(":[0-9]*->", Pattern.CASE_INSENSITIVE);
                        Matcher matcher = pattern.matcher(response);
                        boolean matchFound = matcher.find();
                        String extractedPort = Constants.DEFAULT_PORT_NUMBER;

                        if (matchFound) {
                            String rawText = matcher.group(0);
                            if(rawText != null && !rawText.trim().isEmpty())
                                extractedPort = rawText.substring(1, rawText.indexOf("->"));// strip the leading ':' and the trailing '->'
                        }
                        CustomPrintHelper.printlnMessage("WARNING", MessageFormatter.formatMessage("workbench_no_container_created", extractedPort));
                        CustomPrintHelper.printStars();
                        CustomPrintHelper.printlnMessage("INFO", MessageFormatter.formatMessage("workbench_next_step"));
                        // Keeping the existing container ends the process successfully without
                        // launching another.
                        System.exit(0);

                    } // Wrong selection from user.
                    else {
                        CustomPrintHelper.printlnMessage("ERROR", MessageFormatter.formatMessage("workbench_invalid_option"));
                        System.exit(1);
                    }

                } else {
                    //This is to list containers, lookig for m2mgui in stopped containers
                    response = RunExternalCommand.runProcessBuilder(new String[] { engine, "container", "ls", "-a", "-f", "name=" + Constants.MONO2MICRO_CONTAINER_NAME }, false, true);
                    logger.finest(response);
                    //If m2mgui is in stopped containers then remove the container.
                    if (response.indexOf(Constants.MONO2MICRO_CONTAINER_NAME) > 0) {
                        logger.finest("Container m2mgui exist but it is not running");
                        response = RunExternalCommand.runProcessBuilder(new String[] { engine, "container", "rm", Constants.MONO2MICRO_CONTAINER_NAME }, false, true);
                        logger.finest(Constants.CONTAINER_REMOVED + response);
                    }
                }
            } catch (Exception e) {
                logger.warning(e.getMessage());
            }

            //run the ui contianer in docker or podman
            try {
                logger.finest("Launching a new container m2mgui at port " + this.port);
                logger.finest(MessageFormatter.formatMessage("abstract_subcommand_container_call", Constants.getEngineName(engine), containerCommand));
                response = RunExternalCommand.runProcessBuilder(commandElements, false, true);
            } catch (Exception e) {
                String failureMessage = e.getMessage();
                logger.severe(failureMessage);
                // A non-null failure message ends with status 1, after an extra hint when the
                // lowercased message mentions an address already in use on the chosen port.
                if (failureMessage != null) {
                    if (failureMessage.toLowerCase().contains(Constants.ADDRESS_ALREADY_IN_USE))
                        CustomPrintHelper.printlnMessage("INFO", MessageFormatter.formatMessage("workbench_unable_to_run_address_in_use", this.port));
                    System.exit(1);
                }
            }

            // check if any characters (the container id) are returned from the docker/podman run command
            Pattern pattern = Pattern.compile("[a-zA-Z_0-9]", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(response);
            boolean matchFound = matcher.find();


            if (matchFound) {
                CustomPrintHelper.printlnMessage("INFO", MessageFormatter.formatMessage("workbench_success_running", this.port));
                CustomPrintHelper.printStars();
                CustomPrintHelper.printlnMessage("INFO", MessageFormatter.formatMessage("workbench_next_step"));
            } else {
                CustomPrintHelper.printlnMessage("ERROR", MessageFormatter.formatMessage("workbench_unable_to_run_general_issue", engine));
                System.exit(1);
            }
        } else {
            // When isEngineOk() is false, nothing is launched and the process exits with status 1.
            System.exit(1);
        }
    }

}
