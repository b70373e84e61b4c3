/*
 * After initialize has built the cache intervals, the sorted read group list and the counting
 * filter, processRead writes each accepted read to the current part file. A new part starts
 * whenever a read's start comes before the previous one in reference order. onTraversalDone then
 * closes the last part and turns the parts into a single output, merging them when there are
 * several, and indexes it. The calls must come in the order initialize, processRead,
 * onTraversalDone. The writer, the last written position, the part list and the cached interval
 * index are state carried from one processRead call to the next.
 */
package org.tornenex.sv.metadata.depth;

import htsjdk.samtools.SAMRecord;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.tornenex.sv.commandline.ArgumentException;
import org.tornenex.sv.common.ReadCountAlgorithm;
import org.tornenex.sv.main.SVCommandLine;
import org.tornenex.sv.metadata.MetaData;
import org.tornenex.sv.metadata.ReadGroupPath;
import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.fasta.IndexedFastaFile;
import org.tornenex.sv.util.gatk.SVBaseReadWalker;
import org.tornenex.sv.util.io.FileLocation;
import org.tornenex.sv.util.sam.SAMUtils;

/**
 * Nested walker of ComputeMetadataWalker that writes the read count cache (rccache.bin) and its index.
 * Each counted read (mapped, primary, not a duplicate, within the insert size radius) is stored at its
 * start position with its read group and mapping quality; the other filters apply when counts are read.
 * Input files arrive one after another: each run of reads in coordinate order is written to its own
 * part file, and the parts are merged at the end.
 */
public class ComputeReadCountsWalker extends SVBaseReadWalker {

    /** Rows between index entries. */
    static final int INDEX_INTERVAL_SIZE = 1000;

    private static final Logger mLog = Logger.getLogger(ComputeReadCountsWalker.class);

    /**
     * When null, no insert radius map is given to the algorithm.
     */
    private final Double mInsertSizeRadius;
    private final File mOutputFile;
    private ReadCountAlgorithm mAlgorithm = null;
    private List<GenomeInterval> mCacheIntervals = null;
    private List<ReadGroupPath> mReadGroupList = null;
    private Set<String> mSampleSet = null;
    /**
     * Part files are named after the output with .part0, .part1 and so on, in the order created.
     */
    private List<File> mPartFiles = new ArrayList<File>();
    private ReadCountFileWriter mWriter = null;
    /**
     * Cached index of the last matching interval, tested first so that a run of reads in one
     * interval needs a single check.
     */
    private int mCurrentIntervalIndex = 0;
    /**
     * Start of the last written read; a writer exists only after a read set it, so isBefore never
     * sees it null.
     */
    private String mLastSequence = null;
    private int mLastPosition = 0;

    public ComputeReadCountsWalker(MetaData metaData, boolean disableGATKTraversal, IndexedFastaFile referenceFile,
                                   List<String> sampleList, Double insertSizeRadius,
                                   List<GenomeInterval> intervalList, File outputFile) {
        super(metaData, intervalList, disableGATKTraversal, referenceFile, sampleList);
        mInsertSizeRadius = insertSizeRadius;
        mOutputFile = outputFile;
    }

    @Override
    public void initialize() {
        super.initialize();
        if (getReferenceFile() == null) {
            throw new ArgumentException("A reference sequence is required to compute read counts");
        }
        if (mOutputFile == null) {
            throw new ArgumentException("No output file given for the read counts");
        }
        // Reads are stored whatever their mapping quality; it is kept in the file
        mAlgorithm = new ReadCountAlgorithm();
        mAlgorithm.setMetaData(getMetaData());
        mAlgorithm.setReferenceFile(getReferenceFile());
        mAlgorithm.setMinimumMappingQuality(0);
        if (mInsertSizeRadius != null) {
            mAlgorithm.setInsertRadiusMap(getMetaData().getInsertRadiusMap(mInsertSizeRadius));
        }
        // With no interval list, the cache covers every reference sequence from 1 to its length.
        mCacheIntervals = getIntervalList();
        if (mCacheIntervals == null) {
            mCacheIntervals = new ArrayList<GenomeInterval>();
            for (String seqName : getReferenceFile().getSequenceNames()) {
                mCacheIntervals.add(new GenomeInterval(seqName, 1, getReferenceFile().getSequenceLengthInt(seqName)));
            }
        }
        mSampleSet = (getSampleList() == null) ? null : new LinkedHashSet<String>(getSampleList());
        Set<ReadGroupPath> readGroups = new LinkedHashSet<ReadGroupPath>();
        // Read groups come from the running SVCommandLine's input files and are filtered by
        // sample, with duplicates dropped by the set. They are then sorted, and every part's
        // header lists them in that order.
        for (ReadGroupPath path : computeReadGroupList(SVCommandLine.getInstance().getInputFiles())) {
            if (mSampleSet == null || mSampleSet.contains(path.getSampleId())) {
                readGroups.add(path);
            }
        }
        mReadGroupList = new ArrayList<ReadGroupPath>(readGroups);
        Collections.sort(mReadGroupList);
    }

