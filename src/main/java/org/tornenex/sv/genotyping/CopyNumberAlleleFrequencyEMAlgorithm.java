/*
 * Estimates copy-number allele frequencies per population for one variant by running an R EM
 * script. Each genotype's sample, ploidy and copy-number log-likelihood or posterior vector goes
 * into a temp data file, plus an optional sample-to-population file. The script runs through
 * Rscript with options for those files and the copy-number range, and each data line of its output
 * becomes a Result keyed by population. The genotyping context holding the reference, ploidy map
 * and gender map is built once on first use and cached. Setting those fields after that point does
 * not change the cached context.
 */
package org.tornenex.sv.genotyping;

import htsjdk.variant.variantcontext.Genotype;
import htsjdk.variant.variantcontext.VariantContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tornenex.sv.commandline.ArgumentException;
import org.tornenex.sv.metadata.MetaData;
import org.tornenex.sv.metadata.gender.GenderMap;
import org.tornenex.sv.metadata.ploidy.PloidyMap;
import org.tornenex.sv.util.CollectionUtilities;
import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.RUtilities;
import org.tornenex.sv.util.fasta.IndexedFastaFile;
import org.tornenex.sv.util.io.ErrorCheckingPrintWriter;
import org.tornenex.sv.util.vc.GenotypeUtilities;
import org.tornenex.sv.util.vc.VariantContextUtilities;

public class CopyNumberAlleleFrequencyEMAlgorithm {
    /**
     * Resolved through RUtilities.findRScript only on the first call to getRScript and cached in
     * mRScript.
     */
    private static final String DEFAULT_EM_SCRIPT = "genotyping/estimate_cnv_allele_frequencies.R";

    private boolean mDebug = false;
    private boolean mVerbose = false;
    /**
     * When set, temp files get fixed names in this directory and are kept; when null, unique temp
     * files are created and deleted after a successful parse.
     */
    private String mTempFileLocation = null;

    /**
     * "CNP" selects copy-number log posteriors, "CNL" log likelihoods, and any other value is
     * passed to GenotypeUtilities as the name of a custom attribute.
     */
    private String mCNLKey = "CNP";
    /**
     * Null leaves the corresponding command-line option out, so the script applies its own range.
     */
    private Integer mMinimumCopyNumber = null;
    private Integer mMaximumCopyNumber = null;

    private IndexedFastaFile mReferenceFile = null;
    private PloidyMap mPloidyMap = null;
    private GenderMap mGenderMap = null;
    /**
     * Maps population name to the set of sample names in that population.
     */
    private Map<String,Set<String>> mPopulationMap = null;

    private GenotypingContext mGenotypingContext = null;
    private String mRScript = null;

    public void setVerbose(boolean value) {
        mVerbose = value;
    }

    public void setReferenceFile(IndexedFastaFile value) {
        mReferenceFile = value;
    }

    public void setPloidyMap(PloidyMap value) {
        mPloidyMap = value;
    }

    public void setGenderMap(GenderMap value) {
        mGenderMap = value;
    }

    public void setPopulationMap(Map<String,Set<String>> value) {
        mPopulationMap = value;
    }

    public void setCNLKey(String value) {
        mCNLKey = value;
    }

    public void setAlleleRange(int minValue, int maxValue) {
        mMinimumCopyNumber = minValue;
        mMaximumCopyNumber = maxValue;
    }

    public void setTempFileLocation(String value) {
        mTempFileLocation = value;
    }

    /**
     * Estimates allele frequencies for each population in the population map.
     * The individuals in each population are read from the population map.
     */
    public Map<String,Result> estimateAlleleFrequencies(VariantContext vc) {
        // Without a population map the list is null, no population file is written, and the script
        // gets no --populationFile.
        List<String> populationList =
                (mPopulationMap == null ? null : new ArrayList<String>(mPopulationMap.keySet()));
        return estimateAlleleFrequenciesInternal(vc, populationList);
    }

    /**
     * Estimates allele frequencies for each population listed in the argument.
     * The individuals in each population are read from the population map.
     */
    public Map<String,Result> estimateAlleleFrequencies(VariantContext vc, List<String> populationList) {
        // An explicit list takes precedence; null falls back to every population in the map.
        if (populationList == null && mPopulationMap != null) {
            populationList = new ArrayList<String>(mPopulationMap.keySet());
        }
        return estimateAlleleFrequenciesInternal(vc, populationList);
    }

    /**
     * Estimates allele frequencies for the named population.
     * The individuals in the population are read from the population map.
     */
    public Result estimateAlleleFrequencies(VariantContext vc, String population) {
        List<String> populationList =
                (population == null ? null : Arrays.asList(new String[]{ population }));
        Map<String,Result> map = estimateAlleleFrequenciesInternal(vc, populationList);
        // Returns null when the parsed output has no entry under this name, which always holds for
        // a null population because parsed names are never null.
        return map.get(population);
    }

