package com.ibm.mono2micro.cli.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Logger;

/** 
 * CustomProcessStream 
 * 
 * This class reads the stream from the process passed as a constructor parameter and 
 *  append to the string. Use the getProcessString to retrieve the string.
 * This class can be passed to ExecutorService to run asynchronously
 */
public class CustomProcessStream implements Runnable {
    
    private InputStream input;
    private StringBuilder sb;
    private Logger logger;
    /**
     * Stays 0 unless reading the stream fails, and is then set to 1.
     */
    private int processStatus = 0;
    private boolean isCollectingNonInteractiveOutput = true;
    
    /** 
     * CustomProcessStream 
     * 
     * This is to read the stream from the process passed as a constructor parameter.
     * 
     * @param input stream to read from process. 
     * @param logger Logger object 
     * @param isCollectingNonInteractiveOutput is setting flag to set the Interactive or non interactive output.
     * For non-interactive subprocess, this is set to true and false otherwise.
     * 
     */
    public CustomProcessStream(InputStream input, Logger logger, boolean isCollectingNonInteractiveOutput) {
        this.input = input;
        this.sb = new StringBuilder();
        this.logger = logger;
        this.isCollectingNonInteractiveOutput = isCollectingNonInteractiveOutput;
    }
 
    
    /**
     * This is to read the stream from the process passed as a constructor parameter.
     * This is a convenience constructor that collects the output and uses no logger.
     * For interactive mode, set isCollectingNonInteractiveOutput to false
     * with the other constructor.
     * 
     * @param input stream to read from process. 
     */
    public CustomProcessStream(InputStream input) {
        this(input, null, true);
    }

    /**
     * Returns an empty string until run has finished, because the collected lines are only copied
     * in at the end.
     */
    public String getProcessString() {
        return sb.toString();
    }

    public int getProcessStatus() {
        return processStatus;
    }
    
    public void setLogger(Logger logger) {
        this.logger = logger;
    }
    
    @Override
    public void run() {
        StringBuffer allLines = new StringBuffer();
        String line;
        // Decodes with the platform default charset. Closing the reader also closes the process
        // pipe.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(input))) {
            // The stream is read to its end even when output is not collected. This keeps the
            // child process from blocking on a full pipe.
            while((line = in.readLine()) != null) {
                if (isCollectingNonInteractiveOutput) {
                    allLines.append(line).append(System.lineSeparator());
                }
            }            
        } catch (IOException e) {
            if (logger != null) {
                logger.severe(e.getMessage());
            }
            processStatus = 1;
        } 
        // Also runs after a read failure, so whatever was read before the error is still kept.
        if (allLines.length() > 0) {
            sb.append(allLines);
        }
    }
}
