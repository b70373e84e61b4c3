/*
 * Finds deletion candidates from read pairs in a data set and writes them as VCF records plus
 * tab-separated side files. The caller runs initialize, then runTraversal (or processRead for each
 * record), then runDiscovery, then close. Traversal writes each selected record to a temporary BAM
 * that htsjdk sorts by read name. runDiscovery filters those pairs into a name-ordered and a
 * coordinate-sorted BAM (and optionally a stored pairs file), clusters them, and scores each kept
 * cluster with six modules. Each scored cluster goes to the cluster table, an optional partition
 * map and the VCF. The temporary files, writers and the cluster ID counter are shared across these
 * phases and released in close.
 */
package org.tornenex.sv.discovery;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;
import htsjdk.samtools.util.CloseableIterator;
import htsjdk.samtools.util.CloserUtil;
import htsjdk.variant.vcf.VCFHeader;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tornenex.sv.commandline.ArgumentException;
import org.tornenex.sv.common.VCFFormatter;
import org.tornenex.sv.dataset.SAMLocation;
import org.tornenex.sv.metadata.ReadGroupPath;
import org.tornenex.sv.metadata.isize.EmpiricalInsertSizeDistribution;
import org.tornenex.sv.metadata.isize.InsertRadiusMap;
import org.tornenex.sv.metadata.util.ReadGroupPathMapParser;
import org.tornenex.sv.util.CNP;
import org.tornenex.sv.util.FileUtilities;
import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.ParameterBundle;
import org.tornenex.sv.util.ReadPair;
import org.tornenex.sv.util.ReadPairOrientation;
import org.tornenex.sv.util.io.ErrorCheckingPrintWriter;
import org.tornenex.sv.util.sam.SAMUtils;
import org.tornenex.sv.util.vcf.VCFWriter;

/**
 * Implements the deletion discovery algorithm.
 */
public class DeletionDiscoveryAlgorithm extends SVDiscoveryAlgorithm {

    // Standard normal quantile with 98% of the distribution within +/- this value
    private static final double ERF_INV_98 = 2.32635;

    /**
     * When true, processClusters logs each kept cluster's coordinates, orientation and pair count;
     * initialize copies it from the verbose setting.
     */
    private boolean mTraceClusters = false;
    /**
     * Controls encodeInfoField; stays true unless the discovery.sanitizeInfoFields parameter is
     * given and is false.
     */
    private boolean mSanitizeInfoFields = true;
    /**
     * Compression level passed to every temporary and stored BAM writer made here; a low level
     * trades file size for write speed.
     */
    private int mTempBAMCompressionLevel = 1;
    /**
     * When true, writeClusterFile follows each cluster row with two "# " lines per read pair, one
     * for each read.
     */
    private boolean mWritePairsToClusterFile = true;
    /**
     * When true, runDiscovery writes the .discovery.pairs.dat file from the name-ordered BAM
     * before clustering.
     */
    private boolean mWritePairInfoFile = true;
    /**
     * Set from cluster.writeReadPairsSamFiles in initialize; absent means false.
     */
    private boolean mWriteReadPairSAMFiles = false;
    /**
     * Set as a side effect of createReadPairClusteringAlgorithm, so it is only meaningful after
     * processClusters has built the algorithm; writeVCFRecord reads it.
     */
    private boolean mEmitOrientations = false;
    /**
     * Set from pairs.uniquifyReadNames; when true, traversal appends "@" and the new read group ID
     * to each read name.
     */
    private boolean mUniquifyReadNames = false;

    // Fields initialized from parameters
    private File mOutputFile = null;
    /**
     * Partition name from the command line; when set it supplies the default output file name, a
     * cluster ID infix and turns on the partition map file.
     */
    private String mPartitionName = null;
    /**
     * Optional locus from the command line; it limits which clusters are processed (isInLocus) and
     * which VCF records are written (writeVCFRecord).
     */
    private GenomeInterval mLocusInterval = null;
    /**
     * Optional size bounds for clusters, applied inclusively by isInSizeRange and also folded into
     * the text from getLocusString.
     */
    private Integer mLocusMinimumSize = null;
    private Integer mLocusMaximumSize = null;
    /**
     * Optional region that limits which input records are read during traversal and which pairs
     * the selector and filter accept; null means whole files.
     */
    private GenomeInterval mSearchInterval = null;
    /**
     * Read group IDs whose records processRead drops before any other check; null means nothing is
     * excluded.
     */
    private Set<String> mExcludedReadGroups = null;
    /**
     * Per-read-group clustering radius, built in initClusterModules and shared by the coherence
     * module and the clustering algorithm.
     */
    private Map<ReadGroupPath,Integer> mClusteringRadiusMap = null;
    /**
     * Optional per-read-group minimum insert sizes parsed from a map file; passed to every insert
     * size selector.
     */
    private Map<ReadGroupPath,Integer> mMinimumInsertSizeMap = null;
    /**
     * Optional cap on pairs per cluster, passed to the clustering algorithm only when given.
     */
    private Integer mMaximumClusterPairs = null;
    private Integer mVCFCachingDistance = null;
    /**
     * Selector applied to each record during traversal; built in initReadPairSelection with the
     * looser of the two insert size radii.
     */
    private ReadPairRecordSelector mReadPairRecordSelector = null;
    /**
     * The six cluster modules are created together in initClusterModules and closed in
     * closeClusterModules; they stay null until processClusters runs.
     */
    private ClusterCoherenceModule mCoherenceModule = null;
    private ClusterMembershipModule mMembershipModule = null;
    private ClusterDepthModule mDepthModule = null;
    private ClusterSnpHeterozygosityModule mSnpHeterozygosityModule = null;
    private ClusterArrayCorrelationModule mArrayCorrelationModule = null;
    private ClusterDepthCallModule mDepthCallModule = null;

    // Fields used during execution
    private File mBAMFirstPassFile = null;
    /**
     * Temporary BAM written by the filter in arrival order; read by writePairInfoFile and by
     * clustering.
     */
    private File mBAMByNameFile = null;
    /**
     * Temporary coordinate-sorted BAM written by the filter and indexed afterwards; read by
     * writeReadPairSAMFiles and by clustering.
     */
    private File mBAMByPositionFile = null;
    /**
     * Writer for the first-pass BAM; open only between initReadPairSelection and
     * finishReadPairSelection, otherwise null.
     */
    private SAMFileWriter mBAMWriter = null;
    /**
     * Maps each input file, then its original read group ID, to the ID used in the merged header,
     * so that IDs repeated across files stay distinct.
     */
    private Map<SAMLocation,Map<String,String>> mReadGroupIdMap = null;
    private File mTempDirectory = null;
    /**
     * Insertion-ordered set of every temporary file and index made here; deleteTempFiles walks it
     * in close.
     */
    private Set<File> mTempFiles = new LinkedHashSet<File>(); // All temp files, for cleanup
    private VCFWriter mVCFWriter = null;
    private VCFFormatter mVCFFormatter = null;
    private ErrorCheckingPrintWriter mClusterFileWriter = null;
    private ErrorCheckingPrintWriter mPartitionMapWriter = null;
    /**
     * Counts clusters that reach processCluster; its value after incrementing becomes the numeric
     * suffix of each cluster ID.
     */
    private int mClusterIdGenerator = 0;
    private Double mCallingMinInsertSizeRadius = null; // Required calling tier insert size radius
    private Double mStorageMinInsertSizeRadius = null; // Optional storage tier insert size radius (at most the calling radius)


    /**
     * Runs the setup steps in order: initParameters must come first because later steps read the
     * search interval, locus and minimum insert size map it fills in. initReadPairSelection then
     * opens the first-pass BAM writer that processRead needs.
     */
    @Override
    public void initialize() {
        initParameters();
        initDiscoveryContext();
        initExcludedReadGroups();
        initReadPairSelection();

        mTraceClusters = getVerbose();
        
        ParameterBundle params = getParameters();
        mUniquifyReadNames = defaultToFalse(params.getBooleanParameter("pairs.uniquifyReadNames"));
        mWriteReadPairSAMFiles = defaultToFalse(params.getBooleanParameter("cluster.writeReadPairsSamFiles"));
    }

    /**
     * Closes every writer and module that was opened, then deletes the temporary files; it can run
     * after an error at any phase because each close step checks for null.
     */
    @Override
    public void close() {
        closeOutputFiles();
        deleteTempFiles();
    }

