package org.tornenex.sv.metadata.gc;

/**
 * Average read count by GC content. A longer read count array means greater resolution
 * among GC fractions; a length * ten times greater gives you an order of magnitude
 * increased resolution.
 *
 */
public class GCProfile {

    // Window size used to compute the GC profile
    private int mWindowSize;

    // Read count profile array indexed by GC fraction
    private double[] mProfileArray;


    //// Construction ////

    /**
     * Constructor
     *
     * @param windowSize    window size
     * @param profile    profile array indexed by GC fraction
     */
    GCProfile(int windowSize, double[] profile) {
        mWindowSize = windowSize;
        mProfileArray = profile;
    }


    //// Public API ////

    public int getWindowSize() {
        return mWindowSize;
    }

    /**
     * Get read count value for GC fraction interval.
     *
     * @param gcFraction fraction of GC content is between 0 and 1
     */
    public double getProfileValue(double gcFraction) {
        int n = mProfileArray.length;

        int index = (int) StrictMath.round(gcFraction * (n - 1));
        if (index < 0 || index >= n) {
            throw new IllegalArgumentException("Invalid GC fraction: " + gcFraction);
        }
        return mProfileArray[index];
    }

    //// Package scope ////

    double[] getProfileArray() {
        return mProfileArray;
    }
}
