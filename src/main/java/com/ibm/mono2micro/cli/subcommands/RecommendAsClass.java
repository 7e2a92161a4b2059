/*
 * Validates the recommend options, works out which stage names and flags to pass, and runs the
 * recommendation container. run() builds one ordered list of argument strings step by step. The
 * steps are the config.ini settings in the data directory, two confirmation prompts on standard
 * input, the starting stage, an optional call-graph run by BinaryAnalyzer, and the use-case check
 * on the logs directory. It then hands the list to the inherited executeContainer and prints
 * follow-up messages that depend on the same flags. Conflicting options, an invalid prompt answer
 * or a failed container run end the process through System.exit.
 */
package com.ibm.mono2micro.cli.subcommands;

import com.ibm.minerva.analyzer.Analyzer;
import com.ibm.mono2micro.cli.util.CLIExecutionException;
import com.ibm.mono2micro.cli.util.Constants;
import com.ibm.mono2micro.cli.util.CustomLogger;
import com.ibm.mono2micro.cli.util.CustomPrintHelper;
import com.ibm.mono2micro.cli.util.MessageFormatter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;
import java.util.logging.Level;

import org.apache.commons.lang.ArrayUtils;

import picocli.CommandLine.Command;
import picocli.CommandLine.Model.CommandSpec;
import picocli.CommandLine.Option;
import picocli.CommandLine.ParameterException;
import picocli.CommandLine.Spec;

/**
 * This class is responsible for calling the AIPL container image through the engine CLI.
 *
 */
@Command(
	name = "recommend",
	resourceBundle = "com.ibm.mono2micro.cli.recommend.messages_recommend",
	customSynopsis = "mono2micro recommend [options] -d=<dir> \nOptions:"
)
public class RecommendAsClass extends AbstractRecommender 
{	
	/**
	 * Injected by picocli and used only to give the starting-stage ParameterException its command
	 * line.
	 */
	@Spec CommandSpec spec;

	/**
	 * Both confirmation prompts read standard input through this one scanner, so an answer
	 * buffered by the first is still there for the second.
	 */
	private final Scanner in = new Scanner(System.in);
	
	/**
	 * The array argument is ignored. Any use of the option raises both the CLI logger and the
	 * analyzer logger to FINEST.
	 */
	@Option(names = {"-z", "--verbose"}, 
			descriptionKey = "main_verbose_option")
	public void setVerbose(boolean[] verbose) {
		CustomLogger.setLoggingLevel(Level.FINEST);
		Analyzer.setLoggingLevel(Level.FINEST);
	}
	
	@Option(names = {"-h", "--help"}, usageHelp = true, 
			descriptionKey = "main_help_option")
	boolean usageHelpRequested = false;
	
	@Option(names = "--user", hidden = true, 
			descriptionKey = "main_user_option")
	String userId;
	
	@Option(names = {"-d", "--data-dir"}, paramLabel="<dir>", arity="1", required = true, 
			descriptionKey = "recommend_option_data_dir")
	String dataDir;
	
	@Option(names = {"-t", "--starting-stage"}, paramLabel="<string>", arity="1", hidden=true,
			descriptionKey = "recommend_option_starting_stage")
	String starting_stage;
	
	@Option(names = {"-s", "--status"}, arity="0", 
			descriptionKey = "recommend_option_status")
	boolean status;
	
	// hidden option, WALA call graph generation is ON by default
	@Option(names = "--disable-utility-discovery", arity="0", hidden=true,
			descriptionKey = "disable_utility_discovery")
	boolean enableUtilityDiscovery = true;
	
	/**
	 * Passed to BinaryAnalyzer unchanged. Null leaves the choice to the analyzer.
	 */
	@Option(names = "--utility-discovery-wala-algorithm", paramLabel="<rta|zero_cfa|zero_one_cfa>", hidden=true)
	private String utilityAlgorithm;
	
	/**
	 * Accepts one or more directories or files. They reach the call-graph step only when the list
	 * is non-empty.
	 */
	@Option(names = {"-e", "--extra-lib"}, paramLabel="<dir|file>", arity="1..*", 
			descriptionKey = "recommend_option_extra_lib")
	List<File> extraLibFiles;
	
	// hidden option, skips the use case (dynamic) analysis
	@Option(names = "--no-usecases", arity="0", hidden=true,
			descriptionKey = "recommend_option_no_usecases")
	boolean isStaticAnalysisOnly;

	@Option(names = "--no-static-recommendation", arity="0", hidden=true)
	boolean isDynamicAnalysisOnly;

