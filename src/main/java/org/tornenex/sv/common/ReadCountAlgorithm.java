/*
 * Decides which reads count towards read depth and counts them per sample, in bins over a genome
 * interval. The setters and setParameters fill the filter fields that shouldCountRecord and
 * isInsertSizeInRadius read, so configure them before counting. getReadCount calls the per-sample
 * getReadCounts, which calls the binned getReadCounts with one bin. The binned method opens each
 * input file, queries the records overlapping the interval, drops records of unwanted samples or
 * failing shouldCountRecord, and adds one to the bin holding each remaining record's alignment
 * start.
 */
package org.tornenex.sv.common;

import htsjdk.samtools.AlignmentBlock;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.util.CloserUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.tornenex.sv.dataset.DataSet;
import org.tornenex.sv.dataset.SAMLocation;
import org.tornenex.sv.mask.GenomeMask;
import org.tornenex.sv.metadata.MetaData;
import org.tornenex.sv.metadata.ReadGroupPath;
import org.tornenex.sv.metadata.isize.InsertRadiusMap;
import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.ParameterBundle;
import org.tornenex.sv.util.fasta.IndexedFastaFile;
import org.tornenex.sv.util.sam.SAMUtils;

/**
 * Decides which reads count towards read depth and counts them per sample.
 * A read counts in an interval if its alignment start lies in the interval and it is a mapped,
 * primary, non-duplicate read passing the mapping quality, aligned length, read group,
 * insert size and genome mask (at its start position) filters.
 */
public class ReadCountAlgorithm {

    /** Default minimum mapping quality for read depth analysis. */
    public static final int DEFAULT_MINIMUM_MAPPING_QUALITY = 10;

    private static final Logger mLog = Logger.getLogger(ReadCountAlgorithm.class);

    /**
     * Only turns on the debug log line at the end of the binned getReadCounts.
     */
    private boolean mDebug = false;
    private IndexedFastaFile mReferenceFile = null;
    private MetaData mMetaData = null;
    private DataSet mDataSet = null;
    private int mMinimumMappingQuality = DEFAULT_MINIMUM_MAPPING_QUALITY;
    /**
     * Zero or less turns the aligned length filter off, since shouldCountRecord checks it only
     * when it is above zero.
     */
    private int mMinimumAlignedLength = 0;
    private InsertRadiusMap mInsertRadiusMap = null;
    /**
     * Null excludes no read group.
     */
    private Set<String> mExcludedReadGroups = null;
    private GenomeMask mGenomeMask = null;

    public void setDebug(boolean value) {
        mDebug = value;
    }

    /**
     * Takes depth.minimumMappingQuality and depth.minimumAlignedLength, if set.
     */
    public void setParameters(ParameterBundle params) {
        // A null bundle leaves every current setting as it is.
        if (params == null) {
            return;
        }
        // Each key is applied only when present, so a value from an earlier setter call survives
        // unless the bundle holds that key.
        Integer value = params.getIntegerParameter("depth.minimumMappingQuality");
        if (value != null) {
            mMinimumMappingQuality = value;
        }
        value = params.getIntegerParameter("depth.minimumAlignedLength");
        if (value != null) {
            mMinimumAlignedLength = value;
        }
    }

    /** The reference resolves intervals given as whole sequences. */
    public void setReferenceFile(IndexedFastaFile value) {
        mReferenceFile = value;
    }

    public MetaData getMetaData() {
        return mMetaData;
    }

    public void setMetaData(MetaData value) {
        mMetaData = value;
    }

    /** The data set opens the input files (null: each file is opened by itself). */
    public void setDataSet(DataSet value) {
        mDataSet = value;
    }

    public int getMinimumMappingQuality() {
        return mMinimumMappingQuality;
    }

    public void setMinimumMappingQuality(int value) {
        mMinimumMappingQuality = value;
    }

    public void setMinimumAlignedLength(int value) {
        mMinimumAlignedLength = value;
    }

    /** Pairs with a larger insert size (or mates on another sequence) are not counted. */
    public void setInsertRadiusMap(InsertRadiusMap value) {
        mInsertRadiusMap = value;
    }

    public Set<String> getExcludedReadGroups() {
        return mExcludedReadGroups;
    }

    public void setExcludedReadGroups(Set<String> value) {
        mExcludedReadGroups = value;
    }

    public GenomeMask getGenomeMask() {
        return mGenomeMask;
    }

    public void setGenomeMask(GenomeMask value) {
        mGenomeMask = value;
    }

    /**
     * Returns true if the record counts as a read starting in the interval.
     */
    public boolean shouldCountRecord(SAMRecord record, GenomeInterval interval) {
        // The flag checks come first and reject unmapped, secondary, supplementary, duplicate and
        // vendor-failed records before any position test.
        if (record.getReadUnmappedFlag() || record.isSecondaryOrSupplementary()
                || record.getDuplicateReadFlag() || record.getReadFailsVendorQualityCheckFlag()) {
            return false;
        }
        String seqName = record.getReferenceName();
        int pos = record.getAlignmentStart();
        // An end of zero or less leaves the interval open, so on the right sequence any start at
        // or after the interval start passes; for example, start 100 with end 0 accepts position
        // 5000.
        if (!seqName.equals(interval.getSequenceName()) || pos < interval.getStart()
                || (interval.getEnd() > 0 && pos > interval.getEnd())) {
            return false;
        }
        if (record.getMappingQuality() < mMinimumMappingQuality) {
            return false;
        }
        // The aligned length is the sum of the htsjdk alignment block lengths, so clipped and
        // inserted bases do not count towards the minimum.
        if (mMinimumAlignedLength > 0 && getAlignedLength(record) < mMinimumAlignedLength) {
            return false;
        }
        if (mExcludedReadGroups != null && mExcludedReadGroups.contains(SAMUtils.getReadGroupId(record))) {
            return false;
        }
        if (mInsertRadiusMap != null && !isInsertSizeInRadius(record)) {
            return false;
        }
        // Only the start position is tested against the mask, and a set bit there drops the read.
        return mGenomeMask == null || !mGenomeMask.getMaskBit(seqName, pos);
    }

