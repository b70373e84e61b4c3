/*
 * Compares, for each variant record, the copy-number calls from two per-sample likelihood files
 * (depth and split, found by the aux file prefix) and counts how often they agree, in a 4x4
 * matrix. initialize must run first: it opens both readers, takes the sample order from the depth
 * file and writes the report and truth-file headers. Each annotate call looks up the record's ID
 * in both files, calls a genotype per sample, fills the matrix and writes one report line and,
 * optionally, one truth row holding the split-based copy numbers. No VCF attributes are added,
 * since annotate and getDescriptions both return null.
 */
package org.tornenex.sv.annotation;

import htsjdk.variant.variantcontext.VariantContext;
import htsjdk.variant.vcf.VCFHeaderLine;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tornenex.sv.commandline.ArgumentException;
import org.tornenex.sv.genotyping.CNGenotype;
import org.tornenex.sv.genotyping.GenotypingUtilities;
import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.io.ErrorCheckingPrintWriter;
import org.tornenex.sv.util.vc.VariantContextUtilities;

/**
 * Annotator writing reports measuring the concordance between the breakpoint-sequence model and the depth model.
 */
public class BreakpointGenotypeConcordanceAnnotator extends SVAnnotator {
    /**
     * Sample order used both for filling the matrix and for the truth-file columns; it comes from
     * the depth file alone.
     */
    private List<String> mSampleList = null;
    private AuxFileReader mDepthProbFileReader = null;
    private AuxFileReader mSplitProbFileReader = null;

    /**
     * Stays null unless a comparison truth file is given; annotate uses its null-ness to decide
     * whether to collect per-sample copy numbers.
     */
    private ErrorCheckingPrintWriter mTruthDataWriter = null;

    @Override
    public void initialize() {
        super.initialize();
        String auxFilePrefix = getArguments().getAuxFilePrefix();
        // Checked before opening the readers because openAuxFileReader concatenates the prefix,
        // and a null prefix would quietly become the text "null" in the file name.
        if ( auxFilePrefix == null ) {
            throw new ArgumentException("Required argument -auxFilePrefix is missing.");
        }

        // openAuxFileReader returns null for a missing file, so the full expected path can be
        // reported here.
        mDepthProbFileReader = openAuxFileReader(".depth.prob.dat");
        if ( mDepthProbFileReader == null ) {
            throw new ArgumentException("File not found: " + auxFilePrefix + ".depth.prob.dat");
        }
        mSplitProbFileReader = openAuxFileReader(".split.prob.dat");
        if ( mSplitProbFileReader == null ) {
            throw new ArgumentException("File not found: " + auxFilePrefix + ".split.prob.dat");
        }
        mSampleList = AuxFileUtilities.getProbFileSampleList(mDepthProbFileReader);

        if ( getWriteReport() ) {
            writeReportHeader();
        }

        if ( getArguments().getComparisonTruthFile() != null ) {
            mTruthDataWriter = createPrintWriter(getArguments().getComparisonTruthFile());
            writeTruthDataHeader(mTruthDataWriter, mSampleList);
        }
    }

    @Override
    public void close() {
        // Readers and the truth writer are released before the superclass closes its own
        // resources; closePrintWriter ignores a writer that was never opened.
        closeAuxFileReader(mDepthProbFileReader);
        closeAuxFileReader(mSplitProbFileReader);
        closePrintWriter(mTruthDataWriter);
        super.close();
    }

    @Override
    public List<VCFHeaderLine> getDescriptions() {
        return null;
    }


    /**
     * Column order here must stay in step with the fields written by writeReportLine.
     */
    private void writeReportHeader() {
        StringBuilder builder = new StringBuilder();

        addField(builder, "VARIANT");
        addField(builder, "NCALLS");
        addField(builder, "NCONCORDANT");
        addField(builder, "CONCORDANCE");
        addField(builder, "NRDRATE");
        addField(builder, "DRHOMREF"); // discordance rate
        addField(builder, "DRHET"); // discordance rate
        addField(builder, "DRHOMALT"); // discordance rate
        addField(builder, "GTMATDIM1"); // matrix dimension #1
        addField(builder, "GTMATDIM2"); // matrix dimension #2
        addField(builder, "CONCMATRIX"); // concordance matrix

        getReportWriter().println(builder);
    }

