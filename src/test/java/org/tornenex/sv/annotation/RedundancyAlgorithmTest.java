/*
 * Tests how two copy-number variants are scored as duplicates. It first checks the Dosage and
 * Correlation helpers. Then computeConcordance is run on pairs whose per-sample CNP likelihoods
 * either agree or conflict. The checks cover the LOD, the phred-scaled duplicate score, the
 * overlap measures and which event is preferred.
 */
package org.tornenex.sv.annotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import htsjdk.variant.variantcontext.Allele;
import htsjdk.variant.variantcontext.GenotypeBuilder;
import htsjdk.variant.variantcontext.VariantContext;
import htsjdk.variant.variantcontext.VariantContextBuilder;

import java.util.Arrays;

import org.junit.Test;
import org.tornenex.sv.util.Correlation;
import org.tornenex.sv.util.Dosage;

public class RedundancyAlgorithmTest {

    /** A CNV with one sample S1 holding the given CNP, or none if cnp is null. */
    private static VariantContext cnv(String id, int start, int end, double qual, String cnp) {
        // END is set both as the stop coordinate and as an INFO attribute, and the event is typed
        // CNV, because computeConcordance reads the event through these fields.
        VariantContextBuilder builder = new VariantContextBuilder(null, "chr1", start, end,
            Arrays.asList(Allele.create("A", true), Allele.create("<CNV>"))).id(id).attribute("END", end).attribute("SVTYPE", "CNV");
        if (!Double.isNaN(qual)) {
            // QUAL is phred-scaled, so a qual of 20 becomes a log10 error probability of -2. NaN
            // leaves the event with no QUAL, as for b.
            builder.log10PError(-qual / 10);
        }
        return builder.genotypes(new GenotypeBuilder("S1").attribute("CNP", cnp).make()).make();
    }

    @Test
    public void scoringRules() {
        // Likelihoods are log10 values per copy state. A certain middle state gives a dosage of 1.
        // Equal likelihoods for states 0 and 1 average to 0.5.
        assertEquals(1.0, Dosage.calculate(new double[] {-1000, 0, -1000}), 1e-9);
        assertEquals(0.5, Dosage.calculate(new double[] {0, 0}), 1e-9);
        // The pair holding NaN is dropped, which leaves 1,2,3 against 3,2,1 and a correlation of
        // -1. A constant first series has no variance, so the result is NaN.
        assertEquals(-1.0, Correlation.computeCorrelation(new double[] {1, 2, 3, Double.NaN}, new double[] {3, 2, 1, 5}), 1e-9);
        assertEquals(Double.NaN, Correlation.computeCorrelation(new double[] {1, 1}, new double[] {1, 2}), 0);

        // Same confident copy number: LOD log10(1 / 0.01) with two of ten-fold less likely states
        RedundancyAlgorithm algorithm = new RedundancyAlgorithm();
        VariantContext a = cnv("a", 1, 100, 20, "-1,0,-1");
        VariantContext b = cnv("b", 51, 250, Double.NaN, "-1,0,-1");
        RedundancyAlgorithm.Result result = algorithm.computeConcordance(a, b);
        // CNP -1,0,-1 gives probabilities 0.1, 1, 0.1. Summing the products of matching states
        // gives 1 + 0.01 + 0.01. The four mismatched pairs that involve the likely state give 0.1
        // each, and the two pairs of unlikely states give 0.01 each.
        double same = 1 + 0.01 + 0.01;
        double different = 4 * 0.1 + 2 * 0.01;
        assertEquals(Math.log10(same / different), result.getMinLodScore(), 1e-9);
        // The duplicate score is the phred scale of the share of probability that falls on
        // differing states.
        assertEquals(-10 * Math.log10(different / (same + different)), result.getDuplicateScore(), 1e-9);
        // The events share 51-100, so 50 bases. That is 0.5 of a's 100 bases. The 200/250 equals
        // the union 1-250 less the 50 shared bases, divided by the union.
        assertEquals(50, result.getOverlapLength());
        assertEquals(0.5, result.getDuplicateOverlap(), 1e-9);
        assertEquals(200 / 250.0, result.getDuplicateNonOverlap(), 1e-9);
        // a is preferred because it has QUAL 20 and b has none.
        assertSame(a, result.getPreferredEvent());
        // With the UNION denominator, the same 50 shared bases are divided by 250.
        assertEquals(0.2, new RedundancyAlgorithm() {{ setOverlapDenominator("UNION"); }}.getDuplicateSiteOverlap(a, b), 1e-9);

        // Different copy numbers score below zero; the longer event is preferred at equal quality
        VariantContext c = cnv("c", 51, 250, 20, "-9,-9,0");
        // c's probabilities are about 1e-9, 1e-9 and 1. The matching sum is about 0.1 (a's 0.1
        // times c's 1), and the mismatched sum is about 1 + 0.1. The tolerance absorbs the 1e-9
        // terms.
        assertEquals(Math.log10(0.1 / 1.1), algorithm.computeConcordance(a, c).getMinLodScore(), 1e-6);
        // Both events have QUAL 20, so c is preferred because it is 200 bases long against a's
        // 100.
        assertSame(c, algorithm.computeConcordance(a, c).getPreferredEvent());
        // If one event has no CNP, no result is produced.
        assertNull(algorithm.computeConcordance(a, cnv("d", 1, 100, 20, null)));
    }
}
