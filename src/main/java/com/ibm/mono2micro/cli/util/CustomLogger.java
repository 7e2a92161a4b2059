package com.ibm.mono2micro.cli.util;

import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands out the command line's loggers. They all share one parent whose level is OFF until
 * -z/--verbose sets FINEST, and whose records go to standard error.
 */
public class CustomLogger {

    private static final Logger parent = Logger.getLogger("com.ibm.mono2micro");

    static {
        ConsoleHandler handler = new ConsoleHandler();
        handler.setLevel(Level.ALL);
        parent.addHandler(handler);
        parent.setUseParentHandlers(false);
        parent.setLevel(Level.OFF);
    }

    public static Logger getLogger(Class<?> c) {
        return Logger.getLogger(c.getName());
    }

    public static void setLoggingLevel(Level level) {
        parent.setLevel(level);
    }

    public static Level getLoggingLevel() {
        return parent.getLevel();
    }

    /**
     * The logger may be null, as it is when a subcommand has not set its own yet. An exception
     * without a message gives a null message, which is printed as the general error.
     */
    public static void printLogSevereAndQuit(Logger logger, String message) {
        if (logger != null) {
            logger.severe(message);
        }
        if (message == null) {
            printDefaultErrorMessageAndQuit();
        }
        CustomPrintHelper.printlnMessage("ERROR", message);
        System.exit(1);
    }

    public static void printDefaultErrorMessageAndQuit() {
        CustomPrintHelper.printlnMessage("ERROR", MessageFormatter.formatMessage("general_error_message"));
        System.exit(1);
    }
}
