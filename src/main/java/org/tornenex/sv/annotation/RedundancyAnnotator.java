/*
 * Marks a structural variant as redundant when an overlapping event in a comparison VCF looks like
 * a duplicate of it and is the preferred one. initialize opens the comparison track and copies the
 * thresholds. The first annotate call fixes the shared sample list and builds the redundancy and
 * dosage algorithms from it, and later calls reuse that state. Each call queries the overlapping
 * comparison events and scores each pair through RedundancyAlgorithm, DosageAlgorithm and a
 * per-sample genotype count. It drops pairs that fail any threshold or in which this event is
 * preferred, and turns the rest into the GSDUPLICATE* INFO values. When a report is enabled, one
 * row is written per scored pair.
 */
package org.tornenex.sv.annotation;

import htsjdk.variant.variantcontext.VariantContext;
import htsjdk.variant.vcf.VCFHeaderLine;
import htsjdk.variant.vcf.VCFHeaderLineCount;
import htsjdk.variant.vcf.VCFHeaderLineType;
import htsjdk.variant.vcf.VCFInfoHeaderLine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tornenex.gatk.utils.commandline.ArgumentCollection;
import org.tornenex.gatk.utils.help.DocumentedGATKFeature;
import org.tornenex.sv.commandline.ArgumentException;
import org.tornenex.sv.util.GenomeInterval;

@DocumentedGATKFeature(groupName = "Variant Annotators")
public class RedundancyAnnotator extends SVAnnotator {

    /**
     * Command-line options for this annotator, declared as an argument collection.
     */
    @ArgumentCollection
    private RedundancyAnnotatorArgDoc mArgDoc = new RedundancyAnnotatorArgDoc();

    /**
     * Copied from the arguments in initialize; when true, filtered comparison events are skipped
     * before any scoring.
     */
    private boolean mFilterVariants = false;
    /**
     * Passed to both the redundancy algorithm and the genotype factory, so filtered genotypes are
     * handled alike in scoring and in discord counting.
     */
    private boolean mFilterGenotypes = false;
    private boolean mWriteSampleScores = false;

    /**
     * Each threshold is null when not given, which turns its test off in annotate; the two score
     * settings also decide which header line and INFO values appear.
     */
    private Double mDuplicateScoreThreshold = null;
    private Double mDuplicateLegacyScoreThreshold = null;
    private Double mDuplicateOverlapThreshold = null;
    /**
     * A null or negative value places no limit on discordant genotypes.
     */
    private Integer mDiscordantGenotypeThreshold = null;
    /**
     * Samples shared by the comparison file and the first annotated variant, in comparison-file
     * order; set once and used by every algorithm so genotype arrays line up.
     */
    private List<String> mSampleList = null;

    private VCFAnnotationTrack mVariantTrack = null;
    /**
     * Stays null until the first annotate call, so it also acts as the one-time setup flag.
     */
    private RedundancyAlgorithm mAlgorithm = null;
    private DosageAlgorithm mDosageAlgorithm = null;
    private GenotypedVariantFactory mGenotypedVariantFactory = null;
    /**
     * Array form of mSampleList, built lazily for the genotype factory.
     */
    private String[] mSampleArray = null;

    @Override
    public void initialize() {
        super.initialize();
        // A missing comparison file fails here, before any variant is read.
        if (getArguments().getComparisonFile() == null) {
            throw new ArgumentException("Required argument comparisonFile not supplied");
        }
        mVariantTrack = new VCFAnnotationTrack(getReferenceFile(), getArguments().getComparisonFile());
        mFilterVariants = getArguments().getFilterVariants();
        mFilterGenotypes = getArguments().getFilterGenotypes();
        mDuplicateScoreThreshold = getArguments().getDuplicateScoreThreshold();
        mDuplicateLegacyScoreThreshold = getArguments().getDuplicateLegacyScoreThreshold();
        mDuplicateOverlapThreshold = getArguments().getDuplicateOverlapThreshold();
        mDiscordantGenotypeThreshold = getArguments().getDiscordantGenotypeThreshold();
    }

    @Override
    public List<VCFHeaderLine> getDescriptions() {
        List<VCFHeaderLine> descriptions = new ArrayList<VCFHeaderLine>(Arrays.asList(
                new VCFInfoHeaderLine("GSDUPLICATESCORE", 1, VCFHeaderLineType.Float,
                    "LOD score that the events are distinct based on the genotypes of the most discordant sample"),
                new VCFInfoHeaderLine("GSDUPLICATEOVERLAP",1, VCFHeaderLineType.Float,
                    "Highest overlap with a duplicate event"),
                new VCFInfoHeaderLine("GSDUPLICATES", VCFHeaderLineCount.UNBOUNDED, VCFHeaderLineType.String,
                    "List of duplicate events preferred to this one")
        ));
        // The legacy score is declared only when both score thresholds are set; annotate applies
        // the same test, so the header and the records agree.
        if (mDuplicateLegacyScoreThreshold != null && mDuplicateScoreThreshold != null) {
            descriptions.add(
                new VCFInfoHeaderLine("GSDUPLICATELEGACYSCORE", 1, VCFHeaderLineType.Float,
                    "Phred-scaled likelihood that the events are duplicates based on the most discordant sample")
            );
        }
        return descriptions;
    }

