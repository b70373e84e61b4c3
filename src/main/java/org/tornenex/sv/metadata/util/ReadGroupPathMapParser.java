package org.tornenex.sv.metadata.util;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.tornenex.sv.commandline.ArgumentException;
import org.tornenex.sv.metadata.ReadGroupPath;
import org.tornenex.sv.util.FileUtilities;

/**
 * Parses files of values per read group path: lines of white-space separated fields "SAMPLE LIBRARY READGROUP VALUE",
 * where NA stands for a level left out (e.g. the read group, for values per library).
 * A first line starting with SAMPLE is a header.
 */
public class ReadGroupPathMapParser {

    public Map<ReadGroupPath, Integer> parseIntegerMap(File file) {
        Map<ReadGroupPath, Integer> map = new LinkedHashMap<ReadGroupPath, Integer>();
        try {
            for (String line : FileUtilities.parseStringList(file)) {
                String[] fields = line.split("\\s+");
                if (map.isEmpty() && fields[0].equals("SAMPLE")) {
                    continue;
                }
                if (fields.length != 4) {
                    throw new ArgumentException("Expected SAMPLE, LIBRARY, READGROUP and value in " + file + ": " + line);
                }
                ReadGroupPath path = new ReadGroupPath(parseId(fields[0]), parseId(fields[1]), parseId(fields[2]));
                map.put(path, Integer.valueOf(fields[3].trim()));
            }
        } catch (IOException exc) {
            throw new ArgumentException("Cannot read " + file + ": " + exc.getMessage(), exc);
        } catch (NumberFormatException exc) {
            throw new ArgumentException("Invalid number in " + file + ": " + exc.getMessage(), exc);
        }
        return map;
    }

    private static String parseId(String text) {
        return text.equals("NA") ? null : text;
    }
}
