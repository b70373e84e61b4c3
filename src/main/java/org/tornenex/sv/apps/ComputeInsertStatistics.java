/*
 * Reads insert size histogram or distribution files and prints one tab-separated statistics row
 * per read group to the output stream, which defaults to standard output. run settles the
 * tail-mass option before printing the header, so the header and every row carry the same columns.
 * Each input file is routed by its name to a histogram or a distribution reader. Histograms are
 * first converted into distributions, and both paths end in processDistribution, which writes the
 * pair count, bin count, median and robust SD, plus two tail masses when that option is on.
 */
package org.tornenex.sv.apps;

import java.io.PrintStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.tornenex.gatk.utils.commandline.Argument;
import org.tornenex.gatk.utils.commandline.Hidden;
import org.tornenex.gatk.utils.commandline.Input;
import org.tornenex.gatk.utils.commandline.Output;
import org.tornenex.sv.commandline.CommandLineParser;
import org.tornenex.sv.commandline.CommandLineProgram;
import org.tornenex.sv.metadata.ReadGroupPath;
import org.tornenex.sv.metadata.isize.EmpiricalInsertSizeDistribution;
import org.tornenex.sv.metadata.isize.InsertSizeDistributionFile;
import org.tornenex.sv.metadata.isize.InsertSizeHistogram;
import org.tornenex.sv.metadata.isize.InsertSizeHistogramFile;
import org.tornenex.sv.util.io.FileLocation;

/**
 * Simple program to compute statistics from insert size histograms or distributions
 */
public class ComputeInsertStatistics extends CommandLineProgram {
	@Input(fullName="inputFile", shortName="I", doc="Insert size histogram or distribution file", required=true)
	private List<FileLocation> mInputFiles = null;
	@Output(fullName="outputFile", shortName="O", doc="Output file (default stdout)", required=false)
	private PrintStream mOutputStream = System.out;
	@Argument(fullName="implementation", shortName="implementation", doc="Implementation version", required=false)
	private Integer mImplementationVersion = null;
	@Hidden
	@Argument(fullName="computeTailMass", shortName="computeTailMass", doc="Experimental option to include tail mass in output", required=false)
	private String mComputeTailMassArg = null;
	/**
	 * Set from the hidden string argument in run. printHeader and processDistribution both read
	 * it, so it must be settled before the header is printed.
	 */
	private boolean mComputeTailMass = false;

	/**
	 * Main method
	 */
	public static void main(String[] args) throws Exception {
		run(new ComputeInsertStatistics(), args);
	}

	/** Main program. */
	protected int run() {
		// Called before the empty-input check, so the implementation setting is applied even when
		// there is nothing to process. With no input files, not even a header is written.
		EmpiricalInsertSizeDistribution.init(mImplementationVersion);
		if (mInputFiles.isEmpty()) {
			return 0;
		}
		
		if (mComputeTailMassArg != null) {
			mComputeTailMass = CommandLineParser.parseBoolean(mComputeTailMassArg);
		}
		
		printHeader(mOutputStream);
		
		for (FileLocation inputFile : mInputFiles) {
			processInputFile(inputFile);
		}
		
		// The stream is flushed rather than closed, since by default it is standard output.
		mOutputStream.flush();
		
		return 0;
	}

	/**
	 * Prints output file header with field names
	 */
	private void printHeader(PrintStream stream) {
		String header = "SAMPLE\tLIBRARY\tREADGROUP\tNPAIRS\tNBINS\tMEDIAN\tRSD";
		if (mComputeTailMass) {
			header += '\t' + "MASS5" + '\t' + "MASS10";
		}
		stream.println(header);
	}
	
	/**
	 * Delegates processing of a histogram or distribution file */
	private void processInputFile(FileLocation inputFile) {
		// Only names ending in .dist.bin are read as distribution files; any other name is treated
		// as a histogram file.
		if (inputFile.getLocation().endsWith(".dist.bin")) {
			processDistributionFile(inputFile);
		} else {
			processHistogramFile(inputFile);
		}
	}

