package org.tornenex.sv.genotyping;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;
import htsjdk.samtools.util.CloserUtil;
import htsjdk.samtools.util.SequenceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.tornenex.sv.breakpoint.JunctionRecord;
import org.tornenex.sv.dataset.DataSet;
import org.tornenex.sv.dataset.SAMLocation;
import org.tornenex.sv.util.fasta.IndexedFastaFile;
import org.tornenex.sv.util.sam.SAMUtils;

/**
 * Finds the reads of a sample at the breakpoints of a junction and scores each against the alternate
 * (junction) and the reference path: an ungapped alignment at the best offset, scored as the sum of the
 * base qualities of the mismatches. Each read returned carries ZJ (junction id), ZA (alt score) and ZR (ref score).
 */
public class SplitReadMapper {

    private boolean mDebug = false;
    private boolean mAlignUnmappedMates = false;
    private int mMateWindowSize = 0;
    private DataSet mDataSet = null;
    private IndexedFastaFile mReferenceSequenceFile = null;
    private Set<String> mExcludedReadGroups = null;

    public void setDebug(boolean value) {
        mDebug = value;
    }

    /** If true, unmapped reads placed within the mate window of a breakpoint are scored too. */
    public void setAlignUnmappedMates(boolean value) {
        mAlignUnmappedMates = value;
    }

    public void setMateWindowSize(int value) {
        mMateWindowSize = value;
    }

    public void setDataSet(DataSet value) {
        mDataSet = value;
    }

    public IndexedFastaFile getReferenceSequenceFile() {
        return mReferenceSequenceFile;
    }

    public void setReferenceSequenceFile(IndexedFastaFile value) {
        mReferenceSequenceFile = value;
    }

    public void setExcludedReadGroups(Set<String> value) {
        mExcludedReadGroups = value;
    }

    /**
     * @return the sample's reads in the file that cover a breakpoint of the junction (and the unmapped
     * reads near one, if enabled), scored
     */
    public List<SAMRecord> getSplitReads(JunctionRecord junction, SAMLocation bamFile, String sample) {
        String chr = junction.getLeftSequenceName();
        int[] breakpoints = { junction.getLeftEnd(), junction.getRightStart() };
        List<SAMRecord> result = new ArrayList<SAMRecord>();
        Set<String> seen = new HashSet<String>();
        SamReader reader = mDataSet.openSAMFile(bamFile);
        try {
            for (int breakpoint : breakpoints) {
                // The window only matters for unmapped reads, which sit at their mate's position;
                // without them only the breakpoint base itself is queried.
                int window = mAlignUnmappedMates ? mMateWindowSize : 0;
                // The start is clamped to 1 because positions are 1-based; e.g. breakpoint 300
                // with window 500 queries 1..800.
                SAMRecordIterator iterator = reader.queryOverlapping(chr, StrictMath.max(1, breakpoint - window), breakpoint + window);
                while (iterator.hasNext()) {
                    SAMRecord record = iterator.next();
                    // The query returns every read overlapping the window, so a mapped read is
                    // kept only if its aligned span includes the breakpoint itself.
                    boolean covers = !record.getReadUnmappedFlag() &&
                        record.getAlignmentStart() <= breakpoint && record.getAlignmentEnd() >= breakpoint;
                    boolean unmappedMate = mAlignUnmappedMates && record.getReadUnmappedFlag();
                    if ((covers || unmappedMate) && isSampleRead(record, sample) &&
                        seen.add(record.getReadName() + "/" + (record.getReadPairedFlag() && record.getFirstOfPairFlag()))) {
                        scoreRead(record, junction);
                        result.add(record);
                    }
                }
                // Each iterator is closed before the next query, since an htsjdk reader allows one
                // open iterator at a time.
                iterator.close();
            }
        } finally {
            CloserUtil.close(reader);
        }
        if (mDebug) {
            System.out.println("#DBG: " + sample + " " + junction.getJunctionId() + ": " + result.size() + " split read candidates");
        }
        return result;
    }

    /**
     * @return the sample's reads in a file of reads aligned to the junction sequences that align to this junction, scored
     */
    public List<SAMRecord> getJunctionReads(JunctionRecord junction, File bamFile, String sample) {
        List<SAMRecord> result = new ArrayList<SAMRecord>();
        SamReader reader = SamReaderFactory.makeDefault().validationStringency(ValidationStringency.SILENT).open(bamFile);
        try {
            for (SAMRecord record : reader) {
                // Contigs in this file are the junction sequences, named by junction id.
                if (!record.getReadUnmappedFlag() && record.getReferenceName().equals(junction.getJunctionId()) &&
                    isSampleRead(record, sample)) {
                    scoreRead(record, junction);
                    result.add(record);
                }
            }
        } finally {
            CloserUtil.close(reader);
        }
        return result;
    }

