/*
 * Holds the shared constants that the CLI commands read: image repository names and registry
 * prefixes, minimum engine versions, config and license file and folder names, option lists,
 * license-type codes and message-type tags. FilePathHelper joins the file and folder names into
 * full paths. Two static blocks fill lookup maps when the class loads: one maps license codes to
 * formatted license texts, and the other maps lowercase engine keys to the display names returned
 * by getEngineName. The first block calls MessageFormatter, so loading this class also depends on
 * that message lookup. The private constructor means only the static members are used.
 */
package com.ibm.mono2micro.cli.util;

import java.io.File;
import java.util.HashMap;

/**
 * This class is loaded with all the constants that are used across the CLI commands. 
 * 
 */
public final class Constants {
	
	// prevent this class from being instantiated
	private Constants() {
	}
	
	// The names of the different image repositories
	public static final String BLUEJAY_REPO = "mono2micro-bluejay";
	public static final String AIPL_REPO = "mono2micro-aipl";
	public static final String CARDINAL_REPO = "mono2micro-cardinal";
	public static final String UI_REPO = "mono2micro-ui";
	
	public static final String TRIAL_IMAGE_LOCATION = "icr.io/appcafe/";
	/**
	 * Both registry prefixes end in a separator slash, so a repository name from above can be
	 * appended directly to form an image path.
	 */
	public static final String GA_IMAGE_LOCATION = "icr.io/cp/mono2micro/";
	
	//Minimum tested version of docker and podman
	//Update these values if there is a minimum version change
	public static final String MIN_DOCKER_VERSION = "'18.03.0'";
	/**
	 * The single quotes are part of each string value, just as the format argument that
	 * isEngineVersionOK passes to the engine's version command is quoted.
	 */
	public static final String MIN_PODMAN_VERSION = "'1.0.0'";
	
	
	//Constants relating to the naming of folders/files 
	public static final String CONFIG_FILE_NAME = ".mono2micro_config";
	/**
	 * FilePathHelper places these two dot-prefixed names directly under user.home.
	 */
	public static final String LICENSE_CONFIG_FILE_NAME = ".mono2micro_license";
	public static final String CLI_FOLDER_PATH = "cli";

	/**
	 * getVersionFilePath joins the app.home property, CLI_FOLDER_PATH and this name, giving
	 * app.home/cli/version.properties.
	 */
	public static final String VERSION_FILE_PATH = "version.properties";
	public static final String LICENSE_PATH = "licenses";
	
	/**
	 * LICENSE_LANGUAGE is always the last path segment in FilePathHelper. The general license path
	 * puts it right under LICENSE_PATH, and the other license types insert one of the subfolders
	 * below first.
	 */
	public static final String LICENSE_LANGUAGE = "LA_en";
	public static final String TRIAL_LICENSE_PATH = "Mono2Micro_license";
	public static final String Z_V8_LICENSE_PATH = "z_OS_V8";
	public static final String Z_V9_LICENSE_PATH = "z_OS_V9";
	public static final String CP4A_PATH = "CP4A";
	public static final String CP4A_LE_PATH = "CP4A_LE";

	//Container name and name suffixes
	public static final String MONO2MICRO_SUFFIX = "-mono2micro";
	public static final String MONO2MICRO_CONTAINER_NAME = "m2mgui";

	//Port numbers for container use
	public static final String DEFAULT_PORT_NUMBER = "3000";
	
	//download link for the version properties file
	public static final String DOWNLOAD_URL = "https://public.dhe.ibm.com/ibmdl/export/pub/software/websphere/wasdev/mono2micro/version.properties"; 	

    // static list within help string options
    public static final String[] INSTALL_OPTION_LIST = { "install",
            "-c", "-c=docker", "-c=podman", "--container-engine",
            "-l", "-v", "--license",
            "-v=1",
            "-v=2",
            "-v=3",
            "-v=4",
            "-v=5",
            "-v=6",
            "--license-view", "-h", "--help", "docker", "podman",
            "1", "2", "3", "4", "5", "6", "-r", "--repo", "-z", "--verbose", "--user", 
            "-l=1", "-l=2", "-l=3", "-l=4", "-l=5", "-l=6", 
            "--license-view=1", "--license-view=2","--license-view=3","--license-view=4",
            "--license-view=5","--license-view=6", "--license=1", "--license=2","--license=3",
            "--license=4","--license=5", "--license=6", "--container-engine=docker", "--container-engine=podman",
            "-a", "--airgap"};

    // Error text when the default port 3000 is in use by another process
    public static final String ADDRESS_ALREADY_IN_USE = "address already in use";

    public static final String[] LICENSEVIEW_OPTION_LIST = { "install", "-v=1", "-v=2", "-v=3", "-v=4", "-v=5", "-v=6", "-v","1", "2","3", "4","5", "6", 
            "--license-view=1", "--license-view=2", "--license-view=3", "--license-view=4", "--license-view=5", "--license-view=6", "--license-view", "-z", "--verbose", "-a", "--airgap"};
    // static list for the recommend options
    public static final String[] RECOMMEND_OPTION_LIST = { "flow", "tag", "summary", "enrich", "recommend", "report", "partitions", };
    /**
     * Holds the same six choices as the LICENSE_TYPE_* codes below, but as integers rather than
     * strings.
     */
    public static final Integer[] LICENSE_CHOICE_LIST = { 1, 2, 3, 4, 5, 6};
    
    /**
     * License codes are the strings "1" to "6" and are the keys of lICENSE_STRING_MAP. Note the
     * order at the end: code "5" is z/OS V9 and code "6" is z/OS V8, the reverse of their path
     * constants above.
     */
    public static final String LICENSE_TYPE_TRIAL = "1";
    public static final String LICENSE_TYPE_WHSE = "2";
    public static final String LICENSE_TYPE_CP4A = "3";
    public static final String LICENSE_TYPE_CP4A_LE = "4";
    public static final String LICENSE_TYPE_Z9 = "5";
    public static final String LICENSE_TYPE_Z8 = "6";
    
