/*
 * Gathers, for each read group path, a sorted map from insert size to a value and keeps only paths
 * that pass the sample and library filters. It writes them as a tab separated table and runs an R
 * script on it to make the output file. Distributions give their bin probabilities. Histograms
 * give either the fractions of pairs at each absolute insert size or, when reduced plotting is on,
 * the probabilities of the distribution built from them. Settings must be made before plot, and
 * setOutputFile is required because both the R command and a retained data file use it.
 */
package org.tornenex.sv.metadata.isize;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.tornenex.sv.metadata.ReadGroupPath;
import org.tornenex.sv.util.CommandRunner;
import org.tornenex.sv.util.RUtilities;

/**
 * Plots insert size distributions or histograms (one page per read group path) with an R script.
 */
public class InsertSizeDistributionPlotter {
    private static final Logger log = Logger.getLogger(InsertSizeDistributionPlotter.class);
    private static final String PLOTTING_SCRIPT = "metadata/plot_insert_size_distributions.R";

    private boolean mRetainFiles = false;
    private File mOutputFile = null;
    private Set<String> mSampleSet = null;
    private Set<String> mLibrarySet = null;
    private boolean mPlotReducedDistributions = false;

    /** If true, the data file given to R is written in the current directory and kept. */
    public void setRetainFiles(boolean value) {
        mRetainFiles = value;
    }

    public void setOutputFile(File value) {
        mOutputFile = value;
    }

    /** Samples to plot (null for all). */
    public void setSampleSet(Set<String> value) {
        mSampleSet = value;
    }

    /** Libraries to plot (null for all). */
    public void setLibrarySet(Set<String> value) {
        mLibrarySet = value;
    }

    /** If true, histograms are plotted as the (truncated) distributions made from them. */
    public void setPlotReducedDistributions(boolean value) {
        mPlotReducedDistributions = value;
    }

    public void plot(InsertSizeDistributionFile distFile) {
        // A TreeMap orders the paths, and so the rows and pages, by the natural order of
        // ReadGroupPath.
        Map<ReadGroupPath,SortedMap<Integer,Double>> data = new TreeMap<>();
        for (Map.Entry<ReadGroupPath,EmpiricalInsertSizeDistribution> entry : distFile) {
            if (matches(entry.getKey())) {
                data.put(entry.getKey(), getProbabilities(entry.getValue()));
            }
        }
        distFile.close();
        plot(data);
    }

    public void plot(InsertSizeHistogramFile histFile) {
        Map<ReadGroupPath,SortedMap<Integer,Double>> data = new TreeMap<>();
        for (Map.Entry<ReadGroupPath,InsertSizeHistogram> entry : histFile.getHistogramMap().entrySet()) {
            if (!matches(entry.getKey())) {
                continue;
            }
            InsertSizeHistogram histogram = entry.getValue();
            if (mPlotReducedDistributions) {
                data.put(entry.getKey(), getProbabilities(EmpiricalInsertSizeDistribution.create(histogram)));
            } else {
                data.put(entry.getKey(), getFractions(histogram));
            }
        }
        histFile.close();
        plot(data);
    }

    /**
     * A null set applies no filter at its level; a path must pass both levels.
     */
    private boolean matches(ReadGroupPath path) {
        return (mSampleSet == null || mSampleSet.contains(path.getSampleId())) &&
               (mLibrarySet == null || mLibrarySet.contains(path.getLibraryId()));
    }

    private SortedMap<Integer,Double> getProbabilities(EmpiricalInsertSizeDistribution eisd) {
        SortedMap<Integer,Double> map = new TreeMap<>();
        // Keys are the bin indexes 0 to getBinCount() minus 1, as the distribution defines them.
        for (int i = 0; i < eisd.getBinCount(); i++) {
            map.put(i, eisd.getProbability(i));
        }
        return map;
    }

    // Fraction of the pairs at each absolute insert size
    private SortedMap<Integer,Double> getFractions(InsertSizeHistogram histogram) {
        SortedMap<Integer,Double> map = new TreeMap<>();
        // For an empty histogram the total is zero, but then there are no entries to divide by it.
        long total = histogram.getHistogram().values().stream().mapToLong(Long::longValue).sum();
        for (Map.Entry<Integer,Long> entry : histogram.getHistogram().entrySet()) {
            // Negative and positive sizes of the same length fold into one point: counts of 2 at
            // -300 and 6 at 300, with a total of 8, give 0.25 plus 0.75, so 1.0 at 300.
            map.merge(StrictMath.abs(entry.getKey()), (double) entry.getValue() / total, Double::sum);
        }
        return map;
    }

    private void plot(Map<ReadGroupPath,SortedMap<Integer,Double>> data) {
        File dataFile = null;
        try {
            // A retained file takes the output file's name without its directories plus .dat and
            // is written in the current directory; otherwise a temporary file is used.
            dataFile = mRetainFiles ? new File(mOutputFile.getName() + ".dat") : File.createTempFile("isize_plot_", ".dat");
            try (PrintWriter writer = new PrintWriter(dataFile)) {
                writer.println("SAMPLE\tLIBRARY\tREADGROUP\tISIZE\tVALUE");
                for (Map.Entry<ReadGroupPath,SortedMap<Integer,Double>> entry : data.entrySet()) {
                    for (Map.Entry<Integer,Double> bin : entry.getValue().entrySet()) {
                        writer.println(entry.getKey().format("\t") + '\t' + bin.getKey() + '\t' + bin.getValue());
                    }
                }
            }
            // The script takes the data file, then the output file, as its arguments.
            String[] command = { "Rscript", RUtilities.findRScript(PLOTTING_SCRIPT), dataFile.getPath(), mOutputFile.getPath() };
            CommandRunner runner = new CommandRunner();
            // Standard error is merged into standard output so that the failure message carries
            // the script's errors.
            runner.setMergeOutput(true);
            int status = runner.runCommand(command, null, null);
            if (status != 0) {
                throw new RuntimeException("Error running R script (status " + status + "): " + runner.getStandardOutputString());
            }
            log.debug(runner.getStandardOutputString());
        } catch (IOException exc) {
            throw new UncheckedIOException("Error writing plot data file: " + exc.getMessage(), exc);
        } finally {
            // Runs even when the script fails, so a temporary data file is removed whichever way
            // the method exits; a retained file is kept.
            if (dataFile != null && !mRetainFiles) {
                dataFile.delete();
            }
        }
    }
}
