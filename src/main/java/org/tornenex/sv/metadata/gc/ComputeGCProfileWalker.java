package org.tornenex.sv.metadata.gc;

import htsjdk.samtools.SAMRecord;

import java.io.File;
import java.util.List;

import org.apache.log4j.Logger;
import org.tornenex.gatk.utils.commandline.Argument;
import org.tornenex.gatk.utils.commandline.Hidden;
import org.tornenex.gatk.utils.commandline.Output;
import org.tornenex.sv.common.ReadCountAlgorithm;
import org.tornenex.sv.mask.GenomeMask;
import org.tornenex.sv.metadata.MetaData;
import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.fasta.IndexedFastaFile;
import org.tornenex.sv.util.gatk.SVBaseReadWalker;

/**
 * Walker to compute site GC content profiles
 *
 */
public class ComputeGCProfileWalker extends SVBaseReadWalker {

    private static Logger mLog = Logger.getLogger(ComputeGCProfileWalker.class);

    //// Walker arguments ////

    // Output file to store the profiles
    @Output(fullName = "outputFile", shortName = "O", doc = "Output zip file to store the profiles",
            required = true)
    private File mOutputFile = null;

    // Path to optional reference profile information
    @Argument(fullName = "referenceProfile", shortName = "referenceProfile",
            doc = "Path to GC profile information for reference sequence", required = false)
    private File mReferenceProfileFile = null;

    // Half-window length used for counting the GC bin read count
    @Hidden
    @Argument(fullName = "windowHalfWidth", shortName = "windowHalfWidth", required = false,
            doc = "Half-width of GC bin window (default 200)")
    private Integer mWindowHalfWidth = 200;

    // Minimum mapping quality
    @Argument(fullName = "minMappingQuality", shortName = "minMapQ", required = false,
            doc = "Minimum mapping quality")
    private Integer mMinimumMappingQuality = null;

    // Minimum aligned length
    @Argument(fullName = "minimumAlignedLength", shortName = "minAlignedLength", required = false,
            doc = "Minimum aligned length")
    private Integer mMinimumAlignedLength = null;

    // Maximum insert size radius (in standard deviations)
    @Argument(fullName = "insertSizeRadius", shortName = "insertSizeRadius", required = false,
            doc = "Maximum insert size radius (in standard deviations)")
    private Double mInsertSizeRadius = null;

    // Genome mask file
    @Argument(fullName = "genomeMaskFile", shortName = "genomeMaskFile", required = false,
            doc = "Genome mask file")
    private File mGenomeMaskFile = null;

    // Copy number mask file
    @Argument(fullName = "copyNumberMaskFile", shortName = "copyNumberMaskFile",
            doc = "Copy number mask file to select copy number invariant regions", required = false)
    private File mCopyNumberMaskFile = null;


    //// Member variables ////

    // Genome mask
    private GenomeMask mGenomeMask = null;

    // Copy number mask
    private GenomeMask mCopyNumberMask = null;

    // Algorithm
    private GCProfileAlgorithm mAlgorithm = null;


    //// Construction ////

    /**
     * Empty constructor for creating a command-line instance of the walker.
     */
    @SuppressWarnings("unused")
    public ComputeGCProfileWalker() {
    }

    /**
     * Constructor gets optional reference profile path and genomic intervals.
     */
    public ComputeGCProfileWalker(MetaData metaData,
                           boolean disableGATKTraversal, IndexedFastaFile referenceFile,
                           File referenceProfileFile,
                           Integer windowHalfWidth, Integer minimumMappingQuality, Integer minimumAlignedLength,
                           Double insertSizeRadius,
                           File genomeMaskFile, File copyNumberMaskFile,
                           List<GenomeInterval> genomeIntervalList, File outputFile) {

        // Arguments are assigned after super(). A null windowHalfWidth replaces the command-line
        // default of 200.
        super(metaData, genomeIntervalList, disableGATKTraversal, referenceFile);
        mReferenceProfileFile = referenceProfileFile;
        mWindowHalfWidth = windowHalfWidth;
        mMinimumMappingQuality = minimumMappingQuality;
        mMinimumAlignedLength = minimumAlignedLength;
        mInsertSizeRadius = insertSizeRadius;
        mGenomeMaskFile = genomeMaskFile;
        mCopyNumberMaskFile = copyNumberMaskFile;
        mOutputFile = outputFile;
    }


    //// Walker overrides ////

    /**
     * Initialize the walker.
     */
    @Override
    public void initialize() {
        super.initialize();

        // Masks are opened before the algorithm is built, because initGCProfileAlgorithm and
        // createReadCountAlgorithm read the mask fields. The reverse order would pass null masks.
        mGenomeMask = initGenomeMask();
        mCopyNumberMask = initCopyNumberMask();
        mAlgorithm = initGCProfileAlgorithm();

        // Optionally process a reference profile
        if (mReferenceProfileFile != null) {
            mLog.info("Opening reference GC profile ...");
            // The reference profile is read into the algorithm after its configuration is
            // complete.
            mAlgorithm.readReferenceProfile(mReferenceProfileFile);
            mLog.info("Opened reference GC profile.");
        }

    }

