/*
 * Stores insert size distributions per read group path in a gzipped Java object stream and reads
 * them back. write puts the count first, then each path (in the encoding shared with
 * InsertSizeHistogramFile) followed by the distribution's own record, and getDistributionMap reads
 * that layout in the same order. Nothing is kept open between calls, and each iteration reads the
 * whole file again.
 */
package org.tornenex.sv.metadata.isize;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.tornenex.sv.metadata.ReadGroupPath;
import org.tornenex.sv.util.io.FileLocation;

/**
 * The binary insert size distribution file (isd.dist.bin): a gzipped object stream holding
 * the number of distributions, then each read group path and its EmpiricalInsertSizeDistribution.
 */
public class InsertSizeDistributionFile implements Iterable<Map.Entry<ReadGroupPath,EmpiricalInsertSizeDistribution>> {
    private final FileLocation mLocation;

    public InsertSizeDistributionFile(FileLocation location) {
        mLocation = location;
    }

    /** Writes the distributions to a file. */
    public static void write(File file, Map<ReadGroupPath,EmpiricalInsertSizeDistribution> map) {
        // Closing the object stream at the end of the block also closes the gzip stream, which
        // writes its trailer; without that the file could not be read back.
        try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(file))))) {
            // The reader loops on this count rather than on end of stream, so it must match the
            // number of entries written.
            out.writeInt(map.size());
            for (Map.Entry<ReadGroupPath,EmpiricalInsertSizeDistribution> entry : map.entrySet()) {
                InsertSizeHistogramFile.writePath(out, entry.getKey());
                entry.getValue().writeObject(out);
            }
        } catch (IOException exc) {
            throw new UncheckedIOException("Error writing insert size distribution file " + file, exc);
        }
    }

    /** Reads the distributions by read group path, in file order. */
    public Map<ReadGroupPath,EmpiricalInsertSizeDistribution> getDistributionMap() {
        Map<ReadGroupPath,EmpiricalInsertSizeDistribution> map = new LinkedHashMap<>();
        try (InputStream raw = mLocation.newInputStream();
             ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(raw))) {
            // Reads exactly the stored number of entries, and a count of zero gives an empty map;
            // if a path repeats, the later distribution replaces the earlier one.
            for (int i = in.readInt(); i > 0; i--) {
                ReadGroupPath path = InsertSizeHistogramFile.readPath(in);
                map.put(path, EmpiricalInsertSizeDistribution.readObject(in));
            }
        } catch (IOException exc) {
            throw new UncheckedIOException("Error reading insert size distribution file " + mLocation + ": " + exc.getMessage(), exc);
        }
        return map;
    }

    @Override
    public Iterator<Map.Entry<ReadGroupPath,EmpiricalInsertSizeDistribution>> iterator() {
        // Builds the map afresh from the file, so each call costs a full read.
        return getDistributionMap().entrySet().iterator();
    }

    /** Nothing stays open between reads. */
    public void close() {
    }
}
