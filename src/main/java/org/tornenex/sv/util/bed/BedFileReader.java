/*
 * Reads BED regions lazily through one BufferedReader opened in the constructor. The constructor
 * only opens the file. Each iterator() call builds an iterator that at once pulls the next region
 * through readLine, which skips header and blank lines and hands the rest to parseLine. Every
 * iterator shares the same reader, so together they pass over the file only once. mLineNumber
 * counts every physical line, skipped ones included, so error messages point at the real line. The
 * caller must call close().
 */
package org.tornenex.sv.util.bed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.tornenex.sv.commandline.ArgumentException;
import org.tornenex.sv.util.GenomeInterval;

/**
 * Reads the regions of a BED file (0-based start, exclusive end), skipping blank, comment,
 * track and browser lines.
 */
public class BedFileReader implements Iterable<BedFileLine> {

    private final File mFile;
    private final BufferedReader mReader;
    private int mLineNumber = 0;

    public BedFileReader(File file) {
        mFile = file;
        try {
            // A missing or unreadable file surfaces as FileNotFoundException, an IOException, and
            // is reported as a bad argument.
            mReader = new BufferedReader(new FileReader(file));
        } catch (IOException exc) {
            throw new ArgumentException("Cannot open BED file " + file + ": " + exc.getMessage(), exc);
        }
    }

    public void close() {
        try {
            mReader.close();
        } catch (IOException exc) {
            throw new RuntimeException("Error closing " + mFile + ": " + exc.getMessage(), exc);
        }
    }

    /** Iterates once over the regions of the file. */
    @Override
    public Iterator<BedFileLine> iterator() {
        return new Iterator<BedFileLine>() {
            // Reads one region ahead when the iterator is created, so hasNext needs no I/O.
            private BedFileLine mNext = readLine();

            public boolean hasNext() {
                return mNext != null;
            }

            public BedFileLine next() {
                if (mNext == null) {
                    throw new NoSuchElementException();
                }
                BedFileLine line = mNext;
                mNext = readLine();
                return line;
            }
        };
    }

    private BedFileLine readLine() {
        try {
            String line;
            while ((line = mReader.readLine()) != null) {
                mLineNumber++;
                String text = line.trim();
                // Tests the trimmed text, so indented comment or header lines are skipped too.
                if (text.isEmpty() || text.startsWith("#") || text.startsWith("track") || text.startsWith("browser")) {
                    continue;
                }
                return parseLine(text);
            }
            return null;
        } catch (IOException exc) {
            throw new RuntimeException("Error reading " + mFile + ": " + exc.getMessage(), exc);
        }
    }

    private BedFileLine parseLine(String text) {
        // Splits on any run of spaces or tabs; columns after the third, such as a name or score,
        // are ignored.
        String[] fields = text.split("\\s+");
        try {
            if (fields.length >= 3) {
                // Adding 1 to the start turns 0-based into 1-based, and the exclusive 0-based end
                // equals the inclusive 1-based end, so "chr1 0 100" becomes chr1:1-100.
                return new BedFileLine(new GenomeInterval(fields[0], Integer.parseInt(fields[1]) + 1, Integer.parseInt(fields[2])));
            }
        } catch (NumberFormatException exc) {
            // reported below
        }
        // Reached both when there are fewer than three fields and when a coordinate is not an
        // integer.
        throw new ArgumentException("Invalid BED line " + mLineNumber + " in " + mFile + ": " + text);
    }
}
