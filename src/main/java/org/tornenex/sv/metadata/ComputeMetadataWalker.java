/*
 * Fans each read of one traversal out to several metadata walkers, so a single pass over the BAM
 * yields depth coverage, span coverage and, when enabled, GC profiles and read counts. initialize
 * parses the optional boolean flags, resolves the minimum aligned length, builds the child walker
 * list and initializes every child. processRead and onTraversalDone then forward to the children
 * in list order. The mWalkers list is the shared state, so initialize must run before any read is
 * processed.
 */
package org.tornenex.sv.metadata;

import htsjdk.samtools.SAMRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.tornenex.gatk.utils.commandline.Argument;
import org.tornenex.gatk.utils.commandline.Hidden;
import org.tornenex.gatk.utils.commandline.Output;
import org.tornenex.gatk.utils.help.DocumentedGATKFeature;
import org.tornenex.sv.commandline.CommandLineParser;
import org.tornenex.sv.metadata.depth.ComputeReadCountsWalker;
import org.tornenex.sv.metadata.depth.ComputeReadDepthCoverageWalker;
import org.tornenex.sv.metadata.gc.ComputeGCProfileWalker;
import org.tornenex.sv.metadata.spans.ComputeReadSpanCoverageWalker;
import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.gatk.SVBaseReadWalker;

/**
 * Computes metadata needed to perform copy quantitation and other preprocessing operations.<br/>
 *
 *
 * <h2>Tool description</h2>
 *
 * <p>
 * Computes metadata needed to perform copy quantitation and other preprocessing operations.
 * </p>
 *
 *
 * <h2>Input</h2>
 *
 * <p>
 * Genome reference in FASTA format
 * BAM file containing aligned paired end reads with mate mapping information
 * </p>
 *
 * <h2>Output</h2>
 *
 * Depth file, span file, profile file.
 *
 * <h2>Examples</h2>
 *
 * <pre>
 * compute-metadata
 *   --ploidyMapFile ${data.dir}/ucsc.hg18.autosome.ploidymap
 *
 * </pre>
 *
 */
@DocumentedGATKFeature(groupName = "Preprocessing", enable = false)
public class ComputeMetadataWalker extends SVBaseReadWalker {
    // Parameters
    @Argument(fullName = "computeGCProfiles", shortName = "computeGCProfiles", required = false, doc = "If true (the default), then compute the read counts")
    private String mComputeGCProfilesArg = null;
    /**
     * Defaults to true and changes only in initialize, and only when mComputeGCProfilesArg was
     * given, because a null string means the option was absent.
     */
    private boolean mComputeGCProfiles = true;

    @Argument(fullName = "computeReadCounts", shortName = "computeReadCounts", required = false, doc = "If true (the default), then compute the read counts")
    private String mComputeReadCountsArg = null;
    /**
     * Defaults to true and is overridden only when mComputeReadCountsArg is non-null, in the same
     * way as the GC flag.
     */
    private boolean mComputeReadCounts = true;

    /**
     * Passed unchanged to the depth and GC walkers, so a null value reaches them when the option
     * is omitted.
     */
    @Argument(fullName = "minMappingQuality", shortName = "minMapQ", required = false, doc = "Minimum mapping quality")
    private Integer mMinimumMappingQuality = null;

    /**
     * When null, initialize takes the value from the "depth.minimumAlignedLength" parameter
     * instead, leaving this field itself unchanged.
     */
    @Argument(fullName = "minimumAlignedLength", shortName = "minAlignedLength", required = false, doc = "Minimum aligned length")
    private Integer mMinimumAlignedLength = null;

    @Argument(fullName = "insertSizeRadius", shortName = "insertSizeRadius", required = false, doc = "Maximum insert size radius (in standard deviations)")
    private Double mInsertSizeRadius = null;

    @Argument(fullName = "maxInsertSize", shortName = "maxInsertSize", required = false, doc = "Filter on pairs to count in span coverage")
    private Integer mMaxInsertSize = null;

    @Argument(fullName = "maxInsertSizeStandardDeviations", shortName = "maxInsertSizeStandardDeviations", required = false, doc = "Filter on pairs to count in span coverage")
    private Double mMaxInsertSizeStandardDeviations = null;

    /**
     * Required, but only the depth coverage walker receives it.
     */
    @Argument(fullName = "ploidyMapFile", shortName = "ploidyMapFile", required = true, doc = "File containing ploidy map for the reference sequence")
    private File mPloidyMapFile = null;

    @Argument(fullName = "genomeMaskFile", shortName = "genomeMaskFile", required = false, doc = "Genome mask file")
    private File mGenomeMaskFile = null;

    @Argument(fullName = "copyNumberMaskFile", shortName = "copyNumberMaskFile", doc = "Copy number mask file to select copy number invariant regions", required = false)
    private File mCopyNumberMaskFile = null;

    @Argument(fullName = "readDepthMaskFile", shortName = "readDepthMaskFile", required = false, doc = "Genome mask file specifying regions over which the sequencing depth should be estimated")
    private File mReadDepthMaskFile = null;