    /**
     * Records arriving this way carry no input file, so read group renaming and read name
     * uniquifying are skipped and the record is written as it is.
     */
    @Override
    public boolean processRead(SAMRecord record) {
        return processRead(record, null);
    }

    /**
     * Reads each input file from the data set in turn, either whole or only the records that lie
     * entirely in the search window, and passes every record to processRead.
     */
    @Override
    public void runTraversal() {
        // Traverse each input file
        List<SAMLocation> inputFiles = getDiscoveryContext().getDataSet().getInputFiles();
        for (SAMLocation inputFile : inputFiles) {
            // Kept outside the loop so the error message can show the record being processed when
            // an exception is thrown.
            SAMRecord lastRead = null;
            SamReader reader = null;
            CloseableIterator<SAMRecord> iterator = null;
            try {
                reader = getDiscoveryContext().getDataSet().openSAMFile(inputFile);

                // A null search window means a full scan; otherwise queryContained returns only
                // records contained in the interval, which htsjdk serves through the file's index.
                if (mSearchInterval == null) {
                    iterator = reader.iterator();
                } else {
                    GenomeInterval searchInterval = getDiscoveryContext().getReferenceSequenceFile().getDefiniteInterval(mSearchInterval);
                    iterator = reader.queryContained(searchInterval.getSequenceName(), searchInterval.getStart(), searchInterval.getEnd());
                }

                while (iterator.hasNext()) {
                    lastRead = iterator.next();
                    processRead(lastRead, inputFile);
                }

            } catch (Exception exc) {
                System.out.println("Caught exception while processing read: " + SAMUtils.format(lastRead));
                throw new RuntimeException("Error processing input from " + inputFile + ": " + exc.getMessage(), exc);
            } finally {
                CloserUtil.close(iterator);
                CloserUtil.close(reader);
            }
        }
    }

    /**
     * Returns false when the record is dropped (excluded read group or rejected by the selector),
     * and true after it has been written to the first-pass BAM.
     */
    private boolean processRead(SAMRecord record, SAMLocation inputFile) {
        if (mExcludedReadGroups != null &&
                mExcludedReadGroups.contains(SAMUtils.getReadGroupId(record))) {
            return false;
        }
        if (!mReadPairRecordSelector.selectReadPairRecord(record)) {
            return false;
        }
        // Only records from a known input file can be remapped, since the ID map is keyed by input
        // file.
        if (inputFile != null) {
            // Substitute the read group ID to avoid collisions.
            // First get read group ID as listed in input SAM file
            String readGroupId = SAMUtils.getReadGroupId(record);
            // Then look up New read group ID, which may have been modified to avoid collisions
            String newReadGroupId = (readGroupId == null)? null : mReadGroupIdMap.get(inputFile).get(readGroupId);
            // The record is only changed when the merged ID differs; an unmapped ID (null) leaves
            // the record's group as read.
            if (newReadGroupId != null && !newReadGroupId.equals(readGroupId)) {
                // If read group ID was renamed, update SAMRecord
                SAMUtils.setReadGroupId(record, newReadGroupId);
            }
            // Example: read "r17" in merged group "rgB" becomes "r17@rgB". Because the merged
            // group is used, pairs with the same name in different groups no longer share a name.
            if (mUniquifyReadNames && newReadGroupId != null) {
                // If the uniquifyReadNames parameter is set, rename the read
                // Append the new read group ID to the name of the read
                // to ensure that read names are unique across read groups
                String readName = record.getReadName();
                String newReadName = readName + '@' + newReadGroupId;
                SAMUtils.setReadName(record, newReadName);
            }
        }

        // The first-pass writer was made with presorted false and a queryname header, so htsjdk
        // sorts these records by name before writing them out.
        mBAMWriter.addAlignment(record);
        return true;
    }

    /**
     * Order matters: finishReadPairSelection closes the first-pass BAM and produces the by-name
     * and by-position files. Both optional outputs and the clustering read those files.
     */
    @Override
    public void runDiscovery() {
        finishReadPairSelection();
        if (mWritePairInfoFile) {
            writePairInfoFile();
        }
        if (mWriteReadPairSAMFiles) {
            writeReadPairSAMFiles();
        }
        processClusters();
    }

    /**
     * Reads both insert size radii, builds the traversal selector and opens the first-pass BAM.
     * The calling radius is required. The storage radius is read only when a stored pairs file is
     * requested, must not exceed the calling radius, and otherwise defaults to the calling radius.
     */
    private void initReadPairSelection() {
        ParameterBundle params = getParameters();

        mCallingMinInsertSizeRadius = params.getDoubleParameter("discovery.calling.minimumInsertSizeRadius");
        if (mCallingMinInsertSizeRadius == null) {
            throw new RuntimeException("Parameter discovery.calling.minimumInsertSizeRadius has to be specified");
        }
        if (getCommandArguments().getStoreReadPairFile()) {
            mStorageMinInsertSizeRadius = params.getDoubleParameter("discovery.storage.minimumInsertSizeRadius");
            if (mStorageMinInsertSizeRadius != null && mStorageMinInsertSizeRadius > mCallingMinInsertSizeRadius) {
                throw new RuntimeException("Parameter discovery.storage.minimumInsertSizeRadius has to be less than or equal to discovery.calling.minimumInsertSizeRadius");
            }
        }
        // Reached when no stored pairs file is wanted or the storage parameter is absent; after
        // this both radii are non-null and storage is never above calling.
        if (mStorageMinInsertSizeRadius == null) {
            mStorageMinInsertSizeRadius = mCallingMinInsertSizeRadius;
        }

        // This is always the storage radius, since it is at most the calling radius. Example:
        // calling 3.0 and storage 2.0 give 2.0, so traversal keeps the wider set of pairs that the
        // stored file needs.
        Double minStandardDeviations = StrictMath.min(mStorageMinInsertSizeRadius, mCallingMinInsertSizeRadius);
        mReadPairRecordSelector = createReadPairRecordSelector(minStandardDeviations);

        mTempDirectory = initTempDirectory();
        mBAMFirstPassFile = makeTempFile("pairsbyname1", "bam");
        mBAMByNameFile = makeTempFile("pairsbyname", "bam");
        mBAMByPositionFile = makeTempFile("pairsbypos", "bam");
        // The merged header is cloned because its sort order is changed below and other writers
        // clone the same header.
        SAMFileHeader bamHeader = getDiscoveryContext().getDataSet().getMergedSAMFileHeader().clone();
        mReadGroupIdMap = getDiscoveryContext().getDataSet().getReadGroupIdMap();
        bamHeader.setSortOrder(SAMFileHeader.SortOrder.queryname);
        // presorted false makes htsjdk sort the records by name as they are added; this needs a
        // temporary directory, which initTempDirectory exposes through java.io.tmpdir.
        mBAMWriter = new SAMFileWriterFactory().makeBAMWriter(bamHeader, false, mBAMFirstPassFile, mTempBAMCompressionLevel);

        verbose("Processing locus: " + getLocusString());
        verbose("Locus search window: " + mSearchInterval);
    }

