/*
 * Decides which samples to call for a read-pair cluster from their coverage depths.
 * computeDepthCalls gathers the samples that contribute read pairs and builds a sample-to-depth
 * map from the coverage. It then splits the depths by whether each sample has pairs and takes the
 * median of the sorted depths of samples with pairs as the threshold. The sorted, deduplicated
 * sample names and that threshold come back as ClusterDepthCalls.
 */
package org.tornenex.sv.discovery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tornenex.sv.util.ReadPair;

public class ClusterDepthCallModule extends DiscoveryModule
    {
    public ClusterDepthCalls computeDepthCalls(
        ReadPairCluster cluster, ClusterCoverage coverage)
        {
        // Stays NaN when no sample has a usable depth or no sample with pairs has one, and the NaN
        // is passed on in the result.
        double depthThreshold = Double.NaN;
        Set<String> observedSamples = this.getObservedSamples(cluster);
        Map<String, Double> depthMap = this.getDepthMap(coverage);
        if (depthMap != null &&
            depthMap.isEmpty() == false)
            {
            List<Double> observedDepths = new ArrayList<Double>();
            List<Double> unobservedDepths = new ArrayList<Double>();

            // Samples with pairs but no depth entry are absent from this map, yet they stay in
            // observedSamples and so in the output.
            for (Map.Entry<String, Double> entry : depthMap.entrySet())
                {
                String sample = entry.getKey();
                double depth = entry.getValue().doubleValue();
                if (observedSamples.contains(sample))
                    {
                    observedDepths.add(depth);
                    }
                else
                    {
                    unobservedDepths.add(depth);
                    }
                }

            // getMedian reads by index, so the list must be sorted first. For example, observed
            // depths 40, 10, 30, 20 sort to 10, 20, 30, 40 and give a median of 25; an unobserved
            // sample at 22 is then called, while one at 26 is not.
            Collections.sort(observedDepths);
            depthThreshold = this.getMedian(observedDepths);
            // Only when some samples lack pair evidence: call every sample whose
            // depth is at or below the median depth of the samples with pair evidence.
            if (Double.isNaN(depthThreshold) == false &&
                unobservedDepths.isEmpty() == false)
                {
                for (Map.Entry<String, Double> entry : depthMap.entrySet())
                    {
                    String sample = entry.getKey();
                    double depth = entry.getValue().doubleValue();
                    if (depth <= depthThreshold)
                        {
                        observedSamples.add(sample);
                        }
                    }
                }
            }

        String[] depthCallSamples =
            observedSamples.toArray(new String[observedSamples.size()]);
        // HashSet order is unspecified, so sorting fixes the output order.
        Arrays.sort(depthCallSamples);
        return(new ClusterDepthCalls(depthThreshold, depthCallSamples));
        }

    private Set<String> getObservedSamples(ReadPairCluster cluster)
        {
        Set<String> sampleSet = new HashSet<String>();

        for (ReadPair pair : cluster.getReadPairs())
            {
            String sample = pair.getSampleId();
            // A pair without a sample id stops the whole call with an exception rather than being
            // skipped.
            if (sample == null)
                {
                throw new RuntimeException(
                    "No sample found for read pair " +
                    pair.getReadName() + " in read group " + pair.getReadGroup());
                }
            sampleSet.add(sample);
            }

        return(sampleSet);
        }

    private double getMedian(List<Double> list)
        {
        double median = Double.NaN;

        int length = list.size();
        // An empty list yields NaN, which tells the caller that no threshold exists.
        if (length == 0)
            {
            ;
            }

        else if (length % 2 == 1)
            {
            median = list.get(length / 2).doubleValue();
            }

        else
            {
            // For a size of 4, the values at indices 2 and 1 are averaged.
            double v1 = list.get(length / 2).doubleValue();
            double v2 = list.get((length / 2) - 1).doubleValue();
            median = ((v1 + v2) / 2.0);
            }

        return(median);
        }

    private Map<String, Double> getDepthMap(ClusterCoverage coverage)
        {
        String[] samples = coverage.getSamples();
        double[] depths = coverage.getCoverage();

        Map<String, Double> depthMap = new HashMap<String, Double>();

        if (samples != null &&
            depths != null)
            {
            // The two arrays are parallel, with one depth per sample, so differing lengths are
            // rejected; if either array is null, an empty map is returned.
            if (samples.length != depths.length)
                {
                throw new RuntimeException("Mismatched coverage data");
                }

            for (int i = 0, length = samples.length; i < length; ++i)
                {
                // NaN depths are dropped, so those samples count as neither observed nor
                // unobserved depths; a repeated sample name keeps its last depth.
                if (Double.isNaN(depths[i]) == false)
                    {
                    depthMap.put(samples[i], depths[i]);
                    }
                }
            }

        return(depthMap);
        }
    }
