/*
 * Implements the picocli "analyze" subcommand. It checks that exactly one of an archive file (-a)
 * or a source directory (-s) is given, and that package-filter options are only used with an
 * archive and never together. An archive is handed to a configured BinaryAnalyzer. A source
 * directory is run through the inherited container execution with resolved parser, user and output
 * settings. A successful run prints a next-step message; a failed run ends the process with exit
 * code 1.
 */
package com.ibm.mono2micro.cli.subcommands;

import com.ibm.minerva.analyzer.Analyzer;
import com.ibm.mono2micro.cli.util.Constants;
import com.ibm.mono2micro.cli.util.CustomLogger;
import com.ibm.mono2micro.cli.util.CustomPrintHelper;
import com.ibm.mono2micro.cli.util.MessageFormatter;

import java.io.File;
import java.util.List;
import java.util.logging.Level;

import picocli.CommandLine;

@CommandLine.Command(name = "analyze", resourceBundle
        = "com.ibm.mono2micro.cli.analyze.messages_analyze",  customSynopsis = "mono2micro analyze [options] (-a=< file> | -s=<dir>)\nOptions:")
public class AnalyzeAsClass extends AbstractAnalyzer {
    
    // General options
    @CommandLine.Option(names = {"-z", "--verbose"}, descriptionKey = "main_verbose_option")
    public void setVerbose(boolean[] verbose) {
        // Picocli calls this annotated setter while parsing, so both loggers are already at FINEST
        // before run() executes; the flag's value itself is ignored.
        CustomLogger.setLoggingLevel(Level.FINEST);
        Analyzer.setLoggingLevel(Level.FINEST);
    }

    @CommandLine.Option(names = {"-h", "--help"}, usageHelp = true, descriptionKey = "main_help_option")
    boolean usageHelpRequested = false;

    @CommandLine.Option(names = "--user", hidden=true, descriptionKey = "main_user_option")
    String userId;
    
    // Source options
    @CommandLine.Spec CommandLine.Model.CommandSpec spec;

    @CommandLine.Option(names = {"-s", "--srcdir"}, arity = "1", paramLabel = "<dir>", descriptionKey = "analyze_option_source_dir")
    String sourceDir;

    /**
     * Defaults to "err". An archive passes this value straight to BinaryAnalyzer, while source
     * analysis converts it through getInstrumentationTarget.
     */
    @CommandLine.Option(names = {"-i", "--instrumentation-target"}, arity = "1", paramLabel = "<out|err>", defaultValue = "err", descriptionKey = "analyze_instrumentation_option")
    String instrumentationTarget;
    
    // Java parser options 
    @CommandLine.Option(names = {"-j", "--java-opts"}, arity = "1", paramLabel = "\"<string>\"", descriptionKey = "analyze_java_parser_option")
    String javaParserOpts;
    
    @CommandLine.Option(names = {"-p", "--nojparser"}, paramLabel = "<nojparser>", descriptionKey = "analyze_nojparser_option", hidden = true)
    boolean noJparser = false;
    
    // Binary options
    @CommandLine.Option(names = { "-a", "--archive-filename" }, paramLabel = "< file>", descriptionKey = "analyze_option_archive_file_name")
    private String archiveFileName;

    @CommandLine.Option(names = { "-o", "--output-analysis-dir" }, paramLabel = "<dir>", descriptionKey = "analyze_option_output_analysis_dir")
    private String outputAnalysisDir;

    @CommandLine.Option(names = { "-d", "--add-to-exclude-packages" }, paramLabel = "<string>", descriptionKey = "analyze_option_add_exclude_packages")
    private String addExcludePackagesToDefaultPackages;

    @CommandLine.Option(names = { "-n", "--include-packages" }, paramLabel = "<string>", descriptionKey = "analyze_option_include_packages")
    private String includePackages;
    
    @CommandLine.Option(names = { "-e", "--exclude-packages" }, paramLabel = "<string>", descriptionKey = "analyze_option_exclude_packages")
    private String excludePackages;

    @CommandLine.Option(names = { "-l", "--analyze-all" }, descriptionKey = "analyze_option_analyze_all")
    private boolean analyzeAll;

    @CommandLine.Option(names = "--utility-discovery-wala-algorithm", paramLabel = "<rta|zero_cfa|zero_one_cfa>", hidden=true)
    private String utilityAlgorithm;

