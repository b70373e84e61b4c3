package org.tornenex.sv.util.gatk;

import htsjdk.samtools.QueryInterval;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.util.CloseableIterator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.tornenex.gatk.engine.walkers.ReadWalker;
import org.tornenex.gatk.engine.walkers.Requires;
import org.tornenex.gatk.utils.GenomeLoc;
import org.tornenex.gatk.utils.GenomeLocSortedSet;
import org.tornenex.gatk.utils.commandline.Argument;
import org.tornenex.gatk.utils.commandline.Hidden;
import org.tornenex.gatk.utils.contexts.ReferenceContext;
import org.tornenex.gatk.utils.refdata.RefMetaDataTracker;
import org.tornenex.gatk.utils.sam.GATKSAMRecord;
import org.tornenex.sv.commandline.ArgumentException;
import org.tornenex.sv.commandline.CommandLineParser;
import org.tornenex.sv.dataset.DataSet;
import org.tornenex.sv.dataset.SAMLocation;
import org.tornenex.sv.main.SVCommandLine;
import org.tornenex.sv.metadata.MetaData;
import org.tornenex.sv.metadata.ReadGroupPath;
import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.ParameterBundle;
import org.tornenex.sv.util.fasta.IndexedFastaFile;

/**
 * Base read walker shared by SV commands.  Inherits from ReadWalker and handles the plumbing
 * regarding how reads are traversed.  Applications derive from this class and implement the
 * processRead() method, which is called once per read to implement the application's specific logic for
 * analyzing reads.
 * <p>
 * Either the GATK traversal engine is used, or, when GATK traversal is disabled (the default), the input
 * files are read directly.  When an inner walker is being used, then that walker manages the traversal and merely calls this base
 * walker's methods to perform the same localized logic that would ordinarily be contained within a map()
 * method.  In this case, traversal is managed by the outer walker, not the enclosed one, and the traversal
 * methods should not be called other than through the outer walker.
 * <p/>
 * <p>*******************************************************************************************************</p>
 * <p/>
 * <pre><b>
 * Generic Arguments:
 * </b>
 * configFile (-configFile):
 *     Configuration parameter file(s)
 *
 * disableGATKTraversal (-disableGATKTraversal):
 *     Disable GATK default read traversal
 *
 * excludeReadGroup (-excludeReadGroup):
 *     Read group(s) to exclude or .list file of read groups
 *
 * genomeInterval (-genomeInterval):
 *     A list of genome intervals over which read depth coverage is to be computed
 *
 * libraryKey (-libraryKey):
 *     Whether to compute the distribution by LIBRARY (the default) or READGROUP
 *
 * metaDataLocation (-md):
 *     Path to meta-data directory
 *
 * parameter (-P):
 *     Override individual configuration parameters (for advanced use only)
 *
 * sample (-sample):
 *     Samples to process (or .list file of samples)
 *
 * </pre>
 * <p/>
 * <p>*******************************************************************************************************</p>
 */
@Requires({})
public abstract class SVBaseReadWalker extends ReadWalker<Integer, Long> {

    /**
     * Path to meta-data directory.  Maybe be supplied multiple times.
     */
    @Argument(fullName = "metaDataLocation", shortName = "md", required = true,
            doc = "Path to meta-data directory")
    private List<String> mMetaDataLocationList = null;

    // Raw interval strings; initialize() resolves them into mIntervalList against the reference,
    // so they need a reference file.
    @Argument(fullName = "genomeInterval", shortName = "genomeInterval", required = false,
            doc = "A list of genome intervals over which read depth coverage is to be computed")
    private List<String> mIntervalListArg = null;
    // Null means no interval filter, so every read is processed.
    private List<GenomeInterval> mIntervalList = null;

    @Argument(fullName = "libraryKey", shortName = "libraryKey", required = false,
            doc = "Whether to compute the distribution by LIBRARY (the default) or READGROUP")
    private String mLibraryKeyString = null;

    @Argument(fullName = "excludeReadGroup", shortName = "excludeReadGroup", required = false,
            doc = "Read group(s) to exclude or .list file of read groups")
    private List<String> mExcludeReadGroupArg = null;

    @Argument(fullName = "sample", shortName = "sample", required = false,
            doc = "Samples to process (or .list file of samples)")
    private List<String> mSampleList = null;

    @Argument(fullName = "configFile", shortName = "configFile", required = false,
            doc = "Configuration parameter file(s)")
    private List<File> mConfigFileList = null;

