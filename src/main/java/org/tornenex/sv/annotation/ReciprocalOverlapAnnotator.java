/*
 * Annotates each input variant with its reciprocal overlap against variants from a comparison VCF.
 * initialize must run first: it checks the required files, reads the ranking, filtering and ID
 * options into fields, builds the comparison track and may write the report header. annotate then
 * queries the track for comparison variants overlapping the input, scores each pair by
 * intersection length and intersection over union, and collects the scores in a priority queue
 * whose head is the best hit. The best hit and the hit count become INFO values and, when
 * reporting is on, a report line. The option fields are shared with the inner comparator, which
 * reads mRankByFraction on every comparison.
 */
package org.tornenex.sv.annotation;

import htsjdk.variant.variantcontext.VariantContext;
import htsjdk.variant.vcf.VCFHeaderLine;
import htsjdk.variant.vcf.VCFHeaderLineType;
import htsjdk.variant.vcf.VCFInfoHeaderLine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import org.tornenex.gatk.utils.commandline.ArgumentCollection;
import org.tornenex.gatk.utils.help.DocumentedGATKFeature;
import org.tornenex.sv.commandline.ArgumentException;
import org.tornenex.sv.util.GenomeInterval;

@DocumentedGATKFeature(groupName = "Variant Annotators")
public class ReciprocalOverlapAnnotator extends SVAnnotator {

    @ArgumentCollection
    private ReciprocalOverlapAnnotatorArgDoc mArgDoc = new ReciprocalOverlapAnnotatorArgDoc();

    /**
     * When true, hits are ranked by overlap fraction alone; when false, overlap length is compared
     * first and fraction only breaks ties.
     */
    private boolean         mRankByFraction  = false;
    /**
     * One flag covers both sides: filtered input variants get no annotation, and filtered
     * comparison variants are never counted as hits.
     */
    private boolean         mFilterVariants  = false;
    /**
     * When true, a comparison variant whose non-null ID equals the input's ID is dropped, so a
     * file compared with itself does not match each variant to itself.
     */
    private boolean         mCompareIds      = false;

    /**
     * Stays null until initialize builds it, so annotate depends on initialize having run.
     */
    private VCFAnnotationTrack mVariantTrack = null;

    @Override
    public void initialize() {
        super.initialize();

        if (getReferenceFile() == null) {
            throw new ArgumentException("Required argument referenceFile not supplied");
        }
        if (getArguments().getComparisonFile() == null) {
            throw new ArgumentException("Required argument comparisonFile not supplied");
        }
        // An unrecognised value throws here, so a bad option stops the run before any variant is
        // read.
        mRankByFraction = parseRankByFraction(getArguments().getReciprocalOverlapRankBy());
        mFilterVariants = getArguments().getFilterVariants();
        mCompareIds     = getArguments().getReciprocalOverlapCompareIds();

        mVariantTrack = new VCFAnnotationTrack(getReferenceFile(), getArguments().getComparisonFile());
        // The interval mode is set before annotate first queries the track.
        mVariantTrack.setIntervalMode(getArguments().parseVariantIntervalMode());

        // Written once here, so the header comes before every line that annotate writes.
        if (getWriteReport()) {
            writeReportHeader();
        }
    }

    /**
     * Accepts "FRACTION" or "LENGTH" in any case, for example "length" gives false; any other
     * string throws ArgumentException.
     */
    private boolean parseRankByFraction(String value) {
        if (value.equalsIgnoreCase("FRACTION")) {
            return true;
        }  else if (value.equalsIgnoreCase("LENGTH")) {
            return false;
        } else {
            throw new ArgumentException("Unrecognized reciprocalOverlapRankBy parameter: " + value);
        }
    }

    @Override
    public List<VCFHeaderLine> getDescriptions() {
        // RO_NHITS and RO_LENGTH are set for every annotated variant, but the four best-hit fields
        // are only set when at least one hit remains.
        return Arrays.asList(
                new VCFInfoHeaderLine("RO_NHITS", 1, VCFHeaderLineType.Integer, "Count of overlapping variants"),
                new VCFInfoHeaderLine("RO_BESTHIT", 1, VCFHeaderLineType.String, "Reciprocal overlap best hit variant"),
                new VCFInfoHeaderLine("RO_LENGTH", 1, VCFHeaderLineType.Integer, "Length of this variant as used in reciprocal overlap calculation"),
                new VCFInfoHeaderLine("RO_BHLENGTH", 1, VCFHeaderLineType.Integer, "Length of best hit variant used in reciprocal overlap calculation"),
                new VCFInfoHeaderLine("RO_OVERLAP", 1, VCFHeaderLineType.Float, "Reciprocal overlap fraction with best hit"),
                new VCFInfoHeaderLine("RO_OVERLAPLENGTH", 1, VCFHeaderLineType.Integer, "Length of overlap with best hit"));
    }

