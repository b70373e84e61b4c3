/*
 * Holds the outcome of one cluster's membership test, as built by
 * ClusterMembershipModule.computeMembership; every value is set once in the constructor and only
 * read afterwards.
 */
package org.tornenex.sv.discovery;

/**
 * The result of the membership test of a cluster.
 */
class ClusterMembership
    {
    private int mObservedPairCount;
    private int mObservedSampleCount;
    /**
     * NaN when fewer than two samples have coverage or no pairs were counted.
     */
    private double mPValue;
    private double mStatisticValue;
    /**
     * Samples with at least one counted pair, sorted by name; the getter returns this same array.
     */
    private String[] mObservedSamples;

    public ClusterMembership(
        int observedPairCount, int observedSampleCount,
        double pValue, double statisticValue, String[] observedSamples)
        {
        mObservedPairCount = observedPairCount;
        mObservedSampleCount = observedSampleCount;
        mPValue = pValue;
        mStatisticValue = statisticValue;
        mObservedSamples = observedSamples;
        }

    public int getObservedPairCount() { return(mObservedPairCount); }

    public int getObservedSampleCount() { return(mObservedSampleCount); }

    public double getPValue() { return(mPValue); }

    public double getStatisticValue() { return(mStatisticValue); }

    public String[] getObservedSamples() { return(mObservedSamples); }
    }
