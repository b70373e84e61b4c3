/*
 * Adds no behaviour of its own and passes all four fit results unchanged to the base constructor.
 */
package org.tornenex.sv.genotyping;

public class PoissonMixtureModel extends MixtureModel
{
    public PoissonMixtureModel(final double logLikelihood, final double[] weights, final double[] means, final double[] variances)
    {
        super(logLikelihood, weights, means, variances);
    }
}
