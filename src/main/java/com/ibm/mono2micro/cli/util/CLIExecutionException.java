/*
 * Checked exception for CLI execution failures, built from a message, a cause, or both.
 */
package com.ibm.mono2micro.cli.util;

public class CLIExecutionException extends Exception {
    private static final long serialVersionUID = 1L;

    public CLIExecutionException(String message) {
        super(message);
    }

    public CLIExecutionException(String message, Throwable e) {
        super(message, e);
    }

    public CLIExecutionException(Throwable e) {
        super(e);
    }
}
