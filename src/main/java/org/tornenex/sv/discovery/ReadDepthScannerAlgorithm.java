package org.tornenex.sv.discovery;

import htsjdk.samtools.util.CloseableIterator;
import htsjdk.variant.variantcontext.VariantContext;

import java.util.ArrayDeque;
import java.util.BitSet;

import org.tornenex.sv.commandline.ArgumentException;
import org.tornenex.sv.common.VCFFormatter;
import org.tornenex.sv.mask.GenomeMask;
import org.tornenex.sv.util.CNP;
import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.ParameterBundle;
import org.tornenex.sv.util.SimpleIterator;
import org.tornenex.sv.util.fasta.IndexedFastaFile;

/**
 * Tiles intervals of the reference with windows of a fixed number of unmasked bases, successive
 * windows sharing the given number of unmasked bases; each window becomes a CNV site (ID CNV_seq_start_end).
 * A window starts and ends on an unmasked base; a trailing window with too few unmasked bases is dropped.
 */
public class ReadDepthScannerAlgorithm {

    private static final int CHUNK_SIZE = 1 << 20;

    private ParameterBundle mParameters = null;
    private IndexedFastaFile mReferenceFile = null;
    private GenomeMask mGenomeMask = null;
    private Integer mWindowSize = null;
    private int mWindowOverlap = 0;
    private VCFFormatter mVCFFormatter = null;

    public void setParameters(ParameterBundle value) {
        mParameters = value;
    }

    public void setReferenceFile(IndexedFastaFile value) {
        mReferenceFile = value;
    }

    /** Positions set in the mask are not counted and do not start or end windows; null masks nothing. */
    public void setGenomeMask(GenomeMask value) {
        mGenomeMask = value;
    }

    public void setWindowSize(Integer value) {
        mWindowSize = value;
    }

    public void setWindowOverlap(Integer value) {
        mWindowOverlap = (value == null) ? 0 : value;
    }

    public void initialize() {
        if (mWindowSize == null || mWindowSize <= 0) {
            throw new ArgumentException("Invalid tiling window size: " + mWindowSize);
        }
        if (mWindowOverlap < 0 || mWindowOverlap >= mWindowSize) {
            throw new ArgumentException("Invalid tiling window overlap: " + mWindowOverlap + " (must be at least 0 and less than the window size)");
        }
        mVCFFormatter = new VCFFormatter();
        mVCFFormatter.setReferenceSequenceFile(mReferenceFile);
    }

    /** Returns the windows of the interval (coordinates omitted mean the whole sequence), in order. */
    public CloseableIterator<VariantContext> createIntervalIterator(GenomeInterval interval) {
        return new WindowIterator(mReferenceFile.getDefiniteInterval(interval));
    }

    private VariantContext createWindow(String seqName, int start, int end) {
        CNP cnp = new CNP("CNV_" + seqName + "_" + start + "_" + end, seqName, start, start - 1, end + 1, end);
        cnp.setCnpType("CNV");
        return mVCFFormatter.createVariantContext(cnp);
    }

    private class WindowIterator extends SimpleIterator<VariantContext> {
        private final GenomeInterval mInterval;
        // Unmasked positions of the window being built
        private final ArrayDeque<Integer> mWindow = new ArrayDeque<Integer>();
        private int mNextPosition;
        private BitSet mChunkMask = null;
        private int mChunkStart = 0;
        private int mChunkEnd = 0;

        WindowIterator(GenomeInterval interval) {
            mInterval = interval;
            mNextPosition = interval.getStart();
            advance();
        }

        protected void advance() {
            mNext = null;
            if (mWindow.size() == mWindowSize) {
                for (int i = mWindowSize - mWindowOverlap; i > 0; i--) {
                    mWindow.removeFirst();
                }
            }
            while (mWindow.size() < mWindowSize) {
                int pos = nextUnmaskedPosition();
                if (pos == 0) {
                    return;
                }
                mWindow.addLast(pos);
            }
            mNext = createWindow(mInterval.getSequenceName(), mWindow.getFirst(), mWindow.getLast());
        }

        /** Returns the next unmasked position in the interval, or 0 at its end. */
        private int nextUnmaskedPosition() {
            while (mNextPosition <= mInterval.getEnd()) {
                int pos = mNextPosition++;
                if (pos > mChunkEnd) {
                    mChunkStart = pos;
                    mChunkEnd = StrictMath.min(mInterval.getEnd(), pos + CHUNK_SIZE - 1);
                    mChunkMask = (mGenomeMask == null) ? null
                        : mGenomeMask.getBitMask(new GenomeInterval(mInterval.getSequenceName(), mChunkStart, mChunkEnd));
                }
                if (mChunkMask == null || !mChunkMask.get(pos - mChunkStart)) {
                    return pos;
                }
            }
            return 0;
        }
    }
}
