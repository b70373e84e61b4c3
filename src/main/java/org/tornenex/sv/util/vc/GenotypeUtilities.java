package org.tornenex.sv.util.vc;

import htsjdk.variant.variantcontext.Allele;
import htsjdk.variant.variantcontext.Genotype;
import htsjdk.variant.variantcontext.GenotypeBuilder;

import java.util.List;
import java.util.Map;

import org.tornenex.sv.genotyping.GenotypingUtilities;

/**
 * Static helpers for Genotypes; the modify methods return modified copies.
 */
public class GenotypeUtilities {

    private GenotypeUtilities() {
    }

    /** Creates an empty genotype (no alleles, no attributes) for a sample. */
    public static Genotype createGenotype(String sample) {
        return new GenotypeBuilder(sample).make();
    }

    /**
     * Creates a genotype; confidence is -log10 of the error probability (GQ = 10 * confidence, at most
     * the maximum genotype quality, none if NaN), null or empty filters mean passing.
     */
    public static Genotype createGenotype(String sample, List<Allele> alleles, double confidence,
                                          List<String> filters, Map<String, Object> attributes, boolean isPhased) {
        GenotypeBuilder builder = new GenotypeBuilder(sample, alleles).phased(isPhased);
        if (!Double.isNaN(confidence)) {
            builder.GQ((int) Math.round(StrictMath.min(10 * confidence, GenotypingUtilities.MAX_GENOTYPE_QUALITY)));
        }
        if (filters != null && !filters.isEmpty()) {
            builder.filters(filters);
        }
        return builder.attributes(attributes).make();
    }

    public static Genotype modifyAlleles(Genotype gt, List<Allele> alleles) {
        return new GenotypeBuilder(gt).alleles(alleles).make();
    }

    /** Replaces the extended (non-inline) FORMAT attributes. */
    public static Genotype modifyAttributes(Genotype gt, Map<String, Object> attributes) {
        return new GenotypeBuilder(gt).noAttributes().attributes(attributes).make();
    }

    /** Returns a FORMAT value as a Double, or null if absent. */
    public static Double getAttributeAsDouble(Genotype gt, String key) {
        Object value = gt.getExtendedAttribute(key);
        return (value == null || value.equals(".")) ? null : Double.valueOf(value.toString());
    }

    /** Returns a FORMAT value as an Integer, or null if absent. */
    public static Integer getAttributeAsInteger(Genotype gt, String key) {
        Object value = gt.getExtendedAttribute(key);
        return (value == null || value.equals(".")) ? null : Integer.valueOf(value.toString());
    }

    /** Returns the genotype quality (GQ), or null if absent. */
    public static Double getGenotypeQuality(Genotype gt) {
        return gt.hasGQ() ? Double.valueOf(gt.getGQ()) : null;
    }

    /** Returns the copy number (CN), or null if absent. */
    public static Integer getCopyNumber(Genotype gt) {
        return getAttributeAsInteger(gt, "CN");
    }

    /** Returns the copy number quality (CNQ), or null if absent. */
    public static Double getCopyNumberQuality(Genotype gt) {
        return getAttributeAsDouble(gt, "CNQ");
    }

    /** True if the genotype carries a filter other than the low-quality filter LQ (which is recomputed). */
    public static boolean isHardFiltered(Genotype gt) {
        if (!gt.isFiltered()) {
            return false;
        }
        for (String filter : gt.getFilters().split(";")) {
            if (!filter.equals("LQ") && !filter.equals("PASS")) {
                return true;
            }
        }
        return false;
    }

    /** Returns the copy number log10 posteriors (CNP), or null if absent. */
    public static double[] getCopyNumberLogPosteriors(Genotype gt) {
        return getAttributeAsDoubleArray(gt, "CNP");
    }

    /** Returns the copy number log10 likelihoods (CNL), or null if absent. */
    public static double[] getCopyNumberLogLikelihoods(Genotype gt) {
        return getAttributeAsDoubleArray(gt, "CNL");
    }

    /** Returns the copy number log10 likelihoods held in another FORMAT field, or null if absent. */
    public static double[] getCopyNumberLogLikelihoods(Genotype gt, String key) {
        return getAttributeAsDoubleArray(gt, key);
    }

    /** Returns the genotype log10 posteriors (GP, in VCF genotype order), or null if absent. */
    public static double[] getGenotypeLogPosteriors(Genotype gt) {
        return getAttributeAsDoubleArray(gt, "GP");
    }

    /** Returns a list FORMAT value ("a,b,c" or a list) as doubles, or null if absent. */
    private static double[] getAttributeAsDoubleArray(Genotype gt, String key) {
        Object value = gt.getExtendedAttribute(key);
        if (value == null || value.equals(".")) {
            return null;
        }
        Object[] items = (value instanceof List) ? ((List<?>) value).toArray() : value.toString().split(",");
        double[] result = new double[items.length];
        for (int i = 0; i < items.length; i++) {
            result[i] = Double.parseDouble(items[i].toString().trim());
        }
        return result;
    }
}
