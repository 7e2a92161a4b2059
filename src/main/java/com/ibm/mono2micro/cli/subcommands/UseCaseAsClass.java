/*
 * Runs the Flicker use-case tool inside the CLI process. It assembles Flicker's arguments from the
 * NTP domain, the output file and the current logging level, then calls Flicker.main directly
 * rather than through a container. An IOException or ParseException ends the process through
 * printLogSevereAndQuit.
 */
package com.ibm.mono2micro.cli.subcommands;

import com.ibm.mono2micro.Flicker;
import com.ibm.mono2micro.cli.util.CustomLogger;
import com.ibm.mono2micro.cli.util.CustomPrintHelper;
import com.ibm.mono2micro.cli.util.MessageFormatter;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

import org.json.simple.parser.ParseException;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

@Command(
		resourceBundle = "com.ibm.mono2micro.cli.usecase.messages_usecase",
		name = "usecase", customSynopsis = "mono2micro usecase [options]\n"
		+"Options:"
		)
public class UseCaseAsClass extends AbstractSubCommand
{
	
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
	
	@Option(names = {"-n", "--ntp"}, arity="1", paramLabel="<domain>", 
			descriptionKey = "usecase_ntp_option")
	String ntpDomain;
	
	@Option(names = {"-o", "--output-file"}, arity="1", paramLabel="< file>", 
			descriptionKey = "usecase_option_output_file")
	String outputFile;
		
	@Override
	public void run() {
		super.run();	
		logger = CustomLogger.getLogger(UseCaseAsClass.class);
		
		// Only paths that contain a separator are checked for a writable parent. A bare file name
		// goes to Flicker unchecked.
		if (outputFile!=null && outputFile.contains(File.separator))
			if(!canWriteOnParentFolder(outputFile))
				System.exit(1);
		
		// command string to call Flicker with
		String containerCommand = "-no_ntp ";
		
		// update the command string if -n (ntp domain) is set 
		if (ntpDomain != null && !ntpDomain.trim().isEmpty()) 
			containerCommand = "-ntp " + ntpDomain + " "; // default: -no_ntp
		
		// update the command string if the output file is set
		if (outputFile != null) 
			containerCommand += "-a " + outputFile + " ";
		
		// update the command string if logging is on
		if (CustomLogger.getLoggingLevel() != Level.OFF)
			containerCommand += "-debug"; // quiet by default 

		logger.finest(MessageFormatter.formatMessage("usecase_info_flicker_call", containerCommand));
		
		// Splitting on single spaces turns "-ntp d -a out.json -debug" into five arguments.
		// Trimming first drops the trailing space, so no empty last argument is produced.
		String[] commandElements = containerCommand.trim().split(" "); 
		try {
			Flicker.main(commandElements); //NOSONAR
			CustomPrintHelper.printStars();
			CustomPrintHelper.printlnMessage("INFO",
					MessageFormatter.formatMessage("usecase_next_step"));
		} catch (IOException | ParseException e) {
			CustomLogger.printLogSevereAndQuit(logger, e.getMessage()); 
		}
	}
	
	
}