    /**
     * Second pass over the first-pass BAM: the record filter sends pairs to the optional
     * stored-pairs BAM and to the two analysis BAMs, then the first-pass file is deleted and the
     * positional BAM is indexed.
     */
    private void finishReadPairSelection() {
        // Closing here flushes the sorted records, so the first-pass file is complete before it is
        // reopened for reading below.
        mBAMWriter.close();
        mBAMWriter = null;

        SAMFileWriter bamStorageWriter = null;
        if (getCommandArguments().getStoreReadPairFile()) {
            // The stored file gets a coordinate header with program records and comments removed;
            // its writer sorts records itself because presorted is false.
            SAMFileHeader bamStorageHeader = getDiscoveryContext().getDataSet().getMergedSAMFileHeader().clone();
            bamStorageHeader.setSortOrder(SAMFileHeader.SortOrder.coordinate);
            bamStorageHeader.setProgramRecords(new ArrayList<>());
            bamStorageHeader.setComments(new ArrayList<String>());
            File bamStorageFile = getDiscoveryContext().generateRunFile(".discovery.pairs.bam");
            bamStorageWriter = new SAMFileWriterFactory().makeBAMWriter(bamStorageHeader, false, bamStorageFile, mTempBAMCompressionLevel);
        }

        SAMFileHeader bamByNameHeader = getDiscoveryContext().getDataSet().getMergedSAMFileHeader().clone();
        bamByNameHeader.setSortOrder(SAMFileHeader.SortOrder.unsorted);
        // presorted true with an unsorted header keeps the filter's output order, which follows
        // the name-sorted input.
        SAMFileWriter bamByNameWriter = new SAMFileWriterFactory().makeBAMWriter(bamByNameHeader, true, mBAMByNameFile, mTempBAMCompressionLevel);

        SAMFileHeader bamByPositionHeader = getDiscoveryContext().getDataSet().getMergedSAMFileHeader().clone();
        bamByPositionHeader.setSortOrder(SAMFileHeader.SortOrder.coordinate);
        SAMFileWriter bamByPositionWriter = new SAMFileWriterFactory().makeBAMWriter(bamByPositionHeader, false, mBAMByPositionFile, mTempBAMCompressionLevel);

        SAMFileWriter[] analysisWriters = {bamByNameWriter, bamByPositionWriter};

        ReadPairInsertSizeSelector isizeSelector = null;
        // Only when the storage radius is looser than the calling radius does the filter get a
        // second selector at the calling radius. Example: storage 2.0, calling 3.0 gives a
        // selector at 3.0; equal radii leave it null.
        if (mStorageMinInsertSizeRadius < mCallingMinInsertSizeRadius) {
            isizeSelector = createReadPairInsertSizeSelector(mCallingMinInsertSizeRadius);
        }

        SamReader bamReader = SamReaderFactory.makeDefault()
                                              .validationStringency(ValidationStringency.SILENT)
                                              .open(mBAMFirstPassFile);
        ReadPairRecordFilter readPairRecordFilter = createReadPairRecordFilter();
        readPairRecordFilter.filterReadPairs(bamReader, bamStorageWriter, analysisWriters, isizeSelector);
        CloserUtil.close(bamReader);

        // All writers must be closed before the position file is indexed and before clustering
        // reopens these files.
        bamByNameWriter.close();
        bamByPositionWriter.close();
        if (bamStorageWriter != null) {
            bamStorageWriter.close();
        }

        // The first-pass file is no longer needed once filtering is done; removing it also drops
        // it from the cleanup set.
        deleteTempFile(mBAMFirstPassFile);

        // Clustering and writeReadPairSAMFiles open the positional BAM later, so it is indexed
        // right after it is closed.
        indexBAMFile(mBAMByPositionFile);
    }

    /**
     * Writes the .discovery.pairs.dat run file from the name-ordered BAM using a clustering
     * algorithm that only has the discovery context set.
     */
    private void writePairInfoFile() {
        File pairInfoFile = getDiscoveryContext().generateRunFile(".discovery.pairs.dat");

        SamReader bamReader = SamReaderFactory.makeDefault()
                .validationStringency(ValidationStringency.SILENT)
                .open(mBAMByNameFile);

        ReadPairClusteringAlgorithm algorithm = new ReadPairClusteringAlgorithm();
        algorithm.setDiscoveryContext(getDiscoveryContext());
        algorithm.writePairInfoFile(bamReader, pairInfoFile);
        CloserUtil.close(bamReader);        
    }
    
    /**
     * Hands the positional BAM and a coordinate-sorted copy of the merged header to the clustering
     * algorithm, which writes the files into the run directory under the run file prefix.
     */
    private void writeReadPairSAMFiles() {
        ReadPairClusteringAlgorithm algorithm = new ReadPairClusteringAlgorithm();
        algorithm.setDiscoveryContext(getDiscoveryContext());
        
        SAMFileHeader fileHeader = getDiscoveryContext().getDataSet().getMergedSAMFileHeader();
        fileHeader = fileHeader.clone();
        fileHeader.setSortOrder(SAMFileHeader.SortOrder.coordinate);
        
        algorithm.writeReadPairSAMFiles(getRunDirectory(), getRunFilePrefix(), mBAMByPositionFile, fileHeader);
    }

    /**
     * Builds an insert size selector from the global minimum insert size, the optional
     * per-read-group map and the given radius; both the traversal selector and the calling-tier
     * selector come from here.
     */
    private ReadPairInsertSizeSelector createReadPairInsertSizeSelector(Double minStandardDeviations) {
        ParameterBundle params = getParameters();

        ReadPairInsertSizeSelector selector = new ReadPairInsertSizeSelector();
        selector.setDiscoveryContext(getDiscoveryContext());
        selector.setMinimumInsertSize(params.getIntegerParameter("discovery.minimumInsertSize"));
        selector.setMinimumInsertSizeMap(mMinimumInsertSizeMap);
        selector.setMinimumStandardDeviations(minStandardDeviations);
        return selector;
    }

    /**
     * Both the left and right read must fall in the search window (null meaning anywhere) and on
     * the same reference. The accepted orientations match those used for clustering.
     */
    private ReadPairRecordSelector createReadPairRecordSelector(Double minStandardDeviations) {
        ParameterBundle params = getParameters();

        ReadPairRecordSelector selector = new ReadPairRecordSelector();
        selector.setDiscoveryContext(getDiscoveryContext());
        selector.setLeftInterval(mSearchInterval);
        selector.setRightInterval(mSearchInterval);
        selector.setWithSameReference(true);
        selector.setRLOverlapThreshold(params.getDoubleParameter("select.readPairRLOverlapThreshold"));
        selector.setClusterOrientations(getClusterOrientations());

        ReadPairInsertSizeSelector isizeSelector = createReadPairInsertSizeSelector(minStandardDeviations);
        selector.setInsertSizeSelector(isizeSelector);
        return selector;
    }

    /**
     * Settings for the second-pass filter: pair validation defaults to on, pair mapping quality
     * comes from parameters, and alternative-home filtering is only set up when
     * select.filterAltHomes is true.
     */
    private ReadPairRecordFilter createReadPairRecordFilter() {
        ParameterBundle params = getParameters();
        
        Boolean validateReadPairs = params.getBooleanParameter("select.validateReadPairs");
        if (validateReadPairs == null) {
            validateReadPairs = true;
        }

        ReadPairRecordFilter filter = new ReadPairRecordFilter();
        filter.setGenerateWarnings(true);
        filter.setDiscoveryContext(getDiscoveryContext());
        filter.setLocusInterval(mLocusInterval);
        filter.setSearchInterval(mSearchInterval);
        filter.setValidateReadPairs(validateReadPairs);
        filter.setMinimumPairMapQ(params.getIntegerParameter("discovery.minimumPairMappingQuality"));
        boolean enableAltHomeFilter = defaultToFalse(params.getBooleanParameter("select.filterAltHomes"));
        if (enableAltHomeFilter) {
            verbose("Discovery alt home filtering is enabled.");
            filter.setAlternativeHomeSearchRadius(params.getDoubleParameter("pairs.alternativeHomeSearchRadius"));
            filter.setAlternativeHomeMismatchThreshold(params.getDoubleParameter("pairs.alternativeHomeMismatchThreshold"));
        } else {
            verbose("Discovery alt home filtering is disabled.");
        }
        return filter;
    }

    /**
     * Clusters pairs from the two analysis BAMs and runs processCluster on each cluster that
     * passes the locus and size checks, logging progress every 100 clusters. Modules and writers
     * are created here, so none of them exist if runDiscovery is never called.
     */
    private void processClusters() {
        verbose("Processing clusters ...");

        initClusterModules();
        initOutputWriters();

        ReadPairClusteringAlgorithm algorithm = createReadPairClusteringAlgorithm();

        SamReader bamByNameReader = SamReaderFactory.makeDefault()
                .validationStringency(ValidationStringency.SILENT)
                .open(mBAMByNameFile);
        SamReader bamByPositionReader = SamReaderFactory.makeDefault()
                .validationStringency(ValidationStringency.SILENT)
                .open(mBAMByPositionFile);

        int clusterCount = 0;

        CloseableIterator<ReadPairCluster> iterator =
                algorithm.clusterReadPairs(bamByNameReader, bamByPositionReader);
        while (iterator.hasNext()) {
            ReadPairCluster cluster = iterator.next();
            // Skipped clusters never reach generateClusterId, so they use up no ID numbers and IDs
            // stay consecutive among written clusters.
            if (!isInLocus(cluster) || !isInSizeRange(cluster)) {
                continue;
            }
            if (mTraceClusters) {
                verbose("Processing cluster " + 
                        cluster.getLeftSequence() + ":" + cluster.getLeftStart() + "-" + cluster.getLeftEnd() + " " +
                        cluster.getRightSequence() + ":" + cluster.getRightStart() + "-" + cluster.getRightEnd() + " " +
                        ReadPairOrientation.format(cluster.getOrientation()) + " " +
                        cluster.getReadPairs().size());
            }
            try {
                processCluster(cluster);
            } catch (RuntimeException exc) {
                System.out.println("Error: Exception processing cluster: " + exc.getMessage());
                System.out.println("Cluster: " + 
                        cluster.getLeftSequence() + ":" + cluster.getLeftStart() + "-" + cluster.getLeftEnd() + " " +
                        cluster.getRightSequence() + ":" + cluster.getRightStart() + "-" + cluster.getRightEnd() + " " +
                        ReadPairOrientation.format(cluster.getOrientation()) + " " +
                        cluster.getReadPairs().size());
                iterator.close();
                CloserUtil.close(bamByNameReader);
                CloserUtil.close(bamByPositionReader);
                throw exc;
            }
            clusterCount++;

            // Example: after the 100th, 200th, ... processed cluster a progress line is logged;
            // skipped clusters are not counted.
            if (clusterCount % 100 == 0) {
                verbose(("Progress: processed " + clusterCount + " clusters ..."));
            }
        }
        iterator.close();

        CloserUtil.close(bamByNameReader);
        CloserUtil.close(bamByPositionReader);

        verbose("Processed " + clusterCount + " clusters.");
    }

