/*
 * Answers mask queries from the interval and bit set lists made by
 * GenomeMaskAlgorithm.generateMaskForIntervals. The two lists are parallel, so entry i of each
 * describes one region. getBitMask builds a fresh bit set for the requested interval from its
 * overlaps with the stored intervals, and getMaskBit reads one position. There is nothing to
 * release on close.
 */
package org.tornenex.sv.mask;

import java.util.BitSet;
import java.util.List;

import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.fasta.IndexedFastaFile;

/**
 * A genome mask held in memory: one bit set per interval (bit i = position start+i).
 * Positions outside the intervals are unmasked; sequences not in the reference are lacking.
 */
public class GenomeMaskBitMask extends GenomeMask {

    private IndexedFastaFile mReferenceFile = null;
    private List<GenomeInterval> mIntervalList = null;
    private List<BitSet> mBitSetList = null;

    public GenomeMaskBitMask(IndexedFastaFile referenceFile, List<GenomeInterval> intervalList, List<BitSet> bitSetList) {
        mReferenceFile = referenceFile;
        mIntervalList = intervalList;
        mBitSetList = bitSetList;
    }

    @Override
    public BitSet getBitMask(GenomeInterval interval) {
        // A sequence the reference does not know gives null rather than an empty bit set.
        if (mReferenceFile.getSequenceLength(interval.getSequenceName()) == 0) {
            return null;
        }
        BitSet result = new BitSet(interval.getLength());
        for (int i = 0; i < mIntervalList.size(); i++) {
            GenomeInterval overlap = interval.getOverlap(mIntervalList.get(i));
            if (overlap == null) {
                continue;
            }
            int maskStart = mIntervalList.get(i).getStart();
            BitSet bitSet = mBitSetList.get(i);
            // For example, a request for 100..199 against a stored interval 150..300 overlaps at
            // 150..199; stored bit pos-150 is copied to result bit pos-100.
            for (int pos = overlap.getStart(); pos <= overlap.getEnd(); pos++) {
                if (bitSet.get(pos - maskStart)) {
                    result.set(pos - interval.getStart());
                }
            }
        }
        return result;
    }

    @Override
    public boolean getMaskBit(String seqName, int pos) {
        for (int i = 0; i < mIntervalList.size(); i++) {
            GenomeInterval interval = mIntervalList.get(i);
            // When stored intervals overlap, the first one in the list that holds the position
            // decides its bit.
            if (interval.getSequenceName().equals(seqName) && interval.getStart() <= pos && pos <= interval.getEnd()) {
                return mBitSetList.get(i).get(pos - interval.getStart());
            }
        }
        return false;
    }

    @Override
    public void close() {
    }
}
