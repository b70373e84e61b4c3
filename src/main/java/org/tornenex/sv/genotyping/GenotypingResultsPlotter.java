/*
 * Builds and runs an Rscript command that plots genotyping results for a list of sites, with input
 * taken either from a VCF or from run-directory and auxiliary-file options. Callers set options
 * through the setters and then call plotSites, which checks the input combination and then runs
 * runPlotter. When a VCF is set, createDataFile streams the VCF, keeps the records whose ID is in
 * the site list, and writes a tab-separated table with one column per sample. That temporary
 * file's path is passed to the script. A sample list is also written to a temporary file unless it
 * names a ".list" file. Script output is merged and echoed, and a nonzero exit status raises a
 * RuntimeException.
 */
package org.tornenex.sv.genotyping;

import htsjdk.variant.variantcontext.Allele;
import htsjdk.variant.variantcontext.Genotype;
import htsjdk.variant.variantcontext.VariantContext;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.tornenex.sv.commandline.ArgumentException;
import org.tornenex.sv.commandline.CommandLineParser;
import org.tornenex.sv.util.CommandRunner;
import org.tornenex.sv.util.RUtilities;
import org.tornenex.sv.util.io.ErrorCheckingPrintWriter;
import org.tornenex.sv.util.vc.GenotypeUtilities;
import org.tornenex.sv.util.vc.VariantContextUtilities;
import org.tornenex.sv.util.vcf.VCFReader;

public class GenotypingResultsPlotter {

    private static final String DEFAULT_AUXFILE_PLOTTING_SCRIPT = "genotyping/plot_cnps.R";
    private static final String DEFAULT_VCF_PLOTTING_SCRIPT = "genotyping/plot_cnps_from_vcf.R";

    /**
     * When null, runPlotter picks the VCF or auxfile default script depending on whether mVCFFile
     * is set.
     */
    private String mPlottingScript = null;
    private boolean mDebug = false;
    private boolean mVerbose = false;
    private boolean mPretty = false;
    private File mOutputFile = null;
    private String mOutputFileFormat = null;

    // VCF-specific parameters
    private File mVCFFile = null;

    // Auxfile-specific parameters
    private File mRunDirectory = null;
    private File mPartitionMapFile = null;
    private String mAuxFilePrefix = null;
    private File mGenderMapFile = null;
    private File mTruthDataFile = null;

    // Parameters for both VCF and auxfile inputs
    private List<String> mSampleList = null;
    private File mSampleGroupFile = null;
    private File mExcludedSiteSampleFile = null;

    public void setDebug(boolean value) {
        mDebug = value;
    }

    public void setVerbose(boolean value) {
        mVerbose = value;
    }

    public void setPretty(boolean value) {
        mPretty = value;
    }

    public void setOutputFile(File value) {
        mOutputFile = value;
    }

    public void setOutputFileFormat(String value) {
        mOutputFileFormat = value;
    }

    public void setVcfFile(File value) {
        mVCFFile = value;
    }

    public void setAuxFilePrefix(String value) {
        mAuxFilePrefix = value;
    }

    public void setRunDirectory(File value) {
        mRunDirectory = value;
    }

    public void setPartitionMapFile(File value) {
        mPartitionMapFile = value;
    }

    public void setGenderMapFile(File value) {
        mGenderMapFile = value;
    }

    public void setTruthDataFile(File value) {
        mTruthDataFile = value;
    }

    /**
     * Entries are either one path ending in ".list" or comma-delimited sample ids;
     * createSampleFile handles both forms.
     */
    public void setSampleList(List<String> sampleList) {
        mSampleList = sampleList;
    }

    public void setSampleGroupFile(File value) {
        mSampleGroupFile = value;
    }

    public void setExcludedSiteSampleFile(File excludedSiteSampleFile) {
        mExcludedSiteSampleFile = excludedSiteSampleFile;
    }

    public void setPlottingScript(String value) {
        mPlottingScript = value;
    }

    public void plotSites(List<String> siteList) {
        // A VCF cannot be combined with auxfile inputs, but runDirectory and auxFilePrefix may be
        // set together.
        if (mVCFFile != null && (mRunDirectory != null || mAuxFilePrefix != null)) {
            throw new ArgumentException("Specify only one of -vcfFile or -runDirectory or -auxFilePrefix");
        }

        runPlotter(siteList);
    }

