/*
 * Realigns reads against an alternate-allele reference and writes the results to SAM or BAM.
 * filter() decides which reads are visited. map() collects consecutive records that share a base
 * read name into a group. Each completed group is passed to BreakpointAligner as a single read or
 * as a pair, and the returned records are written out. initialize() must run first, because it
 * builds the writer and the aligner. onTraversalDone() flushes the last pending group and closes
 * the writer. Grouping works only when records with the same name arrive next to each other.
 */
package org.tornenex.sv.breakpoint;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceDictionary;
import htsjdk.samtools.reference.ReferenceSequenceFile;
import htsjdk.samtools.reference.ReferenceSequenceFileFactory;
import htsjdk.samtools.util.CloserUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.tornenex.gatk.engine.walkers.ReadWalker;
import org.tornenex.gatk.utils.commandline.Argument;
import org.tornenex.gatk.utils.commandline.ArgumentException;
import org.tornenex.gatk.utils.commandline.Input;
import org.tornenex.gatk.utils.commandline.Output;
import org.tornenex.gatk.utils.contexts.ReferenceContext;
import org.tornenex.gatk.utils.refdata.RefMetaDataTracker;
import org.tornenex.gatk.utils.sam.GATKSAMRecord;
import org.tornenex.sv.commandline.CommandLineParser;

public class SVAltAlignerWalker extends ReadWalker<Integer, Long> {
    private static Logger mLog = Logger.getLogger(SVAltAlignerWalker.class);

    @Input(fullName = "altReference", shortName = "altReference", doc = "Alt allele fasta file", required = true)
    private File mAltReferenceFile = null;

    @Output(fullName = "outputFile", shortName = "O", doc = "Output sam/bam file (defaults to stdout)", required = false)
    private File mOutputFile = null;
    
    @Argument(fullName = "alignMappedReads", shortName = "alignMappedReads", doc = "True to align mapped reads (default false)", required = false)
    private boolean mAlignMappedReads = false;
    
    /**
     * Taken as a string so that an absent option keeps the default of true. initialize() parses it
     * into mAlignUnmappedMates.
     */
    @Argument(fullName = "alignUnmappedMates", shortName = "alignUnmappedMates", doc = "True to align unmapped mates of mapped reads (default is true)", required = false)
    private String mAlignUnmappedMatesString = null;
    private boolean mAlignUnmappedMates = true;
    
    @Argument(fullName = "metaDataLocation", shortName = "md", required = false, doc = "Path to meta-data directory")
    private String mMetaDataLocation = null;
    
    @Argument(fullName="disableGATKTraversal", shortName="disableGATKTraversal", required = false, doc="Disable GATK normal walker traversal")
    private String mDisableGATKTraversalString = null;
    private boolean mDisableGATKTraversal = false;

    /**
     * Pending group state: the base name of the current group and its records so far. A group is
     * processed only once a record with a different name arrives, or when traversal ends.
     */
    private String mRecordGroupName = null;
    private List<SAMRecord> mRecordGroup = null;

    private BreakpointAligner mAligner = null;
    private SAMFileWriter mSAMWriter = null;
    
    public void initialize() {
        if (mAlignUnmappedMatesString != null) {
            mAlignUnmappedMates = CommandLineParser.parseBoolean(mAlignUnmappedMatesString);
        }

        // create output SAMRecord writer
        SAMFileHeader outputHeader = getToolkit().getSAMFileHeader().clone();

        // The output records are aligned to the alt reference, so use its sequence dictionary
        SAMSequenceDictionary sequenceDictionary = getSequenceDictionary(mAltReferenceFile);
        // Output records refer to alt-reference sequences, so a reference without a dictionary
        // cannot produce a usable header.
        if (sequenceDictionary == null) {
            throw new ArgumentException("No sequence dictionary exists for alt reference: " + mAltReferenceFile);
        }
        outputHeader.setSequenceDictionary(sequenceDictionary);

        // Records are written in group order rather than coordinate order. The writers are
        // therefore told the data are presorted, so they do not reorder records.
        outputHeader.setSortOrder(SAMFileHeader.SortOrder.unsorted);
        if (mOutputFile == null) {
            // write output to stdout
            mSAMWriter = new SAMFileWriterFactory().makeSAMWriter(outputHeader, true, System.out);
        } else {
            mSAMWriter = new SAMFileWriterFactory().makeBAMWriter(outputHeader, true, mOutputFile);
        }

        BreakpointAligner aligner = new BreakpointAligner();
        aligner.initialize(mAltReferenceFile, outputHeader);
        mAligner = aligner;
    }
    
