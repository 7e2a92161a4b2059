/*
 * Builds absolute paths to CLI resources by joining a system-property base with folder and file
 * names from Constants. The version file and the license texts are found under app.home, and the
 * two config dotfiles under user.home. If app.home is unset, System.getProperty returns null and
 * the path begins with the literal text "null".
 */
package com.ibm.mono2micro.cli.util;

import java.io.File;

/**
 * This class has filepath constants and methods
 * 
 */
public class FilePathHelper {
    
    public static String getVersionFilePath() {
        return System.getProperty("app.home") + File.separatorChar + Constants.CLI_FOLDER_PATH + File.separatorChar + Constants.VERSION_FILE_PATH; 
    }
    
    public static String getGALicensePath() {
        // This path has no license-type subfolder: app.home/licenses/LA_en. The other license
        // methods add one folder between LICENSE_PATH and LICENSE_LANGUAGE.
        return System.getProperty("app.home") + File.separator + Constants.LICENSE_PATH + File.separator + Constants.LICENSE_LANGUAGE;
    }
    
    public static String getzV9LicensePath() {
        return System.getProperty("app.home") + File.separator + Constants.LICENSE_PATH + File.separator + Constants.Z_V9_LICENSE_PATH + File.separator + Constants.LICENSE_LANGUAGE;
    }
    
    public static String getzV8LicensePath() {
        return System.getProperty("app.home") + File.separator + Constants.LICENSE_PATH + File.separator + Constants.Z_V8_LICENSE_PATH + File.separator + Constants.LICENSE_LANGUAGE;
    }
    
    public static String getCP4ALicensePath() {
        return System.getProperty("app.home") + File.separator + Constants.LICENSE_PATH + File.separator + Constants.CP4A_PATH + File.separator + Constants.LICENSE_LANGUAGE;
    }
    
    public static String getCP4ALELicensePath() {
        return System.getProperty("app.home") + File.separator + Constants.LICENSE_PATH + File.separator + Constants.CP4A_LE_PATH + File.separator + Constants.LICENSE_LANGUAGE;
    }
    
    public static String getTrialLicensePath() {
        return System.getProperty("app.home") + File.separator + Constants.LICENSE_PATH + File.separator + Constants.TRIAL_LICENSE_PATH + File.separator + Constants.LICENSE_LANGUAGE;
    }

    public static String getLicenseConfigFilePath() {
        return System.getProperty("user.home") + File.separatorChar + Constants.LICENSE_CONFIG_FILE_NAME; 
    }

    public static String getConfigFilePath() {
        return System.getProperty("user.home") + File.separatorChar + Constants.CONFIG_FILE_NAME; 
    }
}
