package org.tornenex.sv.annotation;

import htsjdk.variant.variantcontext.Allele;
import htsjdk.variant.variantcontext.Genotype;
import htsjdk.variant.variantcontext.VariantContext;
import htsjdk.variant.vcf.VCFHeaderLine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tornenex.gatk.utils.commandline.ArgumentCollection;
import org.tornenex.gatk.utils.help.DocumentedGATKFeature;
import org.tornenex.sv.commandline.ArgumentException;
import org.tornenex.sv.util.hwe.HardyWeinbergAlgorithm;
import org.tornenex.sv.util.vc.GenotypeUtilities;

/**
 * GATK annotator that reports allele frequency and Hardy-Weinberg equilibrium statistics for a variant. Calculates the
 * statistics on a per-population basis if an input population list is supplied. Output is written to an optional
 * report file.
 * <p/>
 * The allele frequency columns in the report file are as follows:
 * <br/>
 * ID - variant id
 * <br/>
 * PLOIDY - ploidy for this variant
 * <br/>
 * POPULATION - input population name (or NA for no population list argument)
 * <br/>
 * AAF - (alternate allele count) / (number of called alleles, ignoring no calls)
 * <br/>
 * NALLELES - total number of alleles
 * <br/>
 * NNOCALLALLELES - number of no-call alleles
 * <br/>
 * NREFALLELES - number of reference alleles
 * <br/>
 * NALTALLELES - number of alternate alleles
 * <br/>
 * NGENOTYPES - total number of genotypes (diploid genotypes only)
 * <br/>
 * NNOCALL - number of no-call genotypes
 * <br/>
 * NHOMREF - number of homozygous reference genotypes
 * <br/>
 * NHET - number of heterozygous genotypes
 * <br/>
 * NHOMALT - number of homozygous alternate genotypes
 * <br/>
 * HWEPVALUE - p-value for Hardy-Weinberg equilibrium for this variant
 * <br/>
 * The output file will contain a row for every supplied population name.
 *
 * @see org.tornenex.sv.util.hwe.HardyWeinbergAlgorithm
 */
@DocumentedGATKFeature(groupName = "Variant Annotators")
public class AlleleFrequencyAnnotator extends SVAnnotator {

    @ArgumentCollection
    private AlleleFrequencyAnnotatorArgDoc mArgDoc = new AlleleFrequencyAnnotatorArgDoc();

    private boolean mFilterVariants = false;
    private boolean mFilterGenotypes = false;
    private Double mGenotypeQualityThreshold = null;
    private Set<String> mSampleSet = null;
    private List<String> mPopulations = null;
    private Map<String, Set<String>> mPopulationToSamplesMap = null;

    @Override
    public void initialize() {
        super.initialize();
        mFilterVariants = getArguments().getFilterVariants();
        mFilterGenotypes = getArguments().getFilterGenotypes();
        mGenotypeQualityThreshold = getArguments().getGenotypeQualityThreshold();

        List<String> sampleList = getSampleList();
        if (sampleList != null) {
            mSampleSet = new HashSet<String>(sampleList);
        }

        mPopulations = getArguments().getPopulationList();
        if (mPopulations == null) {
            mPopulations = new ArrayList<String>();
            // A null population means all samples, and it is written as NA in the POPULATION
            // column.
            mPopulations.add(null);  // "No population" a special key
        } else if (getPopulationToSamplesMap() == null) {
            throw new ArgumentException("No population map file supplied (use -populationMapFile argument)");
        } else {
            mPopulationToSamplesMap = getPopulationToSamplesMap();
        }

        if (getWriteReport()) {
            writeReportHeader();
        }
    }

    @Override
    public List<VCFHeaderLine> getDescriptions() {
        // This annotator adds no header lines; it writes its results only to the report.
        return null;
    }

    @Override
    public Map<String, Object> annotate(VariantContext vc) {
        if (!vc.hasGenotypes()) {
            return null;
        }
        // A filtered variant is skipped entirely and writes no report rows.
        if (mFilterVariants && vc.isFiltered()) {
            return null;
        }

        // Compute allele frequency statistics for genotypes passing all filters
        for (String pop : mPopulations) {
            AlleleFrequencyStats alleleFrequencyStats = computeAlleleFrequencyStats(vc, pop);
            if (alleleFrequencyStats == null) {
                return null;
            }
            if (getWriteReport()) {
                writeReportLine(vc, pop, alleleFrequencyStats);
            }
        }
        return null;
    }

