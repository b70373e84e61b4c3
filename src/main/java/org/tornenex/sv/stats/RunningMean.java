package org.tornenex.sv.stats;

/**
 * The mean of the values added so far (NaN before any).
 */
public class RunningMean {

    private long mCount = 0;
    private double mMean = Double.NaN;

    public void add(double value) {
        mCount++;
        mMean = (mCount == 1) ? value : mMean + (value - mMean) / mCount;
    }

    public double getMean() {
        return mMean;
    }
}