    @Override
    public Map<String, Object> annotate(VariantContext vc) {
        // Set up the algorithms on the first variant
        if (mAlgorithm == null) {
            // The sample list comes from the first variant, so every later variant is compared on
            // that same set.
            if (mSampleList == null) {
                mSampleList = computeSampleList(vc);
            }
            mDosageAlgorithm = new DosageAlgorithm();
            mDosageAlgorithm.setSampleList(mSampleList);
            mAlgorithm = new RedundancyAlgorithm();
            mAlgorithm.setFilterGenotypes(mFilterGenotypes);
            // A denominator is passed on only when it is non-null; otherwise the algorithm's own
            // setting is left untouched.
            if (getArguments().getDuplicateOverlapDenominator() != null) {
                mAlgorithm.setOverlapDenominator(getArguments().getDuplicateOverlapDenominator());
            }
            mAlgorithm.setSampleList(mSampleList);
            mAlgorithm.setDosageAlgorithm(mDosageAlgorithm);
            // The report header is written once, after the sample list is known, because its
            // sample columns depend on it.
            if (getWriteReport()) {
                writeReportHeader(mSampleList);
            }
        }
        VariantGenotypeModel gtModel = VariantGenotypeModel.getGenotypeModel(vc);
        // Variants with no usable genotype model get no annotations at all, not even NA values.
        if (gtModel == null) {
            return null;
        }
        // These are comparison events overlapping this one, minus filtered ones (when enabled) and
        // any event with the same ID.
        List<VariantContext> overlappingEventList = getOverlappingEvents(vc);
        List<VariantContext> duplicateEventList = new ArrayList<VariantContext>();
        List<String> duplicateEventNames = new ArrayList<String>();
        // Bookmarks for the currently preferred (highest-scoring) duplicate event
        double duplicateScore = Double.NaN;
        double duplicateLodScore = Double.NaN;
        double duplicateLegacyScore = Double.NaN;
        // Holds the overlap of the duplicate whose score is currently highest, not the largest
        // overlap seen.
        double overlapScore = 0;

        for (VariantContext vc2 : overlappingEventList) {
            VariantGenotypeModel gtModel2 = VariantGenotypeModel.getGenotypeModel(vc2);
            if (gtModel2 == null) {
                continue;
            }
            double overlap = mAlgorithm.getDuplicateSiteOverlap(vc, vc2);
            // Pairs below the optional overlap threshold are dropped before concordance is
            // computed.
            if (mDuplicateOverlapThreshold != null && overlap < mDuplicateOverlapThreshold) {
                continue;
            }
            RedundancyAlgorithm.Result concordanceResult = mAlgorithm.computeConcordance(vc, vc2);
            // A null result means the pair could not be scored, so it is ignored.
            if (concordanceResult == null) {
                continue;
            }
            double dosageCorrelation = mDosageAlgorithm.computeDosageCorrelation(vc, vc2);
            int discordCount = countDiscordantGenotypes(vc, vc2);
            // Every scored pair is reported, including those rejected below, so the report shows
            // the scores behind each decision.
            if (getWriteReport()) {
                writeReportLine(concordanceResult, dosageCorrelation, discordCount);
            }
            // The following section decides whether this pair of variants is suitably duplicated.
            double dupLodScore = concordanceResult.getMinLodScore();
            double dupLegacyScore = concordanceResult.getDuplicateScore();
            // Because && binds tighter than ||, a pair is rejected when any one of three enabled
            // tests fails: a legacy score that is NaN or below its threshold, a LOD score that is
            // NaN or below its threshold, or more discordant genotypes than allowed. For example,
            // with only a LOD threshold of 3, a pair scoring 2.5 is skipped and one scoring 3.2
            // goes on.
            if (mDuplicateLegacyScoreThreshold != null &&
                    (Double.isNaN(dupLegacyScore)
                    || dupLegacyScore < mDuplicateLegacyScoreThreshold)
                    || mDuplicateScoreThreshold != null
                    && (Double.isNaN(dupLodScore)
                    || dupLodScore < mDuplicateScoreThreshold)
                    || mDiscordantGenotypeThreshold != null && mDiscordantGenotypeThreshold >= 0
                    && discordCount > mDiscordantGenotypeThreshold) {
                continue;
            }
            // This is a reference comparison. Only pairs whose preferred event is the comparison
            // one mark this variant as redundant; when this variant is preferred, the pair adds
            // nothing here.
            if (concordanceResult.getPreferredEvent() != vc2) {
                continue;
            }
            // This variant is duplicated to a suitable degree and the other event is preferred to it.
            // See if we need a record of the the best score & overlap for this kind of duplication.
            if (Double.isNaN(duplicateLodScore) || dupLodScore > duplicateLodScore) {
                duplicateLodScore = dupLodScore;
            }
            // Highest legacy score among the accepted duplicates; it is written only when both
            // thresholds are set.
            if (Double.isNaN(duplicateLegacyScore) || dupLegacyScore > duplicateLegacyScore) {
                duplicateLegacyScore = dupLegacyScore;
            }
            // Duplicates are ranked by the LOD score, unless only the legacy threshold was given,
            // in which case the legacy score ranks them.
            double dupScore = dupLodScore;
            if (mDuplicateLegacyScoreThreshold != null && mDuplicateScoreThreshold == null) {
                dupScore = dupLegacyScore;
            }
            // The first duplicate seeds the best score and overlap, and later ones replace them
            // only when strictly higher, so ties keep the earlier overlap. Example: score 2.1 at
            // overlap 0.9, then 4.0 at overlap 0.6, gives GSDUPLICATESCORE 4.0000 and
            // GSDUPLICATEOVERLAP 0.600.
            if (duplicateEventList.isEmpty()) {
                duplicateScore = dupScore;
                overlapScore = overlap;
            } else if (dupScore > duplicateScore) {
                duplicateScore = dupScore;
                overlapScore = overlap;
            }
            // Record the other event as a preferred duplicate of this one.
            duplicateEventList.add(vc2);
            duplicateEventNames.add(vc2.getID());
        }
        Map<String, Object> map = new HashMap<String, Object>();
        if (duplicateEventList.isEmpty()) {
            // There is no duplicate event preferred to this one
            map.put("GSDUPLICATESCORE", "NA");
            map.put("GSDUPLICATEOVERLAP", "NA");
            map.put("GSDUPLICATES", "NA");
            // Same condition as in getDescriptions, so this value is present exactly when the
            // header declares it.
            if (mDuplicateLegacyScoreThreshold != null && mDuplicateScoreThreshold != null) {
                map.put("GSDUPLICATELEGACYSCORE", "NA");
            }
        } else {
            // This event has one or more preferred duplicates
            Collections.sort(duplicateEventNames);
            map.put("GSDUPLICATESCORE", formatDouble("%1.4f", duplicateScore));
            map.put("GSDUPLICATEOVERLAP", formatDouble("%1.3f", overlapScore));
            // The IDs were sorted above, so the comma list does not depend on the order in which
            // the track returned events.
            map.put("GSDUPLICATES", formatList(duplicateEventNames));
            if (mDuplicateLegacyScoreThreshold != null && mDuplicateScoreThreshold != null) {
                map.put("GSDUPLICATELEGACYSCORE", formatDouble("%1.4f", duplicateLegacyScore));
            }
        }
        return map;
    }

