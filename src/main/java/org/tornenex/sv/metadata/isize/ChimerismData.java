package org.tornenex.sv.metadata.isize;

import org.tornenex.sv.metadata.common.CoverageData;

/**
 * Container for various sequence chimerism statistics.
 */
public class ChimerismData implements CoverageData {
    private long mMappedPairCount;
    private long mcrossChromPairCount;

    public ChimerismData(long mappedPairCount, long crossChromPairCount) {
        mMappedPairCount = mappedPairCount;
        mcrossChromPairCount = crossChromPairCount;
    }

    public long getMappedPairCount() { return mMappedPairCount; }

    public long getcrossChromPairCount() { return mcrossChromPairCount; }

    public double getChimerismRate() {
        return mMappedPairCount==0 ? Double.NaN : (double) mcrossChromPairCount/mMappedPairCount;
    }

    public void add(ChimerismData data) {
        if (data == null) {
            return;
        }
        mMappedPairCount += data.getMappedPairCount();
        mcrossChromPairCount += data.getcrossChromPairCount();
    }
}