    private void runPlotter(List<String> siteList) {
        // An explicit script wins; otherwise the default follows the input mode.
        String script = (mPlottingScript != null ?
                            mPlottingScript :
                            (mVCFFile == null ? DEFAULT_AUXFILE_PLOTTING_SCRIPT : DEFAULT_VCF_PLOTTING_SCRIPT));
        script = RUtilities.findRScript(script);

        List<String> command = new ArrayList<String>();
        command.add("Rscript");
        command.add(script);

        if (mDebug) {
            command.add("--debug"); command.add("true");
        }
        // Debug mode also turns on verbose output in the script.
        if (mDebug || mVerbose) {
            command.add("--verbose"); command.add("true");
        }
        if (mPretty) {
            command.add("--pretty"); command.add("true");
        }
        // Sites are joined with commas, so ["S1","S2"] becomes "S1,S2", and an empty list gives an
        // empty argument.
        command.add("--site"); command.add(formatSiteList(siteList));
        // The output file is always passed; a null file is sent as "NA".
        command.add("--outputFile"); command.add(formatPath(mOutputFile));
        if (mOutputFileFormat != null) {
            command.add("--outputFileFormat"); command.add(mOutputFileFormat);
        }

        if (mVCFFile != null) {
            // The whole VCF is read and the filtered table is written before the script starts, so
            // the script sees a complete file.
            File dataFile = createDataFile(siteList);
            command.add("--dataFile"); command.add(dataFile.getPath());
        }

        if (mAuxFilePrefix != null) {
            command.add("--auxFilePrefix"); command.add(mAuxFilePrefix);
        }
        if (mRunDirectory != null) {
            command.add("--runDirectory"); command.add(formatPath(mRunDirectory));
        }
        if (mPartitionMapFile != null) {
            command.add("--partitionMapFile"); command.add(formatPath(mPartitionMapFile));
        }
        if (mGenderMapFile != null) {
            command.add("--genderMapFile"); command.add(formatPath(mGenderMapFile));
        }
        if (mTruthDataFile != null) {
            command.add("--truthDataFile"); command.add(formatPath(mTruthDataFile));
        }

        // createSampleFile returns null for an empty list, which formatPath turns into "NA".
        if (mSampleList != null) {
            File sampleFile = createSampleFile();
            command.add("--sampleFile"); command.add(formatPath(sampleFile));
        }
        if (mSampleGroupFile != null) {
            command.add("--sampleGroupFile"); command.add(formatPath(mSampleGroupFile));
        }
        if (mExcludedSiteSampleFile != null) {
            command.add("--excludedSiteSampleFile"); command.add(formatPath(mExcludedSiteSampleFile));
        }

        ErrorCheckingPrintWriter verboseOutputWriter = null;
        CommandRunner runner = new CommandRunner();
        // Merging sends the script's error stream along with its standard output, so both are
        // captured together.
        runner.setMergeOutput(true);
        if (mDebug || mVerbose) {
            // In debug or verbose mode, output is also directed to a writer on System.out.
            verboseOutputWriter = new ErrorCheckingPrintWriter(System.out);
            runner.setStandardOutputDestination(verboseOutputWriter);
        }

        int status = runner.runCommand(toArray(command), null, null);
        String scriptOutput = runner.getStandardOutputString();
        // Flushed so streamed output appears before the captured text is printed.
        if (verboseOutputWriter != null) { verboseOutputWriter.flush(); }

        if (scriptOutput != null && scriptOutput.length() > 0) {
            System.out.println(scriptOutput);
        }

        // The status is checked only after the output has been printed, so the script's messages
        // stay visible when it fails.
        if (status != 0) {
            throw new RuntimeException("Error running R script");
        }
    }

    private String formatSiteList(List<String> siteList) {
        StringBuilder builder = new StringBuilder();

        for (String site : siteList) {
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(site);
        }

        return builder.toString();
    }

    /**
     * "NA" is used for every missing value sent to the script, matching the data-file convention.
     */
    private String formatPath(File file) {
        return (file == null ? "NA" : file.getPath());
    }

    private String[] toArray(List<String> list) {
        return list.toArray(new String[list.size()]);
    }