    @Override
    public Map<String, Object> annotate(VariantContext vc) {
        // This return comes before the report write, so a skipped variant gets no report line
        // either.
        if (mFilterVariants && vc.isFiltered()) {
            return null;
        }

        HashMap<String, Object> map = new HashMap<String, Object>();

        // The hits come back already filtered, so the summary and RO_NHITS count only hits that
        // passed the filter and ID checks.
        List<VariantContext> overlappingEventList = getOverlappingEvents(vc);
        ReciprocalOverlapSummary roSummary = computeReciprocalOverlap(vc, overlappingEventList);

        if (getWriteReport()) {
            writeReportLine(vc, roSummary);
        }

        ReciprocalOverlapInfo bestHit = roSummary.getBestHit();
        map.put("RO_NHITS", roSummary.getOverlapList().size());
        map.put("RO_LENGTH", getVariantInterval(roSummary.getVariantContext()).getLength());
        if (bestHit != null) {
            map.put("RO_BESTHIT", formatString(bestHit.getVariantContext2().getID()));
            map.put("RO_BHLENGTH", bestHit.getInterval2().getLength());
            // The fraction is stored as formatted text with three decimals; for example 51/201 is
            // stored as "0.254".
            map.put("RO_OVERLAP", formatDouble("%1.3f", bestHit.getOverlapFraction()));
            map.put("RO_OVERLAPLENGTH", bestHit.getOverlapLength());
        }

        return map;
    }

    /**
     * Adds one pairwise result per hit to a new summary; an empty list gives a summary with zero
     * hits and a null best hit.
     */
    private ReciprocalOverlapSummary computeReciprocalOverlap(
            VariantContext vc, List<VariantContext> overlapList) {

        ReciprocalOverlapSummary summary = new ReciprocalOverlapSummary(vc);
        for (VariantContext vc2 : overlapList) {
            ReciprocalOverlapInfo roInfo = computeReciprocalOverlap(vc, vc2);
            if (roInfo != null) {
                summary.add(roInfo);
            }
        }
        return summary;
    }

    /**
     * Intervals come from getVariantInterval and are treated as inclusive; for example 100-200
     * against 150-300 gives intersection 200-150+1=51, union 300-100+1=201 and fraction 51/201,
     * about 0.254. The value is the same whichever variant is first.
     */
    private ReciprocalOverlapInfo computeReciprocalOverlap(VariantContext vc1, VariantContext vc2) {
        GenomeInterval interval1 = getVariantInterval(vc1);
        GenomeInterval interval2 = getVariantInterval(vc2);
        // Throws rather than returning null, so a track hit that does not overlap under
        // getVariantInterval stops the run.
        if (!interval1.overlaps(interval2)) {
            throw new RuntimeException("Internal error: non-overlapping intervals found");
        }
        int minStart = StrictMath.min(interval1.getStart(), interval2.getStart());
        int maxStart = StrictMath.max(interval1.getStart(), interval2.getStart());
        int minEnd = StrictMath.min(interval1.getEnd(), interval2.getEnd());
        int maxEnd = StrictMath.max(interval1.getEnd(), interval2.getEnd());
        int intersection = minEnd - maxStart + 1;
        int union = maxEnd - minStart + 1;
        if (intersection < 0 || union <= 0) {
            throw new RuntimeException("Internal error: non-overlapping coordinates");
        }
        double fraction = (double)intersection/union;

        return new ReciprocalOverlapInfo(vc1, vc2, interval1, interval2, intersection, fraction);
    }

