/*
 * Implements the picocli "install" subcommand, which either shows one chosen license text or runs
 * the installation flow. run repairs the configuration and checks the CLI install date.
 * validateInstallOptions then rejects unsupported arguments and fills the empty option fields
 * (repo, engine, licenseType, licenseView) from the config file or from defaults. installImages
 * and its helpers read those fields, so validation has to run first. installImages settles license
 * acceptance, either by prompting or from the -l value, and writes the engine, license and
 * repository settings through ConfigProcessor. It then either pulls the four images with the
 * container engine or, with --airgap, only prints the pull, save and load commands.
 */
package com.ibm.mono2micro.cli.subcommands;

import com.ibm.mono2micro.cli.util.CLIExecutionException;
import com.ibm.mono2micro.cli.util.ConfigProcessor;
import com.ibm.mono2micro.cli.util.Constants;
import com.ibm.mono2micro.cli.util.CustomLogger;
import com.ibm.mono2micro.cli.util.CustomPrintHelper;
import com.ibm.mono2micro.cli.util.FilePathHelper;
import com.ibm.mono2micro.cli.util.MessageFormatter;
import com.ibm.mono2micro.cli.util.RunExternalCommand;

import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.Scanner;
import java.util.logging.Level;

import org.apache.commons.configuration.ConfigurationException;

import picocli.CommandLine;

/**
 * User executes the "install" subcommand to install suitable container images into the user machine.
 * From this subcommand, user can also choose to view Mono2Micro's license and configure installation
 * option to be airgapped.
 * 
 * Executing of install command also requires usage of the RunExternalCommand utility program.
 * 
 * @see RunExternalCommand
 *
 */

@CommandLine.Command(name = "install",
        helpCommand = true,
        resourceBundle = "com.ibm.mono2micro.cli.install.messages_install",
        customSynopsis = "mono2micro install [options]\nOptions:")

public class InstallAsClass extends AbstractSubCommand {
	/**
	 * Picocli calls this setter when -z is given, and the array lets the flag repeat. Any use
	 * raises the CustomLogger level to FINEST, and the passed values are ignored.
	 */
	@CommandLine.Option(names = { "-z", "--verbose" }, descriptionKey = "main_verbose_option")
	public void setVerbose(boolean[] verbose) {
	    CustomLogger.setLoggingLevel(Level.FINEST);
	  }
	
	@CommandLine.Option(names = {"-h", "--help"}, usageHelp = true, descriptionKey = "main_help_option")
	boolean usageHelpRequested = false;
	
	@CommandLine.Option(names = "--user", hidden = true, descriptionKey = "main_user_option")
	String userId; // to hold argument to be passed into Container
	
	/**
	 * validateInstallOptions replaces an empty engine with the configured container type or,
	 * failing that, "podman", so later steps see a non-empty string.
	 */
	@CommandLine.Option(names = {"-c", "--container-engine"}, arity = "1", paramLabel="<docker|podman>", descriptionKey = "install_option_container_engine" )
	private String engine;
	
	/**
	 * "default" in any case removes the stored user repository. Any other value gets a trailing
	 * slash in validateInstallOptions and is saved by installImages. When the option is absent,
	 * the stored repository is reused.
	 */
	@CommandLine.Option(names = {"-r", "--repo"}, paramLabel="<string>", descriptionKey = "install_option_repo")
	private String repo;
	
	/**
	 * When non-empty, run only displays that license and skips installation entirely.
	 */
	@CommandLine.Option(names = {"-v", "--license-view"}, paramLabel="<1|2|3|4|5|6>", descriptionKey = "install_option_view_license")
	private String licenseView;
	
	/**
	 * Switches the final step from pulling images to printing manual pull, save and load
	 * instructions.
	 */
	@CommandLine.Option(names = {"-a", "--airgap"}, descriptionKey = "install_option_airgap")
	private boolean airgap;
	
	/**
	 * License number accepted without the menu prompt. It is normalised to "" when absent, so
	 * installImages can call trim on it.
	 */
	@CommandLine.Option(names = {"-l", "--license"}, paramLabel="<1|2|3|4|5|6>", descriptionKey = "install_option_accept_license")
	private String licenseType;
	
	/**
	 * Injected by picocli; validateInstallOptions reads the raw command-line tokens through it.
	 */
	@CommandLine.Spec CommandLine.Model.CommandSpec spec;

