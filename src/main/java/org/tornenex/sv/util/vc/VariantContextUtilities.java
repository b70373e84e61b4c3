package org.tornenex.sv.util.vc;

import htsjdk.variant.variantcontext.Allele;
import htsjdk.variant.variantcontext.Genotype;
import htsjdk.variant.variantcontext.VariantContext;
import htsjdk.variant.variantcontext.VariantContextBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tornenex.sv.util.GenomeInterval;

/**
 * Static helpers for VariantContexts; the modify methods return modified copies.
 */
public class VariantContextUtilities {

    private VariantContextUtilities() {
    }

    /** Returns the site as "ID (chr:pos)", or "chr:pos" if the site has no ID. */
    public static String getSiteText(VariantContext vc) {
        String position = vc.getContig() + ":" + vc.getStart();
        return vc.hasID() ? vc.getID() + " (" + position + ")" : position;
    }

    /** Returns the interval from POS to END (or to the end of REF). */
    public static GenomeInterval getInterval(VariantContext vc) {
        return new GenomeInterval(vc.getContig(), vc.getStart(), vc.getEnd());
    }

    public static int getIntervalStart(VariantContext vc) {
        return vc.getStart();
    }

    /** Returns END, or the end of REF if there is no END. */
    public static int getIntervalEnd(VariantContext vc) {
        return vc.getEnd();
    }

    /** Returns the samples of the variant's genotypes, in their order. */
    public static List<String> getSampleList(VariantContext vc) {
        List<String> sampleList = new ArrayList<String>();
        for (Genotype gt : vc.getGenotypes()) {
            sampleList.add(gt.getSampleName());
        }
        return sampleList;
    }

    /** Returns an INFO value as text, or null if absent. */
    public static String getAttributeAsString(VariantContext vc, String key) {
        return vc.hasAttribute(key) ? vc.getAttributeAsString(key, null) : null;
    }

    /** Returns an INFO value as an Integer, or null if absent. */
    public static Integer getAttributeAsInteger(VariantContext vc, String key) {
        String value = getAttributeAsString(vc, key);
        return (value == null || value.equals(".")) ? null : Integer.valueOf(value);
    }

    /** Returns an INFO value as a Double, or null if absent. */
    public static Double getAttributeAsDouble(VariantContext vc, String key) {
        String value = getAttributeAsString(vc, key);
        return (value == null || value.equals(".")) ? null : Double.valueOf(value);
    }

    /**
     * Creates a site from its parts; null genotypes means none, NaN log10PError means no QUAL,
     * null filters means unfiltered and a lone PASS means passing.
     */
    public static VariantContext createVariantContext(String id, String contig, int start, int end, List<Allele> alleles,
                                                      Collection<Genotype> genotypes, double log10PError,
                                                      Set<String> filters, Map<String, Object> attributes) {
        VariantContextBuilder builder = new VariantContextBuilder(null, contig, start, end, alleles).id(id)
            .log10PError(Double.isNaN(log10PError) ? VariantContext.NO_LOG10_PERROR : log10PError).attributes(attributes);
        if (genotypes != null) {
            builder.genotypes(genotypes);
        }
        if (filters == null) {
            return builder.unfiltered().make();
        }
        Set<String> filterSet = new LinkedHashSet<String>(filters);
        filterSet.remove("PASS");
        return builder.filters(filterSet).make();
    }

    public static VariantContext modifyAlleles(VariantContext vc, List<Allele> alleles) {
        return new VariantContextBuilder(vc).alleles(alleles).make();
    }

    /** Replaces all INFO attributes. */
    public static VariantContext modifyAttributes(VariantContext vc, Map<String, Object> attributes) {
        return new VariantContextBuilder(vc).attributes(attributes).make();
    }

    /** Replaces the filters; null means unfiltered. */
    public static VariantContext modifyFilters(VariantContext vc, Set<String> filters) {
        VariantContextBuilder builder = new VariantContextBuilder(vc);
        return (filters == null ? builder.unfiltered() : builder.filters(filters)).make();
    }

    public static VariantContext modifyGenotypes(VariantContext vc, Collection<Genotype> genotypes) {
        return new VariantContextBuilder(vc).genotypes(genotypes).make();
    }
}
