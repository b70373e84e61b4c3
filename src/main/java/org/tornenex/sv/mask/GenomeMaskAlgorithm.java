/*
 * Builds alignability masks by cutting each query sequence into overlapping windows of read
 * length, aligning each window to the reference with a BWA aligner, and marking the start
 * positions whose alignment count isSelected rejects. Setters configure the object first; the read
 * length must be positive before any mask is made. generateMask and generateMaskForSequence write
 * the bits as text in fasta form, while generateMaskForIntervals returns them as an in-memory
 * GenomeMaskBitMask. All three share computeBitMask, which creates the aligner on first use and
 * reuses it for later windows.
 */
package org.tornenex.sv.mask;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import org.apache.log4j.Logger;
import org.tornenex.gatk.engine.alignment.bwa.BWAConfiguration;
import org.tornenex.gatk.engine.alignment.bwa.BWTFiles;
import org.tornenex.gatk.engine.alignment.bwa.c.BWACAligner;
import org.tornenex.sv.commandline.ArgumentException;
import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.fasta.IndexedFastaFile;

/**
 * Computes an alignability mask: position p of a query sequence is unmasked ('0') when the read of
 * the given length starting at p has exactly the selected multiplicity of best alignments to the
 * reference (default 1: it aligns uniquely), counted as the interval mode says when intervals are set.
 * Other positions, including those too near the sequence end for a whole read, are masked ('1').
 */
public class GenomeMaskAlgorithm {

    /**
     * Mask text is wrapped at this many characters per line.
     */
    private static final int LINE_LENGTH = 50;

    private static Logger mLog = Logger.getLogger(GenomeMaskAlgorithm.class);

    private boolean mDebug = false;
    private boolean mVerbose = false;
    /**
     * Stays 0 until set, and computeBitMask rejects any value not above 0.
     */
    private int mReadLength = 0;
    private int mMultiplicity = 1;
    private IndexedFastaFile mReferenceFile = null;
    private IndexedFastaFile mQueryFile = null;
    private File mBwtFileDirectory = null;
    private List<GenomeInterval> mIntervalList = null;
    private GenomeMaskIntervalMode mIntervalMode = GenomeMaskIntervalMode.ALL;
    /**
     * Built on first use by getAligner and reused for every window after that.
     */
    private BWACAligner mAligner = null;

    public void setDebug(boolean value) {
        mDebug = value;
    }

    public void setVerbose(boolean value) {
        mVerbose = value;
    }

    public void setReadLength(int value) {
        mReadLength = value;
    }

    public void setMultiplicity(int value) {
        mMultiplicity = value;
    }

    public void setReferenceSequenceFile(IndexedFastaFile value) {
        mReferenceFile = value;
    }

    /** Sets the sequences whose reads are aligned (default: the reference). */
    public void setQuerySequenceFile(IndexedFastaFile value) {
        mQueryFile = value;
    }

    /** Sets the directory of the BWA index (default: beside the reference). */
    public void setBwtFileDirectory(File value) {
        mBwtFileDirectory = value;
    }

    public void setIntervalList(List<GenomeInterval> value) {
        mIntervalList = value;
    }

    public void setIntervalMode(GenomeMaskIntervalMode value) {
        mIntervalMode = value;
    }

    /** Writes the mask of every query sequence. */
    public void generateMask(PrintWriter writer) {
        for (String sequenceName : getQueryFile().getSequenceNames()) {
            generateMaskForSequence(sequenceName, writer);
        }
    }