    @Argument(fullName = "parameter", shortName = "P", required = false, doc = "Override individual configuration parameters (for advanced use only)")
    private List<String> mParameterList;

    @Hidden
    @Argument(fullName = "disableGATKTraversal", shortName = "disableGATKTraversal", required = false,
            doc = "Disable GATK default read traversal")
    private String mDisableGATKTraversalString = null;
    // Defaults to true, so direct reading is used unless the argument parses to false.
    private boolean mDisableGATKTraversal = true;

    // Set only by the nested-walker constructors; a nested walker never runs its own traversal.
    private boolean mIsNestedWalker = false;

    /**
     * Sentinel property indicating whether initialize() has been called.
     */
    private MetaData mMetaData = null;

    /**
     * If supplied, a file containing the reference sequence used to aligned the reads
     */
    private IndexedFastaFile mReferenceFile = null;
    // Stays null for a nested walker with metadata, since initialize() then returns early.
    private ParameterBundle mParameters = null;

    protected SVBaseReadWalker() {
    }

    protected SVBaseReadWalker(MetaData metaData,
                               List<GenomeInterval> intervalList,
                               boolean disableGATKTraversal) {
        this(metaData, intervalList, disableGATKTraversal, null, null);
    }

    protected SVBaseReadWalker(MetaData metaData,
                               List<GenomeInterval> intervalList,
                               boolean disableGATKTraversal,
                               IndexedFastaFile referenceFile) {
        this(metaData, intervalList, disableGATKTraversal, referenceFile, null);
    }

    protected SVBaseReadWalker(MetaData metaData,
                               List<GenomeInterval> intervalList,
                               boolean disableGATKTraversal,
                               IndexedFastaFile referenceFile,
                               List<String> sampleList) {
        // Non-null metaData makes initialize() return at once, so none of this instance's
        // command-line arguments are parsed; null metaData lets initialize() run and overwrite
        // these fields.
        mIsNestedWalker = true;
        mMetaData = metaData;
        mIntervalList = intervalList;
        mDisableGATKTraversal = disableGATKTraversal;
        mReferenceFile = referenceFile;
        mSampleList = sampleList;
    }

    public MetaData getMetaData() {
        return mMetaData;
    }

    public IndexedFastaFile getReferenceFile() {
        return mReferenceFile;
    }

    public List<String> getSampleList() {
        return mSampleList;
    }

    public boolean isGATKTraversalDisabled() {
        return mDisableGATKTraversal;
    }

    public ParameterBundle getParameters() {
        return mParameters;
    }

    protected List<GenomeInterval> getIntervalList() {
        return mIntervalList;
    }

    /**
     * Applications should override this method to perform application-specific initialization.
     * Always be sure to call the base class version of this method first.
     * This method is called once before any reads have been processed.
     */
    public void initialize() {
        // Non-null metadata serves as the initialized flag; it is set by the nested-walker
        // constructor or by an earlier call.
        if (mMetaData != null) {
            // Already initialized -- return immediately
            return;
        }

        // Standard SV configuration
        mParameters = CommandLineParser.parseConfigurationParameters(mConfigFileList, mParameterList);
        mMetaData = MetaData.open(mMetaDataLocationList);
        mMetaData.initLibraryKey(mLibraryKeyString);
        if (mExcludeReadGroupArg != null) {
            mMetaData.initExcludedReadGroups(new HashSet<String>(CommandLineParser.parseStringList(mExcludeReadGroupArg)));
        }

        // Open the reference file used to align the reads
        File referenceFile = getToolkit().getArguments().referenceFile;
        // The reference must be opened before the interval list below, since resolving explicit
        // intervals needs it.
        if (referenceFile != null) {
            mReferenceFile = IndexedFastaFile.open(referenceFile);
        }

        // Select samples of interest
        if (mSampleList != null) {
            mSampleList = CommandLineParser.parseStringList(mSampleList);
        } else {
            // Without -sample, every sample found in the input files is processed.
            mSampleList = computeSampleList(SVCommandLine.getInstance().getInputFiles());
        }

        // Disable default GATK-driven read traversal?
        if (mDisableGATKTraversalString != null) {
            mDisableGATKTraversal = CommandLineParser.parseBoolean(mDisableGATKTraversalString);
        }

        // Interval list for filtering records, from explicitly supplied intervals
        if (mIntervalListArg != null) {
            // Explicit intervals take precedence over GATK intervals and are made concrete against
            // the reference; GATK intervals may keep 0 for unspecified coordinates.
            mIntervalList = getConcreteIntervals(
                    CommandLineParser.parseGenomeIntervalList(mIntervalListArg));
        } else {
            mIntervalList = getGATKIntervalList();
        }
    }