    /**
     * Deallocate memory, release resources.
     *
     * @param result the number of reads accepted by the walker
     */
    @Override
    public void onTraversalDone(Long result) {
        // Profiles are written before the masks are closed, since the GC algorithm and its read
        // counter were given references to those masks.
        super.onTraversalDone(result);

        // Write output file
        mAlgorithm.writeGCProfiles(mOutputFile);

        // Close genome mask(s)
        closeGenomeMask(mGenomeMask);   mGenomeMask = null;
        closeGenomeMask(mCopyNumberMask);   mCopyNumberMask = null;

        // Release algorithm
        mAlgorithm = null;
    }

    /**
     * Evaluate read. We return 0 for all filtered reads (not passed to GCProfileAlgorithm) and 1
     * for all accepted ones (passed to GCProfileAlgorithm).
     *
     * @param read the read to process
     * @return 0 for reads filtered out, 1 for reads processed
     */
    @Override
    public int processRead(SAMRecord read) {

        // Filter reads, which start outside intervals specified in the walker parameters
        if (!isRecordInIntervalList(read, getIntervalList())) {
            // Reads rejected by the interval list test return 0 without reaching the algorithm.
            return 0;
        }

        // Let algorithm process the record
        if (mAlgorithm.processRecord(read)) {
            // The walker returns 1 only when the algorithm accepts the record, so the summed
            // results count the accepted reads.
            return 1;
        }
        return 0;
    }


    //// Interval support ////

    /**
     * Determines if the read is contained in the genomic interval. Returns true, if
     * the start position of the record is contained in the interval.
     */
    @Override
    protected boolean isRecordInInterval(SAMRecord record, GenomeInterval interval) {

        // Reject all records outside the interval
        if (!interval.getSequenceName().equals(record.getReferenceName()))
            return false;
        // Only the alignment start is tested, and both interval ends are inclusive. A read
        // starting inside but extending past the end is kept, while one starting before the
        // interval is rejected even if it overlaps it.
        int coord = record.getAlignmentStart();
        return interval.getStart() <= coord && coord <= interval.getEnd();
    }


    //// Initialization ////

    /**
     * Optionally initialize genome mask.
     */
    private GenomeMask initGenomeMask() {

        if (mGenomeMaskFile == null)
            return null;
        mLog.info("Opening genome mask ...");
        GenomeMask mask = GenomeMask.open(mGenomeMaskFile);
        mLog.info("Opened genome mask.");
        return mask;
    }

    /**
     * Optionally initailize copy number mask.
     */
    private GenomeMask initCopyNumberMask() {

        if (mCopyNumberMaskFile == null)
            return null;

        mLog.info("Opening copy number mask ...");
        GenomeMask mask = GenomeMask.open(mCopyNumberMaskFile);
        mLog.info("Opened copy number mask.");
        return mask;
    }

    /**
     * Initialize GC profile algorithm.
     */
    private GCProfileAlgorithm initGCProfileAlgorithm() {

        mLog.info("Initializing algorithm ...");

        // Read count algorithm used for computing read counts
        ReadCountAlgorithm readCountAlgorithm = createReadCountAlgorithm();

        // GC profile algorithm
        GCProfileAlgorithm algorithm = new GCProfileAlgorithm();
        algorithm.setMetaData(getMetaData());
        algorithm.setReferenceFile(getReferenceFile());
        algorithm.setGenomeIntervalList(getIntervalList());
        algorithm.setGenomeMask(mGenomeMask);
        algorithm.setCopyNumberMask(mCopyNumberMask);
        algorithm.setWindowHalfWidth(mWindowHalfWidth);
        algorithm.setReadCountAlgorithm(readCountAlgorithm);
        mLog.info("Algorithm initialized.");
        return algorithm;
    }

    /**
     * Initialize the read count algorithm from the walker data.
     */
    private ReadCountAlgorithm createReadCountAlgorithm() {

        ReadCountAlgorithm algorithm = new ReadCountAlgorithm();
        algorithm.setReferenceFile(getReferenceFile());
        algorithm.setMetaData(getMetaData());
        algorithm.setDataSet(null);                                 // use combined data sets
        // Unset arguments skip their setter, so the read counter keeps whatever settings it
        // already has.
        if (mMinimumMappingQuality != null)
            algorithm.setMinimumMappingQuality(mMinimumMappingQuality);
        if (mMinimumAlignedLength != null)
            algorithm.setMinimumAlignedLength(mMinimumAlignedLength);
        // The radius is given in standard deviations, and the meta data turns it into the insert
        // radius map.
        if (mInsertSizeRadius != null)
            algorithm.setInsertRadiusMap(getMetaData().getInsertRadiusMap(mInsertSizeRadius));
        algorithm.setExcludedReadGroups(getMetaData().getExcludedReadGroups());
        // The genome mask goes to both the read counter and the GC algorithm; the copy number mask
        // goes only to the GC algorithm.
        if (mGenomeMask != null) {
            algorithm.setGenomeMask(mGenomeMask);
        }
        return algorithm;
    }


    //// Teardown ////

    /**
     * Close genome mask, if necessary.
     */
    private void closeGenomeMask(GenomeMask mask) {

        // Masks left null because their file argument was not set are skipped.
        if (mask != null) {
            mask.close();
        }
    }

}
