package org.tornenex.sv.annotation;

import htsjdk.variant.variantcontext.VariantContext;
import htsjdk.variant.vcf.VCFHeaderLine;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tornenex.sv.commandline.ArgumentException;
import org.tornenex.sv.metadata.ploidy.PloidyMap;
import org.tornenex.sv.util.GenomeInterval;

/**
 * Computes FST (fixation index) for each pair of the populations specified by the population argument.
 * No annotations are added to the INFO field; results are written to the report.
 */
public class FstAnnotator extends SVAnnotator {
    private String[] mSamples = null;
    private List<String> mPopulationList = null;
    private Map<String, Set<String>> mPopulationToSamplesMap = null;
    private GenotypedVariantFactory mVariantFactory = null;
    private PloidyMap mPloidyMap = null;

    /**
     * Validates the population arguments and sets up the genotype factory. At least two populations are required.
     * For each pairwise combination of the populations, FST is computed as
     * <p/>
     * FST = MAX( 0, N/D ), where
     * <p/>
     * N = (p1 - p2)^2 - h1/n1 - h2/n2, and
     * <p/>
     * D = N + h1 + h2, with hi = pi(1-pi) * ni / (ni - 1), where
     * <p/>
     * p1 and p2 are the observed alt allele frequencies of the variant for population1 and population2 samples,
     * respectively, and n1 and n2 are the number of chromosomes counted in each population. FST is not allowed to
     * go below zero (a negative value is truncated to zero).
     * <p/>
     * Genotypes are filtered according to the genotype filtering and genotype quality threshold arguments.
     * If n1 &lt;= 1 or n2 &lt;= 1 then FST is reported as NaN.
     * <p/>
     * This annotator will only process autosomal intervals (based on the -md argument).
     * <p/>
     * A detailed report of the computation steps for each variant (N,D,FST) will be generated if a report is
     * requested.
     * No annotations are added to the INFO field by this annotator.<br/>
     */
    @Override
    public void initialize() {
        super.initialize();
        if ( getArguments().getPopulationToSamplesMap() == null )
            throw new ArgumentException("Required argument populationMapFile not supplied");
        if ( getArguments().getPopulationList() == null )
            throw new ArgumentException("Required argument population not supplied");
        if ( getArguments().getPopulationList().size() < 2 )
            throw new ArgumentException("Minimum of two populations to compare are required");

        if ( getArguments().getMetaData() == null ) {
            warn("No -md argument supplied, assuming ploidy 2 for all intervals.");
        } else {
            mPloidyMap = getArguments().getMetaData().getPloidyMap();
            if ( mPloidyMap == null )
                warn("No ploidyMapFile argument supplied: assuming ploidy 2 for all intervals.");
        }
        mPopulationList = getArguments().getPopulationList();
        mPopulationToSamplesMap = getArguments().getPopulationToSamplesMap();
        mVariantFactory = new GenotypedVariantFactory();
        mVariantFactory.setPreferredGenotypeModel(VariantGenotypeModel.GT);
        mVariantFactory.setFilterGenotypes(getArguments().getFilterGenotypes());
        mVariantFactory.setGenotypeQualityThreshold(getArguments().getGenotypeQualityThreshold());

        if ( getWriteReport() )
            writeReportHeader(mPopulationList);
    }

    /**
     * No INFO descriptions are added by this annotator.
     */
    @Override
    public List<VCFHeaderLine> getDescriptions() {
        return null;
    }

    private void writeReportHeader(List<String> populationList) {
        StringBuilder builder = new StringBuilder();

        addField(builder, "VARIANT");
        int populationCount = populationList.size();

        for (int i=0;i<populationCount;++i)
            addField(builder, "SAMPLES" + (i + 1));

        for (int i=0;i<populationCount;++i)
            addField(builder, "AAF" + (i + 1));

        for (int i=0;i<populationCount;++i)
            for (int j=i + 1;j<populationCount;++j) {
                addField(builder, "N_" + populationList.get(i) + "_" + populationList.get(j));
                addField(builder, "D_" + populationList.get(i) + "_" + populationList.get(j));
                addField(builder, "FST_" + populationList.get(i) + "_" + populationList.get(j));
            }
        getReportWriter().println(builder.toString());
    }

