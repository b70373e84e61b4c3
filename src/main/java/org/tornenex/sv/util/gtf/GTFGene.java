package org.tornenex.sv.util.gtf;

import java.util.ArrayList;
import java.util.List;

/**
 * A gene model: the gene record, its transcripts and all the records of the gene.
 */
public class GTFGene extends GTFRecord {
    private List<GTFTranscript> mTranscripts = new ArrayList<GTFTranscript>();
    private List<GTFRecord> mRecords = new ArrayList<GTFRecord>();

    GTFGene(GTFRecord geneRecord) {
        super(geneRecord);
        mRecords.add(this);
    }

    /** Returns the gene_name attribute, or null. */
    public String getGeneName() {
        return getAttribute("gene_name");
    }

    public List<GTFTranscript> getTranscripts() {
        return mTranscripts;
    }

    /** Returns all records of the gene in file order, starting with the gene record itself. */
    public List<GTFRecord> getRecords() {
        return mRecords;
    }

    void addTranscript(GTFTranscript transcript) {
        mTranscripts.add(transcript);
        mRecords.add(transcript);
    }

    void addRecord(GTFRecord record) {
        mRecords.add(record);
    }
}
