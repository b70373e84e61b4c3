package org.tornenex.sv.discovery;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.math3.distribution.ChiSquaredDistribution;
import org.tornenex.sv.metadata.MetaData;
import org.tornenex.sv.util.ReadPair;

/**
 * The membership test of a cluster: are its pairs spread over the samples in proportion to their read pair
 * coverage (read span coverage of the metadata; equal shares without it), as artifacts would be, or gathered
 * in a few samples, as variants are? The statistic is Pearson's chi-squared of the pair counts of the samples
 * against those proportions, its p-value the upper tail with (samples - 1) degrees of freedom.
 * Pairs of samples without coverage are left out.
 */
public class ClusterMembershipModule extends DiscoveryModule
    {
    private Map<String, Double> mSampleShares = null;

    @Override
    void init()
        {
        MetaData metaData = getDiscoveryContext().getMetaData();
        Map<String, Long> spans = (metaData.getReadSpanCoverageMap() == null) ? null : metaData.getSampleReadSpanMap();
        mSampleShares = new LinkedHashMap<String, Double>();
        double total = 0;
        for (String sample : getDiscoveryContext().getDataSet().getSampleList())
            {
            double coverage = (spans == null) ? 1 : spans.getOrDefault(sample, 0L);
            if (coverage > 0)
                {
                mSampleShares.put(sample, coverage);
                total += coverage;
                }
            }
        for (Map.Entry<String, Double> entry : mSampleShares.entrySet())
            {
            entry.setValue(entry.getValue() / total);
            }
        }

    public ClusterMembership computeMembership(ReadPairCluster cluster)
        {
        Map<String, Integer> counts = new TreeMap<String, Integer>();
        int pairCount = 0;
        for (ReadPair pair : cluster.getReadPairs())
            {
            if (mSampleShares.containsKey(pair.getSampleId()))
                {
                counts.merge(pair.getSampleId(), 1, Integer::sum);
                pairCount++;
                }
            }
        double statistic = 0;
        for (Map.Entry<String, Double> entry : mSampleShares.entrySet())
            {
            double expected = pairCount * entry.getValue();
            double deviation = counts.getOrDefault(entry.getKey(), 0) - expected;
            statistic += (expected > 0) ? deviation * deviation / expected : 0;
            }
        int degrees = mSampleShares.size() - 1;
        double pValue = (degrees > 0 && pairCount > 0)
            ? 1 - new ChiSquaredDistribution(degrees).cumulativeProbability(statistic)
            : Double.NaN;
        return(new ClusterMembership(pairCount, counts.size(), pValue, (degrees > 0) ? statistic : Double.NaN,
                                     counts.keySet().toArray(new String[counts.size()])));
        }
    }
