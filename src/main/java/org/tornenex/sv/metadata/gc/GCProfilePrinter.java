/*
 * Reads a map of read-group paths to GC profiles from a file and writes it as a tab-separated
 * table. Profiles can be limited to a set of sample ids. The first profile printed emits the
 * header line and fixes the expected bin count; each later profile, across calls until close, is
 * checked against that count before its row is written.
 */
package org.tornenex.sv.metadata.gc;

import java.util.Map;
import java.util.Set;

import org.tornenex.sv.metadata.ReadGroupPath;
import org.tornenex.sv.util.io.ErrorCheckingPrintWriter;
import org.tornenex.sv.util.io.FileLocation;

/**
 * Converts a GC Profile Map into a text file format.
 */
public class GCProfilePrinter {

    /**
     * Together these fields record the first printed profile; mHeader stays null until a header
     * line has been written.
     */
    private ErrorCheckingPrintWriter mPrintWriter = null;
    private String mHeader = null;
    private ReadGroupPath mHeaderPath = null;
    private int mBinCount = 0;

    public GCProfilePrinter(ErrorCheckingPrintWriter writer) {
        mPrintWriter = writer;
    }

    public void close() {
        if (mPrintWriter != null) mPrintWriter.flush();
        mPrintWriter = null;
        mHeader = null;
        mHeaderPath = null;
        mBinCount = 0;
    }

    public void printGCProfiles(FileLocation inputFile) {
        printGCProfiles(inputFile, null);
    }

    public void printGCProfiles(FileLocation inputFile, Set<String> sampleSet) {
        Map<ReadGroupPath,GCProfile> profileMap =
            new GCProfileMapLoader().loadProfileMap(inputFile);
        for (Map.Entry<ReadGroupPath,GCProfile> entry : profileMap.entrySet()) {
            ReadGroupPath rgpath = entry.getKey();
            GCProfile profile = entry.getValue();
            // filter by sampleSet
            if (sampleSet != null) {
                // A null sampleSet applies no filter, so every profile in the map is printed.
                if (!sampleSet.contains(rgpath.getSampleId())) continue;
            }
            printProfileInternal(rgpath, profile);
        }
    }

    private void printProfileInternal(ReadGroupPath path, GCProfile profile) {
        if (mHeader == null) {
            String header = formatHeader(path, profile);
            printLine(header);
            mHeader = header;
            mHeaderPath = path;
            mBinCount = getBinCount(profile);
        }
        else {
            // For example, if the first profile had 100 bins and a later one has 50, this throws
            // and names both paths rather than write a misaligned row.
            if (getBinCount(profile) != mBinCount) throw new RuntimeException(
                "GC profiles have incompatible headers for entries: " + 
                mHeaderPath.format("/") + " and " + path.format("/"));
        }
        printLine(formatProfile(path, profile));
    }

    private String formatHeader(ReadGroupPath path, GCProfile profile) {
        StringBuilder builder = new StringBuilder();
        addField(builder, "SAMPLE");
        addField(builder, "LIBRARY");
        addField(builder, "READGROUP");
        addField(builder, "NBINS");
        double[] array = profile.getProfileArray();
        // Bin columns are numbered from one, giving BIN1 through BINn for n bins.
        for (int i=0; i<array.length; i++) addField(builder, "BIN"+(i+1));
        return builder.toString();
    }

    private String formatProfile(ReadGroupPath path, GCProfile profile) {
        StringBuilder builder = new StringBuilder();
        // The path is joined with tabs so its parts fill the leading identifier columns ahead of
        // NBINS.
        addField(builder, path.format("\t"));
        double[] array = profile.getProfileArray();
        addField(builder, array.length);
        for (int i=0; i<array.length; i++) {
            // Each value gets three decimals, so 0.45678 prints as 0.457, and NaN prints as NA.
            addField(builder, formatDouble("%1.3f", array[i]));
        }
        return builder.toString();
    }

    private int getBinCount(GCProfile profile) {
        return profile.getProfileArray().length;
    }

    private void printLine(String line) {
        mPrintWriter.println(line);
    }

    private void addField(StringBuilder builder, Object value) {
        // A tab goes only between fields, so a line never starts with one.
        if (builder.length() > 0) builder.append('\t');
        builder.append(value);
    }

    private String formatDouble(String format, Double value) {
        if (value == null || value.isNaN()) return "NA";
        else return String.format(format, value);
    }

}
