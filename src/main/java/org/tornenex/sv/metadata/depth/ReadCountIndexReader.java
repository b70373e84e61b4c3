/*
 * Loads the index written by ReadCountIndexWriter and uses it to find positions in a read count
 * file. open checks the magic, version, data file length, hash and interval count against an
 * already open ReadCountFileReader. It then reads each interval's pointer array and groups
 * interval indexes by sequence name. getIndexEntry finds the interval holding a position and
 * returns the nearest indexed pointer at or before it, together with how many rows to skip from
 * there.
 */
package org.tornenex.sv.metadata.depth;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.io.FileLocation;

/**
 * Reads the index of a read count file (see ReadCountIndexWriter) and finds where a position's row starts.
 */
class ReadCountIndexReader extends ReadCountFileConstants {

    private List<GenomeInterval> mIntervalList = null;
    /**
     * Sequence name mapped to the indexes of its intervals in file order; getIndexEntry scans only
     * these.
     */
    private Map<String,List<Integer>> mSequenceIntervalMap = new HashMap<String,List<Integer>>();
    /**
     * mFilePointers[i][k] is the file pointer of the row at interval i's start plus k times
     * mIndexIntervalSize.
     */
    private long[][] mFilePointers = null;
    private int mIndexIntervalSize = 0;

    /**
     * Instances are made only through open.
     */
    private ReadCountIndexReader() {
    }

    /**
     * Reads the index file of a read count file; fails if it does not belong to that file.
     */
    static ReadCountIndexReader open(ReadCountFileReader fileReader, FileLocation indexFile) {
        ReadCountIndexReader reader = new ReadCountIndexReader();
        try (DataInputStream stream = new DataInputStream(indexFile.newInputStream())) {
            byte[] magic = new byte[RCINDEX_MAGIC.length];
            stream.readFully(magic);
            // The version must equal the writer's INDEX_VERSION exactly; any other value is
            // rejected like a bad magic.
            if (!Arrays.equals(magic, RCINDEX_MAGIC) || stream.readInt() != ReadCountIndexWriter.INDEX_VERSION) {
                throw new RuntimeException("RCCache: invalid index file " + indexFile);
            }
            long fileLength = stream.readLong();
            byte[] fileHash = new byte[16];
            stream.readFully(fileHash);
            reader.mIndexIntervalSize = stream.readInt();
            int intervalCount = stream.readInt();
            reader.mIntervalList = fileReader.getIntervalList();
            // The length and 16-byte hash bind the index to one data file, so an index left over
            // from a differently written file fails here.
            if (fileLength != fileReader.getFileLength() || !Arrays.equals(fileHash, fileReader.getFileHash())
                    || intervalCount != reader.mIntervalList.size()) {
                throw new RuntimeException("RCCache: index file " + indexFile + " does not match its read count file");
            }
            reader.mFilePointers = new long[intervalCount][];
            for (int i = 0; i < intervalCount; i++) {
                // Each interval stores its own pointer count, which the writer computes as the
                // ceiling of interval length divided by index interval size.
                long[] pointers = new long[stream.readInt()];
                for (int j = 0; j < pointers.length; j++) {
                    pointers[j] = stream.readLong();
                }
                reader.mFilePointers[i] = pointers;
                String seqName = reader.mIntervalList.get(i).getSequenceName();
                reader.mSequenceIntervalMap.computeIfAbsent(seqName, key -> new ArrayList<Integer>()).add(i);
            }
        } catch (IOException | java.io.UncheckedIOException exc) {
            throw new RuntimeException("RCCache: error reading index file " + indexFile + ": " + exc.getMessage(), exc);
        }
        return reader;
    }

    /**
     * @return the entry for the row of a position, or null if no interval of the file holds the position
     */
    IndexEntry getIndexEntry(String seqName, int position) {
        List<Integer> intervalIndexes = mSequenceIntervalMap.get(seqName);
        if (intervalIndexes == null) {
            return null;
        }
        // The first interval of the sequence that contains the position wins. With size 1000,
        // interval start 5001 and position 7350, the offset is 2350, giving pointer index 2 (the
        // row of 7001) and 350 rows to skip.
        for (int i : intervalIndexes) {
            GenomeInterval interval = mIntervalList.get(i);
            if (position >= interval.getStart() && position <= interval.getEnd()) {
                int offset = position - interval.getStart();
                return new IndexEntry(mFilePointers[i][offset / mIndexIntervalSize], offset % mIndexIntervalSize);
            }
        }
        return null;
    }

    /**
     * The stream was already closed in open, so only the pointer table is released.
     */
    void close() {
        mFilePointers = null;
    }

    /**
     * The file pointer of an indexed row and the number of rows from it to the requested position.
     */
    static class IndexEntry {
        private final long mFilePointer;
        private final int mPositionOffset;

        IndexEntry(long filePointer, int positionOffset) {
            mFilePointer = filePointer;
            mPositionOffset = positionOffset;
        }

        long getFilePointer() {
            return mFilePointer;
        }

        int getPositionOffset() {
            return mPositionOffset;
        }
    }
}
