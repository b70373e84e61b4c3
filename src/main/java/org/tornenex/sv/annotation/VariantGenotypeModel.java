package org.tornenex.sv.annotation;

import htsjdk.variant.variantcontext.Allele;
import htsjdk.variant.variantcontext.Genotype;
import htsjdk.variant.variantcontext.VariantContext;

import org.tornenex.sv.util.vc.GenotypeUtilities;

/**
 * Defines a convention for extracting genotype information from a VariantContext.
 */
public enum VariantGenotypeModel {

    /**
     * VCF GT field
     */
    GT,

    /**
     * VCF CN extended attribute
     */
    CN;

    /**
     * Returns the preferred genotype model for the given site variant.
     * @param vc site variant
     * @return genotype model, or null if no genotypes are present.
     */
    public static VariantGenotypeModel getGenotypeModel(VariantContext vc) {
        return getGenotypeModel(vc, null);
    }

    /**
     * Returns the preferred genotype model for the given variant and preferred model.
     * @param vc site variant
     * @param preferredModel preferred genotype model
     * @return genotype model, or null if no genotypes are present.
     */
    public static VariantGenotypeModel getGenotypeModel(VariantContext vc, VariantGenotypeModel preferredModel) {
        if (!vc.hasGenotypes()) {
            // No genotypes
            return null;
        }
        VariantGenotypeModel variantModel = null;
        // A null preference behaves like CN here, so any genotyped CNV site gets the CN model
        // unless GT is explicitly preferred. Both site-level checks run before the per-sample
        // scan, so they override whatever the samples carry.
        if (preferredModel != GT && isGenotypedCNV(vc)) {
            // CN model for any genotyped CNV
            return CN;
        }
        // Deletions switch to CN only on an explicit CN preference. At most two alleles means the
        // reference plus a single alternate.
        if (preferredModel == CN && isGenotypedDeletion(vc)) {
            // CN model for genotyped deletion only
            return CN;
        }
        // Samples with no genotype information are skipped. Mixing GT and CN across samples is an
        // error, and if no sample yields a model the result is null.
        for (Genotype gt : vc.getGenotypes()) {
            VariantGenotypeModel gtModel = getGenotypeModel(gt);
            if (gtModel != null) {
                if (variantModel == null) {
                    variantModel = gtModel;
                } else {
                    if (gtModel != variantModel) {
                        throw new RuntimeException("Conflicting genotype models (GT/CN) found at site " + vc.getID());
                    }
                }
            }
        }
        return variantModel;
    }

    private static VariantGenotypeModel getGenotypeModel(Genotype gt) {
        // GT wins over CN within one sample, so a sample with both GT and CN values counts as GT.
        if (gt.isCalled() || hasAttributeValue(gt, "GT") || GenotypeUtilities.getGenotypeQuality(gt) != null) {
            // GT field present or GQ field is present despite no GT
            return GT;
        } else if (hasAttributeValue(gt, "CN") || hasAttributeValue(gt, "CNQ")) {
            return CN;
        } else {
            return null;
        }
    }

    /**
     * Returns true if the input variant is a deletion that has been genotyped.
     * @param vc site variant
     * @return true if variant is a genotyped deletion
     */
    static boolean isGenotypedDeletion(VariantContext vc) {
        Object svType = vc.getAttribute("SVTYPE");
        if (svType != null && svType.equals("DEL") && vc.getAlleles().size() <= 2) {
            return true;
        }
        return false;
    }

    /**
     * Returns true if the input variant is a genotyped site with copy-number alleles.
     * @param vc site variant
     * @return true if variant is a genotyped CNV
     */
    static boolean isGenotypedCNV(VariantContext vc) {
        // Every non-reference allele must be a copy-number allele. A site with only the reference
        // allele returns false.
        boolean hasCNAllele = false;
        for (Allele allele : vc.getAlleles()) {
            if (!allele.isReference()) {
                if (!isCNAllele(allele)) {
                    return false;
                } else {
                    hasCNAllele = true;
                }
            }
        }
        return hasCNAllele;
    }

    /**
     * Returns the copy number specified by a CNVAllele, or -1 if the allele is not a copy number allele.
     * @param allele CNV allele
     * @return integer >= 0 if the allele is a copy-number state, -1 otherwise
     */
    static int getCNVAlleleCopyNumber(Allele allele) {
        if (allele.isNoCall() || !allele.isSymbolic()) {
            return -1;
        }
        String alleleString = getAlleleString(allele);
        // Match alleles of the form <CN#>, where # is a copy number
        if (alleleString.startsWith("<CN") && alleleString.endsWith(">") && alleleString.length() > 4 && !alleleString.equals("<CNV>")) {
            try {
                String cnText = alleleString.substring(3, alleleString.length() - 1);
                return Integer.parseInt(cnText);
            } catch (NumberFormatException exc) {
                return -1;
            }
        } else {
            return -1;
        }
    }

    private static boolean isCNAllele(Allele allele) {
        // Only non-negative copy numbers qualify.
        return getCNVAlleleCopyNumber(allele) >= 0;
    }


    private static boolean hasAttributeValue(Genotype gt, String key) {
        Object value = gt.getExtendedAttribute(key);
        // "." is the VCF missing-value marker and counts as absent.
        return(value != null && !value.equals("."));
    }

    private static String getAlleleString(Allele allele) {
        return allele.getDisplayString();
    }

}
