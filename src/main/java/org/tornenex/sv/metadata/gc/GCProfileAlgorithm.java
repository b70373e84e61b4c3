/*
 * Builds GC content profiles. Each position gets a bin from the G+C fraction of a window of 2 *
 * halfWidth + 1 reference bases centred on it. computeReferenceProfile sums unmasked positions per
 * bin into mBaseCounts, over the interval list or every reference sequence. processRecord adds
 * each accepted read to a per-library array, keyed by the metadata's insert size key, at the bin
 * of its alignment start. writeGCProfiles pairs each library array with the reference counts,
 * computing those first when they were neither computed nor read. getBin shares one sliding window
 * counter across calls, stepping it forward for nearby positions and repositioning it otherwise,
 * so calls in rising position order on one sequence step rather than jump. Setters need to run
 * before any counting, and every counting path reads mReferenceFile.
 */
package org.tornenex.sv.metadata.gc;

import java.io.File;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.util.CloserUtil;

import org.tornenex.sv.commandline.ArgumentException;
import org.tornenex.sv.common.ReadCountAlgorithm;
import org.tornenex.sv.dataset.DataSet;
import org.tornenex.sv.dataset.SAMLocation;
import org.tornenex.sv.mask.GenomeMask;
import org.tornenex.sv.metadata.MetaData;
import org.tornenex.sv.metadata.ReadGroupPath;
import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.fasta.IndexedFastaFile;
import org.tornenex.sv.util.gc.GCSlidingWindowCounter;
import org.tornenex.sv.util.io.FileLocation;

/**
 * Computes GC profiles. The window of a position p is [p - halfWidth, p + halfWidth]; its bin is its
 * G+C count (binSize 1), defined when the window holds only ACGT bases. The reference profile counts
 * the unmasked positions per bin, a library's profile the counted reads per bin of their alignment start.
 */
public class GCProfileAlgorithm {

    /**
     * Entry name under which the reference profile is stored in its zip file.
     */
    private static final String REFERENCE_ENTRY = "reference/gcprofile.txt";

    private IndexedFastaFile mReferenceFile = null;
    private MetaData mMetaData = null;
    private DataSet mDataSet = null;
    private GenomeMask mGenomeMask = null;
    private GenomeMask mCopyNumberMask = null;
    private List<GenomeInterval> mGenomeIntervalList = null;
    /**
     * The default gives a 401-base window and 402 bins, one for each G+C count from 0 to 401.
     */
    private int mWindowHalfWidth = 200;
    private ReadCountAlgorithm mReadCountAlgorithm = null;

    private GCSlidingWindowCounter mCounter = null;
    private double[] mBaseCounts = null;
    /**
     * A TreeMap makes writeGCProfiles emit libraries in ReadGroupPath order.
     */
    private Map<ReadGroupPath,double[]> mReadCountMap = new TreeMap<ReadGroupPath,double[]>();

    /** Returns the number of profile entries for GC counts 0..windowSize grouped by binSize. */
    public static int getEntryCount(int windowSize, int binSize) {
        // For example, windowSize 401 with binSize 1 gives ceil(402 / 1) = 402 entries, and
        // binSize 10 gives ceil(40.2) = 41.
        return (int) StrictMath.ceil((windowSize + 1.0) / binSize);
    }

    public void setReferenceFile(IndexedFastaFile value) {
        mReferenceFile = value;
    }

    public void setMetaData(MetaData value) {
        mMetaData = value;
    }

    public void setDataSet(DataSet value) {
        mDataSet = value;
    }

    public void setGenomeMask(GenomeMask value) {
        mGenomeMask = value;
    }

    public void setCopyNumberMask(GenomeMask value) {
        mCopyNumberMask = value;
    }

    /** Restricts the profiles to these intervals (null: the whole reference). */
    public void setGenomeIntervalList(List<GenomeInterval> value) {
        mGenomeIntervalList = value;
    }

    public void setWindowHalfWidth(int value) {
        mWindowHalfWidth = value;
    }

    public void setReadCountAlgorithm(ReadCountAlgorithm value) {
        mReadCountAlgorithm = value;
    }

