/*
 * Measures how well the genotypes of each input variant agree with a matching variant from a
 * comparison VCF track, and accumulates the counts in genotype concordance matrices. initialize
 * reads the arguments, builds the variant factory and comparison track, and opens the optional
 * truth-data writers; it must run before annotate. On the first variant that has genotypes,
 * annotate fixes the sample list and the sample index maps that all later calls share. Each later
 * variant either gets its single best match or the sum over the comparison variants it contains.
 * close writes the whole-run summary and the per-sample summary, so it must come last.
 */
package org.tornenex.sv.annotation;

import htsjdk.variant.variantcontext.VariantContext;
import htsjdk.variant.vcf.VCFHeaderLine;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tornenex.sv.commandline.ArgumentException;
import org.tornenex.sv.util.FileUtilities;
import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.io.ErrorCheckingPrintWriter;
import org.tornenex.sv.util.vc.VariantContextUtilities;

/** This annotator computes concordance statistics with a reference or truth set of variants with genotype calls */
public class GenotypeConcordanceAnnotator extends SVAnnotator {
    /**
     * Maps an input variant ID to the ID expected in the comparison file; stays null when no event
     * map file is given, and then IDs are matched directly.
     */
    private Map<String,String> mEventMap = null;
    private GenotypedVariantFactory mVariantFactory = null;
    private GenotypedVariantTrack mCompTrack = null; // comparison track (i.e. reference or truth)
    private boolean mFilterVariants = false;
    private boolean mCompareOverlappingVariants = false;
    private boolean mUseBestGenotypeEncoding = false;
    private boolean mWritePerSampleSummary = false;
    /**
     * IDs of the only variants to evaluate, or null to evaluate every variant; variants without an
     * ID are never excluded by it.
     */
    private Set<String> mVariantSet = null;

    // Data for each annotation call
    private String[] mSamples = null;           // samples in the current variant
    /**
     * Read once in initialize; initialize rejects the comparison file if any sample name repeats.
     */
    private String[] mCompTrackSamples = null;  // samples in the comparison variant
    /**
     * Holds one entry per sample in the intersection, in mSamples order; the value is that
     * sample's position in mSamples and in the current variant's genotype array.
     */
    private int[] mSampleIndexes1 = null;       // maps sample index to genotypes index for current variant
    /**
     * Indexed like mSampleIndexes1, so entry k of both arrays refers to the same sample.
     */
    private int[] mSampleIndexes2 = null;       // maps sample index to genotypes index for comparison variant
    /**
     * One entry per name in mSamples: the sample's slot in the intersection, or -1 when the
     * comparison file lacks that sample.
     */
    private int[] mSampleIntersectionIndexes = null; // maps sample index to index in sample intersection list

    /**
     * In overlapping mode it counts every variant that passes the filters; otherwise it counts
     * only variants that found a comparison match.
     */
    private int mVariantCount = 0;
    /**
     * Allocated only when a summary is requested; annotate replaces it with the sum after each
     * variant.
     */
    private GenotypeConcordanceMatrix mSummaryMatrix = null;
    /**
     * Indexed by intersection slot, not by position in mSamples; created on the first annotated
     * variant, and only when a per-sample summary file is given.
     */
    private GenotypeConcordanceMatrix[] mPerSampleMatrices = null;
    private ErrorCheckingPrintWriter mTruthDataWriter = null;
    private ErrorCheckingPrintWriter mDiscordantTruthDataWriter = null;
    private ErrorCheckingPrintWriter mDiscordantDetailWriter = null;