    /**
     * Tests whether the cluster lies on the locus sequence and overlaps the search window.
     * @param cluster the cluster to test
     * @return true if the cluster overlaps the search window
     */
    private boolean isInLocus(ReadPairCluster cluster) {
        // With no locus every cluster passes. Otherwise both ends must be on the locus sequence,
        // and the span from the left start to the right end must overlap the search window.
        if (mLocusInterval == null) {
            return true;
        }
        if (!cluster.getLeftSequence().equals(mLocusInterval.getSequenceName()) ||
                !cluster.getRightSequence().equals(mLocusInterval.getSequenceName())) {
            return false;
        }
        GenomeInterval clusterInterval =
                new GenomeInterval(mLocusInterval.getSequenceName(), cluster.getLeftStart(), cluster.getRightEnd());
        return clusterInterval.overlaps(mSearchInterval);
    }

    /**
     * Measures the cluster span in a way that depends on orientation, then applies the optional
     * size bounds inclusively; with neither bound set, every cluster passes without computing a
     * span.
     */
    private boolean isInSizeRange(ReadPairCluster cluster) {
        if (mLocusMinimumSize == null && mLocusMaximumSize == null) {
            return true;
        }
        int orientation = cluster.getOrientation();
        int clusterSpan;
        switch (orientation) {
            case ReadPairOrientation.UNKNOWN:
            case ReadPairOrientation.LR:
                // LR and UNKNOWN measure the gap between the two read blocks. Example: left end
                // 1000 and right start 1501 give 1501 - 1000 - 1 = 500.
                clusterSpan = cluster.getRightStart() - cluster.getLeftEnd() - 1;
                break;
            case ReadPairOrientation.RL:
                // RL measures the whole extent including both ends. Example: left start 1000 and
                // right end 1500 give 501.
                clusterSpan = cluster.getRightEnd() - cluster.getLeftStart() + 1;
                break;
            case ReadPairOrientation.LL:
                clusterSpan = cluster.getRightEnd() - cluster.getLeftEnd();
                break;
            case ReadPairOrientation.RR:
                clusterSpan = cluster.getRightStart() - cluster.getLeftStart();
                break;
            default:
                throw new RuntimeException("Invalid orientation: " + orientation);
        }
        // A span of zero or less, as when the two read blocks touch or overlap, is rejected
        // whenever any size bound is set.
        if (clusterSpan <= 0) {
            return false;
        }
        if (mLocusMinimumSize != null && clusterSpan < mLocusMinimumSize) {
            return false;
        }
        if (mLocusMaximumSize != null && clusterSpan > mLocusMaximumSize) {
            return false;
        }
        return true;
    }

    /**
     * The name is set first because all three writers print it. Depth runs before correlation and
     * depth calls because both take the depth module's cluster coverage.
     */
    private void processCluster(ReadPairCluster cluster) {
        cluster.setClusterName(generateClusterId(cluster));

        ClusterCoherence coherence = mCoherenceModule.computeCoherence(cluster);
        ClusterMembership membership = mMembershipModule.computeMembership(cluster);
        ClusterDepth depth = mDepthModule.computeDepth(cluster);
        ClusterSnpHeterozygosity heterozygosity = mSnpHeterozygosityModule.computeHeterozygosity(cluster);
        ClusterArrayCorrelation correlation = mArrayCorrelationModule.computeArrayCorrelation(cluster, depth.getClusterCoverage());
        ClusterDepthCalls depthCalls = mDepthCallModule.computeDepthCalls(cluster, depth.getClusterCoverage());

        writeClusterFile(cluster, depthCalls, coherence, membership, depth, heterozygosity, correlation);
        writePartitionMap(cluster);
        writeVCFRecord(cluster, depthCalls, coherence, membership, depth, heterozygosity, correlation);
    }

    /**
     * Example: with partition "part1" the seventh processed cluster is named "DEL_part1_7";
     * without a partition it is "DEL_7".
     */
    private String generateClusterId(ReadPairCluster cluster) {
        mClusterIdGenerator++;
        String prefix = "DEL_";
        if (mPartitionName != null) {
            prefix += mPartitionName + '_';
        }
        return prefix + mClusterIdGenerator;
    }

    /**
     * Opens the VCF and cluster table and writes their headers. The partition map is only opened
     * when a partition name is set, so writePartitionMap can return when the writer is null.
     */
    private void initOutputWriters() {
        mVCFWriter = createVCFWriter(mOutputFile);

        mClusterFileWriter = createPrintWriter(getDiscoveryContext().generateRunFile(".discovery.clusters.dat"));
        writeClusterFileHeader(mClusterFileWriter);

        if (mPartitionName != null) {
            mPartitionMapWriter = createPrintWriter(getDiscoveryContext().generateRunFile(".discovery.map.dat"));
            writePartitionMapHeader(mPartitionMapWriter);
        }
    }

    /**
     * The formatter is created once and reused. output.vcfCachingDistance is passed to the writer
     * only when it is set; the discovery header is written before any record.
     */
    private VCFWriter createVCFWriter(File file) {
        if (mVCFFormatter == null) {
            VCFFormatter formatter = new VCFFormatter();
            formatter.setReferenceSequenceFile(getDiscoveryContext().getReferenceSequenceFile());
            mVCFFormatter = formatter;
        }
        Integer cachingDistance = getParameters().getIntegerParameter("output.vcfCachingDistance");

        VCFWriter writer;
        if (cachingDistance == null) {
            writer = mVCFFormatter.createVCFWriter(file);
        } else {
            writer = mVCFFormatter.createVCFWriter(file, cachingDistance);
        }
        VCFHeader header = mVCFFormatter.createDiscoveryVCFHeader(mVCFFormatter.getDiscoveryHeaders());
        writer.writeHeader(header);
        return writer;
    }


