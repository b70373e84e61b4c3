package org.tornenex.sv.util;

/**
 * Pearson correlation of paired values.
 */
public class Correlation {

    private Correlation() {
    }

    /**
     * Returns the correlation over the positions where both values are defined (not NaN),
     * or NaN if fewer than two such pairs or either side is constant.
     */
    public static double computeCorrelation(double[] x, double[] y) {
        int n = 0;
        double sumX = 0;
        double sumY = 0;
        for (int i = 0; i < x.length; i++) {
            if (!Double.isNaN(x[i]) && !Double.isNaN(y[i])) {
                n++;
                sumX += x[i];
                sumY += y[i];
            }
        }
        if (n < 2) {
            return Double.NaN;
        }
        double meanX = sumX / n;
        double meanY = sumY / n;
        double sxy = 0;
        double sxx = 0;
        double syy = 0;
        for (int i = 0; i < x.length; i++) {
            if (!Double.isNaN(x[i]) && !Double.isNaN(y[i])) {
                sxy += (x[i] - meanX) * (y[i] - meanY);
                sxx += (x[i] - meanX) * (x[i] - meanX);
                syy += (y[i] - meanY) * (y[i] - meanY);
            }
        }
        return (sxx == 0 || syy == 0) ? Double.NaN : sxy / Math.sqrt(sxx * syy);
    }
}