    /**
     * Initializes this annotator. Subclasses should call super.initialize() in their implementation
     * before performing any initialization steps.
     */
    @Override
    public void initialize() {
        // The arguments and writers used below come from the base class, so they must be ready
        // first.
        super.initialize();

        if (getArguments().getComparisonFile() == null) {
            throw new ArgumentException("Required argument comparisonFile not supplied");
        }
        // The event map is optional; if reading it fails, the IOException is rethrown unchecked
        // with the file name added.
        if (getArguments().getEventMapFile() != null) {
            try {
                mEventMap = FileUtilities.parseStringMap(getArguments().getEventMapFile());
            }
            catch (IOException exc) {
                throw new RuntimeException("Error reading file " + getArguments().getEventMapFile() + ": " + exc.getMessage(), exc);
            }
        }
        mFilterVariants = getArguments().getFilterVariants();
        mCompareOverlappingVariants = getArguments().getCompareOverlappingVariants();
        mUseBestGenotypeEncoding = getArguments().getUseBestGenotypeEncoding();

        mVariantFactory = new GenotypedVariantFactory();
        mVariantFactory.setFilterGenotypes(getArguments().getFilterGenotypes());
        mVariantFactory.setGenotypeQualityThreshold(getArguments().getGenotypeQualityThreshold());

        // The comparison track takes the same variant filter, genotype filter and quality
        // threshold as the input side, so both sides are screened alike.
        mCompTrack = new GenotypedVariantTrack(getArguments().getReferenceFile(), getArguments().getComparisonFile());
        mCompTrack.setFilterVariants(getArguments().getFilterVariants());
        mCompTrack.setFilterGenotypes(getArguments().getFilterGenotypes());
        mCompTrack.setGenotypeQualityThreshold(getArguments().getGenotypeQualityThreshold());

        mCompTrackSamples = mCompTrack.getSamples();
        // Duplicate names would make the name-to-index mapping in initSampleIndexes ambiguous, so
        // they are rejected here.
        if (containsDuplicates(mCompTrackSamples)) {
            throw new ArgumentException("VCF file contains duplicate samples: " + getArguments().getComparisonFile());
        }

        if (getArguments().getVariantList() != null) {
            mVariantSet = new HashSet<String>(getArguments().getVariantList());
        }

        if (getArguments().getComparisonTruthFile() != null) {
            mTruthDataWriter = createPrintWriter(getArguments().getComparisonTruthFile());
        }
        if (getArguments().getComparisonDiscordantTruthFile() != null) {
            mDiscordantTruthDataWriter = createPrintWriter(getArguments().getComparisonDiscordantTruthFile());
        }
        // Unlike the truth-data files, whose columns depend on samples not yet known, the
        // discordant-detail header is fixed and can be written right away.
        if (getArguments().getComparisonDiscordantDetailFile() != null) {
            mDiscordantDetailWriter = createPrintWriter(getArguments().getComparisonDiscordantDetailFile());
            writeDiscordantDetailHeader();
        }
        if (getArguments().getPerSampleSummaryFile() != null) {
            mWritePerSampleSummary = true;
        }

        // The summary starts as an empty 4x4 matrix, so a run with no matched variants still
        // writes a row of zero counts.
        if (getWriteSummary()) {
            mSummaryMatrix = makeEmptyConcordanceMatrix();
        }
    }

    /**
     * Closes resources used by this annotator. Subclasses should call super.close() in their implementation
     * after performing any close steps.
     */
    @Override
    public void close() {
        // The summary is a single row covering the whole run, so it can only be written once all
        // variants have been seen.
        if (getWriteSummary()) {
            writeSummaryHeader();
            writeSummaryLine(mVariantCount, mSummaryMatrix);
        }
        if (mWritePerSampleSummary) {
            writePerSampleSummary();
        }

        // Each writer may be null, because closePrintWriter ignores null.
        closePrintWriter(mTruthDataWriter);
        closePrintWriter(mDiscordantTruthDataWriter);
        closePrintWriter(mDiscordantDetailWriter);
        super.close();
    }

    /**
     * No VCF header lines are declared, which fits with annotate never returning attributes; all
     * results go to the report, summary and truth-data files.
     */
    @Override
    public List<VCFHeaderLine> getDescriptions() {
        return null;
    }

