package com.ibm.mono2micro.cli.subcommands;

import com.ibm.minerva.analyzer.Analyzer;
import com.ibm.minerva.analyzer.CallGraphBuilderType;
import com.ibm.minerva.analyzer.TableBuilderConfiguration;
import com.ibm.mono2micro.cli.util.CLIExecutionException;
import com.ibm.mono2micro.cli.util.ConfigProcessor;
import com.ibm.mono2micro.cli.util.Constants;
import com.ibm.mono2micro.cli.util.CustomLogger;
import com.ibm.mono2micro.cli.util.CustomPrintHelper;
import com.ibm.mono2micro.cli.util.MessageFormatter;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.configuration.ConfigurationException;

/**
 * Runs the analysis of a java binary archive and the call graph generation.
 */
public class BinaryAnalyzer extends AbstractAnalyzer {
  private String outputAnalysisDir;
  private String archiveFileName;
  private String addExcludePackagesToDefaultPackages;
  private String excludePackages;
  private String includePackages;
  private String instrumentationTarget;
  private String utilityAlgorithm;
  private File[] extraLibs;
  private boolean analyzeAll;

  public BinaryAnalyzer() {
    this.logger = CustomLogger.getLogger(BinaryAnalyzer.class);
  }

  public BinaryAnalyzer setOutputAnalysisDir(String outputAnalysisDir) {
    this.outputAnalysisDir = outputAnalysisDir;
    return this;
  }

  public BinaryAnalyzer setArchiveFileName(String archiveFileName) {
    this.archiveFileName = archiveFileName;
    return this;
  }

  public BinaryAnalyzer setAnalyzeAll(boolean analyzeAll) {
    this.analyzeAll = analyzeAll;
    return this;
  }

  public BinaryAnalyzer setAddExcludePackagesToDefaultPackages(String addExcludePackagesToDefaultPackages) {
    this.addExcludePackagesToDefaultPackages = addExcludePackagesToDefaultPackages;
    return this;
  }

  public BinaryAnalyzer setExcludePackages(String excludePackages) {
    this.excludePackages = excludePackages;
    return this;
  }

  public BinaryAnalyzer setIncludePackages(String includePackages) {
    this.includePackages = includePackages;
    return this;
  }

  public BinaryAnalyzer setInstrumentationTarget(String instrumentationTarget) {
    this.instrumentationTarget = instrumentationTarget;
    return this;
  }

  public BinaryAnalyzer setUtilityAlgorithm(String utilityAlgorithm) {
    this.utilityAlgorithm = utilityAlgorithm;
    return this;
  }

  public BinaryAnalyzer setExtraLibs(File[] extraLibs) {
    this.extraLibs = extraLibs;
    return this;
  }

