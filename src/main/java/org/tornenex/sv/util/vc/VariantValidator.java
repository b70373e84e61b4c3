/*
 * Checks one variant at a time against the reference set by setReferenceFile, which must be called
 * before validateVariant. Each problem is a message that starts with the site text. An unknown
 * contig or a POS outside the contig stops further checks. END and REF problems can both be
 * reported for the same variant.
 */
package org.tornenex.sv.util.vc;

import htsjdk.variant.variantcontext.VariantContext;

import java.util.ArrayList;
import java.util.List;

import org.tornenex.sv.util.fasta.IndexedFastaFile;

/**
 * Checks variants against a reference: known contig, coordinates within it, END not before POS,
 * REF bases equal to the reference (case ignored).
 */
public class VariantValidator {

    /**
     * validateVariant dereferences this without a null check.
     */
    private IndexedFastaFile mReferenceFile = null;

    public void setReferenceFile(IndexedFastaFile referenceFile) {
        mReferenceFile = referenceFile;
    }

    /** Returns the problems found with a variant, empty if none. */
    public List<String> validateVariant(VariantContext vc) {
        List<String> problems = new ArrayList<String>();
        String site = VariantContextUtilities.getSiteText(vc);
        int start = vc.getStart();
        int end = vc.getEnd();
        long seqLength = mReferenceFile.getSequenceLength(vc.getContig());
        // A length of 0 is taken to mean the contig is not in the reference.
        if (seqLength == 0) {
            problems.add(site + ": unknown sequence " + vc.getContig());
            return problems;
        }
        if (start < 1 || start > seqLength) {
            problems.add(site + ": POS " + start + " outside " + vc.getContig() + " (length " + seqLength + ")");
            return problems;
        }
        // The else-if means END is compared with the contig length only when it is not before POS.
        if (end < start) {
            problems.add(site + ": END " + end + " before POS " + start);
        } else if (end > seqLength) {
            problems.add(site + ": END " + end + " beyond " + vc.getContig() + " (length " + seqLength + ")");
        }
        String ref = vc.getReference().getBaseString();
        // Skips an empty REF and a REF that runs past the contig. For example, with contig length
        // 1000, POS 999 and REF "ACG", the REF would cover 999 to 1001, so it is not compared.
        if (!ref.isEmpty() && start + ref.length() - 1 <= seqLength) {
            String refBases = mReferenceFile.getSequence(vc.getContig(), start, start + ref.length() - 1);
            // Ignoring case lets lowercase (soft-masked) reference bases match an uppercase REF.
            if (!ref.equalsIgnoreCase(refBases)) {
                problems.add(site + ": REF " + ref + " does not match reference " + refBases);
            }
        }
        return problems;
    }
}