    @Override
    public Map<String, Object> annotate(VariantContext vc) {
        // A variant without genotypes is skipped before any setup, so the sample list comes from
        // the first variant that has genotypes.
        if (!vc.hasGenotypes()) {
            return null;
        }

        boolean writeReport = getWriteReport();
        boolean writeSummary = getWriteSummary();

        // Runs once: mSamples, the index maps and the file headers are fixed from this first
        // variant and reused for every later one.
        if (mSamples == null) {
            mSamples = mVariantFactory.getSamples(vc);
            if (containsDuplicates(mSamples)) {
                throw new ArgumentException("VCF file contains duplicate samples");
            }
            // The LinkedHashSet keeps the order of the user's sample list and drops names missing
            // from the VCF; for example, list [C,A,Z] with VCF samples [A,B,C] gives [C,A].
            if (getSampleList() != null) {
                // Intersect samples with the specified sample list
                LinkedHashSet<String> sampleSet = new LinkedHashSet<String>(getSampleList());
                sampleSet.retainAll(new HashSet<String>(Arrays.asList(mSamples)));
                mSamples = sampleSet.toArray(new String[sampleSet.size()]);
            }
            initSampleIndexes();

            if (writeReport) {
                writeReportHeader();
            }
            writeTruthDataHeaders();
            if (mWritePerSampleSummary) {
                initPerSampleMatrices();
            }
        }

        // These filters come after the one-time setup, so a filtered first variant still fixes the
        // sample list and headers.
        if (mFilterVariants && vc.isFiltered()) {
            return null;
        }

        if (mVariantSet != null && vc.getID() != null && !mVariantSet.contains(vc.getID())) {
            return null;
        }

        // Genotypes are pulled in mSamples order, which is the order indexes1 assumes.
        GenotypedVariant variant = mVariantFactory.createVariant(vc, mSamples);
        // Flipping the encoding only makes sense under the GT model, where 2-gt swaps 0 and 2; CN
        // variants never try it.
        boolean useBestGenotypeEncoding = mUseBestGenotypeEncoding && variant.getGenotypeModel() == VariantGenotypeModel.GT;

        // In overlapping mode the comparison variants are those strictly inside the input
        // interval. Their per-site matrices are added together, so a sample can be counted more
        // than once per input variant. This path does no genotype-model check, no encoding flip
        // and writes no truth data.
        if (mCompareOverlappingVariants) {
            mVariantCount++;
            List<GenotypedVariant> compVariantList = getOverlappingComparisonVariants(vc);

            // Note: concordance is computed as the sum of the site-level concordances
            GenotypeConcordanceMatrix variantSummaryMatrix = makeEmptyConcordanceMatrix();
            for (GenotypedVariant compVariant : compVariantList) {
                // Per-sample matrices are updated in this same pass, with the direct encoding.
                variantSummaryMatrix = GenotypeConcordanceMatrix.add(variantSummaryMatrix, computeConcordanceMatrix(variant, compVariant, false, mPerSampleMatrices));
            }

            if (writeReport) {
                writeReportLine(variant, compVariantList, variantSummaryMatrix);
            }
            if (writeSummary) {
                mSummaryMatrix = GenotypeConcordanceMatrix.add(mSummaryMatrix, variantSummaryMatrix);
            }
        }
        else {
            // Without a match the variant adds nothing and is not counted.
            GenotypedVariant compVariant = getComparisonVariant(vc);
            if (compVariant != null) {
                if (compVariant.getGenotypeModel() != variant.getGenotypeModel()) {
                    throw new RuntimeException("Incompatible genotype models: " + variant.getId() + " and " + compVariant.getId());
                }

                mVariantCount++;
                // Stays false unless the flipped encoding yields more concordant calls.
                boolean useReversedEncoding = false; // use alternate allele count for genotypes
                GenotypeConcordanceMatrix concordanceMatrix = computeConcordanceMatrix(variant, compVariant, false, null);
                if (useBestGenotypeEncoding) {
                    GenotypeConcordanceMatrix matrixReversed = computeConcordanceMatrix(variant, compVariant, true, null);
                    // Only a strictly larger concordant count switches to the flipped matrix; a
                    // tie keeps the direct encoding.
                    if (matrixReversed.getConcordantCount() > concordanceMatrix.getConcordantCount()) {
                        concordanceMatrix = matrixReversed;
                        useReversedEncoding = true;
                    }
                }
                if (writeReport) {
                    writeReportLine(variant, compVariant, concordanceMatrix);
                }
                if (writeSummary) {
                    mSummaryMatrix = GenotypeConcordanceMatrix.add(mSummaryMatrix, concordanceMatrix);
                }
                // The first two calls passed null for per-sample matrices so that the discarded
                // trial encoding would not be added to them. This call updates only the per-sample
                // matrices, with the chosen encoding, and its returned matrix is ignored.
                if (mWritePerSampleSummary) {
                    // Second pass to get per sample concordance matrices
                    computeConcordanceMatrix(variant, compVariant, useReversedEncoding, mPerSampleMatrices);
                }
                // The truth-data writers use the same encoding choice as the matrices, so their
                // output agrees with the counts.
                writeTruthData(variant, compVariant, useReversedEncoding);
            }
        }

        return null;
    }

    /**
     * The second column depends on the mode: a count of comparison variants in overlapping mode,
     * or the matched comparison site otherwise, matching the two writeReportLine overloads.
     */
    private void writeReportHeader() {
        StringBuilder builder = new StringBuilder();
        addField(builder, "VARIANT");
        if (mCompareOverlappingVariants) {
            addField(builder, "NCOMPVARIANTS");
        }
        else {
            addField(builder, "COMPVARIANT");
        }
        addField(builder, "NCALLS");
        addField(builder, "NCONCORDANT");
        addField(builder, "CONCORDANCE");
        addField(builder, "NRDRATE");
        addField(builder, "DRHOMREF");
        addField(builder, "DRHET");
        addField(builder, "DRHOMALT");
        addField(builder, "GTMATDIM1");
        addField(builder, "GTMATDIM2");
        addField(builder, "CONCMATRIX");
        getReportWriter().println(builder);
    }

    /**
     * Single-match row: both sites are written as ID or chr:start. The three discord rates are
     * read at matrix indexes 1 to 3, which hold genotypes 0 to 2 because index 0 is reserved for
     * missing calls.
     */
    private void writeReportLine(GenotypedVariant variant1, GenotypedVariant variant2, GenotypeConcordanceMatrix matrix) {
        StringBuilder builder = new StringBuilder();
        addField(builder, formatString(getSiteText(variant1)));
        addField(builder, formatString(getSiteText(variant2)));
        addField(builder, matrix.getCallCount());
        addField(builder, matrix.getConcordantCount());
        addField(builder, formatDouble("%1.4f", matrix.getConcordance()));
        addField(builder, formatDouble("%1.4f", matrix.getNRDRate()));
        addField(builder, formatDouble("%1.4f", matrix.getDiscordRate(1)));
        addField(builder, formatDouble("%1.4f", matrix.getDiscordRate(2)));
        addField(builder, formatDouble("%1.4f", matrix.getDiscordRate(3)));
        addField(builder, matrix.getDim1());
        addField(builder, matrix.getDim2());
        addField(builder, formatArray(matrix.getCountArray()));
        getReportWriter().println(builder);
    }

