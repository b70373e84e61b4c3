package org.tornenex.sv.annotation;

import htsjdk.variant.variantcontext.Allele;
import htsjdk.variant.variantcontext.Genotype;
import htsjdk.variant.variantcontext.VariantContext;

import java.util.List;

import org.tornenex.sv.util.vc.GenotypeUtilities;

/**
 * Creates GenotypedVariants. Genotypes are encoded as bytes: under the GT model the count of
 * non-reference alleles (the sum of the allele indexes: above 2 only at multi-allelic sites), or with phased encoding the first and second
 * haplotype alleles as bits 0 and 1 (0|0 = 0, 1|0 = 1, 0|1 = 2, 1|1 = 3); under the CN model the copy number.
 * A missing genotype, a filtered one (when filtering) or one below the quality threshold
 * (GQ for GT, CNQ for CN) is -1.
 */
public class GenotypedVariantFactory {

    private VariantGenotypeModel mPreferredGenotypeModel = null;
    private boolean mFilterGenotypes = false;
    private Double mGenotypeQualityThreshold = null;
    private boolean mUsePhasedEncoding = false;

    public void setPreferredGenotypeModel(VariantGenotypeModel value) {
        mPreferredGenotypeModel = value;
    }

    public void setFilterGenotypes(boolean value) {
        mFilterGenotypes = value;
    }

    public void setGenotypeQualityThreshold(Double value) {
        mGenotypeQualityThreshold = value;
    }

    public void setUsePhasedEncoding(boolean value) {
        mUsePhasedEncoding = value;
    }

    /**
     * @return the samples of the site's genotypes, in order
     */
    public String[] getSamples(VariantContext vc) {
        return vc.getGenotypes().stream().map(Genotype::getSampleName).toArray(String[]::new);
    }

    /**
     * Encodes the genotypes of the samples (all of the site's if null); a sample absent from the site is -1.
     */
    public GenotypedVariant createVariant(VariantContext vc, String[] samples) {
        if (samples == null) {
            samples = getSamples(vc);
        }
        // The model may be null when the site fits neither; every sample is then -1.
        VariantGenotypeModel model = VariantGenotypeModel.getGenotypeModel(vc, mPreferredGenotypeModel);
        byte[] genotypes = new byte[samples.length];
        for (int i = 0; i < samples.length; i++) {
            Genotype gt = vc.getGenotype(samples[i]);
            // A sample absent from the site, or a genotype rejected by isUsable, is -1 whatever
            // the model.
            genotypes[i] = (gt == null || model == null || !isUsable(gt, model)) ? -1 : (byte) encode(vc, gt, model);
        }
        return new GenotypedVariant(vc, model, samples, genotypes);
    }

    /**
     * @return the count of non-reference alleles of a called genotype, else -1
     */
    public int getUnphasedEncoding(Genotype gt) {
        // This counts non-reference alleles rather than summing indexes: 1/2 gives 2 here but 3
        // from encode.
        if (!gt.isCalled()) {
            return -1;
        }
        int count = 0;
        for (Allele allele : gt.getAlleles()) {
            count += (allele.isReference() || allele.isNoCall()) ? 0 : 1;
        }
        return count;
    }

    private boolean isUsable(Genotype gt, VariantGenotypeModel model) {
        if (mFilterGenotypes && gt.isFiltered()) {
            return false;
        }
        if (mGenotypeQualityThreshold != null) {
            // Which quality is tested follows the model. When a threshold is set, a genotype
            // lacking that field is rejected.
            Double quality = (model == VariantGenotypeModel.CN) ?
                    GenotypeUtilities.getCopyNumberQuality(gt) : GenotypeUtilities.getGenotypeQuality(gt);
            return quality != null && quality >= mGenotypeQualityThreshold;
        }
        return true;
    }

    private int encode(VariantContext vc, Genotype gt, VariantGenotypeModel model) {
        if (model == VariantGenotypeModel.CN) {
            Integer cn = GenotypeUtilities.getCopyNumber(gt);
            // Under CN a missing copy number is -1 even when the genotype passed the quality test.
            return cn == null ? -1 : cn;
        }
        if (!gt.isCalled()) {
            return -1;
        }
        List<Allele> alleles = gt.getAlleles();
        if (mUsePhasedEncoding) {
            // An unphased het is ambiguous as to which haplotype carries the alternate allele.
            // Homozygous genotypes encode the same in either order.
            if (alleles.size() != 2 || (gt.isHet() && !gt.isPhased())) {
                return -1;
            }
            return (alleles.get(0).isReference() ? 0 : 1) + (alleles.get(1).isReference() ? 0 : 2);
        }
        int sum = 0;
        for (Allele allele : alleles) {
            // Example: with alleles A (0), C (1), G (2), 0/1 is 1, 1/1 is 2 and 1/2 is 3. A
            // no-call allele adds 0.
            sum += allele.isNoCall() ? 0 : vc.getAlleleIndex(allele);
        }
        return sum;
    }
}
