package org.tornenex.sv.util.vc;

import htsjdk.variant.variantcontext.VariantContext;

import java.util.Comparator;

/**
 * Orders variants by sequence (in the order the sequence comparator gives, e.g. the reference), then by start.
 */
public class VariantContextComparator implements Comparator<VariantContext> {

    private final Comparator<String> mSequenceComparator;

    /** @param sequenceComparator orders sequence names, e.g. an IndexedFastaFile */
    public VariantContextComparator(Comparator<String> sequenceComparator) {
        mSequenceComparator = sequenceComparator;
    }

    public int compare(VariantContext vc1, VariantContext vc2) {
        int cmp = mSequenceComparator.compare(vc1.getContig(), vc2.getContig());
        if (cmp != 0) {
            return cmp;
        }
        return Integer.compare(vc1.getStart(), vc2.getStart());
    }
}
