/*
 * Streams the records of one VCF file as GenotypedVariant annotations for an ordered annotation
 * track. The constructor opens the reader, fixes the sample order from the header and starts the
 * iterator. getNextAnnotation then pulls records one at a time, skips filtered ones when variant
 * filtering is on, and encodes the rest through one shared factory. The setters configure that
 * factory and the filter flag, so they affect only records read after they are called. close
 * releases the reader, and no more annotations come after it.
 */
package org.tornenex.sv.annotation;

import htsjdk.variant.variantcontext.VariantContext;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.tornenex.sv.util.fasta.IndexedFastaFile;
import org.tornenex.sv.util.vcf.VCFReader;

/**
 * Annotation track of the genotyped sites of a sorted VCF file, each encoded by a GenotypedVariantFactory
 * over the samples of the file.
 */
public class GenotypedVariantTrack extends OrderedAnnotationTrack<GenotypedVariant> {

    private File mVCFFile = null;
    private VCFReader mReader = null;
    private Iterator<VariantContext> mIterator = null;
    private String[] mSamples = null;
    private boolean mFilterVariants = false;
    private GenotypedVariantFactory mFactory = new GenotypedVariantFactory();

    public GenotypedVariantTrack(IndexedFastaFile referenceFile, File vcfFile) {
        super(referenceFile);
        mVCFFile = vcfFile;
        mReader = new VCFReader(vcfFile);
        List<String> samples = mReader.getSampleList();
        // A file with no sample list gives an empty array instead of null, so each site is encoded
        // over zero samples.
        mSamples = (samples == null) ? new String[0] : samples.toArray(new String[samples.size()]);
        mIterator = mReader.iterator();
    }

    public void setFilterVariants(boolean value) {
        mFilterVariants = value;
    }

    public void setFilterGenotypes(boolean value) {
        mFactory.setFilterGenotypes(value);
    }

    public void setGenotypeQualityThreshold(Double value) {
        mFactory.setGenotypeQualityThreshold(value);
    }

    public void setUsePhasedEncoding(boolean value) {
        mFactory.setUsePhasedEncoding(value);
    }

    /**
     * @return the samples of the VCF file, the order of each variant's genotypes
     */
    public String[] getSamples() {
        return mSamples;
    }

    @Override
    public String getTrackName() {
        return mVCFFile.getPath();
    }

    @Override
    public void close() {
        super.close();
        // Clearing the reader makes getNextAnnotation return null after close.
        if (mReader != null) {
            mReader.close();
            mReader = null;
        }
    }

    @Override
    protected GenotypedVariant getNextAnnotation() {
        while (mReader != null && mIterator.hasNext()) {
            VariantContext vc = mIterator.next();
            if (!(mFilterVariants && vc.isFiltered())) {
                return mFactory.createVariant(vc, mSamples);
            }
        }
        return null;
    }
}
