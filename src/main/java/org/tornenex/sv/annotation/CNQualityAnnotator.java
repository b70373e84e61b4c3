/*
 * Adds a depth-based site quality, GSCNQUAL, to each genotyped structural-variant record.
 * initialize sets up a CNQualityAlgorithm and a GenotypedVariantFactory that prefers the CN model.
 * It then opens three per-event auxiliary tables (.gmm.dat, .counts.dat, .expected.dat) under the
 * required prefix and takes the sample order from the counts file. For each variant, annotate
 * looks up the event ID in all three tables, builds per-sample copy-number, read-count and
 * expected-count maps, and passes them with the mixture parameters to computeSiteQuality.
 * initialize must run before annotate, and close releases the three readers.
 */
package org.tornenex.sv.annotation;

import htsjdk.variant.variantcontext.VariantContext;
import htsjdk.variant.vcf.VCFHeaderLine;
import htsjdk.variant.vcf.VCFHeaderLineType;
import htsjdk.variant.vcf.VCFInfoHeaderLine;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tornenex.sv.commandline.ArgumentException;
import org.tornenex.sv.genotyping.CNQualityAlgorithm;
import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.vc.VariantContextUtilities;

public class CNQualityAnnotator extends SVAnnotator {
    private CNQualityAlgorithm mQualAlgorithm = null;
    private GenotypedVariantFactory mVariantFactory = null;
    private AuxFileReader mGMMReader = null;
    private AuxFileReader mCountReader = null;
    private AuxFileReader mExpectedReader = null;
    /**
     * Sample order from the counts file; position idx here matches position idx in the genotype
     * array and in the parsed count and expected rows.
     */
    private String[] mAllSamples = null;
    /**
     * Stays null when no sample list was given, which means every sample in mAllSamples is
     * eligible.
     */
    private Set<String> mSampleSet = null;

    @Override
    public void initialize() {
        super.initialize();
        this.mQualAlgorithm = new CNQualityAlgorithm();
        this.mQualAlgorithm.setPloidyMap(this.getPloidyMap());
        this.mQualAlgorithm.setGenderMap(this.getGenderMap());
        this.mQualAlgorithm.setTempDirectory(this.getArguments().getTempDirectory());
        this.mQualAlgorithm.initialize();
        this.mVariantFactory = new GenotypedVariantFactory();
        this.mVariantFactory.setPreferredGenotypeModel(VariantGenotypeModel.CN);
        this.mVariantFactory.setFilterGenotypes(this.getArguments().getFilterGenotypes());
        this.mVariantFactory.setGenotypeQualityThreshold(this.getArguments().getGenotypeQualityThreshold());
        String auxFilePrefix = this.getArguments().getAuxFilePrefix();
        // Without a prefix no reader is opened and initialization stops with an ArgumentException.
        if(auxFilePrefix == null) {
            throw new ArgumentException("Required argument -auxFilePrefix not found.");
        } else {
            this.mGMMReader = new AuxFileReader(auxFilePrefix, ".gmm.dat");
            this.mCountReader = new AuxFileReader(auxFilePrefix, ".counts.dat");
            this.mExpectedReader = new AuxFileReader(auxFilePrefix, ".expected.dat");
            // The counts file alone defines the sample columns that the other two tables are read
            // against.
            List<String> allSamples = AuxFileUtilities.getDepthFileSampleList(this.mCountReader);
            this.mAllSamples = this.toArray(allSamples);
            if(this.getSampleList() != null) {
                this.mSampleSet = new HashSet<String>(this.getSampleList());
            }

            if(this.getWriteReport()) {
                this.writeReportHeader();
            }

        }
    }

    @Override
    public void close() {
        // The readers are closed before super.close(), and closeAuxFileReader is called even if
        // initialize never opened them.
        this.closeAuxFileReader(this.mGMMReader);
        this.closeAuxFileReader(this.mCountReader);
        this.closeAuxFileReader(this.mExpectedReader);
        super.close();
    }

    @Override
    public List<VCFHeaderLine> getDescriptions() {
        // Declares one Float INFO field, matching the single key that annotate returns.
        return Arrays.asList(new VCFHeaderLine[]{new VCFInfoHeaderLine("GSCNQUAL", 1, VCFHeaderLineType.Float, "Depth genotyping site quality, based on the FISHER method for all the genotyped samples")});
    }

    /**
     * Column order must stay in step with the six values formatted in writeReportLine.
     */
    public void writeReportHeader() {
        StringBuilder builder = new StringBuilder();
        this.addField(builder, "ID");
        this.addField(builder, "CNQUAL_MIN");
        this.addField(builder, "GSCNQUAL");
        this.addField(builder, "CNQUAL_FISHER_VAR");
        this.addField(builder, "NSAMPLE");
        this.addField(builder, "LOG_SUM");
        this.getReportWriter().println(builder.toString());
    }

    @Override
    public Map<String, Object> annotate(VariantContext vc) {
        // Records without genotypes get no annotation and no report line.
        if(!vc.hasGenotypes()) {
            return null;
        } else {
            CNQualityAlgorithm.CNQuality stats = this.computeCNQuality(vc);
            if(this.getWriteReport()) {
                this.writeReportLine(vc, stats);
            }

            HashMap<String, Object> annotations = new HashMap<String, Object>();
            // Only the all-sample Fisher score is written to the record, rounded to four decimals,
            // e.g. 12.345678 becomes "12.3457".
            annotations.put("GSCNQUAL", this.formatDouble("%.4f", stats.getAllFisherScore()));
            return annotations;
        }
    }

