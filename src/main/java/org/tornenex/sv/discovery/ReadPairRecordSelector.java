package org.tornenex.sv.discovery;

import htsjdk.samtools.SAMRecord;

import java.util.HashSet;
import java.util.Set;

import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.ReadPair;
import org.tornenex.sv.util.ReadPairOrientation;

/**
 * Selects, read by read, the reads of the pairs that may support a structural variant: primary alignments of
 * mapped pairs (not duplicates or failing quality checks) with the left read starting in the left interval,
 * the right read in the right interval, in one of the cluster orientations, passing the insert size selector.
 */
public class ReadPairRecordSelector {
    private DiscoveryContext mDiscoveryContext = null;
    private GenomeInterval mLeftInterval = null;
    private GenomeInterval mRightInterval = null;
    private boolean mWithSameReference = false;
    private Double mRLOverlapThreshold = null;
    private final Set<Integer> mOrientations = new HashSet<Integer>();
    private ReadPairInsertSizeSelector mInsertSizeSelector = null;

    public void setDiscoveryContext(DiscoveryContext value) { mDiscoveryContext = value; }
    public void setLeftInterval(GenomeInterval value) { mLeftInterval = value; }
    public void setRightInterval(GenomeInterval value) { mRightInterval = value; }
    public void setWithSameReference(boolean value) { mWithSameReference = value; }
    public void setInsertSizeSelector(ReadPairInsertSizeSelector value) { mInsertSizeSelector = value; }

    /** RL pairs whose reads overlap by more than this fraction of the read length are not selected (null: no limit). */
    public void setRLOverlapThreshold(Double value) { mRLOverlapThreshold = value; }

    public void setClusterOrientations(String[] orientations) {
        mOrientations.clear();
        for (String orientation : orientations) {
            mOrientations.add(ReadPairOrientation.parse(orientation));
        }
    }

    public boolean selectReadPairRecord(SAMRecord read) {
        if (!read.getReadPairedFlag() || read.getReadUnmappedFlag() || read.getMateUnmappedFlag() ||
                read.isSecondaryOrSupplementary() || read.getDuplicateReadFlag() || read.getReadFailsVendorQualityCheckFlag()) {
            return false;
        }
        if (mWithSameReference && !read.getReferenceIndex().equals(read.getMateReferenceIndex())) {
            return false;
        }
        boolean isLeft = ReadPair.isLeftRead(read);
        if (!contains(isLeft ? mLeftInterval : mRightInterval, read.getReferenceName(), read.getAlignmentStart()) ||
                !contains(isLeft ? mRightInterval : mLeftInterval, read.getMateReferenceName(), read.getMateAlignmentStart())) {
            return false;
        }
        int orientation = mDiscoveryContext.getOrientationHelper().getOrientation(read);
        if (!mOrientations.contains(orientation)) {
            return false;
        }
        if (orientation == ReadPairOrientation.RL && mRLOverlapThreshold != null) {
            // The mate is taken to be as long as the read
            int overlap = read.getReadLength() - StrictMath.abs(read.getAlignmentStart() - read.getMateAlignmentStart());
            if (overlap > mRLOverlapThreshold * read.getReadLength()) {
                return false;
            }
        }
        return mInsertSizeSelector == null || mInsertSizeSelector.selectReadPairRecord(read);
    }

    /** @return true if the interval is null or holds the position (an end of 0 is the end of the sequence) */
    static boolean contains(GenomeInterval interval, String sequenceName, int position) {
        return interval == null ||
            (interval.getSequenceName().equals(sequenceName) && position >= interval.getStart() &&
             (interval.getEnd() == 0 || position <= interval.getEnd()));
    }
}
