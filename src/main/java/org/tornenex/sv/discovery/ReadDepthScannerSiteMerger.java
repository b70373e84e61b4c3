/*
 * Merges runs of nearby read-depth variant sites into single spanning sites. processVariants wraps
 * the input in a lazy VariantIterator. That iterator reads variants through
 * VariantContextFullyOrderedIterator, which fully sorts each group sharing a start, and grows a
 * window of sites that overlap or nearly touch the window's last member and are judged duplicate
 * or correlated. When the window breaks, it becomes an output site on a queue. The setters,
 * including setReferenceFile, must be called before processVariants, and only one iterator may be
 * open until it is closed. An optional tab-separated report maps each input ID to its output ID.
 */
package org.tornenex.sv.discovery;

import htsjdk.samtools.util.CloseableIterator;
import htsjdk.variant.variantcontext.Allele;
import htsjdk.variant.variantcontext.Genotype;
import htsjdk.variant.variantcontext.VariantContext;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tornenex.sv.annotation.DosageAlgorithm;
import org.tornenex.sv.annotation.RedundancyAlgorithm;
import org.tornenex.sv.commandline.ArgumentException;
import org.tornenex.sv.mask.GenomeMask;
import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.PeekableIterator;
import org.tornenex.sv.util.PeekableIteratorWrapper;
import org.tornenex.sv.util.SimpleIterator;
import org.tornenex.sv.util.fasta.IndexedFastaFile;
import org.tornenex.sv.util.io.ErrorCheckingPrintWriter;
import org.tornenex.sv.util.vc.VariantContextComparator;
import org.tornenex.sv.util.vc.VariantContextUtilities;

public class ReadDepthScannerSiteMerger {
    private boolean mDebug = false;
    private boolean mFilterVariants = true;
    /**
     * Output selection flags: by default only merged sites (windows of two or more inputs) are
     * returned; setOutputVariants rewrites all three.
     */
    private boolean mReturnMergedVariants = true;
    private boolean mReturnUnmergedVariants = false;
    private boolean mReturnMergedInVariants = false;
    private IndexedFastaFile mReferenceFile = null;
    private VariantContextComparator mVariantContextComparator = null;
    private Double mDuplicateScoreThresholdMin = null;
    private Double mDuplicateScoreThresholdMax = null;
    private Double mCorrelationThresholdMin = null;
    private Double mCorrelationThresholdMax = null;
    /**
     * Largest number of unmasked bases allowed between two non-overlapping sites for them to count
     * as adjacent; 0 means only abutting sites qualify.
     */
    private Integer mAdjacentSiteDistance = 0;
    /**
     * When positive, caps the window at its first site plus this many of the most recent sites; 0
     * or null means no cap.
     */
    private Integer mRetainedSiteLimit = 0;
    private GenomeMask mGenomeMask = null;
    /**
     * Both algorithms are created lazily by shouldMerge on the first comparison and then kept.
     */
    private RedundancyAlgorithm mRedundancyAlgorithm = null;
    private DosageAlgorithm mDosageAlgorithm = null;
    /**
     * Set while an iterator is open and cleared by its close, so processVariants can refuse a
     * second one.
     */
    private VariantIterator mCurrentIterator = null;
    private File mReportFile = null;
    /**
     * Opened on the first report write and closed when the iterator closes.
     */
    private ErrorCheckingPrintWriter mReportWriter = null;


    public ReadDepthScannerSiteMerger() {
    }

    public void setDebug(boolean value) {
       mDebug = value;
    }

    /**
     * Also builds the comparator used for ordering and sorting, so this must be set before
     * processVariants is used.
     */
    public void setReferenceFile(IndexedFastaFile value) {
        mReferenceFile = value;
        mVariantContextComparator = new VariantContextComparator(mReferenceFile);
    }

    public void setDuplicateScoreThresholdMin(Double value) {
        mDuplicateScoreThresholdMin = value;
    }

    public void setDuplicateScoreThresholdMax(Double value) {
        mDuplicateScoreThresholdMax = value;
    }

    public void setCorrelationThresholdMin(Double value) {
        mCorrelationThresholdMin = value;
    }

    public void setCorrelationThresholdMax(Double value) {
        mCorrelationThresholdMax = value;
    }

    public void setAdjacentSiteDistance(Integer value) {
        mAdjacentSiteDistance = value;
    }

