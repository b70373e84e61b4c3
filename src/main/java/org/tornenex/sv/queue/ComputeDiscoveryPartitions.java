/*
 * Splits a reference genome, or a given set of search intervals, into consecutive search loci of a
 * fixed size, each paired with a padded window. It writes one tab-separated line per partition: an
 * ID followed by command-line arguments for a discovery run over that locus. run opens the
 * reference and parses any interval arguments, then calls computePartitions. computePartitions
 * walks the intervals in order and stores partitions in a LinkedHashMap, so output order follows
 * interval order. With no intervals set, every sequence in the FASTA index is covered end to end,
 * and a result with only one partition is emptied, so no lines are written.
 */
package org.tornenex.sv.queue;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.tornenex.gatk.utils.commandline.Argument;
import org.tornenex.gatk.utils.commandline.Input;
import org.tornenex.sv.commandline.ArgumentException;
import org.tornenex.sv.commandline.CommandLineParser;
import org.tornenex.sv.commandline.CommandLineProgram;
import org.tornenex.sv.util.FileUtilities;
import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.fasta.FastaIndexEntry;
import org.tornenex.sv.util.fasta.IndexedFastaFile;
import org.tornenex.sv.util.io.ErrorCheckingPrintWriter;

public class ComputeDiscoveryPartitions extends CommandLineProgram {

    @Argument(shortName = "searchWindowSize", doc = "", required = true)
    private Integer mSearchWindowSize = null;

    @Argument(shortName = "searchWindowPadding", doc = "", required = true)
    private Integer mSearchWindowPadding = null;

    @Argument(shortName = "searchMinimumSize", doc = "", required = true)
    private Integer mSearchMinimumSize = null;

    @Argument(shortName = "searchMaximumSize", doc = "", required = true)
    private Integer mSearchMaximumSize = null;

    @Argument(shortName = "searchInterval", required = false, doc = "")
    private List<String> mSearchIntervalsArg = null;
    /**
     * Parsed form of the interval arguments; null means the whole reference is searched.
     */
    private List<GenomeInterval> mSearchIntervals = null;

    @Input(shortName = "R", doc = "", required = true)
    private File mReferenceFileArg = null;

    @Input(shortName = "O", doc = "", required = true)
    private File mOutputFile = null;

    /**
     * Supplies sequence names and lengths, so it must be opened through setReferenceFile before
     * computePartitions is called.
     */
    private IndexedFastaFile mReferenceFile = null;

    public static void main(String[] argv) throws Exception {
        CommandLineProgram.run(new ComputeDiscoveryPartitions(), argv);
    }

    protected int run() {        
        // The reference is opened before anything else because computing the partitions needs
        // sequence lengths from it.
        setReferenceFile(mReferenceFileArg);
        if (mSearchIntervalsArg != null) {
            mSearchIntervals = CommandLineParser.parseGenomeIntervalList(mSearchIntervalsArg);
        }

        // The finally block closes the writer even when computePartitions throws, for example on
        // an unknown contig name.
        PrintWriter writer = new ErrorCheckingPrintWriter(mOutputFile);
        
        try {
            Map<String, String[]> partitionMap = computePartitions();
            for (Map.Entry<String, String[]> entry : partitionMap.entrySet()) {
                String partitionId = entry.getKey();
                String[] args = entry.getValue();
                writer.print(partitionId);
                for (String arg : args) {
                    writer.print("\t" + arg);
                }
                writer.println();
            }
        } finally {
            writer.close();
        }
        
        return 0;
    }

    /**
     * A value naming an existing file is read as a list of intervals, one per line; any other
     * value is parsed as a single interval. Null resets to searching the whole reference.
     */
    public void setSearchInterval(String value) {
        if (value == null) {
            mSearchIntervals = null;
        } else if (new File(value).isFile()) {
            mSearchIntervals = parseIntervalFile(new File(value));
        } else {
            GenomeInterval interval = GenomeInterval.parse(value);
            mSearchIntervals = new ArrayList<GenomeInterval>();
            mSearchIntervals.add(interval);
        }
    }

    public void setSearchWindowSize(Integer value) {
        mSearchWindowSize = value;
    }

    public void setSearchWindowPadding(Integer value) {
        mSearchWindowPadding = value;
    }

    public void setSearchMinimumSize(Integer value) {
        mSearchMinimumSize = value;
    }

    public void setSearchMaximumSize(Integer value) {
        mSearchMaximumSize = value;
    }

    public void setReferenceFile(File value) {
        mReferenceFile = IndexedFastaFile.open(value);
    }

