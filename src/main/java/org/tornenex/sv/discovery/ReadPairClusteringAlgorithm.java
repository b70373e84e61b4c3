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
import htsjdk.samtools.util.DelegatingIterator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.tornenex.sv.metadata.ReadGroupPath;
import org.tornenex.sv.util.ReadPair;
import org.tornenex.sv.util.ReadPairOrientation;
import org.tornenex.sv.util.io.ErrorCheckingPrintWriter;
import org.tornenex.sv.util.sam.SAMUtils;

/**
 * Clusters read pairs of the same orientation that may support one event. Each pair has an insert size s
 * (left read start to right read end) and the clustering radius R of its library; a cluster, whose inner
 * span D runs from after its left reads' last end to before its right reads' first start, takes a pair if
 * s - D stays at most R for every pair: a deletion of length D would leave fragments no longer than R.
 * Pairs are taken in the order of their left reads, each joining the first open cluster that takes it.
 */
public class ReadPairClusteringAlgorithm {
    private static final Logger mLog = Logger.getLogger(ReadPairClusteringAlgorithm.class);

    private boolean mDebug = false;
    private boolean mVerbose = false;
    private DiscoveryContext mDiscoveryContext = null;
    private Map<ReadGroupPath, Integer> mClusteringRadiusMap = null;
    private Integer mMaximumClusterPairs = null;
    private int mMinimumClusterPairs = 2;
    private String[] mClusterOrientations = { "LR" };

    public void setDebug(boolean value) { mDebug = value; }
    public void setVerbose(boolean value) { mVerbose = value; }
    /** Clustering writes no run files of its own: these are not used. */
    public void setRunDirectory(File value) { }
    public void setRunFilePrefix(String value) { }
    public void setDiscoveryContext(DiscoveryContext value) { mDiscoveryContext = value; }
    public void setClusteringRadiusMap(Map<ReadGroupPath, Integer> value) { mClusteringRadiusMap = value; }
    /** Clusters of more pairs are dropped (deep pileups). */
    public void setMaximumClusterPairs(int value) { mMaximumClusterPairs = value; }
    public void setMinimumClusterPairs(int value) { mMinimumClusterPairs = value; }
    public void setClusterOrientations(String[] value) { mClusterOrientations = value; }

    /** A cluster still taking pairs, and the smallest inner span its pairs allow. */
    private static class OpenCluster {
        private final ReadPairCluster mCluster;
        /**
         * Starts at the lowest int so the first pair's bound alone applies.
         */
        private int mMinimumSpan = Integer.MIN_VALUE;

        OpenCluster(int orientation) {
            mCluster = new ReadPairCluster(orientation);
        }

        boolean takes(ReadPair pair, int minimumSpan) {
            SAMRecord left = pair.getLeftRead();
            SAMRecord right = pair.getRightRead();
            // Left sequences need not be compared here: open clusters on another left sequence are
            // closed before any pair is tried.
            if (!right.getReferenceName().equals(mCluster.getRightSequence())) {
                return false;
            }
            // The span can only shrink as pairs join. Example: last left end 1100 and first right
            // start 1500 give 399 positions, 1101 to 1499.
            int span = StrictMath.min(mCluster.getRightStart(), right.getAlignmentStart()) -
                StrictMath.max(mCluster.getLeftEnd(), left.getAlignmentEnd()) - 1;
            // Since the span never grows, keeping the largest bound of the pairs taken checks s -
            // D <= R for all of them, including the new pair.
            return span >= StrictMath.max(mMinimumSpan, minimumSpan);
        }

        void add(ReadPair pair, int minimumSpan) {
            mCluster.addReadPair(pair);
            mMinimumSpan = StrictMath.max(mMinimumSpan, minimumSpan);
        }
    }