  /**
   * Used to run the Analyze binary command. The analysis of the archive is written
   * to the output directory, together with the recommender config file.
   * 
   * @return boolean that represents if the execution was successful or not.
   */  
  public boolean executeAnalyzer(){
    boolean resp = false;

    // Falls back to the path as given when no canonical path is returned.
    String archiveFilePath = getCanonicalPath(archiveFileName);
    if(archiveFilePath != null){
      archiveFileName = archiveFilePath;
    }

    // Use provided output path or create default one
    if (outputAnalysisDir == null) {
      // The default is derived from the already canonicalized archive name and created under the
      // working directory, e.g. "app.war" gives "<cwd>/app-mono2micro".
      this.outputAnalysisDir = createOutputStringPath(archiveFileName);
    }

    // Check if paths are valid
    if(fileExists(archiveFileName) && canReadFile(archiveFileName) && isPathValid(outputAnalysisDir)
      && canWriteOnParentFolder(outputAnalysisDir)) {

      // An existing output directory must pass isReadyToHoldNewTableFiles, otherwise the analysis
      // is not started and false is returned.
      if (exists(outputAnalysisDir) && !isReadyToHoldNewTableFiles(outputAnalysisDir)) {
        return false;
      }

      // Get list of packages to exclude or include
      Set<String> includePackageSet = getPackageSetFromString(this.includePackages);
      // Stays null under analyzeAll, so no exclusion is applied or written.
      Set<String> excludePackageSet = null;

      if (!analyzeAll) {
        excludePackageSet = getPackageSetFromString(this.excludePackages);
        // -d appends to the default list, e.g. "com.acme" excludes every default prefix plus
        // com.acme.
        if (excludePackageSet == null && addExcludePackagesToDefaultPackages != null) {
          excludePackageSet = getPackageSetFromString(Constants.DEFAULT_EXCLUDE_PACKAGES + "," + addExcludePackagesToDefaultPackages);
        } else if (excludePackageSet == null && includePackageSet == null) {
          excludePackageSet = getPackageSetFromString(Constants.DEFAULT_EXCLUDE_PACKAGES);
        }
      }
    
      try {
        // Prepare input and output directories
        File archiveFile = new File(archiveFileName);
        File outputDir = new File(outputAnalysisDir);
        Analyzer analyzer = new Analyzer(archiveFile, outputDir);
        // Only "out", in any letter case, selects the out stream; the default "err" and any other
        // value give false.
        analyzer.setAgentOutputStream("out".equalsIgnoreCase(instrumentationTarget));

        // Build path to recommender config file
        String recommenderConfigPath = new File(outputDir, Constants.RECOMMENDER_CONFIG_FILE_NAME).getPath();
        // The archive path is stored so that a later call-graph generation can find the binary
        // again without the original command line.
        writeBinaryPath(archiveFile.getAbsolutePath(), recommenderConfigPath);

        // Use extra libraries to build callgraph if user provide any
        if (extraLibs != null && extraLibs.length > 0) {
          verifyIfPathsAreValid(extraLibs);
          analyzer.addExtraLibraries(extraLibs);
        }
        
        // Include and Exclude packages into config file
        writeIncludedPackages("", recommenderConfigPath);
        writeExcludedPackages("", recommenderConfigPath);

        // Enable utility classes capture
        if (utilityAlgorithm != null || (extraLibs != null && extraLibs.length > 0)) {
          verifyIfJavaVersionIsSupported();

          if (utilityAlgorithm == null) {
            // true selects the analyzer's default call-graph algorithm when only extra libraries
            // were given.
            analyzer.setCallGraphBuilder(true); // Setting the default algorithm
          } else {
            Optional<CallGraphBuilderType> o = CallGraphBuilderType.find(utilityAlgorithm);
            // An unknown algorithm name aborts the analysis here, whereas
            // generateCallGraphFromRecommender falls back to the default.
            if (!o.isPresent()) {
              throw new CLIExecutionException(MessageFormatter.formatMessage("analyze_invalid_utility_algorithm"));
            }
            analyzer.setCallGraphBuilder(o.get());
          }
          analyzer.setAllowAnyLegalClasses(true);
        }
        
        // With -l no restriction is set and the config keeps the empty package values written
        // above.
        if(analyzeAll){
          CustomPrintHelper.printlnMessage("INFO", MessageFormatter.formatMessage("analyze_package_list_all"));
        }else{
          if (includePackageSet != null) {
            analyzer.setPackageRestrictions(includePackageSet, true);
            // The written list is rebuilt from the set, so duplicates are dropped and the order
            // may differ from the input.
            String includePackages = getPackageStringFromSet(includePackageSet);
            CustomPrintHelper.printlnMessage("INFO", MessageFormatter.formatMessage("analyze_package_list_included", includePackages));
            writeIncludedPackages(includePackages, recommenderConfigPath);
          }

          if (excludePackageSet != null) {
            analyzer.setPackageRestrictions(excludePackageSet, false);
            String excludePackages = getPackageStringFromSet(excludePackageSet);
            CustomPrintHelper.printlnMessage("INFO", MessageFormatter.formatMessage("analyze_package_list_excluded", excludePackages));
            writeExcludedPackages(excludePackages, recommenderConfigPath);
          }
        }

        analyzer.run();
        CustomPrintHelper.printCompletedWithStars();
        resp = true;          
      } catch (Exception e) {
        // Any failure, including an invalid algorithm or an unreadable extra lib, is reported here
        // and leaves resp false.
        CustomLogger.printLogSevereAndQuit(logger, e.getMessage());
      }
    }
    return resp;
  }

  /**
   * Generate the callgraph files in the tables folder, using the settings saved by the analyze command.
   * 
   * @param recommenderDir Recommender output path
   * @return boolean that represents if it was possible to generate the callgraph file.
   */

