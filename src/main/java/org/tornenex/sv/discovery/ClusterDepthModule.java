/*
 * Computes the read depth evidence for each read pair cluster and appends it to two run files.
 * init picks a read counter and opens both writers, so it must run before computeDepth, and close
 * must run after the last cluster. setSearchInterval can narrow the flank window at any time. For
 * each cluster, computeDepth counts reads inside the cluster and in its two flanks for every data
 * set sample, writes one counts line per sample and one coverage line per cluster, and returns a
 * ClusterDepth built from those counts.
 */
package org.tornenex.sv.discovery;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.math3.stat.inference.ChiSquareTest;
import org.apache.commons.math3.stat.inference.MannWhitneyUTest;
import org.tornenex.sv.common.ReadCountAlgorithm;
import org.tornenex.sv.common.ReadCountCache;
import org.tornenex.sv.mask.GenomeMask;
import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.ReadPair;
import org.tornenex.sv.util.io.ErrorCheckingPrintWriter;

/**
 * The read depth test of a cluster. The reads of each sample are counted inside the cluster's inner span ("in")
 * and in the flanks of the same length on either side, within the search window ("out"). A sample's coverage is
 * its depth per unmasked base inside over that outside; the depth ratio of the cluster is that of the samples
 * with pairs in it (observed). The p-value is the chi-squared test of the in and out counts of the observed
 * against the other samples, the rank-sum p-value the Mann-Whitney test of their coverage.
 * Reads are counted by the metadata's read count cache if it has one, else in the BAM files.
 */
