/*
 * Measures linkage disequilibrium between each input variant and the tag variants of a second VCF
 * that lie in a window starting at the variant. Each pair whose r2 passes the threshold is written
 * to the report. initialize sets up phased genotype decoding the same way for the input variants
 * and for the tag track. The first annotate call fixes the shared sample list and two index arrays
 * that map it onto each file's sample columns. Every call then pulls genotype arrays aligned
 * through those indexes and hands them to HaploviewLDAlgorithm. No INFO header lines or values are
 * produced; the report is the only output.
 */
package org.tornenex.sv.annotation;

import htsjdk.variant.variantcontext.VariantContext;
import htsjdk.variant.vcf.VCFHeaderLine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tornenex.sv.commandline.ArgumentException;
import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.haploview.HaploviewLDAlgorithm;
import org.tornenex.sv.util.haploview.PairwiseLinkage;

public class SNAPLDAnnotator extends SVAnnotator {

    private boolean mDebug = false;
    private HaploviewLDAlgorithm mLDAlgorithm = null;
    private GenotypedVariantFactory mVariantFactory = null;
    private GenotypedVariantTrack mTagTrack = null;

    private List<String> mSampleList = null;
    /**
     * Column positions of each shared sample in the input VCF and in the tag VCF; element i of
     * both arrays is the same sample, which keeps the LD inputs aligned.
     */
    private int[] mVariantTrackSampleIndexes = null;
    private int[] mTagTrackSampleIndexes = null;
    /**
     * The window length in bases from the variant start, and an optional minimum r2 (null keeps
     * every pair with a defined r2).
     */
    private Integer mTagWindowSize = null;
    private Double mTagR2Threshold = null;

    @Override
    public void initialize() {
        super.initialize();
        if (getArguments().getTagFile() == null) {
            throw new ArgumentException("Required argument tagFile not supplied");
        }
        mLDAlgorithm = new HaploviewLDAlgorithm();

        mVariantFactory = new GenotypedVariantFactory();
        // Phased encoding is set on both the factory and the tag track so both sides decode
        // genotypes the same way.
        mVariantFactory.setUsePhasedEncoding(true);
        mVariantFactory.setFilterGenotypes(getArguments().getFilterGenotypes());
        mVariantFactory.setGenotypeQualityThreshold(getArguments().getGenotypeQualityThreshold());

        mTagTrack = new GenotypedVariantTrack(getArguments().getReferenceFile(), getArguments().getTagFile());
        mTagTrack.setUsePhasedEncoding(true);
        mTagTrack.setFilterVariants(getArguments().getFilterVariants());
        mTagTrack.setFilterGenotypes(getArguments().getFilterGenotypes());
        mTagTrack.setGenotypeQualityThreshold(getArguments().getGenotypeQualityThreshold());

        mTagWindowSize = getArguments().getTagWindowSize();
        mTagR2Threshold = getArguments().getTagR2Threshold();

        // Duplicate tag samples are caught here; the input file is checked on its first genotyped
        // variant, because its samples are only known then.
        if (containsDuplicates(mTagTrack.getSamples())) {
            throw new ArgumentException("VCF file contains duplicate samples: " + getArguments().getTagFile());
        }
    }

    @Override
    public List<VCFHeaderLine> getDescriptions() {
        // No INFO header lines are declared, which matches annotate never returning values.
        return null;
    }

    private void writeReportHeader() {
        StringBuilder builder = new StringBuilder();
        addField(builder, "CHR");
        addField(builder, "ID1");
        addField(builder, "ID2");
        addField(builder, "POS1");
        addField(builder, "POS2");
        addField(builder, "R2");
        // This column holds the D' value from the linkage result.
        addField(builder, "DPIME");
        getReportWriter().println(builder.toString());
    }

    private void writeReportLine(GenotypedVariant variant1, GenotypedVariant variant2, PairwiseLinkage linkage) {
        String chr = variant1.getInterval().getSequenceName();
        StringBuilder builder = new StringBuilder();
        addField(builder, formatString(chr));
        addField(builder, formatString(variant1.getId()));
        addField(builder, formatString(variant2.getId()));
        addField(builder, variant1.getPos());
        addField(builder, variant2.getPos());
        addField(builder, formatDouble("%1.3f", linkage.getR2()));
        addField(builder, formatDouble("%1.3f", linkage.getDPrime()));
        getReportWriter().println(builder.toString());
    }

