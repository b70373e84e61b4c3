package org.tornenex.sv.discovery;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.tornenex.sv.common.ReadCountAlgorithm;
import org.tornenex.sv.common.ReadCountCache;
import org.tornenex.sv.dataset.DataSet;
import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.Unchecked;

/**
 * Wrapper class for ReadCountCache.
 */
class DiscoveryReadCountCache3 implements DiscoveryReadCountCache {

    private ReadCountCache mCache = null;
    private ReadCountAlgorithm mReadCountAlgorithm = null;

    private DataSet mDataSet = null;
    private Set<String> mSampleSet = null;

    /**
     * Constructor.
     */
    DiscoveryReadCountCache3(DataSet dataSet, ReadCountCache cache) {
        mCache = cache;
        mDataSet = dataSet;
        mSampleSet = new LinkedHashSet<String>(dataSet.getSampleList()); // Optimization: Cache sample set to save Set instantiation cost in each call
    }

    /**
     * Initializes the read count algorithm resource.
     */
    void initReadCountAlgorithm(ReadCountAlgorithm value) {
        mReadCountAlgorithm = value;
    }

    /**
     * Returns a map of read counts per sample for the specified interval.
     * @param interval Requested genome interval
     * @return Map of sample name => read count
     */
    public Map<String,Long> getReadCounts(final GenomeInterval interval) {
        return Unchecked.cast(mCache.getReadCounts(Arrays.asList(interval), mSampleSet, mReadCountAlgorithm));
    }

    public void close() {
        if (mCache != null) {
            mCache.close();
        }
    }
}
