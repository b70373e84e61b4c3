/*
 * Re-aligns single or paired reads with a BWA aligner and builds new records that join the
 * original read data with the new alignment. initialize must run first: it builds the aligner from
 * the reference path and stores the header that every new record is created with. For each read,
 * alignRecord gets a raw alignment, and mergeAlignmentRecords takes name, flags, bases and
 * qualities from the input and reference, start, mapping quality and cigar from the alignment. The
 * paired path then links the two results through fixMateRecords, while the single path clears the
 * pairing flags.
 */
package org.tornenex.sv.breakpoint;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.tornenex.gatk.engine.alignment.bwa.BWAConfiguration;
import org.tornenex.gatk.engine.alignment.bwa.BWTFiles;
import org.tornenex.gatk.engine.alignment.bwa.c.BWACAligner;

public class BreakpointAligner {

    private static Logger mLog = Logger.getLogger(BreakpointAligner.class);

    private File mReferenceFile = null;
    private SAMFileHeader mSAMFileHeader = null;

    private BWACAligner mAligner = null;


    /**
     * Must be called before either align method, since mAligner and mSAMFileHeader stay null until
     * it runs.
     */
    public void initialize(File referenceFile, SAMFileHeader samHeader)
    {
        mReferenceFile = referenceFile;

        // create the bwa aligner
        BWTFiles bwtFiles = new BWTFiles(referenceFile.getPath());
        BWAConfiguration bwaConfig = new BWAConfiguration();
        mAligner = new BWACAligner(bwtFiles, bwaConfig);

        mSAMFileHeader = samHeader;
    }


    public List<SAMRecord> alignSingleRead(SAMRecord record)
    {
        List<SAMRecord> result = new ArrayList<SAMRecord>();

        // Align using BWA JNI (ignoring mate parameters and PE flags)
        SAMRecord alignment = alignRecord(record);
        // An unmapped single read yields an empty list rather than an unmapped record.
        if (alignment.getReadUnmappedFlag()) return result;
        alignment = mergeAlignmentRecords(record, alignment);

        // remove flags from SE read
        if (alignment.getReadPairedFlag()) {
            alignment.setReadPairedFlag(false);
            alignment.setMateUnmappedFlag(false);
            alignment.setMateNegativeStrandFlag(false);
        }

        result.add(alignment);
        return result;
    }

    public List<SAMRecord> alignPairedReads(SAMRecord record1, SAMRecord record2)
    {
        List<SAMRecord> result = new ArrayList<SAMRecord>();

        // Align using BWA JNI
        SAMRecord alignment1 = alignRecord(record1);
        SAMRecord alignment2 = alignRecord(record2);
        // A pair is dropped only when both ends fail to map; if one end maps, both records are
        // returned.
        if (alignment1.getReadUnmappedFlag() && alignment2.getReadUnmappedFlag()) return result;

        alignment1 = mergeAlignmentRecords(record1, alignment1);
        alignment2 = mergeAlignmentRecords(record2, alignment2);

        // make sure PE flags are set
        if (!alignment1.getReadPairedFlag() || !alignment2.getReadPairedFlag()) {
            mLog.warn("SE flag set for PE read: " + record1.getReadName());
            alignment1.setReadPairedFlag(true);
            alignment2.setReadPairedFlag(true);
        }

        fixMateRecords(alignment1, alignment2);

        result.add(alignment1);
        result.add(alignment2);
        return result;
    }


    private SAMRecord alignRecord(SAMRecord record) {
        return mAligner.align(record, mSAMFileHeader);
    }

