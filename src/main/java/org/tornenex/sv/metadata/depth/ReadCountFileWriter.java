package org.tornenex.sv.metadata.depth;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.util.BlockCompressedOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.tornenex.sv.metadata.ReadGroupPath;
import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.Unchecked;
import org.tornenex.sv.util.fasta.IndexedFastaFile;
import org.tornenex.sv.util.io.BinaryCodec;
import org.tornenex.sv.util.io.FlushInhibitorOutputStream;
import org.tornenex.sv.util.io.IOUtils;

/**
 * ReadCountCache accumulates read count totals for low-resolution coverage computation
 */
public class ReadCountFileWriter extends ReadCountFileConstants {
    private File mOutputFile;
    private int mCacheWindowSize = 1000;
    private boolean mCreateIndex = false;
    private int mIndexIntervalSize = 100;
    private IndexedFastaFile mReferenceFile = null;
    private List<GenomeInterval> mIntervalList = null;
    private List<ReadGroupPath> mReadGroupList = null;
    private Map<ReadGroupPath, Integer> mReadGroupIndexMap = null;
    private int mReadLengthAdjustment = 0;
    private int mReadGroupCountSize;     // number of bytes used for encoding readgroup count index

    private FileOutputStream mFileOutputStream = null;
    private DigestOutputStream mDigestStream = null;
    private BlockCompressedOutputStream mCompressedStream = null;
    private Iterator<GenomeInterval>  mIntervalIterator = null;
    private GenomeInterval mCurrentInterval = null;
    private CacheWindow mCacheWindow1 = null;
    private CacheWindow mCacheWindow2 = null;
    private boolean mUsingDirectOutput = false;

    public ReadCountFileWriter(File outputFile) {
        mOutputFile = outputFile;
        // For default ReadCountCache format, adjust read lengths so that 36-bp reads are encoded as length=1
        mReadLengthAdjustment = 35;
    }

    public List<GenomeInterval> getIntervalList() {
        return mIntervalList;
    }

    public List<ReadGroupPath> getReadGroupList() {
        return mReadGroupList;
    }

    /**
     * @param cacheWindowSize maximum number of rows per cache window
     */
    public void setCacheWindowSize(int cacheWindowSize) {
        mCacheWindowSize = cacheWindowSize;
    }

    /**
     * @param createIndex if true, ReadCountFile index file will be produced
     */
    public void setCreateIndex(boolean createIndex) {
        mCreateIndex = createIndex;
    }

    /**
     * @param intervalSize interval size for creating index file
     */
    public void setIndexIntervalSize(int intervalSize) {
        mIndexIntervalSize  = intervalSize;
    }

    /**
     * Writes the header section of the read count file. Must be called before add
     * @param referenceFile   the fasta reference file
     * @param intervalList    the sequence intervals for the read count file; cannot be empty
     * @param readGroupList  the readGroupPaths for the read count file; cannot be empty
     */
    public void writeHeader(IndexedFastaFile referenceFile, List<GenomeInterval> intervalList, List<ReadGroupPath> readGroupList) {
        // A writer writes its header only once while the file is open.
        if (mFileOutputStream != null) {
            throw new IllegalStateException("ReadCountFile " + mOutputFile + " is already open");
        }
        writeHeaderInternal(referenceFile, intervalList, readGroupList);
    }

    /**
     * Add metrics for a single read. The readGroup is extracted from the SAM record.
     */
    public void addReadCount(SAMRecord samRecord, int startPos) {
        ReadGroupPath readGroupPath = ReadGroupPath.forSAMRecord(samRecord);
        addReadCount(samRecord, readGroupPath, startPos);
    }

    /**
     * Add metrics for a single read. The readGroup is provided as a parameter. This method is
     * faster than the version without a readGroup parameter, since conversion of SAM read group to readGroupPath can be avoided.
     */
    public void addReadCount(SAMRecord samRecord, ReadGroupPath readGroupPath, int startPos) {
        String sequenceName = samRecord.getReferenceName();
        int readLength = samRecord.getReadLength();
        int mappingQuality = samRecord.getMappingQuality();
        // The map exists only after writeHeader. A read group that was not in the header list is
        // rejected.
        Integer readGroupIndex = mReadGroupIndexMap.get(readGroupPath);
        if (readGroupIndex == null) {
            throw new RuntimeException("RCCache: unrecognized readGroup " + readGroupPath);
        }
        CacheWindow cacheWindow = getCacheWindow(sequenceName, startPos);
        cacheWindow.addReadCountInternal(readGroupIndex, startPos, readLength, mappingQuality);
    }