    private void writeReportLine(VariantContext vc, List<String> populationList, FstInfo[] fstVector) {
        StringBuilder builder = new StringBuilder();

        addField(builder, vc.getID());
        int populationCount = populationList.size();

        for (int i=0;i<populationCount;++i) {
            addField(builder, getSampleCount(populationList.get(i), fstVector));
        }

        for (int i=0;i<populationCount;++i) {
            addField(builder, formatDouble("%1.4f", getAltAlleleFrequency(populationList.get(i), fstVector)));
        }

        for (int i=0;i<fstVector.length;++i) {
            addField(builder, formatDouble("%f", fstVector[i].getN()));
            addField(builder, formatDouble("%f", fstVector[i].getD()));
            addField(builder, formatDouble("%1.4f", fstVector[i].getFst()));
        }
        getReportWriter().println(builder.toString());
    }

    private int getSampleCount(String pop, FstInfo[] fstVector) {
        int sampleCount = -1;
        for (int i=0;i<fstVector.length;++i) {
            int chrCount = -1;
            if (fstVector[i].getPopulation1().equals(pop))
                chrCount = fstVector[i].getChromosomes1();
            else if (fstVector[i].getPopulation2().equals(pop))
                chrCount = fstVector[i].getChromosomes2();
            if (chrCount >= 0) {
                if (chrCount % 2 != 0)
                    throw new RuntimeException("Unexpected chromosome count " + chrCount + " for population " + pop);

                if (sampleCount < 0)
                    sampleCount = chrCount / 2;
                else if (sampleCount != chrCount / 2)
                    throw new RuntimeException("Mismatched sample counts for population " + pop);
            }
        }
        return sampleCount;
    }

    private Double getAltAlleleFrequency(String pop, FstInfo[] fstVector) {
        Double alleleFrequency = null;
        for (int i=0;i<fstVector.length;++i) {
            Double freq = null;
            if (fstVector[i].getPopulation1().equals(pop))
                freq = fstVector[i].getFrequency1();
            else if (fstVector[i].getPopulation2().equals(pop))
                freq = fstVector[i].getFrequency2();
            if (freq != null) {
                if (alleleFrequency == null)
                    alleleFrequency = freq;
                else if (!freq.equals(alleleFrequency))
                    throw new RuntimeException("Mismatched allele frequencies for population " + pop);
            }
        }
        return alleleFrequency;
    }

    /**
     * Computes FST for each pair of the specified populations. No INFO annotations are added.
     */
    @Override
    public Map<String,Object> annotate(VariantContext vc) {
        if ( ! vc.hasGenotypes() )
            return null;

        if ( mSamples == null ) { // first call: collect the sample names
            mSamples = mVariantFactory.getSamples(vc);
            if (containsDuplicates(mSamples))
                throw new ArgumentException("VCF file contains duplicate samples");
            if (getSampleList() != null) {
                LinkedHashSet<String> sampleSet = new LinkedHashSet<String>(getSampleList());
                sampleSet.retainAll(new HashSet<String>(Arrays.asList(mSamples)));
                mSamples = sampleSet.toArray(new String[sampleSet.size()]);
            }
        }
        GenotypedVariant variant = mVariantFactory.createVariant(vc, mSamples);
        GenomeInterval interval = variant.getInterval();
        if ( ! isAutosome(interval) )
            return null;

        int populationCount = mPopulationList.size();
        int pairCount = populationCount * (populationCount - 1) / 2;
        FstInfo[] fstVector = new FstInfo[pairCount];

        int fstIndex = 0;
        for (int i=0;i<populationCount;++i)
            for (int j=i + 1;j<populationCount;++j) {
                FstInfo fstInfo = computeFstInfo(variant, mPopulationList.get(i), mPopulationList.get(j));
                fstVector[fstIndex++] = fstInfo;
            }

        if ( getWriteReport() )
            writeReportLine(vc, mPopulationList, fstVector);

        return null;
    }

    private FstInfo computeFstInfo(GenotypedVariant variant, String pop1, String pop2) {
        String[] samples = variant.getSamples();
        byte[] gts = variant.getGenotypes();
        int n = gts.length;

        Set<String> pop1Samples = getPopulationSamples(pop1);
        Set<String> pop2Samples = getPopulationSamples(pop2);
        int a1 = 0, n1 = 0, a2 = 0, n2 = 0;
        for (int i=0;i<n;++i) {
            String sample = samples[i];
            byte gt = gts[i];
            if ( gt < 0 )    // missing or filtered genotype
                continue;
            if ( gt > 2 )
                throw new ArgumentException("Marker is not bi-allelic: " + variant.getId());
            if (pop1Samples.contains(sample)) {
                a1 += gt;
                n1 += 2;
            } else if (pop2Samples.contains(sample)) {
                a2 += gt;
                n2 += 2;
            }
        }
        FstInfo fstInfo = new FstInfo(variant.getId(), pop1, pop2);
        computeFst(a1, n1, a2, n2, fstInfo);
        return fstInfo;
    }


