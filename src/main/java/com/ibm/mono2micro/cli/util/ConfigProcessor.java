package com.ibm.mono2micro.cli.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.Scanner;
import java.util.logging.Logger;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.maven.artifact.versioning.ComparableVersion;

/**
 * Static helpers over two properties files: the main config file and the license config file.
 * Every read reloads a file from disk, and every write loads it, updates one key and saves it.
 */
public class ConfigProcessor {

    private static final Logger logger = CustomLogger.getLogger(ConfigProcessor.class);

    /**
     * These fields hold values set in this process. The read methods never use them and always go
     * back to the files.
     */
    private static String licenseType;
    private static String containerEngine;
    private static String lastUpdate;
    private static boolean licenseAcceptFlag;
    /**
     * Return the location of the image<br>
     * The logic goes as follows:<br>
     * 1. If no license type is configured, return an empty string.<br>
     * 2. If the config.properties has a user_repo property, return it directly.<br>
     * 3. If the license type is one of the entitled licenses (2,3,4), return
     * icr.io/cp/mono2micro/.<br>
     * 4. If the license type is 1, 5 or 6, return icr.io/appcafe/.<br>
     * 5. Otherwise return an empty string.
     * 
     * @return the image Location on one of the values "" or "icr.io/cp/mono2micro/"
     *         or "icr.io/appcafe/" or the value of user_repo
     * @throws IOException
     */
    public static String getImageLocation() throws IOException {
        String imageLocation = "";
        String licVarMap = "";
        String licenseType = readLicenseType();

        // With no license type the result is "", even if user_repo is set.
        if (licenseType != null && !licenseType.isEmpty()) {
            // if user_repo has data then use it directly
            if (readUserRepo() != null && !readUserRepo().isEmpty()) {
                imageLocation = readUserRepo();
                licVarMap = Constants.lICENSE_STRING_MAP.get(licenseType);
                return imageLocation;
            }
            // A type outside 1 to 6 leaves the location empty.
            if ("2".equalsIgnoreCase(licenseType) || "3".equalsIgnoreCase(licenseType)
                    || "4".equalsIgnoreCase(licenseType))
                imageLocation = Constants.GA_IMAGE_LOCATION;
            else if ("1".equalsIgnoreCase(licenseType)  || "5".equalsIgnoreCase(licenseType)  || "6".equalsIgnoreCase(licenseType)) 
                imageLocation = Constants.TRIAL_IMAGE_LOCATION;

            licVarMap = Constants.lICENSE_STRING_MAP.get(licenseType);

            if(licVarMap != null)
                logger.finest(MessageFormatter.formatMessage("ConfigProcessor_info_returning_image_location", imageLocation, licVarMap));

        }

        return imageLocation;
    }

    /**
     * Method to generate a configuration file after first time install
     * 
     * @param containerEngine
     * @throws ConfigurationException
     * @throws IOException
     */
    public static void writeConfigFile(String containerEngine) throws ConfigurationException, IOException{
        // The engine is stored in lowercase. A null engine throws NullPointerException here,
        // before anything is written.
        ConfigProcessor.containerEngine = containerEngine.toLowerCase();

        //Default value on first install
        Date date=  Calendar.getInstance().getTime();  
        // The yyyy-MM-dd format is what LocalDate.parse in checkCLIVersionInstallDate expects.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");  
        lastUpdate = dateFormat.format(date);
        
        genericPropertiesWriter(FilePathHelper.getConfigFilePath(), "update_check_last", lastUpdate);
        // licenseType is the static field set by writeLicenseConfigFile, so that method must run
        // first for the chosen type to be stored.
        genericPropertiesWriter(FilePathHelper.getConfigFilePath(), "license_type", licenseType);
        genericPropertiesWriter(FilePathHelper.getConfigFilePath(), "container_engine", ConfigProcessor.containerEngine);
        // By default, a newer version is looked for only after more than 30 days.
        genericPropertiesWriter(FilePathHelper.getConfigFilePath(), "update_check_frequency", String.valueOf(Constants.UPDATE_CHECK_FREQUENCY));
    }
    
    
    /**
     * This method reads the remote URL from an external source and extracts the cli version from the content.
     * 
     * @return CLI version String from the external file. 
     * @throws IOException
     * @throws MalformedURLException
     */
    private static String getCLIVersionFromExternalURL() throws MalformedURLException, IOException {
        String content = readFileFromRemoteURL("https://updates.example/version.properties");

        logger.finest(MessageFormatter.formatMessage("ConfigProcessor_cli_version_from_url", content));
        return content;
    }

