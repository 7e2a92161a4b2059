/*
 * Checks the source and partition directories, analyzes the source, and runs the code-generation
 * container on the results. run() checks that both folders exist and are writable and that the
 * source is not at the filesystem root. It then splits the source into a parent to mount and a
 * directory name to pass inside the container. executeContainer runs AnalyzeForTransform first and
 * builds and starts the container command only if that analysis succeeds. A failed check or a
 * false result exits with status 1.
 */
package com.ibm.mono2micro.cli.subcommands;

import com.ibm.mono2micro.cli.util.AnalyzeForTransform;
import com.ibm.mono2micro.cli.util.CLIExecutionException;
import com.ibm.mono2micro.cli.util.ConfigProcessor;
import com.ibm.mono2micro.cli.util.Constants;
import com.ibm.mono2micro.cli.util.CustomLogger;
import com.ibm.mono2micro.cli.util.CustomPrintHelper;
import com.ibm.mono2micro.cli.util.LanguageHelper;
import com.ibm.mono2micro.cli.util.MessageFormatter;
import com.ibm.mono2micro.cli.util.RunExternalCommand;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

import picocli.CommandLine.Command;
import picocli.CommandLine.Model.CommandSpec;
import picocli.CommandLine.Option;
import picocli.CommandLine.Spec;

/**
 *  This class is responsible for calling the Cardinal container image through the engine CLI.
 *
 */
@Command(
	name = "transform",
	resourceBundle = "com.ibm.mono2micro.cli.transform.messages_transform",
	customSynopsis = "mono2micro transform [options] -p=<dir> -s=<dir>\nOptions:"
)
public class TransformAsClass extends AbstractSubCommand 
{	
	@Spec CommandSpec spec;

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
	
	@Option(names = {"-p", "--partitions-info"}, paramLabel="<dir>", arity="1", required = true, 
			descriptionKey = "transform_option_partition_dir")
	String partitionDataPath;

	@Option(names = {"-s", "--srcdir"}, paramLabel="<dir>", arity="1", required = true, 
			descriptionKey = "transform_option_source_dir")
	String sourcePath;
	
	@Option(names = {"-g", "--generate"}, paramLabel="<rep|html|symT>", arity="1", hidden=true, 
			descriptionKey = "transform_option_generate")
	String options;
	
	@Option(names = {"-j", "--java-opts"}, arity="1", paramLabel="\"<string>\"", 
			descriptionKey = "transform_java_parser_option")
	String javaParserOpts;
	
	@Option(names = "--nojparser", 
			descriptionKey = "analyze_nojparser_option", hidden=true)
	boolean noJparser = false;

	@Option(names="--no_common_utility_module", hidden=true, 
			descriptionKey="transform_no_common_utility_module")
	boolean noUtilityModule = false;

	@Override
	public void run() {
		super.run();		
		logger = CustomLogger.getLogger(TransformAsClass.class);
		
		// Both folders are relied on to report their own errors, because these exits print nothing
		// here.
		if( (!folderExists(sourcePath)) || (!folderExists(partitionDataPath))){
			System.exit(1);
		}

		// Output is written beside the partition folder, so its parent must be writable as well.
		if(!canWriteOnParentFolder(partitionDataPath)){
			System.exit(1);
		}

		String parentDir = getParentFolder(sourcePath);

		String sourceDir = "";
		
		Path path = Paths.get(sourcePath);
		// When the parent folder is the same as the source path, the source has no parent to
		// mount, and it is rejected as the root.
		if (!parentDir.equals(sourcePath)){
			// Only the last path element is kept. A source of /work/app becomes "app", which the
			// container later sees as /var/application/app.
			sourceDir = path.getFileName().toString();
			logger.finest("Source directory value: "+sourceDir);
		}
		else {
			CustomPrintHelper.printlnMessage("ERROR",MessageFormatter.formatMessage("transform_in_root"));
			System.exit(1);
		}


		if(!canWriteOnFolder(parentDir) || !canWriteOnFolder(partitionDataPath))
			System.exit(1);

		boolean status = false;

		// Empty unless the option is set. With --no_common_utility_module, the single flag
		// no_common_utility_module goes to the container.
		String[] parameters = new String[0];
		if (noUtilityModule) {
			parameters = new String[] {"no_common_utility_module"};
		}

		try {
			// The partition path is made canonical because it becomes the host side of a volume
			// mount.
			status = executeContainer(parentDir, sourceDir, getCanonicalPath(partitionDataPath), getUserId(userId), parameters);
		} catch (CLIExecutionException | InterruptedException | IOException e) {
			CustomLogger.printLogSevereAndQuit(logger, e.getMessage());
		}
		if (!status)
			System.exit(1);
	}


