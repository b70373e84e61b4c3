/*
 * Builds a genome mask from a reference FASTA and writes it to a file or stdout. Parsed options
 * configure one GenomeMaskAlgorithm: the reference and optional query files, the BWA index
 * directory, the read length, and an optional multiplicity and interval list. Generation then runs
 * either once per named sequence or once over the whole genome. All output goes through a single
 * ErrorCheckingPrintWriter that wraps the chosen output stream.
 */
package org.tornenex.sv.apps;

import java.io.File;
import java.io.PrintStream;
import java.util.List;

import org.tornenex.gatk.utils.commandline.Argument;
import org.tornenex.gatk.utils.commandline.Hidden;
import org.tornenex.gatk.utils.commandline.Input;
import org.tornenex.gatk.utils.commandline.Output;
import org.tornenex.sv.commandline.CommandLineParser;
import org.tornenex.sv.commandline.CommandLineProgram;
import org.tornenex.sv.mask.GenomeMaskAlgorithm;
import org.tornenex.sv.mask.GenomeMaskIntervalMode;
import org.tornenex.sv.util.fasta.IndexedFastaFile;
import org.tornenex.sv.util.io.ErrorCheckingPrintWriter;

/**
 * Command-line program for computing a GenomeMask file from a reference sequence file.
 *
 */
public class ComputeGenomeMask extends CommandLineProgram {

    /**
     * The debug flag arrives as a raw string and is only turned into mDebug inside run, so mDebug
     * stays false when the option is absent.
     */
    @Hidden
    @Argument(fullName = "debug", shortName = "debug", doc = "Enable debugging (default false)", required = false)
    private String mDebugArg = null;
    private boolean mDebug = false;

    @Input(fullName="referenceFile", shortName="R", doc="Reference fasta file", required = true)
    private File mReferenceFile = null;

    @Argument(fullName="bwtFileDirectory", shortName="bwtFileDirectory", required = false, doc="Directory containing bwa index files")
    private File mBwtFileDirectory = null;

    /**
     * When this is omitted, null rather than the reference file is passed to setQuerySequenceFile.
     */
    @Input(fullName="queryFile", shortName="Q", doc="Query fasta file (defaults to reference file)", required = false)
    private File mQueryFile = null;

    @Output(fullName="outputFile", shortName="O", doc="Output file (default stdout)", required = false)
    private PrintStream mOutputStream = System.out;

    @Argument(fullName="readLength", shortName="readLength", doc="Read length", required = true)
    private Integer mReadLength = null;

    @Argument(fullName="sequence", shortName="sequence", doc="Name of sequence(s) to process (default entire genome)", required = false)
    private List<String> mSequenceNames = null;

    @Hidden
    @Argument(fullName="multiplicity", shortName="multiplicity", doc="Multiplicity to select (default 1)", required = false)
    private Integer mMultiplicity = null;

    @Hidden
    @Argument(fullName="interval", shortName="L", doc="Interval(s) to process or .list file", required=false)
    private List<String> mIntervalStrings = null;

    /**
     * This is read only when a non-empty interval list is supplied; otherwise it is ignored.
     */
    @Hidden
    @Argument(fullName="intervalMode", shortName="intervalMode", doc="How to count alignments with multiplicity > 1 when an interval list is supplied ALL/INTERNAL/EXTERNAL (default INTERNAL)", required = false)
    private String mIntervalMode = null;

    public static void main(String[] args) throws Exception {
        run(new ComputeGenomeMask(), args);
    }

    @Override
    protected int run() {
        // The conversion happens here, before the algorithm is configured, because setDebug below
        // reads mDebug.
        if ( mDebugArg != null ) {
            mDebug = CommandLineParser.parseBoolean(mDebugArg);
        }

        ErrorCheckingPrintWriter writer = new ErrorCheckingPrintWriter(mOutputStream);

        IndexedFastaFile referenceFile = IndexedFastaFile.open(mReferenceFile);
        IndexedFastaFile queryFile = ( mQueryFile == null ? null : IndexedFastaFile.open(mQueryFile) );

        GenomeMaskAlgorithm algorithm = new GenomeMaskAlgorithm();
        algorithm.setDebug(mDebug);
        algorithm.setVerbose(true);
        algorithm.setReadLength(mReadLength);

        algorithm.setReferenceSequenceFile(referenceFile);
        algorithm.setBwtFileDirectory(mBwtFileDirectory);

        algorithm.setQuerySequenceFile(queryFile);
        // Multiplicity is applied only when given, so otherwise the algorithm keeps whatever value
        // it already holds.
        if ( mMultiplicity != null ) {
            algorithm.setMultiplicity(mMultiplicity);
        }
        // Interval mode matters only together with an interval list, so both are set inside this
        // branch, and the mode falls back to INTERNAL when none is given.
        if ( mIntervalStrings != null && ! mIntervalStrings.isEmpty() ) {
            algorithm.setIntervalList(CommandLineParser.parseGenomeIntervalList(mIntervalStrings));
            GenomeMaskIntervalMode intervalMode = GenomeMaskIntervalMode.INTERNAL;
            if ( mIntervalMode != null ) {
                intervalMode = GenomeMaskIntervalMode.parse(mIntervalMode);
            }
            algorithm.setIntervalMode(intervalMode);
        }
        // Every listed sequence shares the same writer, so their masks are appended to one output
        // stream in the order given.
        if ( mSequenceNames != null ) {
            List<String> sequenceNames = CommandLineParser.parseStringList(mSequenceNames);
            for ( String sequenceName : sequenceNames ) {
                algorithm.generateMaskForSequence(sequenceName, writer);
            }
        } else {
            algorithm.generateMask(writer);
        }

        // The exit code is always 0, so failures only surface as exceptions thrown from the calls
        // above.
        return 0;
    }
}
