package org.tornenex.sv.util.vc;

import htsjdk.variant.variantcontext.Allele;
import htsjdk.variant.variantcontext.Genotype;
import htsjdk.variant.variantcontext.GenotypeBuilder;
import htsjdk.variant.variantcontext.VariantContext;
import htsjdk.variant.variantcontext.VariantContextBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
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

    /** Returns the widest interval the site may cover: POS + CIPOS low to END + CIEND high. */
    public static GenomeInterval getMaximumInterval(VariantContext vc) {
        return new GenomeInterval(vc.getContig(), StrictMath.max(1, getIntervalMinStart(vc)), getIntervalMaxEnd(vc));
    }

    /** Returns the narrowest interval the site surely covers: POS + CIPOS high to END + CIEND low. */
    public static GenomeInterval getMinimumInterval(VariantContext vc) {
        int[] ciPos = parseConfidenceInterval(vc.getAttribute("CIPOS"));
        int[] ciEnd = parseConfidenceInterval(vc.getAttribute("CIEND"));
        int start = getIntervalStart(vc) + (ciPos == null ? 0 : ciPos[1]);
        int end = getIntervalEnd(vc) + (ciEnd == null ? 0 : ciEnd[0]);
        return new GenomeInterval(vc.getContig(), start, end);
    }

    /** Returns POS + CIPOS low (POS without CIPOS). */
    public static int getIntervalMinStart(VariantContext vc) {
        return getIntervalStart(vc) + getConfidenceIntervalBound(vc, "CIPOS", 0);
    }

    /** Returns POS + CIPOS high. */
    public static int getIntervalMaxStart(VariantContext vc) {
        return getIntervalStart(vc) + getConfidenceIntervalBound(vc, "CIPOS", 1);
    }

    /** Returns END + CIEND low. */
    public static int getIntervalMinEnd(VariantContext vc) {
        return getIntervalEnd(vc) + getConfidenceIntervalBound(vc, "CIEND", 0);
    }

    /** Returns END + CIEND high. */
    public static int getIntervalMaxEnd(VariantContext vc) {
        return getIntervalEnd(vc) + getConfidenceIntervalBound(vc, "CIEND", 1);
    }

    private static int getConfidenceIntervalBound(VariantContext vc, String key, int index) {
        int[] interval = parseConfidenceInterval(vc.getAttribute(key));
        return (interval == null) ? 0 : interval[index];
    }

    /** Returns a list INFO value as doubles, or null if absent. */
    public static double[] getAttributeAsDoubleArray(VariantContext vc, String key) {
        List<String> values = toStringList(vc.getAttribute(key));
        if (values == null) {
            return null;
        }
        double[] result = new double[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = Double.parseDouble(values.get(i).trim());
        }
        return result;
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

    /** Parses a CIPOS/CIEND value ("-10,10" or a list of two) into {low, high}; null if absent. */
    public static int[] parseConfidenceInterval(Object value) {
        List<String> parts = toStringList(value);
        if (parts == null) {
            return null;
        }
        if (parts.size() != 2) {
            throw new IllegalArgumentException("Invalid confidence interval: " + value);
        }
        return new int[] { Integer.parseInt(parts.get(0).trim()), Integer.parseInt(parts.get(1).trim()) };
    }

    /** Returns the reference copy number per haploid genome: one plus the number of DUPINTERVALS. */
    public static int getReferenceCopyNumber(VariantContext vc) {
        List<String> dupIntervals = toStringList(vc.getAttribute("DUPINTERVALS"));
        return 1 + (dupIntervals == null ? 0 : dupIntervals.size());
    }

    /** Splits a comma-separated or list INFO value into strings; null if absent or ".". */
    private static List<String> toStringList(Object value) {
        if (value == null || value.equals(".")) {
            return null;
        }
        List<String> result = new ArrayList<String>();
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                result.add(item.toString());
            }
        } else {
            for (String item : value.toString().split(",")) {
                result.add(item);
            }
        }
        return result;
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

    /**
     * Returns the site with the bases that end all its alleles trimmed, each allele keeping
     * at least one base (e.g. ACGTT/AT becomes ACGT/A); sites with symbolic alleles are unchanged.
     */
    public static VariantContext canonicalize(VariantContext vc) {
        List<Allele> alleles = vc.getAlleles();
        int trim = 0;
        while (isCommonLastBase(alleles, trim)) {
            trim++;
        }
        if (trim == 0) {
            return vc;
        }
        Map<Allele, Allele> alleleMap = new HashMap<Allele, Allele>();
        List<Allele> trimmedAlleles = new ArrayList<Allele>();
        for (Allele allele : alleles) {
            Allele trimmed = Allele.create(Arrays.copyOf(allele.getBases(), allele.length() - trim), allele.isReference());
            alleleMap.put(allele, trimmed);
            trimmedAlleles.add(trimmed);
        }
        List<Genotype> genotypes = new ArrayList<Genotype>();
        for (Genotype gt : vc.getGenotypes()) {
            List<Allele> gtAlleles = new ArrayList<Allele>();
            for (Allele allele : gt.getAlleles()) {
                gtAlleles.add(alleleMap.getOrDefault(allele, allele));
            }
            genotypes.add(new GenotypeBuilder(gt).alleles(gtAlleles).make());
        }
        return new VariantContextBuilder(vc).alleles(trimmedAlleles).genotypes(genotypes)
            .stop(vc.getEnd() - trim).rmAttribute("END").make();
    }

    // True if all alleles are sequences longer than trim + 1 with the same base trim bases before their end
    private static boolean isCommonLastBase(List<Allele> alleles, int trim) {
        for (Allele allele : alleles) {
            if (allele.isSymbolic() || allele.length() <= trim + 1
                || allele.getBases()[allele.length() - trim - 1] != alleles.get(0).getBases()[alleles.get(0).length() - trim - 1]) {
                return false;
            }
        }
        return true;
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