    public Map<String, String[]> computePartitions() {
        List<GenomeInterval> searchIntervals = mSearchIntervals;
        if (searchIntervals == null) {
            searchIntervals = generateSearchIntervals(mReferenceFile);
        }

        Map<String, String[]> partitionMap = new LinkedHashMap<String, String[]>();
        for (GenomeInterval interval : searchIntervals) {
            String seqName = interval.getSequenceName();
            int searchStart = interval.getStart();
            int searchEnd = interval.getEnd();

            int sequenceLength = mReferenceFile.getSequenceLengthInt(seqName);
            // A length of zero is taken to mean the sequence is absent from the reference.
            if (sequenceLength == 0) {
                throw new ArgumentException("Invalid -L argument - chromosome/contig name not found in reference genome: " + seqName);
            }
            // An interval end of zero stands for the end of the sequence.
            if (searchEnd == 0) {
                searchEnd = sequenceLength;
            }

            // With no window size set, one window spans the whole interval. Padding and maximum
            // size default to zero.
            int windowSize = (mSearchWindowSize == null) ? searchEnd - searchStart + 1 : mSearchWindowSize;
            int windowPadding = (mSearchWindowPadding == null) ? 0 : mSearchWindowPadding;
            int searchMaximum = (mSearchMaximumSize == null) ? 0 : mSearchMaximumSize;

            int pos = searchStart;
            while (pos <= searchEnd) {
                int locusStart = StrictMath.max(pos, 1);
                // Loci tile the interval without overlap, and the last one is cut at searchEnd.
                // For example, start 1, end 2500 and size 1000 give 1-1000, 1001-2000 and
                // 2001-2500.
                int locusEnd = StrictMath.min(searchEnd, pos + windowSize - 1);
                GenomeInterval locus = new GenomeInterval(seqName, locusStart, locusEnd);

                // The window extends the locus by the padding on the left. On the right it extends
                // by the maximum size plus the padding, clamped to the sequence length and then to
                // searchEnd plus padding. Example: pos 1001, size 1000, max 500, padding 100,
                // length 10000 and searchEnd 2500 give start 901 and end min(2601, 10000) = 2601,
                // then min(2601, 2600) = 2600.
                int windowStart = StrictMath.max(pos - windowPadding, 1);
                int windowEnd = StrictMath.min(pos + windowSize + searchMaximum + windowPadding, sequenceLength);
                windowEnd = StrictMath.min(windowEnd, searchEnd + windowPadding);
                GenomeInterval window = new GenomeInterval(seqName, windowStart, windowEnd);

                // IDs count up from 1 across all intervals, because the map only grows.
                int partitionCount = partitionMap.size() + 1;
                String partitionId = generatePartitionId(partitionCount);
                List<String> partitionArgs = new ArrayList<String>();
                partitionArgs.add("-L");
                // The same padded window is passed both as the -L region and as -searchWindow;
                // only -searchLocus carries the unpadded range.
                partitionArgs.add(window.toString());
                partitionArgs.add("-searchLocus");
                partitionArgs.add(locus.toString());
                partitionArgs.add("-searchWindow");
                partitionArgs.add(window.toString());
                // The size limits are passed on only when they were set, so the downstream run
                // keeps its own defaults otherwise.
                if (mSearchMinimumSize != null) {
                    partitionArgs.add("-searchMinimumSize");
                    partitionArgs.add(mSearchMinimumSize.toString());
                }
                if (mSearchMaximumSize != null) {
                    partitionArgs.add("-searchMaximumSize");
                    partitionArgs.add(mSearchMaximumSize.toString());
                }
                partitionMap.put(partitionId, toStringArray(partitionArgs));

                // Advance to the next locus start position
                pos += windowSize;
                if (pos > searchEnd) {
                    break;
                }
            }
        }

        // In some cases, the program will partition a genome into a single partition,
        // which is unnecessarily analogous to running the program without partitioning.
        // Clear the partition list in this case, to avoid confusion.
        if (partitionMap.size() == 1) {
            partitionMap.clear();
        }

        return partitionMap;
    }

    private List<GenomeInterval> parseIntervalFile(File intervalFile) {
        List<String> intervalTextList = null;
        try {
            intervalTextList = FileUtilities.parseStringList(intervalFile);
        } catch (IOException exc) {
            // The checked IOException is rethrown unchecked, keeping its message and cause,
            // because the setter path that reaches here declares no exceptions.
            throw new RuntimeException(exc.getMessage(), exc);
        }

        List<GenomeInterval> intervalList = new ArrayList<GenomeInterval>();
        for (String intervalText : intervalTextList) {
            intervalList.add(GenomeInterval.parse(intervalText));
        }

        return intervalList;
    }

    private List<GenomeInterval> generateSearchIntervals(IndexedFastaFile referenceFile) {
        List<GenomeInterval> intervalList = new ArrayList<GenomeInterval>();
        // Each index entry yields one interval covering bases 1 through the sequence's full
        // length, in index order.
        for (FastaIndexEntry entry : referenceFile.getFastaIndex()) {
            String sequenceName = entry.getSequenceName();
            int sequenceLength = referenceFile.getSequenceLengthInt(sequenceName);
            intervalList.add(new GenomeInterval(sequenceName, 1, sequenceLength));
        }

        return intervalList;
    }

    private String generatePartitionId(int n) {
        String number = Integer.toString(n);
        // Left-pads with zeros to at least four digits: 7 becomes P0007. Numbers of five or more
        // digits are kept whole, so 12345 becomes P12345.
        while (number.length() < 4) {
            number = "0" + number;
        }
        return "P" + number;
    }

    private String[] toStringArray(List<String> list) {
        return list.toArray(new String[list.size()]);
    }

}
