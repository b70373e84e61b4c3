package org.tornenex.sv.annotation;

import htsjdk.variant.variantcontext.Genotype;
import htsjdk.variant.variantcontext.VariantContext;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tornenex.sv.util.Correlation;
import org.tornenex.sv.util.Dosage;
import org.tornenex.sv.util.vc.GenotypeUtilities;

/**
 * Algorithm to compute the dosage from the genotype likelihoods.  Handles deletion variants
 * specially where the likelihoods are swapped to compute the correct dosage
 */
public class DosageAlgorithm {
    /** Sample set for which to compute dosages. */
    private List<String> mSampleList = null;
    private Set<String> mSampleSet = null;

    public void setSampleList(List<String> value) {
        mSampleList = value;
        // Clearing first means a null list removes any earlier sample filter.
        mSampleSet = null;
        if (value != null) {
            mSampleSet = new HashSet<String>(mSampleList);
        }
    }

    /**
     * Computes expected dosage from the genotype log likelihoods
     *
     * @param vc variant context
     * @return sample to dosage map
     */
    public Map<String, Double> computeDosageMap(VariantContext vc) {
        Map<String, Double> dosageMap = new HashMap<String, Double>();

        for (Genotype gt : vc.getGenotypes()) {
            String sample = gt.getSampleName();
            // A null sample set means no filtering, so every genotype is included.
            if (mSampleSet != null && !mSampleSet.contains(sample)) {
                continue;
            }

            final double[] logLikelihoods = getDosageLogLikelihoods(vc, gt);
            double glDosage = Dosage.calculate(logLikelihoods);
            dosageMap.put(sample, glDosage);
        }

        return dosageMap;
    }

    /**
     * Computes the correlation between the dosages from the two variant call contexts.
     *
     * @return correlation estimate
     */
    public double computeDosageCorrelation(VariantContext vc1, VariantContext vc2) {
        Map<String, Double> dosageMap1 = computeDosageMap(vc1);
        Map<String, Double> dosageMap2 = computeDosageMap(vc2);

        int sampleCount = 0;
        // Sized to the larger map, but only the first sampleCount slots get filled, and slots past
        // that stay NaN.
        int maxSampleCount = StrictMath.max(dosageMap1.size(), dosageMap2.size());
        double[] dosageVector1 = new double[maxSampleCount];
        double[] dosageVector2 = new double[maxSampleCount];
        Arrays.fill(dosageVector1, Double.NaN);
        Arrays.fill(dosageVector2, Double.NaN);

        // Pairs only samples present in both maps with non-NaN dosages, storing both dosages at
        // the same index. Samples found only in the second map are never counted.
        for (Map.Entry<String, Double> entry : dosageMap1.entrySet()) {
            String sample = entry.getKey();
            Double dosage1 = entry.getValue();
            Double dosage2 = dosageMap2.get(sample);
            if (dosage1 != null && dosage2 != null
                    && !Double.isNaN(dosage1) && !Double.isNaN(dosage2)) {
                dosageVector1[sampleCount] = dosage1;
                dosageVector2[sampleCount] = dosage2;
                sampleCount++;
            }
        }

        return Correlation.computeCorrelation(dosageVector1, dosageVector2);
    }

    /**
     * Returns the genotype likelihoods as they would be interpreted to compute dosage.
     *
     * For deletions, the genotype likelihoods must be swapped to compute dosage correctly.
     *
     * @param vc variant context
     * @param gt genotype
     * @return log likelihoods, or null if they cannot be interpreted
     */
    public double[] getDosageLogLikelihoods(VariantContext vc, Genotype gt) {
        // Copy-number posteriors take precedence and are returned as-is for every SVTYPE; the
        // deletion swap applies only to genotype posteriors.
        double[] logLikelihoods = GenotypeUtilities.getCopyNumberLogPosteriors(gt);
        if (logLikelihoods == null) {
            logLikelihoods = GenotypeUtilities.getGenotypeLogPosteriors(gt);
            if (logLikelihoods != null) {
                Object svType = vc.getAttribute("SVTYPE");
                // Only deletions can be interpreted from genotype posteriors; any other or missing
                // SVTYPE yields null.
                if ("DEL".equals(svType)) {
                    // More than three values is an error; arrays of length 0 or 1 pass through
                    // unswapped.
                    if (logLikelihoods.length > 3) {
                        throw new RuntimeException("Unexpected number of GL values for deletion " + vc.getID() + ": " + logLikelihoods.length);
                    }
                    // Reverses the order, so [a, b, c] becomes [c, b, a] with the middle value
                    // unchanged.
                    if (logLikelihoods.length == 3) {
                        // swap GL[0] with GL[2]
                        logLikelihoods = swapLikelihoods(logLikelihoods, 0, 2);
                    } else if (logLikelihoods.length == 2) {
                        // swap GL[0] with GL[1]
                        logLikelihoods = swapLikelihoods(logLikelihoods, 0, 1);
                    }
                } else {
                    System.out.println("#DBG: Cannot interpret dosage likelihoods for " + vc.getID() + " with unrecognized SVTYPE: " + svType);
                    return null;
                }
            }
        }

        return logLikelihoods;
    }

    private double[] swapLikelihoods(double[] logLikelihoods, int index1, int index2) {
        // Swaps in a copy so the array obtained from the genotype is left unchanged.
        double[] result = new double[logLikelihoods.length];
        System.arraycopy(logLikelihoods, 0, result, 0, logLikelihoods.length);
        double tmp = result[index1];
        result[index1] = result[index2];
        result[index2] = tmp;
        return result;
    }


}