    /**
     * With arity 1..* a single --extra-lib flag can take several paths, and they are collected as
     * File objects.
     */
    @CommandLine.Option(names = "--extra-lib", paramLabel = "<dir|file>", arity = "1..*", hidden=true)
    List<File> extraLibFiles;
    
    @Override
    public void run() {
        // The superclass run comes first, then the logger is reassigned so messages carry this
        // class.
        super.run();

        logger = CustomLogger.getLogger(AnalyzeAsClass.class);

        // Stays false unless a branch below sets it, and false leads to exit code 1 at the end.
        boolean status = false;

        // check mutually exclusive options
        if(archiveFileName == null && sourceDir == null){
            // Neither -a nor -s was given, so there is nothing to analyze.
            throw new CommandLine.ParameterException(spec.commandLine(), MessageFormatter.formatMessage("analyze_specify_src_or_archive"));
        }

        if(archiveFileName != null && sourceDir != null){
            throw new CommandLine.ParameterException(spec.commandLine(), MessageFormatter.formatMessage("analyze_cannot_combine_src_and_archive"));
        }

        // The include, exclude, add-to-exclude and analyze-all options only affect binary
        // analysis, so they are rejected when no archive is given.
        if(archiveFileName == null && (addExcludePackagesToDefaultPackages != null || includePackages != null || excludePackages != null || analyzeAll)){
            throw new CommandLine.ParameterException(spec.commandLine(), MessageFormatter.formatMessage("analyze_source_invalid_options"));
        }

        // At most one filtering mode may be chosen. For example, -l together with -n counts 2 and
        // is rejected.
        if (isMoreThanOneStatementTrue(analyzeAll, addExcludePackagesToDefaultPackages != null, includePackages != null, excludePackages != null)) {
            throw new CommandLine.ParameterException(spec.commandLine(), MessageFormatter.formatMessage("analyze_mutually_exclusive_options"));
        }

        if(archiveFileName != null){
            BinaryAnalyzer ba = new BinaryAnalyzer()
                .setAddExcludePackagesToDefaultPackages(addExcludePackagesToDefaultPackages)
                .setAnalyzeAll(analyzeAll)
                .setArchiveFileName(archiveFileName)
                .setExcludePackages(excludePackages)
                .setIncludePackages(includePackages)
                .setInstrumentationTarget(instrumentationTarget)
                .setOutputAnalysisDir(outputAnalysisDir)
                .setUtilityAlgorithm(utilityAlgorithm); // hidden

            // The array is only set for a non-empty list, so BinaryAnalyzer sees null when no
            // extra libraries were given.
            if (extraLibFiles != null && extraLibFiles.size() > 0) { // hidden option
               ba.setExtraLibs(extraLibFiles.toArray(new File[extraLibFiles.size()]));
            }
            
            status = ba.executeAnalyzer();
        } else {            
            String instr = getInstrumentationTarget(instrumentationTarget);
            String[] java_opts = getJavaParserOpts(javaParserOpts);
            String jparser = getNoJparser(noJparser);
            String user = getUserId(userId);
            String outputDir = getOutputDir(sourceDir, outputAnalysisDir, false);

            // Each helper may return null. If any one does, the container is not run, status stays
            // false and the process exits with 1.
            if (instr != null && jparser != null && java_opts != null && user != null && outputDir != null) {
                // These three values are passed to executeContainer, with the resolved
                // instrumentation target and parser setting in the second and third positions.
                String[] commands = {"noinstrument", instr, jparser};
                status = executeContainer(sourceDir, outputDir, java_opts, user, commands);
            }
        }

        if(status){
            CustomPrintHelper.printlnMessage("INFO", MessageFormatter.formatMessage("analyzer_next_step", Constants.ANALYZE_NEXT_STEPS_LINK));
        }else{
            // This terminates the JVM directly instead of returning, so callers of run() never
            // regain control after a failure.
            System.exit(1);
        }
    }

    /**
     * Converts each flag to 0 or 1 and adds them up. For example, (true, false, true, false) gives
     * 1+0+1+0 = 2, so the result is true; a single flag or none gives false.
     */
    private boolean isMoreThanOneStatementTrue(boolean analyzeAll, boolean addExclude, boolean includeSet, boolean excludeSet) {
        int analyzeAllCount = analyzeAll ? 1 : 0;
        int addExcludeCount = addExclude ? 1 : 0;
        int includeCount = includeSet ? 1 : 0;
        int excludeCount = excludeSet ? 1 : 0;
    
        int sum = analyzeAllCount + addExcludeCount + includeCount + excludeCount;
    
        return sum > 1;
    }
}