	private void processHistogramFile(FileLocation inputFile) {
		InsertSizeHistogramFile histFile = new InsertSizeHistogramFile(inputFile);
		for (Iterator<Map.Entry<ReadGroupPath, InsertSizeHistogram>> iterator = histFile.iterator(); iterator.hasNext(); ) {
			Map.Entry<ReadGroupPath, InsertSizeHistogram> entry = iterator.next();
			ReadGroupPath path = entry.getKey();
			InsertSizeHistogram histogram = entry.getValue();
			EmpiricalInsertSizeDistribution eisd = EmpiricalInsertSizeDistribution.create(histogram);
			processDistribution(path, eisd);
		}
		histFile.close();
	}
	
	private void processDistributionFile(FileLocation inputFile) {
		InsertSizeDistributionFile distFile = new InsertSizeDistributionFile(inputFile);
		for (Iterator<Map.Entry<ReadGroupPath, EmpiricalInsertSizeDistribution>> iterator = distFile.iterator(); iterator.hasNext(); ) {
			Map.Entry<ReadGroupPath, EmpiricalInsertSizeDistribution> entry = iterator.next();
			ReadGroupPath path = entry.getKey();
			EmpiricalInsertSizeDistribution eisd = entry.getValue();
			processDistribution(path, eisd);
		}			
		distFile.close();
	}
	
	private void processDistribution(ReadGroupPath path, EmpiricalInsertSizeDistribution eisd) {
		long pairCount = eisd.getPairCount();
		int binCount = eisd.getBinCount();
		String line = null;
		// With zero pairs, the median and robust SD are printed as NA, while the tail masses are
		// written as 0.000 rather than NA.
		if (pairCount == 0) {
			line = path.format("\t") + '\t' + pairCount + '\t' + binCount + '\t' + "NA" + '\t' + "NA";
			if (mComputeTailMass) {
				line += '\t' + formatDouble(0.0, "%1.3f") + '\t' + formatDouble(0.0, "%1.3f");
			}
		} else {
			line = path.format("\t") + '\t' + pairCount + '\t' + binCount + '\t' + eisd.getMedian() + '\t' + formatDouble(eisd.getRobustSD(), "%1.3f");
			if (mComputeTailMass) {
				line += '\t' + formatDouble(computeTailMass(eisd, 5), "%1.3f") + '\t' + formatDouble(computeTailMass(eisd, 10), "%1.3f");
			}
		}
		mOutputStream.println(line);
	}

	/**
	 * Computes probability mass in the positive tail of an insert size distribution.
	 * @param eisd Insert size distribution
	 * @param rsdThreshold Number of robust standard deviations above the median at which the tail starts
	 * @return probability mass
	 */
	private double computeTailMass(EmpiricalInsertSizeDistribution eisd, double rsdThreshold) {
		int median = eisd.getMedian();
		double rsd = eisd.getRobustSD();
		
		// A NaN robust SD yields NaN, which formatDouble prints as NA.
		if (Double.isNaN(rsd)) {
			return Double.NaN;
		}
		
		// The tail starts at the median plus the robust SD times the threshold, rounded up: a
		// median of 300, an SD of 25.5 and a threshold of 5 give 300 + ceil(127.5) = 428. Summing
		// in long and clamping to Integer.MAX_VALUE keeps the cast to int from wrapping.
		long threshold = (long)median + (long)StrictMath.ceil(rsd * rsdThreshold);
		if (threshold > Integer.MAX_VALUE) {
			threshold = Integer.MAX_VALUE;
		}
		
		return eisd.getProbabilityTail((int)threshold);
	}
	
	/** Formats a floating-point number for printing */
	private String formatDouble(double value, String format) {
		// NaN values become NA; other values use the given pattern, so 0.12345 with %1.3f prints
		// 0.123.
		if (Double.isNaN(value)) {
			return "NA";
		} else {
			return String.format(format, value);
		}
	}
}