    /**
     * Overlapping-mode row: it gives the number of contained comparison variants instead of a
     * site, and the statistics come from their summed matrix.
     */
    private void writeReportLine(GenotypedVariant variant1, List<GenotypedVariant> compVariantList, GenotypeConcordanceMatrix matrix) {
        StringBuilder builder = new StringBuilder();
        addField(builder, formatString(getSiteText(variant1)));
        addField(builder, compVariantList.size());
        addField(builder, matrix.getCallCount());
        addField(builder, matrix.getConcordantCount());
        addField(builder, formatDouble("%1.4f", matrix.getConcordance()));
        addField(builder, formatDouble("%1.4f", matrix.getNRDRate()));
        addField(builder, formatDouble("%1.4f", matrix.getDiscordRate(1)));
        addField(builder, formatDouble("%1.4f", matrix.getDiscordRate(2)));
        addField(builder, formatDouble("%1.4f", matrix.getDiscordRate(3)));
        addField(builder, matrix.getDim1());
        addField(builder, matrix.getDim2());
        addField(builder, formatArray(matrix.getCountArray()));
        getReportWriter().println(builder);
    }

    /**
     * Unlike the per-variant report, the summary also has a DRNONREF column.
     */
    private void writeSummaryHeader() {
        StringBuilder builder = new StringBuilder();
        addField(builder, "NVARIANTS");
        addField(builder, "NCALLS");
        addField(builder, "NCONCORDANT");
        addField(builder, "CONCORDANCE");
        addField(builder, "NRDRATE");
        addField(builder, "DRHOMREF");
        addField(builder, "DRHET");
        addField(builder, "DRHOMALT");
        addField(builder, "DRNONREF");
        addField(builder, "GTMATDIM1");
        addField(builder, "GTMATDIM2");
        addField(builder, "CONCMATRIX");
        getSummaryWriter().println(builder);
    }

    /**
     * The count of variants written here is mVariantCount, so what it means depends on the
     * comparison mode, as noted at that field.
     */
    private void writeSummaryLine(int variantCount, GenotypeConcordanceMatrix matrix) {
        StringBuilder builder = new StringBuilder();
        addField(builder, variantCount);
        addField(builder, matrix.getCallCount());
        addField(builder, matrix.getConcordantCount());
        addField(builder, formatDouble("%1.4f", matrix.getConcordance()));
        addField(builder, formatDouble("%1.4f", matrix.getNRDRate()));
        addField(builder, formatDouble("%1.4f", matrix.getDiscordRate(1)));
        addField(builder, formatDouble("%1.4f", matrix.getDiscordRate(2)));
        addField(builder, formatDouble("%1.4f", matrix.getDiscordRate(3)));
        addField(builder, formatDouble("%1.4f", matrix.getDiscordRateNonRef()));
        addField(builder, matrix.getDim1());
        addField(builder, matrix.getDim2());
        addField(builder, formatArray(matrix.getCountArray()));
        getSummaryWriter().println(builder);
    }

    private void writePerSampleSummaryHeader(PrintWriter writer) {
        StringBuilder builder = new StringBuilder();
        addField(builder, "SAMPLE");
        addField(builder, "NCALLS");
        addField(builder, "NCONCORDANT");
        addField(builder, "CONCORDANCE");
        addField(builder, "NRDRATE");
        addField(builder, "DRHOMREF");
        addField(builder, "DRHET");
        addField(builder, "DRHOMALT");
        addField(builder, "DRNONREF");
        addField(builder, "GTMATDIM1");
        addField(builder, "GTMATDIM2");
        addField(builder, "CONCMATRIX");
        writer.println(builder);
    }

    /**
     * Same columns as the summary row, but labelled with a sample name instead of a variant count.
     */
    private void writePerSampleSummaryLine(PrintWriter writer, String sample, GenotypeConcordanceMatrix matrix) {
        StringBuilder builder = new StringBuilder();
        addField(builder, sample);
        addField(builder, matrix.getCallCount());
        addField(builder, matrix.getConcordantCount());
        addField(builder, formatDouble("%1.4f", matrix.getConcordance()));
        addField(builder, formatDouble("%1.4f", matrix.getNRDRate()));
        addField(builder, formatDouble("%1.4f", matrix.getDiscordRate(1)));
        addField(builder, formatDouble("%1.4f", matrix.getDiscordRate(2)));
        addField(builder, formatDouble("%1.4f", matrix.getDiscordRate(3)));
        addField(builder, formatDouble("%1.4f", matrix.getDiscordRateNonRef()));
        addField(builder, matrix.getDim1());
        addField(builder, matrix.getDim2());
        addField(builder, formatArray(matrix.getCountArray()));
        writer.println(builder);
    }

