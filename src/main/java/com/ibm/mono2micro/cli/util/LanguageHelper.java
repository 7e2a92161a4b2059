/*
 * Maps the JVM default locale to a language code. Chinese locales are reduced to "zh_tw" or
 * "zh_cn", and an empty result becomes "en".
 */
package com.ibm.mono2micro.cli.util;

import java.util.Locale;

/**
 * This class obtains the locale of the system.
 * 
 */
public class LanguageHelper {
    
    /**
     * Obtain the current system locale
     * 
     * @return language
     */
    public static String getLocale() {
        Locale currentLocale = Locale.getDefault();
        String currentLanguage = "";
        if (currentLocale.toString().startsWith("zh")) {
            currentLanguage = currentLocale.toString();
            // "zh_TW" lowercases to a match, while any other Chinese locale, such as "zh_HK" or
            // plain "zh", falls back to "zh_cn".
            if (currentLanguage.toLowerCase().contains("zh_tw")) {
                currentLanguage = "zh_tw";
            } else {
                currentLanguage = "zh_cn";
            }
        } else {
            currentLanguage = currentLocale.getLanguage();
        }
        if (currentLanguage.isEmpty()) {
            currentLanguage = "en";
        }
        return currentLanguage;
    }
}