    /** Returns the count of unmasked positions of the interval by window GC count (all bins present). */
    public Map<Integer,Number> computeProfileMap(GenomeInterval interval) {
        // Every bin from 0 to the last appears as a key in ascending order, including bins with
        // count 0.
        double[] counts = countPositions(mReferenceFile.getDefiniteInterval(interval));
        Map<Integer,Number> profileMap = new LinkedHashMap<Integer,Number>();
        for (int i = 0; i < counts.length; i++) {
            profileMap.put(i, (long) counts[i]);
        }
        return profileMap;
    }

    /** Counts the unmasked positions by bin over the intervals or the whole reference. */
    public void computeReferenceProfile() {
        // Totals are reset on each call, so running it twice does not double the counts.
        mBaseCounts = new double[getEntryCount()];
        List<GenomeInterval> intervalList = mGenomeIntervalList;
        if (intervalList == null) {
            intervalList = new ArrayList<GenomeInterval>();
            // With no interval list, each reference sequence is counted whole through a name-only
            // GenomeInterval.
            for (String sequenceName : mReferenceFile.getSequenceNames()) {
                intervalList.add(new GenomeInterval(sequenceName));
            }
        }
        for (GenomeInterval interval : intervalList) {
            double[] counts = countPositions(mReferenceFile.getDefiniteInterval(interval));
            for (int i = 0; i < counts.length; i++) {
                mBaseCounts[i] += counts[i];
            }
        }
    }

    public void writeReferenceProfile(File outputFile) {
        if (mBaseCounts == null) {
            computeReferenceProfile();
        }
        // The reference profile is stored with an all-zero read count array of the same length as
        // the base counts.
        GCProfileZipFile.writeReferenceProfile(outputFile, REFERENCE_ENTRY,
            new GCProfileData(mWindowHalfWidth, 1, new double[mBaseCounts.length], mBaseCounts));
    }

    /** Reads the reference profile written by writeReferenceProfile. */
    public void readReferenceProfile(File inputFile) {
        // Only the first profile entry is used, and its half width must equal the current one, so
        // setWindowHalfWidth has to come before this call.
        for (GCProfileData data : GCProfileZipFile.open(new FileLocation(inputFile)).getProfileDataMap().values()) {
            if (data.getWindowHalfWidth() != mWindowHalfWidth || data.getBinSize() != 1) {
                throw new ArgumentException("Reference GC profile " + inputFile + " has window half width " +
                    data.getWindowHalfWidth() + ", not " + mWindowHalfWidth);
            }
            mBaseCounts = data.getBaseCounts();
            return;
        }
        throw new ArgumentException("No profile in reference GC profile " + inputFile);
    }

    /** Adds the reads of a SAM/BAM file. */
    public void processSAMFile(SAMLocation location) {
        // Files are opened through the data set when one is set, otherwise directly from the
        // location.
        SamReader reader = (mDataSet != null) ? mDataSet.openSAMFile(location) : location.createSamFileReader();
        SAMRecordIterator iterator = reader.iterator();
        while (iterator.hasNext()) {
            processRecord(iterator.next());
        }
        iterator.close();
        CloserUtil.close(reader);
    }

    /** Adds a read to its library's profile; returns false if the read is not counted. */
    public boolean processRecord(SAMRecord record) {
        // A read is dropped, in this order, when it is unmapped, starts outside the intervals, is
        // rejected by the count algorithm, starts in a masked position, or has an undefined GC bin
        // or no insert size key.
        if (record.getReadUnmappedFlag()) {
            return false;
        }
        String sequenceName = record.getReferenceName();
        int pos = record.getAlignmentStart();
        if (mGenomeIntervalList != null && !isInIntervals(sequenceName, pos)) {
            return false;
        }
        // The count algorithm sees the whole sequence as the interval, so only its per-read
        // filters apply here.
        if (mReadCountAlgorithm != null && !mReadCountAlgorithm.shouldCountRecord(record, new GenomeInterval(sequenceName))) {
            return false;
        }
        if (isMasked(mGenomeMask, sequenceName, pos) || isMasked(mCopyNumberMask, sequenceName, pos)) {
            return false;
        }
        int bin = getBin(sequenceName, pos);
        ReadGroupPath key = mMetaData.getInsertSizeKey(record);
        if (bin < 0 || key == null) {
            return false;
        }
        double[] readCounts = mReadCountMap.get(key);
        if (readCounts == null) {
            // A library's array is created on its first counted read, sized like the reference
            // counts.
            readCounts = new double[getEntryCount()];
            mReadCountMap.put(key, readCounts);
        }
        readCounts[bin]++;
        return true;
    }