    /**
     * Turns an LR cluster into a DEL record. The breakpoint windows are moved inward by half the
     * difference between the cluster gap and the coherence module's optimal length, then widened
     * to the left by half the distance to the left confidence bound. The record is written only if
     * its start lies inside the locus.
     */
    private void writeVCFRecord(ReadPairCluster cluster,
                                ClusterDepthCalls depthCalls,
                                ClusterCoherence coherence,
                                ClusterMembership membership,
                                ClusterDepth depth,
                                ClusterSnpHeterozygosity heterozygosity,
                                ClusterArrayCorrelation correlation) {
        // Set to zero, so the cluster's inner edges are used directly as starting points for the
        // breakpoints.
        final int alignmentWindow = 0;

        if (cluster.getOrientation() != ReadPairOrientation.LR) {
            // Only emit deletion records
            return;
        }
        if (!cluster.getLeftSequence().equals(cluster.getRightSequence())) {
            throw new RuntimeException("Trans-sequence events are not implemented");
        }

        CNP cnp;
        int seqLength = getSequenceLength(cluster.getLeftSequence());
        int clusterLength = cluster.getRightStart()-cluster.getLeftEnd()-1;

        // adjust for dOpt
        int svOptLength = coherence.getDOpt();
        // A zero optimal length falls back to the gap itself, which makes the length delta zero
        // and leaves the edges unmoved.
        if (svOptLength == 0) svOptLength = clusterLength;
        // Example: left end 1000 and right start 1501 give clusterLength 500; dOpt 400 gives
        // lengthDelta 50, moving each breakpoint 50 bases inward.
        int lengthDelta = (clusterLength - svOptLength)/2;

        // but limit by confidence bounds
        int ciWidth = (StrictMath.max(0, coherence.getLeftConfidenceBound()-cluster.getLeftEnd())+1)/2;

        // Continuing the example with left confidence bound 1021: ciWidth = (21 + 1) / 2 = 11, so
        // left spans 1039-1050 and right spans 1440-1451.
        int leftStart = cluster.getLeftEnd()-alignmentWindow + lengthDelta - ciWidth;
        int leftEnd = leftStart + ciWidth;
        int rightStart = cluster.getRightStart()+alignmentWindow - lengthDelta - ciWidth;
        int rightEnd = rightStart + ciWidth;

        // clamp coordinates to sequence range
        leftStart = StrictMath.max(1, StrictMath.min(seqLength, leftStart));
        leftEnd = StrictMath.max(1, StrictMath.min(seqLength, leftEnd));
        rightStart = StrictMath.max(1, StrictMath.min(seqLength, rightStart));
        rightEnd = StrictMath.max(1, StrictMath.min(seqLength, rightEnd));

        cnp = new CNP(cluster.getClusterName(),
                cluster.getLeftSequence(), leftStart, leftEnd, rightStart, rightEnd);

        cnp.setCnpType("DEL");

        int vcStart;
        int vcEnd;
        // Integer midpoints of the two windows. In the example vcStart = 2089 / 2 = 1044 and vcEnd
        // = 2891 / 2 = 1445, giving svLen 402.
        vcStart = (cnp.getLeftStart()+cnp.getLeftEnd())/2;
        vcEnd = (cnp.getRightStart()+cnp.getRightEnd())/2;

        // A large inward shift can push the left midpoint past the right one; swapping keeps start
        // no greater than end.
        if (vcStart > vcEnd) {
            int temp = vcStart; vcStart = vcEnd; vcEnd = temp;
        }
        int svLen = vcEnd-vcStart+1;

        // If a locus is specified, only write the variant record if it is within the locus interval
        if (mLocusInterval != null) {
            int locusStart = mLocusInterval.getStart();
            int locusEnd = mLocusInterval.getEnd();
            // Only vcStart is tested against both locus bounds, and a bound of zero or less turns
            // that test off, so a record is owned by the locus holding its start.
            if (locusStart > 0 && vcStart < locusStart) {
                return;
            }
            if (locusEnd > 0 && vcStart > locusEnd) {
                return;
            }
        }

        cnp.setAttribute("VCSTART", vcStart);
        cnp.setAttribute("VCEND", vcEnd);

        List<ReadPair> pairs = cluster.getReadPairs();
        Map<String,Object> attributeMap = new HashMap<String, Object>();

        // Raw gap between the read blocks; it can be zero or negative here, unlike getClusterSpan
        // which clamps it.
        int dSpan = cluster.getRightStart() - cluster.getLeftEnd() - 1;

        String gsCoords = String.format("%d,%d,%d,%d",
                cluster.getLeftStart(), cluster.getLeftEnd(),
                cluster.getRightStart(), cluster.getRightEnd());
        // Confidence offsets are relative to the midpoints. In the example CIPOS is 1039-1044,
        // 1050-1044 = "-5,6" and CIEND is likewise "-5,6".
        String ciPos = String.format("%d,%d", cnp.getLeftStart()-vcStart, cnp.getLeftEnd()-vcStart);
        String ciEnd = String.format("%d,%d", cnp.getRightStart()-vcEnd, cnp.getRightEnd()-vcEnd);

        attributeMap.put("IMPRECISE", true);
        attributeMap.put("CIPOS", ciPos);
        attributeMap.put("CIEND", ciEnd);
        // SVLEN is negative, which marks loss of sequence; the example gives -402.
        attributeMap.put("SVLEN", -svLen);
        attributeMap.put("GSCOORDS", gsCoords);
        attributeMap.put("GSNPAIRS", pairs.size());
        attributeMap.put("GSNSAMPLES", countUniqueSamples(pairs));
        attributeMap.put("GSREADNAMES", encodeInfoField(formatReadNames(pairs)));
        attributeMap.put("GSREADGROUPS", encodeInfoField(formatReadGroups(pairs)));
        attributeMap.put("GSSAMPLES", encodeInfoField(formatSamples(pairs)));
        // Only LR clusters reach this point, so when written the value is the LR orientation text.
        if (mEmitOrientations) {
            // Write the read pair orientation when orientations other than LR are being clustered
            attributeMap.put("GSRPORIENTATION", ReadPairOrientation.format(cluster.getOrientation()));
        }
        attributeMap.put("GSNDEPTHCALLS", (depthCalls.getSamples() == null) ? 0 : depthCalls.getSamples().length);
        attributeMap.put("GSDEPTHCALLTHRESHOLD", formatDouble(depthCalls.getDepthThreshold()));

        attributeMap.put("GSCOHERENCE", formatDouble(coherence.getCoherence()));
        attributeMap.put("GSCOHPVALUE", formatDouble(coherence.getPValue()));
        attributeMap.put("GSCOHFN", formatDouble(coherence.getFN()));
        attributeMap.put("GSDSPAN", dSpan);
        attributeMap.put("GSDOPT", coherence.getDOpt());
        attributeMap.put("GSDMIN", coherence.getDMin());
        attributeMap.put("GSDMAX", coherence.getDMax());
        attributeMap.put("GSOUTLIERS", coherence.getOutliers());
        attributeMap.put("GSOUTLEFT", coherence.getLeftOutliers());
        attributeMap.put("GSOUTRIGHT", coherence.getRightOutliers());
        // Extra coherence attributes are added last among the coherence keys, so they replace any
        // earlier entry with the same key.
        if (coherence.getAttributeMap() != null) {
            attributeMap.putAll(coherence.getAttributeMap());
        }

        attributeMap.put("GSMEMBNPAIRS", membership.getObservedPairCount());
        attributeMap.put("GSMEMBNSAMPLES", membership.getObservedSampleCount());
        attributeMap.put("GSMEMBPVALUE", formatDouble(membership.getPValue()));
        attributeMap.put("GSMEMBSTATISTIC", formatDouble(membership.getStatisticValue()));
        attributeMap.put("GSMEMBOBSSAMPLES", encodeInfoField(formatList(membership.getObservedSamples())));

        attributeMap.put("GSDEPTHNOBSSAMPLES", depth.getObservedSampleCount());
        attributeMap.put("GSDEPTHNTOTALSAMPLES", depth.getTotalSampleCount());
        attributeMap.put("GSDEPTHRATIO", formatDouble(depth.getDepthRatio()));
        attributeMap.put("GSDEPTHRANKSUMPVALUE", formatDouble(depth.getRankSumPValue()));
        attributeMap.put("GSDEPTHPVALUE", formatDouble(depth.getPValue()));
        attributeMap.put("GSDEPTHPVALUECOUNTS", String.format("%d,%d,%d,%d",
                depth.getObservedInReads(), depth.getObservedOutReads(),
                depth.getUnobservedInReads(), depth.getUnobservedOutReads()));
        attributeMap.put("GSDEPTHOBSSAMPLES", encodeInfoField(formatList(depth.getObservedSamples())));

        // Heterozygosity and array correlation keys appear only when their modules are enabled,
        // while the cluster table always has those columns.
        if (mSnpHeterozygosityModule.isEnabled()) {
            attributeMap.put("GSSNPHET", formatDouble(heterozygosity.getHeterozygosity()));
            attributeMap.put("GSNSNPS", heterozygosity.getSnpCount());
            attributeMap.put("GSNHOM", heterozygosity.getHomCount());
            attributeMap.put("GSNHET", heterozygosity.getHetCount());
            attributeMap.put("GSNNOCALL", heterozygosity.getNoCallCount());
        }

        if (mArrayCorrelationModule.isEnabled()) {
            attributeMap.put("GSCORA6", formatDouble(getCorrelation(correlation, "A6")));
            attributeMap.put("GSCORI1M", formatDouble(getCorrelation(correlation, "I1M")));
            attributeMap.put("GSCORNG", formatDouble(getCorrelation(correlation, "NG")));
        }

        mVCFWriter.add(mVCFFormatter.createVariantContext(cnp, attributeMap, null));
    }

