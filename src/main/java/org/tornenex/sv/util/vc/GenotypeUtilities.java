package org.tornenex.sv.util.vc;

import htsjdk.variant.variantcontext.Allele;
import htsjdk.variant.variantcontext.Genotype;
import htsjdk.variant.variantcontext.GenotypeBuilder;

import java.util.List;
import java.util.Map;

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
}
