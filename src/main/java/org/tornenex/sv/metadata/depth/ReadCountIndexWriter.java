/*
 * Builds the index file of a read count file through three calls in order. writeHeader opens the
 * output and writes the identifying header taken from a ReadCountFileReader. writeIndex walks
 * every position of every interval with the reader's data iterator and records the file pointer at
 * every mIndexIntervalSize-th position. close flushes and closes the stream. writeIndex depends on
 * writeHeader having created mStream, and every IOException becomes a RuntimeException naming the
 * index file.
 */
package org.tornenex.sv.metadata.depth;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.tornenex.sv.util.GenomeInterval;

/**
 * Writes the index (.idx) of a read count file: for each interval of the file, the file pointer
 * of every indexIntervalSize-th position, counted from the interval start.
 * Format: magic, version, data file length, data file hash, index interval size, interval count,
 * then per interval the number of pointers and the pointers.
 */
class ReadCountIndexWriter extends ReadCountFileConstants {

    /**
     * ReadCountIndexReader rejects an index whose stored version differs from this value.
     */
    static final int INDEX_VERSION = 1;

    private final File mIndexFile;
    /**
     * Must be set before writeHeader, since the header records it and writeIndex spaces its
     * pointers by it.
     */
    private int mIndexIntervalSize = 1000;
    private DataOutputStream mStream = null;

    ReadCountIndexWriter(File indexFile) {
        mIndexFile = indexFile;
    }

    void setIndexIntervalSize(int value) {
        // Zero would make the division and modulo in writeIndex fail, so only positive sizes are
        // accepted.
        if (value <= 0) {
            throw new IllegalArgumentException("Invalid index interval size: " + value);
        }
        mIndexIntervalSize = value;
    }

    void writeHeader(ReadCountFileReader reader) {
        try {
            mStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(mIndexFile)));
            mStream.write(RCINDEX_MAGIC);
            mStream.writeInt(INDEX_VERSION);
            mStream.writeLong(reader.getFileLength());
            mStream.write(reader.getFileHash());
            mStream.writeInt(mIndexIntervalSize);
            mStream.writeInt(reader.getIntervalList().size());
        } catch (IOException exc) {
            rethrow(exc);
        }
    }

    void writeIndex(ReadCountFileReader reader) {
        ReadCountFileReader.ReadCountDataIterator iterator = reader.getReadCountDataIterator();
        try {
            for (GenomeInterval interval : reader.getIntervalList()) {
                int start = interval.getStart();
                // This is the ceiling of length over size: for length 2500 and size 1000, (2500 +
                // 999) / 1000 = 3 pointers, at offsets 0, 1000 and 2000, matching the modulo test
                // below.
                mStream.writeInt((interval.getLength() + mIndexIntervalSize - 1) / mIndexIntervalSize);
                for (int pos = start; pos <= interval.getEnd(); pos++) {
                    iterator.nextPosition();
                    // The data must hold exactly one row per position, consecutive and in interval
                    // order; a gap or a reordering aborts the index.
                    if (iterator.getCurrentPosition() != pos) {
                        throw new RuntimeException("RCCache: read count file position " + iterator.getCurrentPosition() + " found where " + pos + " was expected");
                    }
                    if ((pos - start) % mIndexIntervalSize == 0) {
                        mStream.writeLong(iterator.getCurrentFilePointer());
                    }
                }
            }
        } catch (IOException exc) {
            rethrow(exc);
        } finally {
            // The iterator is closed even when writing fails, while mStream is left for close.
            iterator.close();
        }
    }

    void close() {
        try {
            // The null check makes a second close, or a close before writeHeader, do nothing.
            if (mStream != null) {
                mStream.close();
                mStream = null;
            }
        } catch (IOException exc) {
            rethrow(exc);
        }
    }

    private void rethrow(IOException exc) {
        throw new RuntimeException("RCCache: error writing index file " + mIndexFile + ": " + exc.getMessage(), exc);
    }
}
