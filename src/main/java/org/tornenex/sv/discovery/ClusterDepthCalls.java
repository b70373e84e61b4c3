/*
 * Carries a depth call's result: the median-depth threshold, NaN when none was computed, and the
 * sorted names of the called samples.
 */
package org.tornenex.sv.discovery;

public class ClusterDepthCalls
    {
    private double mDepthThreshold;
    private String[] mSamples;

    public ClusterDepthCalls(double depthThreshold, String[] samples)
        {
        mDepthThreshold = depthThreshold;
        mSamples = samples;
        }

    public double getDepthThreshold() { return(mDepthThreshold); }

    public String[] getSamples() { return(mSamples); }
    }