    /**
     * record1 is the input read and record2 the aligner's result; flags start from the input.
     */
    private SAMRecord mergeAlignmentRecords(SAMRecord record1, SAMRecord record2) {
        SAMRecord result;

        // copy original read attributes
        result = new SAMRecord(mSAMFileHeader);
        result.setReadName(getBaseReadName(record1));
        result.setFlags(record1.getFlags());
        result.setReadBases(record1.getReadBases());
        result.setBaseQualities(record1.getBaseQualities());

        // copy alignment attributes
        if (record2.getReadUnmappedFlag()) {
            result.setReadUnmappedFlag(true);

        } else {
            result.setReadUnmappedFlag(false);
            result.setReferenceName(record2.getReferenceName());
            result.setAlignmentStart(record2.getAlignmentStart());
            result.setMappingQuality(record2.getMappingQuality());
            result.setCigar(record2.getCigar());
            // When the aligner placed the read on the other strand, bases and qualities come from
            // the alignment so they match the new strand.
            if (result.getReadNegativeStrandFlag() != record2.getReadNegativeStrandFlag()) {
                result.setReadBases(record2.getReadBases());
                result.setBaseQualities(record2.getBaseQualities());
                result.setReadNegativeStrandFlag(record2.getReadNegativeStrandFlag());
            }
        }

        // copy original alignment info
        if (!record1.getReadUnmappedFlag()) {
            // The input's old position is kept in ZN and ZP tags. Input tags are copied next and
            // the aligner's tags last, so on a duplicate tag the aligner's value wins, and a ZN or
            // ZP tag in either record replaces these.
            result.setAttribute("ZN", record1.getReferenceName());
            result.setAttribute("ZP", record1.getAlignmentStart());
        }
        for (SAMRecord.SAMTagAndValue tav : record1.getAttributes()) {
            result.setAttribute(tav.tag, tav.value);
        }
        for (SAMRecord.SAMTagAndValue tav : record2.getAttributes()) {
            result.setAttribute(tav.tag, tav.value);
        }

        return result;
    }

    private void fixMateRecords(SAMRecord record1, SAMRecord record2) {
        if (record1.getReadUnmappedFlag() && record2.getReadUnmappedFlag()) {
            return;
        }
        // An unmapped end takes its mapped mate's reference and start, placing it at the mate's
        // position.
        if (record1.getReadUnmappedFlag()) {
            record1.setReferenceName(record2.getReferenceName());
            record1.setAlignmentStart(record2.getAlignmentStart());
            setMateFields(record1, record2);
            setMateFields(record2, record1);
        } else if (record2.getReadUnmappedFlag()) {
            record2.setReferenceName(record1.getReferenceName());
            record2.setAlignmentStart(record1.getAlignmentStart());
            setMateFields(record1, record2);
            setMateFields(record2, record1);
        } else {
            setMateFields(record1, record2);
            setMateFields(record2, record1);
            // Insert size is set only when both ends are on one reference, and it is measured with
            // read length rather than the cigar's span. Example: starts 100 and 300 with 50-base
            // reads give span 100 to 350, so record1 gets 250 and record2 gets -250.
            if (record1.getMateReferenceName().equals(record2.getMateReferenceName())) {
                int startPos = StrictMath.min(record1.getAlignmentStart(), record2.getAlignmentStart());
                int endPos = StrictMath.max(record1.getAlignmentStart() + record1.getReadLength(), record2.getAlignmentStart() + record2.getReadLength());
                int insertSize = endPos - startPos;
                if (record1.getAlignmentStart() <= record2.getAlignmentStart()) {
                    record1.setInferredInsertSize(insertSize);
                    record2.setInferredInsertSize(-insertSize);
                } else {
                    record1.setInferredInsertSize(-insertSize);
                    record2.setInferredInsertSize(insertSize);
                }
            }
        }
    }

    /**
     * Copies record2's reference, start, strand and mapped state into record1's mate fields;
     * callers run it both ways to link the pair.
     */
    private void setMateFields(SAMRecord record1, SAMRecord record2) {
        record1.setMateReferenceName(record2.getReferenceName());
        record1.setMateAlignmentStart(record2.getAlignmentStart());
        record1.setMateNegativeStrandFlag(record2.getReadNegativeStrandFlag());
        record1.setMateUnmappedFlag(record2.getReadUnmappedFlag());
    }


    private String getBaseReadName(SAMRecord record) {
        String readName = record.getReadName();
        // Strips a trailing "/1" or "/2", so "read7/1" becomes "read7"; a null name is returned
        // unchanged.
        if (readName != null && (readName.endsWith("/1") || readName.endsWith("/2"))) {
            readName = readName.substring(0, readName.length() - 2);
        }
        return readName;
    }

}