    public void close() {
        // Returns without effect if the file was never opened or is already closed.
        if (mFileOutputStream == null) {
            return;
        }
        // In direct-output mode the caller writes rows itself, so the cache windows are not
        // flushed.
        if (!mUsingDirectOutput) {
            flushCacheWindows();
        }
        // The hash must be computed after all rows are written and before the streams are closed.
        updateFileHash();
        closeOutputFile();
    }

    /**
     * Set up to start using direct output methods.  Must call writeHeader() before this method is called.
     * Must call close() after this method is called.
     */
    void startDirectOutput() {
        mUsingDirectOutput = true;
    }

    /**
     * Direct output: writes one ReadCount record.  Can be alternated with calls
     * to writeCompressedStreamDirect().
     * @param readCounts the read counts for a single position
     */
    void writeCountsDirect(List<ReadCountCacheItem> readCounts) {
        byte[] buffer = encodeReadCounts(readCounts);
        writeBytes(buffer, 0, buffer.length);
    }

    /**
     * Direct output: copies a bgzipped input stream containing a set of ReadCount records to
     *  the target output file.  Can be alternated with calls to writeCountsDirect().
     */
    void writeCompressedStreamDirect(InputStream stream) {
        try {
            // The current compressed block must reach the file before raw bytes are copied. The
            // copied bytes bypass compression but pass through the digest, so the input must
            // already be complete BGZF blocks.
            mCompressedStream.flush();
            IOUtils.copyStream(stream, mDigestStream);
        } catch (IOException exc) {
            rethrow(exc);
        }
    }

    private void openOutputFile() {
        if (mFileOutputStream != null) {
            internalError("output stream is already open");
        }
        try {
            // Opening the file truncates any existing content.
            mFileOutputStream = new FileOutputStream(mOutputFile);
            mDigestStream = null;
            mCompressedStream = null;
        } catch(IOException exc) {
            rethrow(exc);
        }
    }

    private void closeOutputFile() {
        try {
            if (mCompressedStream != null) {
                mCompressedStream.close();
                mCompressedStream = null;
            }
            if (mDigestStream != null) {
                mDigestStream.close();
                mDigestStream = null;
            }
            if (mFileOutputStream != null) {
                mFileOutputStream.close();
                mFileOutputStream = null;
            }
       } catch (IOException exc) {
            rethrow(exc);
        }
    }
    
