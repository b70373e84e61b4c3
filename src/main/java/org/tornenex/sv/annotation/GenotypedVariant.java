package org.tornenex.sv.annotation;

import htsjdk.variant.variantcontext.VariantContext;

import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.vc.VariantContextUtilities;

/**
 * A site with its genotypes encoded as bytes (see GenotypedVariantFactory), one per sample.
 */
public class GenotypedVariant implements GenomeAnnotation {

    private VariantContext mVariantContext = null;
    private VariantGenotypeModel mGenotypeModel = null;
    private String[] mSamples = null;
    private byte[] mGenotypes = null;

    public GenotypedVariant(VariantContext vc, VariantGenotypeModel genotypeModel, String[] samples, byte[] genotypes) {
        mVariantContext = vc;
        mGenotypeModel = genotypeModel;
        mSamples = samples;
        mGenotypes = genotypes;
    }

    public VariantContext getVariantContext() {
        return mVariantContext;
    }

    public String getId() {
        return mVariantContext.getID();
    }

    public int getPos() {
        return mVariantContext.getStart();
    }

    @Override
    public GenomeInterval getInterval() {
        return VariantContextUtilities.getInterval(mVariantContext);
    }

    /**
     * @return the genotype model, or null if the site has no genotypes
     */
    public VariantGenotypeModel getGenotypeModel() {
        return mGenotypeModel;
    }

    public String[] getSamples() {
        return mSamples;
    }

    /**
     * @return the encoded genotypes, in the order of getSamples(); negative if not available
     */
    public byte[] getGenotypes() {
        return mGenotypes;
    }
}