    public void setRetainedSiteLimit(Integer value) {
        mRetainedSiteLimit = value;
    }

    public void setFilterVariants(boolean value) {
        mFilterVariants = value;
    }

    public void setGenomeMask(GenomeMask value) {
        mGenomeMask = value;
    }

    public void setReportFile(File value) {
        mReportFile = value;
    }

    /**
     * Resets all three flags and then enables each named category; null restores the default of
     * merged sites only, and an unrecognised name throws ArgumentException after earlier names
     * have already set their flags.
     */
    public void setOutputVariants(List<String> values) {
        mReturnMergedVariants = false;
        mReturnUnmergedVariants = false;
        mReturnMergedInVariants = false;
        if (values == null) {
            mReturnMergedVariants = true;
        } else {
            for (String value: values) {
                if (value.equals("ALL")) {
                    mReturnMergedVariants = true;
                    mReturnUnmergedVariants = true;
                    mReturnMergedInVariants = true;
                } else if (value.equals("MERGED")) {
                    mReturnMergedVariants = true;
                } else if (value.equals("UNMERGED")) {
                    mReturnUnmergedVariants = true;
                } else if (value.equals("MERGEDIN")) {
                    mReturnMergedInVariants = true;
                } else {
                    throw new ArgumentException("Invalid value to setOutputVariants: " + value);
                }
            }
        }
    }

    /**
     * The returned iterator already holds its first output, since its constructor reads ahead;
     * this throws IllegalStateException while a previous iterator is still open.
     */
    public CloseableIterator<VariantContext> processVariants(Iterator<VariantContext> inputSites) {
        if (mCurrentIterator != null) {
            throw new IllegalStateException("Concurrent iteration not supported");
        }
        return new VariantIterator(inputSites);
    }

    private boolean variantOverlaps(VariantContext vc1, VariantContext vc2) {
        GenomeInterval interval1 = getVariantInterval(vc1);
        GenomeInterval interval2 = getVariantInterval(vc2);
        return interval1.overlaps(interval2);
    }

    /**
     * Tests whether two non-overlapping sites on the same sequence are close enough, measuring the
     * gap as the bases strictly between them.
     */
    private boolean variantIsAdjacent(VariantContext vc1, VariantContext vc2) {
        GenomeInterval interval1 = getVariantInterval(vc1);
        GenomeInterval interval2 = getVariantInterval(vc2);

        if (!interval1.getSequenceName().equals(interval2.getSequenceName())) {
            return false;
        }

        if (interval1.overlaps(interval2)) {
            return false;
        }

        int pos1 = 0;
        int pos2 = 0;
        if (interval1.getEnd() < interval2.getStart()) {
            pos1 = interval1.getEnd();
            pos2 = interval2.getStart();
        } else if (interval2.getEnd() < interval1.getStart()) {
            pos1 = interval2.getEnd();
            pos2 = interval1.getStart();
        }

        // Example: end 200 and start 205 give 205 - 200 - 1 = 4 gap bases; abutting sites ending
        // at 200 and starting at 201 give 0 and so are adjacent at the default threshold.
        int distance = pos2 - pos1 - 1;
        int threshold = mAdjacentSiteDistance;

        debug("Testing adjacency: " + interval1 + " and " + interval2 + ", distance " + distance);

        if (distance <= threshold) {
            return true;
        }

        // A gap too wide in raw bases can still pass once masked positions inside it are
        // discounted.
        if (mGenomeMask == null) {
            return false;
        }

        // The mask query covers exactly the gap bases pos1+1..pos2-1, e.g. 201..204 above; with 3
        // of those masked, 1 unmasked base remains to compare against the threshold.
        BitSet bitSet = mGenomeMask.getBitMask(new GenomeInterval(interval1.getSequenceName(), pos1 + 1, pos2 - 1));
        int maskedPositions = bitSet.cardinality();
        debug(" masked positions: " + maskedPositions + " / " + distance);

        int nonMaskedDistance = distance - maskedPositions;
        return nonMaskedDistance <= threshold;
    }