    private void writeHeaderInternal(IndexedFastaFile referenceFile, List<GenomeInterval> intervalList, List<ReadGroupPath> readGroupList) {
        validateIntervalList(intervalList, referenceFile);
        // Sorting a copy leaves the caller's list unchanged. A read group's index is its position
        // in sorted order, and that order is also how the list is stored in the file.
        readGroupList = new ArrayList<>(readGroupList);
        Collections.sort(readGroupList);
        mReadGroupIndexMap = computeReadGroupIndexMap(readGroupList);

        try {
            openOutputFile();

            // write an empty byte array for the file header that must be present, but will be completed later
            byte[] header = new byte[128];
            mFileOutputStream.write(header);
            mFileOutputStream.flush();

            // The digest wraps the file stream only after the 128-byte placeholder is written, so
            // the MD5 covers the compressed body and never the header bytes, which are rewritten
            // later.
            mDigestStream = new DigestOutputStream(mFileOutputStream, MessageDigest.getInstance("MD5"));
            mCompressedStream = new BlockCompressedOutputStream(mDigestStream, (File) null);
            mReadGroupList = readGroupList;

            DataOutputStream dataStream = new DataOutputStream(new FlushInhibitorOutputStream(mCompressedStream));
            BinaryCodec codec = new BinaryCodec();

            // getFilePointer returns a BGZF virtual offset (compressed block address shifted left
            // 16, plus the offset within the block), not a plain byte position, and the header
            // stores it that way.
            long intervalListOffset = mCompressedStream.getFilePointer();
            codec.encode(intervalList, dataStream);
            dataStream.flush();

            long readGroupListOffset  = mCompressedStream.getFilePointer();
            codec.encode(mReadGroupList, dataStream);
            dataStream.flush();

            // Flushing ends the current BGZF block, so readCountOffset is a virtual offset at the
            // start of a fresh block and the count rows never share a block with the read group
            // list.
            mCompressedStream.flush();

            long readCountOffset = mCompressedStream.getFilePointer();

            // create file header
            int intervalListCount = intervalList.size();
            int readGroupListCount = mReadGroupList.size();
            // The hash starts as zeroes and is filled in by updateFileHash during close.
            byte[] md5hash = new byte[16];   // zeroes

            ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream(128);
            dataStream = new DataOutputStream(byteArrayStream);

            dataStream.write(RCFILE_MAGIC, 0, RCFILE_MAGIC.length);
            dataStream.writeInt(2);
            dataStream.writeLong(0L);   // write placeholder for file size
            dataStream.write(md5hash);
            dataStream.writeInt(mReadLengthAdjustment);
            dataStream.writeInt(intervalListCount);
            dataStream.writeLong(intervalListOffset);
            dataStream.writeInt(readGroupListCount);
            dataStream.writeLong(readGroupListOffset);
            dataStream.writeLong(readCountOffset);
            dataStream.flush();
            header = byteArrayStream.toByteArray();
            // The header must fit in the 128-byte placeholder written at the start of the file.
            if (header.length > 128) {
                internalError("file header too large");
            }

            updateFileHeader(header);

            mReferenceFile = referenceFile;
            mIntervalList = intervalList;
            // The width comes from the count, not the largest index, so 256 groups take 2 bytes
            // although index 255 fits in 1. Readers must apply the same rule.
            mReadGroupCountSize = getNumberSize(readGroupList.size());
            // Windows are sized here, so setCacheWindowSize has effect only if called before
            // writeHeader.
            mCacheWindow1 = new CacheWindow(mCacheWindowSize);
            mCacheWindow2 = new CacheWindow(mCacheWindowSize);

            if (mCreateIndex) {
                // TODO: Implement index operation
            }

        } catch (IOException exc) {
            // Closing on failure resets mFileOutputStream to null, so a failed writeHeader leaves
            // the writer not open.
            closeOutputFile();
            rethrow(exc);
        } catch (NoSuchAlgorithmException exc) {
            closeOutputFile();
            throw new RuntimeException("Internal error: MD5 digest algorithm not found", exc);
        }
    }

    // Updates the file hash and size in the output file header
    private void updateFileHash() {
        try {
            // Flushing pushes the pending compressed block through the digest to the file before
            // the size and hash are read. Otherwise those bytes would be missing from both values.
            mCompressedStream.flush();
            // The channel size includes the 128-byte header, since it measures the whole file.
            long fileSize = mFileOutputStream.getChannel().size();
            byte[] md5hash = mDigestStream.getMessageDigest().digest();
            if (md5hash.length != 16) {
                throw new RuntimeException("Internal error: md5 hash is not of correct length");
            }

            // create modified file header
            ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream(128);
            DataOutputStream dataStream = new DataOutputStream(byteArrayStream);

            // This rewrite covers only magic, version, size and hash. The later header fields
            // written by writeHeaderInternal stay untouched, so both writers must keep this field
            // order and version number identical.
            dataStream.write(RCFILE_MAGIC, 0, RCFILE_MAGIC.length);
            dataStream.writeInt(2);
            dataStream.writeLong(fileSize);
            dataStream.write(md5hash);
            dataStream.flush();
            byte[] header = byteArrayStream.toByteArray();
            if (header.length > 128) {
                internalError("file header too large");
            }

            updateFileHeader(header);
        } catch(IOException exc) {
            rethrow(exc);
        }
    }

    private void updateFileHeader(byte[] header) {
        try {
            // The channel position is shared with the stream, so saving and restoring it lets
            // later writes continue at the end of the data instead of overwriting it.
            FileChannel channel = mFileOutputStream.getChannel();
            long filePointer = channel.position();
            channel.position(0L);
            mFileOutputStream.write(header);
            channel.position(filePointer);
        } catch (IOException exc) {
            rethrow(exc);
        }
    }
    