    @Argument(fullName = "referenceProfile", shortName = "referenceProfile", doc = "Path to GC profile information for reference sequence", required = false)
    private File mReferenceProfileFile = null;

    /**
     * Hidden option that only the GC profile walker uses; it keeps 200 unless overridden.
     */
    @Hidden
    @Argument(fullName = "windowHalfWidth", shortName = "windowHalfWidth", doc = "Half-width of GC bin window (default 200)", required = false)
    private Integer mWindowHalfWidth = 200;

    // Outputs
    @Output(fullName = "depthFile", shortName = "depthFile", doc = "Output file for read coverage depth", required = true)
    private File mDepthOutputFile = null;

    /**
     * Always written, since the span coverage walker is added unconditionally.
     */
    @Output(fullName = "spanFile", shortName = "spanFile", doc = "Output file for insert-size depth", required = true)
    private File mSpanOutputFile = null;

    /**
     * Used only when mComputeGCProfiles is true; otherwise no walker receives it.
     */
    @Output(fullName = "gcProfileFile", shortName = "gcProfileFile", doc = "Output file for read spans", required = false)
    private File mGcProfileOutputFile = null;

    /**
     * Used only when mComputeReadCounts is true.
     */
    @Output(fullName = "readCountFile", shortName = "readCountFile", doc = "Output file for read counts", required = false)
    private File mReadCountOutputFile = null;

    // Instance data
    private List<SVBaseReadWalker> mWalkers;

    @Override
    public void initialize() {
        // Base initialization runs first, before the accessors such as getParameters, getMetaData
        // and getIntervalList are used below.
        super.initialize();

        // The flag arrives as a string and is parsed only when supplied, so an absent option keeps
        // the true default.
        if (mComputeGCProfilesArg != null) {
            mComputeGCProfiles = CommandLineParser.parseBoolean(mComputeGCProfilesArg);
        }

        if (mComputeReadCountsArg != null) {
            mComputeReadCounts = CommandLineParser.parseBoolean(mComputeReadCountsArg);
        }

        // A local copy is used so the same resolved length reaches both the depth and GC walkers
        // without changing the option field.
        Integer minAlignedLength = mMinimumAlignedLength;
        if (minAlignedLength == null) {
            minAlignedLength = getParameters().getIntegerParameter("depth.minimumAlignedLength");
        }

        // The list is built anew on each call, in the order depth, span, GC and read counts, and
        // that order is kept by every later forwarding loop.
        mWalkers = new ArrayList<SVBaseReadWalker>();
        mWalkers.add(new ComputeReadDepthCoverageWalker(getMetaData(), isGATKTraversalDisabled(), getReferenceFile(), mMinimumMappingQuality,
                minAlignedLength, mInsertSizeRadius, mPloidyMapFile, mGenomeMaskFile, mReadDepthMaskFile, getIntervalList(), mDepthOutputFile));
        mWalkers.add(new ComputeReadSpanCoverageWalker(getMetaData(), isGATKTraversalDisabled(), mMaxInsertSize, mMaxInsertSizeStandardDeviations,
                getIntervalList(), mSpanOutputFile));

        // The GC profile walker is added only when enabled, so a "false" value skips GC profiling
        // entirely.
        if (mComputeGCProfiles) {
            mWalkers.add(new ComputeGCProfileWalker(getMetaData(), isGATKTraversalDisabled(), getReferenceFile(), mReferenceProfileFile, mWindowHalfWidth,
                    mMinimumMappingQuality, minAlignedLength, mInsertSizeRadius, mGenomeMaskFile, mCopyNumberMaskFile, getIntervalList(), mGcProfileOutputFile));
        }

        if (mComputeReadCounts) {
            mWalkers.add(new ComputeReadCountsWalker(getMetaData(), isGATKTraversalDisabled(), getReferenceFile(), getSampleList(), mInsertSizeRadius,
                    getIntervalList(), mReadCountOutputFile));
        }

        // Children are initialized only after all of them are constructed, each in list order.
        for (SVBaseReadWalker walker : mWalkers) {
            walker.initialize();
        }
    }

    @Override
    public void onTraversalDone(Long result) {
        // The base class finishes its own traversal work before each child is told in turn.
        super.onTraversalDone(result);
        for (SVBaseReadWalker walker : mWalkers) {
            walker.onTraversalDone(result);
        }
    }

    @Override
    public int processRead(SAMRecord record) {
        // The result is the sum of the children's return values; for example, if children return
        // 1, 1, 0 and 1, this returns 3.
        int result = 0;
        for (SVBaseReadWalker walker : mWalkers) {
            result += walker.processRead(record);
        }
        return result;
    }

    @Override
    protected boolean isRecordInInterval(SAMRecord record, GenomeInterval interval) {
        // A record on a different sequence never matches, whatever its coordinates.
        if (!interval.getSequenceName().equals(record.getReferenceName())) {
            return false;
        }
        // The record's span runs from its alignment start to its alignment end, so overlap depends
        // on the aligned bases only.
        GenomeInterval recordInterval = new GenomeInterval(record.getReferenceName(), record.getAlignmentStart(), record.getAlignmentEnd());
        return recordInterval.overlaps(interval);
    }
}
