/*
 * Prints a read count file as text. The constructor opens the file twice: as a ReadCountFileReader
 * for the header data and as a ReadCountCache for the counts. printFileHeader uses only the
 * reader. printReadCounts expands whole-sequence intervals against the file's own intervals and
 * then asks the cache for each interval's per-sample counts through the given ReadCountAlgorithm.
 * close releases both handles.
 */
package org.tornenex.sv.metadata.depth;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.tornenex.sv.common.ReadCountAlgorithm;
import org.tornenex.sv.common.ReadCountCache;
import org.tornenex.sv.metadata.ReadGroupPath;
import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.io.FileLocation;

/**
 * Prints the header or the read counts (per interval and sample) of a read count file.
 */
public class ReadCountFilePrinter {

    private final ReadCountFileReader mReader;
    private final ReadCountCache mCache;
    private final ReadCountAlgorithm mReadCountAlgorithm;

    /**
     * The reader and the cache are separate handles on the same file, and both stay open until
     * close.
     */
    public ReadCountFilePrinter(FileLocation inputFile, ReadCountAlgorithm readCountAlgorithm) {
        mReader = ReadCountFileReader.open(inputFile);
        mCache = ReadCountCache.open(Collections.singletonList(inputFile), null);
        mReadCountAlgorithm = readCountAlgorithm;
    }

    /**
     * Prints the file header: version, length, hash, intervals, read groups and samples (tab separated).
     */
    public void printFileHeader(PrintStream out) {
        out.println("version\t" + mReader.getFileVersion());
        out.println("fileLength\t" + mReader.getFileLength());
        StringBuilder hash = new StringBuilder();
        // Masking turns the signed byte into an int 0..255, so each byte prints as exactly two hex
        // digits; for example byte -1 becomes 255, which prints as "ff".
        for (byte b : mReader.getFileHash()) {
            hash.append(String.format("%02x", b & 0xFF));
        }
        out.println("fileHash\t" + hash);
        out.println("intervals\t" + mReader.getIntervalList().size());
        for (GenomeInterval interval : mReader.getIntervalList()) {
            out.println("interval\t" + interval);
        }
        out.println("readGroups\t" + mReader.getReadGroupList().size());
        for (ReadGroupPath readGroup : mReader.getReadGroupList()) {
            out.println("readGroup\t" + readGroup.format("\t"));
        }
        out.println("samples\t" + mReader.getSampleList().size());
        for (String sample : mReader.getSampleList()) {
            out.println("sample\t" + sample);
        }
    }

    /**
     * Prints a header line (CHROM START END samples...) and the read counts of each interval.
     * @param intervalList intervals (null: those of the file; a whole sequence: its file intervals)
     * @param sampleList samples (null: those of the file)
     */
    public void printReadCounts(List<GenomeInterval> intervalList, List<String> sampleList, PrintStream out) {
        // The same sample list sets both the header columns and the order of values in every row.
        if (sampleList == null) {
            sampleList = mReader.getSampleList();
        }
        List<GenomeInterval> intervals = new ArrayList<GenomeInterval>();
        for (GenomeInterval interval : (intervalList == null) ? mReader.getIntervalList() : intervalList) {
            // An interval with start 0 and end 0 stands for a whole sequence. It is replaced by
            // every file interval on that sequence, in file order; for example chr2 with file
            // intervals chr2:1-1000 and chr2:5001-6000 yields two rows, and a sequence the file
            // lacks yields none.
            if (interval.getStart() == 0 && interval.getEnd() == 0) {
                for (GenomeInterval fileInterval : mReader.getIntervalList()) {
                    if (fileInterval.getSequenceName().equals(interval.getSequenceName())) {
                        intervals.add(fileInterval);
                    }
                }
            } else {
                intervals.add(interval);
            }
        }
        out.println("CHROM\tSTART\tEND\t" + String.join("\t", sampleList));
        for (GenomeInterval interval : intervals) {
            // The cache is queried once per interval so that each row holds only that interval's
            // counts. The LinkedHashSet keeps the sample order but drops repeated names from the
            // query.
            Map<String,Number> counts = mCache.getReadCounts(Collections.singletonList(interval),
                    new LinkedHashSet<String>(sampleList), mReadCountAlgorithm);
            StringBuilder line = new StringBuilder();
            line.append(interval.getSequenceName()).append('\t').append(interval.getStart()).append('\t').append(interval.getEnd());
            for (String sample : sampleList) {
                line.append('\t').append(counts.get(sample));
            }
            out.println(line);
        }
    }

    /**
     * Closes the reader first, then the cache.
     */
    public void close() {
        mReader.close();
        mCache.close();
    }
}