    /**
     * Scores the candidate against every retained window member; a NaN score from any pair rejects
     * it, and when a minimum is set every score must reach it.
     */
    private boolean variantIsDuplicate(VariantContext vc, List<VariantContext> vcList) {
        if (mDuplicateScoreThresholdMin == null && mDuplicateScoreThresholdMax == null) {
            return false;
        }

        double maxScore = Double.NaN;
        for (VariantContext vc2: vcList) {
            double duplicateScore = computeDuplicateScore(vc, vc2);
            if (mDebug) {
                debug("Comparing " + vc2.getID() + " and " + vc.getID() + ": duplicate score " + formatDouble("%1.3f", duplicateScore));
            }
            if (Double.isNaN(duplicateScore)) {
                return false;
            }
            if (Double.isNaN(maxScore) || duplicateScore > maxScore) {
                maxScore = duplicateScore;
            }
            if (mDuplicateScoreThresholdMin != null && duplicateScore < mDuplicateScoreThresholdMin) {
                return false;
            }
            // With no minimum, one score at or above the maximum is enough to accept at once.
            if (mDuplicateScoreThresholdMin == null && maxScore >= mDuplicateScoreThresholdMax) {
                return true;
            }
        }
        // Otherwise a maximum must be configured and the best score seen must reach it.
        return mDuplicateScoreThresholdMax != null && !Double.isNaN(maxScore) && maxScore >= mDuplicateScoreThresholdMax;
    }

    /**
     * Uses the minimum LOD of the redundancy concordance; a null result becomes NaN, which
     * variantIsDuplicate treats as not a duplicate.
     */
    private double computeDuplicateScore(VariantContext vc1, VariantContext vc2) {
        RedundancyAlgorithm.Result result = mRedundancyAlgorithm.computeConcordance(vc1, vc2);
        if (result == null) {
            return Double.NaN;
        } else {
            return result.getMinLodScore();
        }
    }

    /**
     * Applies the same min/max rules as variantIsDuplicate, using signed squared dosage
     * correlation in place of the duplicate score.
     */
    private boolean variantIsCorrelated(VariantContext vc, List<VariantContext> vcList) {
        if (mCorrelationThresholdMin == null && mCorrelationThresholdMax == null) {
            return false;
        }

        double maxScore = Double.NaN;
        for (VariantContext vc2: vcList) {
            double correlation = computeDosageCorrelation(vc, vc2);
            if (mDebug) {
                debug("Comparing " + vc2.getID() + " and " + vc.getID() + ": correlation " + formatDouble("%1.3f", correlation));
            }
            if (Double.isNaN(correlation)) {
                return false;
            }
            if (Double.isNaN(maxScore) || correlation > maxScore) {
                maxScore = correlation;
            }
            if (mCorrelationThresholdMin != null && correlation < mCorrelationThresholdMin) {
                return false;
            }
            if (mCorrelationThresholdMin == null && maxScore >= mCorrelationThresholdMax) {
                return true;
            }
        }
        return mCorrelationThresholdMax != null && !Double.isNaN(maxScore) && maxScore >= mCorrelationThresholdMax;
    }

    private double computeDosageCorrelation(VariantContext vc1, VariantContext vc2) {
        double r = mDosageAlgorithm.computeDosageCorrelation(vc1, vc2);
        if (Double.isNaN(r)) {
            return r;
        }
        // Squares r but keeps its sign, so thresholds compare r-squared while anticorrelation
        // stays negative: r = -0.8 gives -0.64, r = 0.5 gives 0.25.
        double r2 = r * r;
        return r < 0 ? -r2 : r2;
    }

    /**
     * When filtering is on, variants htsjdk reports as filtered are skipped entirely and never
     * enter a window or the report.
     */
    private boolean shouldProcessVariant(VariantContext vc) {
        if (!mFilterVariants) {
            return true;
        } else {
            return !vc.isFiltered();
        }
    }

