package org.tornenex.sv.util.io;

import htsjdk.samtools.seekablestream.SeekableStream;
import htsjdk.samtools.util.BlockCompressedInputStream;

import java.io.IOException;

/**
 * A block-compressed (BGZF) input stream over the part of a file that begins at an offset;
 * file pointers are virtual pointers relative to that offset.
 */
public class VirtualBlockCompressedInputStream extends BlockCompressedInputStream {

    public VirtualBlockCompressedInputStream(SeekableStream stream, long offset) throws IOException {
        super(new VirtualFileStream(stream, offset, stream.length() - offset));
    }
}