	/**
	 * Returns false without starting a container when the engine check or the source analysis
	 * fails. The analysis reads the sourcePath and userId fields, not srcParentDir, sourceDir or
	 * the userId fragment.
	 */
	public boolean executeContainer(String srcParentDir, String sourceDir, String partitionAbsoluteDir, String userId, String[] parameters)
			throws CLIExecutionException, InterruptedException, IOException
	{
		boolean status = false;
		// When the engine check fails, no analysis or container runs and false is returned.
		if (isEngineOk()) {
			/* Analyze source for transform */
			CustomPrintHelper.printlnMessage("INFO", MessageFormatter.formatMessage("transform_source_analysis"));

			AnalyzeForTransform analyzer = new AnalyzeForTransform();
			// The analyzer runs silently only when logging is fully off.
			boolean isSilent = Level.OFF.equals(CustomLogger.getLoggingLevel());
			
			status = analyzer.callAnalyzer(sourcePath, partitionAbsoluteDir, javaParserOpts, noJparser, this.userId, isSilent);

			if (status) {
				String engine = ConfigProcessor.readContainerType();
				String imageName = getImageLocation(Constants.CARDINAL_REPO);
				List<String> command = new ArrayList<String>();
				command.add(engine);
				command.add("run");
				// The userId fragment gives its flag and id as two arguments. If it is empty, the
				// removeAll below drops it.
				command.addAll(Arrays.asList(userId.split(" ")));
				command.add("-e");
				command.add("LANG="+ LanguageHelper.getLocale());
				command.add("--rm");
				command.add("-v");
				command.add(srcParentDir+":/var/application"+getMountLabelForSharedVolumes());
				command.add("-v");
				command.add(partitionAbsoluteDir+":/var/mono2micro"+getMountLabelForSharedVolumes());
				command.add(imageName);
				command.add("/var/application/" + sourceDir);
				command.add("/var/mono2micro");
				// Null or blank parameters are skipped so that they do not reach the container as
				// empty arguments.
				for (String s : parameters) {
					if (s!=null && !s.trim().isEmpty()) {
						command.add(s);
					}
				}
				command.removeAll(Arrays.asList("", null));

				logger.info(MessageFormatter.formatMessage("abstract_subcommand_container_call", 
						Constants.getEngineName(engine), getEquivalentContainerCommandLine(command)));
				
				RunExternalCommand.runProcessBuilder(command, true, true);
				CustomPrintHelper.printlnMessage("INFO", MessageFormatter.formatMessage("transform_partitions_found_in", srcParentDir));
				CustomPrintHelper.printlnMessage("INFO", MessageFormatter.formatMessage("transform_cardinal_codegen_found_in", partitionAbsoluteDir));
				
				System.out.println();
				CustomPrintHelper.printlnMessage("INFO", 
						MessageFormatter.formatMessage("transform_next_step",Constants.TRANSFORM_NEXT_STEPS_LINK));
			}
		}
		// The result comes only from the source analysis. The outcome of the container run does
		// not change it.
		return status;
	}

}