  public boolean generateCallGraphFromRecommender(String recommenderDir, String utilityAlgorithm, File[] extraLibs) {
    boolean resp = false;

    // Computed outside the try so the failure message can name the folder to delete.
    String mono2microOutputDirPath = new File(recommenderDir, Constants.MONO2MICRO_AIPL_OUTPUT_FOLDER).getPath();

    try {
      // The tables folder name comes from config.ini's TableDir when that file exists, otherwise
      // "tables".
      String tableFilesPath = new File(recommenderDir, getTablesDirName(recommenderDir)).getPath();
      String callGraphFilePath = new File(tableFilesPath, Constants.CALLGRAPH_FILE_NAME).getPath();
      String callGraphMethodsFilePath = new File(tableFilesPath, Constants.CALLGRAPH_METHODS_FILE_NAME).getPath();
      String finalGraphDirPath = new File(recommenderDir, Constants.FINALGRAPH_DIRECTORY).getPath();
      String recommenderConfigPath = new File(tableFilesPath, Constants.RECOMMENDER_CONFIG_FILE_NAME).getPath();
  
      // An existing pair of call-graph files returns true at once, before the Java version or
      // config file are checked.
      if(exists(callGraphFilePath) && exists(callGraphMethodsFilePath)){
        CustomPrintHelper.printlnMessage("INFO",  MessageFormatter.formatMessage("recommend_callGraph_already_exists", Constants.CALLGRAPH_FILE_NAME,
          Constants.CALLGRAPH_METHODS_FILE_NAME, tableFilesPath));

        return true;
      }

      verifyIfJavaVersionIsSupported();

      // Check if recommenderConfig can be read
      if(!canReadFile(recommenderConfigPath)){
        throw new Exception(MessageFormatter.formatMessage("recommend_cannot_read_recommenderConfig_file", recommenderConfigPath)); 
      }

      // Check if tables folder can be written
      if(!canWriteOnFolder(tableFilesPath)){
        throw new Exception(MessageFormatter.formatMessage("recommend_cannot_write_on_tables_folder", tableFilesPath));
      }

      // Read config file for binaryArchive, includePackages, and excludePackages used on analyze command.
      String binaryArchive = readBinaryPath(recommenderConfigPath);
      String includePackages = readIncludedPackages(recommenderConfigPath);
      String excludePackages = readExcludedPackages(recommenderConfigPath);
  
      // Check if binary can be read
      if(!fileExists(binaryArchive) || !canReadFile(binaryArchive)){
        throw new Exception(MessageFormatter.formatMessage("recommend_cannot_read_binaryArchive_in_recommenderConfig_file", binaryArchive, recommenderConfigPath));
      }
      
      // Both keys must be present. The analyze command always writes them, possibly empty, so a
      // config missing either one gives a warning and false.
      if(includePackages != null && excludePackages != null){
        File archiveFile = new File(binaryArchive);
        File outputDir = new File(tableFilesPath);

        Analyzer analyzer = new Analyzer(archiveFile, outputDir, TableBuilderConfiguration.NONE);

        // Use extra libraries to build callgraph if user provide any
        if (extraLibs != null && extraLibs.length > 0) {
          verifyIfPathsAreValid(extraLibs);
          analyzer.addExtraLibraries(extraLibs);
        }
        
        // Empty stored values give null sets, which means no restriction in that direction.
        Set<String> includePackageSet = getPackageSetFromString(includePackages);
        Set<String> excludePackageSet = getPackageSetFromString(excludePackages);

        if (includePackageSet != null) {
          analyzer.setPackageRestrictions(includePackageSet, true);
          CustomPrintHelper.printlnMessage("INFO", MessageFormatter.formatMessage("analyze_package_list_included", includePackages));
        }

        if (excludePackageSet != null) {
          analyzer.setPackageRestrictions(excludePackageSet, false);
          CustomPrintHelper.printlnMessage("INFO", MessageFormatter.formatMessage("analyze_package_list_excluded", excludePackages));
        }

        // A name that find does not match falls back to the default builder instead of failing.
        Optional<CallGraphBuilderType> o = CallGraphBuilderType.find(utilityAlgorithm);
        if (o.isPresent())
          analyzer.setCallGraphBuilder(o.get());
        else
          analyzer.setCallGraphBuilder(true);
        analyzer.setAllowAnyLegalClasses(true);

        analyzer.run();
        resp = true;
      }else{
        CustomPrintHelper.printlnMessage("WARNING", MessageFormatter.formatMessage("recommend_failure_callgraph_generation"));
      }
    } catch (Exception e) {
      CustomPrintHelper.printlnMessage("WARNING", MessageFormatter.formatMessage("recommend_failure_callgraph_generation_verbose_mode", Constants.CALLGRAPH_FILE_NAME,
        e.getMessage()));

      CustomPrintHelper.printlnMessage("WARNING", MessageFormatter.formatMessage("recommend_advice_to_delete_mono2micro_output_folder", mono2microOutputDirPath));
    }

    return resp;
  }

