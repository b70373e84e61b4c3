/*
 * Holds the five columns of one .fai line as FastaIndex parses them: name, sequence length, byte
 * offset of the first base, bases per line and bytes per line. It never changes after
 * construction.
 */
package org.tornenex.sv.util.fasta;

/**
 * One line of a samtools fasta index (.fai): where a sequence stands in the fasta file.
 */
public class FastaIndexEntry {

    private final String mSequenceName;
    private final long mSequenceLength;
    private final long mFileOffset;
    private final int mBasesPerLine;
    /**
     * Exceeds bases per line by the length of the line terminator, e.g. 60 bases ending in "\n"
     * give 61.
     */
    private final int mBytesPerLine;

    public FastaIndexEntry(String sequenceName, long sequenceLength, long fileOffset, int basesPerLine, int bytesPerLine) {
        mSequenceName = sequenceName;
        mSequenceLength = sequenceLength;
        mFileOffset = fileOffset;
        mBasesPerLine = basesPerLine;
        mBytesPerLine = bytesPerLine;
    }

    public String getSequenceName() {
        return mSequenceName;
    }

    public long getSequenceLength() {
        return mSequenceLength;
    }

    public long getFileOffset() {
        return mFileOffset;
    }

    public int getBasesPerLine() {
        return mBasesPerLine;
    }

    public int getBytesPerLine() {
        return mBytesPerLine;
    }
}