    /**
     * Main internal driver method to estimate allele frequencies.
     */
    private Map<String,Result> estimateAlleleFrequenciesInternal(VariantContext vc, List<String> populationList) {
        // deleteOnExit is false because cleanup happens after parsing below.
        File dataFile = makeTempFile("cnv_em_data", "dat", false);
        writeEMDataFile(vc, mCNLKey, dataFile);

        File popFile = null;
        if (populationList != null) {
            popFile = makeTempFile("cnv_em_pops", "dat", false);
            writeEMPopulationFile(vc, populationList, popFile);
        }

        List<String> command = new ArrayList<String>();
        command.add("Rscript");
        command.add(getRScript());
        // Debug takes precedence over verbose, so at most one of the two flags reaches the script.
        if (mDebug) {
            command.add("--debug");
            command.add("true");
        } else if (mVerbose) {
            command.add("--verbose");
            command.add("true");
        }
        command.add("--dataFile");
        command.add(dataFile.toString());

        if (popFile != null) {
            command.add("--populationFile");
            command.add(popFile.toString());
        }

        if (mMinimumCopyNumber != null) {
            command.add("--minimumCopyNumber");
            command.add(mMinimumCopyNumber.toString());
        }
        if (mMaximumCopyNumber != null) {
            command.add("--maximumCopyNumber");
            command.add(mMaximumCopyNumber.toString());
        }

        String[] commandArray = command.toArray(new String[command.size()]);
        String output = RUtilities.runSimpleCommand(commandArray, getGenotypingContext().getTempDirectory());

        Map<String,Result> result;
        try {
            // An ArgumentException thrown by parseEMOutput is also caught here and rewrapped as a
            // RuntimeException with the command line.
            result = parseEMOutput(output);
        } catch (Throwable exc) {
            throw new RuntimeException("Error running script " + CollectionUtilities.join(command) +
                                       " : " + exc.getMessage(), exc);
        }

        // Files survive when a fixed location is set, and also whenever parsing threw, since the
        // exception leaves before this point.
        if (mTempFileLocation == null) {
            dataFile.delete();
            if (popFile != null) {
                popFile.delete();
            }
        }

        return result;
    }

    /**
     * Writes one tab-separated row per genotype: the sample name, its ploidy from the genotyping
     * context, and the comma-joined copy-number values or "NA".
     */
    private void writeEMDataFile(VariantContext vc, String cnlKey, File file) {
        try (ErrorCheckingPrintWriter fileWriter = new ErrorCheckingPrintWriter(new FileWriter(file))) {
            fileWriter.println("SAMPLE\tPLOIDY\tCNL");
            for (Genotype gt : vc.getGenotypes()) {
                String sample = gt.getSampleName();
                int ploidy = getSamplePloidy(vc, sample);
                double[] cnlls = getCNLs(gt, cnlKey);
                fileWriter.println(sample + '\t' + ploidy + '\t' + formatCNLs(cnlls));
            }
        } catch (IOException exc) {
            throw new RuntimeException("Error writing data file " + file + ": " + exc.getMessage(), exc);
        }
    }

    private void writeEMPopulationFile(VariantContext vc, List<String> populationList, File file) {
        // Reached whenever a population list exists, so naming a population without a map fails
        // here. Populations absent from the map are skipped, and a sample in two populations gets
        // two rows.
        if (mPopulationMap == null) {
            throw new IllegalStateException("No population map specified");
        }

        try (ErrorCheckingPrintWriter fileWriter = new ErrorCheckingPrintWriter(new FileWriter(file))) {
            fileWriter.println("SAMPLE\tPOPULATION");
            for (String pop : populationList) {
                Set<String> sampleSet = mPopulationMap.get(pop);
                if (sampleSet != null) {
                    for (String sample : sampleSet) {
                        fileWriter.println(sample + '\t' + pop);
                    }
                }
            }
        } catch (IOException exc) {
            throw new RuntimeException("Error writing data file " + file + ": " + exc.getMessage(), exc);
        }
    }

    private double[] getCNLs(Genotype gt, String cnlKey) {
        if (cnlKey.equals("CNP")) {
            return GenotypeUtilities.getCopyNumberLogPosteriors(gt);
        } else if (cnlKey.equals("CNL")) {
            return GenotypeUtilities.getCopyNumberLogLikelihoods(gt);
        } else {
            return GenotypeUtilities.getCopyNumberLogLikelihoods(gt, cnlKey);
        }
    }

    /**
     * Uses "%f", i.e. six decimals: {-0.1, -2.5} becomes "-0.100000,-2.500000". A null or empty
     * array becomes "NA".
     */
    private String formatCNLs(double[] logLikelihoods) {
        if (logLikelihoods == null || logLikelihoods.length == 0) {
            return "NA";
        }

        StringBuilder builder = new StringBuilder();
        for (int i = 0;  i < logLikelihoods.length;  ++i) {
            if (i > 0) builder.append(',');
            builder.append(String.format("%f", logLikelihoods[i]));
        }
        return builder.toString();
    }

