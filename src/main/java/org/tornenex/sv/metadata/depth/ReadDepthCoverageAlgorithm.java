package org.tornenex.sv.metadata.depth;

import htsjdk.samtools.SAMRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.tornenex.sv.common.ReadCountAlgorithm;
import org.tornenex.sv.mask.GenomeMask;
import org.tornenex.sv.metadata.MetaData;
import org.tornenex.sv.metadata.ReadGroupPath;
import org.tornenex.sv.metadata.common.BaseCoverageFile;
import org.tornenex.sv.metadata.ploidy.PloidyMap;
import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.fasta.IndexedFastaFile;
import org.tornenex.sv.util.io.FileLocation;

/**
 * Computes the read depth coverage file (depth.dat) and reads it back.
 * Per read group, it counts the reads that the read count algorithm counts and that start at a counted base:
 * a base of ploidy 2 whatever the gender (by the ploidy map), inside the intervals (if any), and not masked by
 * the genome mask or the read depth mask ('1' = masked). The fragments per base of a read group is its read
 * count divided by the number of copies of the counted bases: per copy of the sequence.
 */
public class ReadDepthCoverageAlgorithm {

    private static final Logger mLog = Logger.getLogger(ReadDepthCoverageAlgorithm.class);

    // Copies of the sequence at each counted base
    private static final int COUNTED_PLOIDY = 2;

    private final MetaData mMetaData;
    private IndexedFastaFile mReferenceFile = null;
    private ReadCountAlgorithm mReadCountAlgorithm = null;
    private PloidyMap mPloidyMap = null;
    /**
     * Masks are combined: a base is excluded if any mask marks it.
     */
    private List<GenomeMask> mMasks = new ArrayList<>();
    private List<GenomeInterval> mIntervalList = null;
    /**
     * Segments per sequence are built on first use and cached. processRecord and writeCoverageFile
     * share them, so reads and bases are counted over the same ground.
     */
    private final Map<String, List<GenomeInterval>> mSegmentMap = new HashMap<>();
    private final Map<ReadGroupPath, Long> mReadCountMap = new HashMap<>();

    public ReadDepthCoverageAlgorithm(MetaData metaData) {
        mMetaData = metaData;
    }

    public void setReferenceFile(IndexedFastaFile value) {
        mReferenceFile = value;
    }

    public void setReadCountAlgorithm(ReadCountAlgorithm value) {
        mReadCountAlgorithm = value;
    }

    public void setPloidyMap(PloidyMap value) {
        mPloidyMap = value;
    }

    /** Adds a mask (genome mask or read depth mask) whose masked bases are not counted. */
    public void addMask(GenomeMask mask) {
        if (mask != null) {
            mMasks.add(mask);
        }
    }

    public void setIntervalList(List<GenomeInterval> value) {
        mIntervalList = value;
    }

    /** Starts the count of a read group at zero (so that it is written even without reads). */
    public void addReadGroup(ReadGroupPath path) {
        // putIfAbsent keeps a count that processRecord has already started.
        mReadCountMap.putIfAbsent(path, 0L);
    }

    /** Counts a read; returns false if it is not counted. */
    public boolean processRecord(SAMRecord record) {
        // Unmapped reads are dropped before their reference name and start are used.
        if (record.getReadUnmappedFlag()) {
            return false;
        }
        String seqName = record.getReferenceName();
        // Only the alignment start decides. A read starting on a counted base counts in full, even
        // if it runs past the segment or into masked bases.
        int pos = record.getAlignmentStart();
        GenomeInterval segment = findSegment(seqName, pos);
        // The mask test and the read count algorithm run only for reads inside a segment, and the
        // algorithm is given that segment.
        if (segment == null || isMasked(seqName, pos) || !mReadCountAlgorithm.shouldCountRecord(record, segment)) {
            return false;
        }
        // A read group never passed to addReadGroup still gets a count here.
        mReadCountMap.merge(mMetaData.getReadGroupPath(record), 1L, Long::sum);
        return true;
    }

