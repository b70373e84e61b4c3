// Stand-in for the absent host framework (org.tornenex.gatk): shared command-line helpers.
package org.tornenex.gatk.utils.commandline;

import org.apache.log4j.Logger;

public class CommandLineUtils {

    private static final Logger mLogger = Logger.getLogger("org.tornenex");

    /**
     * @return the logger of the command-line programs
     */
    public static Logger getStingLogger() {
        return mLogger;
    }
}
