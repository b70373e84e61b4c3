package org.tornenex.sv.util;

import htsjdk.samtools.SAMRecord;

import org.tornenex.sv.util.sam.SAMUtils;

/**
 * The two reads of a read pair, ordered by position.
 */
public class ReadPair {

    private final SAMRecord mLeftRead;
    private final SAMRecord mRightRead;

    /**
     * @param read1 one read of the pair
     * @param read2 its mate
     */
    public ReadPair(SAMRecord read1, SAMRecord read2) {
        boolean firstIsLeft = isLeftRead(read1);
        mLeftRead = firstIsLeft ? read1 : read2;
        mRightRead = firstIsLeft ? read2 : read1;
    }

    /**
     * Returns true for exactly one read of a mapped pair: the one on the lower sequence or at the lower start,
     * the first of pair if both start at the same place; a read whose mate is unmapped is the left read.
     */
    public static boolean isLeftRead(SAMRecord read) {
        if (read.getMateUnmappedFlag()) {
            return true;
        }
        int sequenceIndex = read.getReferenceIndex();
        int mateSequenceIndex = read.getMateReferenceIndex();
        if (sequenceIndex != mateSequenceIndex) {
            return sequenceIndex < mateSequenceIndex;
        }
        if (read.getAlignmentStart() != read.getMateAlignmentStart()) {
            return read.getAlignmentStart() < read.getMateAlignmentStart();
        }
        return read.getFirstOfPairFlag();
    }

    public SAMRecord getLeftRead() {
        return mLeftRead;
    }

    public SAMRecord getRightRead() {
        return mRightRead;
    }

    public String getReadName() {
        return mLeftRead.getReadName();
    }

    public String getReadGroup() {
        return SAMUtils.getReadGroupId(mLeftRead);
    }

    public String getSampleId() {
        return SAMUtils.getSampleId(mLeftRead);
    }
}
