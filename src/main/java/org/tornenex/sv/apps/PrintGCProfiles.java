/*
 * Prints GC profiles from one or more zip archives to standard output or to a file, with an
 * optional filter by sample. The run method turns the raw sample arguments into a list, chooses
 * the writer, and passes every input archive to a GCProfilePrinter. The printer and writer are
 * released in a finally block.
 */
package org.tornenex.sv.apps;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.tornenex.gatk.utils.commandline.Argument;
import org.tornenex.gatk.utils.commandline.Input;
import org.tornenex.gatk.utils.commandline.Output;
import org.tornenex.sv.commandline.CommandLineParser;
import org.tornenex.sv.commandline.CommandLineProgram;
import org.tornenex.sv.metadata.gc.GCProfilePrinter;
import org.tornenex.sv.util.io.ErrorCheckingPrintWriter;
import org.tornenex.sv.util.io.FileLocation;

/**
 * Utility program for printing GC profiles from a zip archive.
 *
 */
public class PrintGCProfiles extends CommandLineProgram {
	@Input(fullName = "inputFile", shortName = "I", doc = "GC profile zip archive(s)", required = true)
    private List<FileLocation> mInputFiles = null;

    @Output(fullName = "outputFile", shortName = "O", doc = "Output file (default stdout)", required = false)
    private File mOutputFile = null;

	@Argument(fullName = "sample", shortName = "sample", doc = "Sample or samples (or .list file)", required = false)
	private List<String> mSampleArgList = null;
	private List<String> mSampleList = null;

	public static void main(String[] args) throws Exception {
		run(new PrintGCProfiles(), args);
	}

	@Override
	protected int run() {
		// mSampleList stays null when no sample argument is given, and that null is what selects
		// the unfiltered branch below.
		if (mSampleArgList != null) mSampleList = CommandLineParser.parseStringList(mSampleArgList);
		ErrorCheckingPrintWriter out = null;
		// A writer over System.out is flushed at the end but never closed, so standard output
		// stays usable.
		if (mOutputFile == null) out = new ErrorCheckingPrintWriter(System.out);
		else out = new ErrorCheckingPrintWriter(mOutputFile);
		GCProfilePrinter printer = new GCProfilePrinter(out);
		try {
			if (mSampleList == null) {
				for (FileLocation inputFile: mInputFiles) {
					printer.printGCProfiles(inputFile);
				}
			} else {
				for (String sample: mSampleList) {
					// Each sample gets its own one-element set, so output is grouped by sample and
					// then by file: samples A,B with archives f1,f2 print A/f1, A/f2, B/f1, B/f2.
					Set<String> sampleSet = new HashSet<String>(Arrays.asList(sample));
					for (FileLocation inputFile: mInputFiles) {
						printer.printGCProfiles(inputFile, sampleSet);
					}
				}
			}
		} finally {
			// The printer is closed before the writer is flushed. Only a writer this program
			// opened on mOutputFile is closed.
			printer.close();
			out.flush();
			if (mOutputFile != null) out.close();
		}
		return 0;
	}
}
