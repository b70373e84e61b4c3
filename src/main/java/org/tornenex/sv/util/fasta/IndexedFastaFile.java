package org.tornenex.sv.util.fasta;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.AbstractList;
import java.util.Comparator;
import java.util.List;

import org.tornenex.sv.commandline.ArgumentException;
import org.tornenex.sv.util.GenomeInterval;

/**
 * Represents a large fasta reference sequence file together with a companion index file.
 *
 */
public class IndexedFastaFile implements Comparator<String> {

    private static final int READ_BUFFER_SIZE = 4096;
    /**
     * Number of bases held by the in-memory window; requests longer than half of this bypass the
     * cache and are read directly.
     */
    private static final int DEFAULT_CACHE_SIZE = 1000000;

    private File mFile = null;
    private File mIndexFile = null;
    private FastaIndex mFileIndex = null;
    private SequenceNameList mSequenceNames = null;
    private FileInputStream mFileStream = null;
    /**
     * The channel is obtained from mFileStream, so positioning the channel also moves where the
     * stream's next read starts; readSequence relies on this.
     */
    private FileChannel mFileChannel = null;

    private int mCacheSize = 0;
    /**
     * When non-null, holds bases mCachedStart..mCachedEnd (1-based, inclusive) of
     * mCachedSequenceName; null until the first cached read.
     */
    private String mCachedSequence = null;
    private String mCachedSequenceName = null;
    private int mCachedStart = 0;
    private int mCachedEnd = 0;
    /**
     * Window hits, window reloads, and requests too long to cache; read only by
     * formatCacheStatistics.
     */
    private long mCacheHits = 0;
    private long mCacheMisses = 0;
    private long mCacheMissesLong = 0;

    public static IndexedFastaFile open(File fastaFile) {
        return open(fastaFile, null, DEFAULT_CACHE_SIZE);
    }

    public static IndexedFastaFile open(File fastaFile, int cacheSize) {
        return open(fastaFile, null, cacheSize);
    }

    public static IndexedFastaFile open(File fastaFile, File indexFile) {
        return open(fastaFile, indexFile, DEFAULT_CACHE_SIZE);
    }

    public static IndexedFastaFile open(File fastaFile, File indexFile, int cacheSize) {
        IndexedFastaFile result = new IndexedFastaFile(fastaFile, indexFile, cacheSize);
        // The constructors never touch the file system; only open() fails early when the fasta or
        // its index is missing.
        result.checkExists();
        result.checkIndexed();
        return result;
    }

    public IndexedFastaFile(File fastaFile) {
        this(fastaFile, null, DEFAULT_CACHE_SIZE);
    }

    public IndexedFastaFile(File fastaFile, int cacheSize) {
        this(fastaFile, null, cacheSize);
    }

    public IndexedFastaFile(File fastaFile, File indexFile) {
        this(fastaFile, indexFile, DEFAULT_CACHE_SIZE);
    }

    public IndexedFastaFile(File fastaFile, File indexFile, int cacheSize) {
        if (cacheSize <= 0) {
            throw new IllegalArgumentException("Invalid cache size: " + cacheSize);
        }
        mFile = fastaFile;
        mSequenceNames = new SequenceNameList();
        // The default index path is the fasta path with .fai appended, e.g. ref.fa gives
        // ref.fa.fai.
        mIndexFile = (indexFile == null ? new File(fastaFile + ".fai") : indexFile);
        mCacheSize = cacheSize;
    }

    public void close() {
        // Dropping the cache forces the next request to reread; readSequence reopens the stream
        // lazily, so the instance stays usable after close().
        mCachedSequence = null;
        mCachedSequenceName = null;
        mCachedStart = 0;
        mCachedEnd = 0;
        try {
            if (mFileChannel != null) {
                mFileChannel.close();
                mFileChannel = null;
            }
            if (mFileStream != null) {
                mFileStream.close();
                mFileStream = null;
            }
        } catch (IOException exc) {
            throw new RuntimeException(exc.getMessage(), exc);
        }
    }

    public File getFastaFile() {
        return mFile;
    }

