package org.tornenex.sv.util.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes writes through to the wrapped stream but ignores flush(), so that flushing a wrapper
 * (e.g. a DataOutputStream) does not end a compressed block of the wrapped stream.
 */
public class FlushInhibitorOutputStream extends FilterOutputStream {

    public FlushInhibitorOutputStream(OutputStream stream) {
        super(stream);
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        out.write(buffer, offset, length);
    }

    @Override
    public void flush() {
    }
}
