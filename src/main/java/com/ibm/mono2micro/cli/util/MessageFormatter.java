package com.ibm.mono2micro.cli.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Formats the texts of the command line's English message bundle.
 */
public class MessageFormatter {

    private static final ResourceBundle messages = ResourceBundle.getBundle("com.ibm.mono2micro.cli.util.messages");

    public static String formatMessage(String key, Object... args) {
        return MessageFormat.format(messages.getString(key), args);
    }
}