    /**
     * The first non-comment line must be exactly "SUCCESS"; "ERROR <msg>" becomes an
     * ArgumentException carrying msg, and anything else throws with the whole output. Each later
     * line is population, sample count, chromosome count, then frequencies, e.g.
     * "EUR\t100\t200\t0.9\t0.1" gives frequencies {0.9, 0.1}. A repeated population overwrites the
     * earlier value while keeping its original position in the LinkedHashMap.
     */
    private Map<String,Result> parseEMOutput(String output) {
        BufferedReader reader = new BufferedReader(new StringReader(output));
        String line = readNonCommentLine(reader);
        if (line == null) {
            throw new RuntimeException("No output from R command");
        } else if (!line.equals("SUCCESS")) {
            if (line.startsWith("ERROR")) {
                String message = line.substring("ERROR".length()).trim();
                throw new ArgumentException(message);
            }
            throw new RuntimeException(output);
        }

        Map<String,Result> resultMap = new LinkedHashMap<String,Result>();
        for (;;) {
            line = readNonCommentLine(reader);
            if (line == null) {
                break;
            }

            String[] fields = line.split("\t");
            // Requiring four fields guarantees at least one frequency per population.
            if (fields.length < 4) {
                throw new RuntimeException("Invalid data line: " + line);
            }

            String population = fields[0];
            int sampleCount = parseInt(fields[1]);
            int chromosomeCount = parseInt(fields[2]);
            double[] afs = new double[fields.length-3];
            for (int i = 3;  i < fields.length;  ++i) {
                // "NA" maps to NaN; any other non-numeric text throws NumberFormatException, which
                // the caller rewraps.
                afs[i-3] = (fields[i].equals("NA") ? Double.NaN : Double.parseDouble(fields[i]));
            }
            resultMap.put(population, new Result(population, sampleCount, chromosomeCount, afs));
        }

        return resultMap;
    }

    /**
     * Echoes '#' lines to standard output and skips them, but returns empty lines as they are; an
     * empty data line then splits to one field and fails the length check.
     */
    private String readNonCommentLine(BufferedReader reader) {
        try {
            for (;;) {
                String line = reader.readLine();
                if (line == null || line.length() == 0 || line.charAt(0) != '#') {
                    return line;
                }
                System.out.println(line);
            }
        } catch (IOException exc) {
            throw new RuntimeException(exc.getMessage(), exc);
        }
    }

    /**
     * Throws NumberFormatException for non-integer text such as "NA".
     */
    private int parseInt(String text) {
        return Integer.parseInt(text);
    }

    private String getRScript() {
        if (mRScript == null) {
            mRScript = RUtilities.findRScript(DEFAULT_EM_SCRIPT);
        }
        return mRScript;
    }

    /**
     * With mTempFileLocation set, the name is fixed as "tmp_gt_<name>.<suffix>", so repeated calls
     * reuse and overwrite the same file, and deleteOnExit is not applied.
     */
    private File makeTempFile(String name, String suffix, boolean deleteOnExit) {
        try {
            if (mTempFileLocation != null) {
                return new File(mTempFileLocation, "tmp_gt_" + name + "." + suffix);
            }

            String fileName = "tmp_gt_" + name + "_";
            File result = File.createTempFile(fileName, "." + suffix, getGenotypingContext().getTempDirectory());
            if (deleteOnExit) {
                result.deleteOnExit();
            }
            return result;
        } catch (IOException exc) {
            throw new RuntimeException(exc.getMessage(), exc);
        }
    }

    /**
     * Built on first call from the current reference file, ploidy map and gender map with a fresh
     * MetaData, then cached for all later calls.
     */
    private GenotypingContext getGenotypingContext() {
        if (mGenotypingContext == null) {
            GenotypingContext context = new GenotypingContext();
            context.setReferenceSequenceFile(mReferenceFile);
            context.setMetaData(MetaData.create());
            context.getMetaData().setPloidyMap(mPloidyMap);
            context.getMetaData().setGenderMap(mGenderMap);
            mGenotypingContext = context;
        }
        return mGenotypingContext;
    }

    /**
     * Ploidy is looked up through GenotypingUtilities for the interval covered by the variant,
     * using the cached context's metadata.
     */
    private int getSamplePloidy(VariantContext vc, String sample) {
        GenotypingContext context = getGenotypingContext();
        GenomeInterval interval = VariantContextUtilities.getInterval(vc);
        return GenotypingUtilities.getSamplePloidy(context, interval, sample);
    }


    /**
     * Class which holds the estimated allele frequencies for a population
     */
    public static class Result {
        private String mPopulation;
        private int mSampleCount;
        private int mChromosomeCount;
        /**
         * The constructor stores the parsed array as given and the getter returns that same array,
         * so callers share one instance.
         */
        private double[] mAlleleFrequencies;

        Result(String population, int sampleCount, int chromosomeCount, double[] alleleFrequencies) {
            this.mPopulation = population;
            this.mSampleCount = sampleCount;
            this.mChromosomeCount = chromosomeCount;
            this.mAlleleFrequencies = alleleFrequencies;
        }

        public String getPopulation() {
            return mPopulation;
        }

        public int getSampleCount() {
            return mSampleCount;
        }

        public int getChromosomeCount() {
            return mChromosomeCount;
        }

        public double[] getAlleleFrequencies() {
            return mAlleleFrequencies;
        }
    }
}