    private void writeReportLine(VariantContext vc, GenotypeConcordanceMatrix matrix) {
        StringBuilder builder = new StringBuilder();

        addField(builder, formatString(vc.getID()));
        addField(builder, matrix.getCallCount());
        addField(builder, matrix.getConcordantCount());
        addField(builder, formatDouble(matrix.getConcordance()));
        addField(builder, formatDouble(matrix.getNRDRate()));
        // Matrix slots 1 to 3 hold genotypes 0, 1 and 2 (CN 2, 1, 0), matching the DRHOMREF, DRHET
        // and DRHOMALT columns; slot 0 is the no-call slot.
        addField(builder, formatDouble(matrix.getDiscordRate(1)));
        addField(builder, formatDouble(matrix.getDiscordRate(2)));
        addField(builder, formatDouble(matrix.getDiscordRate(3)));
        addField(builder, matrix.getDim1());
        addField(builder, matrix.getDim2());
        // The flattened dim1*dim2 counts are joined with commas, giving 16 values for the 4x4
        // matrix.
        addField(builder, formatArray(matrix.getCountArray()));

        getReportWriter().println(builder);
    }

    private void writeTruthDataHeader(PrintWriter writer, List<String> sampleList) {
        StringBuilder builder = new StringBuilder();

        addField(builder, "ID");
        addField(builder, "ALT");
        addField(builder, "CHR");
        addField(builder, "START");
        addField(builder, "END");

        for ( String sampleId : sampleList ) {
            addField(builder, sampleId);
        }
        writer.println(builder.toString());
    }

    private void writeTruthData(PrintWriter writer, VariantContext vc, Map<String, Integer> cnGenotypeMap) {
        StringBuilder builder = new StringBuilder();

        GenomeInterval interval = VariantContextUtilities.getInterval(vc);
        // The variant ID fills both the ID and the ALT columns.
        addField(builder, vc.getID());
        addField(builder, vc.getID());
        addField(builder, interval.getSequenceName());
        addField(builder, interval.getStart());
        addField(builder, interval.getEnd());

        for ( String sampleId : mSampleList ) {
            Integer cn = cnGenotypeMap.get(sampleId);
            // A sample gets NA when it is missing from the map or its copy number is negative,
            // which is the -1 that callCNGenotype gives a low-confidence call.
            String value = (cn == null || cn < 0) ? "NA" : Integer.toString(cn);
            addField(builder, value);
        }
        writer.println(builder.toString());
    }

    @Override
    public Map<String,Object> annotate(VariantContext vc) {
        // The map is allocated only when truth data is written; computeConcordanceMatrix fills it
        // as a side effect, and writeTruthData reads it afterwards.
        Map<String, Integer> breakpointGenotypeMap = null;
        if ( mTruthDataWriter != null ) {
            breakpointGenotypeMap = new HashMap<String, Integer>();
        }
        GenotypeConcordanceMatrix concordanceMatrix = computeConcordanceMatrix(vc, breakpointGenotypeMap);
        if ( getWriteReport() ) {
            writeReportLine(vc, concordanceMatrix);
        }
        if ( mTruthDataWriter != null ) {
            writeTruthData(mTruthDataWriter, vc, breakpointGenotypeMap);
        }

        // Returns null, so this annotator adds no attributes to the record.
        return null;
    }

    /** Computes the concordance matrix between the breakpoint-sequence model and the depth model.
     * Each dimension holds a no-call slot plus the three loss genotypes, so the matrix is 4x4.
     */
    private GenotypeConcordanceMatrix computeConcordanceMatrix(VariantContext vc, Map<String, Integer> breakpointGenotypeMap) {
        List<String> sampleList = mSampleList;
        Map<String, double[]> llDepthMap = getDepthLikelihoods(vc);
        Map<String, double[]> llSplitMap = getSplitLikelihoods(vc);

        // Convert CN calls to genotypes and populate the matrix
        final int dim1 = 4;
        final int dim2 = 4;
        int[] counts = new int[dim1*dim2];
        for ( String sampleId : sampleList ) {
            // cn1 comes from the depth model and cn2 from the split model; each is -1 when the
            // call is not confident enough.
            int cn1 = callCNGenotype(llDepthMap.get(sampleId));
            int cn2 = callCNGenotype(llSplitMap.get(sampleId));
            int gt1 = convertCopyNumberToGenotype(cn1);
            int gt2 = convertCopyNumberToGenotype(cn2);

            // Shifts genotypes by one so that no-call uses slot 0. For example, CN 0 gives GT 2
            // and index 3, CN 2 gives GT 0 and index 1, and a no-call gives GT -1 and index 0.
            int ind1 = (gt1 < 0) ? 0 : gt1 + 1;
            int ind2 = (gt2 < 0) ? 0 : gt2 + 1;

            int countInd = GenotypeConcordanceMatrix.computeCountIndex(ind1, ind2, dim1, dim2);
            counts[countInd]++;

            if ( breakpointGenotypeMap != null ) {
                // Stores the split-model copy number, not the genotype, so the truth file shows
                // absolute CN values or -1.
                breakpointGenotypeMap.put(sampleId, cn2);
            }
        }

        return new GenotypeConcordanceMatrix(dim1, dim2, counts);
    }

