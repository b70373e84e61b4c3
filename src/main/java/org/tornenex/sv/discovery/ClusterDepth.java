/*
 * Holds one cluster's depth statistics: observed and total sample counts, read counts split by
 * observed or unobserved samples and by in or out, two p-values, a depth ratio, the observed
 * sample names and the coverage. Each value is set once by the constructor and read back through a
 * getter, and there are no setters.
 */
package org.tornenex.sv.discovery;

class ClusterDepth
    {
    private String mClusterName;
    private int mTotalSampleCount;
    private int mObservedSampleCount;
    private long mObservedInReads;
    private long mUnobservedInReads;
    private long mObservedOutReads;
    private long mUnobservedOutReads;
    private double mPValue;
    private double mRankSumPValue;
    private String[] mObservedSamples;
    private double mDepthRatio;
    private ClusterCoverage mCoverage;

    /**
     * Arguments are positional and their order differs from the field order: the observed sample
     * count comes before the total, and the observed in and out read counts come before the
     * unobserved ones.
     */
    public ClusterDepth(
        String clusterName, int observedSampleCount, int totalSampleCount,
        long observedInReads, long observedOutReads,
        long unobservedInReads, long unobservedOutReads,
        String[] observedSamples, double depthRatio,
        double pValue, double rankSumPValue, ClusterCoverage coverage)
        {
        mClusterName = clusterName;
        mObservedSampleCount = observedSampleCount;
        mTotalSampleCount = totalSampleCount;
        mObservedInReads = observedInReads;
        mObservedOutReads = observedOutReads;
        mUnobservedInReads = unobservedInReads;
        mUnobservedOutReads = unobservedOutReads;
        // The array is kept by reference, and getObservedSamples returns that same array, so a
        // caller's later changes to it show here.
        mObservedSamples = observedSamples;
        mDepthRatio = depthRatio;
        mPValue = pValue;
        mRankSumPValue = rankSumPValue;
        mCoverage = coverage;
        }

    public String getClusterName() { return(mClusterName); }

    public int getObservedSampleCount() { return(mObservedSampleCount); }

    public int getTotalSampleCount() { return(mTotalSampleCount); }

    public long getObservedInReads() { return(mObservedInReads); }

    public long getObservedOutReads() { return(mObservedOutReads); }

    public long getUnobservedInReads() { return(mUnobservedInReads); }

    public long getUnobservedOutReads() { return(mUnobservedOutReads); }

    public String[] getObservedSamples() { return(mObservedSamples); }

    public double getDepthRatio() { return(mDepthRatio); }

    public double getPValue() { return(mPValue); }

    public double getRankSumPValue() { return(mRankSumPValue); }

    public ClusterCoverage getClusterCoverage() { return(mCoverage); }
    }
