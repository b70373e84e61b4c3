package org.tornenex.sv.util.gtf;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A transcript of a gene model with its feature records (exon, CDS, UTR, ...).
 */
public class GTFTranscript extends GTFRecord {
    private GTFGene mGene;
    private List<GTFRecord> mRecords = new ArrayList<GTFRecord>();

    GTFTranscript(GTFRecord transcriptRecord, GTFGene gene) {
        super(transcriptRecord);
        mGene = gene;
    }

    public GTFGene getGene() {
        return mGene;
    }

    /** Returns the CDS records of this transcript in genome order (ascending start), whatever the strand. */
    public List<GTFRecord> getCDSRecords() {
        List<GTFRecord> result = new ArrayList<GTFRecord>();
        for (GTFRecord record : mRecords) {
            if ("CDS".equals(record.getFeatureType())) {
                result.add(record);
            }
        }
        result.sort(Comparator.comparingInt(GTFRecord::getStart));
        return result;
    }

    void addRecord(GTFRecord record) {
        mRecords.add(record);
    }
}