	/**
	 * Main method to perform the installation of Mono2Micro container images and all the related features and output
	 * to be displayed to the user. By default, if no options are included in the install command, this method will 
	 * check for user's acceptance of licenses and install of container images based on Podman as container engine
	 *
	 * @param engine argument passed into installImages(). Container engine to specify the installation of images 
	 * based on which engine.
	 * 
	 * @param _licenseType argument passed into installImages(). Data type defined what type of license user has
	 * to agree for the purpose of Mono2Micro installation.
	 */
	
	public void installImages(String engine, String _licenseType) throws CLIExecutionException, IOException, ConfigurationException, InterruptedException {
	    String licenseMapVar = "";
	    String licenseChoice = "";
	    Properties props = new Properties();
	    // One scanner over standard input serves both the license menu and the accept prompt. It
	    // is closed before each explicit exit and at the end of the method.
	    Scanner in = new Scanner(System.in);
	    
	    //check for license
	    try (FileReader versionFile = new FileReader(FilePathHelper.getVersionFilePath())) {
	      props.load(versionFile);
	    }
	    
	    // If the license is not yet accepted, the user must view a license and answer "1" before
	    // anything is installed. If it is already accepted, the stored license type and engine
	    // fill any empty values and the acceptance is written again.
	    if (!ConfigProcessor.readAcceptLicense()) {
	  //accept_license is false
		//license type already included in install command
	        if (_licenseType != null && !_licenseType.trim().isEmpty()) {
	          licenseChoice = _licenseType.trim();
	        }
	        //Prompt user to choose license type
	        else {
	            CustomPrintHelper.printlnMessage("INFO", MessageFormatter.formatMessage("install_not_accepted_license"));
	            CustomPrintHelper.printlnMessage("EMPTY", "1. " + MessageFormatter.formatMessage("install_accept_license_choice_1"));
	            CustomPrintHelper.printlnMessage("EMPTY", "2. " + MessageFormatter.formatMessage("install_accept_license_choice_2"));
	            CustomPrintHelper.printlnMessage("EMPTY", "3. " + MessageFormatter.formatMessage("install_accept_license_choice_3"));
	            CustomPrintHelper.printlnMessage("EMPTY", "4. " + MessageFormatter.formatMessage("install_accept_license_choice_4"));
	            CustomPrintHelper.printlnMessage("EMPTY", "5. " + MessageFormatter.formatMessage("install_accept_license_choice_5"));
	            CustomPrintHelper.printlnMessage("EMPTY", "6. " + MessageFormatter.formatMessage("install_accept_license_choice_6"));
	            CustomPrintHelper.printMessage("EMPTY", MessageFormatter.formatMessage("install_accept_license_choice_number"));
	            licenseChoice = in.next();
	            // Only the exact tokens "1" to "6" pass. Anything else, such as "7" or "yes",
	            // prints an error and exits with status 1 before any config write.
	            if(!("2").equals(licenseChoice) && !("1").equals(licenseChoice) && !("3").equals(licenseChoice) && !("4").equals(licenseChoice) && !("5").equals(licenseChoice) && !("6").equals(licenseChoice)){
	              CustomPrintHelper.printlnMessage("ERROR", MessageFormatter.formatMessage("install_need_to_accept_license"));
	              in.close();
	              System.exit(1);
	            }
	        }
	        // A -l value missing from the map yields null here. The info lines are then skipped,
	        // but viewLicense is still called with the raw choice.
	        licenseMapVar = Constants.lICENSE_STRING_MAP.get(licenseChoice);
	            if (licenseMapVar != null) {
	                CustomPrintHelper.printlnMessage("INFO", MessageFormatter.formatMessage("install_show_license", licenseMapVar));
	            }
	            System.out.println();
	            ConfigProcessor.viewLicense(licenseChoice);
	            System.out.println();
	            if (licenseMapVar != null) {
	                CustomPrintHelper.printlnMessage("INFO", MessageFormatter.formatMessage("ConfigProcessor_info_license_view_complete", licenseMapVar));
	            }
	            _licenseType = licenseChoice;
	            //Do you accept the terms?
	            System.out.println();
	            CustomPrintHelper.printMessage("INFO", MessageFormatter.formatMessage("install_info_license_choice_y_n"));
	            String acceptlicense = in.next();
	            System.out.println();
	            // Only the answer "1" counts as acceptance, which records the chosen type with
	            // accepted=true and then writes the license key number. Any other answer exits
	            // with status 1.
	            if ("1".equals(acceptlicense.trim())) {
	                ConfigProcessor.writeLicenseConfigFile(_licenseType, true);
	                ConfigProcessor.isWriteLicenseKeyNumberComplete(_licenseType);
	            } else { 
	                CustomPrintHelper.printlnMessage("ERROR", MessageFormatter.formatMessage("install_info_need_to_specify_license_choice"));
	                in.close();
	                System.exit(1);
	            }
	        }
	    else {
	    //accept_license is true
	    //license type not specified, then read from config file
	      if(_licenseType.trim().isEmpty())
	        _licenseType = ConfigProcessor.readLicenseType();
	      //engine value is empty
	      if(engine.trim().isEmpty()) 
	        engine = ConfigProcessor.readContainerType();
	      
	      //write results
	      licenseMapVar = Constants.lICENSE_STRING_MAP.get(_licenseType);
	      // _licenseType and engine were trimmed above without a null check. When called from run
	      // they are non-null, because validateInstallOptions replaced null with "" or a default.
	      CustomPrintHelper.printlnMessage("INFO", MessageFormatter.formatMessage("install_accepted_license", licenseMapVar));
	      System.out.println();
	      ConfigProcessor.writeLicenseConfigFile(_licenseType, true);
	      // A failed key-number write closes the scanner and ends the process through
	      // CustomLogger.
	      if(!ConfigProcessor.isWriteLicenseKeyNumberComplete(_licenseType)){
	        in.close();
	        CustomLogger.printDefaultErrorMessageAndQuit();
	      }
	    }        
	    // Whichever license branch ran, the engine is written to config before the repository and
	    // image steps.
	    ConfigProcessor.writeConfigFile(engine);
	    if(repo != null && !repo.trim().isEmpty()){
	      logger.finest("-r value used is: " + repo);
	      // A "default" value clears the stored user repository rather than saving a repository by
	      // that name. For the same reason, validateInstallOptions leaves this value without a
	      // trailing slash.
	      if("default".equalsIgnoreCase(repo)) {
	          logger.finest("Removing value of -r from config file: user_repo");
	          CustomPrintHelper.printlnMessage("INFO", MessageFormatter.formatMessage("install_info_remove_user_repo"));
	          ConfigProcessor.removeConfigFileEntry(Constants.USER_REPO_DELETE_TAG);
	      } else {
	          logger.finest("Writing to config file: " + repo);
	          ConfigProcessor.writeUserRepo(repo);
	        }
	    }
	    if(airgap){
	      performAirgapOption(engine, _licenseType);
	    }
	    else{
	      // runExternal returns false when the engine check fails. In that case no completion
	      // message is printed and the method just closes the scanner.
	      if(runExternal(_licenseType)){
	        // The license type is read back from config, so the message reflects what was just
	        // written.
	        licenseMapVar = Constants.lICENSE_STRING_MAP.get(ConfigProcessor.readLicenseType());
	        if (licenseMapVar != null) {
	          CustomPrintHelper.printlnMessage("INFO", MessageFormatter.formatMessage("install_info_license_message", licenseMapVar));
	        }
	        String containerType = ConfigProcessor.readContainerType();
	        CustomPrintHelper.printlnMessage("INFO", MessageFormatter.formatMessage("install_info_container_engine", Constants.getEngineName(containerType)));
	        CustomPrintHelper.printlnMessage("INFO", MessageFormatter.formatMessage("install_info_installation_complete"));
	        CustomPrintHelper.printStars();
	        CustomPrintHelper.printlnMessage("INFO", MessageFormatter.formatMessage("install_next_step"));
	      }
	    }
	    in.close();
	  }
		
