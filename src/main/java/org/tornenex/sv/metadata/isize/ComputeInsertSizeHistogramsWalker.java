/*
 * Counts paired reads per insert-size key and writes the collected statistics to a histogram file
 * and a chimerism file. initialize must run first: it creates the histogram map, loads the
 * excluded read groups and settles the overwrite and histogram-file options. processRead then
 * filters each record by interval, pairing, mapping quality and read group, and adds accepted
 * records to the histogram for their key. onTraversalDone writes both files from the shared map;
 * when no read was accepted, files appear only if createEmpty is set.
 */
package org.tornenex.sv.metadata.isize;

import htsjdk.samtools.SAMRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.tornenex.gatk.utils.commandline.Argument;
import org.tornenex.gatk.utils.commandline.Output;
import org.tornenex.sv.commandline.ArgumentException;
import org.tornenex.sv.commandline.CommandLineParser;
import org.tornenex.sv.metadata.ReadGroupPath;
import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.gatk.SVBaseReadWalker;
import org.tornenex.sv.util.io.FileLocation;
import org.tornenex.sv.util.sam.SAMUtils;

public class ComputeInsertSizeHistogramsWalker extends SVBaseReadWalker {
    private static final Logger log = Logger.getLogger(ComputeInsertSizeHistogramsWalker.class);

    @Argument(fullName = "overwrite", shortName = "overwrite", required = false, doc = "If true (the default), overwrite the output file, otherwise append")
    private boolean mOverwrite = true;
    @Argument(fullName = "createEmpty", shortName = "createEmpty", required = false, doc = "If true, create a zero length output file if there are no paired reads (default false)")
    private boolean mCreateEmpty = false;
    @Argument(fullName = "createHistogramFile", shortName = "createHistogramFile", required = false, doc = "If true, creates both the histogram and the chimerism files, otherwise creates only the chimerism file (default true)")
    private String mCreateHistogramFileArg = null;
    private boolean mCreateHistogramFile=true;
    @Argument(fullName = "warnOnMissingLibraryTag", shortName = "warnOnMissingLibraryTag", required = false,
              doc = "If true, missing LB tags cause warnings, not a fatal error")
    private boolean mWarnOnMissingLibraryTag = false;

    @Output(fullName = "out", shortName = "O", doc = "Output file", required = true)
    private File mOutputFile = null;
    @Output(fullName = "chimerismFile", shortName = "chimerismFile", doc = "Chimerism file", required = true)
    private File mChimerismFile = null;

    private Set<String> mExcludedReadGroups=null;
    private Integer mMinimumMappingQuality=null;

    /**
     * Keyed by the metadata's insert-size key for each read; it is null until initialize runs.
     */
    private Map<ReadGroupPath,InsertSizeHistogram> mHistogramMap = null;

    @Override
    public void initialize() {
        super.initialize();
        mExcludedReadGroups = getMetaData().getExcludedReadGroups();
        mHistogramMap = new HashMap<>();
        // With overwrite off, an existing output file is left in place for the histogram writer.
        if (mOverwrite && mOutputFile.isFile()) {
            mOutputFile.delete();
        }
        if (mCreateHistogramFileArg!=null) {
            mCreateHistogramFile=CommandLineParser.parseBoolean(mCreateHistogramFileArg);
        }
    }

    @Override
    public void onTraversalDone(Long result) {
        super.onTraversalDone(result);
        // An empty map means no record passed every filter in processRead.
        if (mHistogramMap.isEmpty()) {
            if (mCreateEmpty) {
                // Create the output file(s)
                if (!mOutputFile.exists() && mCreateHistogramFile) {
                    try {
                        OutputStream stream = new FileOutputStream(mOutputFile);
                        stream.close();
                    } catch (IOException exc) {
                        // onTraversalDone cannot throw a checked exception, so the failure is
                        // wrapped as unchecked.
                        throw new RuntimeException("Error creating histogram file: "+mOutputFile,exc);
                    }
                }
                // Written even with an empty map, so the chimerism file has no entries.
                createChimerismFile();
            }
        } else {
            if (mCreateHistogramFile) {
                createHistogramFile();
            }
            createChimerismFile();
        }
    }

    @Override
    public int processRead(SAMRecord record) {
        // Returns 1 for each accepted read and 0 for each skipped one.
        if (!isRecordInIntervalList(record, getIntervalList())) return 0;
        if (!record.getReadPairedFlag()) return 0;

        // Exclude if low mapping quality
        if (mMinimumMappingQuality!=null && record.getMappingQuality() < mMinimumMappingQuality) return 0;

        // Exclude read groups to be ignored
        if (mExcludedReadGroups!=null && !mExcludedReadGroups.isEmpty()) {
            if (mExcludedReadGroups.contains(SAMUtils.getReadGroupId(record))) return 0;
        }

        ReadGroupPath isizeKey = getMetaData().getInsertSizeKey(record);
        // A null key means the library could not be found for the read; by default this is fatal,
        // and it is only a warning when warnOnMissingLibraryTag is set.
        if (isizeKey == null) {
            String message="Cannot determine library identifier for read "+record.getReadName();
            if (mWarnOnMissingLibraryTag) {
                log.warn(message);
                return 0;
            } else {
                throw new ArgumentException(message);
            }
        }
        InsertSizeHistogram histogram = mHistogramMap.get(isizeKey);
        // The histogram for a key is created on the first record that maps to it.
        if (histogram == null) {
            histogram = new InsertSizeHistogram();
            mHistogramMap.put(isizeKey, histogram);
        }
        histogram.addRecord(record);
        return 1;
    }

    @Override
    protected boolean isRecordInInterval(SAMRecord record, GenomeInterval interval) {
        // Only the alignment start is tested, so a read that begins before the interval and
        // overlaps it is excluded.
        if (!interval.getSequenceName().equals(record.getReferenceName())) {
            return false;
        }
        int coord=record.getAlignmentStart();
        // Both bounds are inclusive: for an interval 100-200, a start of 200 is kept and 201 is
        // rejected.
        return interval.getStart()<=coord && coord<=interval.getEnd();
    }

    private void createHistogramFile() {
        try {
            InsertSizeHistogramFile histFile = new InsertSizeHistogramFile(new FileLocation(mOutputFile));
            for (Map.Entry<ReadGroupPath,InsertSizeHistogram> entry : mHistogramMap.entrySet()) {
                InsertSizeHistogram histogram = entry.getValue();
                histFile.addHistogram(entry.getKey(), histogram);
            }
            histFile.close();
        } catch (IOException exc) {
            throw new RuntimeException("Error writing to histogram file: "+mOutputFile,exc);
        }
    }

    private void createChimerismFile() {
        ChimerismFile chimerismFile = new ChimerismFile();
        for (InsertSizeHistogram histogram : mHistogramMap.values()) {
            // Each histogram holds mapped-pair counts per read group, and each read group becomes
            // one chimerism entry.
            for (ReadGroupPath readGroup : histogram.getMappedPairMap().keySet()) {
                long mappedPairCount = histogram.getMappedPairMap().get(readGroup);
                // A read group with mapped pairs but no cross-chromosome entry is given a count of
                // zero.
                long crossChromPairCount = defaultToZero(histogram.getCrossChromPairMap().get(readGroup));
                ChimerismData chimerismData = new ChimerismData(mappedPairCount, crossChromPairCount);
                chimerismFile.getCoverageMap().put(readGroup, chimerismData);
            }
        }
        chimerismFile.write(mChimerismFile);
    }

    private long defaultToZero(Long value) {
        // Turns a missing map value into zero so the unboxing cannot fail.
        return value==null ? 0 : value;
    }
}
