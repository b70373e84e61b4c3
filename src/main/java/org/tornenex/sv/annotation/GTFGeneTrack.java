package org.tornenex.sv.annotation;

import java.io.File;
import java.util.Map;
import java.util.Set;

import org.tornenex.sv.util.fasta.IndexedFastaFile;
import org.tornenex.sv.util.gtf.GTFFileParser;
import org.tornenex.sv.util.gtf.GTFGene;

/**
 * Wrapper for GTF gene models.
 */
public class GTFGeneTrack extends OrderedAnnotationTrack<GeneAnnotation> {
    private File mTrackFile = null;
    private Set<String> mGeneTypeFilter = null;
    private Map<String, String> mSequenceTranslationMap = null;
    private boolean mFinished = false;
    private GTFFileParser mFileParser = null;

    public GTFGeneTrack(IndexedFastaFile referenceFile, File trackFile) {
        super(referenceFile);
        mTrackFile = trackFile;
    }

    /**
     * Returns the track file path.
     */
    @Override
    public String getTrackName() {
        return mTrackFile.getPath();
    }

    /**
     * Closes this track and any underlying resources (GTFFileParser).
     */
    @Override
    public void close() {
        closeParser();
        super.close();
    }

    /**
     * Filters the gene models so that only genes with one of this set of 'gene_type' values are returned.
     * If no filter is defined, all gene models are returned.
     */
    public void setGeneTypeFilter(Set<String> value) {
        mGeneTypeFilter = value;
    }

    public void setSequenceTranslationMap(Map<String,String> value) {
        mSequenceTranslationMap = value;
    }
    
    private void closeParser() {
        if (mFileParser != null) {
            mFileParser.close();
            mFileParser = null;
        }
        mFinished = true;
    }


    @Override
    protected GeneAnnotation getNextAnnotation() {
        if ( mFinished )
            return null;

        if ( mFileParser == null ) {
            mFileParser = GTFFileParser.open(mTrackFile);
            mFileParser.setSequenceTranslationMap(mSequenceTranslationMap);
        }
        for (;;) {
            GTFGene gene = mFileParser.getNextGeneModel();
            if ( gene == null ) {
                closeParser();
                return null;
            }
            if ( mGeneTypeFilter != null ) {
                Object geneType = gene.getAttribute("gene_type");
                if ( ! mGeneTypeFilter.contains(geneType) )
                    continue;
            }
            return new GeneAnnotation(gene);
        }
    }


}
