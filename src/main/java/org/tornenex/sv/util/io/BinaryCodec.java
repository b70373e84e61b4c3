/*
 * Writes each value as a one-byte tag followed by its payload, recursing into list elements and
 * read-group parts. decode reads the tag and undoes encode step for step, so the two methods must
 * change together, and tag numbers must stay the same for data already written. The codec holds no
 * state.
 */
package org.tornenex.sv.util.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.tornenex.sv.metadata.ReadGroupPath;
import org.tornenex.sv.util.GenomeInterval;

/**
 * Encodes objects in a tagged binary form: null, strings, integers, lists, genome intervals and read group paths.
 */
public class BinaryCodec {

    /**
     * These numbers are written into the data; renumbering them breaks decoding of existing data.
     */
    private static final int TAG_NULL = 0;
    private static final int TAG_STRING = 1;
    private static final int TAG_INTEGER = 2;
    private static final int TAG_LIST = 3;
    private static final int TAG_INTERVAL = 4;
    private static final int TAG_READ_GROUP = 5;

    public void encode(Object value, DataOutputStream stream) throws IOException {
        if (value == null) {
            stream.writeByte(TAG_NULL);
        } else if (value instanceof String) {
            stream.writeByte(TAG_STRING);
            // writeUTF writes modified UTF-8 after a 2-byte length, so a string longer than 65535
            // encoded bytes fails with UTFDataFormatException.
            stream.writeUTF((String) value);
        } else if (value instanceof Integer) {
            stream.writeByte(TAG_INTEGER);
            // Only Integer is accepted; Long or Short values fall through to the error below.
            stream.writeInt((Integer) value);
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            stream.writeByte(TAG_LIST);
            // The element count comes first, so decode knows how many values to read and can size
            // its list.
            stream.writeInt(list.size());
            for (Object element : list) {
                encode(element, stream);
            }
        } else if (value instanceof GenomeInterval) {
            GenomeInterval interval = (GenomeInterval) value;
            stream.writeByte(TAG_INTERVAL);
            stream.writeUTF(interval.getSequenceName());
            stream.writeInt(interval.getStart());
            stream.writeInt(interval.getEnd());
        } else if (value instanceof ReadGroupPath) {
            ReadGroupPath path = (ReadGroupPath) value;
            stream.writeByte(TAG_READ_GROUP);
            // Each part is written as a tagged value, so a null id is stored as a TAG_NULL byte
            // and comes back as null.
            encode(path.getSampleId(), stream);
            encode(path.getLibraryId(), stream);
            encode(path.getReadGroupId(), stream);
        } else {
            throw new IllegalArgumentException("Cannot encode object of type " + value.getClass().getName());
        }
    }

    public Object decode(DataInputStream stream) throws IOException {
        // The tag is read as unsigned, 0-255; at end of stream DataInputStream throws
        // EOFException.
        int tag = stream.readUnsignedByte();
        switch (tag) {
        case TAG_NULL:
            return null;
        case TAG_STRING:
            return stream.readUTF();
        case TAG_INTEGER:
            return stream.readInt();
        case TAG_LIST:
            int size = stream.readInt();
            List<Object> list = new ArrayList<Object>(size);
            for (int i = 0; i < size; i++) {
                list.add(decode(stream));
            }
            return list;
        case TAG_INTERVAL:
            String seqName = stream.readUTF();
            // Locals fix the read order: the name, then the start, then the end, as encode wrote
            // them.
            int start = stream.readInt();
            return new GenomeInterval(seqName, start, stream.readInt());
        case TAG_READ_GROUP:
            // The casts expect each part to have been a string or null; any other tag gives a
            // ClassCastException.
            String sample = (String) decode(stream);
            String library = (String) decode(stream);
            return new ReadGroupPath(sample, library, (String) decode(stream));
        default:
            throw new IOException("Invalid binary data: unknown tag " + tag);
        }
    }
}
