/*
 * Stores and reloads four genome sizes. writeGenomeSizes writes one line per size in NAMES order.
 * getGenomeSizes collects every two-field line by name, whatever the line order, and fails unless
 * all four names are present. Instances compare equal when their four values match.
 */
package org.tornenex.sv.metadata.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tornenex.sv.commandline.ArgumentException;
import org.tornenex.sv.util.io.FileLocation;

/**
 * The ploidy-adjusted genome sizes of a metadata directory (genome_sizes.txt):
 * masked and non-gap sizes for male and female, one "NAME<tab>value" line each.
 */
public class GenomeSizes {

    /**
     * This order fixes both the line order of written files and the index of each value in mSizes.
     */
    private static final String[] NAMES = { "MaskedSizeMale", "MaskedSizeFemale", "NonGapSizeMale", "NonGapSizeFemale" };

    private final long[] mSizes;

    private GenomeSizes(long[] sizes) {
        mSizes = sizes;
    }

    /** Writes the four genome sizes to a file. */
    public static void writeGenomeSizes(long maskedSizeMale, long maskedSizeFemale, long nonGapSizeMale, long nonGapSizeFemale, File outputFile) {
        long[] sizes = { maskedSizeMale, maskedSizeFemale, nonGapSizeMale, nonGapSizeFemale };
        List<String> lines = new ArrayList<String>();
        for (int i = 0; i < NAMES.length; i++) {
            lines.add(NAMES[i] + "\t" + sizes[i]);
        }
        try {
            // Files.write creates or truncates the file and writes the lines as UTF-8.
            Files.write(outputFile.toPath(), lines);
        } catch (IOException exc) {
            throw new RuntimeException("Cannot write genome sizes file " + outputFile + ": " + exc.getMessage(), exc);
        }
    }

    /** Reads a genome sizes file written by writeGenomeSizes. */
    public static GenomeSizes getGenomeSizes(FileLocation location) {
        Map<String, Long> valueMap = new HashMap<String, Long>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(location.newInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines that do not split into exactly two fields are skipped; a repeated name
                // keeps its last value, and names outside NAMES are ignored.
                String[] fields = line.trim().split("\t");
                if (fields.length == 2) {
                    valueMap.put(fields[0], Long.valueOf(fields[1]));
                }
            }
        } catch (IOException | NumberFormatException exc) {
            // A value that is not a valid long also ends up here, as an ArgumentException.
            throw new ArgumentException("Cannot read genome sizes file " + location + ": " + exc.getMessage(), exc);
        }
        // Sizes are taken in NAMES order, so a file missing any one of the four is rejected even
        // when the others are valid.
        long[] sizes = new long[NAMES.length];
        for (int i = 0; i < NAMES.length; i++) {
            if (!valueMap.containsKey(NAMES[i])) {
                throw new ArgumentException("Missing " + NAMES[i] + " in genome sizes file " + location);
            }
            sizes[i] = valueMap.get(NAMES[i]);
        }
        return new GenomeSizes(sizes);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GenomeSizes && Arrays.equals(mSizes, ((GenomeSizes) o).mSizes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(mSizes);
    }
}