    /**
     * Do not override.
     * Passes each read from the GATK traversal on to processRead().
     *
     * @see #processRead( htsjdk.samtools.SAMRecord )
     */
    @Override
    public Integer map(ReferenceContext ref, GATKSAMRecord read, RefMetaDataTracker metaDataTracker) {
        // Reached only when GATK traversal is enabled; the return value feeds reduce().
        return processRead(read);
    }

    /**
     * @return if true, this immediately terminates the traversal
     */
    public boolean isDone() {
        // Returning true makes GATK stop before any read, leaving the work to onTraversalDone().
        return mDisableGATKTraversal;  // prevent GATK traversal when disabled
    }

    /**
     * Called by the GATK traversal engine after the traversal is over.
     * When GATK traversal is disabled and this is not a nested walker, the input files
     * are read directly, bypassing the GATK engine.
     */
    @Override
    public void onTraversalDone(Long result) {
        // Nested walkers are driven by their outer walker, so they must not read the inputs
        // themselves.
        if (mDisableGATKTraversal && !mIsNestedWalker) {
            simulateTraversal();
        }
    }

    /**
     * Called once per read record.
     *
     * @param rec SAMRecord containing basic information about the read
     * @return value added to the running sum in reduce()
     */
    public abstract int processRead(SAMRecord rec);

    /**
     * Returns true iff the specified record is considered to reside within the interval.
     * In particular, when an interval is under consideration, both alignment and clipping
     * have potential uses, and both have downsides.  This method allows individual applications
     * to impose their own policies for determining these issues.
     *
     * @param rec      a SAM record
     * @param interval a genome interval
     * @return true iff the specified record is considered to reside within the interval
     */
    protected abstract boolean isRecordInInterval(SAMRecord rec, GenomeInterval interval);

    /**
     * We don't actually sum anything, but we return statistics of some kind to give the user a general sense
     * of how many reads were processed.
     *
     * @return (arbitrary) number of reads processed
     */
    @Override
    public Long reduceInit() {
        return 0L;
    }

    /**
     * Adds the value returned by processRead() to the running sum.
     *
     * @param value value returned by processRead()
     * @param sum   accumulated sum of earlier values
     * @return the updated sum
     */
    @Override
    public Long reduce(Integer value, Long sum) {
        return sum + value;
    }

    /**
     * Simulated GATK-like read traversal.
     * <p/>
     * Each input file is read directly, either in full or by querying the reads overlapping each interval
     * (when an interval list is present), and every read is passed to processRead().
     */
    private void simulateTraversal() {
        // Reads are passed to processRead() file by file; the return values are discarded, so
        // reduce() never sees them.
        SVCommandLine instance = SVCommandLine.getInstance();
        List<SAMLocation> inputFiles = instance.getInputFiles();
        DataSet dataSet = new DataSet(inputFiles);
        dataSet.initialize();
        for (SAMLocation inputFile : inputFiles) {

            SamReader reader = dataSet.openSAMFile(inputFile);
            if (mIntervalList == null) {
                // Without intervals, every record in the file is processed, unmapped ones
                // included.
                CloseableIterator<SAMRecord> iterator = reader.iterator();
                while (iterator.hasNext()) {
                    SAMRecord rec = iterator.next();
                    processRead(rec);
                }
                iterator.close();
            } else {

                // Process reads that match one or more intervals (each read once)
                List<QueryInterval> queries = new ArrayList<QueryInterval>();
                for (GenomeInterval interval : mIntervalList) {
                    // Intervals on sequences absent from this file's header are skipped for this
                    // file only.
                    int seqIndex = reader.getFileHeader().getSequenceIndex(interval.getSequenceName());
                    if (seqIndex >= 0) {
                        queries.add(new QueryInterval(seqIndex, interval.getStart(), interval.getEnd()));
                    }
                }
                // optimizeIntervals sorts and merges overlapping intervals so a read spanning
                // several is returned once; false asks for overlapping reads, not only fully
                // contained ones.
                CloseableIterator<SAMRecord> iterator =
                        reader.query(QueryInterval.optimizeIntervals(queries.toArray(new QueryInterval[0])), false);
                while (iterator.hasNext()) {
                    SAMRecord rec = iterator.next();
                    processRead(rec);
                }
                iterator.close();
            }
            try {
                // Each reader is closed before the next file is opened.
                reader.close();
            } catch (IOException e) {
                throw new RuntimeException("Exception closing " + inputFile, e);
            }
        }
    }