    /**
     * The column order here must match writeReportLine field for field.
     */
    private void writeReportHeader(List<String> sampleList) {
        StringBuilder builder = new StringBuilder();
        addField(builder, "SITE1");
        addField(builder, "SITE2");
        addField(builder, "LENGTH1");
        addField(builder, "LENGTH2");
        addField(builder, "OVERLAP");
        addField(builder, "SCORE"); // equivalent to LOD score
        addField(builder, "LEGACY_SCORE"); // Phred-scaled likelihood that they're duplicates
        addField(builder, "LODSUM");
        addField(builder, "DOSAGE_CORRELATION");
        addField(builder, "DISCORDANT_GENOTYPES");
        addField(builder, "DUPLICATE_OVERLAP");
        addField(builder, "DUPLICATE_NONOVERLAP");
        addField(builder, "PREFERRED");
        if (mWriteSampleScores) {
            for (String sample : sampleList) {
                addField(builder, sample);
            }
        }
        getReportWriter().println(builder.toString());
    }

    /**
     * Writes one row per scored pair in the header's column order; site names print as IDs, or as
     * NA when the result gives no event.
     */
    private void writeReportLine(RedundancyAlgorithm.Result result, double dosageCorrelation, int discordantCount) {
        StringBuilder builder = new StringBuilder();
        addField(builder, formatSiteName(result.getEvent1()));
        addField(builder, formatSiteName(result.getEvent2()));
        addField(builder, result.getLength1());
        addField(builder, result.getLength2());
        addField(builder, result.getOverlapLength());
        addField(builder, formatDouble("%1.4f", result.getMinLodScore()));
        addField(builder, formatDouble("%1.4f", result.getDuplicateScore()));
        addField(builder, formatDouble("%1.4f", result.getLodSumScore()));
        addField(builder, formatDouble("%1.4f", dosageCorrelation));
        addField(builder, discordantCount);
        addField(builder, formatDouble("%1.3f", result.getDuplicateOverlap()));
        addField(builder, formatDouble("%1.3f", result.getDuplicateNonOverlap()));
        addField(builder, formatSiteName(result.getPreferredEvent()));
        double[] sampleScores = result.getSampleScores();
        if (mWriteSampleScores && sampleScores != null) {
            for (int i = 0; i < sampleScores.length; i++) {
                addField(builder, formatDouble("%1.6f", sampleScores[i]));
            }
        }
        getReportWriter().println(builder.toString());
    }