    // update check freq 
    public static final int UPDATE_CHECK_FREQUENCY = 30;
    
    //Tag used when deleting user repo codes
    public static final String USER_REPO_DELETE_TAG = "user_repo";
    
    /**
     * The map is filled once in the static block below. runImagePull logs the license text only
     * when its code is found here, so an unknown code gives null and is skipped.
     */
    public static final HashMap<String, String> lICENSE_STRING_MAP;
    static {
        // Each license text is formatted once, when the class loads, and not again on each lookup.
        lICENSE_STRING_MAP = new HashMap<>();
        lICENSE_STRING_MAP.put(LICENSE_TYPE_TRIAL, MessageFormatter.formatMessage("install_accept_license_choice_1"));
        lICENSE_STRING_MAP.put(LICENSE_TYPE_WHSE, MessageFormatter.formatMessage("install_accept_license_choice_2"));
        lICENSE_STRING_MAP.put(LICENSE_TYPE_CP4A, MessageFormatter.formatMessage("install_accept_license_choice_3"));
        lICENSE_STRING_MAP.put(LICENSE_TYPE_CP4A_LE, MessageFormatter.formatMessage("install_accept_license_choice_4"));
        lICENSE_STRING_MAP.put(LICENSE_TYPE_Z9, MessageFormatter.formatMessage("install_accept_license_choice_5"));
        lICENSE_STRING_MAP.put(LICENSE_TYPE_Z8, MessageFormatter.formatMessage("install_accept_license_choice_6"));
    }
    
    // Data Types used for printing messages on the console
    public static final String INFO_MESSAGE_TYPE = "INFO";
    /**
     * printMessage in CustomPrintHelper sends ERROR messages to standard error and every other
     * type to standard output. getMessageStringBasedOnType returns the text unchanged for all four
     * types.
     */
    public static final String WARNING_MESSAGE_TYPE = "WARNING";
    public static final String ERROR_MESSAGE_TYPE = "ERROR";
    public static final String EMPTY_MESSAGE_TYPE = "EMPTY";
    
    // Container engines name 
    private static final HashMap<String, String> enginesName;
    static {
        // Keys are lowercase because getEngineName lowercases and trims its argument first.
        enginesName = new HashMap<>();
        enginesName.put("docker", "Docker");
        enginesName.put("podman", "Podman");        
    }
    public static String getEngineName(String engine) {
        // For example, " Docker " becomes "docker" and maps to "Docker". An unknown engine returns
        // null, and a null argument throws NullPointerException.
        return enginesName.get(engine.toLowerCase().trim());
    }
    
    // MESSAGES used in CLI application
    public static final String UNKNOWN_ENGINE = "Unknown container engine. Use Docker or Podman";
    /**
     * The trailing space is followed by " [processStatus:N]. " in runProcessBuilder, so the final
     * message contains two spaces before the bracket.
     */
    public static final String ERROR_WHEN_RUNNING_EXTERNAL_COMMAND = "An error occurred while running an external command with ";
    /**
     * These prefixes end in ": " because the caller appends a value, such as the engine display
     * name.
     */
    public static final String CONTAINER_ENGINE_USED_FOR_PULL = "Container engine being used inside pull: ";
    public static final String CONTAINER_REMOVED = "Container removed: ";
    
    // Directories and documentation links used in CLI application
    public static final String REFINE_USER_MODIFIED_DIRECTORY = File.separatorChar + "mono2micro" + File.separatorChar + "mono2micro-user-modified";
    /**
     * Both directory constants begin with the separator so they can be appended to a base
     * directory; on Unix this one is "/mono2micro".
     */
    public static final String MONO2MICRO_AIPL_OUTPUT_FOLDER = File.separatorChar + "mono2micro";
    public static final String ANALYZE_NEXT_STEPS_LINK = "https://www.ibm.com/docs/SS7H9Y/doc/m2m_dct_bininst.html";
    public static final String INSTRUMENT_NEXT_STEPS_LINK = "https://www.ibm.com/docs/SS7H9Y/doc/m2m_dct_jay.html";
    public static final String TRANSFORM_NEXT_STEPS_LINK = "https://www.ibm.com/docs/SS7H9Y/doc/m2m_gen_procedure.html";

    /**
     * A single comma-separated list of package prefixes with no spaces between entries.
     */
    public static final String DEFAULT_EXCLUDE_PACKAGES = "ch.qos,com.cognos,com.fasterxml,com.ibatis,com.ibm,com.informix,com.lowagie,com.mchange,com.meterware,com.microsoft,com.mysql,com.sun,com.sybase,freemarker,groovy,jakarta,java,javax,net,oracle,org,sqlj,sun,twitter4j,_ibmjsp,weblogic,kodo,com.solarmetric,com.bea";
    
    public static final String RECOMMENDER_CONFIG_FILE_NAME = "recommender-config.properties";
    public static final String CALLGRAPH_FILE_NAME = "callGraph.json";
    public static final String CALLGRAPH_METHODS_FILE_NAME = "callGraph-methods.json";
    public static final String FINALGRAPH_FILE_NAME = "final_graph.json";
    /**
     * On Unix this resolves to "/mono2micro/mono2micro-output/oriole". The leading separator lets
     * it be appended to a base directory, in the same way as the constants above.
     */
    public static final String FINALGRAPH_DIRECTORY = File.separatorChar + "mono2micro" + File.separatorChar + "mono2micro-output" + File.separatorChar + "oriole";
}