    private boolean isSampleRead(SAMRecord record, String sample) {
        // Secondary, supplementary and duplicate records are dropped so each read is scored once.
        if (record.isSecondaryOrSupplementary() || record.getDuplicateReadFlag()) {
            return false;
        }
        if (mExcludedReadGroups != null && mExcludedReadGroups.contains(SAMUtils.getReadGroupId(record))) {
            return false;
        }
        // A read with no sample id never matches.
        return sample.equals(SAMUtils.getSampleId(record));
    }

    /**
     * Sets ZJ, ZA and ZR. The paths reach one read length beyond the breakpoints: the reference around each
     * breakpoint, and the junction sequence extended by the reference beyond its flanks.
     * An unmapped read is scored in the orientation that matches best.
     */
    private void scoreRead(SAMRecord record, JunctionRecord junction) {
        byte[] bases = record.getReadBases();
        byte[] quals = record.getBaseQualities();
        int[] scores = scoreBases(bases, quals, junction);
        if (record.getReadUnmappedFlag()) {
            // reverseComplement works in place; the copy leaves the record's own bases and
            // qualities untouched.
            byte[] reversedBases = bases.clone();
            SequenceUtil.reverseComplement(reversedBases);
            byte[] reversedQuals = quals.clone();
            SequenceUtil.reverseQualities(reversedQuals);
            int[] reversedScores = scoreBases(reversedBases, reversedQuals, junction);
            // The reverse strand wins only if its best path scores strictly lower; ties keep the
            // read as stored.
            if (StrictMath.min(reversedScores[0], reversedScores[1]) < StrictMath.min(scores[0], scores[1])) {
                scores = reversedScores;
            }
        }
        record.setAttribute("ZJ", junction.getJunctionId());
        record.setAttribute("ZA", scores[0]);
        record.setAttribute("ZR", scores[1]);
    }

    private int[] scoreBases(byte[] bases, byte[] quals, JunctionRecord junction) {
        String chr = junction.getLeftSequenceName();
        int length = bases.length;
        // Read length n before and after the left end: e.g. n = 100, leftEnd 1000 gives 901..1100.
        String leftRef = getSequence(chr, junction.getLeftEnd() - length + 1, junction.getLeftEnd() + length);
        // Read length n around the right start: e.g. n = 100, rightStart 5000 gives 4900..5099.
        String rightRef = getSequence(chr, junction.getRightStart() - length, junction.getRightStart() + length - 1);
        // Alt path: n bases before leftStart, then the junction sequence in place of
        // leftStart..rightEnd, then n bases after rightEnd.
        String alt = getSequence(chr, junction.getLeftStart() - length, junction.getLeftStart() - 1) +
            junction.getJunctionSequence() + getSequence(chr, junction.getRightEnd() + 1, junction.getRightEnd() + length);
        int altScore = alignmentScore(bases, quals, alt);
        // The read is compared with its better-fitting reference side.
        int refScore = StrictMath.min(alignmentScore(bases, quals, leftRef), alignmentScore(bases, quals, rightRef));
        return new int[] { altScore, refScore };
    }

    /** The reference bases start..end, clipped to the sequence. */
    private String getSequence(String chr, int start, int end) {
        // Near a sequence end the path is shorter; a path shorter than the read scores the sum of
        // all its qualities.
        start = StrictMath.max(1, start);
        end = StrictMath.min(mReferenceSequenceFile.getSequenceLengthInt(chr), end);
        return (start > end) ? "" : mReferenceSequenceFile.getSequence(chr, start, end);
    }

    /**
     * @return the lowest sum of the qualities of mismatching bases over the offsets where the read lies within
     * the sequence (N matches anything); the sum of all qualities if the read is longer than the sequence
     */
    private static int alignmentScore(byte[] bases, byte[] quals, String sequence) {
        // Starts at the total quality, the worst possible score, which is returned when no offset
        // fits.
        int best = 0;
        for (byte qual : quals) {
            best += qual;
        }
        // Only offsets where the whole read lies inside the sequence are tried; no overhang.
        for (int offset = 0; offset + bases.length <= sequence.length(); offset++) {
            int score = 0;
            // Stops once this offset can no longer beat the best; the min below then keeps the old
            // best.
            for (int i = 0; i < bases.length && score < best; i++) {
                // Case-insensitive comparison; an N on either side is never a mismatch.
                char base = Character.toUpperCase((char) bases[i]);
                char refBase = Character.toUpperCase(sequence.charAt(offset + i));
                if (base != refBase && base != 'N' && refBase != 'N') {
                    score += quals[i];
                }
            }
            best = StrictMath.min(best, score);
        }
        return best;
    }
}
