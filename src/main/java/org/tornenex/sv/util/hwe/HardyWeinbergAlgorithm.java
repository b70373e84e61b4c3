package org.tornenex.sv.util.hwe;

/**
 * Exact test of Hardy-Weinberg equilibrium for a biallelic marker (Wigginton, Cutler and Abecasis 2005).
 */
public class HardyWeinbergAlgorithm {

    private HardyWeinbergAlgorithm() {
    }

    /**
     * Returns the exact HWE p-value: the total probability, given the allele counts, of all
     * heterozygote counts no more likely than the observed one.
     */
    public static double calculatePValue(int homRefCount, int hetCount, int homAltCount) {
        if (homRefCount < 0 || hetCount < 0 || homAltCount < 0) {
            throw new IllegalArgumentException("Negative genotype count");
        }
        int homRare = Math.min(homRefCount, homAltCount);
        int homCommon = Math.max(homRefCount, homAltCount);
        int rareCopies = 2 * homRare + hetCount;
        int genotypes = homRare + hetCount + homCommon;
        if (genotypes == 0) {
            return 1.0;
        }

        // Start at the most likely heterozygote count (same parity as rareCopies) and work outwards
        double[] probs = new double[rareCopies + 1];
        int mid = (int) ((long) rareCopies * (2L * genotypes - rareCopies) / (2L * genotypes));
        if ((mid & 1) != (rareCopies & 1)) {
            mid++;
        }
        probs[mid] = 1.0;
        double sum = 1.0;
        int rare = (rareCopies - mid) / 2;
        int common = genotypes - mid - rare;
        for (int het = mid; het > 1; het -= 2, rare++, common++) {
            probs[het - 2] = probs[het] * het * (het - 1) / (4.0 * (rare + 1) * (common + 1));
            sum += probs[het - 2];
        }
        rare = (rareCopies - mid) / 2;
        common = genotypes - mid - rare;
        for (int het = mid; het <= rareCopies - 2; het += 2, rare--, common--) {
            probs[het + 2] = probs[het] * 4.0 * rare * common / ((het + 2.0) * (het + 1.0));
            sum += probs[het + 2];
        }

        double observed = probs[hetCount];
        double pvalue = 0;
        for (double p : probs) {
            if (p <= observed * (1 + 1e-9)) {
                pvalue += p;
            }
        }
        return Math.min(1.0, pvalue / sum);
    }
}
