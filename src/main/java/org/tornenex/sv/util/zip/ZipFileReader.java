/*
 * Reads a zip archive's end record and central directory once at open, builds a name-to-entry map
 * in directory order, then closes the file. Each later open of an entry opens the file again,
 * skips the entry's local header and returns a stream over the entry's data. That stream is
 * wrapped in a raw inflater when the entry is compressed. Since no file handle is kept between
 * calls, close does nothing and entries stay readable after it.
 */
package org.tornenex.sv.util.zip;

import htsjdk.samtools.seekablestream.SeekableFileStream;
import htsjdk.samtools.seekablestream.SeekableStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.tornenex.sv.util.io.VirtualFileStream;

/**
 * Reads the central directory of a zip file. Each entry can be opened as a stream,
 * also after the reader is closed; stored (uncompressed) entries also as seekable streams.
 */
public class ZipFileReader implements Iterable<ZipFileEntry>, AutoCloseable {

    private static final int EOCD_SIGNATURE = 0x06054b50;
    private static final int ZIP64_LOCATOR_SIGNATURE = 0x07064b50;
    private static final int CENTRAL_HEADER_SIGNATURE = 0x02014b50;
    private static final int CENTRAL_HEADER_SIZE = 46;
    private static final int LOCAL_HEADER_SIZE = 30;

    private final String mLocation;
    private final Map<String, ZipFileEntry> mEntries = new LinkedHashMap<String, ZipFileEntry>();

    private ZipFileReader(String location) {
        mLocation = location;
    }

    /**
     * Opens a zip file and reads its directory.
     */
    public static ZipFileReader open(String location) {
        ZipFileReader reader = new ZipFileReader(location);
        try (RandomAccessFile file = new RandomAccessFile(location, "r")) {
            reader.readDirectory(file);
        } catch (IOException exc) {
            throw new UncheckedIOException("Error reading zip file " + location + ": " + exc.getMessage(), exc);
        }
        return reader;
    }

    private void readDirectory(RandomAccessFile file) throws IOException {
        long length = file.length();
        // The end record is 22 bytes and may be followed by a comment of up to 65535 bytes, so the
        // last 65535 + 22 bytes must contain its start; a shorter file is read whole.
        int tailLength = (int) Math.min(length, 65535 + 22);
        byte[] tail = new byte[tailLength];
        file.seek(length - tailLength);
        file.readFully(tail);
        // Scans backward from the last place a 22-byte record can start, so the match nearest the
        // file end wins; with no archive comment the first check, at tailLength - 22, already
        // matches.
        int eocd = tailLength - 22;
        while (eocd >= 0 && ZipUtils.decodeInt(tail, eocd) != EOCD_SIGNATURE) {
            eocd--;
        }
        if (eocd < 0) {
            throw new IOException("not a zip file");
        }
        // Offsets 10 and 16 of the end record hold the total entry count and the directory start;
        // the mask reads the offset as unsigned 32-bit.
        long entryCount = ZipUtils.decodeShort(tail, eocd + 10);
        long directoryOffset = ZipUtils.decodeInt(tail, eocd + 16) & 0xFFFFFFFFL;
        // A ZIP64 locator sits 20 bytes before the end record, and its field at eocd - 12 points
        // to the ZIP64 end record, whose 64-bit count (offset 32) and directory offset (offset 48)
        // replace the narrower values.
        if (eocd >= 20 && ZipUtils.decodeInt(tail, eocd - 20) == ZIP64_LOCATOR_SIGNATURE) {
            byte[] record = new byte[56];
            file.seek(ZipUtils.decodeLong(tail, eocd - 12));
            file.readFully(record);
            entryCount = ZipUtils.decodeLong(record, 32);
            directoryOffset = ZipUtils.decodeLong(record, 48);
        }
        file.seek(directoryOffset);
        for (long i = 0; i < entryCount; i++) {
            byte[] header = new byte[CENTRAL_HEADER_SIZE];
            file.readFully(header);
            if (ZipUtils.decodeInt(header, 0) != CENTRAL_HEADER_SIGNATURE) {
                throw new IOException("bad central directory entry");
            }
            int nameLength = ZipUtils.decodeShort(header, 28);
            int extraLength = ZipUtils.decodeShort(header, 30);
            int commentLength = ZipUtils.decodeShort(header, 32);
            // The fixed header, name and extra field go into one buffer for the entry; the comment
            // is skipped because nothing keeps it.
            byte[] data = new byte[CENTRAL_HEADER_SIZE + nameLength + extraLength];
            System.arraycopy(header, 0, data, 0, CENTRAL_HEADER_SIZE);
            file.readFully(data, CENTRAL_HEADER_SIZE, nameLength + extraLength);
            file.skipBytes(commentLength);
            String name = new String(data, CENTRAL_HEADER_SIZE, nameLength, StandardCharsets.UTF_8);
            ZipFileEntry entry = new ZipFileEntry(name, data);
            entry.setZipFile(this);
            // With a duplicate name the later entry replaces the earlier one but keeps the first
            // one's place in the order.
            mEntries.put(name, entry);
        }
    }

    public String getLocation() {
        return mLocation;
    }

    public ZipFileEntry getEntry(String name) {
        return mEntries.get(name);
    }

    @Override
    public Iterator<ZipFileEntry> iterator() {
        // Iterates over a snapshot, so removing through the iterator leaves the map untouched.
        return new ArrayList<ZipFileEntry>(mEntries.values()).iterator();
    }

    /**
     * The reader keeps no file open: entries remain readable.
     */
    @Override
    public void close() {
    }

    /**
     * Opens the (uncompressed) content of an entry.
     */
    public InputStream openEntry(ZipFileEntry entry) {
        InputStream stream = openSeekable(entry);
        // Zip entries hold raw deflate data without a zlib header, hence the nowrap inflater.
        return entry.isFileCompressed() ? new InflaterInputStream(stream, new Inflater(true)) : stream;
    }

    /**
     * Opens a stored entry as a seekable stream.
     */
    public SeekableStream openSeekableEntry(ZipFileEntry entry) {
        // Compressed bytes do not map to content positions, so only stored entries can be seeked.
        if (entry.isFileCompressed()) {
            throw new IllegalArgumentException("Zip entry " + entry.getName() + " in " + mLocation + " is compressed");
        }
        return openSeekable(entry);
    }

    private SeekableStream openSeekable(ZipFileEntry entry) {
        try {
            // Each call opens its own file stream, which the returned stream holds; the caller
            // must close it.
            SeekableStream file = new SeekableFileStream(new File(mLocation));
            byte[] header = new byte[LOCAL_HEADER_SIZE];
            file.seek(entry.getFileOffset());
            file.readFully(header);
            // The local header's name and extra lengths, at offsets 26 and 28, can differ from the
            // directory's, so the data start is computed from the local header: offset 1000 with
            // an 8-byte name and no extra gives 1038.
            long dataStart = entry.getFileOffset() + LOCAL_HEADER_SIZE
                + ZipUtils.decodeShort(header, 26) + ZipUtils.decodeShort(header, 28);
            return new VirtualFileStream(file, dataStart, entry.getCompressedSize());
        } catch (IOException exc) {
            throw new UncheckedIOException("Error opening " + entry.getName() + " in " + mLocation + ": " + exc.getMessage(), exc);
        }
    }
}
