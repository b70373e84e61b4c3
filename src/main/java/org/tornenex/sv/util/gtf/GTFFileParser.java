/*
 * Reads a GTF file one gene at a time. open() wraps the file in a buffered reader from htsjdk,
 * which also accepts gzip. readRecord returns the next non-comment line as a GTFRecord, with its
 * sequence name translated. getNextGeneModel gathers records into a GTFGene until the next gene
 * line. That line marks the end of the gene only after it has been read, so it is held in
 * mPendingRecord and starts the next call. Set the translation map before the first read, because
 * records already read are not translated again.
 */
package org.tornenex.sv.util.gtf;

import htsjdk.samtools.util.IOUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.tornenex.sv.commandline.ArgumentException;

/**
 * Reads gene models from a GTF file (optionally gzipped) whose lines are grouped by gene, each group starting
 * with its "gene" line and each transcript's features following its "transcript" line (as SortGTFFile writes).
 * Lines starting with '#' are skipped.
 */
public class GTFFileParser {
    private File mFile;
    private BufferedReader mReader;
    private int mLineNumber = 0;
    /**
     * The one-record lookahead between calls to getNextGeneModel; null when nothing is held.
     */
    private GTFRecord mPendingRecord = null;
    private Map<String, String> mSequenceTranslationMap = null;

    private GTFFileParser(File file, BufferedReader reader) {
        mFile = file;
        mReader = reader;
    }

    public static GTFFileParser open(File file) {
        return new GTFFileParser(file, IOUtil.openFileForBufferedReading(file));
    }

    /** Sets the map from sequence names in the GTF file to reference sequence names (may be null). */
    public void setSequenceTranslationMap(Map<String, String> value) {
        mSequenceTranslationMap = value;
    }

    public void close() {
        try {
            mReader.close();
        } catch (IOException exc) {
            throw new RuntimeException("Error closing " + mFile + ": " + exc.getMessage(), exc);
        }
    }

    /** Returns the next gene model, or null at the end of the file. */
    public GTFGene getNextGeneModel() {
        // The gene line read by the previous call comes first, before the reader is advanced.
        GTFRecord record = (mPendingRecord != null) ? mPendingRecord : readRecord();
        // Cleared so that record is not returned a second time.
        mPendingRecord = null;
        if (record == null) {
            return null;
        }
        // The first record after comments, and each record that follows a finished gene, must be a
        // gene line.
        if (!"gene".equals(record.getFeatureType())) {
            throw syntaxError("expected a gene line");
        }
        GTFGene gene = new GTFGene(record);
        // Transcript ids resolve only within the current gene.
        Map<String, GTFTranscript> transcriptMap = new HashMap<String, GTFTranscript>();
        while ((record = readRecord()) != null) {
            if ("gene".equals(record.getFeatureType())) {
                mPendingRecord = record;
                break;
            }
            // A record without a gene_id also fails here, because equals(null) is false.
            if (!gene.getGeneId().equals(record.getGeneId())) {
                throw syntaxError("gene_id " + record.getGeneId() + " within gene " + gene.getGeneId() + " (sort with SortGTFFile)");
            }
            String transcriptId = record.getTranscriptId();
            if ("transcript".equals(record.getFeatureType())) {
                GTFTranscript transcript = new GTFTranscript(record, gene);
                // A second transcript line with the same id replaces the first in the map, but
                // both stay in the gene.
                transcriptMap.put(transcriptId, transcript);
                gene.addTranscript(transcript);
                continue;
            }
            GTFTranscript transcript = transcriptMap.get(transcriptId);
            // Records without a transcript_id, such as extra gene-level features, skip this check
            // and go only to the gene.
            if (transcriptId != null && transcript == null) {
                throw syntaxError("no transcript line before transcript_id " + transcriptId);
            }
            if (transcript != null) {
                transcript.addRecord(record);
            }
            // Every non-gene record ends up in the gene's records in file order; transcript lines
            // are added through addTranscript.
            gene.addRecord(record);
        }
        return gene;
    }

    private GTFRecord readRecord() {
        try {
            String line;
            while ((line = mReader.readLine()) != null) {
                mLineNumber++;
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                GTFRecord record = GTFRecord.parse(line);
                // Names missing from the map keep their GTF name.
                if (mSequenceTranslationMap != null && mSequenceTranslationMap.containsKey(record.getSequenceName())) {
                    record.setSequenceName(mSequenceTranslationMap.get(record.getSequenceName()));
                }
                return record;
            }
            return null;
        } catch (IOException exc) {
            throw new RuntimeException("Error reading " + mFile + ": " + exc.getMessage(), exc);
        } catch (IllegalArgumentException exc) {
            // Parse errors from GTFRecord.parse are rethrown with the file name and the current
            // line number.
            throw syntaxError(exc.getMessage());
        }
    }

    /**
     * Returns the exception rather than throwing it, so callers write "throw syntaxError(...)" and
     * the compiler sees that the method ends there.
     */
    private ArgumentException syntaxError(String message) {
        return new ArgumentException("Error parsing GTF file " + mFile + " at line " + mLineNumber + ": " + message);
    }
}
