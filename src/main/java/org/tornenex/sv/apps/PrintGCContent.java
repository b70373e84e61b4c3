/*
 * Computes a GC-content profile from an indexed reference for each requested genome interval and
 * prints it as a tab-separated table. run configures one GCProfileAlgorithm with the reference,
 * window half-width and optional mask before any interval is processed. It then writes a single
 * header row. For each interval it reduces the profile map to one weighted GC fraction and writes
 * that with the raw bin counts.
 */
package org.tornenex.sv.apps;

import java.io.File;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;

import org.tornenex.gatk.utils.commandline.Argument;
import org.tornenex.gatk.utils.commandline.Input;
import org.tornenex.gatk.utils.commandline.Output;
import org.tornenex.sv.commandline.CommandLineParser;
import org.tornenex.sv.commandline.CommandLineProgram;
import org.tornenex.sv.mask.GenomeMask;
import org.tornenex.sv.metadata.gc.GCProfileAlgorithm;
import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.fasta.IndexedFastaFile;
import org.tornenex.sv.util.io.ErrorCheckingPrintWriter;

/**
 * Utility program for printing GC fractions from a reference genome.
 *
 */
public class PrintGCContent extends CommandLineProgram {
	@Input(fullName = "referenceFile", shortName = "R", doc = "Reference fasta file", required = true)
	private File mReferenceFileArg = null;
	/**
	 * Opened from mReferenceFileArg at the start of run, and null until then.
	 */
	private IndexedFastaFile mReferenceFile = null;

	@Argument(fullName = "interval", shortName = "L", doc = "Interval(s) to process or .list file", required = true)
	private List<String> mIntervalListArg = null;

	@Output(fullName = "outputFile", shortName = "O", doc = "Output file (default stdout)", required = false)
	private PrintStream mOutputStream = System.out;

	/**
	 * Sets the number of bins per row: the header and every line print 2 * half-width + 2 bins,
	 * which is 402 for the default of 200.
	 */
	@Argument(fullName = "windowHalfWidth", shortName = "windowHalfWidth", doc = "Half-width of GC bin window (default 200)", required = false)
	private Integer mWindowHalfWidth = 200;

	@Argument(fullName = "genomeMaskFile", shortName = "genomeMaskFile", doc = "Genome mask file", required = false)
	private File mGenomeMaskFile = null;

	public static void main(String[] args) throws Exception {
		run(new PrintGCContent(), args);
	}

	@Override
	protected int run() {
		ErrorCheckingPrintWriter out = new ErrorCheckingPrintWriter(mOutputStream);
		mReferenceFile = IndexedFastaFile.open(mReferenceFileArg);
		List<GenomeInterval> intervalList = CommandLineParser.parseGenomeIntervalList(mIntervalListArg);
		GCProfileAlgorithm algorithm = new GCProfileAlgorithm();
		algorithm.setReferenceFile(mReferenceFile);
		algorithm.setWindowHalfWidth(mWindowHalfWidth);
		// The mask is optional, and setGenomeMask is only called when a file was given.
		if (mGenomeMaskFile != null) {
			GenomeMask mask = GenomeMask.open(mGenomeMaskFile);
			algorithm.setGenomeMask(mask);
		}
		out.println(formatOutputHeader());
		for (GenomeInterval interval: intervalList) {
			Map<Integer, Number> profileMap = algorithm.computeProfileMap(interval);
			double gcFraction = computeGCFraction(profileMap);
			out.println(formatOutputLine(interval, gcFraction, profileMap));
		}
		// Flushes so that buffered rows reach the output stream before run returns.
		out.flush();
		return 0;
	}

	/**
	 * Treats each map key i as a bin whose GC fraction is i / windowSize and returns the
	 * count-weighted mean of those fractions. It reads keys 0 to size-1, so the map is expected to
	 * hold contiguous keys from 0. For {0:1, 1:0, 2:3}, windowSize is 2, the accumulator is 3 *
	 * 1.0 = 3 and the total is 4, giving 0.75. When all counts are zero the result is 0/0, which
	 * is NaN, and formatDouble prints it as NA.
	 */
	private double computeGCFraction(Map<Integer, Number> profileMap) {
		int windowSize = profileMap.size() - 1;
		double countTotal = 0.0;
		double accumulator = 0.0;
		for (int i = 0; i <= windowSize; i++) {
			double count = profileMap.get(i).doubleValue();
			double fraction = i / (double) windowSize;
			countTotal += count;
			accumulator += count * fraction;
		}
		return accumulator / countTotal;
	}

	private String formatOutputHeader() {
		StringBuilder builder = new StringBuilder();
		addField(builder, "CHROM");
		addField(builder, "START");
		addField(builder, "END");
		addField(builder, "GCFRACTION");
		addField(builder, "NBINS");
		// Header labels are 1-based, so BINk names map key k-1 in formatOutputLine.
		int nbins = 2 * mWindowHalfWidth + 2;
		for (int i = 0; i < nbins; i++) {
			addField(builder, "BIN" + (i + 1));
		}
		return builder.toString();
	}

	private String formatOutputLine(GenomeInterval interval, double gcFraction, Map<Integer, Number> profileMap) {
		int nbins = 2 * mWindowHalfWidth + 2;
		StringBuilder builder = new StringBuilder();
		addField(builder, interval.getSequenceName());
		addField(builder, interval.getStart());
		addField(builder, interval.getEnd());
		addField(builder, formatDouble("%1.3f", gcFraction));
		addField(builder, nbins);
		for (int i = 0; i < nbins; i++) {
			Number count = profileMap.get(i);
			// Keys missing from the profile map print as NA, so every row keeps the same column
			// count as the header.
			addField(builder, count == null ? "NA" : count);
		}
		return builder.toString();
	}

	private void addField(StringBuilder builder, Object value) {
		// A tab goes before every field except the first, so rows have no leading or trailing tab.
		if (builder.length() > 0) builder.append('\t');
		builder.append(value);
	}

	private String formatDouble(String format, Double value) {
		// Prints three decimals, so 0.75 becomes 0.750.
		if (value == null || value.isNaN()) return "NA";
		else return String.format(format, value);
	}
}
