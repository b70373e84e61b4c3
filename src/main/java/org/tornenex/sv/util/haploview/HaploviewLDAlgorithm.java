package org.tornenex.sv.util.haploview;

/**
 * Pairwise LD between two biallelic markers from phased genotypes, as Haploview computes it from
 * known haplotypes. Genotypes use the phased encoding of GenotypedVariantFactory: bit 0 is the allele
 * (1 = alt) of the first haplotype, bit 1 that of the second; a negative value is a missing genotype.
 */
public class HaploviewLDAlgorithm {

    /**
     * Returns D' and r-squared over the samples genotyped at both markers; both are NaN when
     * either marker is monomorphic in those samples (or none are genotyped).
     */
    public PairwiseLinkage calculateLD(byte[] genotypes1, byte[] genotypes2) {
        if (genotypes1.length != genotypes2.length) {
            throw new IllegalArgumentException("Genotype vectors differ in length");
        }
        // Haplotype counts indexed by (alt at marker 1) + 2 * (alt at marker 2)
        double[] counts = new double[4];
        for (int i = 0; i < genotypes1.length; i++) {
            int gt1 = genotypes1[i];
            int gt2 = genotypes2[i];
            if (gt1 < 0 || gt2 < 0) {
                continue;
            }
            counts[(gt1 & 1) + 2 * (gt2 & 1)]++;
            counts[((gt1 >> 1) & 1) + 2 * ((gt2 >> 1) & 1)]++;
        }
        double total = counts[0] + counts[1] + counts[2] + counts[3];
        double pA = (counts[1] + counts[3]) / total;
        double pB = (counts[2] + counts[3]) / total;
        double d = counts[3] / total - pA * pB;
        double denominator = pA * (1 - pA) * pB * (1 - pB);
        if (total == 0 || denominator == 0) {
            return new PairwiseLinkage(Double.NaN, Double.NaN);
        }
        double dMax = (d < 0) ? Math.min(pA * pB, (1 - pA) * (1 - pB)) : Math.min(pA * (1 - pB), (1 - pA) * pB);
        return new PairwiseLinkage(Math.abs(d) / dMax, d * d / denominator);
    }
}
