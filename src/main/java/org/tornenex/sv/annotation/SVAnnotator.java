package org.tornenex.sv.annotation;

import htsjdk.variant.variantcontext.Genotype;
import htsjdk.variant.variantcontext.VariantContext;
import htsjdk.variant.vcf.VCFHeaderLine;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.tornenex.sv.metadata.MetaData;
import org.tornenex.sv.metadata.gender.GenderMap;
import org.tornenex.sv.metadata.ploidy.PloidyMap;
import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.fasta.IndexedFastaFile;
import org.tornenex.sv.util.io.ErrorCheckingPrintWriter;
import org.tornenex.sv.util.vc.VariantContextUtilities;

/**
 * Base class of the variant annotators run by org.tornenex.sv.main.SVAnnotator:
 * initialize(), then annotate() for each site (and each genotype), then onTraversalDone() and close().
 */
public abstract class SVAnnotator {

    private static final Logger mLog = Logger.getLogger(SVAnnotator.class);

    private SVAnnotatorArgumentCollection mArguments = null;
    private File mReportDirectory = null;
    private boolean mWriteReport = false;
    private boolean mWriteSummary = false;
    private PrintWriter mReportWriter = null;
    private PrintWriter mSummaryWriter = null;

    /**
     * Sets the shared arguments and where reports go (null: no reports).
     */
    public void setArguments(SVAnnotatorArgumentCollection arguments, File reportDirectory,
                             boolean writeReport, boolean writeSummary) {
        mArguments = arguments;
        mReportDirectory = reportDirectory;
        mWriteReport = writeReport;
        mWriteSummary = writeSummary;
    }

    public SVAnnotatorArgumentCollection getArguments() {
        return mArguments;
    }

    /**
     * @return the annotator's name: its class name less "Annotator"
     */
    public String getName() {
        return getClass().getSimpleName().replaceFirst("Annotator$", "");
    }

    /**
     * Opens the report and summary files; subclasses call this first.
     */
    public void initialize() {
        if (mWriteReport) {
            mReportWriter = new ErrorCheckingPrintWriter(getReportFile("report"));
        }
        if (mWriteSummary) {
            mSummaryWriter = new ErrorCheckingPrintWriter(getReportFile("summary"));
        }
    }

    /**
     * @return the report file of this annotator: DIR/Name.kind.dat
     */
    public File getReportFile(String kind) {
        return new File(mReportDirectory, getName() + "." + kind + ".dat");
    }

    /**
     * @return the INFO and FORMAT header lines of the annotations, or null for none
     */
    public List<VCFHeaderLine> getDescriptions() {
        return null;
    }

    /**
     * @return the INFO fields for the site, or null for none
     */
    public abstract Map<String, Object> annotate(VariantContext vc);

    /**
     * @return the FORMAT fields for one genotype of the site, or null for none
     */
    public Map<String, Object> annotate(VariantContext vc, Genotype gt) {
        return null;
    }

    /**
     * Called after the last site.
     */
    public void onTraversalDone() {
    }

    /**
     * Closes the report files; subclasses call this last.
     */
    public void close() {
        if (mReportWriter != null) {
            mReportWriter.close();
        }
        if (mSummaryWriter != null) {
            mSummaryWriter.close();
        }
    }

    public IndexedFastaFile getReferenceFile() {
        return mArguments.getReferenceFile();
    }

    public boolean getWriteReport() {
        return mWriteReport;
    }

    public PrintWriter getReportWriter() {
        return mReportWriter;
    }

    public boolean getWriteSummary() {
        return mWriteSummary;
    }

    public PrintWriter getSummaryWriter() {
        return mSummaryWriter;
    }

    public List<String> getSampleList() {
        return mArguments.getSampleList();
    }

    public MetaData getMetaData() {
        return mArguments.getMetaData();
    }

    public PloidyMap getPloidyMap() {
        return mArguments.getPloidyMap();
    }

    public GenderMap getGenderMap() {
        return mArguments.getGenderMap();
    }

    public Map<String, Set<String>> getPopulationToSamplesMap() {
        return mArguments.getPopulationToSamplesMap();
    }

    /**
     * @return the population of each sample, or null without a population map
     */
    public Map<String, String> getSampleToPopulationMap() {
        Map<String, Set<String>> popMap = getPopulationToSamplesMap();
        if (popMap == null) {
            return null;
        }
        Map<String, String> result = new HashMap<String, String>();
        for (Map.Entry<String, Set<String>> entry : popMap.entrySet()) {
            for (String sample : entry.getValue()) {
                result.put(sample, entry.getKey());
            }
        }
        return result;
    }

    /**
     * @return the interval of the site as -variantIntervalMode says (minimum, nominal or maximum)
     */
    public GenomeInterval getVariantInterval(VariantContext vc) {
        switch (mArguments.parseVariantIntervalMode()) {
            case -1: return VariantContextUtilities.getMinimumInterval(vc);
            case 1: return VariantContextUtilities.getMaximumInterval(vc);
            default: return VariantContextUtilities.getInterval(vc);
        }
    }

    public void warn(String message) {
        mLog.warn(getName() + ": " + message);
    }

    protected void closeAuxFileReader(AuxFileReader reader) {
        if (reader != null) {
            reader.close();
        }
    }

    /**
     * Appends a tab-separated report field.
     */
    protected void addField(StringBuilder builder, Object value) {
        if (builder.length() > 0) {
            builder.append('\t');
        }
        builder.append(value);
    }

    /**
     * @return the formatted value, or "NA" for null or NaN
     */
    protected String formatDouble(String format, Double value) {
        return (value == null || value.isNaN()) ? "NA" : String.format(format, value);
    }

    /**
     * @return the text, or "NA" for null
     */
    protected String formatString(Object value) {
        return value == null ? "NA" : value.toString();
    }
}