    /**
     * Column order here must match the value order in writeClusterFile, since the table is read by
     * position.
     */
    private void writeClusterFileHeader(PrintWriter writer) {
        writer.println("ID" + '\t' +
                "LEFTCHR" + '\t' + "LEFTSTART" + '\t' + "LEFTEND" + '\t' +
                "RIGHTCHR" + '\t' + "RIGHTSTART" + '\t' + "RIGHTEND" + '\t' +
                "ORIENTATION" + '\t' + "NPAIRS" + '\t' + "NSAMPLES" + '\t' +
                "READNAMES" + '\t' + "READGROUPS" + '\t' + "SAMPLES" + '\t' + "DEPTHCALLS" + '\t' + "DEPTHCALLTHRESHOLD" + '\t' +
                "LEFTCIBOUND" + '\t' + "RIGHTCIBOUND" + '\t' +
                "COHERENCE" + '\t' + "COHPVALUE" + '\t' + "FN" + '\t' + "DSPAN" + '\t' + "DOPT" + '\t' + "DMIN" + '\t' + "DMAX" + '\t' + "OUTLIERS" + '\t' + "OUTLEFT" + '\t' + "OUTRIGHT" + '\t' +
                "MEMBNPAIRS" + '\t' + "MEMBNSAMPLES" + '\t' + "MEMBPVALUE" + '\t' + "MEMBSTATISTIC" + '\t' + "MEMBOBSSAMPLES" + '\t' +
                "DEPTHNOBSSAMPLES" + '\t' + "DEPTHNTOTALSAMPLES" + '\t' +
                "DEPTHRATIO" + '\t' + "DEPTHRANKSUMPVALUE" + '\t' + "DEPTHPVALUE" + '\t' +
                "OBSINREADS" + '\t' + "OBSOUTREADS" + '\t' + "UNOBSINREADS" + '\t' + "UNOBSOUTREADS" + '\t' + "DEPTHOBSSAMPLES" + '\t' +
                "HETEROZYGOSITY" + '\t' + "NSNPS" + '\t' + "NHOM" + '\t' + "NHET" + '\t' + "NNOCALL" + '\t' +
                "CORA6" + '\t' + "CORI1M" + '\t' + "CORNG");
    }

    /**
     * Writes one tab-separated row per cluster in header order. Missing or non-positive values
     * become "NA" and the span is clamped at zero. When enabled, each read pair's two records are
     * appended as lines starting with "# ".
     */
    private void writeClusterFile(ReadPairCluster cluster,
                       ClusterDepthCalls depthCalls,
                       ClusterCoherence coherence,
                       ClusterMembership membership,
                       ClusterDepth depth,
                       ClusterSnpHeterozygosity heterozygosity,
                       ClusterArrayCorrelation correlation) {
        ErrorCheckingPrintWriter writer = mClusterFileWriter;
        if (writer == null) {
            return;
        }
        List<ReadPair> pairs = cluster.getReadPairs();
        writer.println(formatString(cluster.getClusterName()) + '\t' +
                cluster.getLeftSequence() + '\t' + cluster.getLeftStart() + '\t' + cluster.getLeftEnd() + '\t' +
                cluster.getRightSequence() + '\t' + cluster.getRightStart() + '\t' + cluster.getRightEnd() + '\t' +
                ReadPairOrientation.format(cluster.getOrientation()) + '\t' + pairs.size() + '\t' +
                countUniqueSamples(pairs) + '\t' + formatReadNames(pairs) + '\t' + formatReadGroups(pairs) + '\t' +
                formatSamples(pairs) + '\t' + formatList(depthCalls.getSamples()) + '\t' + formatDouble(depthCalls.getDepthThreshold()) + '\t' +
                formatPositiveInt(coherence.getLeftConfidenceBound()) + '\t' + formatPositiveInt(coherence.getRightConfidenceBound()) + '\t' +
                formatDouble(coherence.getCoherence()) + '\t' + formatDouble(coherence.getPValue()) + '\t' + formatDouble(coherence.getFN()) + '\t' +
                getClusterSpan(cluster) + '\t' + coherence.getDOpt() + '\t' + coherence.getDMin() + '\t' + coherence.getDMax() + '\t' +
                coherence.getOutliers() + '\t' + coherence.getLeftOutliers() + '\t' + coherence.getRightOutliers() + '\t' +
                membership.getObservedPairCount() + '\t' + membership.getObservedSampleCount() + '\t' +
                formatDouble(membership.getPValue()) + '\t' + formatDouble(membership.getStatisticValue()) + '\t' +
                formatList(membership.getObservedSamples()) + '\t' +
                depth.getObservedSampleCount() + '\t' + depth.getTotalSampleCount() + '\t' +
                formatDouble(depth.getDepthRatio()) + '\t' + formatDouble(depth.getRankSumPValue()) + '\t' + formatDouble(depth.getPValue()) + '\t' +
                depth.getObservedInReads() + '\t' + depth.getObservedOutReads() + '\t' + depth.getUnobservedInReads() + '\t' + depth.getUnobservedOutReads() + '\t' +
                formatList(depth.getObservedSamples()) + '\t' +
                formatDouble(heterozygosity.getHeterozygosity()) + '\t' + heterozygosity.getSnpCount() + '\t' + heterozygosity.getHomCount() + '\t' + heterozygosity.getHetCount() + '\t' + heterozygosity.getNoCallCount() + '\t' +
                formatDouble(getCorrelation(correlation, "A6")) + '\t' +
                formatDouble(getCorrelation(correlation, "I1M")) + '\t' +
                formatDouble(getCorrelation(correlation, "NG")));
        if (mWritePairsToClusterFile) {
            for (ReadPair pair : pairs) {
                SAMRecord left = pair.getLeftRead();
                SAMRecord right = pair.getRightRead();
                writer.println("# " + SAMUtils.format(left));
                writer.println("# " + SAMUtils.format(right));
            }
        }
    }
    /**
     * Header for the partition map: ID, partition name, both cluster ends and orientation.
     */
    private void writePartitionMapHeader(PrintWriter writer) {
        writer.println("ID" + '\t' + "PARTITION" + '\t' +
                "LEFTCHR" + '\t' + "LEFTSTART" + '\t' + "LEFTEND" + '\t' +
                "RIGHTCHR" + '\t' + "RIGHTSTART" + '\t' + "RIGHTEND" + '\t' +
                "ORIENTATION");
    }

    /**
     * Does nothing when no partition name was given, since the writer is only opened in that case.
     */
    private void writePartitionMap(ReadPairCluster cluster) {
        if (mPartitionMapWriter == null) {
            return;
        }
        mPartitionMapWriter.println(
                cluster.getClusterName() + '\t' + formatString(mPartitionName) + '\t' +
                cluster.getLeftSequence() + '\t' + cluster.getLeftStart() + '\t' + cluster.getLeftEnd() + '\t' +
                cluster.getRightSequence() + '\t' + cluster.getRightStart() + '\t' + cluster.getRightEnd() + '\t' +
                ReadPairOrientation.format(cluster.getOrientation()));
    }

    /**
     * When sanitizing, null becomes "." and spaces become underscores, so the value forms one
     * token in a VCF INFO field. Example: "NA 1,NA 2" becomes "NA_1,NA_2". With sanitizing off the
     * text is returned as is, null included.
     */
    private String encodeInfoField(String text) {
        if (!mSanitizeInfoFields) return text;

        if (text == null) return ".";
        return text.replace(' ', '_');
    }

    private int getSequenceLength(String sequenceName) {
        return getDiscoveryContext().getReferenceSequenceFile().getSequenceLengthInt(sequenceName);
    }

    /**
     * Looks up the correlation for the named array by matching position in the names and values
     * arrays; NaN is returned when there is no result, no names or no match, and formatDouble
     * prints that as "NA".
     */
    private double getCorrelation(ClusterArrayCorrelation correlation, String arrayName) {
        if (correlation == null) {
            return Double.NaN;
        }
        String[] arrayNames = correlation.getArrayNames();
        if (arrayNames != null) {
            for (int i=0; i<arrayNames.length; i++) {
                if (arrayNames[i].equals(arrayName)) {
                    return correlation.getCorrelations()[i];
                }
            }
        }
        return Double.NaN;
    }

    /**
     * Gap between the read blocks on the same sequence; different sequences give 0, and
     * overlapping blocks are clamped to 0.
     */
    private int getClusterSpan(ReadPairCluster cluster) {
        if (!cluster.getLeftSequence().equals(cluster.getRightSequence())) {
            return 0;
        }
        return StrictMath.max(0, cluster.getRightStart() - cluster.getLeftEnd() - 1);
    }

