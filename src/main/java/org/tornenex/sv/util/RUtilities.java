package org.tornenex.sv.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Helpers for running the toolkit's R scripts.
 */
public class RUtilities {

    private RUtilities() {
    }

    /**
     * Returns the path of an R script: the name itself if it is a file, otherwise the script
     * shipped with the toolkit as resource R/NAME, copied to a temporary file.
     */
    public static String findRScript(String script) {
        if (new File(script).isFile()) {
            return script;
        }
        try (InputStream stream = RUtilities.class.getResourceAsStream("/R/" + script)) {
            if (stream == null) {
                throw new RuntimeException("R script not found: " + script);
            }
            File file = File.createTempFile(new File(script).getName().replace(".R", "") + "_", ".R");
            file.deleteOnExit();
            Files.copy(stream, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return file.getPath();
        } catch (IOException exc) {
            throw new UncheckedIOException("Error extracting R script " + script + ": " + exc.getMessage(), exc);
        }
    }

    /**
     * Runs a command (its standard error goes to this process's) and returns its standard output;
     * throws if it exits with a non-zero status.
     */
    public static String runSimpleCommand(String[] command, File directory) {
        CommandRunner runner = new CommandRunner();
        int status = runner.runCommand(command, null, directory);
        String output = runner.getStandardOutputString();
        if (status != 0) {
            throw new RuntimeException("Command " + String.join(" ", command) + " failed with status " + status + ": " + output);
        }
        return output;
    }

    /** Formats a number for R: NA for null or NaN, Inf/-Inf for infinities. */
    public static String formatNumberForR(Number value) {
        if (value == null) {
            return "NA";
        }
        if (value instanceof Double || value instanceof Float) {
            return formatDoubleForR(value.doubleValue());
        }
        return value.toString();
    }

    /** Formats a double for R: NA for NaN, Inf/-Inf for infinities. */
    public static String formatDoubleForR(double value) {
        if (Double.isNaN(value)) {
            return "NA";
        }
        if (Double.isInfinite(value)) {
            return (value > 0) ? "Inf" : "-Inf";
        }
        return Double.toString(value);
    }

    /** Parses a number written by R: null for NA, a Long for a whole number, otherwise a Double. */
    public static Number parseNumberFromR(String text) {
        if (text.equals("NA")) {
            return null;
        }
        if (text.matches("-?\\d+")) {
            return Long.valueOf(text);
        }
        return parseDoubleFromR(text);
    }

    /** Parses a double written by R (NA, NaN, Inf and -Inf included). */
    public static double parseDoubleFromR(String text) {
        switch (text) {
            case "NA":
            case "NaN":
                return Double.NaN;
            case "Inf":
                return Double.POSITIVE_INFINITY;
            case "-Inf":
                return Double.NEGATIVE_INFINITY;
            default:
                return Double.parseDouble(text);
        }
    }

    /** Parses doubles written by R. */
    public static double[] parseDoubleArrayFromR(String[] fields) {
        double[] result = new double[fields.length];
        for (int i = 0; i < fields.length; i++) {
            result[i] = parseDoubleFromR(fields[i]);
        }
        return result;
    }
}
