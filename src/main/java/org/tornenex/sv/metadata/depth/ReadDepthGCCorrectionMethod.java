package org.tornenex.sv.metadata.depth;

import java.util.BitSet;
import java.util.Map;

import org.tornenex.sv.mask.GenomeMask;
import org.tornenex.sv.metadata.ReadGroupPath;
import org.tornenex.sv.metadata.gc.GCProfile;
import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.fasta.IndexedFastaFile;
import org.tornenex.sv.util.gc.GCSlidingWindowCounter;

/**
 * Implementation of {@link ReadDepthCorrectionMethod} that adjusts read depth
 * values according to their GC fraction using sample-specific profiles.
 * Note: the current implementation is stateful and therefore not thread-safe.
 * Positions must be provided in order of increasing coordinate within each chromosome.
 */
public class ReadDepthGCCorrectionMethod implements ReadDepthCorrectionMethod {

    private int mWindowHalfWidth = 0;
    private IndexedFastaFile mReferenceFile = null;
    private Map<ReadGroupPath,GCProfile> mGCProfileMap = null;

    private GCSlidingWindowCounter mGCCounter = null;

    public ReadDepthGCCorrectionMethod(IndexedFastaFile referenceFile, int windowHalfWidth) {
        // The half-width must be set before setReferenceFile, which reads it to size the window.
        mWindowHalfWidth = windowHalfWidth;
        setReferenceFile(referenceFile);
    }

    public void setGCProfileMap(Map<ReadGroupPath,GCProfile> gcProfileMap) {
        mGCProfileMap = gcProfileMap;
    }

    /**
     * Sets the reference file.
     */
    public void setReferenceFile(IndexedFastaFile referenceFile) {
        mReferenceFile = referenceFile;
        mGCCounter = new GCSlidingWindowCounter(mReferenceFile);
        // The window is always odd, 2 * halfWidth + 1 bases; a half-width of 50 gives 101.
        mGCCounter.setWindowSize(2 * mWindowHalfWidth + 1);
    }

    /**
     * Calculates an adjusted read depth at the provided position on a specified chromosome
     * using the provided sample-specific metadata.
     */
    @Override
    public double getCorrectedDepth(String sequenceName, int pos,
                                    ReadGroupPath libPath, GenomeMask genomeMask, double initialDepth) {
        // A NaN depth is returned before any check, so it never throws, even with a null sequence
        // name or a missing profile.
        if (Double.isNaN(initialDepth)) return initialDepth;

        GenomeInterval interval = new GenomeInterval(sequenceName, pos, pos);

        if (sequenceName == null) {
            throw new RuntimeException("sequenceName must be a non-null string");
        }
        if (mGCProfileMap == null) {
            throw new RuntimeException("No GC profiles found");
        }

        GCProfile profile = mGCProfileMap.get(libPath);
        if (profile == null) {
            throw new RuntimeException("No GC profile found for library: " + libPath);
        }

        // Only a repeat of the current position or a step of exactly one keeps the window; a
        // backward move, a larger jump or another sequence places it anew.
        if (mGCCounter.getSequenceName() == null ||
            !mGCCounter.getSequenceName().equals(sequenceName) ||
            pos < mGCCounter.getSequencePosition() ||
            pos > mGCCounter.getSequencePosition() + 1) {

            // Initialize/reposition sliding window
            repositionWindow(sequenceName,pos);

        } else if (mGCCounter.hasNext() &&
                   pos == mGCCounter.getSequencePosition() + 1) {

            // Increment sliding window position by one
            mGCCounter.next();

        } else if (pos != mGCCounter.getSequencePosition()) {

            // The window cannot slide past the sequence end; place it anew
            repositionWindow(sequenceName,pos);

        }
        // else the window is already at this position

        double correctedDepth = Double.NaN;
        BitSet bitSet = null;
        if (genomeMask != null) {
            bitSet = genomeMask.getBitMask(interval);
            if (bitSet == null) {
                throw new RuntimeException("Invalid interval with respect to genome mask: " + interval);
            }
        }

        // The interval covers one base, so bit 0 is this position; a masked position gives NaN.
        if (bitSet == null || !bitSet.get(0)) {
            double gcFraction = mGCCounter.getGCFraction();
            // A NaN GC fraction also leaves the result NaN.
            if (!Double.isNaN(gcFraction)) {
                double factor = profile.getProfileValue(gcFraction);
                correctedDepth = initialDepth * factor;
            }
        }
        
        return correctedDepth;
    }

    private void repositionWindow(String sequenceName, int pos) {
        // The start is clamped to 1, so with half-width 50, position 20 starts at 1, not -30.
        int start = StrictMath.max(1, pos - mWindowHalfWidth);
        mGCCounter.setPosition(sequenceName, start);
    }

}
