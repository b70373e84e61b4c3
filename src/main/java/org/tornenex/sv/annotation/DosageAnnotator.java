package org.tornenex.sv.annotation;

import htsjdk.variant.variantcontext.Genotype;
import htsjdk.variant.variantcontext.VariantContext;
import htsjdk.variant.vcf.VCFFormatHeaderLine;
import htsjdk.variant.vcf.VCFHeaderLine;
import htsjdk.variant.vcf.VCFHeaderLineType;
import htsjdk.variant.vcf.VCFInfoHeaderLine;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tornenex.sv.util.Dosage;
import org.tornenex.sv.util.vc.VariantContextUtilities;

/**
 * DosageAnnotator reports the dosage residuals computed from the genotyping status (GSDR)
 * and three additional agreement statistics that measure agreement between each site's
 * genotyping and the depth of coverage (GSDDR), read pair (GSPDR), and split read dosage
 * estimates (GSSDR).
 */
public class DosageAnnotator extends SVAnnotator {
    /** Number of fixed leading fields in aux file lines, before the per-sample fields */
    private static final int FIXED_FIELD_COUNT = 6;

    /** True if report header has already been written. */
    private boolean mWroteReportHeader = false;

    /** The Algorithm for computing dosage from genotype likelihoods */
    private DosageAlgorithm mDosageAlgorithm = null;

    /** Sample set for which to compute dosages. */
    private List<String> mSampleList = null;

    /** Header from the auxiliary files */
    private String[] mAuxFileHeader = null;

    /** Current event variant context, for checking if need to reset dosage data */
    private VariantContext mCurrentVariantContext = null;

    // Line-oriented evidence readers:
    // --------------------------------------------------
    private AuxFileReader mDepthProbReader = null;
    private AuxFileReader mPairProbReader = null;
    private AuxFileReader mSplitProbReader = null;

    // Dosage data for the current event:
    // --------------------------------------------------
    /** SV Genotype */
    private Map<String, Double> mVariantDosages = null;

    /** Depth of Coverage evidence */
    private Map<String, Double> mDepthDosages = null;

    /** Read Pair evidence */
    private Map<String, Double> mPairDosages = null;

    /** Split Read evidence */
    private Map<String, Double> mSplitDosages = null;

    /**
     * Initializes dosage algorithm and aux file reader objects.
     */
    @Override
    public void initialize() {
        super.initialize();

        mDosageAlgorithm = new DosageAlgorithm();

        String auxFilePrefix = getArguments().getAuxFilePrefix();
        if (auxFilePrefix != null) {
            File depthProbFile = AuxFileReader.getAuxFile(auxFilePrefix, ".depth.prob.dat");
            File pairProbFile = AuxFileReader.getAuxFile(auxFilePrefix, ".pair.prob.dat");
            File splitProbFile = AuxFileReader.getAuxFile(auxFilePrefix, ".split.prob.dat");

            if (depthProbFile.exists()) {
                mDepthProbReader = new AuxFileReader(depthProbFile);
            }
            if (pairProbFile.exists()) {
                mPairProbReader = new AuxFileReader(pairProbFile);
            }
            if (splitProbFile.exists()) {
                mSplitProbReader = new AuxFileReader(splitProbFile);
            }
        }
    }

    /**
     * Closes aux file readers, if present, and the base annotator.
     */
    @Override
    public void close() {
        closeAuxFile(mDepthProbReader);
        closeAuxFile(mPairProbReader);
        closeAuxFile(mSplitProbReader);

        super.close();
    }