    /**
     * This method looks at the date where we last checked for external versions
     * and compares it with the current date. If it is past the configured number
     * of days, it fetches the external cli version, compares it with the local
     * version and outputs the message
     *
     * @throws IOException
     * @throws ConfigurationException
     */
    public static void checkCLIVersionInstallDate() throws IOException, ConfigurationException {   
		// Nothing happens without a config file. update_check_frequency must be an integer and
		// update_check_last a yyyy-MM-dd date, or parsing throws; checkFixConfigFile fills both
		// when they are empty.
		File configFileFullPath = new File(FilePathHelper.getConfigFilePath());   
		if (configFileFullPath.exists()) {
			int configuredNumberofDays = Integer.parseInt(readUpdateFrequencyCheck());
	        LocalDate lastUpdateDate = LocalDate.parse(readLastUpdated());
	        LocalDate checkCurrentUpgradeDate = LocalDate.now();
	        long daysBetween = ChronoUnit.DAYS.between(lastUpdateDate, checkCurrentUpgradeDate);
	        // Example: a last check 35 days ago with a frequency of 30 gives 35 > 30, so the
	        // remote version is fetched and the log reports 5 days over. At exactly 30 days no
	        // check is made.
	        if (daysBetween <= configuredNumberofDays) {
	        	logger.finest(MessageFormatter.formatMessage("ConfigProcessor_info_cli_does_not_need_update_less_than_frequency"));
	        } else {
	        	logger.finest(MessageFormatter.formatMessage("ConfigProcessor_info_days_greater_than_frequency", daysBetween - configuredNumberofDays , configuredNumberofDays));
	            ComparableVersion installedVersion = new ComparableVersion(readVersion());
	            ComparableVersion externalVersion = new ComparableVersion(getCLIVersionFromExternalURL());  
	            if (installedVersion.compareTo(externalVersion) < 0)
	            	CustomPrintHelper.printlnMessage("WARNING",MessageFormatter.formatMessage("ConfigProcessor_warning_new_version_cli_found",installedVersion, externalVersion));
	            else
	            	CustomPrintHelper.printlnMessage("INFO",MessageFormatter.formatMessage("ConfigProcessor_no_version_mismatch_external_post_upgrade_date"));
	            // The date is refreshed only after a remote comparison, so skipped runs keep
	            // counting from the previous check.
	            writeLastUpdated();
	        }
		}
    }

    /**
     * Sets the static licenseType used later by writeConfigFile and
     * isWriteLicenseKeyNumberComplete; only the accept flag is persisted here.
     */
    public static void writeLicenseConfigFile(String licenseType, boolean acceptLicenseFlag) throws IOException, ConfigurationException {
        ConfigProcessor.licenseType = licenseType;
        licenseAcceptFlag = acceptLicenseFlag;  
        writeAcceptLicense(licenseAcceptFlag);
    }

    /**
     * Read from file path, read until you see L/N, extract the key and return it
     * 
     * @param licenseType
     * @param licensePath
     * @return license_key extracted from TXT file
     * @throws IOException
     */
    private static String extractLicenseKey(String licenseType, String licensePath) throws IOException {
        String license_key = "";
        String lineFromFile = "";
        FileInputStream licenseFile = new FileInputStream(licensePath);

        // Closing the Scanner also closes the file stream.
        try (Scanner scanner = new Scanner(licenseFile);) {
            while (scanner.hasNextLine()) {
                lineFromFile = scanner.nextLine();
                if (lineFromFile.contains("L/N")) {
                    // The key is the trimmed text after the first ':' on the first line containing
                    // "L/N". Example: "L/N: ABC-123" gives "ABC-123". A line without ':' yields
                    // the whole line trimmed, and no matching line gives "".
                    license_key = lineFromFile.substring(lineFromFile.indexOf(':') + 1);
                    return license_key.trim();
                }
            }
        }

        return license_key;
    }

