package org.tornenex.sv.metadata.isize;

import htsjdk.samtools.SAMRecord;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.tornenex.sv.metadata.ReadGroupPath;

/**
 * Counts of insert sizes of the read pairs of one read group path (library or read group),
 * with the mapped and cross-chromosome pair counts of each read group in it.
 */
public class InsertSizeHistogram {
    private final SortedMap<Integer,Long> mHistogram = new TreeMap<>();
    private final Map<ReadGroupPath,Long> mMappedPairMap = new HashMap<>();
    private final Map<ReadGroupPath,Long> mCrossChromPairMap = new HashMap<>();

    /**
     * Counts the pair of a read, once per pair (on its first read): primary, non-duplicate pairs with both reads mapped.
     */
    public void addRecord(SAMRecord record) {
        if (!record.getReadPairedFlag() || !record.getFirstOfPairFlag() || record.getReadUnmappedFlag() ||
            record.getMateUnmappedFlag() || record.isSecondaryOrSupplementary() || record.getDuplicateReadFlag()) {
            return;
        }
        ReadGroupPath readGroup = ReadGroupPath.forSAMRecord(record);
        if (record.getReferenceIndex().equals(record.getMateReferenceIndex())) {
            add(mHistogram, record.getInferredInsertSize(), 1);
        } else {
            add(mCrossChromPairMap, readGroup, 1);
        }
        add(mMappedPairMap, readGroup, 1);
    }

    /** Adds the counts of another histogram to this one. */
    public void merge(InsertSizeHistogram histogram) {
        histogram.mHistogram.forEach((k, v) -> add(mHistogram, k, v));
        histogram.mMappedPairMap.forEach((k, v) -> add(mMappedPairMap, k, v));
        histogram.mCrossChromPairMap.forEach((k, v) -> add(mCrossChromPairMap, k, v));
    }

    /** Pair counts by insert size (signed, as in the first read), pairs on one sequence only. */
    public SortedMap<Integer,Long> getHistogram() {
        return mHistogram;
    }

    /** Mapped pairs by read group. */
    public Map<ReadGroupPath,Long> getMappedPairMap() {
        return mMappedPairMap;
    }

    /** Pairs whose reads map to different sequences, by read group (read groups with none are absent). */
    public Map<ReadGroupPath,Long> getCrossChromPairMap() {
        return mCrossChromPairMap;
    }

    public long getMappedPairCount() {
        return sum(mMappedPairMap);
    }

    public long getCrossSequenceCount() {
        return sum(mCrossChromPairMap);
    }

    private static long sum(Map<ReadGroupPath,Long> map) {
        return map.values().stream().mapToLong(Long::longValue).sum();
    }

    static <K> void add(Map<K,Long> map, K key, long count) {
        map.merge(key, count, Long::sum);
    }
}
