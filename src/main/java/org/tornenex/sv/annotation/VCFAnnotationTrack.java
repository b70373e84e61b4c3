package org.tornenex.sv.annotation;

import htsjdk.variant.variantcontext.VariantContext;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.fasta.IndexedFastaFile;
import org.tornenex.sv.util.vc.VariantContextUtilities;
import org.tornenex.sv.util.vcf.VCFReader;

/**
 * Genome annotation track consisting of VCF site records.
 */
public class VCFAnnotationTrack extends OrderedAnnotationTrack<VCFAnnotation> {
    private File mVCFFile = null;
    private boolean mFinished = false;
    private int mIntervalMode = 0;
    private VCFReader mReader = null;
    private Iterator<VariantContext> mIterator = null;

    /**
     * Construct a VCFAnnotationTrack with a backing VCF file.
     * @param referenceFile reference genome interface
     * @param vcfFile VCF file
     */
    public VCFAnnotationTrack(IndexedFastaFile referenceFile, File vcfFile) {
        super(referenceFile);
        mVCFFile = vcfFile;
    }

    /**
     * Sets a flag to indicate whether annotations from this track should use the underlying
     * VariantContext interval or some other interval.
     * @param value -1 (minimum interval), 0 (variant interval), or 1 (maximum interval)
     */
    public void setIntervalMode(int value) {
        mIntervalMode = value;
    }

    @Override
    public String getTrackName() {
        return mVCFFile.getPath();
    }

    /**
     * Returns the list of samples defined in this track's VCF file.
     * @return list of VCF sample names
     */
    public List<String> getSampleList() {
        if (mFinished) {
            return null;
        }
        if (mReader == null) {
            openReader();
        }
        return mReader.getSampleList();
    }

    @Override
    public void close() {
        super.close();
        closeReader();
    }

    private void openReader() {
        mReader = new VCFReader(mVCFFile);
        mIterator = mReader.iterator();
    }

    private void closeReader() {
        mIterator = null;
        mFinished = true;
        if (mReader != null) {
            mReader.close();
            mReader = null;
        }
    }

    @Override
    protected VCFAnnotation getNextAnnotation() {
        if (mFinished) {
            return null;
        }
        if (mReader == null) {
            openReader();
        }
        if (mIterator.hasNext()) {
            VariantContext vc = mIterator.next();
            return new VCFAnnotation(vc, getVariantInterval(vc));
        }
        // end of iterator reached
        closeReader();
        return null;
    }

    private GenomeInterval getVariantInterval(VariantContext vc) {
        switch (mIntervalMode) {
            case -1:
                return VariantContextUtilities.getMinimumInterval(vc);
            case 0:
                return VariantContextUtilities.getInterval(vc);
            case 1:
                return VariantContextUtilities.getMaximumInterval(vc);
            default:
                throw new RuntimeException("Invalid interval mode: " + mIntervalMode);
        }
    }
}
