/*
 * Converts a BED file of intervals into a per-base mask for every sequence in the reference index,
 * or only for the sequences named with -L. For each sequence it writes a ">" header line, then one
 * character per base, 50 to a line: '1' inside a BED interval and '0' outside, swapped when
 * -complement is true. The BED file is read once and in step with the reference index. Intervals
 * must therefore be grouped by sequence in index order and sorted by end within a sequence.
 * Intervals that fall behind the current sequence are skipped.
 */
package org.tornenex.sv.apps;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.tornenex.gatk.utils.commandline.Argument;
import org.tornenex.gatk.utils.commandline.Input;
import org.tornenex.gatk.utils.commandline.Output;
import org.tornenex.sv.commandline.ArgumentException;
import org.tornenex.sv.commandline.CommandLineParser;
import org.tornenex.sv.commandline.CommandLineProgram;
import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.fasta.FastaIndexEntry;
import org.tornenex.sv.util.fasta.IndexedFastaFile;

/**
 * Application to convert a bed file into a genome mask.
 */
public class BedFileToGenomeMask extends CommandLineProgram {

    @Input(fullName = "inputFile", shortName = "I", doc = "Input bed file", required = true)
    private File mInputFile = null;
    
    @Output(fullName = "outputFile", shortName = "O", doc = "Output mask file (default stdout)", required = false)
    private PrintStream mOutputStream = System.out;
    
    @Argument(fullName = "referenceFile", shortName = "R", doc = "Reference fasta file", required = true)
    private File mReferenceFile = null;
    
    @Argument(fullName = "interval", shortName = "L", doc = "Interval(s) to process or .list file (must be whole chromosomes)", required = false)
    private List<String> mIntervalArgs = null;
    
    @Argument(fullName = "complement", shortName = "complement", doc = "True if the bed file represents good intervals (not mask intervals)", required = false)
    private String mComplementArg = null;
    /**
     * Parsed from mComplementArg at the start of run(); stays false when the argument is absent.
     */
    private boolean mComplement = false;
    
    public static void main(String[] args) throws Exception {
        run(new BedFileToGenomeMask(), args);
    }
    
    // Length of lines in generated mask file
    private static final int LINE_LENGTH = 50;
    
    protected int run() throws Exception {
        if (mComplementArg != null) {
            mComplement = CommandLineParser.parseBoolean(mComplementArg);
        }
        
        // Null means no -L filter, so every sequence in the reference index is written.
        Set<String> sequenceSet = null;
        if (mIntervalArgs != null) {
            sequenceSet = parseIntervalArgs(mIntervalArgs);
        }
        
        // Shared across sequences but reset to 0 after each sequence's final partial line, so
        // lines never span two sequences.
        int lineBufferIndex = 0;
        char[] lineBuffer = new char[LINE_LENGTH];
        
        IndexedFastaFile referenceFile = IndexedFastaFile.open(mReferenceFile);
        
        // Note that the interval's start position is adjusted here for 0-based file coordinates
        LineNumberReader reader = new LineNumberReader(new FileReader(mInputFile));
        try {
            GenomeInterval interval = getNextInterval(reader);

            // The loop follows the order of the reference index; the BED reader only moves
            // forward, so this order fixes which intervals can be used.
            for (FastaIndexEntry entry : referenceFile.getFastaIndex()) {
                final String sequenceName = entry.getSequenceName();
                if (sequenceSet != null && !sequenceSet.contains(sequenceName)) {
                    continue;
                }
                final int sequenceLength = referenceFile.getSequenceLengthInt(sequenceName);
            
                // Fast forward through out of order intervals
                while (interval != null && referenceFile.compare(interval.getSequenceName(), sequenceName) < 0) {
                    interval = getNextInterval(reader);
                }
                // True only while the pending interval belongs to this sequence; once it turns
                // false, the rest of the sequence gets '0' (before any complement).
                boolean checkInterval = interval != null && interval.getSequenceName().equals(sequenceName);
            
                mOutputStream.println(">" + sequenceName);
                for (int pos = 1; pos <= sequenceLength; pos++) {
                    char alignmentCode = '0';
                    // Moves past every interval ending before pos. Overlapping or nested intervals
                    // work, but an interval with a smaller end than the one before it is dropped
                    // unused.
                    while (checkInterval && pos > interval.getEnd()) {
                        interval = getNextInterval(reader);
                        checkInterval = interval != null && interval.getSequenceName().equals(sequenceName);
                    }
                    // Example: BED line "chr1\t0\t10" gives start 1, end 10, so positions 1 to 10
                    // get '1' and position 11 moves on to the next interval.
                    if (checkInterval && pos >= interval.getStart()) {
                        alignmentCode = '1';
                    }
                    if (mComplement) {
                        alignmentCode = (alignmentCode == '0') ? '1' : '0';
                    }
                    lineBuffer[lineBufferIndex++] = alignmentCode;
                    // Example: a sequence of length 120 prints two full lines of 50 here, and the
                    // remaining 20 are flushed after the loop.
                    if (lineBufferIndex == lineBuffer.length) {
                        mOutputStream.println(new String(lineBuffer));
                        lineBufferIndex = 0;
                    }
                }
                if (lineBufferIndex > 0) {
                    mOutputStream.println(new String(lineBuffer, 0, lineBufferIndex));
                    lineBufferIndex = 0;
                }
            }
        } finally {
            reader.close();
        }
        return 0;
    }
    
    private GenomeInterval getNextInterval(LineNumberReader reader) throws IOException {
        String line = reader.readLine();
        if (line == null) {
            return null;
        }
        // Extra columns are ignored; a blank line or one with fewer than three tab-separated
        // fields throws. Non-numeric coordinates throw NumberFormatException from parseInt.
        String[] fields = line.split("\t");
        if (fields.length < 3) {
            throw new RuntimeException("Illegal bed file line: " + line);
        }
        String seqName = fields[0];
        int start = Integer.parseInt(fields[1]) + 1; // Account for 0-based coordinates in bed files
        int end = Integer.parseInt(fields[2]);
        return new GenomeInterval(seqName, start, end);
    }
    
    /**
     * Keeps only sequence names; entries whose start and end are both 0 are treated as a whole
     * sequence, and any other entry throws.
     */
    private Set<String> parseIntervalArgs(List<String> intervalArgs) {
        Set<String> result = new LinkedHashSet<String>();
        for (GenomeInterval interval : CommandLineParser.parseGenomeIntervalList(intervalArgs)) {
            // Null entries from the parser are skipped rather than rejected.
            if (interval == null) {
                continue;
            }
            if (interval.getStart() != 0 || interval.getEnd() != 0) {
                throw new ArgumentException("Intervals must be whole chromosomes only: " + interval);
            }
            result.add(interval.getSequenceName());
        }
        return result;
    }
}
