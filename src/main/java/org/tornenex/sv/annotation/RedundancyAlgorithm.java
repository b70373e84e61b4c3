package org.tornenex.sv.annotation;

import htsjdk.variant.variantcontext.Genotype;
import htsjdk.variant.variantcontext.VariantContext;

import java.util.List;

import org.tornenex.sv.commandline.ArgumentException;
import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.vc.VariantContextUtilities;

/**
 * Decides whether two overlapping or nearby variants are the same event, from the agreement of their
 * per-sample copy-number (dosage) likelihoods.
 *
 * For each sample, with p1 and p2 the normalized likelihoods by copy number, the LOD score that the two
 * events carry the same copy number is log10(sum p1[i]p2[i] / sum(i != j) p1[i]p2[j]).
 * The most discordant sample (lowest LOD) decides; higher scores mean more likely duplicates.
 */
public class RedundancyAlgorithm {

    private boolean mFilterGenotypes = false;
    private boolean mUnionDenominator = false;
    private List<String> mSampleList = null;
    private DosageAlgorithm mDosageAlgorithm = null;

    public void setFilterGenotypes(boolean value) {
        mFilterGenotypes = value;
    }

    /** UNION (reciprocal overlap) or SHORTEST (overlap over the length of the shorter event, the default). */
    public void setOverlapDenominator(String value) {
        if (!value.equals("UNION") && !value.equals("SHORTEST")) {
            throw new ArgumentException("Invalid overlap denominator: " + value);
        }
        mUnionDenominator = value.equals("UNION");
    }

    /** Samples to compare (default: those of the first variant). */
    public void setSampleList(List<String> value) {
        mSampleList = value;
    }

    public void setDosageAlgorithm(DosageAlgorithm value) {
        mDosageAlgorithm = value;
    }

    /** Returns the overlap length over the denominator length (0 if the events do not overlap). */
    public double getDuplicateSiteOverlap(VariantContext vc1, VariantContext vc2) {
        return new Result(vc1, vc2).getDuplicateOverlap();
    }

    /** Compares the two events; null if no sample has usable likelihoods for both. */
    public Result computeConcordance(VariantContext vc1, VariantContext vc2) {
        if (mDosageAlgorithm == null) {
            mDosageAlgorithm = new DosageAlgorithm();
        }
        List<String> samples = (mSampleList != null) ? mSampleList : VariantContextUtilities.getSampleList(vc1);
        Result result = new Result(vc1, vc2);
        result.mSampleScores = new double[samples.size()];
        int sampleCount = 0;
        for (int i = 0; i < samples.size(); i++) {
            double[] ll1 = getLogLikelihoods(vc1, samples.get(i));
            double[] ll2 = getLogLikelihoods(vc2, samples.get(i));
            double lod = (ll1 == null || ll2 == null) ? Double.NaN : computeSampleLod(ll1, ll2);
            result.mSampleScores[i] = lod;
            if (Double.isNaN(lod)) {
                continue;
            }
            sampleCount++;
            result.mLodSumScore += lod;
            if (Double.isNaN(result.mMinLodScore) || lod < result.mMinLodScore) {
                result.mMinLodScore = lod;
            }
        }
        if (sampleCount == 0) {
            return null;
        }
        // Phred-scaled probability that the most discordant sample's copy numbers differ
        result.mDuplicateScore = 10.0 * addLog10(0, result.mMinLodScore);
        return result;
    }

    private double[] getLogLikelihoods(VariantContext vc, String sample) {
        Genotype gt = vc.getGenotype(sample);
        if (gt == null || (mFilterGenotypes && gt.isFiltered())) {
            return null;
        }
        return mDosageAlgorithm.getDosageLogLikelihoods(vc, gt);
    }