    private void writeReportHeader() {
        // The thirteen columns here must stay in the same order as the fields written by
        // writeReportLine.
        StringBuilder builder = new StringBuilder();
        addField(builder, "VARIANT");
        addField(builder, "CHROM");
        addField(builder, "START");
        addField(builder, "END");
        addField(builder, "NOVERLAP");
        addField(builder, "BESTHIT");
        addField(builder, "BHSTART");
        addField(builder, "BHEND");
        addField(builder, "LENGTH");
        addField(builder, "BHLENGTH");
        addField(builder, "UNIONLENGTH");
        addField(builder, "OVERLAPLENGTH");
        addField(builder, "OVERLAP");
        getReportWriter().println(builder.toString());
    }

    private void writeReportLine(VariantContext vc, ReciprocalOverlapSummary roSummary) {
        ReciprocalOverlapInfo bestHit = roSummary.getBestHit();
        GenomeInterval vcInterval = getVariantInterval(vc);
        GenomeInterval bhInterval = null;
        // Uses the same inclusive union formula as computeReciprocalOverlap, applied to the best
        // hit only; it stays 0 when there is no hit.
        int unionLength = 0;
        if (bestHit != null) {
            bhInterval = bestHit.getInterval2();
            unionLength = StrictMath.max(vcInterval.getEnd(), bhInterval.getEnd()) -
                    StrictMath.min(vcInterval.getStart(), bhInterval.getStart()) + 1;
        }

        StringBuilder builder = new StringBuilder();
        addField(builder, formatString(vc.getID()));
        addField(builder, formatString(vcInterval.getSequenceName()));
        addField(builder, vcInterval.getStart());
        addField(builder, vcInterval.getEnd());
        addField(builder, roSummary.getOverlapList().size());
        // Each best-hit column gets "NA" when there is no hit, so every line has thirteen fields,
        // like the header.
        addField(builder, bestHit == null ? "NA" : formatString(bestHit.getVariantContext2().getID()));
        addField(builder, bestHit == null ? "NA" : bhInterval.getStart());
        addField(builder, bestHit == null ? "NA" : bhInterval.getEnd());
        addField(builder, vcInterval.getLength());
        addField(builder, bestHit == null ? "NA" : bhInterval.getLength());
        addField(builder, bestHit == null ? "NA" : unionLength);
        addField(builder, bestHit == null ? "NA" : bestHit.getOverlapLength());
        addField(builder, bestHit == null ? "NA" : formatDouble("%1.3f", bestHit.getOverlapFraction()));
        getReportWriter().println(builder.toString());
    }

    //Returns overlapping variants, skipping filtered ones when filtering and those with this variant's ID when comparing IDs
    private List<VariantContext> getOverlappingEvents(VariantContext vc) {
        List<VariantContext> result = new ArrayList<VariantContext>();

        GenomeInterval interval = getVariantInterval(vc);
        List<VCFAnnotation> overlappingAnnotations = mVariantTrack.getAnnotations(interval);

        for (VCFAnnotation annotation : overlappingAnnotations) {
            VariantContext vc2 = annotation.getVariantContext();
            // The same filter flag that skips filtered input variants also drops filtered
            // comparison variants here.
            if ((mFilterVariants && vc2.isFiltered()) ||
                    (mCompareIds && isSameEvent(vc, vc2))) {
                continue;
            }
            result.add(vc2);
        }
        return result;
    }

    /**
     * Counts as the same event only when both IDs are non-null and equal; a variant with a null ID
     * never matches.
     */
    private boolean isSameEvent(VariantContext vc1, VariantContext vc2) {
        String id1 = vc1.getID();
        String id2 = vc2.getID();
        if (id1 == null || id2 == null || !id1.equals(id2)) {
            return false;
        }
        return true;
    }

    //Container class for all reciprocal overlaps for a given variant context
    private class ReciprocalOverlapSummary {
        private VariantContext                         mVariantContext;
        /**
         * Ordered by BestHitPriorityComparator, so peek returns the best hit; the capacity of 10
         * only sets the starting size.
         */
        private PriorityQueue<ReciprocalOverlapInfo>   mOverlapQueue;

        ReciprocalOverlapSummary(VariantContext vc) {
            mVariantContext = vc;
            mOverlapQueue = new PriorityQueue<ReciprocalOverlapInfo>(10, new BestHitPriorityComparator());
        }

        VariantContext getVariantContext() {
            return mVariantContext;
        }

        ReciprocalOverlapInfo getBestHit() {
            return mOverlapQueue.peek();
        }

