/*
 * Defines a hidden picocli "instrument" subcommand that runs the analyzer container on a source
 * directory. run first calls the inherited AbstractAnalyzer.run. It then converts each option into
 * the form the container expects through the inherited get helpers. executeContainer runs, with
 * the instrumentation target and parser flag as its commands, only when every helper returned a
 * non-null result. Success prints the next-step message, and any failure ends the process with
 * status 1.
 */
package com.ibm.mono2micro.cli.subcommands;

import com.ibm.mono2micro.cli.util.CustomLogger;
import com.ibm.mono2micro.cli.util.CustomPrintHelper;
import com.ibm.mono2micro.cli.util.MessageFormatter;

import java.util.logging.Level;

import picocli.CommandLine;

@CommandLine.Command(name = "instrument", 
hidden = true, 
resourceBundle = "com.ibm.mono2micro.cli.instrument.messages_instrument",
customSynopsis = "mono2micro instrument [options] -s=<dir>\nOptions:")

public class InstrumentAsClass extends AbstractAnalyzer {
  
  @CommandLine.Option(names = { "-z", "--verbose" }, descriptionKey = "main_verbose_option")
  public void setVerbose(boolean[] verbose) {
    CustomLogger.setLoggingLevel(Level.FINEST);
  }
  
  @CommandLine.Option(names = {"-h", "--help"}, usageHelp = true, descriptionKey = "main_help_option")
    boolean usageHelpRequested = false;
  
  // option for providing container with user's id. Hidden from user.
  @CommandLine.Option(names = "--user", hidden = true, descriptionKey = "main_user_option")
  String userId; // to hold argument to be passed into Container
  
  //Option 's'
  @CommandLine.Option(names = { "-s", "--srcdir" }, arity = "1", required = true, 
            paramLabel="<dir>", descriptionKey = "analyze_option_source_dir")
  String sourceDir;

  //Option 'i'
  @CommandLine.Option(names = { "-i", "--instrumentation-target" }, arity = "1", 
        paramLabel="<out|err>", descriptionKey = "analyze_instrumentation_option")
  String instrumentationTarget;
  
  //Option 'j'
  @CommandLine.Option(names = { "-j", "--java-opts" }, arity = "1", 
            paramLabel="<string>", descriptionKey = "analyze_java_parser_option")
  String javaParserOpts;
 
  //Option 'p':
  @CommandLine.Option(names = { "-p", "--nojparser" }, paramLabel="<nojparser>", descriptionKey = "analyze_nojparser_option", hidden = true)
  boolean noJparser = false;
    
  // Option: Output Analyzer Dir
  @CommandLine.Option(names = { "-o", "--output-analysis-dir"}, paramLabel="<dir>", descriptionKey = "analyze_option_output_analysis_dir")
  private String outputAnalysisDir;

  
  

  @Override
  public void run() {
    super.run();
    logger = CustomLogger.getLogger(InstrumentAsClass.class);

    // Each helper's result is checked for null below, and a null result stops the command from
    // running the container.
    String instr = getInstrumentationTarget(instrumentationTarget);
    String[] java_opts = getJavaParserOpts(javaParserOpts);
    String jparser = getNoJparser(noJparser);
    String user = getUserId(userId);
    String outputDir = getOutputDir(sourceDir, outputAnalysisDir, true);
    
    boolean status = false;
    // If any helper returned null, the container is skipped and status stays false.
    if (instr != null && jparser != null && java_opts != null && user != null && outputDir != null) {
      String[] commands = { instr, jparser };
      status = executeContainer(sourceDir, outputDir, java_opts, user, commands);
    }
    
    // Report overall status to user.
    // If status is true, print next step statement. Otherwise, exit.
    if(status) {
      CustomPrintHelper.printlnMessage("INFO", MessageFormatter.formatMessage("analyzer_next_step", "https://docs.example/analysis-next-step.html"));
    }
    else {
      // Reached both when a helper returned null and when executeContainer reported failure.
      System.exit(1);
    }
  }
}