    /** Convert an absolute CN to a relative loss genotype: CN=0 -> GT=2; CN=1 -> GT=1; CN=2 -> GT=0; no call -> -1 */
    private int convertCopyNumberToGenotype(int copyNumber) {
        // Any confident call above CN 2 from either model throws and stops the whole annotation
        // run.
        if ( copyNumber > 2 ) {
            throw new RuntimeException("Not implemented: CN > 2");
        }
        // Negative input (no-call) passes through as -1; otherwise the genotype counts lost
        // copies, e.g. CN 1 gives 2 - 1 = 1.
        return (copyNumber < 0) ? -1 : 2 - copyNumber;
    }

    private int callCNGenotype(final double[] ll) {
        CNGenotype cngt = GenotypingUtilities.convertToCNGenotype(null, ll, null);
        int genotype = cngt.getGenotype();
        double confidence = cngt.getConfidence();
        // A NaN confidence or one below CONFIDENCE_LQ_THRESHOLD turns the call into -1, so
        // uncertain samples fall into the no-call slot instead of a genotype slot.
        if ( Double.isNaN(confidence) || confidence < GenotypingUtilities.CONFIDENCE_LQ_THRESHOLD ) {
            genotype = -1;
        }
        return genotype;
    }

    private Map<String, double[]> getDepthLikelihoods(VariantContext vc) {
        return getAuxLikelihoods(mDepthProbFileReader, vc.getID());
    }

    private Map<String, double[]> getSplitLikelihoods(VariantContext vc) {
        return getAuxLikelihoods(mSplitProbFileReader, vc.getID());
    }

    private Map<String, double[]> getAuxLikelihoods(AuxFileReader reader, String id) {
        // After initialize both readers are non-null, so the empty-map branch is only reached if a
        // reader was never opened.
        if ( reader == null ) {
            return new HashMap<String, double[]>();
        }
        // Looks the record up by its VCF ID; every annotated record must have a line in both
        // files, or the exception below ends the run.
        String[] line = reader.getInputLine(id);
        if (line == null) {
            throw new RuntimeException("No likelihoods found for record: " + id);
        }
        return AuxFileUtilities.parseProbFileLine(reader, line);
    }

    private AuxFileReader openAuxFileReader(String suffix) {
        String auxFilePrefix = getArguments().getAuxFilePrefix();
        File auxFile = new File(auxFilePrefix + suffix);
        // Returns null instead of throwing so that the caller can build the error message.
        if ( ! auxFile.exists() ) {
            return null;
        }

        return new AuxFileReader(auxFilePrefix, suffix);
    }

    private ErrorCheckingPrintWriter createPrintWriter(File file) {
        try {
            return new ErrorCheckingPrintWriter(new FileWriter(file));
        } catch(IOException exc) {
            // Wraps the checked IOException in a RuntimeException so that initialize need not
            // declare it.
            throw new RuntimeException("Error opening file " + file + ": " + exc.getMessage(), exc);
        }
    }

    private void closePrintWriter(PrintWriter writer) {
        if ( writer != null ) {
            writer.close();
        }
    }

    private String formatArray(int[] array) {
        StringBuilder builder = new StringBuilder();
        for ( int i = 0; i < array.length; i++ ) {
            if ( i > 0 ) {
                builder.append(',');
            }
            builder.append(array[i]);
        }
        return builder.toString();
    }

    private String formatString(String value) {
        // A record without an ID is reported as NA.
        return value == null ? "NA" : value;
    }

    private String formatDouble(double value) {
        // Values are printed with four decimals, e.g. 0.5 as 0.5000, and NaN is printed as NA.
        return Double.isNaN(value) ? "NA" : String.format("%1.4f", value);
    }

}