    private Map<ReadGroupPath, Integer> computeReadGroupIndexMap(List<ReadGroupPath> readGroupList) {
        Map<ReadGroupPath, Integer> readGroupIndexMap = new HashMap<>();
        // An empty list is rejected here. Duplicates are detected through ReadGroupPath equality.
        if (readGroupList.isEmpty()) {
            throw new RuntimeException("Cannot build RC cache for empty readGroup list");
        } else {
            int readGroupIndex = 0;
            for (ReadGroupPath readGroup : readGroupList) {
                if (readGroupIndexMap.get(readGroup) != null) {
                    throw new RuntimeException("RCCache: found duplicate readGroup: " + readGroup);
                }
                readGroupIndexMap.put(readGroup, readGroupIndex);
                ++readGroupIndex;
            }
        }

        return readGroupIndexMap;
    }
        
    private void validateIntervalList(List<GenomeInterval> intervalList, IndexedFastaFile referenceFile) {
        GenomeInterval lastInterval = null;
        for (GenomeInterval interval : intervalList) {
            String seqName = interval.getSequenceName();
            final int seqLength = referenceFile.getSequenceLengthInt(seqName);
            // A length of 0 from the reference is treated as a sequence name it does not know.
            if (seqLength == 0) {
                throw new RuntimeException("RCCache: unrecognized sequence in interval list: " + seqName);
            }
            // Coordinates are 1-based and inclusive, and must lie within the reference sequence.
            if (interval.getStart() < 1 || interval.getStart() > seqLength ||
                interval.getEnd() < 1 || interval.getEnd() > seqLength || 
                interval.getEnd() < interval.getStart()) { 
                throw new RuntimeException("RCCache: invalid interval found: " + interval);
            }
            // Intervals must be strictly ordered with no overlap. Adjacent intervals, where one
            // ends at start-1 of the next, are allowed.
            if (lastInterval != null && !intervalPrecedes(lastInterval, interval, referenceFile)) {
                throw new RuntimeException("RCCache: interval list must be non-overlapping and ordered with respect to the reference");
            }
            lastInterval = interval;
        }
    }
    
    // Returns true if interval1 is positioned before interval2; intervals must not overlap
    private boolean intervalPrecedes(GenomeInterval interval1, GenomeInterval interval2, IndexedFastaFile referenceFile) {
        String seqName1 = interval1.getSequenceName();
        String seqName2 = interval2.getSequenceName();
        if (seqName1.equals(seqName2)) {
            // On the same sequence, sharing even one position means the first does not precede the
            // second.
            return interval1.getEnd() < interval2.getStart();
        } else {
            return referenceFile.compare(seqName1, seqName2) < 0;
        }
    }
    
