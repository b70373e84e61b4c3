// Stand-in for the absent host framework (org.tornenex.gatk): the BWA aligner, done in plain Java by seeded, mismatch-bounded matching of reads against the reference FASTA on both strands.
package org.tornenex.gatk.engine.alignment.bwa.c;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.reference.FastaSequenceFile;
import htsjdk.samtools.reference.ReferenceSequence;
import htsjdk.samtools.util.SequenceUtil;
import htsjdk.samtools.util.StringUtil;

import org.tornenex.gatk.engine.alignment.bwa.BWAConfiguration;
import org.tornenex.gatk.engine.alignment.bwa.BWTFiles;
import org.tornenex.gatk.utils.exceptions.UserException;

/**
 * Aligns reads without gaps to the reference held in memory. A read with at most k mismatches
 * matches one of its k+1 segments exactly, so the segments' first bases seed a k-mer index.
 * The best alignments are those with the fewest mismatches.
 */
public class BWACAligner {

    private static final int SEED_LENGTH = 10;

    private int mMaximumMismatches = 0;
    private String[] mContigNames = null;
    private int[] mContigStarts = null;    // offsets in mBases, then the total length
    private byte[] mBases = null;          // all contigs, upper case
    private int[] mSeedStarts = null;      // per seed code, offset in mSeedPositions
    private int[] mSeedPositions = null;

    public BWACAligner(BWTFiles bwtFiles, BWAConfiguration configuration) {
        mMaximumMismatches = configuration.getMaximumMismatches();
        loadReference(new File(bwtFiles.getPrefix()));
        buildSeedIndex();
    }

    /** An ungapped alignment: 1-based leftmost position, strand and mismatch count. */
    public static class Alignment {
        private String mContigName;
        private int mPosition;
        private boolean mNegativeStrand;
        private int mMismatchCount;

        Alignment(String contigName, int position, boolean negativeStrand, int mismatchCount) {
            mContigName = contigName;
            mPosition = position;
            mNegativeStrand = negativeStrand;
            mMismatchCount = mismatchCount;
        }

        public String getContigName() {
            return mContigName;
        }

        public int getPosition() {
            return mPosition;
        }

        public boolean isNegativeStrand() {
            return mNegativeStrand;
        }

        public int getMismatchCount() {
            return mMismatchCount;
        }
    }

    /** Returns all alignments of the bases (either strand) with the fewest mismatches, none if none fits. */
    public List<Alignment> getBestAlignments(byte[] bases) {
        List<Alignment> best = new ArrayList<Alignment>();
        int bestMismatches = mMaximumMismatches;
        for (int strand = 0; strand < 2; strand++) {
            byte[] read = Arrays.copyOf(bases, bases.length);
            StringUtil.toUpperCase(read);
            if (strand == 1) {
                SequenceUtil.reverseComplement(read);
            }
            for (int offset : getCandidates(read)) {
                int contig = getContigIndex(offset);
                if (offset + read.length > mContigStarts[contig + 1]) {
                    continue;
                }
                int mismatches = countMismatches(read, offset, bestMismatches);
                if (mismatches < 0) {
                    continue;
                }
                if (mismatches < bestMismatches) {
                    best.clear();
                    bestMismatches = mismatches;
                }
                best.add(new Alignment(mContigNames[contig], offset - mContigStarts[contig] + 1, strand == 1, mismatches));
            }
        }
        return best;
    }

    /**
     * Aligns a read (its original bases: reverse complemented back if it lies on the negative strand)
     * and returns a new record with the first best alignment, bases in reference orientation,
     * mapping quality 0 if the best alignment is not unique; or an unmapped record.
     */
    public SAMRecord align(SAMRecord read, SAMFileHeader header) {
        byte[] bases = Arrays.copyOf(read.getReadBases(), read.getReadLength());
        byte[] quals = Arrays.copyOf(read.getBaseQualities(), read.getBaseQualities().length);
        if (read.getReadNegativeStrandFlag()) {
            SequenceUtil.reverseComplement(bases);
            SequenceUtil.reverseQualities(quals);
        }
        SAMRecord result = new SAMRecord(header);
        result.setReadName(read.getReadName());
        List<Alignment> best = getBestAlignments(bases);
        if (best.isEmpty()) {
            result.setReadUnmappedFlag(true);
        } else {
            Alignment alignment = best.get(0);
            if (alignment.isNegativeStrand()) {
                SequenceUtil.reverseComplement(bases);
                SequenceUtil.reverseQualities(quals);
            }
            result.setReferenceName(alignment.getContigName());
            result.setAlignmentStart(alignment.getPosition());
            result.setReadNegativeStrandFlag(alignment.isNegativeStrand());
            result.setCigarString(bases.length + "M");
            result.setMappingQuality(best.size() == 1 ? 37 : 0);
            result.setAttribute("NM", alignment.getMismatchCount());
            result.setAttribute("X0", best.size());
        }
        result.setReadBases(bases);
        result.setBaseQualities(quals);
        return result;
    }