  /**
   * Check if tables folder has recommender-config. 
   * File that will be used to build callgraph method file based on user utility discovery settings.
   * 
   * @param recommenderDir Recommender output path
   * @return boolean that represents if recommender-config exist or not.
   */

  public boolean hasRecommenderConfigOnTablesFolder(String recommenderDir) {
    String tableFilesPath = new File(recommenderDir, getTablesDirName(recommenderDir)).getPath();
    String recommenderConfigPath = new File(tableFilesPath, Constants.RECOMMENDER_CONFIG_FILE_NAME).getPath();

    if(!fileExists(recommenderConfigPath)){
      CustomPrintHelper.printlnMessage("WARNING", MessageFormatter.formatMessage("recommend_generic_skip_utility_discovery", recommenderConfigPath));

      return false;
    }
    return true;
  }

  /**
   * Check if java version is supported. Java version supported are Java 8 or Java 11.
   * 
   * @throws Exception java version is not supported.
   */

  private void verifyIfJavaVersionIsSupported() throws Exception{
    Integer javaVersion = getJavaVersion();

    // A null version counts as unsupported; only 8 and 11 pass, e.g. 17 is rejected.
    if(javaVersion == null || !(javaVersion == 8 || javaVersion == 11)){
      throw new Exception(MessageFormatter.formatMessage("analyze_java_version_not_supported"));
    }
  }

  /**
   * Used to write the package set as string.
   * 
   * @param packages the set of package names
   * @return String with packages separated by comma.
   */  

  private String getPackageStringFromSet(Set<String> packages) {
    StringBuilder stringBuildList = new StringBuilder();
    String resp = "";
    
    // Callers pass only sets from getPackageSetFromString, which always hold at least one element,
    // so the last character exists. For example, {a, b} gives "a,b", with the order taken from the
    // set.
    for(String s : packages){
      stringBuildList.append(s + ",");
    }

    char lastChar = stringBuildList.charAt(stringBuildList.length()-1);

    if(',' ==  lastChar){
      resp = stringBuildList.substring(0, stringBuildList.length() - 1);
    }
    
    return resp;
  }

  /**
   * Used to split a package list string into a set.
   * 
   * @param packages text containing the packages separated by comma
   * @return set of packages, or null if no packages are given.
   */  
  private Set<String> getPackageSetFromString(String packages) {
    // Null or blank input returns null, meaning no restriction. Items are trimmed and
    // deduplicated, e.g. " a, b ,a" gives {a, b}.
    if (packages != null && !packages.trim().isEmpty()) {
      String[] packageList = packages.split(",");
      if (packageList.length > 0) {
        Set<String> packageSet = new HashSet<String>();
        for (String item : packageList) {
          packageSet.add(item.trim());
        }
        return packageSet;
      }
    }
    return null;
  }
  
  /**
   * Create the default path for the analysis of the binary archive.
   * 
   * @param archiveFile path of the archive file
   * @return path to the output directory
   */  
  private String createOutputStringPath(String archiveFile) {
    String outputDir = new File(System.getProperty("user.dir")).getAbsolutePath();
    int lastIndex = outputDir.length()-1;

    // A working directory ending in "/." loses both the separator and the dot, e.g. "/work/."
    // becomes "/work".
    if('.' == outputDir.charAt(lastIndex)){
      outputDir = outputDir.substring(0, lastIndex-1);
    }

    File file = new File(archiveFile);
    String fileName = file.getName();

    int dotIndex = fileName.lastIndexOf('.');
    // A dot at index 0 keeps the whole name, so ".app" stays ".app" while "app.ear" becomes "app".
    if (dotIndex > 0) {
      fileName = fileName.substring(0, dotIndex);
    }

    outputDir = outputDir + File.separator + fileName + Constants.MONO2MICRO_SUFFIX;
    File output = new File(outputDir);
    // The directory is created here, before the path checks in executeAnalyzer run; the mkdirs
    // result is not checked.
    output.mkdirs();
    return outputDir;
  }

