package org.tornenex.sv.util.haploview;

/**
 * Linkage disequilibrium between two markers: D' (absolute, as Haploview reports it) and r-squared.
 */
public class PairwiseLinkage {
    private double mDPrime;
    private double mR2;

    public PairwiseLinkage(double dPrime, double r2) {
        mDPrime = dPrime;
        mR2 = r2;
    }

    public double getDPrime() {
        return mDPrime;
    }

    public double getR2() {
        return mR2;
    }
}