    private void loadReference(File fastaFile) {
        if (!fastaFile.isFile()) {
            throw new UserException("No reference FASTA for the BWA index " + fastaFile);
        }
        List<String> names = new ArrayList<String>();
        List<Integer> starts = new ArrayList<Integer>();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        FastaSequenceFile fasta = new FastaSequenceFile(fastaFile, true);
        for (ReferenceSequence sequence = fasta.nextSequence(); sequence != null; sequence = fasta.nextSequence()) {
            names.add(sequence.getName());
            starts.add(buffer.size());
            byte[] bases = sequence.getBases();
            StringUtil.toUpperCase(bases);
            buffer.write(bases, 0, bases.length);
        }
        fasta.close();
        starts.add(buffer.size());
        mContigNames = names.toArray(new String[0]);
        mContigStarts = starts.stream().mapToInt(Integer::intValue).toArray();
        mBases = buffer.toByteArray();
    }

    private void buildSeedIndex() {
        mSeedStarts = new int[(1 << (2 * SEED_LENGTH)) + 1];
        for (int pass = 0; pass < 2; pass++) {
            if (pass == 1) {
                for (int i = 1; i < mSeedStarts.length; i++) {
                    mSeedStarts[i] += mSeedStarts[i - 1];
                }
                mSeedPositions = new int[mSeedStarts[mSeedStarts.length - 1]];
            }
            for (int contig = 0; contig < mContigNames.length; contig++) {
                for (int offset = mContigStarts[contig]; offset + SEED_LENGTH <= mContigStarts[contig + 1]; offset++) {
                    int code = getSeedCode(mBases, offset);
                    if (code < 0) {
                        continue;
                    }
                    if (pass == 0) {
                        mSeedStarts[code + 1]++;
                    } else {
                        mSeedPositions[mSeedStarts[code]++] = offset;
                    }
                }
            }
        }
        // Filling advanced each start to the next one's: shift back
        System.arraycopy(mSeedStarts, 0, mSeedStarts, 1, mSeedStarts.length - 1);
        mSeedStarts[0] = 0;
    }

    // Offsets where the read may start: from the seed of each segment, or everywhere for short reads
    private TreeSet<Integer> getCandidates(byte[] read) {
        TreeSet<Integer> candidates = new TreeSet<Integer>();
        int segmentLength = read.length / (mMaximumMismatches + 1);
        if (segmentLength < SEED_LENGTH) {
            for (int offset = 0; offset + read.length <= mBases.length; offset++) {
                candidates.add(offset);
            }
            return candidates;
        }
        for (int segment = 0; segment <= mMaximumMismatches; segment++) {
            int code = getSeedCode(read, segment * segmentLength);
            if (code < 0) {
                continue;
            }
            for (int i = mSeedStarts[code]; i < mSeedStarts[code + 1]; i++) {
                int offset = mSeedPositions[i] - segment * segmentLength;
                if (offset >= 0) {
                    candidates.add(offset);
                }
            }
        }
        return candidates;
    }

    private int getContigIndex(int offset) {
        int index = Arrays.binarySearch(mContigStarts, offset);
        if (index < 0) {
            return -index - 2;
        }
        while (index + 1 < mContigNames.length && mContigStarts[index + 1] == offset) {
            index++;   // skip empty contigs
        }
        return index;
    }

    // Mismatches (N always mismatches), or -1 past the limit
    private int countMismatches(byte[] read, int offset, int limit) {
        int mismatches = 0;
        for (int i = 0; i < read.length; i++) {
            if (read[i] != mBases[offset + i] || read[i] == 'N') {
                if (++mismatches > limit) {
                    return -1;
                }
            }
        }
        return mismatches;
    }

    private static int getSeedCode(byte[] bases, int offset) {
        int code = 0;
        for (int i = offset; i < offset + SEED_LENGTH; i++) {
            int value = "ACGT".indexOf(bases[i]);
            if (value < 0) {
                return -1;
            }
            code = (code << 2) | value;
        }
        return code;
    }
}
