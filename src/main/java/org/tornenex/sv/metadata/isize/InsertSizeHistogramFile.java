/*
 * Appends insert size histograms per read group path to a gzip file and reads them back.
 * addHistogram opens the file in append mode on first use and writes each record into one gzip
 * member until close finishes it, so every open and close cycle adds a member after those already
 * there. iterator reads all members in order into a list and checks each record's version byte;
 * getHistogramMap merges records that share a path. Read group paths are written as a presence
 * flag and a UTF string per level, an encoding InsertSizeDistributionFile also uses.
 */
package org.tornenex.sv.metadata.isize;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.tornenex.sv.metadata.ReadGroupPath;
import org.tornenex.sv.util.io.FileLocation;

/**
 * The binary insert size histogram file (isd.hist.bin): gzip members, each a run of records
 * (version byte, read group path, per read group mapped and cross-chromosome pair counts, insert size bins).
 * Histograms added are appended to the file, as one more gzip member; a zero-length file holds none.
 */
public class InsertSizeHistogramFile implements Iterable<Map.Entry<ReadGroupPath,InsertSizeHistogram>> {
    private static final int SERIAL_VERSION_ID = 1;

    private final FileLocation mLocation;
    /**
     * Stream of the gzip member now being written; it is null when no member is open.
     */
    private DataOutputStream mOutputStream = null;

    public InsertSizeHistogramFile(FileLocation location) {
        mLocation = location;
    }

    /** Appends a histogram to the file. */
    public void addHistogram(ReadGroupPath path, InsertSizeHistogram histogram) throws IOException {
        if (mOutputStream == null) {
            File file = new File(mLocation.getLocation());
            // Append mode keeps histograms from earlier cycles; the new gzip member starts after
            // them.
            mOutputStream = new DataOutputStream(new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(file, true))));
        }
        DataOutputStream out = mOutputStream;
        // Each record begins with the version byte, which the reader uses both to find the end of
        // data and to reject unknown formats.
        out.writeByte(SERIAL_VERSION_ID);
        writePath(out, path);
        writeCounts(out, histogram.getMappedPairMap());
        writeCounts(out, histogram.getCrossChromPairMap());
        // The bin count comes first, then the size and count pairs in the sorted map's key order.
        out.writeInt(histogram.getHistogram().size());
        for (Map.Entry<Integer,Long> entry : histogram.getHistogram().entrySet()) {
            out.writeInt(entry.getKey());
            out.writeLong(entry.getValue());
        }
    }

    /** Reads all histograms of the file, in file order. */
    @Override
    public Iterator<Map.Entry<ReadGroupPath,InsertSizeHistogram>> iterator() {
        List<Map.Entry<ReadGroupPath,InsertSizeHistogram>> entries = new ArrayList<>();
        try (InputStream raw = new BufferedInputStream(mLocation.newInputStream())) {
            // An empty file has no gzip header for GZIPInputStream to read, so one byte is peeked,
            // and the stream is reset when that byte exists.
            raw.mark(1);
            if (raw.read() < 0) {
                return entries.iterator();
            }
            raw.reset();
            DataInputStream in = new DataInputStream(new GZIPInputStream(raw));
            // read returns -1 only at the end of all members, so the loop stops cleanly between
            // records; an end inside a record makes the fixed-size reads throw EOFException.
            for (int version = in.read(); version >= 0; version = in.read()) {
                if (version != SERIAL_VERSION_ID) {
                    throw new RuntimeException("Unrecognized insert size histogram version " + version + " in " + mLocation);
                }
                ReadGroupPath path = readPath(in);
                InsertSizeHistogram histogram = new InsertSizeHistogram();
                readCounts(in, histogram.getMappedPairMap());
                readCounts(in, histogram.getCrossChromPairMap());
                for (int i = in.readInt(); i > 0; i--) {
                    histogram.getHistogram().put(in.readInt(), in.readLong());
                }
                entries.add(new AbstractMap.SimpleImmutableEntry<>(path, histogram));
            }
        } catch (IOException exc) {
            throw new UncheckedIOException("Error reading insert size histogram file " + mLocation + ": " + exc.getMessage(), exc);
        }
        return entries.iterator();
    }

    /** Returns the histograms by read group path, merging those stored more than once. */
    public Map<ReadGroupPath,InsertSizeHistogram> getHistogramMap() {
        Map<ReadGroupPath,InsertSizeHistogram> map = new LinkedHashMap<>();
        for (Map.Entry<ReadGroupPath,InsertSizeHistogram> entry : this) {
            // The first histogram stored for a path is kept and later ones are merged into it; bin
            // 300 with counts 5 and 3 in two records becomes 8.
            InsertSizeHistogram histogram = map.putIfAbsent(entry.getKey(), entry.getValue());
            if (histogram != null) {
                histogram.merge(entry.getValue());
            }
        }
        return map;
    }

    /** Finishes the histograms added. */
    public void close() {
        // Closing finishes the gzip member, and records added are not complete in the file until
        // then; clearing the field lets a later addHistogram start a new member.
        if (mOutputStream != null) {
            try {
                mOutputStream.close();
            } catch (IOException exc) {
                throw new UncheckedIOException("Error writing insert size histogram file " + mLocation, exc);
            }
            mOutputStream = null;
        }
    }

    private static void writeCounts(DataOutput out, Map<ReadGroupPath,Long> map) throws IOException {
        out.writeInt(map.size());
        for (Map.Entry<ReadGroupPath,Long> entry : map.entrySet()) {
            writePath(out, entry.getKey());
            out.writeLong(entry.getValue());
        }
    }

    private static void readCounts(DataInput in, Map<ReadGroupPath,Long> map) throws IOException {
        for (int i = in.readInt(); i > 0; i--) {
            map.put(readPath(in), in.readLong());
        }
    }

    /**
     * Writes the sample, library and read group in that order, each as a presence boolean followed
     * by the UTF string only when present, so a null level takes one byte.
     */
    static void writePath(DataOutput out, ReadGroupPath path) throws IOException {
        for (String id : new String[] { path.getSampleId(), path.getLibraryId(), path.getReadGroupId() }) {
            out.writeBoolean(id != null);
            if (id != null) {
                out.writeUTF(id);
            }
        }
    }

    /**
     * Mirrors writePath: three flagged levels, with a false flag read back as null.
     */
    static ReadGroupPath readPath(DataInput in) throws IOException {
        String[] ids = new String[3];
        for (int i = 0; i < 3; i++) {
            ids[i] = in.readBoolean() ? in.readUTF() : null;
        }
        return new ReadGroupPath(ids[0], ids[1], ids[2]);
    }
}
