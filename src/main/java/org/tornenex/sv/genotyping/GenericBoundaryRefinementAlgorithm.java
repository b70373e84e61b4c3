/*
 * Interface for algorithms that turn one variant into a returned VariantContext, with initialize
 * and terminate hooks.
 */
package org.tornenex.sv.genotyping;

import htsjdk.variant.variantcontext.VariantContext;

/**
 * Common interface for boundary refinement algorithms
 */
public interface GenericBoundaryRefinementAlgorithm {

    public void initialize();

    public void terminate();

    public VariantContext processVariant(VariantContext cnv);
}
