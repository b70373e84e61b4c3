package org.tornenex.sv.metadata.depth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tornenex.sv.commandline.ArgumentException;
import org.tornenex.sv.mask.GenomeMask;
import org.tornenex.sv.metadata.MetaData;
import org.tornenex.sv.stats.StatUtilities;
import org.tornenex.sv.util.GenomeInterval;

/**
 * Computes read depth statistics based on a read depth profile. For a range of
 * samples and window sizes, equal to the number of read depth profile bins to merge,
 * statistics are computed.
 *
 * Statistics are collected using a specified minimum window density based on the effective
 * lengths of the bins within a window relative to the total window length. An unspecified
 * (NaN) or negative density threshold disables density filtering. A maximal fraction of masked
 * bases allowed in a window may be specified as an additional filter. An unspecified (NaN)
 * masked base fraction disables masked base filtering. Masked base fractions need to be
 * registered with the 'setGenomeMask' method.
 *
 * Fragments per base values are taken from the meta data, if available.
 *
 * @see ReadDepthProfileMergeIterator
 *
 */
public class ReadDepthStatisticsAlgorithm {

    //// Constants ////

    // Depth buffer size
    private static final int DEPTH_BUFFER_SIZE = 10000;


    //// Input parameters ////

    // General parameters
    private boolean mDebug = false;
    private boolean mVerbose = false;

    // Read depth profile locations
    private List<String> mProfileLocations = null;

    // Meta data
    private MetaData mMetaData = null;

    // Genome mask
    private GenomeMask mGenomeMask = null;

    // Genomic interval
    private GenomeInterval mInterval = null;

    // Samples
    private List<String> mSampleList = null;

    // Binned profiles: statistics collectors are created for each given number of bins
    private int[] mBinsToMergeValues = new int[]{1};

    // Window filter parameters
    private double mDensityThreshold = Double.NaN;
    private double mMaskedFractionThreshold = Double.NaN;


    //// Internal algorithm variables ////

    // Bin effective length (computed once)
    private double mBinEffectiveLength = Double.NaN;

    // Fragments per base values, cached in a map
    private Map<String, Double> mFragmentsPerBaseMap = null;


    //// Public API ////

    /**
     * Enable/disable debug output
     *
     * @param value debug output-mode
     */
    public void setDebug(boolean value) {
        mDebug = value;
    }

    /**
     * Enable/disable verbose mode
     *
     * @param value verbose mode
     */
    public void setVerbose(boolean value) {
        mVerbose = value;
    }

    /**
     * Set read depth profile locations
     *
     * @param value read depth profile locations
     */
    public void setProfileLocations(List<String> value) {
        mProfileLocations = value;
    }

    /**
     * Set meta data
     *
     * @param value meta data
     */
    public void setMetaData(MetaData value) {
        mMetaData = value;
    }

    /**
     * Set genome mask
     *
     * @param value genome mask
     */
    public void setGenomeMask(GenomeMask value) {
        mGenomeMask = value;
    }

    /**
     * Set genome interval
     *
     * @param value genome interval
     */
    public void setInterval(GenomeInterval value) {
        mInterval = value;
    }

    /**
     * Set sample list
     *
     * @param value sample list
     */
    public void setSampleList(List<String> value) {
        mSampleList = value;
    }

    /**
     * Set bin numbers to merge
     *
     * @param value bin numbers to merge
     */
    public void setBinsToMergeValues(int[] value) {
        mBinsToMergeValues = value;
    }

    /**
     * Set density threshold. A NaN or negative value disables density filtering.
     *
     * @param value density threshold
     */
    public void setDensityThreshold(double value) {
        mDensityThreshold = value;
    }

    /**
     * Set masked fraction threshold. A NaN value disables masked base filtering.
     *
     * @param value masked fraction threshold
     */
    public void setMaskedFractionThreshold(double value) {
        mMaskedFractionThreshold = value;
    }

