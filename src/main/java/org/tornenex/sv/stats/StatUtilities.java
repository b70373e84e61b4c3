package org.tornenex.sv.stats;

import java.util.Arrays;

/**
 * Robust summary statistics of samples that may hold NaN values (NaNs are ignored).
 */
public class StatUtilities {

    private StatUtilities() {
    }

    /** Returns the median of the non-NaN values (mean of the middle two for an even count), or NaN if none. */
    public static double computeMedian(double[] values) {
        double[] sorted = Arrays.stream(values).filter(v -> !Double.isNaN(v)).sorted().toArray();
        int n = sorted.length;
        if (n == 0) {
            return Double.NaN;
        }
        return (n % 2 == 1) ? sorted[n / 2] : (sorted[n / 2 - 1] + sorted[n / 2]) / 2;
    }

    /** Returns the median absolute deviation of the non-NaN values from the given median. */
    public static double computeMAD(double[] values, double median) {
        return computeMedian(Arrays.stream(values).map(v -> Math.abs(v - median)).toArray());
    }
}
