package org.tornenex.sv.genotyping;

import static org.junit.Assert.assertEquals;

import htsjdk.variant.variantcontext.Allele;
import htsjdk.variant.variantcontext.Genotype;
import htsjdk.variant.variantcontext.GenotypeBuilder;
import htsjdk.variant.variantcontext.VariantContext;
import htsjdk.variant.variantcontext.VariantContextBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CNVHaploidGenotypingAlgorithmTest {

    /**
     * Copy number posteriors (CNP) of samples with copy numbers 0, 1, 2, 2, 3 become diploid genotypes of the
     * reference allele (one copy), <CN0> and <CN2>: with the allele frequencies estimated (R), copy number 2
     * is reference homozygous rather than <CN0>/<CN2>; a site that is not a CNV is returned unchanged.
     */
    @Test
    public void testProcessVariant() {
        Allele ref = Allele.create("A", true);
        List<Genotype> genotypes = new ArrayList<>();
        // Each CNP lists one log-likelihood per copy number from 0 upwards; the 0 marks the most
        // likely one. The fifth sample has four entries, so its most likely copy number is 3.
        String[] cnps = { "0,-20,-20", "-20,0,-20", "-20,-20,0", "-20,-20,0", "-20,-20,-20,0" };
        for (int i = 0; i < cnps.length; i++) {
            genotypes.add(new GenotypeBuilder("S" + (i + 1), Arrays.asList(Allele.NO_CALL)).attribute("CNP", cnps[i]).make());
        }
        VariantContext vc = new VariantContextBuilder("test", "chr1", 100, 2000, Arrays.asList(ref, Allele.create("<CNV>")))
            .id("CNV1").attribute("SVTYPE", "CNV").attribute("END", 2000).genotypes(genotypes).make();
        CNVHaploidGenotypingAlgorithm algorithm = new CNVHaploidGenotypingAlgorithm();
        // Per the test's description, the estimated allele frequencies are what make copy number 2
        // a reference homozygote rather than <CN0>/<CN2>.
        algorithm.setEstimateAlleleFrequencies(true);

        VariantContext result = algorithm.processVariant(vc);
        // htsjdk prints the reference allele with a trailing "*". The single <CNV> allele is
        // replaced by <CN0> and <CN2>.
        assertEquals("[A*, <CN0>, <CN2>]", result.getAlleles().toString());
        List<String> calls = new ArrayList<>();
        for (Genotype gt : result.getGenotypesOrderedByName()) {
            calls.add(gt.getAllele(0).getDisplayString() + "/" + gt.getAllele(1).getDisplayString());
        }
        assertEquals("[<CN0>/<CN0>, A/<CN0>, A/A, A/A, A/<CN2>]", calls.toString());
        // Only SVTYPE differs from the CNV site, so SVTYPE alone decides that a site is returned
        // as is.
        VariantContext deletion = new VariantContextBuilder(vc).attribute("SVTYPE", "DEL").make();
        assertEquals(deletion, algorithm.processVariant(deletion));
    }

    /**
     * Diploid samples of copy numbers 0, 1, 2 and 2 (CNP) carry alleles 0 and 1 in the shares 3/8 and 5/8
     * (R); the frequencies hold one value per allele.
     */
    @Test
    public void testEstimateAlleleFrequencies() {
        List<Genotype> genotypes = new ArrayList<>();
        String[] cnps = { "0,-20,-20", "-20,0,-20", "-20,-20,0", "-20,-20,0" };
        for (int i = 0; i < cnps.length; i++) {
            genotypes.add(new GenotypeBuilder("S" + (i + 1), Arrays.asList(Allele.NO_CALL)).attribute("CNP", cnps[i]).make());
        }
        VariantContext vc = new VariantContextBuilder("test", "chr1", 100, 2000, Arrays.asList(Allele.create("A", true), Allele.create("<CNV>")))
            .id("CNV1").attribute("SVTYPE", "CNV").attribute("END", 2000).genotypes(genotypes).make();
        // Worked number: copy numbers 0, 1, 2 and 2 contribute two, one, none and none allele-0
        // copies. That is 3 of 8 haplotypes, or 0.375.
        double[] afs = new CopyNumberAlleleFrequencyEMAlgorithm().estimateAlleleFrequencies(vc).get("NA").getAlleleFrequencies();
        assertEquals(2, afs.length);
        assertEquals(0.375, afs[0], 1e-4);
    }
}