    // Gets the cache window appropriate for the specified start position
    // Each read must be added at one of the two current cache windows, according to the read start position.
    // getCacheWindow ensures that there are two cache windows covering the intervals before and after startPos,
    // and then rotates the cache such that this is always the case for all subsequent start positions.  This
    // requires that (1) the interval list and (2) the input sequence file are ordered compatibly with respect to
    // the ordering of the reference sequence.
    private CacheWindow getCacheWindow(String sequenceName, int startPos) {
        // On the first pass mCurrentInterval will be null and the windows empty.  If this happens on any pass other than
        // the initial pass, it is a bug.
        if (mCurrentInterval == null) {
            // Only the first call starts the window iteration. getNextWindowInterval rejects a
            // second start.
            GenomeInterval interval1 = getNextWindowInterval(null);
            mCacheWindow1.setInterval(interval1);
        }
        
        if (mCacheWindow1.containsPosition(sequenceName, startPos)) {
            return mCacheWindow1;
        }
        
        if (mCacheWindow2.containsPosition(sequenceName, startPos)) {
            return mCacheWindow2;
        }
        
        // At this point we know that startPos needs to be added in a subsequent cache window.
        // If startPos precedes this interval then the input must be misordered with respect to the reference.
        if (mCacheWindow1.getInterval() == null) {
            internalError("window1 has null interval");
        }
        // Reads must arrive in reference order. Anything before the earliest window still in
        // memory cannot be placed, because earlier windows are already written.
        if (positionIsBeforeInterval(sequenceName, startPos, mCacheWindow1.getInterval())) {
            throw new RuntimeException("RCCache: Read coordinate " + sequenceName + ":" + startPos + 
                    " precedes earliest allowed read coordinate " + 
                mCacheWindow1.getInterval().getSequenceName() + ":" + mCacheWindow1.getInterval().getStart() + 
                " - input bam files are out of order?");
        }
        
        // Rotate the cache windows until one of them contains startPos
        while (true) {
            // At the top of each pass window2 is emptied by rotation, which writes window1.
            // Windows skipped on the way to startPos are still written as empty rows, so the file
            // keeps exactly one row per position of the interval list.
            if (mCacheWindow2.getInterval() != null) {
                rotateWindows();
            }
            GenomeInterval nextInterval = getNextWindowInterval(mCacheWindow1.getInterval());
            // A position in a gap between intervals, or past the last one, is rejected rather than
            // skipped.
            if (nextInterval == null || positionIsBeforeInterval(sequenceName, startPos, nextInterval)) {
                // We are past the end of the interval list or in an interval gap
                throw new RuntimeException("RCCache: Attempt to add read coordinate outside of interval list: " + 
                    sequenceName + ":" + startPos);
            }
                
            // Two windows are paired only within one sequence. A window on a new sequence always
            // goes into window1 after both current windows are written, leaving window2 empty.
            if (nextInterval.getSequenceName().equals(mCacheWindow1.getInterval().getSequenceName())) {
                mCacheWindow2.setInterval(nextInterval);
                if (mCacheWindow2.containsPosition(sequenceName, startPos)) {
                    return mCacheWindow2;
                } else {
                    continue;
                }
            } else {
                rotateWindows();
                mCacheWindow1.setInterval(nextInterval);
                if (mCacheWindow1.containsPosition(sequenceName, startPos)) {
                    return mCacheWindow1;
                } else {
                    continue;
                }
            }
        }    
    }

    // Rotate the cache windows until all of the rows in the current interval have been emitted
    private void flushCacheWindows() {
        // Asking for the last position of the last interval advances through every remaining
        // window and writes empty rows for them. This also covers the case where no read was ever
        // added.
        GenomeInterval lastInterval = mIntervalList.get(mIntervalList.size() - 1);
        getCacheWindow(lastInterval.getSequenceName(), lastInterval.getEnd());
        // Windows are written until window1 is empty. That takes one rotation if window2 was empty
        // and two if both held an interval.
        while (mCacheWindow1.getInterval() != null) {
            rotateWindows();
        }
    }

    // Rotates the cache windows by:
    //  - flushing the current window 1
    //  - clearing window1 and swapping it with window2
    private void rotateWindows() {
        writeCacheWindow(mCacheWindow1);
        mCacheWindow1.setInterval(null);
        CacheWindow temp = mCacheWindow1;
        mCacheWindow1 = mCacheWindow2;
        mCacheWindow2 = temp;
    }