    /** Counts the counted bases and writes the read counts, base count and fragments per base of each read group. */
    public void writeCoverageFile(File outputFile) {
        // This is a long because a genome-wide base count can exceed the int range.
        long baseCount = 0;
        for (String seqName : mReferenceFile.getSequenceNames()) {
            for (GenomeInterval segment : getSegments(seqName)) {
                // Masks are OR-ed per segment, so a base masked by several masks is subtracted
                // once. A null bit mask subtracts nothing. E.g. a 1000-base segment with 150
                // masked bases adds 850.
                BitSet masked = new BitSet();
                for (GenomeMask mask : mMasks) {
                    BitSet bits = mask.getBitMask(segment);
                    if (bits != null) {
                        masked.or(bits);
                    }
                }
                baseCount += segment.getLength() - masked.cardinality();
            }
        }
        mLog.info("Counted bases for read depth: " + baseCount);
        DepthFile file = new DepthFile();
        for (Map.Entry<ReadGroupPath, Long> entry : mReadCountMap.entrySet()) {
            // Every read group gets the same base count.
            file.getCoverageMap().put(entry.getKey(), new long[] { entry.getValue(), baseCount });
        }
        file.write(outputFile);
    }

    /** Reads a depth file: the fragments per base of each read group. */
    public SortedMap<ReadGroupPath, Double> getFragmentsPerBaseMap(FileLocation depthFile) {
        DepthFile file = new DepthFile();
        file.read(depthFile);
        SortedMap<ReadGroupPath, Double> result = new TreeMap<>();
        for (Map.Entry<ReadGroupPath, long[]> entry : file.getCoverageMap().entrySet()) {
            result.put(entry.getKey(), getFragmentsPerBase(entry.getValue()));
        }
        return result;
    }

    private static double getFragmentsPerBase(long[] data) {
        // E.g. 100 reads over 5000 bases gives 100 / (2 * 5000) = 0.01. A base count of 0 gives
        // 0.0 rather than a division by zero.
        return (data[1] == 0) ? 0.0 : data[0] / (double) (COUNTED_PLOIDY * data[1]);
    }

    private boolean isMasked(String seqName, int pos) {
        for (GenomeMask mask : mMasks) {
            if (mask.getMaskBit(seqName, pos)) {
                return true;
            }
        }
        return false;
    }

    private GenomeInterval findSegment(String seqName, int pos) {
        for (GenomeInterval segment : getSegments(seqName)) {
            // Both ends are inclusive, and the first segment that contains pos is taken.
            if (segment.getStart() <= pos && pos <= segment.getEnd()) {
                return segment;
            }
        }
        return null;
    }

    /** The segments of a sequence that are diploid whatever the gender, cut to the intervals (if any). */
    private List<GenomeInterval> getSegments(String seqName) {
        List<GenomeInterval> segments = mSegmentMap.get(seqName);
        if (segments == null) {
            segments = new ArrayList<>();
            int length = mReferenceFile.getSequenceLengthInt(seqName);
            // A sequence of length 0 or less gets an empty list, which is cached like any other.
            if (length > 0) {
                for (GenomeInterval segment : mPloidyMap.getUniformPloidySegments(new GenomeInterval(seqName, 1, length))) {
                    // Segments have uniform ploidy, so one lookup covers the whole segment. Null
                    // is passed as the gender.
                    if (mPloidyMap.getPloidy(segment, null) != COUNTED_PLOIDY) {
                        continue;
                    }
                    if (mIntervalList == null) {
                        segments.add(segment);
                        continue;
                    }
                    // Each interval overlapping the segment adds its overlap. Intervals on other
                    // sequences give null and add nothing.
                    for (GenomeInterval interval : mIntervalList) {
                        GenomeInterval overlap = segment.getOverlap(interval);
                        if (overlap != null) {
                            segments.add(overlap);
                        }
                    }
                }
            }
            // The list is cached even when empty, so each sequence is worked out once.
            mSegmentMap.put(seqName, segments);
        }
        return segments;
    }

    /** depth.dat: per read group, READ_COUNT, BASE_COUNT and FRAGMENTS_PER_BASE. */
    private static class DepthFile extends BaseCoverageFile<long[]> {

        DepthFile() {
            setDataColumnNames(new String[] { "READ_COUNT", "BASE_COUNT", "FRAGMENTS_PER_BASE" });
        }

        @Override
        protected String[] formatCoverageColumns(long[] data) {
            // Six decimals, computed from the two counts.
            return new String[] { Long.toString(data[0]), Long.toString(data[1]), String.format("%1.6f", getFragmentsPerBase(data)) };
        }

        @Override
        protected long[] parseCoverageColumns(String[] dataColumns) {
            // All three written columns must be present.
            if (dataColumns.length != 3) {
                throw new RuntimeException("Invalid read depth data - # of data columns is " + dataColumns.length);
            }
            // FRAGMENTS_PER_BASE is not read back; getFragmentsPerBaseMap recomputes it from the
            // two counts.
            return new long[] { Long.parseLong(dataColumns[0]), Long.parseLong(dataColumns[1]) };
        }
    }
}