    /** Writes the mask of one query sequence in fasta form. */
    public void generateMaskForSequence(String sequenceName, PrintWriter writer) {
        int length = getQueryFile().getSequenceLengthInt(sequenceName);
        // A length of 0 is taken to mean the sequence does not exist.
        if (length == 0) {
            throw new ArgumentException("Sequence not found: " + sequenceName);
        }
        if (mVerbose) {
            mLog.info("Computing genome mask for " + sequenceName + " ...");
        }
        BitSet bitSet = computeBitMask(new GenomeInterval(sequenceName, 1, length));
        writer.println(">" + sequenceName);
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < length; i++) {
            line.append(bitSet.get(i) ? '1' : '0');
            // Flushes full lines and the remainder: a sequence of length 120 gives lines of 50, 50
            // and 20 characters.
            if (line.length() == LINE_LENGTH || i == length - 1) {
                writer.println(line);
                line.setLength(0);
            }
        }
        writer.flush();
    }

    /** Returns the mask of the intervals, held in memory. */
    public GenomeMask generateMaskForIntervals(List<GenomeInterval> intervalList) {
        // The bit sets are added in interval order, so index i of both lists describes the same
        // interval in GenomeMaskBitMask.
        List<BitSet> bitSetList = new ArrayList<BitSet>();
        for (GenomeInterval interval : intervalList) {
            bitSetList.add(computeBitMask(interval));
        }
        return new GenomeMaskBitMask(getQueryFile(), intervalList, bitSetList);
    }

    private BitSet computeBitMask(GenomeInterval interval) {
        if (mReadLength <= 0) {
            throw new ArgumentException("Invalid read length: " + mReadLength);
        }
        String name = interval.getSequenceName();
        int sequenceLength = getQueryFile().getSequenceLengthInt(name);
        // The fetch runs readLength-1 bases past the interval so its last position can have a
        // whole read, clipped at the sequence end. For example, interval 1..100 with read length
        // 36 fetches 1..135; if the sequence has only 110 bases, positions 76..100 lack a full
        // window and are masked.
        int end = StrictMath.min(sequenceLength, interval.getEnd() + mReadLength - 1);
        String bases = getQueryFile().getSequence(name, interval.getStart(), end);
        if (bases == null) {
            throw new ArgumentException("Interval outside the query sequences: " + interval);
        }
        // A set bit means masked; a bit is left clear only for a window whose alignments are
        // selected.
        BitSet bitSet = new BitSet(interval.getLength());
        for (int i = 0; i < interval.getLength(); i++) {
            // Short-circuit evaluation means windows that run past the fetched bases are masked
            // without being aligned.
            boolean selected = i + mReadLength <= bases.length() &&
                isSelected(getAligner().getBestAlignments(bases.substring(i, i + mReadLength).getBytes()));
            if (!selected) {
                bitSet.set(i);
            }
            if (mDebug) {
                mLog.debug("Position " + name + ":" + (interval.getStart() + i) + (selected ? " unmasked" : " masked"));
            }
        }
        return bitSet;
    }

    /**
     * Modes compared with a multiplicity of 2: ALL or INTERNAL selects exactly 2 alignments,
     * INTERNAL only when both are inside the intervals; EXTERNAL selects exactly 2 with one or
     * more outside; INCLUSIVE selects 1 or 2 that are all inside. A window with no alignment fails
     * every mode unless the multiplicity is 0.
     */
    private boolean isSelected(List<BWACAligner.Alignment> alignments) {
        int count = alignments.size();
        // Without an interval list the mode is ignored and only the total count matters.
        if (mIntervalList == null || mIntervalMode == GenomeMaskIntervalMode.ALL) {
            return count == mMultiplicity;
        }
        int insideCount = 0;
        for (BWACAligner.Alignment alignment : alignments) {
            if (isInsideIntervals(alignment)) {
                insideCount++;
            }
        }
        switch (mIntervalMode) {
        case INTERNAL:
            return count == mMultiplicity && insideCount == count;
        case EXTERNAL:
            return count == mMultiplicity && insideCount < count;
        default:
            // INCLUSIVE is the only value that reaches this branch.
            return count >= 1 && count <= mMultiplicity && insideCount == count;
        }
    }

    // An alignment is inside when its start lies in an interval (end 0: to the sequence end)
    private boolean isInsideIntervals(BWACAligner.Alignment alignment) {
        // Only the start is tested, so an alignment that runs past an interval's end still counts
        // as inside it.
        int pos = alignment.getPosition();
        for (GenomeInterval interval : mIntervalList) {
            if (interval.getSequenceName().equals(alignment.getContigName()) &&
                interval.getStart() <= pos && (interval.getEnd() == 0 || pos <= interval.getEnd())) {
                return true;
            }
        }
        return false;
    }

    private IndexedFastaFile getQueryFile() {
        // When no query file is set, windows are cut from the reference itself.
        return mQueryFile != null ? mQueryFile : mReferenceFile;
    }

    private BWACAligner getAligner() {
        if (mAligner == null) {
            // The index is always found from the reference, never the query. For example,
            // reference /ref/hg.fa with directory /idx gives prefix /idx/hg.fa, and with no
            // directory gives /ref/hg.fa.
            File fastaFile = mReferenceFile.getFastaFile();
            String prefix = mBwtFileDirectory == null ? fastaFile.getPath() : new File(mBwtFileDirectory, fastaFile.getName()).getPath();
            mAligner = new BWACAligner(new BWTFiles(prefix), new BWAConfiguration());
        }
        return mAligner;
    }
}