    /**
     * This method takes the remote URL as a parameter and extracts the version from the URL.
     * Using https stream reader, read remote file and extract the version based on the key 'mono2micro-cli'
     * 
     * @param String remoteFileUrl(url spec for remote file)
     * @return String version(read from remote file)
     * @throws IOException
     * @throws MalformedURLException
     */
    private static String readFileFromRemoteURL(String remoteFileUrl) throws MalformedURLException, IOException {
        String line;
        String version[]= new String[0];
        URL urlExternal = new URL(remoteFileUrl);
        BufferedReader read = new BufferedReader(new InputStreamReader(urlExternal.openStream()));
        // If several lines carry the key, the last one wins.
        while ((line = read.readLine()) != null) {
            if(line.contains("mono2micro-cli=")) {
                // Example: "mono2micro-cli=1.2.3" splits into two parts and returns "1.2.3". An
                // empty value splits into one part and gives "". Text after a second '=' is
                // dropped.
                version = line.split("=");
            }
        }
        read.close();
        if(version.length>1)
            return version[1];
        else
            return "";
    }

    /**
     * Reads from the license properties file to see if the license was accepted
     * 
     * @return
     * @throws IOException
     * @throws FileNotFoundException
     */
    public static boolean readAcceptLicense() throws IOException {
        Properties props = new Properties();
        File configFileFullPath = new File(FilePathHelper.getLicenseConfigFilePath());
        // A missing license config file means not accepted. Otherwise only an accept_license_flag
        // of "true", in any case, counts.
        if (!configFileFullPath.exists()) {
            return false;
        } else {
            props.load(new FileReader(configFileFullPath));
            if ("true".equalsIgnoreCase(props.getProperty("accept_license_flag")))

                return true;
        }
        return false;
    }

    /**
     * Method to write to the license config file
     * 
     * @param acceptflag
     * @throws IOException
     * @throws ConfigurationException
     */
    private static void writeAcceptLicense(boolean acceptflag) throws IOException, ConfigurationException {
        // Writes the static licenseAcceptFlag, which writeLicenseConfigFile assigns just before
        // calling this.
        genericPropertiesWriter(FilePathHelper.getLicenseConfigFilePath(), "accept_license_flag", String.valueOf(licenseAcceptFlag));
    }

    /**
     * This method will reconcile the license key number in the config file during
     * every run
     * 
     * @param licenseType
     *            (as read from the config file)
     * @return false if the user did not accept the license, true otherwise
     * @throws ConfigurationException
     * @throws IOException
     */
    public static boolean isWriteLicenseKeyNumberComplete(String licenseType) throws IOException, ConfigurationException {
        boolean keySuccessReturn = true;
        Scanner in = new Scanner(System.in);
        String licenseKey = "";
        String licMapVar = "";

        File configFileFullPath = new File(FilePathHelper.getLicenseConfigFilePath());
        PropertiesConfiguration config = new PropertiesConfiguration(configFileFullPath);

        // The file is created before readLicenseKeyNumber below, which loads it and would
        // otherwise throw FileNotFoundException.
        if (!configFileFullPath.exists())
            configFileFullPath.createNewFile();

        // The license file is chosen by the static licenseType from writeLicenseConfigFile; the
        // parameter only picks the display name. An unknown type leaves licenseKey empty.
        if ("2".equalsIgnoreCase(ConfigProcessor.licenseType)) 
            licenseKey = extractLicenseKey("2", FilePathHelper.getGALicensePath());
        else if ("1".equalsIgnoreCase(ConfigProcessor.licenseType)) 
            licenseKey = extractLicenseKey("1", FilePathHelper.getTrialLicensePath());
        else if ("5".equalsIgnoreCase(ConfigProcessor.licenseType)) 
            licenseKey = extractLicenseKey("5", FilePathHelper.getzV9LicensePath());
        else if ("6".equalsIgnoreCase(ConfigProcessor.licenseType))
            licenseKey = extractLicenseKey("6", FilePathHelper.getzV8LicensePath());
        else if ("3".equalsIgnoreCase(ConfigProcessor.licenseType)) 
            licenseKey = extractLicenseKey("3", FilePathHelper.getCP4ALicensePath());
        else if ("4".equalsIgnoreCase(ConfigProcessor.licenseType)) 
            licenseKey = extractLicenseKey("4", FilePathHelper.getCP4ALELicensePath());

        // The user is asked again only when a key is already stored and differs from the file's
        // key, ignoring case. With no stored key, the new key is saved without asking.
        if (!readLicenseKeyNumber().trim().isEmpty() && !licenseKey.equalsIgnoreCase(readLicenseKeyNumber())) {
            licMapVar = Constants.lICENSE_STRING_MAP.get(licenseType);
            if(licMapVar != null) {
                CustomPrintHelper.printlnMessage("INFO", MessageFormatter.formatMessage("ConfigProcessor_info_license_key_mismatch", licMapVar));
                CustomPrintHelper.printlnMessage("INFO", MessageFormatter.formatMessage("ConfigProcessor_info_license_key_mismatch_proceed", licMapVar));
            }

            System.out.println();
            viewLicense(ConfigProcessor.licenseType);
            System.out.println();
            CustomPrintHelper.printMessage("INFO", MessageFormatter.formatMessage("install_info_license_choice_y_n"));
            String acceptlicense = in.next();
            System.out.println();
            // Only the answer 1 accepts. Anything else returns false and leaves the stored key
            // unchanged.
            if (!"1".equals(acceptlicense.trim())) {
                CustomPrintHelper.printlnMessage("WARNING", MessageFormatter.formatMessage("install_info_need_to_specify_license_choice"));
                in.close();
                return false;
            } else {
                config.setProperty("license_key", licenseKey.trim());
                config.save();
                keySuccessReturn = true;
            }
        } else {
            config.setProperty("license_key", licenseKey);
            config.save();
            keySuccessReturn = true;
        }
        // Closing this Scanner also closes System.in.
        in.close();
        return keySuccessReturn;

    }

