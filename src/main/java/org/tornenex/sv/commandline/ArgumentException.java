package org.tornenex.sv.commandline;

import org.tornenex.gatk.utils.exceptions.UserException;

/**
 * Signals a bad command-line argument or bad user input.
 */
public class ArgumentException extends UserException {

    public ArgumentException(String message) {
        super(message);
    }

    public ArgumentException(String message, Throwable cause) {
        super(message, cause);
    }
}
