package org.tornenex.sv.metadata.depth;

import org.tornenex.sv.util.GenomeInterval;

/**
 * Read depth statistics of one sample over windows of a given number of merged profile bins.
 */
public class ReadDepthStatistics {

    private String mSample;
    private GenomeInterval mInterval;
    private long mBases;
    private double mFragmentsPerBase;
    private int mBinsMerged;
    private int mBinCount;
    private double mMedian;
    private double mMAD;
    private double mReadDepthVariance;

    /**
     * @param bases effective length of the counted windows
     * @param binCount number of counted windows
     * @param median median of the windows' observed/expected depth ratios
     * @param mad median absolute deviation of these ratios
     * @param readDepthVariance MAD^2 * fragments per base * mean window effective length
     */
    public ReadDepthStatistics(String sample, GenomeInterval interval, long bases, double fragmentsPerBase,
                               int binsMerged, int binCount, double median, double mad, double readDepthVariance) {
        mSample = sample;
        mInterval = interval;
        mBases = bases;
        mFragmentsPerBase = fragmentsPerBase;
        mBinsMerged = binsMerged;
        mBinCount = binCount;
        mMedian = median;
        mMAD = mad;
        mReadDepthVariance = readDepthVariance;
    }

    public String getSample() {
        return mSample;
    }

    public GenomeInterval getInterval() {
        return mInterval;
    }

    public long getBases() {
        return mBases;
    }

    public double getFragmentsPerBase() {
        return mFragmentsPerBase;
    }

    public int getBinsMerged() {
        return mBinsMerged;
    }

    public int getBinCount() {
        return mBinCount;
    }

    public double getMedian() {
        return mMedian;
    }

    public double getMAD() {
        return mMAD;
    }

    public double getReadDepthVariance() {
        return mReadDepthVariance;
    }
}
