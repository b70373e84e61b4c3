/*
 * Computes read depth statistics for depth profiles and writes them as a tab-separated table, with
 * one row per statistics record. run turns the raw arguments into parsed forms and opens the
 * optional genome mask and meta-data. It then hands every setting to a
 * ReadDepthStatisticsAlgorithm before calling computeStatistics. The header and each row are built
 * with addField, which puts tabs between fields and writes NA for nulls, so formatOutputHeader and
 * formatOutputLine must list the same nine columns in the same order.
 */
package org.tornenex.sv.apps;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.tornenex.gatk.utils.commandline.Argument;
import org.tornenex.gatk.utils.commandline.Input;
import org.tornenex.gatk.utils.commandline.Output;
import org.tornenex.sv.commandline.ArgumentException;
import org.tornenex.sv.commandline.CommandLineParser;
import org.tornenex.sv.commandline.CommandLineProgram;
import org.tornenex.sv.mask.GenomeMask;
import org.tornenex.sv.metadata.MetaData;
import org.tornenex.sv.metadata.depth.ReadDepthStatistics;
import org.tornenex.sv.metadata.depth.ReadDepthStatisticsAlgorithm;
import org.tornenex.sv.util.ArrayUtilities;
import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.io.ErrorCheckingPrintWriter;

/**
 * Computes read depth statistics from a list of input read depth profiles.
 */
public class ComputeReadDepthStatistics extends CommandLineProgram {

	@Input(fullName="profileFile", shortName="profileFile", 
			required=true, doc="Location of input depth profile(s) or .list file")
    private List<String> mProfileLocationList = null;
	@Input(fullName="genomeMaskFile", shortName="genomeMaskFile", 
			doc="Genome mask file(s) or .list file", required=false)
	private List<File> mGenomeMaskFiles = null;
	@Output(fullName="outputFile", shortName="O", 
			doc="Output statistics file", required=true)
	private File mOutputFile = null;

	// Annotation options:
	@Argument(fullName="metaDataLocation", shortName="md", doc="Path to meta-data directory", required=false)
	private List<String> mMetaDataLocationList = null;
	
	// Evaluation options:
	@Argument(fullName="interval", shortName="L", doc="Interval to process", required=false)
	private String mIntervalArg = null;
    /**
     * Derived from mIntervalArg in run before the algorithm is configured.
     */
    private GenomeInterval mInterval = null;
	@Argument(fullName="sample", shortName="sample", doc="Sample or samples or .list file of samples to process", required=false)
    private List<String> mSampleList = null;
	@Argument(fullName="binsToMerge", shortName="binsToMerge", doc="Number of bins to merge (multiple values or comma-separated, default 1)", required=false)
	private List<String> mBinsToMergeArg = null;
	/**
	 * Used as is when no binsToMerge argument is given; otherwise replaced by the sorted,
	 * deduplicated values from parseBinsToMergeValues.
	 */
	private int[] mBinsToMergeValues = {1};
	@Argument(fullName="densityThreshold", shortName="densityThreshold", doc="Threshold on bin density for bins to count (default 0.95)", required=false)
	private double mDensityThreshold = 0.95;
	@Argument(fullName="maskedFractionThreshold", shortName="maskedFractionThreshold", doc="Threshold on fraction of masked bases for bins to count (default 0.05)", required=false)
	private double mMaskedFractionThreshold = 0.05;
	
	@Argument(fullName="debug", shortName="debug", doc="Produce debugging output (default false)", required=false)
	private String mDebugArg = null;
	private boolean mDebug = false;
	
	/** Main method. */
	public static void main(String[] args) throws Exception {
		run(new ComputeReadDepthStatistics(), args);
	}