    /**
     * Computes FST for two sample populations from the allele counts for each population. The number of chromosomes
     * counted for each population is n, and a is the number of alt alleles seen in the sample.
     * The data is single-variant marker data from a diploid population.
     * <p/>
     * If n1 &lt;= 1 or n2 &lt;= 1, NaN is returned.
     * @param a1 number of alt alleles in population 1
     * @param n1 number of chromosomes in population 1
     * @param a2 number of alt alleles in population 2
     * @param n2 number of chromosomes in population 2
     * @return FST value
     */
    private double computeFst(int a1, int n1, int a2, int n2, FstInfo fstInfo) {
        if ( n1 <= 1 || n2 <= 1 ) {
            if ( fstInfo != null )
                fstInfo.setFstValues(n1, n2, a1, a2, Double.NaN, Double.NaN, Double.NaN);
            return Double.NaN;
        }
        double dn1 = n1, dn2 = n2;
        double h1hat = a1 * (n1 - a1) / (dn1 * (n1 - 1));
        double h2hat = a2 * (n2 - a2) / (dn2 * (n2 - 1));
        double tmp = a1/dn1 - a2/dn2;
        double Nhat = tmp*tmp - h1hat/dn1 - h2hat/dn2;
        double Dhat = Nhat + h1hat + h2hat;
        double Fst = StrictMath.max(0, Nhat / Dhat);     // don't allow FST to go below 0

        if ( fstInfo != null )
            fstInfo.setFstValues(n1, n2, a1, a2, Nhat, Dhat, Fst);
        return Fst;
    }

    private Set<String> getPopulationSamples(String population) {
        Set<String> sampleSet = mPopulationToSamplesMap.get(population);
        if ( sampleSet == null )
            sampleSet = Collections.emptySet();
        return sampleSet;
    }

    private boolean containsDuplicates(String[] array) {
        Set<String> set = new HashSet<String>(Arrays.asList(array));
        return set.size() < array.length;
    }


    private boolean isAutosome(GenomeInterval interval) {
        if ( mPloidyMap == null )
            return true;    // if no ploidy map is available, return true
        return mPloidyMap.getPloidy(interval, null) == 2.0;
    }

    /**
     * Stores information about the FST statistic computation for a pair of populations to support a report of the
     * calculation steps.
     */
    private static class FstInfo {
        private String mVariantId;
        private String mPopulation1;
        private String mPopulation2;
        private int mChromosomes1;
        private int mChromosomes2;
        private int mAlleles1;
        private int mAlleles2;
        private double mN;
        private double mD;
        private double mFst;

        FstInfo(String variantId, String pop1, String pop2) {
            mVariantId = variantId;
            mPopulation1 = pop1;
            mPopulation2 = pop2;
            mChromosomes1 = 0;
            mChromosomes2 = 0;
            mAlleles1 = 0;
            mAlleles2 = 0;
            mN = Double.NaN;
            mD = Double.NaN;
            mFst = Double.NaN;
        }

        void setFstValues(int n1, int n2, int a1, int a2, double N, double D, double fst) {
            mChromosomes1 = n1;
            mChromosomes2 = n2;
            mAlleles1 = a1;
            mAlleles2 = a2;
            mN = N;
            mD = D;
            mFst = fst;
        }

        String getVariantId() {
            return mVariantId;
        }

        String getPopulation1() {
            return mPopulation1;
        }

        String getPopulation2() {
            return mPopulation2;
        }

        int getChromosomes1() {
            return mChromosomes1;
        }

        int getChromosomes2() {
            return mChromosomes2;
        }

        int getAlleles1() {
            return mAlleles1;
        }

        int getAlleles2() {
            return mAlleles2;
        }

        double getFrequency1() {
            return mChromosomes1 == 0 ? Double.NaN : (double)mAlleles1 / (double)mChromosomes1;
        }

        double getFrequency2() {
            return mChromosomes2 == 0 ? Double.NaN : (double)mAlleles2 / (double)mChromosomes2;
        }

        double getN() {
            return mN;
        }

        double getD() {
            return mD;
        }

        double getFst() {
            return mFst;
        }
    }
}
