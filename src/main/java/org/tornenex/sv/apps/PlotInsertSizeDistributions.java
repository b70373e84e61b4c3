/*
 * Plots insert size data from one input file to an output plot, reading the input as either a
 * distribution file or a histogram file. run parses the string flags, then settles the file type
 * from the fileType option or, if that is absent, from the input name. It initialises the
 * empirical distribution code with the implementation version and configures one plotter. Finally
 * it hands the plotter the opened file. The sample and library options become sets that are passed
 * to the plotter, and the debug flag becomes the plotter's retain-files setting.
 */
package org.tornenex.sv.apps;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.tornenex.gatk.utils.commandline.Argument;
import org.tornenex.gatk.utils.commandline.Hidden;
import org.tornenex.gatk.utils.commandline.Input;
import org.tornenex.gatk.utils.commandline.Output;
import org.tornenex.sv.commandline.ArgumentException;
import org.tornenex.sv.commandline.CommandLineParser;
import org.tornenex.sv.commandline.CommandLineProgram;
import org.tornenex.sv.metadata.isize.EmpiricalInsertSizeDistribution;
import org.tornenex.sv.metadata.isize.InsertSizeDistributionFile;
import org.tornenex.sv.metadata.isize.InsertSizeDistributionPlotter;
import org.tornenex.sv.metadata.isize.InsertSizeHistogramFile;
import org.tornenex.sv.util.io.FileLocation;

/**
 * This app creates a plot showing insert size distributions from the given insert size data file.
 */
public class PlotInsertSizeDistributions extends CommandLineProgram {

    @Input(fullName = "inputFile", shortName = "I", doc = "Insert size distribution or histogram file",
            required = true)
    private FileLocation mInputFile = null;

    @Output(fullName = "outputFile", shortName = "O", doc = "Output file (pdf)", required = true)
    private File mOutputFile = null;

    @Argument(fullName = "sample", shortName = "sample", doc = "Sample or samples to plot or .list file of samples",
              required = false)
    private List<String> mSampleList = null;

    @Argument(fullName = "library", shortName = "library", doc = "Library or libraries to plot or .list file of libraries",
              required = false)
    private List<String> mLibraryList = null;

    @Argument(fullName = "fileType", shortName = "fileType",
            doc = "File type (DIST or HIST, default is based on file name)", required = false)
    private String mFileType = null;

    @Argument(fullName = "debug", shortName = "debug",
            doc = "Data files (input to R) are generated in current directory and preserved for debugging",
            required = false)
    private String mDebugArg = null;
    /**
     * Set from mDebugArg in run and passed to the plotter as its retain-files setting.
     */
    private boolean mDebug = false;

    @Hidden
    @Argument(fullName = "plotReducedDistributions", shortName = "plotReducedDistributions",
            doc = "True to plot reduced distributions", required = false)
    private String mPlotReducedDistributionsArg = null;
    private boolean mPlotReducedDistributions = false;

    @Hidden
    @Argument(fullName = "implementation", shortName = "implementation",
            doc = "Implementation version", required = false)
    private Integer mImplementationVersion = null;


    public static void main(String[] args) throws Exception {
        run(new PlotInsertSizeDistributions(), args);
    }

    @Override
    protected int run() {
        if (mDebugArg != null) {
            mDebug = CommandLineParser.parseBoolean(mDebugArg);
        }

        if (mPlotReducedDistributionsArg != null) {
            mPlotReducedDistributions = CommandLineParser.parseBoolean(mPlotReducedDistributionsArg);
        }

        // An explicit type is checked without regard to case and then upper-cased, so "hist"
        // becomes HIST and matches the exact comparison below. Any other value, such as "bin",
        // throws.
        String fileType = mFileType;
        if (fileType == null) {
            fileType = guessFileType(mInputFile.getLocation());
        } else {
            if (!fileType.equalsIgnoreCase("DIST") && !fileType.equalsIgnoreCase("HIST")) {
                throw new IllegalArgumentException("Unrecognized file type (should be DIST or HIST): " + mFileType);
            }

            fileType = fileType.toUpperCase();
        }

        // Called before the plotter is built or any insert size file is opened.
        EmpiricalInsertSizeDistribution.init(mImplementationVersion);

        InsertSizeDistributionPlotter plotter = new InsertSizeDistributionPlotter();
        plotter.setRetainFiles(mDebug);
        plotter.setOutputFile(mOutputFile);
        // A null set here means the option was not given, because parseStringSet returns null
        // rather than an empty set.
        plotter.setSampleSet(parseStringSet(mSampleList));
        plotter.setLibrarySet(parseStringSet(mLibraryList));
        plotter.setPlotReducedDistributions(mPlotReducedDistributions);

        // fileType is always DIST or HIST by this point, so anything other than DIST is read as a
        // histogram.
        if (fileType.equals("DIST")) {
            InsertSizeDistributionFile distFile = new InsertSizeDistributionFile(mInputFile);
            plotter.plot(distFile);
        } else {
            InsertSizeHistogramFile histFile = new InsertSizeHistogramFile(mInputFile);
            plotter.plot(histFile);
        }

        return 0;
    }

    /**
     * Determines the type of insert size file based on the file name.
     * @param inputFile input file
     * @return file type name -- "DIST" for distribution files and "HIST" for histogram files
     */
    private String guessFileType(String inputFile) {
        // The match is on the exact lower-case suffix: "sample.dist.bin" gives DIST, while
        // "sample.DIST.BIN" or a plain ".bin" name falls through to the exception.
        if (inputFile.endsWith(".dist.bin")) {
            return "DIST";
        } else if (inputFile.endsWith(".hist.bin")) {
            return "HIST";
        } else {
            throw new ArgumentException("Cannot determine type of insert size disribution file: " + mInputFile);
        }
    }

    /**
     * Expands the option values through parseStringList and drops duplicates. It returns null when
     * the option was absent, and the caller passes that null on to the plotter.
     */
    private Set<String> parseStringSet(List<String> argumentList) {
        if (argumentList == null) {
            return null;
        }

        return new HashSet<String>(CommandLineParser.parseStringList(argumentList));
    }
}