	@Override
	public void run() {
		super.run();		
		logger = CustomLogger.getLogger(RecommendAsClass.class);
		
		// Stage names and flags are appended in a fixed order, so "status" comes first whenever it
		// is given.
		List<String> argList = new ArrayList<String>();
		
		
		if (status)
			argList.add("status");

		// A call-graph algorithm means nothing once utility discovery is off, so that pair is
		// rejected before any work starts.
		if (!enableUtilityDiscovery && utilityAlgorithm != null) {
			CustomPrintHelper.printlnMessage("ERROR", 
					MessageFormatter.formatMessage("recommend_cannot_combine_disable_utility_discovery"));
			System.exit(1);
		}
		
		// Skipping both the use-case analysis and the static recommendation would leave nothing to
		// run, so that pair is rejected.
		if (isStaticAnalysisOnly && isDynamicAnalysisOnly) {
			CustomPrintHelper.printlnMessage("ERROR", 
					MessageFormatter.formatMessage("recommend_cannot_combine_no_usecases_and_no_static_recommendation"));
			System.exit(1);
		}
		
		// The default use-case log location is "logs" under the data directory. A RunlogDir entry
		// in config.ini can replace it.
		File logsDirectory = new File(new File(dataDir), "logs");
		File configIniFile = new File(new File(dataDir), "config.ini");
		// With no readable config.ini, the custom graph and RunlogDir steps are skipped and the
		// defaults stay.
		if (configIniFile != null && configIniFile.exists() && configIniFile.canRead() && configIniFile.isFile()) {				        
			Properties props = new Properties();	
			// get config.ini properties
			try (FileInputStream in = new FileInputStream(configIniFile.getCanonicalPath())) {
		        props.load(in);		        
		        String customGraphPath = props.getProperty("UserModifiedGraph", "");
		        // UserModifiedGraph is resolved relative to the folder holding config.ini, not the
		        // working directory. Without the entry it names that folder, which is no graph file.
		        File customGraphFile = new File(configIniFile.getParent(), customGraphPath);

		        logger.finest("The graph JSON file " + customGraphFile.getAbsolutePath() + " was found.");
		        // If there is a user modified graph file		        
		        if (!isStaticAnalysisOnly) {
			        if (customGraphFile != null && customGraphFile.exists() && customGraphFile.canRead() && customGraphFile.isFile()) {        
						// Both flags together ask the container to regenerate partitions while
						// keeping utility classes out of clustering.
						argList.add("regen_p");
						argList.add("exclude-utility-classes-from-clustering");
						
						CustomPrintHelper.printlnMessage("INFO", MessageFormatter.formatMessage("recommend_with_custom_exclude_utility_classes"));
						
						System.out.println();
		            	CustomPrintHelper.printMessage("INFO", MessageFormatter.formatMessage("recommend_before_run_exclude_over_custom_graph", customGraphFile.getParent()));
		            	promptUserBeforeProceed(customGraphFile.getAbsolutePath());			            	
			        }	else {
		        		CustomPrintHelper.printlnMessage("INFO", MessageFormatter.formatMessage("recommend_fail_custom_exclude_utility_classes"));		            	
			        }	
		        }
		        
		        // RunlogDir is resolved under dataDir. A blank or missing value keeps the default
		        // logs directory.
		        String logDir = props.getProperty("RunlogDir");
		        if (logDir != null && !"".equals(logDir.trim()))
		        	logsDirectory = new File(new File(dataDir), logDir);
			} catch (IOException e) {
				logger.finest("Fail to use the custom graph with exclude utility classes due to: " + e.getMessage());
				CustomPrintHelper.printlnMessage("INFO", MessageFormatter.formatMessage("recommend_fail_custom_exclude_utility_classes"));
			}
		}
				
		String aiplOutputFolder = dataDir + Constants.REFINE_USER_MODIFIED_DIRECTORY;
                    
		// check if running in exclude utility classes mode and the output folder already has files
        if (argList.contains("exclude-utility-classes-from-clustering") 
        		&& exists(aiplOutputFolder) 
        		&& new File(aiplOutputFolder).list().length > 0) {
        	System.out.println();
        	CustomPrintHelper.printMessage("INFO", MessageFormatter.formatMessage("recommend_before_overwrite_current_custom_graph", aiplOutputFolder));
        	promptUserBeforeProceed(aiplOutputFolder);
        	
        	System.out.println();
        }
		
		if (starting_stage != null && !starting_stage.isEmpty()) {
			// The check uses the trimmed value. An unknown stage becomes a picocli
			// ParameterException rather than an exit.
			if (!ArrayUtils.contains(Constants.RECOMMEND_OPTION_LIST, starting_stage.trim()))
				throw new ParameterException(spec.commandLine(), 
				         MessageFormatter.formatMessage("recommend_starting_stage_option_not_supported",starting_stage));
			
			// The user-facing stage name "partitions" is passed to the container as "cardinal".
			// Every other valid stage is passed as given.
			if ("partitions".equals(starting_stage))
				argList.add("cardinal");
			else
				argList.add(starting_stage);
		}
		
		// Starts true, so when no recommender config is found the discovery step counts as a
		// success and no warning is printed.
		boolean analyzerStatus = true;
		if (enableUtilityDiscovery) {
			BinaryAnalyzer ba = new BinaryAnalyzer();
			boolean hasRecommenderConfig = ba.hasRecommenderConfigOnTablesFolder(dataDir);
			if (hasRecommenderConfig) {
				File[] files = null;
				if (extraLibFiles != null && extraLibFiles.size() > 0)
					files = extraLibFiles.toArray(new File[extraLibFiles.size()]);
				
				analyzerStatus = ba.generateCallGraphFromRecommender(dataDir, utilityAlgorithm, files);
			}
		}
		// Utility discovery is turned off in the container either when the user turned it off or
		// when call-graph generation failed.
		if (!enableUtilityDiscovery || !analyzerStatus)
			argList.add("disable_utility_discovery");
		
		// Use cases are skipped either on request or when the logs directory is missing or
		// unreadable. The same test later chooses the message.
		if (isStaticAnalysisOnly)
			argList.add("no_usecases");
		else if (logsDirectory == null || !logsDirectory.exists() || !logsDirectory.canRead())
			argList.add("no_usecases");
		
		if (isDynamicAnalysisOnly)
			argList.add("no_static_recommendation");
		
		System.out.println();
		CustomPrintHelper.printlnMessage("INFO", MessageFormatter.formatMessage("recommend_ai_starting"));
		
		System.gc();
		boolean aiplStatus = false;
		try {
			// An exception from the container call ends the process through printLogSevereAndQuit,
			// so aiplStatus stays false only when the call returned false.
			aiplStatus = executeContainer(dataDir, getUserId(userId), argList.toArray(new String[argList.size()]));
		} catch (CLIExecutionException | InterruptedException | IOException e) {
			CustomLogger.printLogSevereAndQuit(logger, e.getMessage());
		}
		
		// Warns only when discovery was requested and the call graph could not be generated.
		if (!analyzerStatus && enableUtilityDiscovery) {
			System.out.println();
			CustomPrintHelper.printlnMessage("INFO", MessageFormatter.formatMessage("recommend_utility_skipped_warning"));
		}
		
		if (aiplStatus) {
			if (isStaticAnalysisOnly) {
				System.out.println();
				CustomPrintHelper.printlnMessage("INFO", MessageFormatter.formatMessage("recommend_static_recommendation_only"));
			}
			else if (logsDirectory == null || !logsDirectory.exists() || !logsDirectory.canRead()) {
				System.out.println();
				CustomPrintHelper.printlnMessage("INFO", MessageFormatter.formatMessage("recommend_static_recommendation_only_due_no_logs"));
			}
			if (isDynamicAnalysisOnly) {
				System.out.println();
				CustomPrintHelper.printlnMessage("INFO", MessageFormatter.formatMessage("recommend_dynamic_recommendation_only"));
			}
			System.out.println();
			CustomPrintHelper.printlnMessage("INFO", MessageFormatter.formatMessage("recommend_next_step"));
		}
		else {
			// Any failed container run ends with exit status 1 after a generic error message.
			CustomPrintHelper.printlnMessage("ERROR", MessageFormatter.formatMessage("abstract_subcommand_error_call_out"));
			System.exit(1);
		}		
	}
	
	/**
	 * Reads one whitespace-delimited token from standard input. "1" continues. "2" prints that
	 * nothing was overwritten and exits with status 0. Any other token, or none, prints an error
	 * and also exits with status 0.
	 */
	private void promptUserBeforeProceed(String pathFileToOverwrite) {
    	String answer = in.hasNext() ? in.next() : "";
    	if ("2".equals(answer.trim())) {
    		System.out.println();
			CustomPrintHelper.printlnMessage("WARNING", MessageFormatter.formatMessage("abstract_subcommand_no_files_overwritten", pathFileToOverwrite));
			System.exit(0);
    	}
    	else if (!"1".equals(answer.trim())) {
    		System.out.println();
			CustomPrintHelper.printlnMessage("ERROR", MessageFormatter.formatMessage("recommend_overwrite_files_invalid_option"));
			System.exit(0);
    	}
	}
}