    /**
     * Reads the second value of GMM column 5; for a field "0.9,2.1" this returns 2.1.
     */
    private double getM1(String[] gmmFields) {
        return this.getParameterValue(gmmFields[5], 1);
    }

    private double getM2_0(String[] gmmFields) {
        return this.getParameterValue(gmmFields[6], 0);
    }

    private double getM2_1(String[] gmmFields) {
        return this.getParameterValue(gmmFields[6], 1);
    }

    /** Returns the value at the given index of a comma-separated parameter list, or NaN for "NA". */
    private double getParameterValue(String text, int index) {
        // "NA" maps to NaN, which computeCNQuality treats as a site without a usable model.
        if(text.equals("NA")) {
            return Double.NaN;
        } else {
            String[] values = text.split(",");
            return Double.parseDouble(values[index]);
        }
    }

    private CNQualityAlgorithm.CNQuality computeCNQuality(VariantContext vc) {
        String id = vc.getID();
        String[] gmmLine = this.mGMMReader.getInputLine(id);
        String[] countLine = this.mCountReader.getInputLine(id);
        String[] expectedLine = this.mExpectedReader.getInputLine(id);
        // Every event must appear in all three tables; if any lookup returns null, a
        // RuntimeException naming the ID is thrown.
        if(gmmLine != null && countLine != null && expectedLine != null) {
            double m1 = this.getM1(gmmLine);
            double m2_0 = this.getM2_0(gmmLine);
            double m2_1 = this.getM2_1(gmmLine);
            // A NaN in m1 or m2_0 yields an empty CNQuality rather than an error; m2_1 is passed
            // through as read.
            if(!Double.isNaN(m1) && !Double.isNaN(m2_0)) {
                double[] counts = AuxFileUtilities.parseDoubleLine(countLine, 1);
                double[] expected = AuxFileUtilities.parseDoubleLine(expectedLine, 1);
                Map<String, Integer> copyNumberMap = new HashMap<String, Integer>();
                Map<String, Number> readCountMap = new HashMap<String, Number>();
                Map<String, Number> expectedCountMap = new HashMap<String, Number>();
                GenomeInterval interval = this.getVariantInterval(vc);
                // Genotypes are produced in mAllSamples order, so variant.getGenotypes()[idx]
                // belongs to mAllSamples[idx].
                GenotypedVariant variant = this.mVariantFactory.createVariant(vc, this.mAllSamples);
                // Sites the factory does not genotype with the CN model get an empty quality.
                if(variant.getGenotypeModel() != VariantGenotypeModel.CN) {
                    return new CNQualityAlgorithm.CNQuality();
                }

                // Use only selected samples with a non-zero expected count and a called copy number
                for(int idx = 0; idx < variant.getGenotypes().length; ++idx) {
                    // Samples with an expected count of exactly 0 are skipped, e.g. a sample with
                    // expected 0.0 and count 5 contributes nothing.
                    if(expected[idx] != 0.0D) {
                        byte copyNumber = variant.getGenotypes()[idx];
                        String sampleName = this.mAllSamples[idx];
                        // A negative copy number is treated as no call and excluded, as are
                        // samples outside mSampleSet when one is set.
                        if((this.mSampleSet == null || this.mSampleSet.contains(sampleName)) && copyNumber >= 0) {
                            copyNumberMap.put(this.mAllSamples[idx], Integer.valueOf(copyNumber));
                            readCountMap.put(this.mAllSamples[idx], Double.valueOf(counts[idx]));
                            expectedCountMap.put(this.mAllSamples[idx], Double.valueOf(expected[idx]));
                        }
                    }
                }

                // If no sample survives the filters, the result is an empty CNQuality instead of a
                // call into the algorithm.
                if(readCountMap.size() == 0) {
                    return new CNQualityAlgorithm.CNQuality();
                }

                // The reference copy number of the site is passed as the multiplicity argument.
                int multiplicity = VariantContextUtilities.getReferenceCopyNumber(vc);
                return this.mQualAlgorithm.computeSiteQuality(interval, multiplicity, copyNumberMap, readCountMap, expectedCountMap, m1, m2_0, m2_1);
            } else {
                return new CNQualityAlgorithm.CNQuality();
            }
        } else {
            throw new RuntimeException("Missing data found for event " + id + " in aux data files");
        }
    }

    private void writeReportLine(VariantContext vc, CNQualityAlgorithm.CNQuality quality) {
        PrintWriter writer = this.getReportWriter();
        // Writes six tab-separated columns in header order, with ten decimals for scores and
        // NSAMPLE printed as a whole number via "%.0f".
        String line = String.format("%s\t%s\t%s\t%s\t%s\t%s", new Object[]{vc.getID(), this.formatDouble("%.10f", Double.valueOf(quality.getMinScore())), this.formatDouble("%.10f", Double.valueOf(quality.getAllFisherScore())), this.formatDouble("%.10f", Double.valueOf(quality.getVarFisherScore())), this.formatDouble("%.0f", Double.valueOf(quality.getNumSamples())), this.formatDouble("%.10f", Double.valueOf(quality.getLogSum()))});
        writer.println(line);
    }

    /**
     * Copies the sample list into an array so that samples can be indexed by genotype position.
     */
    private String[] toArray(List<String> list) {
        return list.toArray(new String[list.size()]);
    }
}
