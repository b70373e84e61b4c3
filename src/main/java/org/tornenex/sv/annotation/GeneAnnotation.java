package org.tornenex.sv.annotation;

import java.util.ArrayList;
import java.util.List;

import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.gtf.GTFGene;
import org.tornenex.sv.util.gtf.GTFRecord;
import org.tornenex.sv.util.gtf.GTFTranscript;

/**
 * A gene annotation wraps GTFGene objects (see {@link org.tornenex.sv.util.gtf.GTFGene}).
 * The interval defined by a GeneAnnotation object spans the entire size of its gene model.
 * Annotation can also be produced for each transcript of the gene (see {@link GeneTranscriptAnnotation}).
 */
public class GeneAnnotation implements GenomeAnnotation {
    private GenomeInterval mInterval = null;
    private GTFGene mGeneModel = null;

    public GeneAnnotation(GTFGene gene) {
        mInterval = getInterval(gene);
        mGeneModel = gene;
    }

    /**
     * Returns the interval spanned by this gene and all its transcripts, exons, and features.
     */
    @Override
    public GenomeInterval getInterval() {
        return mInterval;
    }

    /**
     * Returns the gene model object.
     */
    public GTFGene getGeneModel() {
        return mGeneModel;
    }

    /**
     * Returns the gene_id associated with this gene's model (see {@link org.tornenex.sv.util.gtf.GTFGene#getGeneId}).
     */
    public String getGeneId() {
        return mGeneModel.getGeneId();
    }

    /**
     * Returns the gene name associated with this gene's model (see {@link org.tornenex.sv.util.gtf.GTFGene#getGeneName}).
     * If a gene name is not defined, the gene ID is returned.
     */
    public String getGeneName() {
        String geneName = mGeneModel.getGeneName();
        if ( geneName == null )
            geneName = mGeneModel.getGeneId();
        return geneName;
    }

    /**
     * Returns annotations for each of the gene's transcripts.
     */
    public List<GeneTranscriptAnnotation> getTranscriptAnnotations() {
        List<GeneTranscriptAnnotation> result = new ArrayList<GeneTranscriptAnnotation>();
        for (GTFTranscript txRecord : mGeneModel.getTranscripts())
            result.add(new GeneTranscriptAnnotation(txRecord));
        return result;
    }

    /**
     * Computes the interaction type of an interval with the gene model.
     * If the whole gene model is contained within the interval, it is classified as "GENE". Otherwise the
     * highest ranked overlap type of the overlapping gene model records is returned.
     * @param interval the interval to compare to
     * @return one of the overlap type strings: "GENE", "CDS", "EXON", "OTHER", or "INTRON"; null if there is no overlap.
     */
    public String computeOverlapType(GenomeInterval interval) {
        if ( ! recordOverlaps(mGeneModel, interval) )
            return null;

        if ( recordIsContained(mGeneModel, interval) )
            return "GENE";

        String overlapType = null;
        for (GTFRecord record : mGeneModel.getRecords())
            if ( recordOverlaps(record, interval) )
                overlapType = combineOverlapTypes(overlapType, getOverlapType(record.getFeatureType()));

        return overlapType;
    }


    private static GenomeInterval getInterval(GTFRecord record) {
        return new GenomeInterval(record.getSequenceName(), record.getStart(), record.getEnd());
    }

    private boolean recordOverlaps(GTFRecord record, GenomeInterval interval ) {
        return interval.overlaps(getInterval(record));
    }

    private boolean recordIsContained(GTFRecord record, GenomeInterval interval ) {
        return interval.contains(getInterval(record));
    }

    private String getOverlapType(String featureType) {
        if ( featureType == null )
            return null;

        if ( featureType.equals("gene") || featureType.equals("transcript") )
            return "INTRON";

        if ( featureType.equals("exon") || featureType.equals("UTR") )
            return "EXON";

        if ( featureType.equals("CDS") || featureType.equals("start_codon") || featureType.equals("stop_codon") )
            return "CDS";

        return "OTHER";
    }

    private String combineOverlapTypes(String type1, String type2) {
        int rank1 = rankOverlapType(type1);
        int rank2 = rankOverlapType(type2);

        // if ranks are equal, pick any of the type1/type2 strings; otherwise, pick the higher ranked string
        return rank1 >= rank2 ? type1 : type2;
    }

    private int rankOverlapType(String type) {
        if ( type == null )
            return 0;
        if ( type.equals("INTRON") )
            return 1;
        if ( type.equals("OTHER") )
            return 2;
        if ( type.equals("EXON") )
            return 3;
        if ( type.equals("CDS") )
            return 4;
        if ( type.equals("GENE") )
            return 5;
        throw new RuntimeException("Internal error: unrecognized overlap type: " + type);
    }
}
