// Stand-in for the absent host framework (org.tornenex.gatk): a bad command-line argument.
package org.tornenex.gatk.utils.commandline;

import org.tornenex.gatk.utils.exceptions.UserException;

public class ArgumentException extends UserException {

    public ArgumentException(String message) {
        super(message);
    }
}