    /** Writes the profile of each library (with the reference profile, computed if not read). */
    public void writeGCProfiles(File outputFile) {
        // Each library profile is written with the reference counts, so these must exist first.
        if (mBaseCounts == null) {
            computeReferenceProfile();
        }
        Map<ReadGroupPath,GCProfileData> profileDataMap = new LinkedHashMap<ReadGroupPath,GCProfileData>();
        for (Map.Entry<ReadGroupPath,double[]> entry : mReadCountMap.entrySet()) {
            profileDataMap.put(entry.getKey(), new GCProfileData(mWindowHalfWidth, 1, entry.getValue(), mBaseCounts));
        }
        GCProfileZipFile.write(outputFile, profileDataMap);
    }

    private int getEntryCount() {
        return getEntryCount(2 * mWindowHalfWidth + 1, 1);
    }

    private double[] countPositions(GenomeInterval interval) {
        double[] counts = new double[getEntryCount()];
        // The two masks are combined with OR; an absent mask contributes no masked bits. Bit i
        // stands for position interval start + i.
        BitSet masked = getMaskBits(mGenomeMask, interval);
        masked.or(getMaskBits(mCopyNumberMask, interval));
        for (int pos = interval.getStart(); pos <= interval.getEnd(); pos++) {
            // Masked positions skip getBin, which leaves the shared counter where it was.
            int bin = masked.get(pos - interval.getStart()) ? -1 : getBin(interval.getSequenceName(), pos);
            if (bin >= 0) {
                counts[bin]++;
            }
        }
        return counts;
    }

    // The GC count of the window of the position, or -1 if undefined
    private int getBin(String sequenceName, int pos) {
        if (mCounter == null) {
            mCounter = new GCSlidingWindowCounter(mReferenceFile);
            mCounter.setWindowSize(2 * mWindowHalfWidth + 1);
        }
        // The counter is reused when it is on the same sequence and the new window start is no
        // more than 2 * halfWidth ahead of its current one; it then steps one base at a time. A
        // start behind it, or further ahead, repositions it.
        int start = pos - mWindowHalfWidth;
        int windowStart = mCounter.getSequencePosition() - mWindowHalfWidth;
        if (!sequenceName.equals(mCounter.getSequenceName()) || start < windowStart || start > windowStart + 2 * mWindowHalfWidth) {
            mCounter.setPosition(sequenceName, start);
        } else {
            for (; windowStart < start; windowStart++) {
                mCounter.next();
            }
        }
        double gcFraction = mCounter.getGCFraction();
        // The fraction is scaled by entry count minus 1, which equals the window size. With
        // halfWidth 200, a fraction of 0.5 gives round(200.5) = 201, and NaN gives -1.
        return Double.isNaN(gcFraction) ? -1 : (int) StrictMath.round(gcFraction * (getEntryCount() - 1));
    }

    private boolean isInIntervals(String sequenceName, int pos) {
        for (GenomeInterval interval : mGenomeIntervalList) {
            // An interval end of 0 reaches to the end of its sequence; the other bounds are
            // inclusive.
            if (interval.getSequenceName().equals(sequenceName) &&
                interval.getStart() <= pos && (interval.getEnd() == 0 || pos <= interval.getEnd())) {
                return true;
            }
        }
        return false;
    }

    private static boolean isMasked(GenomeMask mask, String sequenceName, int pos) {
        // A null mask masks nothing.
        return mask != null && mask.getMaskBit(sequenceName, pos);
    }

    private static BitSet getMaskBits(GenomeMask mask, GenomeInterval interval) {
        BitSet bitSet = (mask == null) ? null : mask.getBitMask(interval);
        // A null mask or null bitmap becomes an empty BitSet, so every position reads as unmasked.
        return (bitSet == null) ? new BitSet() : bitSet;
    }
}