    /**
     * Counts the reads of a sample starting in the interval.
     */
    public long getReadCount(List<SAMLocation> inputFiles, GenomeInterval interval, String sample) {
        Long count = getReadCounts(inputFiles, interval, Collections.singleton(sample)).get(sample);
        // A sample with no entry in the map yields 0.
        return count == null ? 0 : count;
    }

    /**
     * Counts the reads starting in the interval per sample (all samples seen if samples is null).
     */
    public Map<String,Long> getReadCounts(List<SAMLocation> inputFiles, GenomeInterval interval, Set<String> samples) {
        // With a bin size of Integer.MAX_VALUE every read falls in bin 0, so each array holds a
        // single total.
        Map<String,long[]> binCounts = getReadCounts(inputFiles, interval, Integer.MAX_VALUE, samples);
        Map<String,Long> result = new HashMap<String,Long>();
        for (Map.Entry<String,long[]> entry : binCounts.entrySet()) {
            result.put(entry.getKey(), entry.getValue()[0]);
        }
        return result;
    }

    /**
     * Counts the reads starting in the interval per sample in bins of binSize positions.
     */
    public Map<String,long[]> getReadCounts(List<SAMLocation> inputFiles, GenomeInterval interval, int binSize, Set<String> samples) {
        // A start of 0 marks an interval given as a whole sequence, and the reference turns it
        // into definite coordinates; without a reference the start stays 0.
        if (interval.getStart() == 0 && mReferenceFile != null) {
            interval = mReferenceFile.getDefiniteInterval(interval);
        }
        // Ceiling division, done in long so that length + binSize - 1 cannot overflow int. For
        // length 1000 and bin size 300 it gives (1000 + 299) / 300 = 4 bins of 300, 300, 300 and
        // 100 positions. An end of 0 gives one bin.
        int binCount = (interval.getEnd() == 0) ? 1 : (int) ((interval.getLength() + (long) binSize - 1) / binSize);
        Map<String,long[]> result = new HashMap<String,long[]>();
        // Requested samples get zero arrays up front, so they appear in the result even when no
        // read of theirs is counted.
        if (samples != null) {
            for (String sample : samples) {
                result.put(sample, new long[binCount]);
            }
        }
        for (SAMLocation inputFile : inputFiles) {
            SamReader reader = (mDataSet != null) ? mDataSet.openSAMFile(inputFile) : inputFile.createSamFileReader();
            SAMRecordIterator iterator = null;
            try {
                // Query coordinates are 1-based, so a start of 0 is raised to 1.
                iterator = reader.queryOverlapping(interval.getSequenceName(),
                        StrictMath.max(1, interval.getStart()), interval.getEnd());
                while (iterator.hasNext()) {
                    SAMRecord record = iterator.next();
                    String sample = SAMUtils.getSampleId(record);
                    // The query also returns reads that only overlap the interval, and
                    // shouldCountRecord drops those whose start lies outside it.
                    if ((samples != null && !samples.contains(sample)) || !shouldCountRecord(record, interval)) {
                        continue;
                    }
                    // When samples is null, each sample gets its array when its first read is
                    // counted.
                    long[] counts = result.computeIfAbsent(sample, key -> new long[binCount]);
                    // The bin is the offset from the first position divided by the bin size; with
                    // interval start 1 and bin size 50, a read starting at 101 lands in bin (101 -
                    // 1) / 50 = 2.
                    counts[(record.getAlignmentStart() - StrictMath.max(1, interval.getStart())) / binSize]++;
                }
            } finally {
                // The iterator is closed before its reader, on success and on exception alike.
                CloserUtil.close(iterator);
                CloserUtil.close(reader);
            }
        }
        if (mDebug) {
            mLog.debug("Read counts in " + interval + " from " + inputFiles.size() + " files for " + result.size() + " samples");
        }
        return result;
    }

    private static int getAlignedLength(SAMRecord record) {
        int length = 0;
        for (AlignmentBlock block : record.getAlignmentBlocks()) {
            length += block.getLength();
        }
        return length;
    }

    private boolean isInsertSizeInRadius(SAMRecord record) {
        // Unpaired reads and reads with an unmapped mate have no usable insert size, so they pass.
        if (!record.getReadPairedFlag() || record.getMateUnmappedFlag()) {
            return true;
        }
        // The metadata decides which read group key the radius is looked up under; without
        // metadata the key comes from the record itself.
        ReadGroupPath key = (mMetaData != null) ? mMetaData.getInsertSizeKey(record) : ReadGroupPath.forSAMRecord(record);
        Integer radius = mInsertRadiusMap.get(key);
        // A read group with no radius in the map is not limited.
        if (radius == null) {
            return true;
        }
        if (!record.getReferenceName().equals(record.getMateReferenceName())) {
            return false;
        }
        // The inferred insert size is signed (negative for the mate to the right), so its absolute
        // value is compared; for example, -350 passes a radius of 400.
        return StrictMath.abs(record.getInferredInsertSize()) <= radius;
    }
}