    /**
     * Clusters the pairs of the BAM file with the reads of each pair together (byName), in the order of the left
     * reads in the coordinate-sorted copy (byPosition).
     * @return the clusters of at least the minimum number of pairs, in order of sequence and left start
     */
    public CloseableIterator<ReadPairCluster> clusterReadPairs(SamReader byName, SamReader byPosition) {
        Map<String, ReadPair> pairMap = readPairs(byName);
        List<Integer> orientations = new ArrayList<Integer>();
        for (String orientation : mClusterOrientations) {
            orientations.add(ReadPairOrientation.parse(orientation));
        }
        // A cluster is closed once a left read starts more than the largest radius past its left
        // start. With an empty map no pair has a radius, so nothing clusters.
        int maxRadius = mClusteringRadiusMap.isEmpty() ? 0 : Collections.max(mClusteringRadiusMap.values());
        List<ReadPairCluster> clusters = new ArrayList<ReadPairCluster>();
        List<OpenCluster> openClusters = new ArrayList<OpenCluster>();
        for (SAMRecord record : byPosition) {
            // Only left reads drive clustering; each brings its mate from pairMap. Reads with no
            // pair in byName are skipped.
            ReadPair pair = ReadPair.isLeftRead(record) ? pairMap.get(getPairKey(record)) : null;
            Integer radius = (pair == null) ? null : mClusteringRadiusMap.get(mDiscoveryContext.getMetaData().getInsertSizeKey(record));
            int orientation = (pair == null) ? ReadPairOrientation.UNKNOWN : mDiscoveryContext.getOrientationHelper().getOrientation(pair);
            // Pairs whose read group has no radius, or whose orientation is not asked for, are
            // skipped.
            if (radius == null || !orientations.contains(orientation)) {
                continue;
            }
            for (Iterator<OpenCluster> iterator = openClusters.iterator(); iterator.hasNext(); ) {
                ReadPairCluster cluster = iterator.next().mCluster;
                // Closing comes before joining, so a pair cannot join a cluster on an earlier
                // sequence or more than maxRadius behind. This holds only if byPosition is
                // coordinate-sorted.
                if (!cluster.getLeftSequence().equals(record.getReferenceName()) ||
                        record.getAlignmentStart() > cluster.getLeftStart() + maxRadius) {
                    addCluster(cluster, clusters);
                    iterator.remove();
                }
            }
            SAMRecord right = pair.getRightRead();
            // minimumSpan is s - R. Example: left start 1000, right end 1800 and R 500 give s 801
            // and minimumSpan 301.
            int minimumSpan = right.getAlignmentEnd() - record.getAlignmentStart() + 1 - radius;
            OpenCluster target = null;
            for (OpenCluster openCluster : openClusters) {
                // First fit in creation order: a pair joins at most one cluster and is never split
                // across clusters.
                if (openCluster.mCluster.getOrientation() == orientation && openCluster.takes(pair, minimumSpan)) {
                    target = openCluster;
                    break;
                }
            }
            if (target == null) {
                target = new OpenCluster(orientation);
                openClusters.add(target);
            }
            target.add(pair, minimumSpan);
        }
        // Clusters still open at the end of input are flushed through the same size checks.
        for (OpenCluster openCluster : openClusters) {
            addCluster(openCluster.mCluster, clusters);
        }
        if (mVerbose) {
            mLog.info("Clustered " + pairMap.size() + " read pairs: " + clusters.size() + " clusters");
        }
        SAMFileHeader header = byPosition.getFileHeader();
        // Clusters close out of order, for instance a later-starting one before one with a larger
        // span. The sort restores header sequence order, then left start.
        clusters.sort(Comparator.comparingInt((ReadPairCluster c) -> header.getSequenceIndex(c.getLeftSequence()))
                      .thenComparingInt(ReadPairCluster::getLeftStart));
        return new DelegatingIterator<ReadPairCluster>(clusters.iterator());
    }

    private void addCluster(ReadPairCluster cluster, List<ReadPairCluster> clusters) {
        int size = cluster.getReadPairs().size();
        // Clusters that are too small are dropped silently. Clusters that are too large are logged
        // before being dropped.
        if (size < mMinimumClusterPairs) {
            return;
        }
        if (mMaximumClusterPairs != null && size > mMaximumClusterPairs) {
            mLog.warn("Skipping cluster of " + size + " read pairs at " + cluster.getLeftSequence() + ":" + cluster.getLeftStart());
            return;
        }
        if (mDebug) {
            mLog.debug("Cluster of " + size + " pairs at " + cluster.getLeftSequence() + ":" + cluster.getLeftStart());
        }
        clusters.add(cluster);
    }