    /** Returns log10(P(same copy number) / P(different copy number)) for two log10 likelihood vectors. */
    static double computeSampleLod(double[] ll1, double[] ll2) {
        double same = Double.NEGATIVE_INFINITY;
        double different = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < ll1.length; i++) {
            for (int j = 0; j < ll2.length; j++) {
                if (i == j) {
                    same = addLog10(same, ll1[i] + ll2[j]);
                } else {
                    different = addLog10(different, ll1[i] + ll2[j]);
                }
            }
        }
        return same - different;
    }

    private static double addLog10(double a, double b) {
        double max = StrictMath.max(a, b);
        if (max == Double.NEGATIVE_INFINITY) {
            return max;
        }
        return max + StrictMath.log10(StrictMath.pow(10.0, a - max) + StrictMath.pow(10.0, b - max));
    }

    /** The comparison of two events. */
    public class Result {
        private final VariantContext mEvent1;
        private final VariantContext mEvent2;
        private final int mLength1;
        private final int mLength2;
        private final int mOverlapLength;
        private double mMinLodScore = Double.NaN;
        private double mLodSumScore = 0;
        private double mDuplicateScore = Double.NaN;
        private double[] mSampleScores = null;

        private Result(VariantContext vc1, VariantContext vc2) {
            mEvent1 = vc1;
            mEvent2 = vc2;
            GenomeInterval interval1 = VariantContextUtilities.getInterval(vc1);
            GenomeInterval interval2 = VariantContextUtilities.getInterval(vc2);
            mLength1 = interval1.getLength();
            mLength2 = interval2.getLength();
            int overlap = 0;
            if (interval1.getSequenceName().equals(interval2.getSequenceName())) {
                overlap = StrictMath.min(interval1.getEnd(), interval2.getEnd())
                    - StrictMath.max(interval1.getStart(), interval2.getStart()) + 1;
            }
            mOverlapLength = StrictMath.max(0, overlap);
        }

        public VariantContext getEvent1() {
            return mEvent1;
        }

        public VariantContext getEvent2() {
            return mEvent2;
        }

        public int getLength1() {
            return mLength1;
        }

        public int getLength2() {
            return mLength2;
        }

        public int getOverlapLength() {
            return mOverlapLength;
        }

        /** Lowest per-sample LOD score that the events are the same. */
        public double getMinLodScore() {
            return mMinLodScore;
        }

        /** Phred-scaled probability that the most discordant sample's copy numbers differ. */
        public double getDuplicateScore() {
            return mDuplicateScore;
        }

        public double getLodSumScore() {
            return mLodSumScore;
        }

        /** Per-sample LOD scores in sample-list order (NaN where not comparable). */
        public double[] getSampleScores() {
            return mSampleScores;
        }

        /** Overlap length over the union or the shorter length. */
        public double getDuplicateOverlap() {
            int unionLength = mLength1 + mLength2 - mOverlapLength;
            return mOverlapLength / (double) (mUnionDenominator ? unionLength : StrictMath.min(mLength1, mLength2));
        }

        /** Fraction of the union of the two events covered by only one of them. */
        public double getDuplicateNonOverlap() {
            int unionLength = mLength1 + mLength2 - mOverlapLength;
            return (unionLength - mOverlapLength) / (double) unionLength;
        }

        /** The event to keep: the higher QUAL, then the longer, then the lower ID. */
        public VariantContext getPreferredEvent() {
            double qual1 = mEvent1.hasLog10PError() ? mEvent1.getPhredScaledQual() : Double.NEGATIVE_INFINITY;
            double qual2 = mEvent2.hasLog10PError() ? mEvent2.getPhredScaledQual() : Double.NEGATIVE_INFINITY;
            if (qual1 != qual2) {
                return qual1 > qual2 ? mEvent1 : mEvent2;
            }
            if (mLength1 != mLength2) {
                return mLength1 > mLength2 ? mEvent1 : mEvent2;
            }
            return mEvent1.getID().compareTo(mEvent2.getID()) <= 0 ? mEvent1 : mEvent2;
        }
    }
}
