package com.ibm.mono2micro.cli.util;

import java.util.logging.Logger;

/**
 * This class prints the info, warning and error messages according to the parameters passed
 * 
 */
public class CustomPrintHelper {
    
    private static final Logger logger = CustomLogger.getLogger(CustomPrintHelper.class);
    
    /**
     * Prints the messages followed by line separator "\n"
     * @param messageType
     * @param message
     */
    public static void printlnMessage(String messageType, String message) {
        // Passing false means a line separator is added. The flag is true when the separator is
        // left out.
        printMessage(messageType, message, false);
    }
    
    /**
     * The difference between printlnMessage method and printMessage is the former prints 
     * the carriage return while the latter does not.
     * @param messageType
     * @param message
     */
    public static void printMessage(String messageType, String message) {
        printMessage(messageType, message, true);
    }

    /**
     * This prints the completed message surrounded by stars
     */
    public static void printCompletedWithStars() {
        System.out.println("******************************");
        System.out.println(MessageFormatter.formatMessage("general_completed_message"));
        System.out.println("******************************" + System.lineSeparator());
    }
    
    /**
     * This prints a line of stars surrounded by empty lines
     */
    public static void printStars() {
        System.out.println(System.lineSeparator() + "******************************" + System.lineSeparator());
    }
    
    /**
     * Nothing is printed if either argument is null or empty. Only a severe log entry is written.
     */
    private static void printMessage(String messageType, String message, boolean isNotAddingCarriageReturn) {
        
        if (messageType == null || messageType.isEmpty() || message == null || message.isEmpty()) {
            logger.severe("Inside printMessage with null or empty MessageType or message");
            return;
        }
        // Print error messages to the error console irrespective of whether 
        // Carriage return is set or not.
        if (Constants.ERROR_MESSAGE_TYPE.equals(messageType)) {
            // Error messages always go to standard error with a line separator, whatever the flag
            // says.
            printError(getMessageStringBasedOnType(messageType, message));
            return;
        } 
        
        if (isNotAddingCarriageReturn) {
            printMessage(getMessageStringBasedOnType(messageType, message));
        } else {
            printlnMessage(getMessageStringBasedOnType(messageType, message));
        }
    }


    /**
     * Returns the message text to print for the given messageType; currently the
     * message is returned unchanged for every type
     * @param messageType
     * @param message
     * @return the message to print
     */
    public static String getMessageStringBasedOnType(String messageType, String message) {
        if (Constants.ERROR_MESSAGE_TYPE.equals(messageType)) {
            return message; 
        } else if (Constants.INFO_MESSAGE_TYPE.equals(messageType)) {
            return message; 
        } else if (Constants.WARNING_MESSAGE_TYPE.equals(messageType)) {
            return message;
        } else if (Constants.EMPTY_MESSAGE_TYPE.equals(messageType)) {
            return message;
        }
        return message;
    }
    
    private static void printlnMessage(String message) {
        System.out.println(message);
    }

    private static void printMessage(String message) {
        System.out.print(message);
    }
    
    private static void printError(String message) {
        System.err.println(message);
    }
}