    /**
     * Builds one site spanning all inputs, using their smallest start and largest end on a shared
     * sequence. It carries their common alternate alleles and SVTYPE. Differing sequences,
     * alternate allele lists or SVTYPEs throw.
     */
    private VariantContext convertToMergedSite(List<VariantContext> vcList) {
        if (vcList.isEmpty()) {
            return null;
        }

        String siteSeqName = null;
        int siteStartPos = 0;
        int siteEndPos = 0;
        String siteSVType = null;
        List<Allele> siteAltAlleles = null;
        for (VariantContext vc: vcList) {
            String seqName = vc.getContig();
            int startPos = vc.getStart();
            int endPos = VariantContextUtilities.getIntervalEnd(vc);
            String svType = VariantContextUtilities.getAttributeAsString(vc, "SVTYPE");
            List<Allele> alleles = vc.getAlleles();

            if (seqName == null) {
                throw new RuntimeException("No sequence name for variant context: " + vc);
            }
            if (siteSeqName != null && !siteSeqName.equals(seqName)) {
                throw new RuntimeException("Sites to merge span sequences");
            }

            List<Allele> altAlleles = getAlternateAlleles(alleles);
            if (siteAltAlleles == null) {
                siteAltAlleles = altAlleles;
            } else if (!siteAltAlleles.equals(altAlleles)) {
                throw new RuntimeException("Attempt to merge sites with inconsistent alleles at " + vc.getID());
            }

            siteSeqName = seqName;
            // Zero marks a bound not yet set, since positions are 1-based.
            siteStartPos = (siteStartPos == 0) ? startPos : StrictMath.min(siteStartPos, startPos);
            siteEndPos = (siteEndPos == 0) ? endPos : StrictMath.max(siteEndPos, endPos);
            if (svType != null) {
                if (siteSVType == null) {
                    siteSVType = svType;
                } else if (!siteSVType.equals(svType)) {
                    throw new RuntimeException("Attempt to merge sites with different SVTYPEs at " + vc.getID() + ": " + siteSVType + " and " + svType);
                }
            }
        }

        // Example: members 1:100-200 and 1:150-300 give ID CNV_1_100_300 with POS 100 and END 300.
        String siteId = "CNV_" + siteSeqName + "_" + siteStartPos + "_" + siteEndPos;
        int vcPos = siteStartPos;
        Set<String> vcFilters = null;
        List<Genotype> vcGenotypes = null;
        Map<String,Object> vcAttributes = new HashMap();
        List<Allele> vcAlleles = new ArrayList();

        // The reference allele is the single reference base at the site start.
        String refBase = mReferenceFile.getSequence(siteSeqName, vcPos, vcPos);
        vcAlleles.add(Allele.create(refBase, true));
        vcAlleles.addAll(siteAltAlleles);
        vcAttributes.put("END", siteEndPos);
        if (siteSVType != null) {
            vcAttributes.put("SVTYPE", siteSVType);
        }

        debug("Merged " + vcList.size() + " variants into site: " + siteId);

        // The output carries no genotypes, filters or quality; only END and, if present, SVTYPE
        // are set.
        return VariantContextUtilities.createVariantContext(siteId, siteSeqName, vcPos, siteEndPos, vcAlleles, vcGenotypes, Double.NaN, vcFilters, vcAttributes);
    }

    /**
     * Reuses the merged-site path, so even single sites get a CNV_ ID and lose their genotypes and
     * other attributes.
     */
    private VariantContext convertToUnmergedSite(VariantContext vc) {
        return convertToMergedSite(Arrays.asList(vc));
    }

    /**
     * Keeps the order in which alternates appear, which matters because convertToMergedSite
     * compares these lists with equals.
     */
    private List<Allele> getAlternateAlleles(List<Allele> alleleList) {
        List<Allele> result = new ArrayList();
        for (Allele allele: alleleList) {
            if (allele.isNonReference()) {
                result.add(allele);
            }
        }
        return result;
    }

    private GenomeInterval getVariantInterval(VariantContext vc) {
        return VariantContextUtilities.getInterval(vc);
    }

    /**
     * Writes one line per input ID in the window, creating the file and header on first use;
     * NMERGED is the number of IDs, or 0 when there is no output ID.
     */
    private void writeReportLines(String outputSiteId, List<String> inputSiteIds) {
        if (mReportFile == null) {
            return;
        }

        if (mReportWriter == null) {
            mReportWriter = new ErrorCheckingPrintWriter(mReportFile);
            mReportWriter.println(formatReportHeader());
        }

        int inputNumber = 0;
        int nMerged = (outputSiteId == null) ? 0 : inputSiteIds.size();
        for (String inputSiteId: inputSiteIds) {
            // INDEX counts from 1 within the window.
            mReportWriter.println(formatReportLine(inputSiteId, outputSiteId, ++inputNumber, nMerged));
        }
    }

    private String formatReportHeader() {
        StringBuilder builder = new StringBuilder();
        addField(builder, "ID");
        addField(builder, "MERGEDID");
        addField(builder, "INDEX");
        addField(builder, "NMERGED");
        return builder.toString();
    }

    private String formatReportLine(String inputSiteId, String outputSiteId, int index, int nMerged) {
        StringBuilder builder = new StringBuilder();
        addField(builder, formatString(inputSiteId));
        addField(builder, formatString(outputSiteId));
        addField(builder, index);
        addField(builder, nMerged);
        return builder.toString();
    }