    public File getIndexFile() {
        return mIndexFile;
    }

    /**
     * Returns the index block corresponding to the fasta file, creating it if necessary.
     *
     * @return our fasta file's index block
     */
    public FastaIndex getFastaIndex() {
        // The index is parsed once, on first use, and kept for the life of this object.
        if (mFileIndex == null) {
            checkIndexed();
            mFileIndex = new FastaIndex(mIndexFile);
        }
        return mFileIndex;
    }

    public List<String> getSequenceNames() {
        // Live view backed by the index; the first access loads the index file.
        return mSequenceNames;
    }

    public String getSequence(String name) {
        return getSequence(name, 0, 0);
    }

    public String getSequence(GenomeInterval interval) {
        return getSequence(interval.getSequenceName(), interval.getStart(), interval.getEnd());
    }

    /**
     * Returns the specified sequence chunk.
     *
     * @param sequenceName the name of the sequence (e.g. chromosome)
     * @param start        starting position (1 = first base; 0 = first base)
     * @param end          ending position (inclusive; note this is 1-based inclusive, not 0-based exclusive; 0 = end of sequence)
     * @return the specified nucleotide subsequence
     */
    public String getSequence(String sequenceName, int start, int end) {

        // Common alternative to 0 (no coordinate)
        if (start == 0) {
            start = 1;
        }

        // Get end (if necessary)
        if (end == 0) {
            // An unknown sequence has length 0, so it yields null rather than an exception.
            end = getSequenceLengthInt(sequenceName);
            if (end == 0) {
                return null;
            }
        }

        // Check input coordinates
        if (start < 0 || end < 0 || end < start - 1) {
            // end == start - 1 passes and denotes an empty interval, e.g. 10..9 gives an empty
            // string.
            return null;
        }

        if (mCacheSize == 0) {
            // No cacheing: just read directly from the file
            return readSequence(sequenceName, start, end);
        } else if (mCachedSequence != null &&
                mCachedSequenceName.equals(sequenceName) &&
                mCachedStart <= start &&
                end <= mCachedEnd) {
            // Return substring from the in-memory cache
            mCacheHits++;
            // Offsets are relative to the window: with mCachedStart 1001, bases 1001..1010 map to
            // substring(0, 10).
            return mCachedSequence.substring(start - mCachedStart, end - mCachedStart + 1);
        } else {
            // Sequence chunk not found in the in-memory cache: read from the file
            int length = end - start + 1;
            // An empty interval also lands here and is answered by readSequence as an empty
            // string.
            if (length <= 0 || length > mCacheSize / 2) {
                // Requested interval too big for cache; read directly from the file
                mCacheMissesLong++;
                return readSequence(sequenceName, start, end);
            }

            int sequenceLength = getSequenceLengthInt(sequenceName);
            if (sequenceLength == 0) {
                return null;
            }
            // Out-of-range requests return null here, while the direct path above gets an
            // IllegalArgumentException from readSequence.
            if (start > sequenceLength || end > sequenceLength) {
                return null;
            }

            // Read sequence and cache it in memory
            int windowStart = StrictMath.max(1, start - (mCacheSize - length) / 2);
            // The window is centred on the request and clipped to the sequence, e.g. cache
            // 1000000, request 2000000..2000099: start 2000000 - 499950 = 1500050, end 2500049.
            // Because length is at most half the cache, the request still falls inside the window
            // after clipping at either end.
            int windowEnd = StrictMath.min(sequenceLength, windowStart + mCacheSize - 1);
            String sequence = readSequence(sequenceName, windowStart, windowEnd);
            if (sequence == null) {
                return null;
            }
            // The cache fields change only after a successful read, so a null result leaves the
            // previous window in place.
            mCachedSequence = sequence;
            mCachedSequenceName = sequenceName;
            mCachedStart = windowStart;
            mCachedEnd = windowEnd;
            mCacheMisses++;

            // Substring to get the originally requested subsequence
            return mCachedSequence.substring(start - mCachedStart, end - mCachedStart + 1);
        }
    }

