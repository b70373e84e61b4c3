package org.tornenex.sv.genotyping;

/**
 * Class which holds the results of a mixture of Gaussian components
 */
public class GaussianMixtureModel extends MixtureModel {

    public GaussianMixtureModel(double logLikelihood, double[] weights, double[] means, double[] variances) {
        super(logLikelihood, weights, means, variances);
    }
}