    /**
     * Method to update just the container engine
     * 
     * @param containerEngine
     * @throws ConfigurationException
     * @throws IOException
     */
    public static void writeContainerEngine(String containerEngine) throws ConfigurationException, IOException {
        ConfigProcessor.containerEngine = containerEngine.toLowerCase();
        genericPropertiesWriter(FilePathHelper.getConfigFilePath(), "container_engine", ConfigProcessor.containerEngine);
    }

    /**
     * Method to write the last updated timestamp in the config file.
     * 
     * It gets called after each check against the external version.
     * 
     * @throws ConfigurationException
     * @throws IOException
     */
    private static void writeLastUpdated() throws ConfigurationException, IOException {
        Date date = Calendar.getInstance().getTime();
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        lastUpdate = dateFormat.format(date);
        logger.finest(MessageFormatter.formatMessage("ConfigProcessor_info_set_last_updated", lastUpdate));
        genericPropertiesWriter(FilePathHelper.getConfigFilePath(), "update_check_last", lastUpdate);
    }

    /**
     * Writes a value for the property into the filepath
     * 
     * @param filePath
     * @param property
     * @param propertyValue
     * @throws ConfigurationException
     * @throws IOException
     */
    public static void genericPropertiesWriter(String filePath, String property, String propertyValue) throws ConfigurationException, IOException {
        File configFile = new File(filePath);
        PropertiesConfiguration config = new PropertiesConfiguration(configFile);

        // A missing file is created empty. Keys already in an existing file were loaded above and
        // are kept by the save.
        if (!configFile.exists()) {
            logger.finest(MessageFormatter.formatMessage("ConfigProcessor_info_creating_new_config_file", FilePathHelper.getConfigFilePath()));
            configFile.createNewFile();
        }

        config.setProperty(property, propertyValue);
        config.save();
    }

    /**
     * Reads the value of the property from the filepath
     * 
     * @param filePath
     * @param property
     * @return the property value, or an empty string if it is missing
     * @throws IOException
     */

    public static String genericPropertiesReader(String filePath, String property) throws IOException{                
        // A missing file throws FileNotFoundException from FileReader. A missing or empty property
        // gives "", never null, so callers test isEmpty.
        Properties prop = new Properties();
        File file = new File(filePath);
        prop.load(new FileReader(file));
        if(prop.getProperty(property)!=null && !prop.getProperty(property).isEmpty())           
            return prop.getProperty(property);       
        else
            return "";       
    }

    /**
    * @return Version number
    */
    private static String readVersion() throws IOException {
        return genericPropertiesReader(FilePathHelper.getVersionFilePath(),"mono2micro-cli");
    }
    /**
    * @return License key
    */
    private static String readLicenseKeyNumber() throws IOException {
        return genericPropertiesReader(FilePathHelper.getLicenseConfigFilePath(), "license_key");
    }
    /**
    * @return License Type
    */
    public static String readLicenseType() throws IOException {
        return genericPropertiesReader(FilePathHelper.getConfigFilePath(), "license_type");
    }

    /**
     * Writes the user_repo property into the config file
     */
    public static void writeUserRepo(String userRepo) throws ConfigurationException, IOException {
        genericPropertiesWriter(FilePathHelper.getConfigFilePath(), "user_repo", userRepo);
    }