    /**
     * An unmapped record is kept unless mate alignment is disabled and it is an unmapped mate
     * placed at its mapped mate's position. A mapped record is kept only when mAlignMappedReads is
     * set.
     */
    public boolean filter(SAMRecord record) {
        if (record.getReadUnmappedFlag()) {
            // include unmapped mates of mapped reads only if enabled
            return (mAlignUnmappedMates || !isUnmappedMate(record));
        }
        // mapped records are not included unless enabled
        return mAlignMappedReads;
    }

    @Override
    public Integer map(ReferenceContext ref, GATKSAMRecord record, RefMetaDataTracker metaDataTracker) {
        // Returns the previous group only when a new name begins. On the very first record that
        // previous group is still null, which the check below skips.
        List<SAMRecord> recordGroup = groupRecordsByName(record);
        if (recordGroup != null) {
            processRecordGroup(recordGroup);
        }
        return 1;
    }

    @Override
    public void onTraversalDone(Long result) {
        // The last group never sees a following record with a new name, so it must be processed
        // here, before the writer is closed.
        if (mRecordGroup != null) {
            processRecordGroup(mRecordGroup);
            mRecordGroup = null;
        }
        mSAMWriter.close();
    }

    public Long reduceInit() {
        return 0L;
    }
    /**
     * Sums the 1 returned per mapped record, giving the count of records visited.
     */
    public Long reduce(Integer result, Long previous) {
        return previous + result;
    }

    private List<SAMRecord> groupRecordsByName(SAMRecord record) {
        String readName = getBaseReadName(record);
        if (readName.equals(mRecordGroupName)) {
            mRecordGroup.add(record);
            return null;
        } else {
            List<SAMRecord> result = mRecordGroup;
            mRecordGroup = new ArrayList<SAMRecord>();
            mRecordGroup.add(record);
            mRecordGroupName = readName;
            return result;
        }
    }

    private void processRecordGroup(List<SAMRecord> recordGroup) {
        List<SAMRecord> alignmentList = null;
        int size = recordGroup.size();
        // A group of one is aligned as a single read and a group of two as a pair. Any larger
        // group, such as one with extra records of the same name, stops traversal with an
        // exception.
        if (size == 1) {
            alignmentList = mAligner.alignSingleRead(recordGroup.get(0));
        } else if (size == 2) {
            alignmentList = mAligner.alignPairedReads(recordGroup.get(0), recordGroup.get(1));
        } else {
            throw new RuntimeException("Invalid record group " + recordGroup.get(0).getReadName() + " (size = " + recordGroup.size() + ")");
        }
        writeAlignments(alignmentList);
    }

    private void writeAlignments(List<SAMRecord> recordList) {
        for (SAMRecord record : recordList) {
            mSAMWriter.addAlignment(record);
        }
    }

    private String getBaseReadName(SAMRecord record) {
        String readName = record.getReadName();
        // Strips a trailing mate suffix so both mates group together: "read7/1" and "read7/2" both
        // become "read7".
        if (readName != null && (readName.endsWith("/1") || readName.endsWith("/2"))) {
            readName = readName.substring(0, readName.length() - 2);
        }
        return readName;
    }

    private SAMSequenceDictionary getSequenceDictionary(File referenceFile) {
        ReferenceSequenceFile referenceSequenceFile = ReferenceSequenceFileFactory.getReferenceSequenceFile(referenceFile);
        SAMSequenceDictionary dictionary = referenceSequenceFile.getSequenceDictionary();
        // Only the dictionary is needed, so the reference file is closed immediately.
        CloserUtil.close(referenceSequenceFile);
        return dictionary;
    }

    /**
     * True only for a paired, unmapped read whose mate is mapped and which sits at the same
     * reference name and start as that mate. This is the SAM convention for placing an unmapped
     * mate beside its mapped partner.
     */
    private boolean isUnmappedMate(SAMRecord record) {
        if (!record.getReadPairedFlag()) {
            return false;
        }
        if (!record.getReadUnmappedFlag() || record.getMateUnmappedFlag()) {
            return false;
        }
        String seqName = record.getReferenceName();
        String mateSeqName = record.getMateReferenceName();
        if (!safeEquals(seqName, mateSeqName)) {
            return false;
        }
        return record.getAlignmentStart() == record.getMateAlignmentStart();
    }

    /**
     * Null-tolerant equality: two nulls are equal, and null never equals a non-null value.
     */
    private boolean safeEquals(Object o1, Object o2) {
        return (o1 == o2 || (o1 != null && o1.equals(o2)));
    }

}