    private void writeReportHeader() {
        StringBuilder builder = new StringBuilder();
        addField(builder, "ID");
        addField(builder, "PLOIDY");
        addField(builder, "POPULATION");
        addField(builder, "AAF");
        addField(builder, "NALLELES");
        addField(builder, "NNOCALLALLELES");
        addField(builder, "NREFALLELES");
        addField(builder, "NALTALLELES");
        addField(builder, "NGENOTYPES");
        addField(builder, "NNOCALL");
        addField(builder, "NHOMREF");
        addField(builder, "NHET");
        addField(builder, "NHOMALT");
        addField(builder, "HWEPVALUE");
        getReportWriter().println(builder.toString());
    }

    private void writeReportLine(VariantContext vc, String pop, AlleleFrequencyStats stats) {
        StringBuilder builder = new StringBuilder();
        addField(builder, vc.getID());
        addField(builder, stats.getPloidy());
        addField(builder, formatString(pop));
        int[] alleleCounts = stats.getAlleleCounts();
        int[] gtCounts = stats.getGenotypeCounts();
        if (alleleCounts != null) {
            // AAF ignores no-calls, e.g. 4 no-call, 6 ref, 2 alt alleles give 2 / (6 + 2) = 0.250
            // with NALLELES = 12.
            int nCalledAlleles = alleleCounts[1] + alleleCounts[2];
            if (nCalledAlleles > 0) {
                addField(builder, String.format("%1.3f", (double) alleleCounts[2] / (double) nCalledAlleles));
            } else {
                addField(builder, "NA");
            }
            addField(builder, alleleCounts[0] + alleleCounts[1] + alleleCounts[2]);
            addField(builder, alleleCounts[0]);
            addField(builder, alleleCounts[1]);
            addField(builder, alleleCounts[2]);
        } else {
            addField(builder, "NA");
            addField(builder, "NA");
            addField(builder, "NA");
            addField(builder, "NA");
            addField(builder, "NA");
        }
        if (gtCounts != null) {
            // NGENOTYPES counts no-call genotypes too, while the Hardy-Weinberg test below uses
            // only the called ones.
            int nGenotypes = gtCounts[0] + gtCounts[1] + gtCounts[2] + gtCounts[3];
            addField(builder, nGenotypes);
            addField(builder, gtCounts[0]);
            addField(builder, gtCounts[1]);
            addField(builder, gtCounts[2]);
            addField(builder, gtCounts[3]);
            // Hardy-Weinberg p-value is only computed if at least one called genotype exists
            int nCalledGenotypes = gtCounts[1] + gtCounts[2] + gtCounts[3];
            if (nCalledGenotypes > 0) {
                double pvalue = HardyWeinbergAlgorithm.calculatePValue(gtCounts[1], gtCounts[2], gtCounts[3]);
                addField(builder, String.format("%1.4f", pvalue));
            } else {
                addField(builder, "NA");
            }
        } else {
            addField(builder, "NA");
            addField(builder, "NA");
            addField(builder, "NA");
            addField(builder, "NA");
            addField(builder, "NA");
            addField(builder, "NA");
        }
        getReportWriter().println(builder.toString());
    }