    // Gets the next interval to use for a cache window.  
    // If lastWindowInterval is null, then returns the first cache window from the interval list.
    // If lastWindowInterval is not null, then returns the next window according to the same
    //  advancement logic used by the iterator in mIntervalIterator, or null if there are no more intervals.
    private GenomeInterval getNextWindowInterval(GenomeInterval lastWindowInterval) {
        if (lastWindowInterval == null) {
            if (mIntervalIterator != null || mCurrentInterval != null) {
                internalError("window iteration is already in progress");
            }
            mIntervalIterator = mIntervalList.iterator();
            mCurrentInterval = mIntervalIterator.next();
            String seqName = mCurrentInterval.getSequenceName();
            int start = mCurrentInterval.getStart();
            int end = mCurrentInterval.getEnd();
            // Windows are at most mCacheWindowSize positions, counted from the interval start.
            // With size 1000, chr1:1-2500 yields 1-1000, 1001-2000 and 2001-2500. Because no
            // window is longer than the row array, rowIndex always fits.
            end = StrictMath.min(end, start + mCacheWindowSize - 1);
            return new GenomeInterval(seqName, start, end);
        } else if (!mCurrentInterval.contains(lastWindowInterval)) {
            internalError("last window interval not contained in current interval");
        } else {
            // Reaching the end of the current interval moves on to the next interval.
            if (lastWindowInterval.getEnd() == mCurrentInterval.getEnd()) {
                // Advance to next interval, return first window
                if (!mIntervalIterator.hasNext()) {
                    // All windows returned
                    mCurrentInterval = null;
                    mIntervalIterator = null;
                    return null;
                } 
                mCurrentInterval = mIntervalIterator.next();
                String seqName = mCurrentInterval.getSequenceName();
                int start = mCurrentInterval.getStart();
                int end = mCurrentInterval.getEnd();
                end = StrictMath.min(end, start + mCacheWindowSize - 1);
                return new GenomeInterval(seqName, start, end);
            } else {
                // Return the next window from the current interval
                String seqName = mCurrentInterval.getSequenceName();
                int start = lastWindowInterval.getEnd() + 1;
                int end = mCurrentInterval.getEnd();
                end = StrictMath.min(end, start + mCacheWindowSize - 1);
                return new GenomeInterval(seqName, start, end);
            }
        }
        
        // statement is never reached
        return null;
    }
    
    // Returns true if the specified coordinate is positioned before the given interval
    private boolean positionIsBeforeInterval(String sequenceName, int startPos, GenomeInterval interval) {
        if (sequenceName.equals(interval.getSequenceName())) {
            return startPos < interval.getStart();
        } 
        
        return mReferenceFile.compare(sequenceName, interval.getSequenceName()) < 0;
    }

    // write contents of cache window to the output file.  does not flush after writing.
    // cacheWindow.getInterval() must return the corresponding interval
    private void writeCacheWindow(CacheWindow cacheWindow) {
        // Rows are written for the whole interval length, including positions that never received
        // a read.
        if (cacheWindow.getInterval() == null) {
            internalError("attempt to write uninitialized cache window");
        }
        int intervalLength = cacheWindow.getInterval().getLength();
        for (int rowIndex = 0; rowIndex < intervalLength; rowIndex++) {
            List<ReadCountCacheItem> rowReadCounts  = cacheWindow.getWindowData()[rowIndex];
            byte[] dataBuffer = encodeReadCounts(rowReadCounts);
            writeBytes(dataBuffer, 0, dataBuffer.length);
        }
    }
    
    private void writeBytes(byte[] array, int start, int length) {
        try {
            mCompressedStream.write(array, start, length);
       } catch (IOException exc) {
            rethrow(exc);
       }
    }
    
    private void internalError(String msg) {
        throw new RuntimeException("RCCache internal error: " + msg);
    }
    
    private void rethrow(IOException exc) {
        throw new RuntimeException("RCCache: error accessing file " + mOutputFile + ": " + 
            exc.getMessage(), exc);
    }
    
    // Emits a multi-byte encoding of the column index into the array specified by
    //  byteArray[offset, offset+byteLength-1]
    // Assumes that enough space has been allocated in byteArray to accommodate the column index
    void encodeColumnIndex(int columnIndex, byte[] byteArray, int offset, int byteLength) {
        // Writes the low byteLength bytes big-endian and drops higher bits. For example, 300 in 2
        // bytes becomes 0x01 0x2C.
        offset = offset + byteLength - 1;
        while (byteLength > 0) {
            byteArray[offset--] = (byte) (columnIndex & 0xFF);
            columnIndex = columnIndex >> 8;
            --byteLength;
        }
    }

    // Returns the number of bytes required to encode the integer value
    public static int getNumberSize(int value) {
        if (value < 0) {
            throw new IllegalArgumentException("Invalid value: " + value);
        }
        
        // Zero still needs one byte. For example, 255 needs 1, 256 needs 2 and 65536 needs 3.
        int size = 1;
        value >>>= 8;
        while (value > 0) {
            size += 1;
            value >>>= 8;
        }
        return size;
    }
    
