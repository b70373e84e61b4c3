package org.tornenex.sv.util;

/**
 * Expected dosage (copy number) from a log10 likelihood vector indexed by copy number.
 */
public class Dosage {

    private Dosage() {
    }

    /** Returns sum(i * p[i]) with p the normalized likelihoods, or NaN if there are none. */
    public static double calculate(double[] logLikelihoods) {
        if (logLikelihoods == null || logLikelihoods.length == 0) {
            return Double.NaN;
        }
        double max = Double.NEGATIVE_INFINITY;
        for (double ll : logLikelihoods) {
            max = Math.max(max, ll);
        }
        double sum = 0;
        double weightedSum = 0;
        for (int i = 0; i < logLikelihoods.length; i++) {
            double p = Math.pow(10.0, logLikelihoods[i] - max);
            sum += p;
            weightedSum += i * p;
        }
        return weightedSum / sum;
    }
}
