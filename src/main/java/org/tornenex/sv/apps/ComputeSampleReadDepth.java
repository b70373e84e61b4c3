/*
 * Writes a tab-separated table with one row per sample and one column per requested sequence, each
 * cell being that sample's summed observed depth divided by its summed expected depth over every
 * bin of the sequence's profile. run() sets up the shared writer (file or standard output) and
 * parses the sequence list, then writeSampleCounts opens one profile per sequence, prints the
 * header and the rows. Sample names and the sample count come from the first profile, and every
 * other profile is read at the same sample index.
 */
package org.tornenex.sv.apps;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.tornenex.gatk.utils.commandline.Argument;
import org.tornenex.gatk.utils.commandline.Input;
import org.tornenex.gatk.utils.commandline.Output;
import org.tornenex.sv.commandline.ArgumentException;
import org.tornenex.sv.commandline.CommandLineParser;
import org.tornenex.sv.commandline.CommandLineProgram;
import org.tornenex.sv.metadata.depth.ReadDepthProfile;
import org.tornenex.sv.util.io.ErrorCheckingPrintWriter;

/**
 * Rudimentary tool to sum up read depth profiles and summarize the results.
 */
public class ComputeSampleReadDepth extends CommandLineProgram {
	@Input(shortName="profileDirectory", required=true, doc="Profile directory")
	File mProfileDirectory = null;
	@Input(fullName="sequence", shortName="sequence", required=true, doc="Sequence(s) or .list file for which to summarize the profiles")
	private List<String> mSequenceList = null;
	@Argument(shortName="profileBinSize", required=true, doc="Size of profile bins")
	int mProfileBinSize = 0;
	@Output(fullName="outputFile", shortName="O", doc="Output report file (default stdout)", required=false)
	private File mOutputFile = null;

	private ErrorCheckingPrintWriter mOutputWriter = null;
	
	/** Main method. */
    public static void main(String[] args) throws Exception {
		run(new ComputeSampleReadDepth(), args);
    }
	
	/** Main program. */
	protected int run() {
        if (mOutputFile != null) {
        	mOutputWriter = openWriter(mOutputFile);
        } else {
        	mOutputWriter = new ErrorCheckingPrintWriter(System.out);
        }
        // Must happen before writeSampleCounts, because the header and the profile loading both
        // iterate this parsed list in the same order.
        mSequenceList = CommandLineParser.parseStringList(mSequenceList);
        
        writeSampleCounts();
        mOutputWriter.flush();
        // Standard output is flushed but only a writer opened on a file is closed.
        if (mOutputFile != null) {
        	mOutputWriter.close();
        }
		return 0;		
	}

	private String formatHeader() {
		StringBuilder builder = new StringBuilder();
		addField(builder, "SAMPLE");
		for (String seq : mSequenceList) {
			addField(builder, "seq_" + seq);
		}
		return builder.toString();
	}
	
	private ErrorCheckingPrintWriter openWriter(File outputFile) {
		try {
			return new ErrorCheckingPrintWriter(new FileWriter(outputFile));
		} catch (IOException exc) {
			throw new ArgumentException("Cannot open output file " + outputFile + ": " + exc.getMessage(), exc);
		}
	}
	
	private void addField(StringBuilder builder, Object value) {
		// The tab goes before each field except the first, so rows carry no leading or trailing
		// tab.
		if (builder.length() > 0) {
			builder.append('\t');
		}
		builder.append(value == null ? "NA" : value.toString());
	}

	private void writeSampleCounts() {
		List<ReadDepthProfile> profileList = new ArrayList<ReadDepthProfile>();
		for (String seq : mSequenceList) {
			// For example, sequence 1 with bin size 1000 reads profile_seq_1_1000.dat.gz from the
			// profile directory.
			profileList.add(ReadDepthProfile.open(new File(mProfileDirectory, String.format("profile_seq_%s_%d.dat.gz", seq, mProfileBinSize))));
		}
		mOutputWriter.println(formatHeader());
		
		// Requires at least one sequence, since the first profile supplies the sample count.
		int sampleCount = profileList.get(0).getSampleCount();
		for (int sampleIdx = 0; sampleIdx < sampleCount; sampleIdx++) {
			StringBuilder builder = new StringBuilder();
			addField(builder, profileList.get(0).getSample(sampleIdx));
			for (ReadDepthProfile profile : profileList) {
				double readDepth = getSampleReadDepth(profile, sampleIdx);
				// A NaN depth is written by String.format as NaN.
				addField(builder, String.format("%1.4f", readDepth));
			}
			mOutputWriter.println(builder.toString());
		}
	}

	private double getSampleReadDepth(ReadDepthProfile profile, int sampleIdx) {
		double observed = 0;
		double expected = 0;
		// NaN bins are skipped for that sample only, e.g. observed 30, NaN, 20 and expected 25,
		// 25, 25 give 50 over 75, or 0.6667.
		for (int binIdx = 0; binIdx < profile.getBinCount(); binIdx++) {
			double obs = profile.getObservedValues(binIdx)[sampleIdx];
			double exp = profile.getExpectedValues(binIdx)[sampleIdx];
			if (!Double.isNaN(obs)) {
				observed += obs;
			}
			if (!Double.isNaN(exp)) {
				expected += exp;
			}
		}
		double readDepth = Double.NaN;
		// With no positive expected total the result stays NaN, avoiding division by zero.
		if (!Double.isNaN(observed) && !Double.isNaN(expected) && expected > 0) {
			readDepth = observed / expected;
		}
		return readDepth;
	}
}