    @Override
    public int processRead(SAMRecord record) {
        // Unmapped reads and reads from unselected samples are dropped before any interval lookup.
        if (record.getReadUnmappedFlag() || (mSampleSet != null && !mSampleSet.contains(SAMUtils.getSampleId(record)))) {
            return 0;
        }
        GenomeInterval interval = findInterval(record);
        if (interval == null || !mAlgorithm.shouldCountRecord(record, interval)) {
            return 0;
        }
        String seqName = record.getReferenceName();
        int pos = record.getAlignmentStart();
        // A new part starts with the first read or when a read's start moves backward. For
        // example, one file ending at chr2:500 followed by one starting at chr1:100 opens a new
        // part, if chr1 precedes chr2 in the reference.
        if (mWriter == null || isBefore(seqName, pos)) {
            startPart();
        }
        mWriter.addReadCount(record, getMetaData().mapReadGroupPath(ReadGroupPath.forSAMRecord(record)), pos);
        mLastSequence = seqName;
        mLastPosition = pos;
        return 1;
    }

    @Override
    public void onTraversalDone(Long result) {
        super.onTraversalDone(result);
        // With no reads counted, an empty part holding just the header is still written, so the
        // output always exists.
        if (mWriter == null) {
            startPart();
        }
        mWriter.close();
        if (mPartFiles.size() > 1) {
            mergeParts();
        } else {
            try {
                // A single part is moved into place, overwriting any earlier output.
                Files.move(mPartFiles.get(0).toPath(), mOutputFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException exc) {
                throw new UncheckedIOException("Cannot write " + mOutputFile + ": " + exc.getMessage(), exc);
            }
        }
        // The index, one entry per INDEX_INTERVAL_SIZE rows, is built only once the output is in
        // its final form.
        ReadCountFileReader reader = ReadCountFileReader.open(new FileLocation(mOutputFile));
        reader.createIndex(INDEX_INTERVAL_SIZE);
        reader.close();
    }

    /** A read is in an interval if it starts there. */
    @Override
    protected boolean isRecordInInterval(SAMRecord record, GenomeInterval interval) {
        int pos = record.getAlignmentStart();
        return interval.getSequenceName().equals(record.getReferenceName()) && interval.getStart() <= pos && pos <= interval.getEnd();
    }

    /** Returns the cache interval holding the read's start, or null. */
    private GenomeInterval findInterval(SAMRecord record) {
        if (isRecordInInterval(record, mCacheIntervals.get(mCurrentIntervalIndex))) {
            return mCacheIntervals.get(mCurrentIntervalIndex);
        }
        // The fallback scans every interval and keeps the first that holds the read's start; null
        // means the read isn't counted.
        for (int i = 0; i < mCacheIntervals.size(); i++) {
            if (isRecordInInterval(record, mCacheIntervals.get(i))) {
                mCurrentIntervalIndex = i;
                return mCacheIntervals.get(i);
            }
        }
        return null;
    }

    private boolean isBefore(String seqName, int pos) {
        if (seqName.equals(mLastSequence)) {
            return pos < mLastPosition;
        }
        // Reads on different sequences are ordered by the reference's sequence order.
        return getReferenceFile().compare(seqName, mLastSequence) < 0;
    }

    /** Closes the current part (if any) and opens the next one. */
    private void startPart() {
        if (mWriter != null) {
            mWriter.close();
        }
        File partFile = new File(mOutputFile.getPath() + ".part" + mPartFiles.size());
        mPartFiles.add(partFile);
        mWriter = new ReadCountFileWriter(partFile);
        // Every part gets the same header, so the merge reads them all against the same intervals
        // and read groups.
        mWriter.writeHeader(getReferenceFile(), mCacheIntervals, mReadGroupList);
    }

    /** Writes the output file with the reads of all parts at each position; deletes the parts. */
    private void mergeParts() {
        mLog.info("Merging " + mPartFiles.size() + " read count parts into " + mOutputFile);
        List<ReadCountFileReader> readers = new ArrayList<ReadCountFileReader>();
        List<ReadCountFileReader.ReadCountDataIterator> iterators = new ArrayList<ReadCountFileReader.ReadCountDataIterator>();
        for (File partFile : mPartFiles) {
            ReadCountFileReader reader = ReadCountFileReader.open(new FileLocation(partFile));
            readers.add(reader);
            iterators.add(reader.getReadCountDataIterator());
        }
        ReadCountFileWriter writer = new ReadCountFileWriter(mOutputFile);
        writer.writeHeader(getReferenceFile(), mCacheIntervals, mReadGroupList);
        writer.startDirectOutput();
        // Each pass moves every part forward by one position and writes the reads found there as
        // one group. The loop stops when the first part runs out of positions.
        while (iterators.get(0).hasNext()) {
            List<ReadCountCacheItem> items = new ArrayList<ReadCountCacheItem>();
            for (ReadCountFileReader.ReadCountDataIterator iterator : iterators) {
                iterator.nextPosition();
                items.addAll(iterator.getReadCacheItems());
            }
            writer.writeCountsDirect(items);
        }
        writer.close();
        // Each reader is closed before its part file is deleted.
        for (int i = 0; i < readers.size(); i++) {
            readers.get(i).close();
            mPartFiles.get(i).delete();
        }
    }
}
