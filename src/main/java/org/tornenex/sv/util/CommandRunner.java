package org.tornenex.sv.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * Runs an external command and keeps its standard output.
 */
public class CommandRunner {
    private boolean mMergeOutput = false;
    private String mStandardOutput = null;
    private PrintWriter mStandardOutputDestination = null;

    /** If true, standard error is merged into the standard output kept; otherwise it goes to this process's. */
    public void setMergeOutput(boolean value) {
        mMergeOutput = value;
    }

    /** If set, the standard output is copied to this writer as it comes instead of being kept. */
    public void setStandardOutputDestination(PrintWriter value) {
        mStandardOutputDestination = value;
    }

    /**
     * Runs a command and waits for it.
     * @param command the command and its arguments
     * @param environment extra NAME=VALUE environment settings, or null
     * @param directory the working directory, or null for the current one
     * @return the exit status
     */
    public int runCommand(String[] command, String[] environment, File directory) {
        ProcessBuilder builder = new ProcessBuilder(command).directory(directory).redirectErrorStream(mMergeOutput);
        if (!mMergeOutput) {
            builder.redirectError(ProcessBuilder.Redirect.INHERIT);
        }
        if (environment != null) {
            for (String setting : environment) {
                int index = setting.indexOf('=');
                builder.environment().put(setting.substring(0, index), setting.substring(index + 1));
            }
        }
        try {
            Process process = builder.start();
            process.getOutputStream().close();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream stream = process.getInputStream()) {
                if (mStandardOutputDestination == null) {
                    stream.transferTo(output);
                } else {
                    new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).lines().forEach(line -> {
                        mStandardOutputDestination.println(line);
                        mStandardOutputDestination.flush();
                    });
                }
            }
            int status = process.waitFor();
            mStandardOutput = output.toString(StandardCharsets.UTF_8);
            return status;
        } catch (IOException exc) {
            throw new UncheckedIOException("Error running " + command[0] + ": " + exc.getMessage(), exc);
        } catch (InterruptedException exc) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("Interrupted running " + command[0], exc);
        }
    }

    /** The standard output of the last command run. */
    public String getStandardOutputString() {
        return mStandardOutput;
    }
}