    /**
     * Computes read dept statistics and returns them as a list. One entry is generated for
     * each sample and each window size, according to the number of bins to merge.
     *
     * @return read dept statistics
     */
    public List<ReadDepthStatistics> computeStatistics() {

        // The try-with-resources block closes the iterator even when collector creation throws for
        // an unknown or duplicate sample. Collectors are built after start(), because the sample
        // order comes from the started iterator.
        try (ReadDepthProfileMergeIterator profileIterator = createProfileIterator()) {
            List<StatisticsCollector> collectorList = createCollectorList(profileIterator);
            processProfiles(profileIterator, collectorList);
            return extractStatistics(collectorList);
        }
    }


    //// Profile processing ////


    //----------------------------------------
    // Profile iterator creation
    //----------------------------------------


    /**
     * Creates a merged read depth profile iterator for the profile resources.
     */
    private ReadDepthProfileMergeIterator createProfileIterator() {

        ReadDepthProfileMergeIterator iterator = new ReadDepthProfileMergeIterator(mProfileLocations);
        // Interval and sample restrictions are applied before start(). A null field skips that
        // call.
        if (mInterval != null) {
            iterator.initInterval(mInterval);
        }
        if (mSampleList != null) {
            iterator.initSampleList(mSampleList);
        }
        iterator.start();
        return iterator;
    }

    /**
     * Creates the list of statistics collectors for the various samples and
     * statistics intervals (bins to merge). The collectors are then notified
     * of processed bins.
     *
     * @param profileIterator profile iterator
     * @return collector list
     */
    private List<StatisticsCollector> createCollectorList(ReadDepthProfileMergeIterator profileIterator) {

        // Without an explicit sample list, every sample in the profiles gets collectors, in
        // profile order.
        List<String> sampleList = mSampleList;
        if (sampleList == null) {
            sampleList = Arrays.asList(profileIterator.getSamples());
        }
        // The index is the sample's column in the observed and expected value arrays of each
        // profile line.
        Map<String, Integer> sampleIndexMap = computeSampleIndexMap(profileIterator);
        int binsToMergeValues[] = mBinsToMergeValues;

        // Collectors are ordered by sample, then by bins-to-merge value, and the returned
        // statistics keep this order. Example: samples A and B with values {1, 10} give A/1, A/10,
        // B/1, B/10.
        List<StatisticsCollector> collectorList = new ArrayList<>();
        for (String sample : sampleList) {
            Integer sampleIndex = sampleIndexMap.get(sample);
            if (sampleIndex == null)
                throw new ArgumentException("No depth data available for sample: " + sample);
            for (int binsToMerge : binsToMergeValues) {
                collectorList.add(new StatisticsCollector(sample, sampleIndex, binsToMerge));
            }
        }
        return collectorList;
    }

    /**
     * Creates a sample == index map from the sample array.
     */
    private Map<String, Integer> computeSampleIndexMap(ReadDepthProfileMergeIterator profileIterator) {

        Map<String, Integer> resultMap = new HashMap<String, Integer>();
        String[] sampleArray = profileIterator.getSamples();
        for (int sampleIndex = 0; sampleIndex < sampleArray.length; sampleIndex++) {
            String sample = sampleArray[sampleIndex];
            // put returns the previous index, so a sample name that occurs twice in the profiles
            // is rejected rather than silently remapped.
            if (resultMap.put(sample, sampleIndex) != null)
                throw new ArgumentException("Duplicate depth data found for sample: " + sample);
        }
        return resultMap;
    }


    //----------------------------------------
    // Profile processing
    //----------------------------------------


    /**
     * Process the profiles from the profile iterator and pass every bin to all
     * registered statistics collectors for further processing and computation
     * of statistics.
     *
     * @param profileIterator profile iterator
     */
    private void processProfiles(ReadDepthProfileMergeIterator profileIterator,
                                 List<StatisticsCollector> collectorList) {

        while (profileIterator.hasNext()) {
            ReadDepthProfileLine bin = profileIterator.next();
            // Only the effective length of the first bin is kept.
            cacheBinEffectiveLength(bin);
            // Masked bases depend only on the bin position, so they are counted once per bin and
            // shared by all collectors.
            BinStatistics binStats = computeBinStatistics(bin);
            for (StatisticsCollector collector : collectorList) {
                collector.processBin(bin, binStats);
            }
        }
    }