public class ClusterDepthModule extends DiscoveryModule
    {
    /**
     * Clips the flanks only for clusters on the same sequence; an end of 0 or less leaves the
     * window open to the sequence end.
     */
    private GenomeInterval mSearchInterval = null;
    private List<String> mSamples = null;
    /**
     * Chosen in init and closed in close.
     */
    private DiscoveryReadCountCache mReadCountCache = null;
    private ErrorCheckingPrintWriter mCountsWriter = null;
    private ErrorCheckingPrintWriter mCoverageWriter = null;

    public void setSearchInterval(GenomeInterval value)
        {
        mSearchInterval = value;
        }

    /**
     * The coverage header lists the samples in mSamples order, and each coverage line later
     * written by computeDepth follows that same column order.
     */
    @Override
    void init()
        {
        DiscoveryContext context = getDiscoveryContext();
        mSamples = context.getDataSet().getSampleList();
        ReadCountAlgorithm algorithm = new ReadCountAlgorithm();
        algorithm.setParameters(getParameters());
        algorithm.setReferenceFile(context.getReferenceSequenceFile());
        algorithm.setMetaData(context.getMetaData());
        algorithm.setDataSet(context.getDataSet());
        algorithm.setExcludedReadGroups(context.getMetaData().getExcludedReadGroups());
        algorithm.setGenomeMask(context.getGenomeMask());
        ReadCountCache readCountCache = context.getMetaData().getReadCountCache();
        // A metadata read count cache is used as is; without one, reads are counted from the data
        // set into a new temporary file in the context's temp directory, and a failure creating
        // that file is rethrown unchecked.
        if (readCountCache != null)
            {
            DiscoveryReadCountCache3 cache = new DiscoveryReadCountCache3(context.getDataSet(), readCountCache);
            cache.initReadCountAlgorithm(algorithm);
            mReadCountCache = cache;
            }
        else
            {
            DiscoveryReadCountCache2 cache = new DiscoveryReadCountCache2();
            cache.initDataSet(context.getDataSet());
            cache.initReferenceSequenceFile(context.getReferenceSequenceFile());
            cache.initReadCountAlgorithm(algorithm);
            try
                {
                cache.initCacheFile(File.createTempFile("rccache_", ".bin", context.getTempDirectory()));
                }
            catch (IOException exc)
                {
                throw new RuntimeException(exc.getMessage(), exc);
                }
            mReadCountCache = cache;
            }
        mCountsWriter = new ErrorCheckingPrintWriter(generateRunFile(".discovery.counts.dat"));
        mCountsWriter.println("CLUSTER\tSAMPLE\tINREADS\tOUTREADS");
        mCoverageWriter = new ErrorCheckingPrintWriter(generateRunFile(".discovery.coverage.dat"));
        mCoverageWriter.println("CLUSTER\t" + String.join("\t", mSamples));
        }

    /**
     * The fields are null until init has run, so close is only valid after init.
     */
    @Override
    void close()
        {
        mReadCountCache.close();
        mCountsWriter.close();
        mCoverageWriter.close();
        }

    public ClusterDepth computeDepth(ReadPairCluster cluster)
        {
        String name = cluster.getClusterName();
        String sequence = cluster.getLeftSequence();
        // Without a matching search interval, the window spans the whole sequence, 1 to its
        // length.
        int windowStart = 1;
        int windowEnd = getDiscoveryContext().getReferenceSequenceFile().getSequenceLengthInt(sequence);
        if (mSearchInterval != null && mSearchInterval.getSequenceName().equals(sequence))
            {
            windowStart = StrictMath.max(windowStart, mSearchInterval.getStart());
            windowEnd = (mSearchInterval.getEnd() > 0) ? StrictMath.min(windowEnd, mSearchInterval.getEnd()) : windowEnd;
            }
        // Example: leftEnd 100 and rightStart 151 give length 50, inside 101-150, left flank
        // 51-100 and right flank 151-200, each flank clipped to the window. If rightStart is at
        // most leftEnd + 1, the length is 0 or negative, the inside is empty and the flanks are
        // empty or inverted.
        int length = cluster.getRightStart() - cluster.getLeftEnd() - 1;
        GenomeInterval inside = new GenomeInterval(sequence, cluster.getLeftEnd() + 1, cluster.getRightStart() - 1);
        GenomeInterval leftFlank = new GenomeInterval(sequence, StrictMath.max(windowStart, cluster.getLeftEnd() - length + 1), cluster.getLeftEnd());
        GenomeInterval rightFlank = new GenomeInterval(sequence, cluster.getRightStart(), StrictMath.min(windowEnd, cluster.getRightStart() + length - 1));
        Map<String, Long> inCounts = getReadCounts(inside);
        Map<String, Long> leftCounts = getReadCounts(leftFlank);
        Map<String, Long> rightCounts = getReadCounts(rightFlank);
        double inLength = getUnmaskedLength(inside);
        double outLength = getUnmaskedLength(leftFlank) + getUnmaskedLength(rightFlank);

        // A sorted set, so each sample counts once and the observed samples go into ClusterDepth
        // in name order.
        Set<String> observedSamples = new TreeSet<String>();
        for (ReadPair pair : cluster.getReadPairs())
            {
            observedSamples.add(pair.getSampleId());
            }
        // These four sums form the 2x2 table for the chi-squared test: rows are observed and other
        // samples, columns are in and out.
        long[] counts = new long[4]; // observed in, observed out, unobserved in, unobserved out
        List<Double> observedCoverage = new ArrayList<Double>();
        List<Double> unobservedCoverage = new ArrayList<Double>();
        double[] coverage = new double[mSamples.size()];
        for (int i = 0; i < coverage.length; i++)
            {
            String sample = mSamples.get(i);
            long in = inCounts.getOrDefault(sample, 0L);
            long out = leftCounts.getOrDefault(sample, 0L) + rightCounts.getOrDefault(sample, 0L);
            boolean observed = observedSamples.contains(sample);
            counts[observed ? 0 : 2] += in;
            counts[observed ? 1 : 3] += out;
            // The value is NaN when a sample has no out reads or the inside has no unmasked bases.
            // Such samples join neither rank-sum group and print as NA.
            coverage[i] = getDepthRatio(in, out, inLength, outLength);
            if (!Double.isNaN(coverage[i]))
                {
                (observed ? observedCoverage : unobservedCoverage).add(coverage[i]);
                }
            mCountsWriter.println(name + '\t' + sample + '\t' + in + '\t' + out);
            }
        StringBuilder line = new StringBuilder(name);
        for (double value : coverage)
            {
            line.append('\t').append(Double.isNaN(value) ? "NA" : Double.toString(value));
            }
        mCoverageWriter.println(line.toString());

        double pValue = Double.NaN;
        // The test is only run when every row and column sum of the table is positive; otherwise
        // the p-value stays NaN.
        if (counts[0] + counts[1] > 0 && counts[2] + counts[3] > 0 && counts[0] + counts[2] > 0 && counts[1] + counts[3] > 0)
            {
            pValue = new ChiSquareTest().chiSquareTest(new long[][] { { counts[0], counts[1] }, { counts[2], counts[3] } });
            }
        double rankSumPValue = Double.NaN;
        // The rank-sum test needs at least one non-NaN coverage value in each group.
        if (!observedCoverage.isEmpty() && !unobservedCoverage.isEmpty())
            {
            rankSumPValue = new MannWhitneyUTest().mannWhitneyUTest(toArray(observedCoverage), toArray(unobservedCoverage));
            }
        // This counts only observed samples that are in the data set's sample list, while the
        // observed sample array passed below also keeps any other sample ids found on the pairs.
        int observedCount = 0;
        for (String sample : mSamples)
            {
            observedCount += observedSamples.contains(sample) ? 1 : 0;
            }
        return(new ClusterDepth(name, observedCount, mSamples.size(), counts[0], counts[1], counts[2], counts[3],
                                observedSamples.toArray(new String[observedSamples.size()]),
                                getDepthRatio(counts[0], counts[1], inLength, outLength), pValue, rankSumPValue,
                                new ClusterCoverage(name, mSamples.toArray(new String[mSamples.size()]), coverage)));
        }

    private Map<String, Long> getReadCounts(GenomeInterval interval)
        {
        // Empty or inverted intervals are not queried and count as zero for every sample.
        return((interval.getLength() > 0) ? mReadCountCache.getReadCounts(interval) : new HashMap<String, Long>());
        }

    private double getUnmaskedLength(GenomeInterval interval)
        {
        GenomeMask mask = getDiscoveryContext().getGenomeMask();
        // Each set bit is a masked base in the interval; a negative length is clamped to 0.
        BitSet masked = (mask == null || interval.getLength() <= 0) ? null : mask.getBitMask(interval);
        return(StrictMath.max(0, interval.getLength()) - ((masked == null) ? 0 : masked.cardinality()));
        }

    private static double getDepthRatio(long in, long out, double inLength, double outLength)
        {
        // Example: 30 reads over 50 unmasked bases inside and 40 reads over 100 bases outside give
        // 0.6 / 0.4 = 1.5.
        return((out == 0 || inLength <= 0) ? Double.NaN : (in / inLength) / (out / outLength));
        }

    private static double[] toArray(List<Double> list)
        {
        return(list.stream().mapToDouble(Double::doubleValue).toArray());
        }
    }
