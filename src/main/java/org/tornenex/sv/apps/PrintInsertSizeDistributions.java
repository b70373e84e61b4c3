/*
 * Prints the entries of an insert size distribution file as tab-separated text, optionally limited
 * to chosen samples and libraries. The run method first calls EmpiricalInsertSizeDistribution.init
 * with the optional implementation version, then opens the file. It writes one header line and
 * iterates the file's read-group-to-distribution entries, asking each matching distribution to
 * print its own rows. The output stream defaults to System.out and is not closed here.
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
import org.tornenex.sv.metadata.isize.EmpiricalInsertSizeDistribution;
import org.tornenex.sv.metadata.isize.InsertSizeDistributionFile;
import org.tornenex.sv.util.io.FileLocation;

/**
 * Utility program for printing insert size distributions.
 *
 */
public class PrintInsertSizeDistributions extends CommandLineProgram {
	@Input(fullName = "inputFile", shortName = "I", doc = "Insert size distribution file", required = true)
    private FileLocation mInputFile = null;

	@Output(fullName = "outputFile", shortName = "O", doc = "Output file (default stdout)", required = false)
    private PrintStream mOutputStream = System.out;

	@Argument(fullName = "sample", shortName = "sample", doc = "Sample or samples to plot", required = false)
	private List<String> mSampleList = null;

	@Argument(fullName = "library", shortName = "library", doc = "Library or libraries to plot", required = false)
	private List<String> mLibraryList = null;

	@Argument(fullName = "implementation", shortName = "implementation", doc = "Implementation version", required = false)
	private Integer mImplementationVersion = null;

	public static void main(String[] args) throws Exception {
		run(new PrintInsertSizeDistributions(), args);
	}

	@Override
	protected int run() {
		// This is called before the file is opened or iterated. The version is passed through even
		// when it is null because the argument was omitted.
		EmpiricalInsertSizeDistribution.init(mImplementationVersion);
		PrintStream stream = mOutputStream;
		Set<String> sampleSet = convertToSet(mSampleList);
		Set<String> librarySet = convertToSet(mLibraryList);
		InsertSizeDistributionFile distFile = new InsertSizeDistributionFile(mInputFile);
		// The header is written once, before any distribution adds its rows.
		stream.println("SAMPLE\tLIBRARY\tREADGROUP\tISIZE\tVALUE");
		for (Iterator<Map.Entry<ReadGroupPath, EmpiricalInsertSizeDistribution>> iterator = distFile.iterator(); iterator.hasNext();) {
			Map.Entry<ReadGroupPath, EmpiricalInsertSizeDistribution> entry = iterator.next();
			ReadGroupPath path = entry.getKey();
			// Entries whose read group fails the sample or library filter are skipped without
			// being printed.
			if (!matches(path, sampleSet, librarySet)) continue;
			EmpiricalInsertSizeDistribution eisd = entry.getValue();
			eisd.printRepresentation(path, stream);
		}
		return 0;
	}

	/**
	 * A null set disables that filter, and both filters must pass. With sampleSet {S1} and
	 * librarySet null, a path with sample S1 matches whatever its library, while sample S2 is
	 * rejected.
	 */
	private boolean matches(ReadGroupPath path, Set<String> sampleSet, Set<String> librarySet) {
		if (sampleSet != null && !sampleSet.contains(path.getSampleId())) return false;
		if (librarySet != null && !librarySet.contains(path.getLibraryId())) return false;
		return true;
	}

	/**
	 * A null list stays null so that no filter is applied. An empty list gives an empty set, which
	 * rejects every read group.
	 */
	private Set<String> convertToSet(List<String> list) {
		return list == null ? null : new HashSet<String>(list);
	}
}
