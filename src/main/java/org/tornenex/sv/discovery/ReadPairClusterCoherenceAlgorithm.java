package org.tornenex.sv.discovery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.distribution.ChiSquaredDistribution;
import org.apache.log4j.Logger;
import org.tornenex.sv.metadata.ReadGroupPath;
import org.tornenex.sv.metadata.isize.EmpiricalInsertSizeDistribution;
import org.tornenex.sv.util.ReadPair;

/**
 * Tests whether the pairs of a cluster agree on one deletion. If a deletion of length d lies between the left and
 * right reads, a pair of insert size s came from a fragment of length s - d, of probability P(s - d) in the insert
 * size distribution of its library. The log-likelihood of d sums log P over the pairs (a probability of 0 counts as
 * MIN_PROBABILITY: the pair is an outlier, a left one if its fragment is shorter than the median); d is tried over a window of lengths up to the cluster's inner span
 * plus the window offset, and the most likely is dOpt. The coherence is the log-likelihood at dOpt less that of
 * each pair's most likely fragment length; its "p-value" is the chi-squared upper tail of -2 x coherence
 * (n - 1 degrees of freedom for n pairs), and FN the coherence per pair. The confidence bounds move the breakpoints
 * inwards by the span less the smallest d whose log-likelihood is within 2 of dOpt's.
 */
public class ReadPairClusterCoherenceAlgorithm {
    private static final Logger mLog = Logger.getLogger(ReadPairClusterCoherenceAlgorithm.class);
    private static final double MIN_PROBABILITY = 1e-6;

    private boolean mDebug = false;
    private DiscoveryContext mDiscoveryContext = null;
    private boolean mReturnBoundsData = false;
    private Integer mWindowSize = null;
    private int mWindowOffset = 0;
    private Map<ReadGroupPath, Integer> mClusteringRadiusMap = null;
    private final Map<EmpiricalInsertSizeDistribution, Double> mMaxLogProbabilities = new HashMap<EmpiricalInsertSizeDistribution, Double>();

    public void setDebug(boolean value) { mDebug = value; }
    public void setDiscoveryContext(DiscoveryContext value) { mDiscoveryContext = value; }
    /** Return the log-likelihoods relative to dOpt's as bounds data. */
    public void setReturnBoundsData(boolean value) { mReturnBoundsData = value; }
    /** Number of deletion lengths tried (default: the largest clustering radius). */
    public void setWindowSize(int value) { mWindowSize = value; }
    /** The longest deletion tried is the cluster's inner span plus this offset. */
    public void setWindowOffset(int value) { mWindowOffset = value; }
    public void setClusteringRadiusMap(Map<ReadGroupPath, Integer> value) { mClusteringRadiusMap = value; }

    public int getWindowSize() { return mWindowSize; }

    public void initialize() {
        if (mWindowSize == null) {
            mWindowSize = mClusteringRadiusMap.isEmpty() ? 1 : StrictMath.max(1, Collections.max(mClusteringRadiusMap.values()));
        }
    }

    public void close() {
    }

    public ClusterCoherence computeCoherence(ReadPairCluster cluster) {
        List<EmpiricalInsertSizeDistribution> distributions = new ArrayList<EmpiricalInsertSizeDistribution>();
        List<Integer> insertSizes = new ArrayList<Integer>();
        double maxLogLikelihood = 0;
        for (ReadPair pair : cluster.getReadPairs()) {
            EmpiricalInsertSizeDistribution distribution = mDiscoveryContext.getInsertSizeDistribution(pair.getLeftRead());
            if (distribution != null) {
                distributions.add(distribution);
                insertSizes.add(pair.getRightRead().getAlignmentEnd() - pair.getLeftRead().getAlignmentStart() + 1);
                maxLogLikelihood += getMaxLogProbability(distribution);
            }
        }
        int span = cluster.getRightStart() - cluster.getLeftEnd() - 1;
        int dMax = span + mWindowOffset;
        int dMin = StrictMath.max(1, dMax - mWindowSize + 1);
        int pairCount = distributions.size();
        if (pairCount == 0 || dMax < dMin) {
            return new ClusterCoherence(Double.NaN, Double.NaN, Double.NaN, 0, 0, 0, 0, 0, 0, 0, 0, null, null);
        }
        double[] likelihoods = new double[dMax - dMin + 1];
        int best = 0;
        for (int k = 0; k < likelihoods.length; k++) {
            for (int i = 0; i < pairCount; i++) {
                likelihoods[k] += StrictMath.log(StrictMath.max(getProbability(distributions.get(i), insertSizes.get(i) - dMin - k), MIN_PROBABILITY));
            }
            if (likelihoods[k] > likelihoods[best]) {
                best = k;
            }
        }
        int dOpt = dMin + best;
        int outliers = 0;
        int leftOutliers = 0;
        for (int i = 0; i < pairCount; i++) {
            int fragment = insertSizes.get(i) - dOpt;
            if (getProbability(distributions.get(i), fragment) == 0) {
                outliers++;
                leftOutliers += (fragment < distributions.get(i).getMedian()) ? 1 : 0;
            }
        }
        int dLow = dOpt;
        while (dLow > dMin && likelihoods[dLow - 1 - dMin] >= likelihoods[best] - 2) {
            dLow--;
        }
        double[] boundsData = null;
        if (mReturnBoundsData) {
            boundsData = new double[likelihoods.length];
            for (int k = 0; k < likelihoods.length; k++) {
                boundsData[k] = likelihoods[k] - likelihoods[best];
            }
        }
        double coherence = likelihoods[best] - maxLogLikelihood;
        double pValue = 1 - new ChiSquaredDistribution(StrictMath.max(1, pairCount - 1)).cumulativeProbability(-2 * coherence);
        if (mDebug) {
            mLog.debug("Coherence of " + cluster.getClusterName() + ": dOpt " + dOpt + " in " + dMin + "-" + dMax + ", " + coherence);
        }
        return new ClusterCoherence(coherence, coherence / pairCount, pValue,
                                    cluster.getLeftEnd() + span - dLow, cluster.getRightStart() - (span - dLow), dOpt, dMin, dMax,
                                    outliers, leftOutliers, outliers - leftOutliers, boundsData, likelihoods);
    }

    private static double getProbability(EmpiricalInsertSizeDistribution distribution, int fragment) {
        return (fragment < 0) ? 0 : distribution.getProbability(fragment);
    }

    private double getMaxLogProbability(EmpiricalInsertSizeDistribution distribution) {
        return mMaxLogProbabilities.computeIfAbsent(distribution, key -> {
            double max = MIN_PROBABILITY;
            for (int size = 0; size <= key.getDistributionLimit(); size++) {
                max = StrictMath.max(max, key.getProbability(size));
            }
            return StrictMath.log(max);
        });
    }
}