	/** Main program. */
	protected int run() {
		if (mDebugArg != null) {
			mDebug = CommandLineParser.parseBoolean(mDebugArg);
		}
		// Each argument is replaced by its parsed form here, before any of them reach the mask,
		// meta-data or algorithm setup below.
		mProfileLocationList = CommandLineParser.parseStringList(mProfileLocationList);
		mGenomeMaskFiles = CommandLineParser.parseFileList(mGenomeMaskFiles);
		mInterval = CommandLineParser.parseGenomeInterval(mIntervalArg);
		mSampleList = CommandLineParser.parseStringList(mSampleList);
        if (mBinsToMergeArg != null) {
        	mBinsToMergeValues = parseBinsToMergeValues(mBinsToMergeArg);
        }
        
		GenomeMask genomeMask = null;
		// When the option is absent, a null mask or null meta-data is handed to the algorithm
		// unchanged.
		if (mGenomeMaskFiles != null) {
        	genomeMask = GenomeMask.open(mGenomeMaskFiles);
        }
        
        MetaData metaData = null;
        if (mMetaDataLocationList != null) {
        	metaData = MetaData.open(mMetaDataLocationList);
        }

        ErrorCheckingPrintWriter outputWriter = new ErrorCheckingPrintWriter(mOutputFile);
        // The header is written before any statistics are computed, so it appears in the output
        // even if computation fails.
        outputWriter.println(formatOutputHeader());
        
        ReadDepthStatisticsAlgorithm algorithm = new ReadDepthStatisticsAlgorithm();
        algorithm.setDebug(mDebug);
        algorithm.setProfileLocations(mProfileLocationList);
        algorithm.setMetaData(metaData);
        algorithm.setGenomeMask(genomeMask);
        algorithm.setInterval(mInterval);
        algorithm.setSampleList(mSampleList);
        algorithm.setBinsToMergeValues(mBinsToMergeValues);
        algorithm.setDensityThreshold(mDensityThreshold);
        algorithm.setMaskedFractionThreshold(mMaskedFractionThreshold);
        
        // The finally block closes the writer whether computeStatistics succeeds or throws.
        try {
            List<ReadDepthStatistics> statList = algorithm.computeStatistics();
            for (ReadDepthStatistics stats : statList) {
            	outputWriter.println(formatOutputLine(stats));
            }
        } finally {
            outputWriter.close();
        }
        
        return 0;
	}

	private String formatOutputHeader() {
		StringBuilder builder = new StringBuilder();
        addField(builder, "SAMPLE");
        addField(builder, "INTERVAL");
        addField(builder, "BASES");
        addField(builder, "FPB");
        addField(builder, "MERGE");
        addField(builder, "BINS");
        addField(builder, "MEDIAN");
        addField(builder, "MAD");
        addField(builder, "RDVAR");
        return builder.toString();
	}

	/**
	 * Each getter fills the header column in the same position. Numbers use fixed decimals, so a
	 * median of 12.3456789 prints as 12.34568.
	 */
	private String formatOutputLine(ReadDepthStatistics stats) {
		StringBuilder builder = new StringBuilder();
		addField(builder, stats.getSample());
		addField(builder, formatInterval(stats.getInterval()));
		addField(builder, stats.getBases());
		addField(builder, formatDouble("%1.6f", stats.getFragmentsPerBase()));
		addField(builder, stats.getBinsMerged());
		addField(builder, stats.getBinCount());
		addField(builder, formatDouble("%1.5f", stats.getMedian()));
		addField(builder, formatDouble("%1.5f", stats.getMAD()));
		addField(builder, formatDouble("%1.5f", stats.getReadDepthVariance()));
		return builder.toString();
	}
	
	private String formatInterval(GenomeInterval interval) {
		// A null interval becomes NA through addField.
		if (interval == null) {
			return null;
		}
		// A start at or below 1 together with an end at or below 0 covers the whole sequence, so
		// only its name is printed, for example chr1 instead of a full interval string.
		if (interval.getStart() <= 1 && interval.getEnd() <= 0) {
			return interval.getSequenceName();
		}
		return interval.toString();
	}
	
	private String formatDouble(String format, Double value) {
		// Null and NaN both print as NA; for example, 0.0123456 with %1.6f prints 0.012346.
		return (value == null || value.isNaN() ? "NA" : String.format(format, value));
	}
	
	private void addField(StringBuilder builder, Object value) {
		// A tab goes before every field except the first, which is found by the builder still
		// being empty.
		if (builder.length() > 0) {
			builder.append('\t');
		}
		// A null value becomes the literal NA, the same missing-value marker that formatDouble
		// uses.
		builder.append(value == null ? "NA" : value.toString());
	}

	/**
	 * Parses a list of bins-to-merge values (each of which may be a single number or
	 * comma-separated list of numbers).
	 * @param binsToMergeArgs List of bins-to-merge values
	 * @return Array of bins-to-merge values
	 */
	private int[] parseBinsToMergeValues(List<String> binsToMergeArgs) {
		Set<Integer> valueSet = new HashSet<Integer>();
		for (String arg : binsToMergeArgs) {
			// Each argument may hold several comma-separated numbers: the arguments 4,1 and 2,4
			// yield the set {1, 2, 4}. A non-numeric field makes Integer.parseInt throw
			// NumberFormatException.
			String[] fields = arg.split(",");
			for (int i = 0; i < fields.length; i++) {
				int value = Integer.parseInt(fields[i]);
				// Zero and negative counts are rejected, and the message quotes the whole
				// argument.
				if (value <= 0) {
					throw new ArgumentException("Invalid binsToMerge value: " + arg);
				}
				valueSet.add(value);
			}
		}
		
		// The HashSet drops duplicates but has no defined order, so the values are sorted, giving
		// [1, 2, 4] for the example above.
		List<Integer> valueList = new ArrayList<Integer>(valueSet);
		Collections.sort(valueList);
		return ArrayUtilities.toIntArray(valueList);
	}
}