    private File createSampleFile() {
        if (mSampleList != null && !mSampleList.isEmpty()) {
            // A single ".list" entry is passed through as an existing file and is not copied or
            // deleted.
            if (mSampleList.size() == 1 && mSampleList.get(0).endsWith(".list")) {
                // Assume that this is a file containing the list of sample(s)
                return new File(mSampleList.get(0));
            }
            else {
                // Assume that this is a comma-delimited list of sample ids
                List<String> sampleList = CommandLineParser.parseStringList(mSampleList);
                // The temporary file lives until the JVM exits, so the script can still read it
                // after this method returns.
                File sampleFile = makeTempFile();
                try {
                    ErrorCheckingPrintWriter sampleWriter = new ErrorCheckingPrintWriter(new FileWriter(sampleFile));
                    for (String sample : sampleList) {
                        sampleWriter.println(sample);
                    }
                    sampleWriter.close();
                }
                catch (IOException exc) {
                    // IO failures are rethrown unchecked, which aborts the plot before the script
                    // runs.
                    throw new RuntimeException(exc.getMessage(), exc);
                }
                return sampleFile;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private File createDataFile(List<String> siteList) {
        File dataFile = makeTempFile();
        VCFReader vcfReader = new VCFReader(mVCFFile);
        PrintWriter writer = new ErrorCheckingPrintWriter(dataFile);
        try {
            // The header has 14 fixed columns followed by one column per VCF sample, in the same
            // order that writeVariantContextData emits them.
            printDataFileHeader(vcfReader.getSampleList(), writer);

            for (Iterator<VariantContext> iterator = vcfReader.iterator(); iterator.hasNext();) {
                VariantContext vc = iterator.next();

                // Only records whose ID matches a requested site are written; sites absent from
                // the VCF simply produce no row.
                if (siteList.contains(vc.getID())) {
                    writeVariantContextData(vc, writer);
                }
            }
        } finally {
            vcfReader.close();
            // Both the reader and the writer are closed even if a record fails, for example on an
            // unsupported SVTYPE.
            if (writer != null) { writer.close(); }
        }
        return dataFile;
    }

    private void printDataFileHeader(List<String> sampleList, PrintWriter writer) {
        StringBuilder builder = new StringBuilder();

        addField(builder, "ID");
        addField(builder, "CHROM");
        addField(builder, "START");
        addField(builder, "END");
        addField(builder, "LEFTSTART");
        addField(builder, "LEFTEND");
        addField(builder, "RIGHTSTART");
        addField(builder, "RIGHTEND");
        addField(builder, "ELENGTH");
        addField(builder, "M1");
        addField(builder, "M2");
        addField(builder, "MWEIGHTS");
        addField(builder, "EXPMEAN");
        addField(builder, "CNQUAL");

        if (sampleList != null) {
            for (String sample : sampleList) {
                addField(builder, sample);
            }
        }

        writer.println(builder);
    }

    /**
     * Writes one tab-separated row per matching record: the fixed columns first, then one
     * colon-joined cell per genotype.
     */
    private void writeVariantContextData(VariantContext vc, PrintWriter writer) {
        StringBuilder builder = new StringBuilder();

        addField(builder, vc.getID());
        addField(builder, vc.getContig());
        addField(builder, vc.getStart());
        addField(builder, vc.getEnd());
        // LEFTSTART/LEFTEND hold the min/max start of the interval and RIGHTSTART/RIGHTEND hold
        // the min/max end.
        addField(builder, VariantContextUtilities.getIntervalMinStart(vc));
        addField(builder, VariantContextUtilities.getIntervalMaxStart(vc));
        addField(builder, VariantContextUtilities.getIntervalMinEnd(vc));
        addField(builder, VariantContextUtilities.getIntervalMaxEnd(vc));
        addField(builder, VariantContextUtilities.getAttributeAsInteger(vc, "GSELENGTH"));
        addField(builder, formatDouble(vc, "GSM1"));
        addField(builder, formatDoubleList(vc, "GSM2"));
        addField(builder, formatDoubleList(vc, "GSGMMWEIGHTS"));
        addField(builder, formatDouble(vc, "GSEXPMEAN"));
        addField(builder, formatDouble(vc, "GSCNQUAL"));

        String svType = VariantContextUtilities.getAttributeAsString(vc, "SVTYPE");
        // Only DEL and CNV records can be decoded; any other type, including a missing SVTYPE,
        // throws and aborts the whole data file.
        if (svType == null || !(svType.equals("DEL") || svType.equals("CNV"))) {
            // TODO Add more SVTYPE mappings
            throw new RuntimeException("Plotting does not support SVTYPE of " + svType);
        }

        for (Genotype gt : vc.getGenotypes()) {
            CopyNumberGenotype copyNumberGenotype = decodeGenotype(svType, gt);

            // Each cell is CNF:CN:quality:pairs, e.g. 1.5, 2, 37.0, 12 gives
            // "1.5000000000:2:37.0000000000:12"; any missing part becomes "NA".
            addField(builder, formatDouble(copyNumberGenotype.getFractionalCopyNumber()) +
                        ":" + format(copyNumberGenotype.getCopyNumber()) +
                        ":" + formatDouble(copyNumberGenotype.getCopyNumberQuality()) +
                        ":" + format(copyNumberGenotype.getPairCount()));
        }

        writer.println(builder);
    }

    private CopyNumberGenotype decodeGenotype(String svType, Genotype gt) {
        // For deletions, decode the copy number from the number of reference alleles in the sample GT value.
        // The quality score is taken from the GQ field.

        Integer copyNumber;
        Double copyNumberQuality;
        // For DEL the copy number comes from the GT call and the quality from GQ; CNV records read
        // copy-number attributes directly.
        if (svType.equals("DEL")) {
            copyNumber = decodeDELCopyNumber(gt);
            copyNumberQuality = GenotypeUtilities.getGenotypeQuality(gt);
        }
        else {
            // TODO Add more SVTYPE mappings from GT to copy number
            copyNumber = GenotypeUtilities.getCopyNumber(gt);
            copyNumberQuality = GenotypeUtilities.getCopyNumberQuality(gt);
        }

        // CNF and GSPC are read the same way for both supported types.
        Double cnf = GenotypeUtilities.getAttributeAsDouble(gt, "CNF");
        Integer pairCount = GenotypeUtilities.getAttributeAsInteger(gt, "GSPC");

        return new CopyNumberGenotype(copyNumber, copyNumberQuality, cnf, pairCount);
    }

    /**
     * Counts reference alleles: 0/1 gives 1, 1/1 gives 0, 0/0 gives 2, and any no-call allele such
     * as ./. gives null.
     */
    private Integer decodeDELCopyNumber(Genotype gt) {
        int copyNumber = 0;
        for (Allele allele : gt.getAlleles()) {
            if (allele.isNoCall()) { return null; }
            if (allele.isReference()) { copyNumber++; }
        }
        return copyNumber;
    }

    /**
     * A tab is added only when the builder already holds text, so fields come out tab-separated
     * with no leading tab, and null becomes "NA".
     */
    protected void addField(StringBuilder builder, Object value) {
        if (builder.length() > 0) { builder.append('\t'); }
        builder.append(value == null ? "NA" : value.toString());
    }

    private String format(Object value) {
        if (value == null) {
            return "NA";
        }
        return value.toString();
    }

    /**
     * Fixed ten decimal places, e.g. 0.25 becomes "0.2500000000".
     */
    private static final String DOUBLE_FORMAT = "%1.10f";

    private String formatDouble(Double value) {
        // NaN is treated like a missing value, so the script sees "NA" rather than "NaN".
        if (value == null || value.isNaN()) {
            return "NA";
        }

        return String.format(DOUBLE_FORMAT, value);
    }

    private String formatDouble(VariantContext vc, String attribute) {
        return formatDouble(VariantContextUtilities.getAttributeAsDouble(vc, attribute));
    }

    private String formatDoubleList(VariantContext vc, String attribute) {
        // A missing attribute gives "NA"; otherwise each element is formatted and the results are
        // comma-joined, e.g. {0.5, 1} gives "0.5000000000,1.0000000000".
        double[] values = VariantContextUtilities.getAttributeAsDoubleArray(vc, attribute);

        if (values == null) {
            return "NA";
        }

        StringBuilder builder = new StringBuilder();
        for (double value : values) {
            if (builder.length() > 0) { builder.append(","); }
            builder.append(formatDouble(value));
        }

        return builder.toString();
    }

    private File makeTempFile() {
        try {
            // Files are deleted only at JVM exit, so repeated calls in one process accumulate
            // temporary files until then.
            File tempFile = File.createTempFile("tmp_plot_gt_results", ".dat");
            tempFile.deleteOnExit();
            return tempFile;
        }
        catch (IOException exc) {
            throw new RuntimeException("Cannot create temporary file: " + exc.getMessage(), exc);
        }
    }

    /**
     * Holds the decoded per-sample values for one genotype cell; any field may be null, and each
     * null field prints as "NA".
     */
    private static class CopyNumberGenotype {
        private Integer mCopyNumber;
        private Double mCopyNumberQuality;
        private Double mFractionalCopyNumber;
        private Integer mPairCount;

        private CopyNumberGenotype(Integer copyNumber, Double copyNumberQuality, Double fractionalCopyNumber, Integer pairCount) {
            mCopyNumber = copyNumber;
            mCopyNumberQuality = copyNumberQuality;
            mFractionalCopyNumber = fractionalCopyNumber;
            mPairCount = pairCount;
        }

        public Integer getCopyNumber() { return mCopyNumber; }
        public Double getCopyNumberQuality() { return mCopyNumberQuality; }
        public Double getFractionalCopyNumber() { return mFractionalCopyNumber; }
        public Integer getPairCount() { return mPairCount; }
    }
}