        /**
         * The copy keeps the queue's internal heap order, not a sorted order; only its size is
         * used here.
         */
        List<ReciprocalOverlapInfo> getOverlapList() {
            return new ArrayList<ReciprocalOverlapInfo>(mOverlapQueue);
        }

        /**
         * Rejects records for any other input variant, since the comparator throws when records
         * with different first variants are mixed.
         */
        private void add(ReciprocalOverlapInfo record) {
            if (record.getVariantContext1() != mVariantContext) {
                throw new RuntimeException("Attempt to add record for wrong variant context");
            }
            mOverlapQueue.add(record);
        }
    }

    //Basic info about reciprocal overlap between two variants
    private class ReciprocalOverlapInfo {
        private VariantContext mVariantContext1;
        private VariantContext mVariantContext2;
        private GenomeInterval mInterval1;
        private GenomeInterval mInterval2;
        /**
         * Number of bases shared by both intervals, counting both ends.
         */
        private int            mOverlapLength;
        private double         mOverlapFraction;

        ReciprocalOverlapInfo(VariantContext vc1, VariantContext vc2, GenomeInterval interval1,
                              GenomeInterval interval2, int overlapLength, double overlapFraction) {
            mVariantContext1 = vc1;
            mVariantContext2 = vc2;
            mInterval1       = interval1;
            mInterval2       = interval2;
            mOverlapLength   = overlapLength;
            mOverlapFraction = overlapFraction;
        }

        VariantContext getVariantContext1() {
            return mVariantContext1;
        }

        VariantContext getVariantContext2() {
            return mVariantContext2;
        }

        GenomeInterval getInterval1() {
            return mInterval1;
        }

        GenomeInterval getInterval2() {
            return mInterval2;
        }

        int getOverlapLength() {
            return mOverlapLength;
        }

        double getOverlapFraction() {
            return mOverlapFraction;
        }
    }

    //Priority queue comparator to find best overlap variant
    private class BestHitPriorityComparator implements Comparator<ReciprocalOverlapInfo> {
        @Override
        public int compare(
                ReciprocalOverlapInfo record1, ReciprocalOverlapInfo record2) {
            // A negative result puts record1 nearer the head of the queue, so each step below
            // compares record2 with record1 to put the larger score first.
            if (record1.getVariantContext1() != record2.getVariantContext1()) {
                throw new RuntimeException("Uncomparable ReciprocalOverlapInfo records");
            }

            int cmp = 0;
            if (!mRankByFraction) {
                // In length mode a longer overlap wins; for example lengths 80 and 50 give
                // 50-80=-30, so record1 comes first.
                cmp = record2.getOverlapLength() - record1.getOverlapLength();
            }
            if (cmp == 0) {
                // Larger fractions come first; for example fractions 0.6 for record1 and 0.8 for
                // record2 give 1, so record2 becomes the head.
                cmp = Double.compare(record2.getOverlapFraction(), record1.getOverlapFraction());
            }
            if (cmp == 0) {
                //Break ties with position and then event ID
                VariantContext vc1 = record1.getVariantContext2();
                VariantContext vc2 = record2.getVariantContext2();
                // When scores tie, the comparison variant with the lower start position wins.
                cmp = vc1.getStart() - vc2.getStart();
                if (cmp == 0) {
                    String matchId = record1.getVariantContext1().getID();
                    if (safeCompare(matchId, vc1.getID()) == 0) {
                        //record1 is this variantContext, put it at the top of the heap
                        cmp = -1;
                    } else if (safeCompare(matchId, vc2.getID()) == 0) {
                        //record2 is this variantContext, put it at the top of the heap
                        cmp = 1;
                    } else {
                        // Otherwise IDs sort in ascending string order, and a null ID sorts before
                        // any non-null ID.
                        cmp = safeCompare(vc1.getID(), vc2.getID());
                    }
                }
            }
            return cmp;
        }

        /**
         * Null-tolerant comparison: the same reference or two nulls give 0, a null sorts first,
         * and otherwise String order is used.
         */
        private int safeCompare(String s1, String s2) {
            if (s1 == s2) {
                return 0;
            }
            if (s1 == null) {
                return -1;
            }
            if (s2 == null) {
                return 1;
            }
            return s1.compareTo(s2);
        }
    }
}
