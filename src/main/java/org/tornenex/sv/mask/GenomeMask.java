package org.tornenex.sv.mask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import htsjdk.samtools.reference.FastaSequenceIndex;
import htsjdk.samtools.reference.FastaSequenceIndexCreator;
import htsjdk.samtools.util.Log;

import org.tornenex.sv.commandline.ArgumentException;
import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.fasta.FastaIndexEntry;
import org.tornenex.sv.util.fasta.IndexedFastaFile;

/**
 * A genome mask: a fasta-shaped file with one '0'/'1' character per base, '1' = masked.
 * The file is read by position through its .fai index, which is created if missing.
 * Subclasses hold masks made in memory.
 */
public class GenomeMask {

    // Larger than half the fasta cache, so long reads bypass the cache
    private static final int CHUNK_SIZE = 1 << 20;

    private IndexedFastaFile mMaskFile = null;

    /**
     * For subclasses holding masks in memory: mMaskFile stays null, and the methods below read it.
     */
    protected GenomeMask() {
    }

    private GenomeMask(IndexedFastaFile maskFile) {
        mMaskFile = maskFile;
    }

    /** Opens a genome mask file. */
    public static GenomeMask open(File maskFile) {
        // The .fai index is built next to the mask if absent.
        return new GenomeMask(IndexedFastaFile.open(maskFile, findOrCreateIndex(maskFile)));
    }

    /** Opens a genome mask file and checks that its sequences have the reference's lengths. */
    public static GenomeMask open(File maskFile, IndexedFastaFile referenceFile) {
        GenomeMask mask = open(maskFile);
        for (FastaIndexEntry entry : mask.mMaskFile.getFastaIndex()) {
            // Only sequences in the mask are checked; a reference sequence missing from the mask
            // passes. The mask is closed before the error.
            if (entry.getSequenceLength() != referenceFile.getSequenceLength(entry.getSequenceName())) {
                mask.close();
                throw new ArgumentException("Genome mask " + maskFile + " does not match the reference at sequence " + entry.getSequenceName());
            }
        }
        return mask;
    }

    /** Opens one mask file, or the union of several. */
    public static GenomeMask open(List<File> maskFiles) {
        // A single file is opened directly, without the composite wrapper.
        if (maskFiles.size() == 1) {
            return open(maskFiles.get(0));
        }
        List<GenomeMask> maskList = new ArrayList<GenomeMask>();
        for (File maskFile : maskFiles) {
            maskList.add(open(maskFile));
        }
        return new GenomeMaskCompositeMask(maskList);
    }

    /**
     * Returns a new bit set where bit i is set if position start+i of the interval is masked,
     * or null if the mask lacks the interval's sequence.
     */
    public BitSet getBitMask(GenomeInterval interval) {
        String seqName = interval.getSequenceName();
        // A length of 0 means the mask lacks this sequence.
        if (mMaskFile.getSequenceLength(seqName) == 0) {
            return null;
        }
        BitSet bitSet = new BitSet(interval.getLength());
        // Read in chunks of CHUNK_SIZE bases; e.g. 1..3,000,000 is read as 1..1048576,
        // 1048577..2097152 and 2097153..3000000.
        for (int chunkStart = interval.getStart(); chunkStart <= interval.getEnd(); chunkStart += CHUNK_SIZE) {
            int chunkEnd = StrictMath.min(interval.getEnd(), chunkStart + CHUNK_SIZE - 1);
            String text = mMaskFile.getSequence(seqName, chunkStart, chunkEnd);
            // A null chunk means the interval runs past the mask's sequence.
            if (text == null) {
                throw new IllegalArgumentException("Interval outside genome mask: " + interval);
            }
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) == '1') {
                    // Bit indices count from the interval start, not the chunk start.
                    bitSet.set(chunkStart - interval.getStart() + i);
                }
            }
        }
        return bitSet;
    }

    /** Returns true if the position is masked (false if the mask lacks the sequence). */
    public boolean getMaskBit(String seqName, int pos) {
        String text = mMaskFile.getSequence(seqName, pos, pos);
        return text != null && text.equals("1");
    }

    public void close() {
        mMaskFile.close();
    }

    private static File findOrCreateIndex(File maskFile) {
        File indexFile = new File(maskFile + ".fai");
        // An existing index is used as is, without checking it against the mask.
        if (indexFile.exists()) {
            return indexFile;
        }
        // The global level is saved here and restored in finally, even if indexing fails.
        Log.LogLevel logLevel = Log.getGlobalLogLevel();
        try {
            // htsjdk warns about its line reader while indexing: silence it
            Log.setGlobalLogLevel(Log.LogLevel.ERROR);
            FastaSequenceIndex index = FastaSequenceIndexCreator.buildFromFasta(maskFile.toPath());
            index.write(indexFile.toPath());
            return indexFile;
        } catch (IOException exc) {
            throw new ArgumentException("Cannot index genome mask " + maskFile + ": " + exc.getMessage(), exc);
        } finally {
            Log.setGlobalLogLevel(logLevel);
        }
    }
}
