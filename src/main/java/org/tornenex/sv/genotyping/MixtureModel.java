/*
 * Stores one fitted mixture model: its log-likelihood and parallel per-cluster arrays of weights,
 * means and variances. The package-private constructor means only subclasses in this package build
 * instances, and each getter hands back the stored array itself.
 */
package org.tornenex.sv.genotyping;

public abstract class MixtureModel
{
    private double mLogLikelihood;
    private double[] mClusterWeights;
    private double[] mClusterMeans;
    private double[] mClusterVariances;

    MixtureModel(final double logLikelihood, final double[] weights, final double[] means, final double[] variances)
    {
        mLogLikelihood = logLikelihood;
        mClusterWeights = weights;
        mClusterMeans = means;
        mClusterVariances = variances;
    }

    public int getClusterCount() {
        // The count comes from the weights array alone, and a null weights array yields zero
        // clusters.
        if (mClusterWeights == null) {
            return 0;
        }
        return mClusterWeights.length;
    }

    public double getLogLikelihood() {
        return mLogLikelihood;
    }

    public double[] getClusterWeights() {
        return mClusterWeights;
    }

    public double[] getClusterMeans() {
        return mClusterMeans;
    }

    public double[] getClusterVariances() {
        return mClusterVariances;
    }

}