    /**
     * Returns the concrete intervals of the specified list.
     *
     * @param intervalList intervals with omitted coordinates allowed
     * @return concrete intervals
     */
    protected List<GenomeInterval> getConcreteIntervals(List<GenomeInterval> intervalList) {
        // Input order is kept; an interval that cannot be resolved throws ArgumentException.
        List<GenomeInterval> concreteIntervalList = new ArrayList<GenomeInterval>();
        for (GenomeInterval interval : intervalList) {
            concreteIntervalList.add(getConcreteInterval(interval));
        }
        return concreteIntervalList;
    }

    /**
     * Returns the concrete interval of the specified interval.
     *
     * @param interval an interval, possibly with omitted coordinates
     * @return the concrete interval of the specified interval
     */
    protected GenomeInterval getConcreteInterval(GenomeInterval interval) {
        // Omitted coordinates can only be filled in from sequence lengths in the reference.
        if (getReferenceFile() == null) {
            throw new ArgumentException("A reference sequence is required to resolve genome interval " + interval);
        }
        return getReferenceFile().getDefiniteInterval(interval);
    }

    /**
     * Returns true iff the specified aligned read is considered to reside within the targeted intervals.
     *
     * @param rec          aligned read
     * @param intervalList target intervals or null if all aligned reads are targeted by default
     * @return true iff the specified aligned read is considered to reside within the targeted intervals
     */
    protected boolean isRecordInIntervalList(SAMRecord rec,
                                             List<GenomeInterval> intervalList) {
        // A null or empty list means no filtering, so every read qualifies.
        if (intervalList == null || intervalList.isEmpty()) {
            return true;
        }
        for (GenomeInterval interval : intervalList) {
            // One matching interval is enough; the match rule belongs to the subclass.
            if (isRecordInInterval(rec, interval)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Retrieves the list of GATK intervals and returns them in GenomeInterval form.
     * Negative starting coordinates become 0 and ending coordinates of 2147483647 become 0,
     * the values used by the GenomeInterval class for unspecified coordinates.
     * Missing starting and ending coordinates can occur when using the GATK
     * interval syntax.
     *
     * @return the list of GATK intervals or null if no intervals have been supplied
     */
    private List<GenomeInterval> getGATKIntervalList() {
        GenomeLocSortedSet locSet = getToolkit().getIntervals();
        // Null when no GATK intervals were given, which turns off interval filtering.
        if (locSet == null) {
            return null;
        } else {
            List<GenomeInterval> intervalList =
                    new ArrayList<GenomeInterval>(locSet.size());
            for (GenomeLoc loc : locSet) {
                intervalList.add(translateGATKInterval(loc));
            }
            return intervalList;
        }
    }

    /**
     * Translates a GATK genome interval (position) to a GenomeInterval instance.
     * No assumption is made about the starting or ending coordinates being specified.
     *
     * @param loc a GATK genome interval (position)
     * @return corresponding GenomeInterval instance
     */
    private GenomeInterval translateGATKInterval(GenomeLoc loc) {
        String seqName = loc.getContig();
        int intervalStart = loc.getStart();
        int intervalEnd = loc.getStop();
        // Adjust coordinates to our conventions
        if (intervalStart < 0) {
            intervalStart = 0; // 0 => unspecified
        }
        if (intervalEnd == Integer.MAX_VALUE) {
            intervalEnd = 0; // 0 => unspecified
        }
        return new GenomeInterval(seqName, intervalStart, intervalEnd);
    }

    /**
     * Returns the list of read groups found in the input files
     */
    protected List<ReadGroupPath> computeReadGroupList(List<SAMLocation> inputFileList) {
        // Needs mMetaData set by initialize(); each read group path is mapped through the
        // metadata.
        DataSet dataSet = new DataSet(inputFileList);
        dataSet.initialize();
        List<ReadGroupPath> readGroupList = new ArrayList<ReadGroupPath>();
        for (ReadGroupPath rgPath : dataSet.getReadGroupList()) {
            readGroupList.add(mMetaData.mapReadGroupPath(rgPath));
        }
        return readGroupList;
    }

    /**
     * Returns the list of samples found in the input files
     */
    private List<String> computeSampleList(List<SAMLocation> inputFileList) {
        DataSet dataSet = new DataSet(inputFileList);
        dataSet.initialize();
        return dataSet.getSampleList();
    }
}
