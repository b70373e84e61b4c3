package org.tornenex.sv.util;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.tornenex.sv.commandline.ArgumentException;

/**
 * Parses configuration parameters written as "name: value" (or "name value"),
 * one a line in a file ('#' starts a comment) or one an argument.
 */
public class ParameterParser {

    public ParameterBundle parseParameterFile(File file) throws IOException {
        return parseParameterList(FileUtilities.parseStringList(file));
    }

    public ParameterBundle parseParameterList(List<String> parameterList) {
        ParameterBundle parameters = new ParameterBundle();
        for (String entry : parameterList) {
            String[] fields = entry.trim().split("\\s*[:\\s]\\s*", 2);
            if (fields.length != 2 || fields[0].isEmpty()) {
                throw new ArgumentException("Invalid parameter (expected name:value): " + entry);
            }
            parameters.setParameter(fields[0], fields[1]);
        }
        return parameters;
    }
}