    /**
     * Returns the VCF header lines for the annotations.
     */
    @Override
    public List<VCFHeaderLine> getDescriptions() {
        return Arrays.asList(
                new VCFInfoHeaderLine("GSDR", 1, VCFHeaderLineType.Float, "Genotyping dosage residual sum"),
                new VCFInfoHeaderLine("GSDDR", 1, VCFHeaderLineType.Float, "Genotyping dosage residual sum from read depth"),
                new VCFInfoHeaderLine("GSPDR", 1, VCFHeaderLineType.Float, "Genotyping dosage residual sum from read pairs"),
                new VCFInfoHeaderLine("GSSDR", 1, VCFHeaderLineType.Float, "Genotyping dosage residual sum from split reads"),
                new VCFFormatHeaderLine("GD", 1, VCFHeaderLineType.Float, "Genotyping likelihood dosage"),
                new VCFFormatHeaderLine("DD", 1, VCFHeaderLineType.Float, "Genotyping likelihood dosage from read depth"),
                new VCFFormatHeaderLine("PD", 1, VCFHeaderLineType.Float, "Genotyping likelihood dosage from read pairs"),
                new VCFFormatHeaderLine("SD", 1, VCFHeaderLineType.Float, "Genotyping likelihood dosage from split reads")
        );
    }

    /**
     * Returns dosage residual annotations for the variant overall, and from read depth, read pair and split read evidence.
     *
     * @param vc variant context
     *
     * @return Map of {annotation id, annotation value}
     */
    @Override
    public Map<String, Object> annotate(VariantContext vc) {
        Map<String, Object> resultMap = new HashMap<String, Object>();

        if (vc != mCurrentVariantContext) {
            computeAllDosages(vc);
        }

        Double dr = computeDosageResidualSum(vc, mVariantDosages);
        Double ddr = computeDosageResidualSum(vc, mDepthDosages);
        Double pdr = computeDosageResidualSum(vc, mPairDosages);
        Double sdr = computeDosageResidualSum(vc, mSplitDosages);

        // Optionally, write report of detailed dosage data for use in analysis tools.
        if (getWriteReport()) {
            if (mSampleList == null) {
                mSampleList = getArguments().getSampleList();
                if (mSampleList == null) {
                    mSampleList = VariantContextUtilities.getSampleList(vc); // Annotate all the samples.
                }
            }
            if (!mWroteReportHeader) {
                mWroteReportHeader = true;
                writeReportHeader();
            }
            writeReportLine(vc, dr, ddr, pdr, sdr, mVariantDosages);
        }

        resultMap.put("GSDR", dr);
        resultMap.put("GSDDR", ddr);
        resultMap.put("GSPDR", pdr);
        resultMap.put("GSSDR", sdr);

        return resultMap;
    }

    /**
     * Returns dosage annotation for the specified genotype.
     *
     *
     * @param vc variant context
     * @param gt specified genotype
     *
     * @return Map of {annotation id, annotation value}
     */
    @Override
    public Map<String, Object> annotate(VariantContext vc, Genotype gt) {
        Map<String, Object> resultMap = new HashMap<String, Object>();

        if (vc != mCurrentVariantContext) {
            computeAllDosages(vc);
        }

        String sampleName = gt.getSampleName();

        Double glDosage = mVariantDosages.get(sampleName);
        resultMap.put("GD", formatDosage(glDosage));

        if (mDepthDosages != null) {
            resultMap.put("DD", formatDosage(mDepthDosages.get(sampleName)));
        }
        if (mPairDosages != null) {
            resultMap.put("PD", formatDosage(mPairDosages.get(sampleName)));
        }
        if (mSplitDosages != null) {
            resultMap.put("SD", formatDosage(mSplitDosages.get(sampleName)));
        }

        return resultMap;
    }

    /**
     * Writes report header.
     */
    private void writeReportHeader() {
        StringBuilder builder = new StringBuilder();
        addField(builder, "ID");
        addField(builder, "GSDR");
        addField(builder, "GSDDR");
        addField(builder, "GSPDR");
        addField(builder, "GSSDR");
        for (String sample : mSampleList) {
            addField(builder, sample);
        }
        getReportWriter().println(builder.toString());
    }

    /**
     * Writes a line of report to the writer
     */
    private void writeReportLine(VariantContext vc, Double dr, Double ddr, Double pdr, Double sdr, Map<String, Double> dosageMap) {
        // Write report line to report writer:
        StringBuilder builder = new StringBuilder();
        addField(builder, vc.getID());
        addField(builder, formatDouble("%f", dr));
        addField(builder, formatDouble("%f", ddr));
        addField(builder, formatDouble("%f", pdr));
        addField(builder, formatDouble("%f", sdr));

        for (String sample : mSampleList) {
            addField(builder, formatDouble("%f", dosageMap.get(sample)));
        }

        getReportWriter().println(builder.toString());
    }