    /**
     * Counts distinct sample IDs; a null sample ID counts as one value of its own.
     */
    private int countUniqueSamples(List<ReadPair> list) {
        Set<String> sampleSet = new HashSet<String>();
        for (ReadPair pair : list) {
            sampleSet.add(pair.getSampleId());
        }
        return sampleSet.size();
    }

    /**
     * Empty and null both print as "NA" so a table column is never blank.
     */
    private String formatString(String value) {
        if (value == null || value.length() == 0) {
            return "NA";
        }
        return value;
    }

    /**
     * Zero and negative values print as "NA", which treats them as absent confidence bounds.
     */
    private String formatPositiveInt(int value) {
        if (value <= 0) {
            return "NA";
        }
        return Integer.toString(value);
    }

    private String formatDouble(double value) {
        if (Double.isNaN(value)) {
            return "NA";
        }
        return Double.toString(value);
    }

    /**
     * Joins names with commas in pair order; an empty list gives an empty string, not "NA".
     */
    private String formatReadNames(List<ReadPair> list) {
        StringBuilder builder = new StringBuilder();
        for (ReadPair pair : list) {
            if (builder.length() > 0) builder.append(',');
            builder.append(pair.getReadName());
        }
        return builder.toString();
    }

    private String formatReadGroups(List<ReadPair> list) {
        StringBuilder builder = new StringBuilder();
        for (ReadPair pair : list) {
            if (builder.length() > 0) builder.append(',');
            builder.append(pair.getReadGroup());
        }
        return builder.toString();
    }

    /**
     * Like formatReadNames, but a null sample ID prints as "NA" so the comma positions still line
     * up with the read names.
     */
    private String formatSamples(List<ReadPair> list) {
        StringBuilder builder = new StringBuilder();
        for (ReadPair pair : list) {
            if (builder.length() > 0) builder.append(',');
            String sample = pair.getSampleId();
            builder.append((sample == null)? "NA" : sample);
        }
        return builder.toString();
    }

    /**
     * Null or empty arrays give "NA"; otherwise the elements are joined with commas and a null
     * element prints as "null".
     */
    private String formatList(String[] list) {
        if (list == null || list.length == 0) {
            return "NA";
        }
        StringBuilder builder = new StringBuilder();
        for (String string : list) {
            if (builder.length() > 0) builder.append(',');
            builder.append(string);
        }
        return builder.toString();
    }

    private String formatList(List<String> list) {
        if (list == null || list.isEmpty()) {
            return "NA";
        }
        StringBuilder builder = new StringBuilder();
        for (String string : list) {
            if (builder.length() > 0) builder.append(',');
            builder.append(string);
        }
        return builder.toString();
    }

    /**
     * Copies command line settings into fields. Without an output file a partition name is
     * required, and the output becomes "<partition>.sites.vcf" in the run directory, e.g.
     * "part1.sites.vcf".
     */
    private void initParameters() {
        mOutputFile = getCommandArguments().getOutputFile();
        mPartitionName = getCommandArguments().getPartitionName();
        if (mOutputFile == null) {
            if (mPartitionName == null) {
                throw new ArgumentException("Output file not supplied");
            }
            mOutputFile = new File(getRunDirectory(), mPartitionName+".sites.vcf");
        }

        mSearchInterval = parseInterval(getCommandArguments().getSearchWindow());
        mLocusInterval = parseInterval(getCommandArguments().getSearchLocus());

        mLocusMinimumSize = getCommandArguments().getSearchMinimumSize();
        mLocusMaximumSize = getCommandArguments().getSearchMaximumSize();

        mMaximumClusterPairs = getCommandArguments().getMaximumClusterPairs();
        if (getCommandArguments().getMinimumInsertSizeMapFile() != null) {
            mMinimumInsertSizeMap = new ReadGroupPathMapParser().parseIntegerMap(getCommandArguments().getMinimumInsertSizeMapFile());
        }

        ParameterBundle params = getParameters();
        // Absent parameter leaves sanitizing on; an explicit value replaces it.
        Boolean sanitizeInfoFields = params.getBooleanParameter("discovery.sanitizeInfoFields");
        if (sanitizeInfoFields != null) {
            mSanitizeInfoFields = defaultToFalse(sanitizeInfoFields);
        }
    }

    /**
     * Sets the orientation helper, with an optional platform map read from input.platformMapFile,
     * and copies the empirical insert size distributions from the metadata into the context.
     */
    private void initDiscoveryContext() {
        DiscoveryContext context = getDiscoveryContext();
        ParameterBundle params = getParameters();
        
        Map<String,String> platformMap = null;
        File platformMapFile = params.getFileParameter("input.platformMapFile");
        if (platformMapFile != null) {
            try {
                platformMap = FileUtilities.parseStringMap(platformMapFile);
            } catch (IOException exc) {
                throw new RuntimeException(exc.getMessage(), exc);
            }
        }
        ReadPairOrientation orientationHelper = new ReadPairOrientation();
        orientationHelper.setPlatformMap(platformMap);
        context.setOrientationHelper(orientationHelper);

        context.setInsertSizeDistributionMap(context.getMetaData().getEmpiricalInsertSizeDistributionMap());
    }

    private void initExcludedReadGroups() {
        mExcludedReadGroups = getDiscoveryContext().getMetaData().getExcludedReadGroups();
    }

    /**
     * Order matters: the clustering radius map must exist before the coherence module is built,
     * because that module is given the map.
     */
    private void initClusterModules() {
        mClusteringRadiusMap = createClusteringRadiusMap();
        mCoherenceModule = createCoherenceModule();
        mMembershipModule = createMembershipModule();
        mDepthModule = createDepthModule();
        mSnpHeterozygosityModule = createSnpHeterozygosityModule();
        mArrayCorrelationModule = createArrayCorrelationModule();
        mDepthCallModule = createDepthCallModule();
    }

    /**
     * Each module is checked for null because close can run before initClusterModules, e.g. after
     * a traversal error.
     */
    private void closeClusterModules() {
        if (mCoherenceModule != null) {
            mCoherenceModule.close();
        }
        if (mMembershipModule != null) {
            mMembershipModule.close();
        }
        if (mDepthModule != null) {
            mDepthModule.close();
        }
        if (mSnpHeterozygosityModule != null) {
            mSnpHeterozygosityModule.close();
        }
        if (mArrayCorrelationModule != null) {
            mArrayCorrelationModule.close();
        }
        if (mDepthCallModule != null) {
            mDepthCallModule.close();
        }
    }

    /**
     * Per-read-group radius map built from the context's empirical insert size distributions and
     * the ERF_INV_98 constant.
     */
    private Map<ReadGroupPath,Integer> createClusteringRadiusMap() {
        Map<ReadGroupPath, EmpiricalInsertSizeDistribution> eisdMap =
                getDiscoveryContext().getInsertSizeDistributionMap();
        return new InsertRadiusMap(eisdMap, ERF_INV_98);
    }

    /**
     * Each module builder below gives the module the same debug, verbose, parameter, run
     * directory, prefix and context settings and calls init last, after every setter.
     */
    private ClusterCoherenceModule createCoherenceModule() {
        ClusterCoherenceModule module = new ClusterCoherenceModule();
        module.setDebug(getDebug());
        module.setVerbose(getVerbose());
        module.setParameters(getParameters());
        module.setRunDirectory(getRunDirectory());
        module.setRunFilePrefix(getRunFilePrefix());
        module.setDiscoveryContext(getDiscoveryContext());
        module.setClusteringRadiusMap(mClusteringRadiusMap);
        module.init();
        return module;
    }

    private ClusterMembershipModule createMembershipModule() {
        ClusterMembershipModule module = new ClusterMembershipModule();
        module.setDebug(getDebug());
        module.setVerbose(getVerbose());
        module.setParameters(getParameters());
        module.setRunDirectory(getRunDirectory());
        module.setRunFilePrefix(getRunFilePrefix());
        module.setDiscoveryContext(getDiscoveryContext());
        module.init();
        return module;
    }

