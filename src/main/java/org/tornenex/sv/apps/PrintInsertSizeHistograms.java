/*
 * Prints insert size histograms as tab-separated rows of sample, library, read group, insert size
 * and count, optionally limited to chosen samples and libraries. The run method opens the
 * histogram file, writes a header, and walks its read-group-to-histogram entries. Each entry that
 * passes the filters is expanded into one line per histogram bin. Output defaults to System.out
 * and is not closed here.
 */
package org.tornenex.sv.apps;

import java.io.PrintStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tornenex.gatk.utils.commandline.Argument;
import org.tornenex.gatk.utils.commandline.Input;
import org.tornenex.gatk.utils.commandline.Output;
import org.tornenex.sv.commandline.CommandLineProgram;
import org.tornenex.sv.metadata.ReadGroupPath;
import org.tornenex.sv.metadata.isize.InsertSizeHistogram;
import org.tornenex.sv.metadata.isize.InsertSizeHistogramFile;
import org.tornenex.sv.util.io.FileLocation;

/**
 * Utility program for printing insert size histograms.
 *
 */
public class PrintInsertSizeHistograms extends CommandLineProgram {
	@Input(fullName = "inputFile", shortName = "I", doc = "Insert size histogram file", required = true)
    private FileLocation mInputFile = null;

	@Output(fullName = "outputFile", shortName = "O", doc = "Output file (default stdout)", required = false)
    private PrintStream mOutputStream = System.out;

	@Argument(fullName = "sample", shortName = "sample", doc = "Sample or samples to plot", required = false)
	private List<String> mSampleList = null;

	@Argument(fullName = "library", shortName = "library", doc = "Library or libraries to plot", required = false)
	private List<String> mLibraryList = null;

	public static void main(String[] args) throws Exception {
		run(new PrintInsertSizeHistograms(), args);
	}

	@Override
	protected int run() {
		PrintStream stream = mOutputStream;
		Set<String> sampleSet = convertToSet(mSampleList);
		Set<String> librarySet = convertToSet(mLibraryList);
		InsertSizeHistogramFile histogramFile = new InsertSizeHistogramFile(mInputFile);
		// The header is printed once, before any rows, even if no read group matches.
		stream.println("SAMPLE\tLIBRARY\tREADGROUP\tISIZE\tCOUNT");
		for (Iterator<Map.Entry<ReadGroupPath, InsertSizeHistogram>> iterator = histogramFile.iterator(); iterator.hasNext();) {
			Map.Entry<ReadGroupPath, InsertSizeHistogram> entry = iterator.next();
			ReadGroupPath path = entry.getKey();
			// Read groups outside the requested samples or libraries are skipped.
			if (!matches(path, sampleSet, librarySet)) continue;
			InsertSizeHistogram histogram = entry.getValue();
			for (Map.Entry<Integer, Long> histEntry: histogram.getHistogram().entrySet()) {
				// Each line is the path formatted with tab separators, then a tab, the insert size
				// key and its count. A bin of size 300 with count 12 ends in 300, tab, 12.
				stream.println(path.format("\t") + '\t' + histEntry.getKey() + '\t' + histEntry.getValue());
			}
		}
		return 0;
	}

	/**
	 * When a set is null its field is not checked. A path must pass both checks, so a listed
	 * sample in an unlisted library is still rejected.
	 */
	private boolean matches(ReadGroupPath path, Set<String> sampleSet, Set<String> librarySet) {
		if (sampleSet != null && !sampleSet.contains(path.getSampleId())) return false;
		if (librarySet != null && !librarySet.contains(path.getLibraryId())) return false;
		return true;
	}

	/**
	 * Null is kept so that an omitted argument means no filter. An empty list would instead
	 * produce an empty set that matches nothing.
	 */
	private Set<String> convertToSet(List<String> list) {
		return list == null ? null : new HashSet<String>(list);
	}
}