    /**
     * Caches the bin effective length in the mBinEffectiveLength field.
     */
    private void cacheBinEffectiveLength(ReadDepthProfileLine bin) {

        if (Double.isNaN(mBinEffectiveLength)) {
            mBinEffectiveLength = bin.getBinInfo().getEffectiveLength();
        }
    }

    /**
     * Finishes all collectors and returns the statistics compiled by the collectors.
     */
    private List<ReadDepthStatistics> extractStatistics(List<StatisticsCollector> collectorList) {

        List<ReadDepthStatistics> resultList = new ArrayList<ReadDepthStatistics>();
        for (StatisticsCollector collector : collectorList) {
            // finish must come before computeStatistics so that a trailing partial window is
            // dropped rather than counted.
            collector.finish();
            resultList.add(collector.computeStatistics());
        }
        return resultList;
    }

    /**
     * Computes bin statistics and returns them in a BinStatistics object.
     */
    private BinStatistics computeBinStatistics(ReadDepthProfileLine bin) {

        // Number of masked bases
        int maskedBases = 0;
        // Without a mask every bin has zero masked bases, so the masked fraction filter passes
        // every window for any non-negative threshold.
        if (mGenomeMask != null) {
            ReadDepthProfile.BinInfo binInfo = bin.getBinInfo();
            GenomeInterval binInterval = new GenomeInterval(binInfo.getChromosome(),
                    binInfo.getBinStart(), binInfo.getBinEnd());
            // The masked base count is the number of set bits over the bin's start to end.
            maskedBases = mGenomeMask.getBitMask(binInterval).cardinality();
        }
        return new BinStatistics(maskedBases);
    }

    /**
     * Get fragments per base value for a sample. Caches the map of fragments per base values.
     */
    private double getFragmentsPerBase(String sample) {

        // Load the value from the MetaData object
        if (mFragmentsPerBaseMap == null) {
            // A NaN fragments per base value comes from missing meta data, a missing map or a
            // missing sample entry, and it makes RDVar NaN as well.
            if (mMetaData == null)
                return Double.NaN;
            // Only a non-null map is cached; a null result is fetched again on the next call.
            mFragmentsPerBaseMap = mMetaData.getSampleFragmentsPerBaseMap();
            if (mFragmentsPerBaseMap == null)
                return Double.NaN;
        }

        // Look up the value in the map
        Double value = mFragmentsPerBaseMap.get(sample);
        return value == null ? Double.NaN : value;
    }


    //// Data structures ////


    /**
     * Statistics collector collects the statistics across bins for one sample and
     * number of bins to merge.
     */
    private class StatisticsCollector {

        // Sample id
        private String mSample = null;

        // Sample index
        private int mSampleIndex = 0;

        // Number of bins to merge
        private int mBinsToMerge = 0;

        // Number of windows
        private int mWindowCount = 0;

        // Effective length over all windows
        private double mEffectiveLength = 0;

        // Buffer to collect the window depth values
        // It is used as a dynamic array to keep all depth values of counted windows and
        // allows to easily compute order statistics; windows without expected counts are stored as NaN
        private DoubleBuffer mDepthBuffer = null;

        // Window counts per bin
        private String mWindowChromosome = null;
        private int mWindowStart = 0;
        private int mWindowEnd = 0;
        private double mWindowEffectiveLength = 0;
        private int mWindowMaskedBases = 0;
        private double mWindowObserved = 0;
        private double mWindowExpected = 0;
        private double mWindowBinCount = 0;

        /**
         * Constructor. Initializes the collector with the sample id, sample index, and
         * number of bins to merge for the window size.
         *
         * @param sample sample id
         * @param sampleIndex sample index
         * @param binsToMerge number of bins to merge
         */
        StatisticsCollector(String sample, int sampleIndex, int binsToMerge) {
            mSample = sample;
            mSampleIndex = sampleIndex;
            mBinsToMerge = binsToMerge;
            mDepthBuffer = new DoubleBuffer(DEPTH_BUFFER_SIZE);
        }