    private ClusterDepthModule createDepthModule() {
        ClusterDepthModule module = new ClusterDepthModule();
        module.setDebug(getDebug());
        module.setVerbose(getVerbose());
        module.setParameters(getParameters());
        module.setRunDirectory(getRunDirectory());
        module.setRunFilePrefix(getRunFilePrefix());
        module.setDiscoveryContext(getDiscoveryContext());
        // The depth, heterozygosity and array correlation modules also receive the search window.
        module.setSearchInterval(mSearchInterval);
        module.init();
        return module;
    }

    private ClusterSnpHeterozygosityModule createSnpHeterozygosityModule() {
        ClusterSnpHeterozygosityModule module = new ClusterSnpHeterozygosityModule();
        module.setDebug(getDebug());
        module.setVerbose(getVerbose());
        module.setParameters(getParameters());
        module.setRunDirectory(getRunDirectory());
        module.setRunFilePrefix(getRunFilePrefix());
        module.setDiscoveryContext(getDiscoveryContext());
        module.setSearchInterval(mSearchInterval);
        module.init();
        return module;
    }

    private ClusterArrayCorrelationModule createArrayCorrelationModule() {
        ClusterArrayCorrelationModule module = new ClusterArrayCorrelationModule();
        module.setDebug(getDebug());
        module.setVerbose(getVerbose());
        module.setParameters(getParameters());
        module.setRunDirectory(getRunDirectory());
        module.setRunFilePrefix(getRunFilePrefix());
        module.setDiscoveryContext(getDiscoveryContext());
        module.setSearchInterval(mSearchInterval);
        module.init();
        return module;
    }

    private ClusterDepthCallModule createDepthCallModule() {
        ClusterDepthCallModule module = new ClusterDepthCallModule();
        module.setDebug(getDebug());
        module.setVerbose(getVerbose());
        module.setParameters(getParameters());
        module.setRunDirectory(getRunDirectory());
        module.setRunFilePrefix(getRunFilePrefix());
        module.setDiscoveryContext(getDiscoveryContext());
        module.init();
        return module;
    }

    /**
     * Builds the clustering algorithm from parameters and, as a side effect, sets
     * mEmitOrientations. Debug output is controlled only by debug.ReadPairClusteringAlgorithm, and
     * the pair count limits are set only when given.
     */
    private ReadPairClusteringAlgorithm createReadPairClusteringAlgorithm() {
        ParameterBundle params = getParameters();

        ReadPairClusteringAlgorithm algorithm = new ReadPairClusteringAlgorithm();
        algorithm.setDebug(defaultToFalse(params.getBooleanParameter("debug.ReadPairClusteringAlgorithm")));
        algorithm.setVerbose(getVerbose());
        algorithm.setRunDirectory(getRunDirectory());
        algorithm.setRunFilePrefix(getRunFilePrefix());
        algorithm.setDiscoveryContext(getDiscoveryContext());
        algorithm.setClusteringRadiusMap(mClusteringRadiusMap);
        if (mMaximumClusterPairs != null) {
            algorithm.setMaximumClusterPairs(mMaximumClusterPairs);
        }
        if (params.getIntegerParameter("cluster.minimumClusterPairs") != null) {
            algorithm.setMinimumClusterPairs(params.getIntegerParameter("cluster.minimumClusterPairs"));
        }

        String[] clusterOrientations = getClusterOrientations();
        // True unless the list is exactly "LR". Example: "LR,RL" gives true, so VCF records carry
        // the orientation key.
        mEmitOrientations = (clusterOrientations.length != 1 || !clusterOrientations[0].equals("LR"));
        algorithm.setClusterOrientations(clusterOrientations);
        
        return algorithm;
    }

    /**
     * Reads cluster.clusterOrientations, defaulting to "LR", and splits it on commas without
     * trimming, so "LR, RL" yields " RL" as the second entry.
     */
    private String[] getClusterOrientations() {
        String value = getParameters().getStringParameter("cluster.clusterOrientations");
        if (value == null) {
            value = "LR";
        }
        return value.split(",");
    }

    /**
     * The index path is the position BAM path plus ".bai". It is registered for deletion at JVM
     * exit and in deleteTempFiles.
     */
    private void indexBAMFile(File bamFile) {
        File bamIndexFile = new File(mBAMByPositionFile.getPath() + ".bai");
        bamIndexFile.deleteOnExit();
        mTempFiles.add(bamIndexFile);
        SAMUtils.createBAMFileIndex(bamFile, bamIndexFile);
    }

    /**
     * Each writer is set to null after closing, so a later call skips it. The first-pass BAM
     * writer is only still open here if runDiscovery never ran.
     */
    private void closeOutputFiles() {
        if (mVCFWriter != null) {
            mVCFWriter.close();
            mVCFWriter = null;
        }
        if (mClusterFileWriter != null) {
            mClusterFileWriter.close();
            mClusterFileWriter = null;
        }
        if (mPartitionMapWriter != null) {
            mPartitionMapWriter.close();
            mPartitionMapWriter = null;
        }
        if (mBAMWriter != null) {
            mBAMWriter.close();
            mBAMWriter = null;
        }
        closeClusterModules();
    }

    /**
     * "genstrip", followed by "_" and the locus text when a locus is set, so temporary files from
     * different loci can be told apart by name.
     */
    private String getTempFilePrefix() {
        String filePrefix = "genstrip";
        String locus = getLocusString();
        if (locus != null) {
            filePrefix += "_" + locus;
        }
        return filePrefix;
    }

    /**
     * Uses the context's temp directory, else the java.io.tmpdir property, else /tmp. In the first
     * and last cases the choice is written into java.io.tmpdir, so htsjdk's sorting spill files go
     * to the same place.
     */
    private File initTempDirectory() {
        File tmpDir = getDiscoveryContext().getTempDirectory();
        if (tmpDir == null) {
            if (System.getProperty("java.io.tmpdir") != null) {
                tmpDir = new File(System.getProperty("java.io.tmpdir"));
                return tmpDir;
            } else {
                tmpDir = new File("/tmp");
            }
        }
        System.setProperty("java.io.tmpdir", tmpDir.getPath());
        return tmpDir;
    }

    /**
     * Example: with no locus, name "pairsbyname" and suffix "bam" give "genstrip_pairsbyname_"
     * plus a unique part plus ".bam". The file is created empty, marked for deletion at exit and
     * recorded for cleanup. IO failures become unchecked.
     */
    private File makeTempFile(String name, String suffix) {
        try {
            String fileName = getTempFilePrefix()+"_"+name+"_";
            File result = File.createTempFile(fileName, "."+suffix, mTempDirectory);
            result.deleteOnExit();
            mTempFiles.add(result);
            return result;
        } catch (IOException exc) {
            throw new RuntimeException(exc.getMessage(), exc);
        }
    }

    /**
     * The result of delete is not checked; the file is removed from the cleanup set either way.
     */
    private void deleteTempFile(final File tempFile) {
        tempFile.delete();
        mTempFiles.remove(tempFile);
    }

    /**
     * Deletes every recorded temporary file in creation order and then empties the set, so a
     * second call finds nothing.
     */
    private void deleteTempFiles() {
        for (File tempFile : mTempFiles) {
            tempFile.delete();
        }
        mTempFiles.clear();
    }

    private ErrorCheckingPrintWriter createPrintWriter(File file) {
        return new ErrorCheckingPrintWriter(file);
    }

    private ParameterBundle getParameters() {
        return getDiscoveryContext().getParameters();
    }

    private File getRunDirectory() {
        return getDiscoveryContext().getRunDirectory();
    }

    private String getRunFilePrefix() {
        return getDiscoveryContext().getRunFilePrefix();
    }

    /**
     * Turns an optional Boolean parameter into a flag where absent means false.
     */
    private boolean defaultToFalse(Boolean value) {
        return value != null && value;
    }

    /**
     * Null text means no interval was given and is passed through as null; any other text is
     * parsed.
     */
    private GenomeInterval parseInterval(String text) {
        if (text == null) {
            return null;
        }
        return GenomeInterval.parse(text);
    }

    /**
     * Builds the locus text from the interval text, then ":" with the minimum size (or ":1"
     * without one), then "-" with the maximum size when set. Example: minimum 50 and maximum 5000
     * append ":50-5000".
     */
    private String getLocusString() {
        if (mLocusInterval == null) {
            return null;
        }
        String result;
        result = mLocusInterval.toString();
        if (mLocusMinimumSize != null) {
            result += ':' + mLocusMinimumSize.toString();
        } else {
            result += ':' + "1";
        }
        if (mLocusMaximumSize != null) {
            result += '-' + mLocusMaximumSize.toString();
        }
        return result;
    }

}
