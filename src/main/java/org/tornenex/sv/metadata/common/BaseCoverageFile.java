package org.tornenex.sv.metadata.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.tornenex.sv.metadata.ReadGroupPath;
import org.tornenex.sv.util.io.ErrorCheckingPrintWriter;
import org.tornenex.sv.util.io.FileLocation;

/**
 * A tab-delimited metadata file of values per read group: a header SAMPLE LIBRARY READGROUP
 * followed by the data column names, then one line per read group (NA for a missing id).
 * Subclasses format and parse the data columns.
 */
public abstract class BaseCoverageFile<T> {

    private static final String NA = "NA";

    private TreeMap<ReadGroupPath, T> mCoverageMap;
    private String[] mDataColumnNames = new String[0];

    protected BaseCoverageFile() {
        mCoverageMap = new TreeMap<>();
    }

    protected BaseCoverageFile(Map<ReadGroupPath, T> map) {
        mCoverageMap = new TreeMap<>(map);
    }

    protected void setDataColumnNames(String[] names) {
        mDataColumnNames = names;
    }

    /** Returns the (modifiable) map of values, sorted by read group. */
    public TreeMap<ReadGroupPath, T> getCoverageMap() {
        return mCoverageMap;
    }

    /** Formats the data columns of one read group. */
    protected abstract String[] formatCoverageColumns(T data);

    /** Parses the data columns of one read group. */
    protected abstract T parseCoverageColumns(String[] dataColumns);

    /** Adds the read groups of a file to this instance. */
    public void read(FileLocation inputFile) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputFile.newInputStream()))) {
            reader.readLine();
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split("\t");
                if (fields.length < 3) {
                    throw new RuntimeException("Invalid line in " + inputFile + ": " + line);
                }
                ReadGroupPath path = new ReadGroupPath(parseId(fields[0]), parseId(fields[1]), parseId(fields[2]));
                mCoverageMap.put(path, parseCoverageColumns(Arrays.copyOfRange(fields, 3, fields.length)));
            }
        } catch (IOException exc) {
            throw new RuntimeException("Error reading " + inputFile + ": " + exc.getMessage(), exc);
        }
    }

    /** Writes the header and one line per read group. */
    public void write(File outputFile) {
        try (ErrorCheckingPrintWriter writer = new ErrorCheckingPrintWriter(outputFile)) {
            writer.println("SAMPLE\tLIBRARY\tREADGROUP\t" + String.join("\t", mDataColumnNames));
            for (Map.Entry<ReadGroupPath, T> entry : mCoverageMap.entrySet()) {
                writer.println(entry.getKey().format("\t") + "\t" + String.join("\t", formatCoverageColumns(entry.getValue())));
            }
        }
    }

    private static String parseId(String text) {
        return text.equals(NA) ? null : text;
    }
}
