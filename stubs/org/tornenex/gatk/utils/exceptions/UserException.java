// Stand-in for the absent host framework (org.tornenex.gatk): an error caused by the user's input.
package org.tornenex.gatk.utils.exceptions;

public class UserException extends RuntimeException {

    public UserException(String message) {
        super(message);
    }

    public UserException(String message, Throwable cause) {
        super(message, cause);
    }
}