    private void writeTruthDataHeaders() {
        if (mTruthDataWriter != null) {
            writeTruthDataHeader(mTruthDataWriter, mSamples);
        }
        if (mDiscordantTruthDataWriter != null) {
            writeTruthDataHeader(mDiscordantTruthDataWriter, mSamples);
        }
    }

    /**
     * Sample columns follow mSamples order, one per sample, including samples absent from the
     * comparison file; formatTruthData writes NA for those.
     */
    private void writeTruthDataHeader(PrintWriter writer, String[] samples) {
        StringBuilder builder = new StringBuilder();
        addField(builder, "ID");
        addField(builder, "ALT");
        addField(builder, "CHR");
        addField(builder, "START");
        addField(builder, "END");
        for (int i = 0; i < samples.length; i++) {
            addField(builder, samples[i]);
        }
        writer.println(builder.toString());
    }

    private void writeDiscordantDetailHeader() {
        StringBuilder builder = new StringBuilder();
        addField(builder, "ID");
        addField(builder, "ALT");
        addField(builder, "SAMPLE");
        addField(builder, "GT1");
        addField(builder, "GT2");
        mDiscordantDetailWriter.println(builder.toString());
    }

    /**
     * Writes one row per sample in mSamples. A sample not shared with the comparison file gets an
     * all-zero 4x4 matrix. If no variant with genotypes was ever seen, only the header is written.
     */
    private void writePerSampleSummary() {
        PrintWriter perSampleSummaryWriter = createPrintWriter(getArguments().getPerSampleSummaryFile());

        // mSamples is still null when no variant with genotypes arrived; the empty array then
        // keeps the loop from touching the null intersection array.
        String[] samples = (mSamples == null) ? new String[0] : mSamples;
        int[] intersectionIndexes = mSampleIntersectionIndexes;
        GenotypeConcordanceMatrix emptyMatrix = makeEmptyConcordanceMatrix();
        int intIndex;

        writePerSampleSummaryHeader(perSampleSummaryWriter);
        for (int i = 0; i < samples.length; i++) {
            intIndex = intersectionIndexes[i];
            writePerSampleSummaryLine(perSampleSummaryWriter, samples[i], intIndex < 0 ? emptyMatrix : mPerSampleMatrices[intIndex]);
        }

        closePrintWriter(perSampleSummaryWriter);
    }

    /**
     * One empty matrix per intersection sample; computeConcordanceMatrix grows each one as larger
     * genotype values appear.
     */
    private void initPerSampleMatrices() {
        int length = mSampleIndexes1.length;
        GenotypeConcordanceMatrix[] perSampleMatrices = new GenotypeConcordanceMatrix[length];
        for (int i = 0; i < length; i++) {
            perSampleMatrices[i] = makeEmptyConcordanceMatrix();
        }

        mPerSampleMatrices = perSampleMatrices;
    }