    /**
     * @return user_repo
     */
    public static String readUserRepo(){
        // An IOException, including one for a missing config file, is logged and "" is returned
        // instead of thrown.
        try {
            return genericPropertiesReader(FilePathHelper.getConfigFilePath(), "user_repo");
        } catch (IOException e) {
            logger.severe(e.getMessage());
        }
        return "";
    }

    /**
    * @return containerEngine
    */
    public static String readContainerType(){
        // As in readUserRepo, an IOException is logged and "" is returned.
        try {
            return genericPropertiesReader(FilePathHelper.getConfigFilePath(), "container_engine");
        } catch (IOException e) {
            logger.severe(e.getMessage());
        }
        return "";
    }

    /**
     * @return UpdateFrequencyCheck
     */
    private static String readUpdateFrequencyCheck() throws IOException {
        return genericPropertiesReader(FilePathHelper.getConfigFilePath(), "update_check_frequency");
    }

    /**
    
    * @return last Updated date
    */
    private static String readLastUpdated() throws IOException {
        return genericPropertiesReader(FilePathHelper.getConfigFilePath(), "update_check_last");
    }

    /**
    * Views the license text via console output
    * @param LicenseType (used primarily to make a determination of where the license exists)
    */
    public static void viewLicense(String LicenseType) throws IOException {
        String licensePath = "";
        // An unknown type leaves the path empty, and opening it throws FileNotFoundException.
        if ("1".equalsIgnoreCase(LicenseType))
            licensePath = FilePathHelper.getTrialLicensePath();
        else if ("2".equalsIgnoreCase(LicenseType)) 
            licensePath =  FilePathHelper.getGALicensePath();
        else if ("5".equalsIgnoreCase(LicenseType)) 
            licensePath = FilePathHelper.getzV9LicensePath();
        else if ("6".equalsIgnoreCase(LicenseType))
            licensePath = FilePathHelper.getzV8LicensePath();
        else if ("3".equalsIgnoreCase(LicenseType)) 
            licensePath = FilePathHelper.getCP4ALicensePath();
        else if ("4".equalsIgnoreCase(LicenseType)) 
            licensePath = FilePathHelper.getCP4ALELicensePath();
        String line;
        try( BufferedReader br
                = new BufferedReader(new FileReader(licensePath))){
            while ((line = br.readLine()) != null) {
                System.out.println(line);
            }
            br.close();
        }         
    }

    /**
     * Method to remove a config key(property)
     * @param keyName
     * @throws ConfigurationException
     */
    public static void removeConfigFileEntry(String keyName) throws ConfigurationException {
        // Loads the whole config file, drops one key and saves the rest.
        File configFile = new File(FilePathHelper.getConfigFilePath());
        PropertiesConfiguration config = new PropertiesConfiguration(configFile);  
        config.clearProperty(keyName);
        config.save();
    }

    /**
     * Fills missing or empty entries with defaults so later reads find values, such as the parsing
     * in checkCLIVersionInstallDate.
     */
    public static void checkFixConfigFile() throws IOException, ConfigurationException{
        if(readContainerType().isEmpty()){
            logger.finest("Container engine missing in configuration file, adding Podman as default");
            genericPropertiesWriter(FilePathHelper.getConfigFilePath(), "container_engine", "podman");
        }
        if(readUpdateFrequencyCheck().isEmpty()){
            logger.finest("Update check frequency missing in configuration file, adding 30 as default");
            genericPropertiesWriter(FilePathHelper.getConfigFilePath(), "update_check_frequency", String.valueOf(Constants.UPDATE_CHECK_FREQUENCY));
        }
        if(readLicenseType().isEmpty()){
            logger.finest("License type missing in configuration file, adding trial as default ");
            // License type 1 is the trial default.
            genericPropertiesWriter(FilePathHelper.getConfigFilePath(), "license_type", "1");
        }
        if(readLastUpdated().isEmpty()){
            logger.finest("Last updated date missing in configuration file, setting default date");
            // A fixed past date makes the next version check due.
            genericPropertiesWriter(FilePathHelper.getConfigFilePath(), "update_check_last", "2022-01-01");
        }

    }

    public static boolean checkIfConfigFileExists(){
        File configFile = new File(FilePathHelper.getConfigFilePath());  
        return (configFile.exists());
    }

    public static boolean checkIfLicenseFileExists(){
        File configFile = new File(FilePathHelper.getLicenseConfigFilePath());  
        return (configFile.exists());
    }

}