        /**
         * Finish processing. Should be called after all bins have been processed.
         */
        void finish() {

            // Discard the last incomplete window
            resetCurrentWindow();
        }

        /**
         * Computes the statistics for the processed bins. The statistics are stored
         * in a ReadDepthStatistics statistics object and returned to the caller.
         */
        ReadDepthStatistics computeStatistics() {

            // Compile the statistics
            double effectiveLength = mEffectiveLength;
            // Any fractional part of the summed effective length is truncated.
            long bases = (long)effectiveLength;
            double fragsPerBase = getFragmentsPerBase(mSample);
            int binsToMerge = mBinsToMerge;

            // Median window depth and MAD
            double[] depthValues = mDepthBuffer.toArray();
            // NaN depths from windows without expected counts are part of the array passed to the
            // median and MAD.
            double median = StatUtilities.computeMedian(depthValues);
            double mad = StatUtilities.computeMAD(depthValues, median);

            // Mean effective length per window
            double windowEffectiveLength = effectiveLength / mWindowCount;

            // RDVar: MAD^2 * fragments per base * mean window effective length
            double rdvar = mad * mad * fragsPerBase * windowEffectiveLength;
            // With no counted windows the mean window length is 0.0 / 0 = NaN, so RDVar is NaN.
            // Example RDVar: MAD 0.1, 0.5 fragments per base and a mean window effective length of
            // 2000 give 0.01 * 0.5 * 2000 = 10.
            return new ReadDepthStatistics(mSample, mInterval, bases, fragsPerBase,
                    binsToMerge, mWindowCount, median, mad, rdvar);
        }

        /**
         * Processes a bin. Collects the read counts observed at and expected for the
         * bin into windows according to mBinsToMerge. The window counts are then added
         * to the total counts if they pass the filter criteria.
         *
         * @param bin read depth profile bin to process
         * @param binStats bin statistics
         */
        void processBin(ReadDepthProfileLine bin, BinStatistics binStats) {

            ReadDepthProfile.BinInfo binInfo = bin.getBinInfo();
            // These are the values of this collector's sample, read through its column index.
            double observed = bin.getObservedValues()[mSampleIndex];
            double expected = bin.getExpectedValues()[mSampleIndex];

            // Reset current window before a new chromosome is processed
            if (!binInfo.getChromosome().equals(mWindowChromosome)) {
                // A chromosome change drops the unfinished window. Windows therefore never span
                // chromosomes, and bins left over at a chromosome end, short of mBinsToMerge, are
                // not counted.
                resetCurrentWindow();
            }

            // Initialize our window on the first bin in the window
            if (mWindowBinCount == 0) {
                // The start comes from the window's first bin. The end is overwritten by each
                // added bin, so it ends up as the last bin's end.
                mWindowChromosome = binInfo.getChromosome();
                mWindowStart = binInfo.getBinStart();
            }
            mWindowEnd = binInfo.getBinEnd();

            // Add to current window
            mWindowEffectiveLength += binInfo.getEffectiveLength();
            mWindowMaskedBases += binStats.getMaskedBases();
            mWindowObserved += observed;
            mWindowExpected += expected;
            mWindowBinCount++;

            // Conclude window if reached mBinsToMerge
            if (mWindowBinCount == mBinsToMerge) {
                // A window holds exactly mBinsToMerge consecutive bins and is closed on the bin
                // that reaches that count.
                processCurrentWindow();
            }
        }

        /**
         * Closes the current window, and adds the window to the totals if it passes
         * window filters. Windows without expected counts get a NaN depth value.
         */
        private void processCurrentWindow() {

            if (shouldCountCurrentWindow()) {
                // Example: 90 observed over 100 expected gives a depth of 0.9. An expected count
                // of 0 gives NaN, and that window still adds to the window count and the effective
                // length.
                double windowDepth = (mWindowExpected > 0f) ? (mWindowObserved / mWindowExpected) : Double.NaN;
                mDepthBuffer.add(windowDepth);
                mEffectiveLength += mWindowEffectiveLength;
                mWindowCount++;
            }

            // Reset window counts
            resetCurrentWindow();
        }

