package org.tornenex.sv.stats;

/**
 * A normal distribution of a given mean and standard deviation.
 */
public class NormalDistribution {

    private static final double SQRT_2PI = StrictMath.sqrt(2.0 * StrictMath.PI);

    private final double mMean;
    private final double mStandardDeviation;

    public NormalDistribution(double mean, double standardDeviation) {
        mMean = mean;
        mStandardDeviation = standardDeviation;
    }

    /**
     * @return the probability density at x
     */
    public double getDensity(double x) {
        return computeDensity(x, mMean, mStandardDeviation);
    }

    /**
     * @return the density at x of the normal distribution of the given mean and standard deviation
     */
    public static double computeDensity(double x, double mean, double standardDeviation) {
        double z = (x - mean) / standardDeviation;
        return StrictMath.exp(-0.5 * z * z) / (standardDeviation * SQRT_2PI);
    }
}
