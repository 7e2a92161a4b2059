package com.ibm.mono2micro.cli.util;

import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.apache.maven.artifact.versioning.ComparableVersion;

/**
 * This class runs external commands using Processbuilder.
 * 
 */
public final class RunExternalCommand {

    private static final Logger logger = CustomLogger.getLogger(RunExternalCommand.class);

    /**
     * Checks if the version of the container engine is supported
     * 
     * @param engine
     * @param minVersion
     * @return
     * @throws CLIExecutionException
     * @throws IOException
     * @throws InterruptedException
     */
    public static boolean isEngineVersionOK(String engine, String minVersion) throws CLIExecutionException, IOException, InterruptedException,
            RuntimeException {
        boolean status = true;
        String engineVersion;

        // No shell is involved, so the single quotes reach the engine literally. The reply looks
        // like '20.10.7' plus a line separator, which matches the quoted MIN_*_VERSION constants.
        String[] versionCmd = { engine, "version", "--format", "'{{.Client.Version}}'" };
        engineVersion = runProcessBuilder(versionCmd, false, true);
        logger.finest("The version of the engine " + Constants.getEngineName(engine) + " running is " + engineVersion);

        if (engineVersion == null) {
            logger.severe(MessageFormatter.formatMessage("RunExtCommand_error_engine_not_found", engine));
            throw new CLIExecutionException(
                    MessageFormatter.formatMessage("RunExtCommand_error_engine_not_found", engine));
        } else {
            ComparableVersion minVer = new ComparableVersion(minVersion);
            ComparableVersion curVer = new ComparableVersion(engineVersion);
            // An equal version passes. An older one ends in an exception, not a false return.
            if (curVer.compareTo(minVer) < 0) {
                status = false;
                throw new CLIExecutionException(
                        MessageFormatter.formatMessage("RunExtCommand_error_engine_not_supported", engineVersion.trim(), minVersion));
            }
        }
        return status;
    }

    /**
     * This returns the string return by process after running the commandElements.
     *   If the process status is not 0, it throws CLIExecutionException with the error message
     * @param commandElements
     * @param interactiveMode
     * @param throwExceptionOnError
     * @return
     * @throws CLIExecutionException
     * @throws InterruptedException
     * @throws IOException
     */
    public static String runProcessBuilder(String[] commandElements, boolean interactiveMode,
            boolean throwExceptionOnError) throws CLIExecutionException, InterruptedException, IOException {
        
        // Copies the array into a list, because ProcessBuilder is fed from the list overload.
        List<String> commandList = new ArrayList<>();
        
        for (String c: commandElements) {
            commandList.add(c);
        }
        
        return runProcessBuilder(commandList, interactiveMode, throwExceptionOnError);
    }

    /**
     * This returns the string return by process after running the commandElements.
     *   If the process status is not 0, it throws CLIExecutionException with the error message
     *   
     * @param commandElements
     * @param interactiveMode
     * @param throwExceptionOnError
     * @return
     * @throws CLIExecutionException
     * @throws InterruptedException
     * @throws IOException
     */
    public static String runProcessBuilder(List<String> commandElements, boolean interactiveMode,
            boolean throwExceptionOnError) throws CLIExecutionException, InterruptedException, IOException {
        return runProcessBuilder(commandElements, interactiveMode, throwExceptionOnError, true);
    }
    