    /**
     * Writes a line for each read pair of a BAM file with the reads of each pair together.
     */
    public void writePairInfoFile(SamReader byName, File outputFile) {
        ErrorCheckingPrintWriter writer = new ErrorCheckingPrintWriter(outputFile);
        writer.println("READNAME\tREADGROUP\tSAMPLE\tORIENTATION\tLEFTCHR\tLEFTSTART\tLEFTEND\tLEFTMAPQ\t" +
                       "RIGHTCHR\tRIGHTSTART\tRIGHTEND\tRIGHTMAPQ\tINSERTSIZE");
        for (ReadPair pair : readPairs(byName).values()) {
            SAMRecord left = pair.getLeftRead();
            SAMRecord right = pair.getRightRead();
            writer.println(pair.getReadName() + '\t' + pair.getReadGroup() + '\t' + pair.getSampleId() + '\t' +
                ReadPairOrientation.format(mDiscoveryContext.getOrientationHelper().getOrientation(pair)) + '\t' +
                left.getReferenceName() + '\t' + left.getAlignmentStart() + '\t' + left.getAlignmentEnd() + '\t' + left.getMappingQuality() + '\t' +
                right.getReferenceName() + '\t' + right.getAlignmentStart() + '\t' + right.getAlignmentEnd() + '\t' + right.getMappingQuality() + '\t' +
                (left.getReferenceName().equals(right.getReferenceName()) ? right.getAlignmentEnd() - left.getAlignmentStart() + 1 : 0));
        }
        writer.close();
    }

    /**
     * Writes the reads of a coordinate-sorted BAM file into one SAM file per pair orientation:
     * runDirectory/runFilePrefix.discovery.pairs.ORIENTATION.sam.
     */
    public void writeReadPairSAMFiles(File runDirectory, String runFilePrefix, File bamFile, SAMFileHeader header) {
        Map<Integer, SAMFileWriter> writers = new HashMap<Integer, SAMFileWriter>();
        SamReader reader = SamReaderFactory.makeDefault().validationStringency(ValidationStringency.SILENT).open(bamFile);
        for (SAMRecord record : reader) {
            int orientation = mDiscoveryContext.getOrientationHelper().getOrientation(record);
            File file = new File(runDirectory, runFilePrefix + ".discovery.pairs." + ReadPairOrientation.format(orientation) + ".sam");
            // One writer per orientation, created at its first read. The true flag declares
            // records presorted, which holds only for a coordinate-sorted bamFile.
            writers.computeIfAbsent(orientation, key -> new SAMFileWriterFactory().makeSAMWriter(header, true, file)).addAlignment(record);
        }
        CloserUtil.close(reader);
        writers.values().forEach(SAMFileWriter::close);
    }

    /**
     * @return the pairs of a BAM file holding the two reads of each pair one after the other, by read name and group
     */
    private Map<String, ReadPair> readPairs(SamReader byName) {
        Map<String, ReadPair> pairMap = new LinkedHashMap<String, ReadPair>();
        SAMRecord previous = null;
        for (SAMRecord record : byName) {
            // Two consecutive reads with the same name and read group form a pair. A read without
            // a matching neighbour is dropped, and a repeated key overwrites the earlier pair
            // while keeping its place in the map.
            if (previous != null && getPairKey(previous).equals(getPairKey(record))) {
                pairMap.put(getPairKey(record), new ReadPair(previous, record));
                previous = null;
            } else {
                previous = record;
            }
        }
        return pairMap;
    }

    private static String getPairKey(SAMRecord record) {
        // SAM read names cannot contain tabs, so the key cannot confuse name and read group.
        return record.getReadName() + '\t' + SAMUtils.getReadGroupId(record);
    }
}