    /**
     * Null events print as NA, so a row keeps its column count.
     */
    private String formatSiteName(VariantContext vc) {
        return (vc == null) ? "NA" : formatString(vc.getID());
    }

    /**
     * Joins with commas and no spaces; an empty list gives an empty string.
     */
    private String formatList(List<String> list) {
        StringBuilder builder = new StringBuilder();
        for (String element : list) {
            if (builder.length() > 0) builder.append(",");
            builder.append(element);
        }
        return builder.toString();
    }

    /**
     * Counts the samples whose genotypes differ between the two events, skipping samples with a
     * negative (uncalled) genotype in either. It reads mSampleList, so it must run after
     * annotate's setup. Example: {0,1,-1,2} against {0,2,1,2} gives 1, because the third sample is
     * skipped.
     */
    private int countDiscordantGenotypes(VariantContext vc1, VariantContext vc2) {
        // Built on first use with CN as the preferred genotype model, then reused; the sample
        // array is fixed at that point.
        if (mGenotypedVariantFactory == null) {
            mGenotypedVariantFactory = new GenotypedVariantFactory();
            mGenotypedVariantFactory.setFilterGenotypes(mFilterGenotypes);
            mGenotypedVariantFactory.setPreferredGenotypeModel(VariantGenotypeModel.CN);
            mSampleArray = mSampleList.toArray(new String[mSampleList.size()]);
        }
        GenotypedVariant variant1 = mGenotypedVariantFactory.createVariant(vc1, mSampleArray);
        GenotypedVariant variant2 = mGenotypedVariantFactory.createVariant(vc2, mSampleArray);
        byte[] gts1 = variant1.getGenotypes();
        byte[] gts2 = variant2.getGenotypes();
        int sampleCount = mSampleArray.length;
        int discordantCount = 0;
        for (int i = 0; i < sampleCount; i++) {
            if (gts1[i] < 0 || gts2[i] < 0)
                continue; // no call for one variant or the other
            if (gts1[i] != gts2[i])
                discordantCount++;
        }
        return discordantCount;
    }

    /**
     * Keeps the comparison-file samples that also appear in the variant, in comparison-file order;
     * a comparison track with no sample list yields an empty list.
     */
    private List<String> computeSampleList(VariantContext vc) {
        List<String> sampleList = new ArrayList<String>();
        Set<String> contextSamples = vc.getSampleNames();
        List<String> comparisonSamples = mVariantTrack.getSampleList();
        if (comparisonSamples != null) {
            for (String sample : comparisonSamples) {
                if (contextSamples.contains(sample)) {
                    sampleList.add(sample);
                }
            }
        }
        return sampleList;
    }

    private List<VariantContext> getOverlappingEvents(VariantContext vc) {
        List<VariantContext> result = new ArrayList<VariantContext>();
        GenomeInterval interval = getVariantInterval(vc);
        List<VCFAnnotation> overlappingAnnotations = mVariantTrack.getAnnotations(interval);
        for (VCFAnnotation annotation : overlappingAnnotations) {
            VariantContext vc2 = annotation.getVariantContext();
            // Filtered comparison events are dropped only when filterVariants is on.
            if (mFilterVariants && vc2.isFiltered()) {
                continue;
            }
            // An event found under the same ID is this variant itself, not a duplicate of it.
            if (isSameEvent(vc, vc2)){
                continue;
            }
            result.add(vc2);
        }
        return result;
    }

    /**
     * Events are matched by ID alone, so a null ID on either side stops the run with an exception.
     */
    private boolean isSameEvent(VariantContext vc1, VariantContext vc2) {
        String id1 = vc1.getID();
        String id2 = vc2.getID();
        if (id1==null) {
            throw new RuntimeException("Cannot process events without IDs: " + vc1);
        }
        if (id2 == null) {
            throw new RuntimeException("Cannot process events without IDs: " + vc2);
        }
        return id1.equals(id2);
    }

}