    @Override
    public Map<String, Object> annotate(VariantContext vc) {
        // Sites without genotypes are skipped and do not trigger sample setup.
        if (!vc.hasGenotypes()) {
            return null;
        }

        boolean writeReport = getWriteReport();

        // Sample setup runs once, using the samples of the first genotyped variant.
        if (mSampleList == null) {
            String[] variantTrackSamples = mVariantFactory.getSamples(vc);
            String[] tagTrackSamples = mTagTrack.getSamples();
            if (containsDuplicates(variantTrackSamples)) {
                throw new ArgumentException("VCF file contains duplicate samples");
            }
            initSampleList(variantTrackSamples, tagTrackSamples);
            if (writeReport) {
                writeReportHeader();
            }
        }

        String chr = vc.getContig();
        int pos = vc.getStart();
        int seqLength = getReferenceFile().getSequenceLengthInt(chr);
        // A length of zero or less is treated as a contig missing from the reference.
        if (seqLength <= 0) {
            throw new ArgumentException("Sequence not in reference file: " + chr);
        }
        // The window covers mTagWindowSize bases from the variant start, clipped to the contig
        // end. Example: start 1000 with window 500 gives 1000-1499; if the contig is 1200 long, it
        // gives 1000-1200.
        int windowEnd = StrictMath.min(pos + mTagWindowSize - 1, seqLength);

        GenotypedVariant variant1 = mVariantFactory.createVariant(vc, null);
        // The shared samples are picked by their positions in this file's sample order.
        byte[] genotypes1 = getVariantGenotypes(variant1, mVariantTrackSampleIndexes);

        GenomeInterval window = new GenomeInterval(chr, pos, windowEnd);
        List<GenotypedVariant> tagVariantList = mTagTrack.getAnnotations(window);
        for (GenotypedVariant variant2 : tagVariantList) {
            byte[] genotypes2 = getVariantGenotypes(variant2, mTagTrackSampleIndexes);
            PairwiseLinkage linkage = mLDAlgorithm.calculateLD(genotypes1, genotypes2);
            double r2 = linkage.getR2();
            // Pairs with an undefined r2 are always dropped; the threshold applies only when it is
            // given.
            if (Double.isNaN(r2) || (mTagR2Threshold != null && r2 < mTagR2Threshold)) {
                continue;
            }
            if (writeReport) {
                writeReportLine(variant1, variant2, linkage);
            }
        }
        // No INFO values are returned; the results go only to the report.
        return null;
    }

    /**
     * Copies the chosen columns into a new array in shared-sample order, accepting only GT-model
     * variants. Example: shared list [B, A] over file order [A, B, C] gives indexes [1, 0], so the
     * result is {gt(B), gt(A)}.
     */
    private byte[] getVariantGenotypes(GenotypedVariant variant, int[] sampleIndexes) {
        if (variant.getGenotypeModel() != VariantGenotypeModel.GT) {
            throw new RuntimeException("Error: expected genotype model GT for variant: " + variant.getId());
        }
        int length = sampleIndexes.length;
        byte[] variantGenotypes = variant.getGenotypes();
        byte[] genotypes = new byte[length];
        for (int i = 0; i < length; i++) {
            genotypes[i] = variantGenotypes[sampleIndexes[i]];
        }
        return genotypes;
    }

    private void initSampleList(String[] variantTrackSamples, String[] tagTrackSamples) {
        Map<String,Integer> sampleMap1 = makeSampleMap(variantTrackSamples);
        Map<String,Integer> sampleMap2 = makeSampleMap(tagTrackSamples);
        Set<String> popSampleSet = null;
        // An explicit sample list takes precedence over a population list; with neither, all
        // samples common to both files are used.
        if (getArguments().getSampleList() != null) {
            popSampleSet = new HashSet<String>(getArguments().getSampleList());
        } else if (getArguments().getPopulationList() != null) {
            // Population names can only be resolved through the population-to-samples map.
            if (getArguments().getPopulationToSamplesMap() == null) {
                throw new ArgumentException("No population map file supplied (use -populationMapFile argument)");
            }
            popSampleSet = getSamplesForPopulations(getArguments().getPopulationList(), getArguments().getPopulationToSamplesMap());
        }

        List<String> sampleList = new ArrayList<String>();
        // The order follows HashMap key iteration, not file order. That is fine because both index
        // arrays are built from this one list.
        for (String sample : sampleMap1.keySet()) {
            if (sampleMap2.get(sample) == null) {
                continue;
            }
            if (popSampleSet != null && !popSampleSet.contains(sample)) {
                continue;
            }
            sampleList.add(sample);
        }
        // Having no common samples after population filtering stops the run.
        if (sampleList.isEmpty()) {
            throw new ArgumentException("No overlapping samples found to compare");
        }
        mSampleList = sampleList;
        mVariantTrackSampleIndexes = computeSampleIndexes(sampleList, sampleMap1);
        mTagTrackSampleIndexes = computeSampleIndexes(sampleList, sampleMap2);
    }

    /**
     * Maps each sample name to its column index; a repeated name throws rather than keeping only
     * the later index.
     */
    private Map<String,Integer> makeSampleMap(String[] sampleVector) {
        int length = sampleVector.length;
        Map<String,Integer> sampleMap = new HashMap<String,Integer>();
        for (int index = 0; index < length; index++) {
            String sample = sampleVector[index];
            if (sampleMap.get(sample) != null) {
                throw new RuntimeException("Error: duplicate sample detected: " + sample);
            }
            sampleMap.put(sample, index);
        }
        return sampleMap;
    }

    /**
     * Every name in sampleList is in both maps by construction in initSampleList, so these lookups
     * never return null there.
     */
    private int[] computeSampleIndexes(List<String> sampleList, Map<String,Integer> sampleIndexMap) {
        int index = 0;
        int[] sampleIndexes = new int[sampleList.size()];
        for (String sample : sampleList) {
            sampleIndexes[index++] = sampleIndexMap.get(sample);
        }
        return sampleIndexes;
    }

    /**
     * Takes the union of the samples of every listed population; populations missing from the map
     * add nothing.
     */
    private Set<String> getSamplesForPopulations(List<String> popList, Map<String, Set<String>> popToSamplesMap) {
        Set<String> sampleSet = new HashSet<String>();
        for (String population : popList) {
            Set<String> popSamples = popToSamplesMap.get(population);
            if (popSamples != null) {
                sampleSet.addAll(popSamples);
            }
        }
        return sampleSet;
    }

    /**
     * True when any name repeats, because the set then holds fewer entries than the array.
     */
    private boolean containsDuplicates(String[] array) {
        Set<String> set = new HashSet<String>(Arrays.asList(array));
        return set.size() < array.length;
    }
}
