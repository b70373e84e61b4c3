/*
 * Collects read pairs of one orientation into a cluster and widens the left-read and right-read
 * spans with each pair added; ClusterMembershipModule reads the pairs, and the coherence algorithm
 * reads the pairs and spans.
 */
package org.tornenex.sv.discovery;

import htsjdk.samtools.SAMRecord;

import java.util.ArrayList;
import java.util.List;

import org.tornenex.sv.util.ReadPair;

/**
 * A cluster of read pairs of one orientation: the left reads span leftStart..leftEnd, the right reads rightStart..rightEnd.
 */
public class ReadPairCluster {
    private final int mOrientation;
    private final List<ReadPair> mReadPairs = new ArrayList<ReadPair>();
    private String mClusterName = null;
    private String mLeftSequence = null;
    private String mRightSequence = null;
    /**
     * MAX_VALUE and 0 seed the min and max, so the first pair sets all four bounds; an empty
     * cluster reports these seeds.
     */
    private int mLeftStart = Integer.MAX_VALUE;
    private int mLeftEnd = 0;
    private int mRightStart = Integer.MAX_VALUE;
    private int mRightEnd = 0;

    public ReadPairCluster(int orientation) {
        mOrientation = orientation;
    }

    public void addReadPair(ReadPair pair) {
        SAMRecord left = pair.getLeftRead();
        SAMRecord right = pair.getRightRead();
        mReadPairs.add(pair);
        // Each pair overwrites the sequence names, so they hold the last pair's.
        mLeftSequence = left.getReferenceName();
        mRightSequence = right.getReferenceName();
        // Example: left reads at 100-150 and 120-170 give leftStart 100 and leftEnd 170.
        mLeftStart = StrictMath.min(mLeftStart, left.getAlignmentStart());
        mLeftEnd = StrictMath.max(mLeftEnd, left.getAlignmentEnd());
        mRightStart = StrictMath.min(mRightStart, right.getAlignmentStart());
        mRightEnd = StrictMath.max(mRightEnd, right.getAlignmentEnd());
    }

    public String getClusterName() { return mClusterName; }
    public void setClusterName(String value) { mClusterName = value; }

    /** @return the orientation of the pairs (see ReadPairOrientation) */
    public int getOrientation() { return mOrientation; }
    /**
     * The live list, not a copy.
     */
    public List<ReadPair> getReadPairs() { return mReadPairs; }

    public String getLeftSequence() { return mLeftSequence; }
    public int getLeftStart() { return mLeftStart; }
    public int getLeftEnd() { return mLeftEnd; }
    public String getRightSequence() { return mRightSequence; }
    public int getRightStart() { return mRightStart; }
    public int getRightEnd() { return mRightEnd; }
}
