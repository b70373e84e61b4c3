package org.tornenex.sv.util.gc;

/**
 * The GC content of a stretch of reference: its G or C bases out of its A, C, G or T bases.
 */
public class GCContent {

    private int mGCBaseCount;
    private int mBaseCount;

    public GCContent(int gcBaseCount, int baseCount) {
        mGCBaseCount = gcBaseCount;
        mBaseCount = baseCount;
    }

    public int getGCBaseCount() {
        return mGCBaseCount;
    }

    /** Returns the number of A, C, G or T bases (the denominator of the GC fraction). */
    public int getBaseCount() {
        return mBaseCount;
    }

    /** Returns the GC fraction, or NaN if there are no A, C, G or T bases. */
    public double getGCFraction() {
        return mBaseCount == 0 ? Double.NaN : mGCBaseCount / (double) mBaseCount;
    }
}