    /**
     * Both null and NaN print as NA.
     */
    private String formatDouble(String format, Double value) {
        return (value == null  || value.isNaN()) ? "NA" : String.format(format, value);
    }

    private String formatString(Object value) {
        return (value == null) ? "NA" : value.toString();
    }

    /**
     * Tab-separates fields by checking whether the builder already has content, so each line must
     * start from an empty builder.
     */
    private void addField(StringBuilder builder, Object value) {
        if (builder.length() > 0) {
            builder.append('\t');
        }
        builder.append(formatString(value));
    }

    /**
     * Debug text goes to standard output only when debug is on.
     */
    private void debug(String text) {
        if (mDebug) {
            System.out.println("#DBG: " + text);
        }
    }

    /**
     * Pulls sorted variants, grows the merge window and fills a queue of output sites; the queue
     * is refilled only when it empties, and running out of input closes the iterator
     * automatically.
     */
    private class VariantIterator implements CloseableIterator<VariantContext> {
        private Iterator<VariantContext> mInputIterator = null;
        /**
         * The input wrapped so that variants sharing a start are fully ordered; the original is
         * kept only so close can close it.
         */
        private Iterator<VariantContext> mSortedIterator = null;
        /**
         * Output queue: unmerged sites are appended, while merged sites are prepended so they
         * precede any member sites already queued for them.
         */
        private Deque<VariantContext> mNextVariantQueue = null;
        /**
         * IDs of every site added to the current window, including those later trimmed by the
         * retained-site limit, so the report lists them all.
         */
        private List<String> mMergedVariantIds = new ArrayList();
        /**
         * Current merge window; member 0 is the window's first site and the rest are the most
         * recent ones.
         */
        private List<VariantContext> mMergedVariants = new ArrayList();
 
        private VariantIterator(Iterator<VariantContext> inputIterator) {
            mInputIterator = inputIterator;
            mSortedIterator = new VariantContextFullyOrderedIterator(inputIterator);
            // Registered before advance, because advance calls close on empty input and close
            // requires this iterator to be current.
            mCurrentIterator = this;
            mNextVariantQueue = new ArrayDeque();

            // Reads ahead so hasNext is correct before the first call to next.
            advance();
        }

        public boolean hasNext() {
            return mNextVariantQueue != null && !mNextVariantQueue.isEmpty();
        }

        public VariantContext next() {
            if (!hasNext()) {
                throw new IllegalStateException("Iterator exhausted");
            }

            VariantContext result = mNextVariantQueue.removeFirst();

            // Refills as soon as the queue empties so hasNext stays accurate and the end of input
            // triggers close.
            if (mNextVariantQueue.isEmpty()) {
                advance();
            }

            return result;
        }

        public void remove() {
            throw new UnsupportedOperationException("remove() not supported");
        }

        /**
         * A second call returns at once because the input reference is cleared below.
         */
        public void close() {
            if (mInputIterator == null) {
                return;
            }

            if (mCurrentIterator != this) {
                throw new RuntimeException("Internal error: open iterator not current");
            }

            if (mInputIterator instanceof CloseableIterator) {
                ((CloseableIterator) mInputIterator).close();
            }

            if (mReportWriter != null) {
                mReportWriter.close();
                mReportWriter = null;
            }

            mInputIterator = null;
            mSortedIterator = null;
            mNextVariantQueue = null;
            mMergedVariants = null;

            mCurrentIterator = null;
        }

        /**
         * Reads variants until at least one output is queued or the input ends.
         */
        private void advance() {
            if (mSortedIterator == null) {
                return;
            }

            boolean run = true;
            while (run) {
                if (mSortedIterator.hasNext()) {
                    VariantContext vc = mSortedIterator.next();

                    if (!shouldProcessVariant(vc)) {
                        continue;
                    }

                    // A variant that does not merge ends the current window, which is flushed to
                    // the queue before the variant starts a new window.
                    if (shouldMerge(vc)) {
                        addMergedVariant(vc);
                    } else {
                        flushPendingVariants();
                        addMergedVariant(vc);
                    }

                    run = mNextVariantQueue.isEmpty();
                    // When member sites are returned, reading continues while the window holds two
                    // or more sites. The merged site is only prepended ahead of its members once
                    // the window closes, so nothing is handed out before it.
                    if (!run && mReturnMergedInVariants && mMergedVariants.size() > 1) {
                        run = true;
                    }
                } else {
                    // At end of input the last window is flushed; if that queues nothing the
                    // iterator closes itself, otherwise the next call here after the queue drains
                    // closes it.
                    flushPendingVariants();
                    if (mNextVariantQueue.isEmpty()) {
                        close();
                    }
                    break;
                }
            }
        }

