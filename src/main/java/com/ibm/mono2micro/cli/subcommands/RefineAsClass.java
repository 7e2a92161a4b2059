/*
 * Runs the refine step of the recommendation container on an existing data directory. It always
 * passes regen_p, adding the exclude-utility flag first when it is requested. The data directory
 * and its output folder must already exist. A missing folder or a false result from
 * executeContainer ends the process with status 1, and an exception ends it through
 * printLogSevereAndQuit.
 */
package com.ibm.mono2micro.cli.subcommands;

import com.ibm.mono2micro.cli.util.CLIExecutionException;
import com.ibm.mono2micro.cli.util.Constants;
import com.ibm.mono2micro.cli.util.CustomLogger;
import com.ibm.mono2micro.cli.util.CustomPrintHelper;
import com.ibm.mono2micro.cli.util.MessageFormatter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import picocli.CommandLine.Command;
import picocli.CommandLine.Model.CommandSpec;
import picocli.CommandLine.Option;
import picocli.CommandLine.Spec;

/**
 * This class is responsible for calling the AIPL container image refine option through the engine CLI.
 *
 */
@Command(
	name = "refine",
	resourceBundle = "com.ibm.mono2micro.cli.refine.messages_refine",
	customSynopsis = "mono2micro refine [options] -d=<dir>\nOptions:"
)
public class RefineAsClass extends AbstractRecommender  
{
	@Spec CommandSpec spec;
	
	/**
	 * The array argument is ignored. Unlike recommend, this only raises the CLI logger to FINEST.
	 */
	@Option(names = {"-z", "--verbose"}, 
			descriptionKey = "main_verbose_option")
	public void setVerbose(boolean[] verbose) {
		CustomLogger.setLoggingLevel(Level.FINEST);
	}
	
	@Option(names = {"-h", "--help"}, usageHelp = true, 
			descriptionKey = "main_help_option")
	boolean usageHelpRequested = false;
	
	@Option(names = "--user", hidden = true, 
			descriptionKey = "main_user_option")
	String userId;
	
	@Option(names = {"-d", "--data-dir"}, paramLabel="<dir>", arity="1", required = true, 
			descriptionKey = "refine_option_data_dir")
	String dataDir;
	
	@Option(names = "--exclude-utility-classes", hidden = true, paramLabel="<dir>", arity="0", 
			descriptionKey = "refine_option_exclude_utility_clustering")
	boolean excludeUtilityClassesFromClustering;
	
	@Override
	public void run() {
		super.run();		
		logger = CustomLogger.getLogger(RefineAsClass.class);
		
		// Order matters to the container: the exclude flag, when given, comes before regen_p.
		List<String> argList = new ArrayList<String>();
		
		
		if (excludeUtilityClassesFromClustering)
			argList.add("exclude-utility-classes-from-clustering");
		
		argList.add("regen_p");
		boolean status = false;

		// Refine works on the output of an earlier recommend run, so that output folder has to be
		// there already.
		String aiplOutputFolder = dataDir + Constants.MONO2MICRO_AIPL_OUTPUT_FOLDER;
		
		// folderExists is relied on to report its own error, because this branch exits without
		// printing anything.
		if(!folderExists(dataDir))
			System.exit(1);
		
		if(!exists(aiplOutputFolder)) {
			CustomPrintHelper.printMessage("ERROR", MessageFormatter.formatMessage("refine_subcommand_output_folder_does_not_exist",aiplOutputFolder));
			System.exit(1);
		}
		
		try {
			status = executeContainer(dataDir, getUserId(userId), argList.toArray(new String[argList.size()]));
		} catch (CLIExecutionException | InterruptedException | IOException e) {
			CustomLogger.printLogSevereAndQuit(logger, e.getMessage());
		}
		
		// The next-step message is only printed on success. A false status exits with code 1
		// without any message of its own.
		if (status) {
			System.out.println();
			CustomPrintHelper.printlnMessage("INFO", MessageFormatter.formatMessage("refine_next_step"));
		} else {
			System.exit(1);
		}
	}
}
