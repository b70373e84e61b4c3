/*
 * Streams the bins of a read depth profile as ReadDepthProfileLine objects, optionally limited to
 * one interval. The constructor opens the location and unwraps gzip when the stream content is
 * gzipped. It takes the sample names from the header columns after the first six, then calls
 * advance to read ahead the first matching line. advance skips lines outside the interval and
 * passes the next kept line to setNext, and readProfile drains what remains into one in-memory
 * ReadDepthProfile.
 */
package org.tornenex.sv.metadata.depth;

import htsjdk.samtools.util.IOUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.PeekableIteratorBase;
import org.tornenex.sv.util.io.FileLocation;

/**
 * Reads a read depth profile file, plain or gzipped, as written by ReadDepthProfiler.
 * The header is BIN CHR START END ELENGTH GCRATIO followed by one column per sample;
 * each line holds a bin with "gcBases,bases" and one "observed,expected" field per sample (NA if unknown).
 */
public class ReadDepthProfileReader extends PeekableIteratorBase<ReadDepthProfileLine> {

    /**
     * Header columns 0 to 5 are fixed (BIN, CHR, START, END, ELENGTH, GCRATIO), so sample columns
     * begin at index 6.
     */
    private static final int SAMPLE_OFFSET = 6;

    private String mLocation;
    private GenomeInterval mInterval;
    private BufferedReader mReader;
    private String[] mSamples;

    /** Opens a whole profile file. */
    public ReadDepthProfileReader(File profileFile) {
        // No interval is passed, so every bin is returned.
        this(profileFile.getPath(), null);
    }

    /**
     * Opens a profile, returning only the bins that overlap the interval (all bins if null).
     */
    public ReadDepthProfileReader(String location, GenomeInterval interval) {
        mLocation = location;
        mInterval = interval;
        try {
            InputStream stream = new FileLocation(location).newInputStream();
            // Compression is detected from the stream content, not from the file name.
            if (IOUtil.isGZIPInputStream(stream)) {
                stream = new GZIPInputStream(stream);
            }
            mReader = new BufferedReader(new InputStreamReader(stream));
            String header = mReader.readLine();
            // An empty file or a header without sample columns gives an empty sample list.
            String[] fields = (header == null) ? new String[0] : header.split("\t");
            mSamples = (fields.length <= SAMPLE_OFFSET)
                ? new String[0] : Arrays.copyOfRange(fields, SAMPLE_OFFSET, fields.length);
        } catch (IOException exc) {
            throw new RuntimeException("Error reading read depth profile " + location + ": " + exc.getMessage(), exc);
        }
        // Reads ahead so the first kept bin is ready before the caller asks for it.
        advance();
    }

    /** Returns the sample names in file column order. */
    public String[] getSamples() {
        return mSamples;
    }

    /** Reads the remaining bins into an in-memory profile. */
    public ReadDepthProfile readProfile() {
        List<ReadDepthProfile.BinInfo> binList = new ArrayList<>();
        List<double[]> observedList = new ArrayList<>();
        List<double[]> expectedList = new ArrayList<>();
        // Only bins not yet taken with next are collected, so calling readProfile after partial
        // iteration gives a partial profile.
        while (hasNext()) {
            ReadDepthProfileLine line = next();
            binList.add(line.getBinInfo());
            observedList.add(line.getObservedValues());
            expectedList.add(line.getExpectedValues());
        }
        return new ReadDepthProfile(binList.toArray(new ReadDepthProfile.BinInfo[0]), mSamples,
                                    observedList.toArray(new double[0][]), expectedList.toArray(new double[0][]));
    }

    @Override
    protected void advance() {
        // After close, mReader is null and advance does nothing.
        if (mReader == null) {
            return;
        }
        try {
            String text;
            // Lines outside the interval are skipped; at end of file the loop ends without
            // setNext, which ends the iteration.
            while ((text = mReader.readLine()) != null) {
                ReadDepthProfileLine line = parseLine(text.split("\t"));
                if (line != null) {
                    setNext(line);
                    return;
                }
            }
        } catch (IOException exc) {
            throw new RuntimeException("Error reading read depth profile " + mLocation + ": " + exc.getMessage(), exc);
        }
    }

    /** Parses a bin line, or returns null if it lies outside the interval. */
    private ReadDepthProfileLine parseLine(String[] fields) {
        // Every line must have exactly six fixed fields plus one per header sample; a mismatch
        // throws rather than misreading columns.
        if (fields.length != SAMPLE_OFFSET + mSamples.length) {
            throw new RuntimeException("Invalid read depth profile line in " + mLocation + ": " + String.join("\t", fields));
        }
        String chr = fields[1];
        int start = Integer.parseInt(fields[2]);
        int end = Integer.parseInt(fields[3]);
        // An interval end of 0 keeps the whole sequence; otherwise a bin is kept when it overlaps
        // the interval inclusively. With interval chr1:1000-2000, bin 1500-2500 is kept and bin
        // 2001-3000 is dropped.
        if (mInterval != null && !(chr.equals(mInterval.getSequenceName()) &&
                (mInterval.getEnd() == 0 || (start <= mInterval.getEnd() && mInterval.getStart() <= end)))) {
            return null;
        }
        // Field 5 holds "gcBases,bases", and field 4, the effective length, goes through
        // parseDouble so "NA" becomes NaN.
        String[] gc = fields[5].split(",");
        ReadDepthProfile.BinInfo binInfo = new ReadDepthProfile.BinInfo(chr, start, end, parseDouble(fields[4]),
                                                                        Integer.parseInt(gc[0]), Integer.parseInt(gc[1]));
        double[] observed = new double[mSamples.length];
        double[] expected = new double[mSamples.length];
        for (int i = 0; i < mSamples.length; i++) {
            // Each sample cell is "observed,expected", and "NA" in either part becomes NaN.
            String[] values = fields[SAMPLE_OFFSET + i].split(",");
            observed[i] = parseDouble(values[0]);
            expected[i] = parseDouble(values[1]);
        }
        return new ReadDepthProfileLine(binInfo, mSamples, observed, expected);
    }

    private static double parseDouble(String text) {
        // Only the exact text "NA" maps to NaN; any other non-numeric text throws
        // NumberFormatException.
        return text.equals("NA") ? Double.NaN : Double.parseDouble(text);
    }

    @Override
    public void close() {
        // The reader is nulled after closing, so a second close skips it.
        super.close();
        if (mReader != null) {
            try {
                mReader.close();
            } catch (IOException exc) {
                throw new RuntimeException("Error closing read depth profile " + mLocation, exc);
            }
            mReader = null;
        }
    }
}
