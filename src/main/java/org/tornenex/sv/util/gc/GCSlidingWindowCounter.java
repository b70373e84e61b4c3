package org.tornenex.sv.util.gc;

import org.tornenex.sv.util.fasta.IndexedFastaFile;

/**
 * Counts G and C bases in a window of fixed size that slides along a reference sequence.
 * The window's GC fraction is defined only when every base of the window is A, C, G or T.
 */
public class GCSlidingWindowCounter {

    private static final int CHUNK_SIZE = 1 << 16;

    private IndexedFastaFile mReferenceFile = null;
    private int mWindowSize = 1;
    private String mSequenceName = null;
    private int mSequenceLength = 0;
    private int mWindowStart = 0;
    private int mGCCount = 0;
    private int mUndefinedCount = 0;    // bases other than ACGT, or past the sequence end
    private String mChunk = null;
    private int mChunkStart = 0;

    public GCSlidingWindowCounter(IndexedFastaFile referenceFile) {
        mReferenceFile = referenceFile;
    }

    public void setWindowSize(int windowSize) {
        mWindowSize = windowSize;
    }

    /** Places the window at [start, start + windowSize - 1] of the sequence. */
    public void setPosition(String sequenceName, int start) {
        if (!sequenceName.equals(mSequenceName)) {
            mSequenceLength = mReferenceFile.getSequenceLengthInt(sequenceName);
            if (mSequenceLength == 0) {
                throw new IllegalArgumentException("Sequence not in the reference: " + sequenceName);
            }
            mSequenceName = sequenceName;
            mChunk = null;
        }
        mWindowStart = start;
        mGCCount = 0;
        mUndefinedCount = 0;
        for (int pos = start; pos < start + mWindowSize; pos++) {
            count(pos, 1);
        }
    }

    public String getSequenceName() {
        return mSequenceName;
    }

    /** Returns the position at the window's center. */
    public int getSequencePosition() {
        return mWindowStart + mWindowSize / 2;
    }

    /** Returns true if the window can slide one base without passing the sequence end. */
    public boolean hasNext() {
        return mWindowStart + mWindowSize <= mSequenceLength;
    }

    /** Slides the window one base right. */
    public void next() {
        count(mWindowStart, -1);
        count(mWindowStart + mWindowSize, 1);
        mWindowStart++;
    }

    /** Returns the GC fraction of the window, or NaN if it holds a base other than ACGT. */
    public double getGCFraction() {
        return mUndefinedCount > 0 ? Double.NaN : mGCCount / (double) mWindowSize;
    }

    private void count(int pos, int delta) {
        switch (pos < 1 || pos > mSequenceLength ? 'N' : Character.toUpperCase(getBase(pos))) {
        case 'G': case 'C':
            mGCCount += delta;
            break;
        case 'A': case 'T':
            break;
        default:
            mUndefinedCount += delta;
        }
    }

    private char getBase(int pos) {
        if (mChunk == null || pos < mChunkStart || pos >= mChunkStart + mChunk.length()) {
            mChunkStart = StrictMath.max(1, pos - mWindowSize);
            mChunk = mReferenceFile.getSequence(mSequenceName, mChunkStart, StrictMath.min(mSequenceLength, mChunkStart + CHUNK_SIZE));
        }
        return mChunk.charAt(pos - mChunkStart);
    }
}
