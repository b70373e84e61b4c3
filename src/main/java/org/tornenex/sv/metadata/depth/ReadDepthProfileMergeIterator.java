/*
 * Merges read depth profile lines from several readers into one stream whose values follow a
 * single sample order. start() opens one reader per location and fixes the sample order, either
 * from the given list or from all readers' samples in reader order. It also builds maps from each
 * reader's columns to output columns; advance() then takes one line from each mapped reader per
 * step, checks that all readers are at the same bin, and scatters their values into NaN-filled
 * arrays. With one reader and no sample list, no maps are built and lines pass straight through.
 * The init methods only take effect when called before start(), and hasNext, peek and next throw
 * until start() has run.
 */
package org.tornenex.sv.metadata.depth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.PeekableIteratorBase;

/**
 * Iterator for reading merged records from a set of profile reader objects
 */
public class ReadDepthProfileMergeIterator extends PeekableIteratorBase<ReadDepthProfileLine> implements Iterable<ReadDepthProfileLine> {

    /**
     * These four fields are set by the constructor and init methods and read by start();
     * mProfileLocations is also indexed in the same order as mReaderArray for error messages.
     */
    private List<String> mProfileLocations = null;
    private GenomeInterval mInterval = null;
    private List<String> mSampleList = null;
    private boolean mIsStarted = false;

    /**
     * Built by start() and cleared by close(); advance() treats a null reader array as a closed
     * iterator.
     */
    private String[] mSampleArray = null;
    private ReadDepthProfileReader[] mReaderArray = null;
    /**
     * Row i maps column j of reader i to an index in mSampleArray, or -1 when that sample is not
     * wanted; a null row marks a reader that was empty at start, and a null array marks
     * single-reader pass-through.
     */
    private int[][] mReaderSampleMaps = null;


    /**
     * Creates an iterator from a list of input locations.
     * The iterator may optionally be initialized with initInterval() and initSampleList() before starting.
     *
     * @param profileLocations List of locations of read depth profiles
     */
    public ReadDepthProfileMergeIterator(List<String> profileLocations) {
        mProfileLocations = profileLocations;
    }

    /**
     * Initializes the optional interval restriction. Optional.
     */
    public void initInterval(GenomeInterval interval) {
        mInterval = interval;
    }

    /**
     * Initializes the optional sample list restriction. Optional.
     */
    public void initSampleList(List<String> sampleList) {
        mSampleList = sampleList;
    }

    /**
     * Starts iterating.
     */
    public void start() {
        // close() resets this flag, so start() can run again after a close and reopen the readers.
        if (mIsStarted) {
            throw new IllegalStateException("Iterator is already started");
        }
        
        int nReaders = mProfileLocations.size();
        ReadDepthProfileReader[] readerArray = new ReadDepthProfileReader[nReaders];
        int readerIndex = 0;
        for (String profileLocation : mProfileLocations) {
            // Every reader gets the same interval, which is null when no restriction was set.
            readerArray[readerIndex++] = new ReadDepthProfileReader(profileLocation, mInterval);
        }

        String[] sampleArray = null;
        if (mSampleList == null) {
            // Without a sample list, the output order is the readers' samples concatenated in
            // reader order.
            sampleArray = computeDefaultSampleArray(readerArray);
        } else {
            sampleArray = mSampleList.toArray(new String[mSampleList.size()]);
        }

        int[][] readerSampleMaps = null;
        // Maps are skipped only for a single reader with no sample list, and advance() relies on a
        // null map array meaning exactly that case.
        if (nReaders > 1 || mSampleList != null) {
            readerSampleMaps = computeSampleMaps(sampleArray, readerArray);
        }

        mSampleArray = sampleArray;
        mReaderArray = readerArray;
        mReaderSampleMaps = readerSampleMaps;

        // advance() runs before mIsStarted is set, so the first record is already loaded when
        // hasNext() is first called.
        advance();

        mIsStarted = true;
    }

    /**
     * Closes open resources.
     */
    @Override
    public void close() {
        if (mReaderArray != null) {
            for (ReadDepthProfileReader reader : mReaderArray) {
                reader.close();
            }
        }
        
        // With the reader array null, any later advance() returns without setting a next record.
        mReaderArray = null;
        mSampleArray = null;
        mReaderSampleMaps = null;
        mIsStarted = false;
    }

    /**
     * Returns the names of all samples in this iterator.
     */
    public String[] getSamples() {
        return mSampleArray;
    }

    /**
     * Returns this iterator
     */
    @Override
    public Iterator<ReadDepthProfileLine> iterator() {
        return this;
    }

    /**
     * Constructs a default sample array consisting of all samples in the input.
     */
    private String[] computeDefaultSampleArray(ReadDepthProfileReader[] readerArray) {
        List<String> sampleList = new ArrayList<>();
        Set<String> sampleSet = new HashSet<>();
        for (ReadDepthProfileReader reader : readerArray) {
            for (String sample : reader.getSamples()) {
                // Example: readers with samples [A,B] and [B,C] throw on B, while [A,B] and [C]
                // give [A,B,C].
                if (sampleSet.contains(sample)) {
                    throw new RuntimeException("Duplicate samples found in read depth profiles: " + sample);
                }
                sampleSet.add(sample);
                sampleList.add(sample);
            }
        }

        return sampleList.toArray(new String[sampleList.size()]);
    }