    /**
     * This returns the string return by process after running the commandElements.
     *   If the process status is not 0, it throws CLIExecutionException with the error message
     * 
     * @param commandElements
     * @param interactiveMode
     * @param throwExceptionOnError
     * @param isCollectingNonInteractiveOutput
     * @return
     * @throws CLIExecutionException
     * @throws InterruptedException
     * @throws IOException
     */
    public static String runProcessBuilder(List<String> commandElements, boolean interactiveMode,
            boolean throwExceptionOnError, boolean isCollectingNonInteractiveOutput) throws CLIExecutionException, InterruptedException, IOException {

        String processOutput = "";
        String processErrorOutput = "";
        ProcessBuilder processBuilder = new ProcessBuilder();
        int processStatus;

        processBuilder.command(commandElements);

        if (interactiveMode) {
            // The child shares this console, so its output is shown directly and not captured.
            // This branch always returns an empty string.
            Process process = processBuilder.inheritIO().start();
            processStatus = process.waitFor();
        } else {
            Process process = processBuilder.start();
            CustomProcessStream cpsInput = new CustomProcessStream(process.getInputStream(), logger, isCollectingNonInteractiveOutput);
            CustomProcessStream cpsError = new CustomProcessStream(process.getErrorStream(), logger, isCollectingNonInteractiveOutput);
            // Standard output and standard error are read on separate threads. Neither pipe can
            // fill up and stall the child while waitFor is blocking.
            ExecutorService service = Executors.newFixedThreadPool(2);
            service.submit(cpsInput);
            service.submit(cpsError);
            processStatus = process.waitFor();
            service.shutdown();
            // Readers get one more second after the process exits. Output they have not finished
            // by then is not included.
            if (!service.awaitTermination(1, TimeUnit.SECONDS)){
                service.shutdownNow();
            }
            // Each reader that failed adds 1, so a process that exited with 0 still counts as
            // failed, e.g. 0 + 0 + 1 = 1.
            processStatus = processStatus + cpsInput.getProcessStatus() + cpsError.getProcessStatus();
            processOutput = cpsInput.getProcessString();
            processErrorOutput = cpsError.getProcessString();
        }
        // Any nonzero total throws, and the error stream text goes into the message. In
        // interactive mode that text is empty.
        if (processStatus != 0) {
            // Include the error stream output in the exception message
            throw new CLIExecutionException(Constants.ERROR_WHEN_RUNNING_EXTERNAL_COMMAND  +  " [processStatus:" + processStatus + "]. " + processErrorOutput);
        } 
        return processOutput;
    }
    
    /**
     * Gets the version of the image from the version.properties file. Each image has it's
     * own tag, so this method will obtain the correct tag of the image depending on the repository.
     * @param repoName
     * @return
     * @throws CLIExecutionException
     */
    public static String readImageVersionTag(String repoName) throws CLIExecutionException {
        try (FileReader versionFile = new FileReader(FilePathHelper.getVersionFilePath())) {
            Properties props = new Properties();
            // A missing or unreadable file is wrapped in CLIExecutionException. A repository name
            // absent from the file returns null without any exception.
            props.load(versionFile);
            return props.getProperty(repoName);
        } catch (Exception e) {
            throw new CLIExecutionException(MessageFormatter.formatMessage("RunExtCommand_get_image_tag_exception", repoName, e.getMessage()));
        }
    }

    /**
     * This runs the pull command of the given container engine for the image passed
     * 
     * @param licenceType
     * @param imagename
     * @param engine
     * @throws CLIExecutionException
     * @throws InterruptedException
     * @throws IOException
     */
    public static void runImagePull(String licenceType, String imagename, String engine)
            throws CLIExecutionException, InterruptedException,
            IOException {
        
        // An unknown license type only skips the log line; the pull still runs.
        String licMapVar = Constants.lICENSE_STRING_MAP.get(licenceType);
        if (licMapVar != null) {
            logger.finest(MessageFormatter.formatMessage("RunExtCommand_info_license_used", licMapVar));
        }

        String[] commandElements =  {engine, "pull", imagename};
        // Runs interactively so pull progress appears on the console. A failed pull throws before
        // the success message is printed.
        RunExternalCommand.runProcessBuilder(commandElements, true, true);
        logger.finest(Constants.CONTAINER_ENGINE_USED_FOR_PULL + Constants.getEngineName(engine));
        CustomPrintHelper.printlnMessage(Constants.INFO_MESSAGE_TYPE, MessageFormatter.formatMessage("RunExtCommand_info_image_used", imagename));
    }

}