	  /**
	   * Method to check the container engine and, if it is usable, pull each Mono2Micro image from the
	   * configured image location with its version tag.
	   * 
	   * @param _licenseType argument passed into runExternal(). Data type defined what type of license user has to agree for the
	   * purpose of Mono2Micro installation.
	   * 
	   * @return true if the engine check passed and the images were pulled, false otherwise.
	   */
	  public boolean runExternal(String _licenseType) throws CLIExecutionException, InterruptedException, IOException {
	    if(isEngineOk())
	    {
	      String imageLocation = ConfigProcessor.getImageLocation();
	      CustomPrintHelper.printlnMessage("INFO", MessageFormatter.formatMessage("install_info_install_running_image_registry", imageLocation));
	      System.out.println();
	      // Each reference is image location + repository name + ":" + version tag; for example,
	      // location "L/", repository "R" and tag "T" give "L/R:T". All four pulls use the engine
	      // field set during validation.
	      RunExternalCommand.runImagePull(_licenseType, imageLocation + Constants.UI_REPO+":"+RunExternalCommand.readImageVersionTag(Constants.UI_REPO), engine);
	      System.out.println();
	      RunExternalCommand.runImagePull(_licenseType, imageLocation + Constants.BLUEJAY_REPO+":"+RunExternalCommand.readImageVersionTag(Constants.BLUEJAY_REPO), engine);
	      System.out.println();
	      RunExternalCommand.runImagePull(_licenseType, imageLocation + Constants.CARDINAL_REPO+":"+RunExternalCommand.readImageVersionTag(Constants.CARDINAL_REPO), engine);
	      System.out.println();
	      RunExternalCommand.runImagePull(_licenseType, imageLocation + Constants.AIPL_REPO+":"+RunExternalCommand.readImageVersionTag(Constants.AIPL_REPO), engine);
	      System.out.println();
	      return true;
	    }
	    else return false;
	  }
	  
