package org.tornenex.sv.annotation;

import htsjdk.variant.variantcontext.VariantContext;

import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.vc.VariantContextUtilities;

/**
 * Annotation segment that declares a variant site.
 */
public class VCFAnnotation implements GenomeAnnotation {
    private VariantContext mVariantContext = null;
    private GenomeInterval mInterval = null;

    /**
     * Constructs a single VCF annotation element.  The genome interval will be taken from the
     * input VariantContext.
     * @param vc VariantContext representing a VCF variant site
     */
    public VCFAnnotation(VariantContext vc) {
        this(vc, VariantContextUtilities.getInterval(vc));
    }

    /**
     * Constructs a single VCF annotation element with the given interval override.
     * @param vc VariantContext representing a VCF variant site
     * @param interval genome interval of the variant (may be different from the interval declared in the VariantContext)
     */
    public VCFAnnotation(VariantContext vc, GenomeInterval interval) {
        mVariantContext = vc;
        mInterval = interval;
    }

    /**
     * Returns this variant's underlying VariantContext
     * @return variant context
     */
    public VariantContext getVariantContext() {
        return mVariantContext;
    }

    @Override
    public GenomeInterval getInterval() {
        return mInterval;
    }
}
