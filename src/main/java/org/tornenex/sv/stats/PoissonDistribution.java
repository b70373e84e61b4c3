package org.tornenex.sv.stats;

import org.apache.commons.math3.special.Gamma;

/**
 * A Poisson distribution of a given mean; a mean of 0 puts all mass on 0.
 */
public class PoissonDistribution {

    private final double mLambda;

    public PoissonDistribution(double lambda) {
        mLambda = lambda;
    }

    /**
     * @return the probability of the count k
     */
    public double getDensity(int k) {
        if (k < 0) {
            return 0.0;
        }
        if (mLambda == 0.0) {
            return (k == 0) ? 1.0 : 0.0;
        }
        return StrictMath.exp(k * StrictMath.log(mLambda) - mLambda - Gamma.logGamma(k + 1.0));
    }
}
