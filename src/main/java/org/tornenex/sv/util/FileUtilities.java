/*
 * Reads small text inputs as value lists, file lists or key/value maps, all built on
 * parseStringList. That method trims each line and drops blanks and '#' lines. Each file is read
 * whole with Files.readAllLines, and read errors reach the caller as IOException.
 */
package org.tornenex.sv.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Readers for simple text input files.
 */
public class FileUtilities {

    private FileUtilities() {
    }

    /**
     * Reads one value a line, skipping blank lines and '#' comments.
     */
    public static List<String> parseStringList(File file) throws IOException {
        return parseStringList(file.toPath());
    }

    public static List<String> parseStringList(Path path) throws IOException {
        List<String> result = new ArrayList<String>();
        for (String line : Files.readAllLines(path)) {
            // Trimming first means an indented '#' still marks a comment and a line of only
            // whitespace counts as blank.
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
                result.add(line);
            }
        }
        return result;
    }

    public static List<File> parseFileList(File file) throws IOException {
        List<File> result = new ArrayList<File>();
        for (String path : parseStringList(file)) {
            result.add(new File(path));
        }
        return result;
    }

    /**
     * Reads a key and a value a line, separated by white space.
     */
    public static Map<String, String> parseStringMap(File file) throws IOException {
        Map<String, String> result = new LinkedHashMap<String, String>();
        for (String line : parseStringList(file)) {
            // A limit of 2 splits only at the first run of whitespace, so a value may hold spaces;
            // e.g. "name  a b" gives key "name" and value "a b".
            String[] fields = line.split("\\s+", 2);
            if (fields.length != 2) {
                throw new IOException("Invalid line in " + file + " (expected key and value): " + line);
            }
            // A repeated key keeps the later value but stays at its first position in the
            // LinkedHashMap.
            result.put(fields[0], fields[1].trim());
        }
        return result;
    }
}
