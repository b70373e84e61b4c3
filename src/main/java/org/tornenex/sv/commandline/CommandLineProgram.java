package org.tornenex.sv.commandline;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.tornenex.gatk.utils.commandline.CommandLineUtils;
import org.tornenex.gatk.utils.exceptions.UserException;

public class CommandLineProgram extends org.tornenex.gatk.utils.commandline.CommandLineProgram {

    /**
     * Runs the command-line program and calls System.exit() with the result.
     *
     * @param clp a runner for this command-line program; generally constructed as "new MyProgram()"
     * @param args the command-line arguments
     * @throws Exception if there was an error running the program
     */
    @SuppressWarnings("UnusedDeclaration")
    public static void run(CommandLineProgram clp, String[] args) throws Exception {
        System.exit(runAndReturnResult(clp, args));
    }

    /**
     * Runs the command-line program and returns the result.
     *
     * @param clp a runner for this command-line program; generally constructed as "new MyProgram()"
     * @param args the command-line arguments
     * @throws Exception if there was an error running the program
     */
    @SuppressWarnings({"UnusedDeclaration"})
    public static int runAndReturnResult(CommandLineProgram clp, String[] args) throws Exception {
        start(clp, args);
        return result;
    }

    /**
     * @return true if additional log4j output has been requested.
     */
    public boolean getDebug() {
        return Logger.getRootLogger().getLevel() == Level.DEBUG;
    }

    /**
     * Returns the name of the program.
     *
     * @return the program name
     */
    public String getProgramName() {
        String className = getClass().getName();
        if (className != null) {
            int index = className.lastIndexOf('.');
            if ((index >= 0) && (index < className.length()-1)) {
                className = className.substring(index+1);
            }
        }
        return className;
    }

    /**
     * Runs this command-line program and returns the status value.
     *
     * @return the status code: 0 on successful completion
     * @throws Exception on fatal error
     */
    protected int run() throws Exception {
        return 0;
    }

    /**
     * Runs the program and logs completion on success.
     */
    @Override
    protected int execute() {
        try {
            int status = run();
            if (status == 0) {
                CommandLineUtils.getStingLogger().info("Program completed.");
            }
            return status;
        } catch (Exception exc) {
            result = 1;
            if (exc instanceof UserException) {
                throw (UserException)exc;
            } else {
                throw new RuntimeException(exc.getMessage(), exc);
            }
        }
    }
}
