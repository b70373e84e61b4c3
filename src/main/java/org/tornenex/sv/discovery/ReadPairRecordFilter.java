package org.tornenex.sv.discovery;

import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SamReader;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.tornenex.sv.metadata.isize.EmpiricalInsertSizeDistribution;
import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.ReadPair;
import org.tornenex.sv.util.sam.SAMUtils;

/**
 * Makes read pairs of the selected reads (grouped by read name) and keeps those whose mapping quality,
 * position (both reads start in the search window, the pair spans part of the locus) and alternative alignments pass.
 */
public class ReadPairRecordFilter {
    private static final Logger mLog = Logger.getLogger(ReadPairRecordFilter.class);

    private boolean mGenerateWarnings = false;
    private DiscoveryContext mDiscoveryContext = null;
    private GenomeInterval mLocusInterval = null;
    private GenomeInterval mSearchInterval = null;
    private boolean mValidateReadPairs = true;
    private Integer mMinimumPairMapQ = null;
    private Double mAlternativeHomeSearchRadius = null;
    private Double mAlternativeHomeMismatchThreshold = null;

    public void setGenerateWarnings(boolean value) { mGenerateWarnings = value; }
    public void setDiscoveryContext(DiscoveryContext value) { mDiscoveryContext = value; }
    public void setLocusInterval(GenomeInterval value) { mLocusInterval = value; }
    public void setSearchInterval(GenomeInterval value) { mSearchInterval = value; }
    public void setValidateReadPairs(boolean value) { mValidateReadPairs = value; }

    /** Pairs are kept if both reads have at least this mapping quality (null: any). */
    public void setMinimumPairMapQ(Integer value) { mMinimumPairMapQ = value; }

    /**
     * Enables the alternative home filter: a pair is dropped if a read has an alternative alignment (XA tag)
     * with at most this many more mismatches than its own that makes the pair normal (LR, insert size within
     * the search radius, in robust standard deviations, of the median).
     */
    public void setAlternativeHomeSearchRadius(Double value) { mAlternativeHomeSearchRadius = value; }
    public void setAlternativeHomeMismatchThreshold(Double value) { mAlternativeHomeMismatchThreshold = value; }

    /**
     * Reads the selected reads, grouped by name, and writes the pairs that pass to the storage writer (if any)
     * and, if they pass the insert size selector (if any), to each analysis writer.
     */
    public void filterReadPairs(SamReader reader, SAMFileWriter storageWriter, SAMFileWriter[] analysisWriters,
                                ReadPairInsertSizeSelector insertSizeSelector) {
        List<SAMRecord> group = new ArrayList<SAMRecord>();
        for (SAMRecord record : reader) {
            if (!group.isEmpty() && !group.get(0).getReadName().equals(record.getReadName())) {
                filterReadGroup(group, storageWriter, analysisWriters, insertSizeSelector);
                group.clear();
            }
            group.add(record);
        }
        if (!group.isEmpty()) {
            filterReadGroup(group, storageWriter, analysisWriters, insertSizeSelector);
        }
    }

    private void filterReadGroup(List<SAMRecord> group, SAMFileWriter storageWriter, SAMFileWriter[] analysisWriters,
                                 ReadPairInsertSizeSelector insertSizeSelector) {
        if (group.size() != 2 || (mValidateReadPairs && !isMatePair(group.get(0), group.get(1)))) {
            if (mGenerateWarnings) {
                mLog.warn("Skipping " + group.size() + " read(s) not forming a valid read pair: " + SAMUtils.format(group.get(0)));
            }
            return;
        }
        ReadPair pair = new ReadPair(group.get(0), group.get(1));
        if (!passesFilters(pair)) {
            return;
        }
        for (SAMRecord record : group) {
            if (storageWriter != null) {
                storageWriter.addAlignment(record);
            }
        }
        if (insertSizeSelector == null || insertSizeSelector.selectReadPairRecord(pair.getLeftRead())) {
            for (SAMFileWriter writer : analysisWriters) {
                writer.addAlignment(pair.getLeftRead());
                writer.addAlignment(pair.getRightRead());
            }
        }
    }

    private boolean passesFilters(ReadPair pair) {
        SAMRecord left = pair.getLeftRead();
        SAMRecord right = pair.getRightRead();
        if (mMinimumPairMapQ != null &&
                StrictMath.min(left.getMappingQuality(), right.getMappingQuality()) < mMinimumPairMapQ) {
            return false;
        }
        if (!ReadPairRecordSelector.contains(mSearchInterval, left.getReferenceName(), left.getAlignmentStart()) ||
                !ReadPairRecordSelector.contains(mSearchInterval, right.getReferenceName(), right.getAlignmentStart())) {
            return false;
        }
        // A pair can support an event in the locus only if it spans part of it
        if (mLocusInterval != null &&
                (!right.getReferenceName().equals(mLocusInterval.getSequenceName()) || right.getAlignmentEnd() < mLocusInterval.getStart() ||
                 (mLocusInterval.getEnd() > 0 && left.getAlignmentStart() > mLocusInterval.getEnd()))) {
            return false;
        }
        return mAlternativeHomeSearchRadius == null || (!hasAlternativeHome(left, right) && !hasAlternativeHome(right, left));
    }

    private static boolean isMatePair(SAMRecord read, SAMRecord mate) {
        return read.getFirstOfPairFlag() != mate.getFirstOfPairFlag() &&
            read.getMateReferenceIndex().equals(mate.getReferenceIndex()) && read.getMateAlignmentStart() == mate.getAlignmentStart() &&
            mate.getMateReferenceIndex().equals(read.getReferenceIndex()) && mate.getMateAlignmentStart() == read.getAlignmentStart() &&
            read.getMateNegativeStrandFlag() == mate.getReadNegativeStrandFlag() &&
            mate.getMateNegativeStrandFlag() == read.getReadNegativeStrandFlag();
    }

    /**
     * @return true if an alternative alignment of read (XA tag: "chr,[+-]pos,CIGAR,NM;...") makes a normal pair with mate
     */
    private boolean hasAlternativeHome(SAMRecord read, SAMRecord mate) {
        String alignments = read.getStringAttribute("XA");
        EmpiricalInsertSizeDistribution distribution = mDiscoveryContext.getInsertSizeDistribution(read);
        if (alignments == null || distribution == null) {
            return false;
        }
        Integer mismatches = read.getIntegerAttribute("NM");
        double maxMismatches = ((mismatches == null) ? 0 : mismatches) + mAlternativeHomeMismatchThreshold;
        double maxDistance = mAlternativeHomeSearchRadius * distribution.getRobustSD();
        for (String alignment : alignments.split(";")) {
            String[] fields = alignment.split(",");
            if (fields.length < 4 || !fields[0].equals(mate.getReferenceName()) || Integer.parseInt(fields[3]) > maxMismatches) {
                continue;
            }
            boolean reverse = fields[1].startsWith("-");
            int start = StrictMath.abs(Integer.parseInt(fields[1]));
            // The normal placement: the forward read on the left, the reverse read on the right
            int insertSize;
            if (!reverse && mate.getReadNegativeStrandFlag()) {
                insertSize = mate.getAlignmentEnd() - start + 1;
            } else if (reverse && !mate.getReadNegativeStrandFlag()) {
                insertSize = start + read.getReadLength() - mate.getAlignmentStart();
            } else {
                continue;
            }
            if (StrictMath.abs(insertSize - distribution.getMedian()) <= maxDistance) {
                return true;
            }
        }
        return false;
    }
}
