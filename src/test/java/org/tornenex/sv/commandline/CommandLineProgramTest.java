/*
 * Checks CommandLineProgram's argument parsing with a small Program whose run() prints its parsed
 * fields. The run helper captures System.out and System.err around runAndReturnResult and returns
 * both. With no -O given, the printed line is expected on System.out. The tests cover both
 * argument names with one or two dashes, repeated list arguments, defaults, errors that name the
 * bad argument, and configuration parameters read from a resource file when no files are given.
 */
package org.tornenex.sv.commandline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.tornenex.gatk.utils.commandline.Argument;
import org.tornenex.gatk.utils.commandline.Output;

public class CommandLineProgramTest {

    /** A program that keeps what it was given. */
    public static class Program extends CommandLineProgram {
        @Argument(fullName = "input", shortName = "I", required = true)
        private List<File> mInputs = null;
        @Argument(fullName = "count", shortName = "n", required = false)
        private Integer mCount = 7;
        @Argument(fullName = "verbose", shortName = "v", required = false)
        private boolean mVerbose = false;
        @Output(fullName = "out", shortName = "O", required = false)
        private PrintStream mOut = null;

        @Override
        protected int run() {
            mOut.println(mInputs + " " + mCount + " " + mVerbose);
            return 0;
        }
    }

    private String[] run(int expectedStatus, String... args) throws Exception {
        // The real streams are kept so the finally block restores them even when the status
        // assertion fails.
        PrintStream stdout = System.out;
        PrintStream stderr = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
        try {
            assertEquals(expectedStatus, CommandLineProgram.runAndReturnResult(new Program(), args));
        } finally {
            System.setOut(stdout);
            System.setErr(stderr);
        }
        // stdout is trimmed to drop println's newline for exact comparison; stderr is left whole
        // for contains checks.
        return new String[] { out.toString().trim(), err.toString() };
    }

    @Test
    public void fillsArgumentsByEitherName() throws Exception {
        assertEquals("[a, b] 7 true", run(0, "-I", "a", "--input", "b", "-v")[0]);
        // The short name works with two dashes (--I) and the long name with one (-count).
        assertEquals("[a] 3 false", run(0, "--I", "a", "-count", "3", "--verbose", "false")[0]);
    }

    @Test
    public void refusesMissingUnknownAndMalformedArguments() throws Exception {
        // In order: required input missing, unknown -bogus, and "three" not parseable as an
        // Integer. Each gives status 1 and names the argument on stderr.
        assertTrue(run(1, "-n", "3")[1].contains("input"));
        assertTrue(run(1, "-I", "a", "-bogus", "1")[1].contains("-bogus"));
        assertTrue(run(1, "-I", "a", "-n", "three")[1].contains("count"));
    }

    @Test
    public void readsDefaultParametersWithoutConfigurationFiles() {
        // With an empty file list, the value comes from the named classpath resource, which sets
        // depth.mixtureModel to GMM.
        assertEquals("GMM", CommandLineParser.parseConfigurationParameters(new ArrayList<File>(), null,
            "/conf/genotyping_parameters.txt").getStringParameter("depth.mixtureModel"));
    }
}