        /**
         * Resets the current window to the "undefined" state.
         */
        private void resetCurrentWindow() {

            mWindowChromosome = null;
            mWindowStart = 0;
            mWindowEnd = 0;
            mWindowEffectiveLength = 0;
            mWindowMaskedBases = 0;
            mWindowObserved = 0f;
            mWindowExpected = 0f;
            mWindowBinCount = 0;
        }

        /**
         * Returns true, if the current window passes all filter criteria.
         */
        private boolean shouldCountCurrentWindow() {

            // Density filter
            if (!Double.isNaN(mDensityThreshold)) {
                // Coordinates are inclusive and the size runs from the first bin's start to the
                // last bin's end. Example: bins 1-100 and 101-200 give a size of 200, and an
                // effective length of 150 then gives a density of 0.75.
                int windowSize = mWindowEnd - mWindowStart + 1;
                double windowDensity = mWindowEffectiveLength / windowSize;
                // A density equal to the threshold passes.
                if (windowDensity < mDensityThreshold) {
                    return false;
                }
            }

            // Masked fraction filter
            if (!Double.isNaN(mMaskedFractionThreshold)) {
                int windowSize = mWindowEnd - mWindowStart + 1;
                double maskedFraction = (double)mWindowMaskedBases / windowSize;
                // Example: 30 masked bases in a 200-base window give 0.15. A fraction equal to the
                // threshold passes.
                if (maskedFraction > mMaskedFractionThreshold) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Bin statistics for use within the algorithm.
     */
    private static class BinStatistics {

        private int mMaskedBases = 0;

        BinStatistics(int maskedBases) {
            mMaskedBases = maskedBases;
        }

        int getMaskedBases() {
            return mMaskedBases;
        }
    }

    /**
     * An auto-resizing buffer for depth values. The buffer values are stored in a "list
     * of buffers" data structure which allows for efficient storing of data. The buffer
     * expands as necessary and supports conversion to a plain double array.
     */
    private static class DoubleBuffer {

        // Buffer size
        private int mBufferSize = 0;

        // Current write position
        private int mCurrentPosition = 0;

        // Current buffer
        private double[] mCurrentBuffer = null;

        // List of buffers
        private List<double[]> mBuffers = new ArrayList<double[]>();

        /**
         * Constructor. Initializes the buffer with a specific buffer size. The size
         * must be positive.
         *
         * @param bufferSize buffer size
         */
        DoubleBuffer(int bufferSize) {
            // A zero size would make each add allocate an empty block and then fail on the write.
            if (bufferSize < 1)
                throw new IllegalArgumentException("Buffer size must be positive: " + bufferSize);
            mBufferSize = bufferSize;
        }

        /**
         * Adds a values to the buffer.
         */
        void add(double value) {

            // A new block is allocated on the first add and whenever the current block is full.
            // Earlier blocks are never copied or resized.
            if (mCurrentBuffer == null || mCurrentPosition >= mBufferSize) {
                double[] buffer = new double[mBufferSize];
                mBuffers.add(buffer);
                mCurrentBuffer = buffer;
                mCurrentPosition = 0;
            }
            mCurrentBuffer[mCurrentPosition++] = value;
        }

        /**
         * Tranforms the values in the buffer to a plain double array.
         */
        double[] toArray() {

            int bufferCount = mBuffers.size();
            if (bufferCount == 0)
                return new double[0];
            // Only the last block can be partly filled. Example: a size of 10000, three blocks and
            // a position of 42 give 20042 values.
            int arraySize = mBufferSize * (bufferCount - 1) + mCurrentPosition;
            double[] result = new double[arraySize];

            int offset = 0;
            for (double[] buffer : mBuffers) {
                // Every block is a separately allocated array, so only the last one matches
                // mCurrentBuffer.
                int copyLength = (buffer == mCurrentBuffer) ? mCurrentPosition : mBufferSize;
                System.arraycopy(buffer, 0, result, offset, copyLength);
                offset += copyLength;
            }
            return result;
        }

    }
}