    /**
     * Constructs sample index maps for each reader.
     */
    private int[][] computeSampleMaps(String[] sampleArray, ReadDepthProfileReader[] readerArray) {
        int nSamples = sampleArray.length;
        int nReaders = readerArray.length;
        int[][] sampleMaps = new int[nReaders][];

        Map<String,Integer> sampleIndexMap = new HashMap<>();
        for (int i = 0; i < nSamples; ++i) {
            sampleIndexMap.put(sampleArray[i], i);
        }

        for (int i = 0; i < nReaders; ++i) {
            ReadDepthProfileReader reader = readerArray[i];
            // A reader with no lines gets a null map, so advance() skips it entirely rather than
            // reporting it as ended early.
            if (!reader.hasNext()) continue; // Maps default to null
            String[] readerSamples = reader.getSamples();
            int[] sampleMap = new int[readerSamples.length];

            for (int j = 0; j < readerSamples.length; ++j) {
                Integer sampleIndex = sampleIndexMap.get(readerSamples[j]);
                // Example: sample array [C,A] and reader samples [A,B,C] give the map [1,-1,0], so
                // B is dropped.
                sampleMap[j] = (sampleIndex == null) ? -1 : sampleIndex.intValue();
            }

            sampleMaps[i] = sampleMap;
        }

        return sampleMaps;
    }


    /**
     * Advances the iterator
     * Called internally; do not call explicitly.
     */
    @Override
    protected void advance() {
        if (mReaderArray == null) {
            // iterator is closed
            return;
        } else if (mReaderSampleMaps == null) {
            // Trivial case where there is only one input
            if (mReaderArray.length != 1) {
                throw new RuntimeException("Internal error: expected single reader");
            }
            ReadDepthProfileReader reader = mReaderArray[0];
            if (reader.hasNext()) {
                setNext(reader.next());
            }
            return;
        }

        // Collect and validate the next input line from all readers
        ReadDepthProfile.BinInfo binInfo = null;
        String[] samples = mSampleArray;
        double[] observed = new double[samples.length];
        double[] expected = new double[samples.length];
        // NaN marks a slot not yet written, so a sample that no reader supplies stays NaN in the
        // output. It also lets the check below detect a second write to the same slot.
        Arrays.fill(observed, Double.NaN);
        Arrays.fill(expected, Double.NaN);
        int nReaders = mReaderArray.length;
        for (int i = 0; i < nReaders; ++i) {
            ReadDepthProfileReader reader = mReaderArray[i];
            int[] sampleMap = mReaderSampleMaps[i];
            if (sampleMap == null) continue;

            // The first reader that yields a line sets binInfo; a later reader that has run out at
            // that point has fewer lines than the others.
            if (!reader.hasNext()) {
                if (binInfo != null) {
                    throw new RuntimeException("Reader ended prematurely at " + formatPosition(binInfo) + ": " +
                                               mProfileLocations.get(i));
                }
            } else {
                ReadDepthProfileLine line = reader.next();
                if (binInfo == null) {
                    binInfo = line.getBinInfo();
                } else if (!binInfo.equals(line.getBinInfo())) {
                    throw new RuntimeException("Mismatched profile bins: " + formatPosition(binInfo) +
                                               " and " + formatPosition(line.getBinInfo()));
                }

                double[] lineObserved = line.getObservedValues();
                double[] lineExpected = line.getExpectedValues();

                // Copy the fields using the sample map
                int nLineSamples = sampleMap.length;
                for (int j = 0; j < nLineSamples; ++j) {
                    int sampleIndex = sampleMap[j];
                    if (sampleIndex >= 0) {
                        // A slot that already holds a value means two reader columns map to the
                        // same sample.
                        if (!Double.isNaN(observed[sampleIndex]) || !Double.isNaN(expected[sampleIndex])) {
                            throw new RuntimeException("Internal error: Found multiple values for sample " +
                                                       samples[sampleIndex]);
                        }
                        observed[sampleIndex] = lineObserved[j];
                        expected[sampleIndex] = lineExpected[j];
                    }
                }
            }
        }

        // Once every mapped reader is exhausted, binInfo stays null, no next record is set, and
        // iteration ends.
        if (binInfo != null) {
            setNext(new ReadDepthProfileLine(binInfo, samples, observed, expected));
        }
    }

    private String formatPosition(ReadDepthProfile.BinInfo binInfo) {
        if (binInfo == null) return null;
        // Produces text such as chromosome:start-end for error messages.
        return String.format("%s:%d-%d",binInfo.getChromosome(),binInfo.getBinStart(),binInfo.getBinEnd());
    }


    /**
     * Checks if the iterator contains at least one remaining record.
     */
    @Override
    public boolean hasNext() {
        // hasNext, peek and next all check the started flag first, then delegate to the base
        // class, which holds the record loaded by advance().
        checkStarted();
        return super.hasNext();
    }

    /**
     * Returns the next record without advancing the iterator.
     */
    @Override
    public ReadDepthProfileLine peek() {
        checkStarted();
        return super.peek();
    }

    /**
     * Returns the next record.  The caller must not modify the returned object.
     */
    @Override
    public ReadDepthProfileLine next() {
        checkStarted();
        return super.next();
    }

    private void checkStarted() {
        if (!mIsStarted) {
            throw new IllegalStateException("Iterator has not been started");
        }
    }
}