    /**
     * Reads 1-based inclusive bases start..end straight from the file; start <= 0 means the first
     * base and end <= 0 the end of the sequence. Returns null for an unknown name and throws for
     * coordinates outside the sequence.
     */
    private String readSequence(String name, int start, int end) {

        FastaIndexEntry indexEntry = getFastaIndex().getEntry(name);
        if (indexEntry == null) {
            return null;
        }

        // Translate coordinates (e.g. 1 = first base => 0 file offset)
        int startIndex = (start <= 0 ? 0 : start - 1);
        // E.g. start 1, end 10 gives startIndex 0 and fetchLength 10.
        long fetchLength = (end <= 0 ? indexEntry.getSequenceLength() : end - startIndex);

        // Validate indices
        if (fetchLength < 0 || startIndex + fetchLength > indexEntry.getSequenceLength()) {
            throw new IllegalArgumentException("Invalid coordinates: " + name + ":" + start + "-" + end);
        }
        if (fetchLength > Integer.MAX_VALUE) {
            throw new RuntimeException("Sequence length too large: " + fetchLength);
        }
        if (fetchLength == 0) {
            return "";
        }

        try {
            if (mFileStream == null) {
                try {
                    // Opened on the first read and kept open until close().
                    mFileStream = new FileInputStream(mFile);
                    mFileChannel = mFileStream.getChannel();
                } catch (IOException exc) {
                    throw new RuntimeException(exc.getMessage(), exc);
                }
            }

            int basesPerLine = indexEntry.getBasesPerLine();
            int bytesPerLine = indexEntry.getBytesPerLine();
            long fileOffset = indexEntry.getFileOffset();
            // Each line holds basesPerLine bases in bytesPerLine bytes, terminator included; e.g.
            // 60 bases in 61 bytes, startIndex 125: 2 full lines = 122 bytes, plus 5, so 127 bytes
            // past the sequence start.
            fileOffset += startIndex / basesPerLine * bytesPerLine + startIndex % basesPerLine;

            // This also moves mFileStream, since the channel came from it.
            mFileChannel.position(fileOffset);

            int seqIndex = 0;
            int seqLength = (int) fetchLength;
            byte[] seqBuffer = new byte[seqLength];
            byte[] ioBuffer = new byte[READ_BUFFER_SIZE];
            while (seqIndex < seqLength) {
                int bytesRead = mFileStream.read(ioBuffer);
                if (bytesRead <= 0) {
                    throw new RuntimeException("End of file while reading fasta file: " + mFile);
                }

                // Line terminators and other whitespace are skipped, so more bytes than bases may
                // be read; surplus bytes in the last buffer are ignored.
                for (int i = 0; i < bytesRead && seqIndex < seqLength; i++) {
                    byte ch = ioBuffer[i];
                    if (!isWhitespace(ch)) {
                        seqBuffer[seqIndex++] = ch;
                    }
                }
            }

            return new String(seqBuffer, 0, seqLength, "UTF-8");

        } catch (IOException exc) {
            throw new RuntimeException(exc.getMessage(), exc);
        }
    }

    /**
     * Returns the length of the specified sequence.
     *
     * @param sequenceName the sequence name of interest
     * @return the length of the sequence or 0 if the sequence name is not recognized
     */
    public long getSequenceLength(String sequenceName) {
        FastaIndexEntry indexEntry = getFastaIndex().getEntry(sequenceName);
        if (indexEntry == null) {
            return 0L;
        }
        return indexEntry.getSequenceLength();
    }

    /**
     * Returns the length of the specified sequence.
     *
     * @param sequenceName the sequence name of interest
     * @return the length of the sequence or 0 if the sequence name is not recognized
     * @throws RuntimeException if the sequence length is larger than Integer.MAX_VALUE
     */
    public int getSequenceLengthInt(String sequenceName) {
        long sequenceLength = getSequenceLength(sequenceName);
        // Coordinates here are ints, so longer sequences cannot be addressed.
        if (sequenceLength > Integer.MAX_VALUE) {
            throw new RuntimeException("Sequence length too large: " + sequenceLength);
        }
        return (int) sequenceLength;
    }