        /**
         * Turns the window into output. A lone site is appended if unmerged sites are requested,
         * and a larger window is prepended as a merged site if merged sites are requested. Report
         * lines are written either way, then the window is cleared.
         */
        private void flushPendingVariants() {
            if (!mMergedVariants.isEmpty()) {
                if (mMergedVariants.size() == 1) {
                    VariantContext unmergedVariant = mMergedVariants.get(0);
                    if (mReturnUnmergedVariants) {
                        addReturnedVariant(convertToUnmergedSite(unmergedVariant));
                    }
                    // For a lone site the report's MERGEDID is the site's own input ID, not a CNV_
                    // ID.
                    generateReportLines(unmergedVariant);
                } else {
                    VariantContext mergedVariant = convertToMergedSite(mMergedVariants);
                    if (mReturnMergedVariants) {
                        prependReturnedVariant(mergedVariant);
                    }
                    generateReportLines(mergedVariant);
                }
                clearMergedVariants();
            }
        }

        /**
         * The first site of a window always joins. A later site must overlap or be adjacent to the
         * window's last member, then pass the duplicate or correlation rules against every
         * retained member.
         */
        private boolean shouldMerge(VariantContext vc) {
            if (mMergedVariants.isEmpty()) {
                return true;
            }

            // Algorithms are created on the first comparison, taking the sample list from the
            // variant then being compared, and are reused for all later windows and iterators.
            if (mDosageAlgorithm == null) {
                mDosageAlgorithm = new DosageAlgorithm();
                mDosageAlgorithm.setSampleList(VariantContextUtilities.getSampleList(vc));
                mRedundancyAlgorithm = new RedundancyAlgorithm();
                mRedundancyAlgorithm.setDosageAlgorithm(mDosageAlgorithm);
                mRedundancyAlgorithm.setSampleList(VariantContextUtilities.getSampleList(vc));
            }

            VariantContext lastVariant = mMergedVariants.get(mMergedVariants.size() - 1);

            debug("Comparing variants " + lastVariant.getID() + " and " + vc.getID() + " ...");

            if (!variantOverlaps(lastVariant, vc) &&
                    !variantIsAdjacent(lastVariant, vc)) {
                debug(" variants do not intersect");
                return false;
            }

            if (variantIsDuplicate(vc, mMergedVariants)) {
                debug(" merging duplicate variants");
                return true;
            }

            if (variantIsCorrelated(vc, mMergedVariants)) {
                debug(" merging correlated variants");
                return true;
            }

            debug(" variants are distinct");
            return false;
        }

        private void generateReportLines(VariantContext vc) {
            String mergedId = vc.getID();
            writeReportLines(mergedId, mMergedVariantIds);
        }

        /**
         * In merged-in mode the first member is queued only when a second joins, so sites that
         * never merge are not returned by this path.
         */
        private void addMergedVariant(VariantContext vc) {
            if (mReturnMergedInVariants && !mMergedVariants.isEmpty()) {
                if (mMergedVariants.size() == 1) {
                    addReturnedVariant(convertToUnmergedSite(mMergedVariants.get(0)));
                }
                addReturnedVariant(convertToUnmergedSite(vc));
            }
            mMergedVariants.add(vc);
            mMergedVariantIds.add(vc.getID());

            // With limit L the window holds at most L+1 sites, so one addition overflows by
            // exactly one and the oldest site after the first is dropped. Example: L = 2 and
            // window v1,v2,v3 plus v4 gives v1,v3,v4.
            if (mRetainedSiteLimit != null && mRetainedSiteLimit > 0 && mMergedVariants.size() - 1 > mRetainedSiteLimit) {
                if (mMergedVariants.size() != mRetainedSiteLimit + 2) {
                    throw new RuntimeException("Internal error: found too many retained variants");
                }

                // truncate second site in merge window
                mMergedVariants.remove(1);
            }
        }

        private void addReturnedVariant(VariantContext vc) {
            mNextVariantQueue.add(vc);
        }

