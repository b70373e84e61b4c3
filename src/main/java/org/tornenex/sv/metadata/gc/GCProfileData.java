package org.tornenex.sv.metadata.gc;

/**
 * Stores data underlying a bias profile, so that multiple profiles can be combined prior to conversion into
 * a final bias profile.
 */
class GCProfileData {

    private int mWindowHalfWidth;
    private int mBinSize;
    private double[] mReadCounts = null;
    private double[] mBaseCounts = null;

    GCProfileData(int windowHalfWidth,
                  int binSize,
                  double[] readCounts,
                  double[] baseCounts) {
        mWindowHalfWidth = windowHalfWidth;
        mBinSize = binSize;
        mReadCounts = readCounts;
        mBaseCounts = baseCounts;
    }

    public int getWindowHalfWidth() {
        return mWindowHalfWidth;
    }

    public int getBinSize() {
        return mBinSize;
    }

    public double[] getReadCounts() {
        return mReadCounts;
    }

    public double[] getBaseCounts() {
        return mBaseCounts;
    }
}