	  /**
	   * Checks the raw arguments against the allowed option lists and fills empty option fields.
	   * The ParameterException it throws is unchecked, so it propagates out of run instead of
	   * reaching run's catch block.
	   */
	  private void validateInstallOptions() throws CommandLine.ParameterException {
	    ArrayList<String> installOptionConstant = new ArrayList<String>(Arrays.asList(Constants.INSTALL_OPTION_LIST));
	    ArrayList<String> licenseViewOptionConstant = new ArrayList<String>(Arrays.asList(Constants.LICENSEVIEW_OPTION_LIST));
	    ArrayList<String> argListArrayList = new ArrayList<String>(spec.commandLine().getParseResult().originalArgs());
	    // Tokens are lower-cased, and the repository entries added below are lower-cased the same
	    // way, so those comparisons ignore case.
	    argListArrayList.replaceAll(String::toLowerCase);
	    //Validation for original arg list
	    if(spec.commandLine().getParseResult().originalArgs() != null && !spec.commandLine().getParseResult().originalArgs().toString().isEmpty()){
	      // -v cannot be combined with other options. If any token is a -v or --license-view form
	      // and not every token belongs to the license-view list, the command is rejected.
	      if((argListArrayList.stream().anyMatch(x -> x.equalsIgnoreCase("-v")) || argListArrayList.stream().anyMatch(x -> x.equalsIgnoreCase("--license-view")) || 
	          argListArrayList.stream().anyMatch(x -> x.equalsIgnoreCase("-v=1")) || argListArrayList.stream().anyMatch(x -> x.equalsIgnoreCase("-v=2")) || 
	          argListArrayList.stream().anyMatch(x -> x.equalsIgnoreCase("-v=3")) || argListArrayList.stream().anyMatch(x -> x.equalsIgnoreCase("-v=4")) ||
	          argListArrayList.stream().anyMatch(x -> x.equalsIgnoreCase("-v=5")) || argListArrayList.stream().anyMatch(x -> x.equalsIgnoreCase("-v=6")) ||
	          argListArrayList.stream().anyMatch(x -> x.equalsIgnoreCase("--license-view=1")) || argListArrayList.stream().anyMatch(x -> x.equalsIgnoreCase("--license-view=2")) ||
	          argListArrayList.stream().anyMatch(x -> x.equalsIgnoreCase("--license-view=3")) || argListArrayList.stream().anyMatch(x -> x.equalsIgnoreCase("--license-view=4")) ||
	          argListArrayList.stream().anyMatch(x -> x.equalsIgnoreCase("--license-view=5")) || argListArrayList.stream().anyMatch(x -> x.equalsIgnoreCase("--license-view=6"))) &&
	          (!licenseViewOptionConstant.containsAll(argListArrayList))){
	        throw new CommandLine.ParameterException(spec.commandLine(), MessageFormatter.formatMessage("install_error_install_option_l_and_v_not_together"));
	      }
	    }
	    
	    //Deal with empty licenseView
	    if(licenseView == null || licenseView.trim().isEmpty()) licenseView = "";
	      
	    //Deal with repo
	    if(repo != null && !repo.isEmpty()){
	      // A repository value can be any text, so it is added to the allowed list in whatever
	      // form it appeared: as a separate token after -r or --repo, or joined as --repo=value or
	      // -r=value. For example, "-r Repo/Images" adds "repo/images".
	      if(argListArrayList.stream().anyMatch(x -> x.equalsIgnoreCase("-r")) || argListArrayList.stream().anyMatch(x -> x.equalsIgnoreCase("--repo"))){ 
	          installOptionConstant.add(repo.toLowerCase());
	      }
	      if(argListArrayList.stream().anyMatch(x -> x.equalsIgnoreCase("--repo="+repo))){ 
	          installOptionConstant.add(("--repo="+ repo).toLowerCase());
	      }
	      if(argListArrayList.stream().anyMatch(x -> x.equalsIgnoreCase("-r="+repo))){ 
	          installOptionConstant.add(("-r="+ repo).toLowerCase());
	      }
	    }
	    // Every token must now be in the allowed list, so an unknown option or a stray value
	    // rejects the command.
	    if(!installOptionConstant.containsAll(argListArrayList)){
	      throw new CommandLine.ParameterException(spec.commandLine(), MessageFormatter.formatMessage("install_error_install_option_not_supported"));
	    }
	    //Deal with empty repo
	    if(repo == null || repo.isEmpty()){
	      // With no -r given, the stored user repository is reused, and installImages then writes
	      // that same value back.
	      String userRepo = ConfigProcessor.readUserRepo();
	      if(userRepo != null && !userRepo.isEmpty()){
	        repo = userRepo;
	      }
	    }
	    
	    //Deal with empty engine
	    if(engine == null || engine.trim().isEmpty()) {
	      String containerEngine = ConfigProcessor.readContainerType();
	                if(containerEngine != null && !containerEngine.isEmpty()){
	                  engine = containerEngine;
	                  logger.finest(MessageFormatter.formatMessage("install_info_container_engine", Constants.getEngineName(engine)));
	                } else {
	                  CustomPrintHelper.printlnMessage("INFO", MessageFormatter.formatMessage("install_info_default_container_engine"));
	                  // With no engine on the command line or in config, the engine falls back to
	                  // podman and an info message says so.
	                  engine = "podman";
	                }
	    }
	    
	    //Deal with empty licenseType
	    if(licenseType == null || licenseType.trim().isEmpty()) licenseType="";
	    
	    //check repo to add / to the end of the string
	    if(repo != null && !repo.isEmpty() && !"default".equalsIgnoreCase(repo)){
	      // The slash is appended after the whitelist check, so the check saw the value as typed.
	      // "Repo/Images" becomes "Repo/Images/", while "Repo/Images/" is left unchanged.
	      // "default" is skipped so installImages can still recognise it.
	      char last_char_repo = repo.charAt(repo.length()-1);
	      if(Character.compare('/', last_char_repo)!=0) {
	        repo+='/';
	      }
	    }
	  }
	  