    /**
     * Flattens the counts as comma-separated values, for example [3,0,1] becomes "3,0,1".
     */
    private String formatArray(int[] array) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            if (i > 0) {
                builder.append(',');
            }
            builder.append(array[i]);
        }
        return builder.toString();
    }

    /**
     * The comparison ID comes from the event map when one is given, otherwise it is the variant's
     * own ID. Candidates are the comparison variants returned for the interval from
     * getMaximumInterval. An ID match wins; if none is found, the candidate whose interval equals
     * the variant's own interval is used. Two hits at either stage throw, and no hit returns null.
     */
    private GenotypedVariant getComparisonVariant(VariantContext vc) {
        String vcId = vc.getID();
        // A "." ID is treated as no ID, so it goes straight to interval matching.
        if (vcId != null && vcId.equals(".")) {
            vcId = null;
        }

        String compId = vcId;
        if (vcId != null && mEventMap != null) {
            // An ID missing from the map yields null, which also leads to interval matching.
            compId = mEventMap.get(vcId);
        }

        GenotypedVariant result = null;
        GenomeInterval compSearchInterval = VariantContextUtilities.getMaximumInterval(vc);
        List<GenotypedVariant> compVariantList = mCompTrack.getAnnotations(compSearchInterval);
        if (compId != null) {
            for (GenotypedVariant compVariant : compVariantList) {
                if (compVariant.getId().equals(compId)) {
                    if (result != null) {
                        throw new RuntimeException("Duplicate variants in comparison file: " + compId);
                    }
                    result = compVariant;
                }
            }
        }

        if (result == null) {
            // Fall back to matching on identical intervals
            GenomeInterval vcInterval = VariantContextUtilities.getInterval(vc);
            for (GenotypedVariant compVariant : compVariantList) {
                GenomeInterval compInterval = compVariant.getInterval();
                if (compInterval.equals(vcInterval)) {
                    if (result != null) {
                        throw new RuntimeException("Duplicate variants in comparison file: " + vcInterval);
                    }
                    result = compVariant;
                }
            }
        }

        return result;
    }

    /**
     * Keeps comparison variants whose intervals the input interval contains and drops any with the
     * exact same interval; for example, input 100-500 keeps 200-300 but drops 100-500.
     */
    private List<GenotypedVariant> getOverlappingComparisonVariants(VariantContext vc) {
        GenomeInterval interval = VariantContextUtilities.getInterval(vc);
        List<GenotypedVariant> overlappingVariantList = mCompTrack.getAnnotations(interval);
        List<GenotypedVariant> compVariantList = new ArrayList<GenotypedVariant>(overlappingVariantList.size());
        for (GenotypedVariant variant : overlappingVariantList) {
            if (interval.equals(variant.getInterval())) {
                continue;
            }
            if (interval.contains(variant.getInterval())) {
                compVariantList.add(variant);
            }
        }
        return compVariantList;
    }

    /**
     * The 4x4 default fits the three GT genotypes plus a missing row and column.
     */
    private GenotypeConcordanceMatrix makeEmptyConcordanceMatrix() {
        int dim1 = 4;
        int dim2 = 4;
        int[] counts = new int[dim1*dim2];
        return new GenotypeConcordanceMatrix(dim1, dim2, counts);
    }

    /**
     * Each shared sample adds one count at (gt1+1, gt2+1), with missing calls (negative values)
     * put at index 0. Each dimension is max(4, largest genotype + 2), so CN values up to 5 give a
     * 7-wide side. Passing per-sample matrices also adds each count to that sample's matrix.
     */
    private GenotypeConcordanceMatrix computeConcordanceMatrix(GenotypedVariant variant1, GenotypedVariant variant2, boolean useReversedEncoding, GenotypeConcordanceMatrix[] perSampleMatrices) {
        int[] indexes1 = mSampleIndexes1;
        int[] indexes2 = mSampleIndexes2;
        int length = indexes1.length;
        byte[] gts1 = variant1.getGenotypes();
        byte[] gts2 = variant2.getGenotypes();

        // Sizes are taken before any flip, and flipping keeps GT values inside 0..2, so the sizes
        // still fit the flipped values.
        int gtMax1 = getMaxGenotype(gts1, indexes1);
        int gtMax2 = getMaxGenotype(gts2, indexes2);
        int dim1 = StrictMath.max(4, gtMax1+2);
        int dim2 = StrictMath.max(4, gtMax2+2);

        if (useReversedEncoding) {
            gts2 = reverseGenotypeEncoding(gts2);
        }
        int[] counts = new int[dim1*dim2];
        for (int i = 0; i < length; i++) {
            byte gt1 = gts1[indexes1[i]];
            byte gt2 = gts2[indexes2[i]];
            int ind1 = gt1 < 0 ? 0 : gt1+1;
            int ind2 = gt2 < 0 ? 0 : gt2+1;
            int countIndex = GenotypeConcordanceMatrix.computeCountIndex(ind1, ind2, dim1, dim2);
            if (countIndex >= counts.length) {
                System.out.println("#DBG: counts length = " + counts.length);
                System.out.println("#DBG: countIndex = " + countIndex);
                System.out.println("#DBG: gt1 = " + gt1 + ", gt2 = " + gt2);
                System.out.println("#DBG: dim1 = " + dim1 + ", dim2 = " + dim2);
            }
            counts[countIndex]++;
            // A per-sample matrix is resized before incrementing when its size differs, taking the
            // larger of each dimension, so earlier counts are kept and the new index fits.
            if (perSampleMatrices != null) {
                GenotypeConcordanceMatrix perSampleMatrix = perSampleMatrices[i];
                if (perSampleMatrix.getDim1() != dim1 || perSampleMatrix.getDim2() != dim2) {
                    perSampleMatrix.resize(StrictMath.max(dim1, perSampleMatrix.getDim1()), StrictMath.max(dim2, perSampleMatrix.getDim2()));
                }
                perSampleMatrix.getCountArray()[perSampleMatrix.getCountIndex(ind1, ind2)]++;
            }
        }

        return new GenotypeConcordanceMatrix(dim1, dim2, counts);
    }

    /**
     * Flips dosage orientation by mapping gt to 2-gt (0 to 2, 1 to 1, 2 to 0) and keeps missing
     * values. It returns a new array, so the variant's own genotypes stay unchanged.
     */
    private byte[] reverseGenotypeEncoding(byte[] gts) {
        int length = gts.length;
        byte[] result = new byte[length];
        byte gt;
        for (int i = 0; i < length; i++) {
            gt = gts[i];
            result[i] = (byte)(gt < 0 ? gt : 2 - gt);
        }
        return result;
    }

    /**
     * Looks only at samples in the intersection. Starting from 0 means all-missing input returns
     * 0, which gives the minimum size of 4.
     */
    private byte getMaxGenotype(byte[] gts, int[] indexes) {
        byte gt;
        byte max = 0;
        int length = indexes.length;
        for (int i = 0; i < length; i++) {
            gt = gts[indexes[i]];
            if (gt > max) {
                max = gt;
            }
        }
        return max;
    }

    /**
     * Each enabled output is written independently: the full truth row, the discordant-only row
     * and the per-sample detail lines.
     */
    private void writeTruthData(GenotypedVariant variant1, GenotypedVariant variant2, boolean useReversedEncoding) {
        if (mTruthDataWriter != null) {
            mTruthDataWriter.println(formatTruthData(variant1, variant2, useReversedEncoding, false));
        }
        if (mDiscordantTruthDataWriter != null) {
            mDiscordantTruthDataWriter.println(formatTruthData(variant1, variant2, useReversedEncoding, true));
        }
        if (mDiscordantDetailWriter != null) {
            writeDiscordantDetails(variant1, variant2, useReversedEncoding, mDiscordantDetailWriter);
        }
    }

    /**
     * The row holds the input ID, the comparison ID, and the input chromosome, start and end, then
     * one comparison genotype per mSamples sample. With discordantOnly set, a sample's genotype is
     * written only when both calls exist and differ; otherwise NA is written.
     */
    private String formatTruthData(GenotypedVariant variant1, GenotypedVariant variant2, boolean useReversedEncoding, boolean discordantOnly) {
        VariantGenotypeModel gtModel = getCommonGenotypeModel(variant1, variant2);
        StringBuilder builder = new StringBuilder();
        int[] sampleIndexes2 = mSampleIndexes2;
        int[] intersectionIndexes = mSampleIntersectionIndexes;
        int length = intersectionIndexes.length;
        byte[] gts1 = variant1.getGenotypes();
        byte[] gts2 = variant2.getGenotypes();
        if (useReversedEncoding) {
            gts2 = reverseGenotypeEncoding(gts2);
        }
        addField(builder, variant1.getId());
        addField(builder, variant2.getId());
        addField(builder, variant1.getInterval().getSequenceName());
        addField(builder, variant1.getInterval().getStart());
        addField(builder, variant1.getInterval().getEnd());

        for (int i = 0; i < length; i++) {
            int intIndex = intersectionIndexes[i];
            if (intIndex < 0) {
                addField(builder, "NA");
            }
            else {
                // gts1 is indexed directly by mSamples position, which is the order the factory
                // built it in, while gts2 needs the comparison-sample index.
                byte gt1 = gts1[i];
                byte gt2 = gts2[sampleIndexes2[intIndex]];
                if (discordantOnly && (gt1 < 0 || gt2 < 0 || gt1 == gt2)) {
                    addField(builder, "NA");
                }
                else {
                    addField(builder, formatTruthDataGenotype(gt2, gtModel));
                }
            }
        }

        return builder.toString();
    }

    /**
     * Writes one line per shared sample whose calls both exist and differ, giving both genotypes
     * in truth-set form; concordant and missing calls produce nothing.
     */
    private void writeDiscordantDetails(GenotypedVariant variant1, GenotypedVariant variant2, boolean useReversedEncoding, PrintWriter writer) {
        VariantGenotypeModel gtModel = getCommonGenotypeModel(variant1, variant2);
        int[] sampleIndexes2 = mSampleIndexes2;
        int[] intersectionIndexes = mSampleIntersectionIndexes;
        int length = intersectionIndexes.length;
        byte[] gts1 = variant1.getGenotypes();
        byte[] gts2 = variant2.getGenotypes();
        if (useReversedEncoding) {
            gts2 = reverseGenotypeEncoding(gts2);
        }

        for (int i = 0; i < length; i++) {
            int intIndex = intersectionIndexes[i];
            if (intIndex >= 0) {
                byte gt1 = gts1[i];
                byte gt2 = gts2[sampleIndexes2[intIndex]];
                if (gt1 >= 0 && gt2 >= 0 && gt1 != gt2) {
                    StringBuilder builder = new StringBuilder();
                    addField(builder, variant1.getId());
                    addField(builder, variant2.getId());
                    addField(builder, mSamples[i]);
                    addField(builder, formatTruthDataGenotype(gt1, gtModel));
                    addField(builder, formatTruthDataGenotype(gt2, gtModel));
                    writer.println(builder.toString());
                }
            }
        }
    }

    /**
     * Builds the three index maps in mSamples order. For example, mSamples [A,B,C] and comparison
     * samples [C,X,A] give indexes1 [0,2], intersection indexes [0,-1,1] and indexes2 [2,0].
     */
    private void initSampleIndexes() {
        String[] samples1 = mSamples;
        String[] samples2 = mCompTrackSamples;

        Set<String> intersection = new HashSet<String>(Arrays.asList(samples1));
        intersection.retainAll(Arrays.asList(samples2));
        int intersectionSize = intersection.size();

        int[] indexes1 = new int[intersectionSize];
        int[] indexes2 = new int[intersectionSize];
        int[] intersectionIndexes = new int[samples1.length];
        Map<String,Integer> intersectionIndexMap = new HashMap<String,Integer>();
        int index = 0;
        int intersectionIndex;

        int intersectionCount = 0;
        for (index = 0; index < samples1.length; index++) {
            intersectionIndexes[index] = -1;
            if (intersection.contains(samples1[index])) {
                intersectionIndexes[index] = intersectionCount;
                intersectionIndexMap.put(samples1[index], intersectionCount);
                indexes1[intersectionCount++] = index;
            }
        }
        // The count checks confirm that each intersection sample got exactly one slot on each
        // side, so entry k of both index arrays always refers to the same sample.
        if (intersectionCount != intersectionSize) {
            throw new RuntimeException("Internal error: missing samples");
        }

        int checkCount = 0;
        // -1 marks an unfilled slot, which lets a repeated comparison sample be detected below.
        Arrays.fill(indexes2, -1);
        for (index = 0; index < samples2.length; index++) {
            if (intersection.contains(samples2[index])) {
                intersectionIndex = intersectionIndexMap.get(samples2[index]);
                if (indexes2[intersectionIndex] != -1) {
                    throw new RuntimeException("Internal error: duplicate indexes found for sample " + samples2[index]);
                }
                indexes2[intersectionIndex] = index;
                checkCount++;
            }
        }
        if (checkCount != intersectionSize) {
            throw new RuntimeException("Internal error: missing samples");
        }

        mSampleIndexes1 = indexes1;
        mSampleIndexes2 = indexes2;
        mSampleIntersectionIndexes = intersectionIndexes;
    }

    /**
     * Both variants must use the same model, because a single model decides how the genotypes of
     * both are printed.
     */
    private VariantGenotypeModel getCommonGenotypeModel(GenotypedVariant variant1, GenotypedVariant variant2) {
        VariantGenotypeModel gtModel = variant1.getGenotypeModel();
        if (gtModel != variant2.getGenotypeModel()) {
            throw new RuntimeException("Mismatched genotype models: " + variant1.getId() + " and " + variant2.getId());
        }
        return gtModel;
    }

    /**
     * A failure to open the file is rethrown unchecked with the file name, so a bad output path
     * stops initialization.
     */
    private ErrorCheckingPrintWriter createPrintWriter(File file) {
        try {
            return new ErrorCheckingPrintWriter(new FileWriter(file));
        }
        catch (IOException exc) {
            throw new RuntimeException("Error opening file " + file + ": " + exc.getMessage(), exc);
        }
    }

    private void closePrintWriter(PrintWriter writer) {
        if (writer != null) {
            writer.close();
        }
    }

    /**
     * Duplicates make the HashSet smaller than the array.
     */
    private boolean containsDuplicates(String[] array) {
        Set<String> set = new HashSet<String>(Arrays.asList(array));
        return set.size() < array.length;
    }

    /**
     * Missing calls become NA, CN values are printed as they are, and GT codes are turned into
     * 2-gt; for example, 0 becomes "2" and 2 becomes "0". A GT code above 2 has no valid dosage
     * and throws.
     */
    private String formatTruthDataGenotype(int gt, VariantGenotypeModel gtModel) {
        if (gt < 0) {
            return "NA";
        }
        else if (gtModel == VariantGenotypeModel.CN) {
            return Integer.toString(gt);
        }
        else if (gtModel == VariantGenotypeModel.GT) {
            // Truth set convention is to use allelic dosages (0, 1, or 2)
            int value = 2-gt;
            if (value < 0) {
                throw new RuntimeException("Cannot encode truth genotype: " + gt);
            }
            return Integer.toString(2-gt);
        }
        else {
            throw new RuntimeException("Unrecognized genotype model: " + gtModel);
        }
    }

    /**
     * Uses the ID when present, otherwise chr:start, for example "chr1:12345"; a null variant
     * gives null, which formatString prints as NA.
     */
    private String getSiteText(GenotypedVariant variant) {
        if (variant == null) {
            return null;
        }

        String result = variant.getId();
        if (result == null || result.equals(".")) {
            GenomeInterval interval = variant.getInterval();
            String chr = interval.getSequenceName();
            int pos = interval.getStart();
            result = chr + ":" + pos;
        }
        return result;
    }

    private String formatString(String value) {
        return value == null ? "NA" : value;
    }
}
