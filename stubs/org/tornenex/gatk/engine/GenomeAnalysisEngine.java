// Stand-in for the absent host framework (org.tornenex.gatk): the engine that opens the input BAM files with htsjdk
// and runs a read walker over their reads (all of them, or those overlapping the -L intervals through the index).
package org.tornenex.gatk.engine;

import htsjdk.samtools.QueryInterval;
import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SAMSequenceDictionary;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.SamFileHeaderMerger;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;
import htsjdk.samtools.util.CloserUtil;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.tornenex.gatk.engine.arguments.GATKArgumentCollection;
import org.tornenex.gatk.engine.walkers.ReadWalker;
import org.tornenex.gatk.utils.GenomeLoc;
import org.tornenex.gatk.utils.GenomeLocSortedSet;
import org.tornenex.gatk.utils.commandline.ArgumentException;
import org.tornenex.gatk.utils.sam.GATKSAMRecord;

public class GenomeAnalysisEngine {

    private final GATKArgumentCollection mArguments;
    private List<SamReader> mReaders = null;
    private SAMFileHeader mHeader = null;
    private GenomeLocSortedSet mIntervals = null;

    public GenomeAnalysisEngine(GATKArgumentCollection arguments) {
        mArguments = arguments;
    }

    public GATKArgumentCollection getArguments() {
        return mArguments;
    }

    /**
     * @return the merged header of the input files
     */
    public SAMFileHeader getSAMFileHeader() {
        return mHeader;
    }

    /**
     * @return the sorted, merged -L intervals, or null if none were given
     */
    public GenomeLocSortedSet getIntervals() {
        return mIntervals;
    }

    /**
     * Runs a walker: initialize(), then each read (in file order, each file in turn) through filter, map and reduce
     * until isDone(), then onTraversalDone(); closes the input files.
     *
     * @return the reduce result
     */
    public <M, R> R execute(ReadWalker<M, R> walker) {
        openInputs();
        try {
            walker.setToolkit(this);
            walker.initialize();
            R sum = walker.reduceInit();
            // Files are read one after another, not merged into one coordinate-sorted stream as
            // the real engine does with several inputs.
            for (SamReader reader : mReaders) {
                if (walker.isDone()) {
                    break;
                }
                SAMRecordIterator iterator = (mIntervals == null)
                        ? reader.iterator() : reader.queryOverlapping(getQueryIntervals(reader.getFileHeader()));
                try {
                    while (iterator.hasNext() && !walker.isDone()) {
                        SAMRecord read = iterator.next();
                        if (walker.filter(read)) {
                            // map always gets null for the reference context and the metadata
                            // tracker. The real engine passes a tracker and, when a reference is
                            // given, a reference context.
                            sum = walker.reduce(walker.map(null, new GATKSAMRecord(read), null), sum);
                        }
                    }
                } finally {
                    iterator.close();
                }
            }
            walker.onTraversalDone(sum);
            return sum;
        } finally {
            for (SamReader reader : mReaders) {
                CloserUtil.close(reader);
            }
        }
    }

    private void openInputs() {
        SamReaderFactory factory = SamReaderFactory.makeDefault().validationStringency(ValidationStringency.SILENT);
        if (mArguments.referenceFile != null) {
            factory.referenceSequence(mArguments.referenceFile);
        }
        mReaders = new ArrayList<SamReader>();
        List<SAMFileHeader> headers = new ArrayList<SAMFileHeader>();
        for (String path : expandLists(mArguments.samFiles)) {
            File file = new File(path);
            if (!file.exists()) {
                throw new ArgumentException("Unable to read input file " + file + ": file not found");
            }
            SamReader reader = factory.open(file);
            mReaders.add(reader);
            headers.add(reader.getFileHeader());
        }
        mHeader = new SamFileHeaderMerger(SAMFileHeader.SortOrder.coordinate, headers, true).getMergedHeader();
        mIntervals = (mArguments.intervals == null) ? null : parseIntervals(mArguments.intervals, mHeader.getSequenceDictionary());
    }

    /** Expands .list files (one entry per line) in an argument list. */
    private static List<String> expandLists(List<String> args) {
        List<String> result = new ArrayList<String>();
        for (String arg : args) {
            File file = new File(arg);
            if (arg.endsWith(".list") && file.isFile()) {
                try {
                    for (String line : Files.readAllLines(file.toPath())) {
                        if (!line.trim().isEmpty()) {
                            result.add(line.trim());
                        }
                    }
                } catch (IOException exc) {
                    throw new UncheckedIOException("Error reading " + file + ": " + exc.getMessage(), exc);
                }
            } else {
                result.add(arg);
            }
        }
        return result;
    }

    /**
     * Parses intervals (chr, chr:pos or chr:start-end, or .list files of these), sorts and merges them.
     */
    private static GenomeLocSortedSet parseIntervals(List<String> args, SAMSequenceDictionary dictionary) {
        List<QueryInterval> queries = new ArrayList<QueryInterval>();
        for (String arg : expandLists(args)) {
            int colon = arg.lastIndexOf(':');
            String contig = (colon < 0) ? arg : arg.substring(0, colon);
            SAMSequenceRecord sequence = dictionary.getSequence(contig);
            if (sequence == null) {
                throw new ArgumentException("Invalid interval " + arg + ": unknown sequence " + contig);
            }
            int start = 1;
            int end = sequence.getSequenceLength();
            if (colon >= 0) {
                String range = arg.substring(colon + 1).replace(",", "");
                int dash = range.indexOf('-');
                try {
                    start = Integer.parseInt(dash < 0 ? range : range.substring(0, dash));
                    end = (dash < 0) ? start : Integer.parseInt(range.substring(dash + 1));
                } catch (NumberFormatException exc) {
                    throw new ArgumentException("Invalid interval: " + arg);
                }
            }
            if (start < 1 || end < start) {
                throw new ArgumentException("Invalid interval: " + arg);
            }
            queries.add(new QueryInterval(sequence.getSequenceIndex(), start, end));
        }
        List<GenomeLoc> locs = new ArrayList<GenomeLoc>();
        for (QueryInterval query : QueryInterval.optimizeIntervals(queries.toArray(new QueryInterval[0]))) {
            locs.add(new GenomeLoc(dictionary.getSequence(query.referenceIndex).getSequenceName(), query.start, query.end));
        }
        return new GenomeLocSortedSet(locs);
    }

    /** Translates the intervals to the sequence indexes of one file, in the order the index query needs. */
    private QueryInterval[] getQueryIntervals(SAMFileHeader header) {
        List<QueryInterval> queries = new ArrayList<QueryInterval>();
        for (GenomeLoc loc : mIntervals) {
            int index = header.getSequenceIndex(loc.getContig());
            if (index >= 0) {
                queries.add(new QueryInterval(index, loc.getStart(), loc.getStop()));
            }
        }
        return QueryInterval.optimizeIntervals(queries.toArray(new QueryInterval[0]));
    }
}
