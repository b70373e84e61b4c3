/*
 * Reports how many positions of a genome mask are set (masked) and unset (unmasked). The counts
 * are given per requested interval, or, when no intervals are given, per sequence listed in the
 * reference FASTA index. Output is a tab-separated table with a header, one row per region, and a
 * final Total row. A region whose mask lookup returns null produces no row and adds nothing to the
 * totals.
 */
package org.tornenex.sv.apps;

import java.io.File;
import java.io.PrintStream;
import java.util.BitSet;
import java.util.List;

import org.tornenex.gatk.utils.commandline.Argument;
import org.tornenex.gatk.utils.commandline.Input;
import org.tornenex.gatk.utils.commandline.Output;
import org.tornenex.sv.commandline.CommandLineProgram;
import org.tornenex.sv.mask.GenomeMask;
import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.fasta.FastaIndexEntry;
import org.tornenex.sv.util.fasta.IndexedFastaFile;

/**
 * Command-line program for computing statistics on mask files.
 *
 */
public class ComputeGenomeMaskStatistics extends CommandLineProgram {
    @Input(fullName="inputFile", shortName="I", doc="Genome mask file", required=true)
    private File mInputFile = null;

    @Input(fullName="referenceFile", shortName="R", doc="Reference fasta file", required=true)
    private File mReferenceFile = null;

    @Output(fullName="outputFile", shortName="O", doc="Output file (default stdout)", required = false)
    private PrintStream mOutputStream = System.out;

    @Argument(fullName="interval", shortName="L", doc="Intervals to process", required=false)
    private List<String> mIntervalArgs = null;

    public static void main(String[] args) throws Exception {
        run(new ComputeGenomeMaskStatistics(), args);
    }

    @Override
    protected int run() {
        GenomeMask genomeMask = GenomeMask.open(mInputFile);
        IndexedFastaFile reference = IndexedFastaFile.open(mReferenceFile);

        // Running totals are longs because summing int counts across a whole genome can exceed the
        // int range.
        long totalSetCount = 0;
        long totalUnsetCount = 0;

        mOutputStream.println("SEQUENCE\tUNMASKED\tMASKED");

        if ( mIntervalArgs != null ) {
            for ( String arg : mIntervalArgs ) {
                // The parsed interval is passed through the reference's getDefiniteInterval, and
                // the returned interval supplies both the mask lookup and the length used for the
                // unset count.
                GenomeInterval interval = reference.getDefiniteInterval(GenomeInterval.parse(arg));
                BitSet mask = genomeMask.getBitMask(interval);

                if ( mask == null ) {
                    continue;
                }

                int setCount = mask.cardinality();
                // The unset count is the interval length minus the set bits, so a 1000-base
                // interval with 250 set bits prints 750 unmasked and 250 masked.
                int unsetCount = interval.getLength() - setCount;

                totalSetCount += setCount;
                totalUnsetCount += unsetCount;

                mOutputStream.println(interval.toString() + '\t' + unsetCount + '\t' + setCount);
            }
        } else {
            for ( FastaIndexEntry entry : reference.getFastaIndex() ) {
                String seqName = entry.getSequenceName();
                long seqLength = entry.getSequenceLength();
                // Sequence lengths are cast to int for GenomeInterval and the counts, so a longer
                // sequence fails here instead of wrapping around.
                if ( seqLength > Integer.MAX_VALUE ) {
                    throw new RuntimeException("Sequence length too long: " + seqLength);
                }
                // Each whole sequence is requested as the interval from position 1 to its full
                // length.
                BitSet mask = genomeMask.getBitMask(new GenomeInterval(seqName, 1, (int)seqLength));

                if ( mask == null ) {
                    continue;
                }

                int setCount = mask.cardinality();
                int unsetCount = (int)seqLength - setCount;

                totalSetCount += setCount;
                totalUnsetCount += unsetCount;

                mOutputStream.println(seqName + '\t' + unsetCount + '\t' + setCount);
            }
        }

        // The totals cover only the rows printed above, so skipped regions are left out.
        mOutputStream.println("Total\t" + totalUnsetCount + '\t' + totalSetCount);

        return 0;
    }
}