    /**
     * Computes dosage estimates for the current event.
     */
    private void computeAllDosages(VariantContext vc) {
        String id = vc.getID();
        mVariantDosages = computeDosages(vc);
        mDepthDosages = computeAuxDosages(id, mDepthProbReader);
        mPairDosages = computeAuxDosages(id, mPairProbReader);
        mSplitDosages = computeAuxDosages(id, mSplitProbReader);

        mCurrentVariantContext = vc;
    }

    /**
     * Computes dosage estimates from genotype likelihood scores.
     */
    private Map<String, Double> computeDosages(VariantContext vc) {
        return mDosageAlgorithm.computeDosageMap(vc);
    }

    /**
     * Computes dosage residuals for the given variant.
     *
     * @return null if there is no dosage map, otherwise a non-negative score.
     */
    private Double computeDosageResidualSum(VariantContext vc, Map<String, Double> dosageMap) {
        if (dosageMap == null) {
            return null;
        }
        double sum = 0;
        for (Genotype gt : vc.getGenotypes()) {
            String sample = gt.getSampleName();
            Double dosage = dosageMap.get(sample);
            if (dosage == null || dosage.isNaN()) {
                dosage = 0.5; // Missing dosage information is ambiguous: counts as the maximum residual
            }

            double residual = StrictMath.abs(dosage - StrictMath.rint(dosage));
            sum += residual;
        }
        return sum;
    }

    /**
     * Formats dosage value as an annotation value.
     */
    private Object formatDosage(double value) {
        if (Double.isNaN(value)) {
            return "NA";
        } else {
            return String.format("%1.4f", value);
        }
    }

    /**
     * Formats dosage value as an annotation value.
     */
    private Object formatDosage(Double value) {
        if (value == null || value.isNaN()) {
            return "NA";
        } else {
            return String.format("%1.4f", value);
        }
    }

    /**
     * Reads associated auxiliary file line and adds estimated dosage for each sample column in the line to result map.
     *
     * @return Map of {sample, dosage} or null if there is no reader to process
     */
    private Map<String, Double> computeAuxDosages(String id, AuxFileReader reader) {
        if (reader == null) {
            return null;
        }

        Map<String, Double> dosageMap = new HashMap<String, Double>();

        String[] header = reader.getFileHeader(); // Read fixed info header before retrieving line for current event. Headers are the same for all events.
        String[] fields = reader.getInputLine(id);
        if (fields == null) {
            throw new RuntimeException("Unexpected end of file reading likelihoods for event: " + id);
        }
        if (fields.length != reader.getFileHeader().length) {
            throw new RuntimeException("Unexpected number of fields reading likelihoods for event: " + id);
        }
        if (!fields[0].equals(id)) {
            throw new RuntimeException("Unexpected event reading likelihoods for event " + id + ": found event " + fields[0]);
        }

        for (int i = FIXED_FIELD_COUNT; i < fields.length; i++) {
            double[] logLikelihoods = parseLikelihoods(fields[i]); // Fields are comma-separated log likelihoods
            dosageMap.put(header[i], Dosage.calculate(logLikelihoods));
        }

        return dosageMap;
    }

    /**
     * Parses likelihoods from input string to double array; input is a comma-delimited string.
     */
    private double[] parseLikelihoods(String text) {
        String[] fields = text.split(",");
        double[] logLikelihoods = new double[fields.length];
        for (int i = 0; i < fields.length; i++) {
            logLikelihoods[i] = Double.parseDouble(fields[i]);
        }
        return logLikelihoods;
    }

    /**
     * Closes passed aux file reader, if it exists.
     */
    private void closeAuxFile(AuxFileReader reader) {
        if (reader != null) {
            reader.close();
        }
    }
}