    // Write one readCount record from the supplied list of ReadCounts
    public byte[] encodeReadCounts(List<ReadCountCacheItem> readCounts) {
        // data encoding: readLength, readGroupIndex, mappingQuality, ..., end-of-row marker (=0)
        int itemCount = (readCounts == null ? 0 : readCounts.size());
        // Each item takes one read-length byte, the read group index bytes and one mapping-quality
        // byte, plus one end-of-row byte. With a 1-byte index and two items that is 1 + 3*2 = 7
        // bytes.
        int dataSize = 1 + (mReadGroupCountSize + 2) * itemCount;
        byte[] data = new byte[dataSize];
        int dataIndex = 0;
        // A null or empty list both encode as a single zero byte, meaning a position with no
        // reads.
        if (readCounts != null) {
            for (ReadCountCacheItem cacheItem : readCounts) {
                data[dataIndex++] = encodeReadLength(cacheItem.getReadLength());
                encodeColumnIndex(cacheItem.getReadGroupIndex(), data, dataIndex, mReadGroupCountSize);
                dataIndex += mReadGroupCountSize;
                data[dataIndex++] = encodeMappingQuality(cacheItem.getMappingQuality());
            }
        }
        data[dataIndex] = (byte)0;
        return data;
    }

    private byte encodeReadLength(int readLength) {
        int encodedReadLength = readLength - mReadLengthAdjustment;
        // The encoded length is clamped to 1..255, so it is never 0 and cannot be mistaken for the
        // end-of-row marker. With an adjustment of 35, 20 bp gives 1, 100 bp gives 65 and 300 bp
        // gives 255.
        if (encodedReadLength <= 0) {
            encodedReadLength = 1;
        } else if (encodedReadLength > 255) {
            encodedReadLength = 255;
        }
        return (byte)(encodedReadLength & 0xFF);
    }
        
    private byte encodeMappingQuality(int mappingQuality) {
        // Only the low 8 bits are kept, and SAM mapping quality already lies in 0..255.
        return  (byte)(mappingQuality & 0xFF);
    }

    // Holds collection of ReadCountCacheItems for each column position for each row:
    // mWindowData contains the data window for matching genome coordinates
    private class CacheWindow {
        private int mWindowSize = 0;
        private GenomeInterval mGenomeInterval = null;
        private String mSequenceName = null;
        private int mStartPosition = 0;
        private int mEndPosition = 0;
        private List<ReadCountCacheItem>[] mWindowData = null;  
        
        CacheWindow(int windowSize) {
            mWindowSize = windowSize;
            // Java cannot create a generic array directly, so a raw array is cast.
            mWindowData = Unchecked.cast(new List[mWindowSize]);
        }
        
        GenomeInterval getInterval() {
            return mGenomeInterval;
        }
        
        // Sets the interval for this window, clearing any existing window data
        void setInterval(GenomeInterval interval) {
            // Rows are cleared only if an interval was set, since rows are filled only while one
            // is set.
            if (mGenomeInterval != null) {
                Arrays.fill(mWindowData, null);
            }
            mGenomeInterval = interval;
            if (interval != null) {
                mSequenceName = interval.getSequenceName();
                mStartPosition = interval.getStart();
                mEndPosition = interval.getEnd();
            } else {
                mSequenceName = null;
                mStartPosition = 0;
                mEndPosition = 0;
            }
        }
        
        public List<ReadCountCacheItem>[] getWindowData() {
            return mWindowData;
        }
        
        boolean containsPosition(String sequenceName, int position) {
            return sequenceName.equals(mSequenceName) && 
                    position >= mStartPosition && position <= mEndPosition;
        }

        void addReadCountInternal(int readGroupIndex, int position, int readLength, int mappingQuality) {
            // The caller must have checked containsPosition. For example, window start 1001 and
            // position 1005 give row 4.
            int rowIndex = position - mStartPosition;
            List<ReadCountCacheItem> readCounts  = mWindowData[rowIndex];
            if (readCounts == null) {
                readCounts = new ArrayList<>();
                mWindowData[rowIndex] = readCounts;
            }

            ReadCountCacheItem cacheItem = new ReadCountCacheItem(readGroupIndex, readLength, mappingQuality);
            readCounts.add(cacheItem);
        }
    }
}
