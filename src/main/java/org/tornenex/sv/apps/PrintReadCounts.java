/*
 * Prints either the header or the read counts of a read count file, chosen by the printHeader
 * option. run first turns the raw option strings into parsed values. It then builds a
 * ReadCountAlgorithm from whichever filters were given. It passes that algorithm and the input
 * file to a ReadCountFilePrinter, which writes to the output stream and is then closed.
 */
package org.tornenex.sv.apps;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.tornenex.gatk.utils.commandline.Argument;
import org.tornenex.gatk.utils.commandline.Input;
import org.tornenex.gatk.utils.commandline.Output;
import org.tornenex.sv.commandline.CommandLineParser;
import org.tornenex.sv.commandline.CommandLineProgram;
import org.tornenex.sv.common.ReadCountAlgorithm;
import org.tornenex.sv.mask.GenomeMask;
import org.tornenex.sv.mask.GenomeMaskCompositeMask;
import org.tornenex.sv.metadata.depth.ReadCountFilePrinter;
import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.io.FileLocation;

/**
 * Utility program for printing read counts.
 *
 */
public class PrintReadCounts extends CommandLineProgram {
	@Input(fullName = "inputFile", shortName = "I", doc = "Read count file", required = true)
    private FileLocation mInputFile = null;

	@Output(fullName = "outputFile", shortName = "O", doc = "Output file (default stdout)", required = false)
    private PrintStream mOutputStream = System.out;

	/**
	 * Given as text and converted with CommandLineParser.parseBoolean in run. When it is omitted,
	 * mPrintHeader stays false and read counts are printed.
	 */
	@Argument(fullName = "printHeader", shortName = "printHeader", doc = "True to print (only) file header information", required = false)
	private String mPrintHeaderArg = null;
	private boolean mPrintHeader = false;

	@Argument(fullName = "interval", shortName = "L", doc = "Genome interval or intervals (or .list file)", required = false)
	private List<String> mIntervalArgList = null;
	/**
	 * Stays null when no interval option is given and is then passed to printReadCounts as null.
	 * The same holds for mSampleList.
	 */
	private List<GenomeInterval> mIntervalList = null;

	@Argument(fullName = "sample", shortName = "sample", doc = "Sample or samples (or .list file)", required = false)
	private List<String> mSampleArgList = null;
	private List<String> mSampleList = null;

	@Argument(fullName = "minMappingQuality", shortName = "minMapQ", required = false, doc = "Minimum mapping quality")
	private Integer mMinimumMappingQuality = null;

	@Argument(fullName = "minAlignedLength", shortName = "minAlignedLength", required = false, doc = "Minimum aligned length")
	private Integer mMinimumAlignedLength = null;

    @Argument(fullName = "genomeMaskFile", shortName = "genomeMaskFile", doc = "Genome mask file", required = false)
    private List<File> mGenomeMaskFile = null;

	public static void main(String[] args) throws Exception {
		run(new PrintReadCounts(), args);
	}

	@Override
	protected int run() {
		if (mPrintHeaderArg != null) mPrintHeader = CommandLineParser.parseBoolean(mPrintHeaderArg);
		if (mIntervalArgList != null) mIntervalList = CommandLineParser.parseGenomeIntervalList(mIntervalArgList);
		if (mSampleArgList != null) mSampleList = CommandLineParser.parseStringList(mSampleArgList);
		ReadCountAlgorithm readCountAlgorithm = new ReadCountAlgorithm();
		// Each filter setter is called only when its option was supplied, so the algorithm
		// otherwise keeps its own settings.
		if (mMinimumMappingQuality != null) readCountAlgorithm.setMinimumMappingQuality(mMinimumMappingQuality);
		if (mMinimumAlignedLength != null) readCountAlgorithm.setMinimumAlignedLength(mMinimumAlignedLength);
		// Every mask file given is opened, and all of them are combined into one
		// GenomeMaskCompositeMask. A composite is installed even when only one file is given.
		if (mGenomeMaskFile != null) {
			List<GenomeMask> maskList = new ArrayList<GenomeMask>();
			for (File maskFile: mGenomeMaskFile) {
				maskList.add(GenomeMask.open(maskFile));
			}
			GenomeMask genomeMask = new GenomeMaskCompositeMask(maskList);
			readCountAlgorithm.setGenomeMask(genomeMask);
		}
		ReadCountFilePrinter printer = new ReadCountFilePrinter(mInputFile, readCountAlgorithm);
		// Header mode ignores the interval and sample selections.
		if (mPrintHeader) printer.printFileHeader(mOutputStream);
		else printer.printReadCounts(mIntervalList, mSampleList, mOutputStream);
		// Reached after either branch, once output has been written.
		printer.close();
		return 0;
	}
}
