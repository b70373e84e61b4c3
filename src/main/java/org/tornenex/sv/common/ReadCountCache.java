package org.tornenex.sv.common;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tornenex.sv.mask.GenomeMask;
import org.tornenex.sv.metadata.ReadGroupPath;
import org.tornenex.sv.metadata.depth.ReadCountFileReader;
import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.io.FileLocation;

/**
 * The read count cache (rccache.bin) of one or more metadata directories.
 * Counts of a sample are summed over the cache files; intervals are clipped to those the files cover.
 */
public class ReadCountCache {

    private final List<ReadCountFileReader> mReaders = new ArrayList<ReadCountFileReader>();
    private Set<String> mExcludedReadGroups = null;

    private ReadCountCache() {
    }

    /**
     * Opens the cache files (with their .idx indexes), or returns null if there are none.
     * The excluded read groups (may be null) leave their samples out of getSampleList.
     */
    public static ReadCountCache open(List<FileLocation> files, Set<String> excludedReadGroups) {
        if (files == null || files.isEmpty()) {
            return null;
        }
        ReadCountCache cache = new ReadCountCache();
        cache.mExcludedReadGroups = excludedReadGroups;
        try {
            for (FileLocation file : files) {
                cache.mReaders.add(ReadCountFileReader.open(file));
            }
        } catch (RuntimeException exc) {
            cache.close();
            throw exc;
        }
        return cache;
    }

    /**
     * @return the samples with counts in any of the cache files, in a read group not excluded
     */
    public List<String> getSampleList() {
        Set<String> samples = new LinkedHashSet<String>();
        Set<String> included = new HashSet<String>();
        for (ReadCountFileReader reader : mReaders) {
            samples.addAll(reader.getSampleList());
            for (ReadGroupPath readGroup : reader.getReadGroupList()) {
                if (mExcludedReadGroups == null || !mExcludedReadGroups.contains(readGroup.getReadGroupId())) {
                    included.add(readGroup.getSampleId());
                }
            }
        }
        samples.retainAll(included);
        return new ArrayList<String>(samples);
    }

    /**
     * Sums the counts over the intervals per sample, masking with the algorithm's genome mask.
     */
    public Map<String,Number> getReadCounts(List<GenomeInterval> intervals, Set<String> samples, ReadCountAlgorithm rcAlgorithm) {
        return getReadCounts(intervals, samples, rcAlgorithm, rcAlgorithm.getGenomeMask(), null);
    }

    /**
     * Sums the counts over the intervals per sample, masking with genomeMask, or with the sample's
     * own mask where perSampleMasks has one (instead of the algorithm's mask).
     */
    public Map<String,Number> getReadCounts(List<GenomeInterval> intervals, Set<String> samples, ReadCountAlgorithm rcAlgorithm,
                                            GenomeMask genomeMask, Map<String,GenomeMask> perSampleMasks) {
        // Group the samples by the mask that applies to them
        Map<GenomeMask,Set<String>> maskSamples = new IdentityHashMap<GenomeMask,Set<String>>();
        Set<String> unmaskedSamples = new LinkedHashSet<String>();
        for (String sample : samples) {
            GenomeMask mask = (perSampleMasks == null) ? null : perSampleMasks.get(sample);
            if (mask == null) {
                mask = genomeMask;
            }
            if (mask == null) {
                unmaskedSamples.add(sample);
            } else {
                maskSamples.computeIfAbsent(mask, key -> new LinkedHashSet<String>()).add(sample);
            }
        }
        Map<String,Long> totals = new HashMap<String,Long>();
        if (!unmaskedSamples.isEmpty()) {
            addReadCounts(intervals, unmaskedSamples, rcAlgorithm, null, totals);
        }
        for (Map.Entry<GenomeMask,Set<String>> entry : maskSamples.entrySet()) {
            addReadCounts(intervals, entry.getValue(), rcAlgorithm, entry.getKey(), totals);
        }
        Map<String,Number> result = new LinkedHashMap<String,Number>();
        for (String sample : samples) {
            Long count = totals.get(sample);
            result.put(sample, count == null ? 0L : count);
        }
        return result;
    }

    public void close() {
        for (ReadCountFileReader reader : mReaders) {
            reader.close();
        }
        mReaders.clear();
    }

    private void addReadCounts(List<GenomeInterval> intervals, Set<String> samples, ReadCountAlgorithm rcAlgorithm,
                               GenomeMask mask, Map<String,Long> totals) {
        for (ReadCountFileReader reader : mReaders) {
            for (GenomeInterval interval : intervals) {
                for (GenomeInterval fileInterval : reader.getIntervalList()) {
                    GenomeInterval overlap = getOverlap(interval, fileInterval);
                    if (overlap == null) {
                        continue;
                    }
                    BitSet bitMask = (mask == null) ? null : mask.getBitMask(overlap);
                    Map<String,Long> counts = reader.getReadCounts(overlap, samples, rcAlgorithm, bitMask, null);
                    for (Map.Entry<String,Long> entry : counts.entrySet()) {
                        totals.merge(entry.getKey(), entry.getValue(), Long::sum);
                    }
                }
            }
        }
    }

    /** The overlap of a query interval (start and end 0: the whole sequence) with a file interval. */
    private static GenomeInterval getOverlap(GenomeInterval interval, GenomeInterval fileInterval) {
        if (interval.getStart() == 0 && interval.getEnd() == 0) {
            return interval.getSequenceName().equals(fileInterval.getSequenceName()) ? fileInterval : null;
        }
        return interval.getOverlap(fileInterval);
    }
}
