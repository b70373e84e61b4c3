/*
 * Holds a read group's mapped pair count and cross-chromosome pair count together with their
 * ratio; add merges another record into this one in place.
 */
package org.tornenex.sv.metadata.isize;

import org.tornenex.sv.metadata.common.CoverageData;

/**
 * Container for various sequence chimerism statistics.
 */
public class ChimerismData implements CoverageData {
    private long mMappedPairCount;
    private long mCrossChromPairCount;

    public ChimerismData(long mappedPairCount, long crossChromPairCount) {
        mMappedPairCount = mappedPairCount;
        mCrossChromPairCount = crossChromPairCount;
    }

    public long getMappedPairCount() { return mMappedPairCount; }

    public long getCrossChromPairCount() { return mCrossChromPairCount; }

    public double getChimerismRate() {
        // NaN when no pairs mapped; otherwise, for example, 5 cross pairs out of 200 mapped gives
        // 0.025.
        return mMappedPairCount==0 ? Double.NaN : (double) mCrossChromPairCount/mMappedPairCount;
    }

    public void add(ChimerismData data) {
        if (data == null) {
            // A null record leaves both counts unchanged.
            return;
        }
        mMappedPairCount += data.getMappedPairCount();
        mCrossChromPairCount += data.getCrossChromPairCount();
    }
}