	  /**
	   * Runs the config repair when the config file exists, or when only the license file exists.
	   */
	  private void fixConfigFile() throws IOException, ConfigurationException{
	    if(ConfigProcessor.checkIfConfigFileExists()){
	      ConfigProcessor.checkFixConfigFile();
	    }
	    if(ConfigProcessor.checkIfLicenseFileExists() && !ConfigProcessor.checkIfConfigFileExists()){
	      logger.finest("License file exists and configuration file does not exist");
	      ConfigProcessor.checkFixConfigFile();
	    }
	  }
	  
	  /**
	   * Runs nothing and only prints commands for moving the images by file: pull all four images,
	   * save them into one archive with a placeholder file name, then load that archive. The
	   * commands use the container type read from config, not the method parameters.
	   */
	  private void performAirgapOption(String engine, String licType) throws IOException, CLIExecutionException{
		String imageLocation = ConfigProcessor.getImageLocation();
	    String containerType= ConfigProcessor.readContainerType();
	    CustomPrintHelper.printStars();
	    CustomPrintHelper.printlnMessage("EMPTY", MessageFormatter.formatMessage("install_airgap_how_to"));
	    CustomPrintHelper.printStars();
	    CustomPrintHelper.printlnMessage("EMPTY", MessageFormatter.formatMessage("install_airgap_details_1", Constants.getEngineName(containerType)));
	    String uiRepo = imageLocation +Constants.UI_REPO+":"+RunExternalCommand.readImageVersionTag(Constants.UI_REPO);
	    String bluejayRepo = imageLocation +Constants.BLUEJAY_REPO+":"+RunExternalCommand.readImageVersionTag(Constants.BLUEJAY_REPO);
	    String cardinalRepo = imageLocation +Constants.CARDINAL_REPO+":"+RunExternalCommand.readImageVersionTag(Constants.CARDINAL_REPO);
	    String aiplRepo = imageLocation +Constants.AIPL_REPO+":"+RunExternalCommand.readImageVersionTag(Constants.AIPL_REPO);
	    System.out.println(containerType+" pull "+ uiRepo);
	    System.out.println(containerType+" pull "+ bluejayRepo);
	    System.out.println(containerType+" pull "+ cardinalRepo);
	    System.out.println(containerType+" pull "+ aiplRepo);
	    System.out.println();
	    CustomPrintHelper.printlnMessage("EMPTY", MessageFormatter.formatMessage("install_airgap_if_using", Constants.getEngineName(containerType), "2"));
	    // The quoted save command names every image in one call, so a single archive holds all
	    // four.
	    System.out.println("\"" + containerType +" save -m  "+ uiRepo
	        +" "+ bluejayRepo +" "+ cardinalRepo +" "+ aiplRepo + " -o " +"<"+MessageFormatter.formatMessage("install_airgap_file_name").trim()+ ">" + "\"");
	    System.out.println();
	    CustomPrintHelper.printlnMessage("EMPTY", MessageFormatter.formatMessage("install_airgap_load", containerType + " load -i "+"<"+MessageFormatter.formatMessage("install_airgap_file_name").trim()+ ">" + "\"", "3", "4"));
	  }
	  