    private AlleleFrequencyStats computeAlleleFrequencyStats(VariantContext vc, String pop) {
        int ploidy = vc.getNAlleles();
        // Only do allele frequency calculations for biallelic variants
        if (ploidy != 2) {
            // ploidy here holds the variant's allele count, so only sites with one reference and
            // one alternate allele get counted; any other site yields a row whose count columns
            // are all NA.
            return new AlleleFrequencyStats(ploidy);
        }

        int alleleNoCallCount = 0;
        int alleleRefCount = 0;
        int alleleAltCount = 0;
        int gtNoCallCount = 0;
        int gtHomRefCount = 0;
        int gtHetCount = 0;
        int gtHomAltCount = 0;

        // Validates that exactly one reference allele exists
        getReferenceAllele(vc);
        // With two alleles and exactly one of them reference, this returns the single alternate
        // allele.
        Allele altAllele = getAlternateAllele(vc);
        for (Genotype gt : vc.getGenotypes()) {
            // Ignore sample if not in provided sample list
            String sample = gt.getSampleName();
            // The sample list is applied before the population filter, so a population row only
            // counts samples that are in both.
            if (mSampleSet != null && !mSampleSet.contains(sample)) {
                continue;
            }
            // Ignore sample if not in current population
            else if (pop != null && !isSampleInPopulation(sample, pop)) {
                continue;
            }
            int noCallCount = 0;
            int refCount = 0;
            int altCount = 0;

            boolean passes = true;
            if (mFilterGenotypes && gt.isFiltered()) {
                passes = false;
            } else if (mGenotypeQualityThreshold != null) {
                Double gtQuality = GenotypeUtilities.getGenotypeQuality(gt);
                if (gtQuality != null) {
                    passes = gtQuality >= mGenotypeQualityThreshold;
                }
            }

            List<Allele> gtAlleles = gt.getAlleles();
            for (Allele allele : gtAlleles) {
                if (allele.isNoCall()) {
                    // A single no-call allele on a multi-allele variant is counted as one no call per allele
                    if (ploidy > 1 && gtAlleles.size() == 1) {
                        noCallCount += ploidy;
                    } else {
                        noCallCount++;
                    }
                } else if (!passes) {
                    noCallCount++;
                } else if (allele.isReference()) {
                    refCount++;
                } else if (allele.equals(altAllele)) {
                    altCount++;
                } else {
                    // An allele that is neither the reference nor the site's alternate allele
                    // stops the run.
                    throw new RuntimeException("Unexpected allele " + allele + " for variant " + vc.getID());
                }
            }
            alleleNoCallCount += noCallCount;
            alleleRefCount += refCount;
            alleleAltCount += altCount;
            // Count genotype if call ploidy == 2
            if (gt.getPloidy() == 2) {
                // Each allele lands in exactly one bucket above, so a diploid call must give
                // exactly two counted alleles.
                if (noCallCount + refCount + altCount != 2) {
                    throw new RuntimeException("Internal allele inconsistency: " + vc.getID());
                }
                if (noCallCount > 0) {
                    gtNoCallCount++;
                } else if (refCount == 2) {
                    gtHomRefCount++;
                } else if (altCount == 2) {
                    gtHomAltCount++;
                } else if ((refCount == 1) && (altCount == 1)) {
                    gtHetCount++;
                } else {
                    throw new RuntimeException("Internal allele inconsistency: " + vc.getID());
                }
            }
        }
        // Allele counts are ordered no-call, ref, alt; genotype counts are ordered no-call,
        // hom-ref, het, hom-alt. writeReportLine indexes by this order.
        int[] alleleCounts = new int[]{alleleNoCallCount, alleleRefCount, alleleAltCount};
        int[] gtCounts = new int[]{gtNoCallCount, gtHomRefCount, gtHetCount, gtHomAltCount};

        return new AlleleFrequencyStats(ploidy, alleleCounts, gtCounts);
    }

    private boolean isSampleInPopulation(String sample, String pop) {
        Set<String> popSamples = mPopulationToSamplesMap.get(pop);
        // A population name missing from the map matches no samples, which gives a row of zero
        // counts with NA for AAF and HWEPVALUE.
        if (popSamples == null) {
            return false;
        }
        return popSamples.contains(sample);
    }

    private Allele getReferenceAllele(VariantContext vc) {
        Allele result = null;
        for (Allele allele : vc.getAlleles()) {
            if (allele.isReference()) {
                if (result != null) {
                    throw new RuntimeException("Multiple ref alleles: " + vc.getID());
                }
                result = allele;
            }
        }
        if (result == null) {
            throw new RuntimeException("No reference allele found: " + vc.getID());
        }
        return result;
    }

    private Allele getAlternateAllele(VariantContext vc) {
        Allele result = null;
        for (Allele allele : vc.getAlleles()) {
            if (!allele.isReference()) {
                if (result != null) {
                    throw new RuntimeException("Multiple alt alleles: " + vc.getID());
                }
                result = allele;
            }
        }
        if (result == null) {
            throw new RuntimeException("No alt allele found: " + vc.getID());
        }
        return result;
    }

    private String formatString(String value) {
        if (value == null) {
            value = "NA";
        }
        return value;
    }

    /**
     * Null count arrays mean the statistics were not computed for this variant, and the report
     * writes NA for those columns.
     */
    private static class AlleleFrequencyStats {

        private int mPloidy;
        private int[] mAlleleCounts;
        private int[] mGenotypeCounts;

        private AlleleFrequencyStats(int ploidy) {
            this(ploidy, null, null);
        }

        private AlleleFrequencyStats(int ploidy, int[] alleleCounts, int[] genotypeCounts) {
            mPloidy = ploidy;
            mAlleleCounts = alleleCounts;
            mGenotypeCounts = genotypeCounts;
        }

        int getPloidy() {
            return mPloidy;
        }

        int[] getAlleleCounts() {
            return mAlleleCounts;
        }

        int[] getGenotypeCounts() {
            return mGenotypeCounts;
        }
    }
}