  /**
   * Get table folder name. Default tables are named "tables".
   * 
   * @param recommenderDir recommender output path
   * @return name of the tables folder.
   */

  private String getTablesDirName(String recommenderDir){
    String tablesDirName = "tables";

    if (exists(new File(recommenderDir, "config.ini").getPath())){
      tablesDirName = readFromConfigFile( new File(recommenderDir, "config.ini").getPath(), "TableDir");
    }

    return tablesDirName;
  }

  /**
   * Used to save the binary archive path on the config file.
   * 
   * @param archiveBinaryPath binary archive path provided by analyze command
   * @param recommenderConfigPath path to the config file
   */  
  private void writeBinaryPath(String archiveBinaryPath, String recommenderConfigPath){
    writeInConfigFile(recommenderConfigPath, "archive-binary-path", archiveBinaryPath);
  }

  /**
   * Used to return the binary archive path provided by analyze command.
   * 
   * @param recommenderConfigPath path to the config file
   * @return the path of the binary archive file.
   */ 
  private String readBinaryPath(String recommenderConfigPath){
    return readFromConfigFile(recommenderConfigPath, "archive-binary-path");
  }

  /**
   * Used to save the included packages on the config file.
   * 
   * @param includePackages packages list provided by analyze command used to include packages in callgraph files
   * @param recommenderConfigPath path to the config file
   */
  private void writeIncludedPackages(String includePackages, String recommenderConfigPath){
    writeInConfigFile(recommenderConfigPath, "included-packages", includePackages);
  }

  /**
   * Used to return the included packages.
   * 
   * @param recommenderConfigPath path to the config file
   * @return the included packages separated by comma.
   */ 
  private String readIncludedPackages(String recommenderConfigPath){
    return readFromConfigFile(recommenderConfigPath, "included-packages");
  }

  /**
   * Used to save the excluded packages on the config file.
   * 
   * @param excludePackages packages list provided by analyze command used to exclude packages in callgraph files
   * @param recommenderConfigPath path to the config file
   */
  private void writeExcludedPackages(String excludePackages, String recommenderConfigPath){
    writeInConfigFile(recommenderConfigPath, "excluded-packages", excludePackages);
  }

  /**
   * Used to return the excluded packages.
   * 
   * @param recommenderConfigPath path to the config file
   * @return the excluded packages separated by comma.
   */ 
  private String readExcludedPackages(String recommenderConfigPath){
    return readFromConfigFile(recommenderConfigPath, "excluded-packages");
  }

  /**
   * Used to write a value into the config file using keys
   * 
   * @param recommenderConfigPath path to the config file
   * @param keyName key to write
   * @param keyValue value to write
   */ 
  private void writeInConfigFile(String recommenderConfigPath, String keyName, String keyValue) {
    try {
      ConfigProcessor.genericPropertiesWriter(recommenderConfigPath, keyName, keyValue);
    } catch (ConfigurationException | IOException e) {
      // Write errors are routed to printLogSevereAndQuit instead of being returned to the caller.
      CustomLogger.printLogSevereAndQuit(logger, e.getMessage());
    }
  }

  /**
   * Used to read value from a config file using keys
   * 
   * @param recommenderConfigPath path to the config file
   * @param keyName key that will be used to return the value
   * @return the value of the key.
   */ 
  private String readFromConfigFile(String recommenderConfigPath, String keyName) {
    String value = null;
    try {
    value = ConfigProcessor.genericPropertiesReader(recommenderConfigPath, keyName);
    } catch (IOException e) {
      // value stays null when the read throws.
      CustomLogger.printLogSevereAndQuit(logger, e.getMessage());
    }
    
    return value;
  }

  /**
   * Used to check if extra lib paths are valid or not.
   * 
   * @param files list of extra lib provided
   * @throws Exception if paths are not valid
   */
  private void verifyIfPathsAreValid(File[] files) throws Exception {
    // The first entry that does not exist or cannot be read aborts with its absolute path;
    // directories are accepted.
    for (File file : files) {
      if(!file.exists() || !file.canRead()){
        throw new Exception(MessageFormatter.formatMessage("recommend_cannot_read_extra_lib_path", file.getAbsolutePath()));
      }
    }
  } 
}