        /**
         * Puts a merged site at the head, which must not start after the current head on the same
         * sequence. It is dropped if one of the leading queued sites on its sequence, with a start
         * not past its own, already has the same start and end.
         */
        private void prependReturnedVariant(VariantContext vc) {
            if (!mNextVariantQueue.isEmpty()) {
                VariantContext head = mNextVariantQueue.getFirst();
                if (head.getContig().equals(vc.getContig()) && vc.getStart() > head.getStart()) {
                    throw new IllegalStateException("Attempt to prepend a site that is out of order: " + vc.getID() + " " + head.getID());
                }

                for (VariantContext next: mNextVariantQueue) {
                    if (!next.getContig().equals(vc.getContig()) || next.getStart() > vc.getStart()) {
                        break;
                    } else if (next.getStart() == vc.getStart() && next.getEnd() == vc.getEnd()) {
                        // prevent duplicate site output
                        return;
                    }
                }
            }
            mNextVariantQueue.addFirst(vc);
        }

        /**
         * Both lists are cleared together so report IDs stay aligned with the window.
         */
        private void clearMergedVariants() {
            mMergedVariants.clear();
            mMergedVariantIds.clear();
        }
    }

    // Assumes input variants are ordered by position
    private class VariantContextFullyOrderedIterator extends SimpleIterator<VariantContext> {
        /**
         * Peeking lets readNextGroup stop at the first variant of the next group without consuming
         * it.
         */
        private PeekableIterator<VariantContext> mInputIterator = null;
        /**
         * Walks the rest of a sorted multi-variant group; null when a single-variant group was
         * emitted or the group is used up.
         */
        private Iterator<VariantContext> mNextVariantsIterator = null;

        VariantContextFullyOrderedIterator(Iterator<VariantContext> iterator) {
            if (iterator instanceof PeekableIterator) {
                mInputIterator = (PeekableIterator) iterator;
            } else {
                mInputIterator = new PeekableIteratorWrapper(iterator);
            }
            advance();
        }

        /**
         * Sets mNext, the value SimpleIterator hands out, to the next variant, or to null at the
         * end. It takes from the current group first, otherwise from a newly read group.
         */
        protected void advance() {
            mNext = null;
            if (mNextVariantsIterator != null && mNextVariantsIterator.hasNext()) {
                mNext = mNextVariantsIterator.next();
            } else {
                mNextVariantsIterator = null;
                List<VariantContext> nextGroup = readNextGroup();
                if (!nextGroup.isEmpty()) {
                    if (nextGroup.size() == 1) {
                        mNext = nextGroup.get(0);
                    } else {
                        mNextVariantsIterator = nextGroup.iterator();
                        mNext = mNextVariantsIterator.next();
                    }
                }
            }
        }

        /**
         * Collects the consecutive input variants sharing the first one's sequence and start, then
         * sorts them; returns an empty list when input is exhausted or the next peek is null.
         */
        private List<VariantContext> readNextGroup() {
            List<VariantContext> result = new ArrayList();
            String currentSequence = null;
            int currentPosition = 0;
            while (mInputIterator.hasNext()) {
                VariantContext vc = mInputIterator.peek();
                if (vc == null) {
                    break;
                } else if (currentSequence == null) {
                    currentSequence = vc.getContig();
                    currentPosition = vc.getStart();
                    result.add(mInputIterator.next());
                } else if (!currentSequence.equals(vc.getContig()) || currentPosition != vc.getStart()) {
                    if (!result.isEmpty()) {
                        checkInputVariantOrder(result.get(result.size() - 1), vc);
                    }
                    break;
                } else {
                    result.add(mInputIterator.next());
                }
            }

            // Sorting gives a full order among variants with the same start, which ordering by
            // position alone leaves open.
            Collections.sort(result, mVariantContextComparator);
            return result;
        }

        /**
         * Throws ArgumentException when the earlier variant compares greater than the later one;
         * equal variants pass.
         */
        private void checkInputVariantOrder(VariantContext vc1, VariantContext vc2) {
            // check in one direction
            int cmp = mVariantContextComparator.compare(vc1, vc2);
            if (cmp > 0) {
                throw new ArgumentException("Input variants are not in sorted order: " +
                        VariantContextUtilities.getSiteText(vc1) + " and " + VariantContextUtilities.getSiteText(vc2));
            }
        }
    }
}