	@Override
	public void run() {

		logger = CustomLogger.getLogger(InstallAsClass.class);

		
		try {
		  String licenseMapVar = "";
		  // Validation fills option fields from the config, so the config is repaired and checked
		  // before validation reads it.
		  fixConfigFile();
		  ConfigProcessor.checkCLIVersionInstallDate();
		  validateInstallOptions();  
		  // A license view request short-circuits the command, so nothing is written or installed.
		  if (licenseView != null && !licenseView.trim().isEmpty()) {
			  licenseMapVar = Constants.lICENSE_STRING_MAP.get(licenseView);
		      if (licenseMapVar != null) {
		       CustomPrintHelper.printlnMessage("INFO", MessageFormatter.formatMessage("install_show_license", licenseMapVar));
		      }
		        //check again option value
		      System.out.println();
		      CustomPrintHelper.printlnMessage("INFO", MessageFormatter.formatMessage("ConfigProcessor_info_show_license", licenseMapVar));
		      System.out.println();
		      // Only the values 1 to 6 are displayed. Any other value prints an error, and run
		      // then returns normally.
		      if(("1").equalsIgnoreCase(licenseView) || ("2").equalsIgnoreCase(licenseView) || ("5").equalsIgnoreCase(licenseView) || ("6").equalsIgnoreCase(licenseView)
		          || ("3").equalsIgnoreCase(licenseView) || ("4").equalsIgnoreCase(licenseView)) {
		       ConfigProcessor.viewLicense(licenseView);
		       System.out.println();
		       String licMapVar = Constants.lICENSE_STRING_MAP.get(licenseView);
		       if (licMapVar != null) {
		        CustomPrintHelper.printlnMessage("INFO", MessageFormatter.formatMessage("ConfigProcessor_info_license_view_complete", licMapVar));
		       }
		       System.out.println();
		           }
		      else {
		        CustomPrintHelper.printlnMessage("ERROR", MessageFormatter.formatMessage("install_option_wrong_view_license"));
		        System.out.println();            
		      }
		      }   
		    else {
		      installImages(engine, licenseType);
		    }
		} catch (ConfigurationException | IOException | CLIExecutionException | InterruptedException e) {
		      CustomPrintHelper.printlnMessage("ERROR", MessageFormatter.formatMessage("install_exception_install_option"));
		      CustomLogger.printLogSevereAndQuit(logger, e.getMessage());
		    }
		}

}