    /**
     * Resolves an interval that has starting and ending coordinates omitted.
     *
     * @param interval an interval
     * @return interval with starting and ending coordinates resolved, if necessary
     */
    public GenomeInterval getDefiniteInterval(GenomeInterval interval) {
        String seqName = interval.getSequenceName();
        int seqLength = getSequenceLengthInt(seqName);
        // Length 0 means the name is not in the index.
        if (seqLength <= 0) {
            throw new ArgumentException("Unrecognized sequence name: " + seqName);
        }
        int start = interval.getStart();
        int end = interval.getEnd();
        // Alternate representations of omitted coordinates
        if (start == 0) {
            start = 1;
        }
        if (end == 0) {
            end = seqLength;
        }
        if (start < 0 || start > seqLength) {
            throw new ArgumentException("Invalid interval start coordinate: " + interval);
        }
        // As in getSequence, end == start - 1 is accepted as an empty interval.
        if (end < 0 || end > seqLength || end < start - 1) {
            throw new ArgumentException("Invalid interval end coordinate: " + interval);
        }
        return new GenomeInterval(seqName, start, end);
    }

    /**
     * Compares sequence names according to their order in the fasta file.
     *
     * @param sequence1 first sequence name
     * @param sequence2 second sequence name
     * @return -1, 0, 1 if name1 is less than, equal to, greater than sequence2
     * @see #compareSequences( String, String )
     */
    @Override
    public int compare(String sequence1, String sequence2) {
        return compareSequences(sequence1, sequence2);
    }

    /**
     * Compares sequence names according to their order in the fasta file.
     *
     * @param sequence1 first sequence name
     * @param sequence2 second sequence name
     * @return -1, 0, 1 if name1 is less than, equal to, greater than sequence2
     * @see #compare( String, String )
     */
    public int compareSequences(String sequence1, String sequence2) {

        // Identical names return 0 before any lookup, so even a name absent from the index
        // compares equal to itself.
        if (sequence1.equals(sequence2)) {
            return 0;
        }

        FastaIndexEntry entry1 = getFastaIndex().getEntry(sequence1);
        FastaIndexEntry entry2 = getFastaIndex().getEntry(sequence2);
        if (entry1 == null) {
            throw new IllegalArgumentException("Unrecognized sequence: " + sequence1);
        }
        if (entry2 == null) {
            throw new IllegalArgumentException("Unrecognized sequence: " + sequence2);
        }

        // Order follows position in the fasta file, i.e. record order, not name order.
        long offset1 = entry1.getFileOffset();
        long offset2 = entry2.getFileOffset();
        if (offset1 < offset2) {
            return -1;
        } else if (offset1 > offset2) {
            return 1;
        } else return 0;
    }

    private boolean isWhitespace(byte b) {
        return Character.isWhitespace((char) b);
    }

    private void checkExists() {
        if (!mFile.exists()) {
            throw new RuntimeException("Fasta file does not exist: " + mFile);
        }
    }

    private void checkIndexed() {
        // A missing fasta is left for checkExists to report, so this fails only when the fasta
        // exists without its index.
        if (!mIndexFile.exists() && mFile.exists()) {
            throw new RuntimeException("Fasta file is not indexed: " + mFile);
        }
    }

    public String formatCacheStatistics() {
        long totalCalls = mCacheHits + mCacheMisses + mCacheMissesLong;
        return String.format("cache size: %d, hits: %d (%1.1f%%), misses: %d (%1.1f%%), long %d (%1.1f%%)",
                mCacheSize, mCacheHits, percent(mCacheHits, totalCalls),
                mCacheMisses, percent(mCacheMisses, totalCalls),
                mCacheMissesLong, percent(mCacheMissesLong, totalCalls));
    }

    private double percent(long n, long d) {
        return 100. * ((double) n / d);
    }

    /**
     * Read-only view; each call reflects the current index entries.
     */
    private class SequenceNameList extends AbstractList<String> {
        @Override
        public int size() {
            return getFastaIndex().getEntryList().size();
        }

        @Override
        public String get(int i) {
            return getFastaIndex().getEntryList().get(i).getSequenceName();
        }
    }
}
