package org.tornenex.sv.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers.
 */
public class IOUtils {

    private IOUtils() {
    }

    /**
     * Copies the rest of the input stream to the output stream.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        input.transferTo(output);
    }

    /**
     * Reads into the buffer until it is full or the stream ends.
     *
     * @return the number of bytes read
     */
    public static int readFully(InputStream input, byte[] buffer) throws IOException {
        return readFully(input, buffer, 0, buffer.length);
    }

    /**
     * Reads up to length bytes into the buffer at offset, stopping early only at the end of the stream.
     *
     * @return the number of bytes read
     */
    public static int readFully(InputStream input, byte[] buffer, int offset, int length) throws IOException {
        return input.readNBytes(buffer, offset, length);
    }
}
