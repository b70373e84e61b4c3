/*
 * Shows the bytes from offset to offset + length of another seekable stream as a stream of its own
 * that starts at position 0. Seeks are shifted by the offset, and reads are capped so the
 * section's end reads as end of stream. The position is tracked here rather than asked of the
 * wrapped stream. It stays correct because the constructor seeks to the offset and every read and
 * seek goes through this class.
 */
package org.tornenex.sv.util.io;

import htsjdk.samtools.seekablestream.SeekableStream;

import java.io.IOException;

/**
 * A seekable view of the section of another seekable stream that starts at an offset and has a given length.
 */
public class VirtualFileStream extends SeekableStream {

    private final SeekableStream mStream;
    private final long mOffset;
    private final long mLength;
    /**
     * Position inside the section, counted from offset.
     */
    private long mPosition = 0;

    public VirtualFileStream(SeekableStream stream, long offset, long length) throws IOException {
        mStream = stream;
        mOffset = offset;
        mLength = length;
        // Puts the wrapped stream at the section start, so the first read works without calling
        // seek.
        mStream.seek(offset);
    }

    @Override
    public long length() {
        return mLength;
    }

    @Override
    public long position() {
        return mPosition;
    }

    @Override
    public void seek(long position) throws IOException {
        // For example, with offset 100, seek(20) moves the wrapped stream to byte 120.
        mStream.seek(mOffset + position);
        mPosition = position;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        long remaining = mLength - mPosition;
        if (remaining <= 0) {
            return -1;
        }
        // The cap stops reads at the section end. With length 50, position 45 and a request for
        // 10, only 5 bytes are asked for. The cast is safe because the minimum is at most the int
        // length.
        int count = mStream.read(buffer, offset, (int) StrictMath.min(length, remaining));
        // Only positive counts advance the position, so a -1 from the wrapped stream leaves it
        // unchanged.
        if (count > 0) {
            mPosition += count;
        }
        return count;
    }

    @Override
    public int read() throws IOException {
        byte[] buffer = new byte[1];
        // The mask returns the byte as 0 to 255, so a byte such as 0xFF is not mistaken for -1,
        // the end-of-stream value.
        return (read(buffer, 0, 1) == 1) ? (buffer[0] & 0xFF) : -1;
    }

    @Override
    public boolean eof() {
        return mPosition >= mLength;
    }

    @Override
    public String getSource() {
        return mStream.getSource();
    }

    @Override
    public void close() throws IOException {
        // Closing the view also closes the wrapped stream.
        mStream.close();
    }
}
