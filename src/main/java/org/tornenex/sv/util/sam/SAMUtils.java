/*
 * Static helpers around htsjdk SAM types. Builds a sequence dictionary from a FASTA index, formats
 * a read for logs, gets and sets the RG tag, looks up sample and library through the read's read
 * group, and writes a BAM index. I/O failures while indexing become UncheckedIOException.
 */
package org.tornenex.sv.util.sam;

import htsjdk.samtools.BAMIndexer;
import htsjdk.samtools.SAMReadGroupRecord;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceDictionary;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.SAMTag;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.tornenex.sv.util.fasta.FastaIndexEntry;
import org.tornenex.sv.util.fasta.IndexedFastaFile;

/**
 * Helpers for SAM records and headers.
 */
public class SAMUtils {

    /**
     * Private constructor: the class only has static members.
     */
    private SAMUtils() {
    }

    /**
     * Creates a sequence dictionary with the sequences of a reference, in order.
     */
    public static SAMSequenceDictionary createSAMSequenceDictionary(IndexedFastaFile referenceFile) {
        SAMSequenceDictionary dictionary = new SAMSequenceDictionary();
        // Entries are added in index iteration order, which gives the dictionary order.
        for (FastaIndexEntry entry : referenceFile.getFastaIndex()) {
            dictionary.addSequence(new SAMSequenceRecord(entry.getSequenceName(), (int) entry.getSequenceLength()));
        }
        return dictionary;
    }

    /**
     * @return a short description of a read for log messages
     */
    public static String format(SAMRecord record) {
        if (record == null) {
            return "null";
        }
        // Gives text such as "read1 chr2:1500 -", with the strand shown as + or -.
        return record.getReadName() + " " + record.getReferenceName() + ":" + record.getAlignmentStart()
            + (record.getReadNegativeStrandFlag() ? " -" : " +");
    }

    public static String getReadGroupId(SAMRecord record) {
        // Reads the raw RG attribute and casts it to String.
        return (String) record.getAttribute(SAMTag.RG.name());
    }

    public static void setReadGroupId(SAMRecord record, String readGroupId) {
        record.setAttribute(SAMTag.RG.name(), readGroupId);
    }

    public static void setReadName(SAMRecord record, String readName) {
        record.setReadName(readName);
    }

    public static String getSampleId(SAMRecord record) {
        // getReadGroup resolves the RG tag against the header. A read with no resolvable read
        // group gives null here rather than an exception.
        SAMReadGroupRecord readGroup = record.getReadGroup();
        return (readGroup == null) ? null : readGroup.getSample();
    }

    public static String getLibraryId(SAMRecord record) {
        SAMReadGroupRecord readGroup = record.getReadGroup();
        return (readGroup == null) ? null : readGroup.getLibrary();
    }

    /**
     * Writes the index of a coordinate-sorted BAM file.
     */
    public static void createBAMFileIndex(File bamFile, File indexFile) {
        // BAMIndexer needs each record's file position to build the index, and
        // INCLUDE_SOURCE_IN_RECORDS gives records that source information. try-with-resources
        // closes the reader even when indexing fails.
        try (SamReader reader = SamReaderFactory.makeDefault().enable(SamReaderFactory.Option.INCLUDE_SOURCE_IN_RECORDS).open(bamFile)) {
            BAMIndexer.createIndex(reader, indexFile);
        } catch (IOException exc) {
            throw new UncheckedIOException("Error indexing " + bamFile + ": " + exc.getMessage(), exc);
        }
    }
}
