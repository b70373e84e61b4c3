/*
 * Genotypes each site by running the depth module and then the split-read module on it, summing
 * per sample the copy-number log likelihoods they return, both with and without prior. A
 * copy-number genotype is called from the normalized sums. Site attributes from both modules go
 * onto the output site, and each sample keeps its filters from the input VCF. The constructor sets
 * up and initializes both modules; genotypeVariant may then be called per site, and close releases
 * the modules at the end.
 */
package org.tornenex.sv.genotyping;

import htsjdk.variant.variantcontext.Genotype;
import htsjdk.variant.variantcontext.VariantContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.tornenex.sv.common.VCFFormatter;
import org.tornenex.sv.util.CNP;
import org.tornenex.sv.util.ParameterBundle;

/**
 * Genotypes sites with the read-depth and split-read modules: each sample's copy number log likelihoods
 * from the modules are added and normalized, and its most likely copy number is called.
 */
public class GenotypingAlgorithm {

    private final List<String> mSampleList;
    private final List<GenotypingModule> mModules;

    /**
     * Creates and initializes the modules; their run files are runDirectory/runFilePrefix + suffix.
     */
    public GenotypingAlgorithm(Logger logger, boolean debug, ParameterBundle parameters, GenotypingContext context,
                               File runDirectory, String runFilePrefix, List<String> sampleList) {
        mSampleList = sampleList;
        // The list order fixes the order in which results are gathered and attributes merged. With
        // putAll, a site attribute key set by both modules ends with the split-read module's
        // value.
        mModules = Arrays.asList(new GenotypingDepthModule(), new GenotypingSplitReadModule());
        for (GenotypingModule module : mModules) {
            module.setLogger(logger);
            module.setDebug(debug);
            module.setParameters(parameters);
            module.setGenotypingContext(context);
            module.setRunDirectory(runDirectory);
            module.setRunFilePrefix(runFilePrefix);
            module.setSampleList(sampleList);
            // init runs only after every setter, so each module is fully configured when it sets
            // up.
            module.init();
        }
    }

    /**
     * @return the site with the modules' site attributes and the samples' genotypes (with the modules'
     * sample attributes and the input genotype filters)
     */
    public VariantContext genotypeVariant(VariantContext vc, VCFFormatter formatter) {
        CNP cnp = GenotypingUtilities.convertVariantContextToCnp(vc);
        List<GenotypingTestResult> results = new ArrayList<GenotypingTestResult>();
        Map<String,Object> siteAttributes = new LinkedHashMap<String,Object>();
        for (GenotypingModule module : mModules) {
            GenotypingTestResult result = module.genotypeCnp(cnp);
            results.add(result);
            if (result.getAttributeMap() != null) {
                siteAttributes.putAll(result.getAttributeMap());
            }
        }
        List<CNGenotype> genotypes = new ArrayList<CNGenotype>();
        for (String sample : mSampleList) {
            // Both start as null and are folded through combineCNLikelihoods with each module's
            // values in turn.
            double[] logLikelihoods = null;
            double[] logLikelihoodsNoPrior = null;
            for (GenotypingTestResult result : results) {
                double[] noPrior = result.getLogLikelihoodsNoPrior(sample);
                logLikelihoods = GenotypingUtilities.combineCNLikelihoods(logLikelihoods, result.getLogLikelihoods(sample));
                // A module without separate no-prior likelihoods contributes its with-prior
                // values, so both sums take a term from every module.
                logLikelihoodsNoPrior = GenotypingUtilities.combineCNLikelihoods(logLikelihoodsNoPrior,
                    (noPrior != null) ? noPrior : result.getLogLikelihoods(sample));
            }
            normalize(logLikelihoods);
            normalize(logLikelihoodsNoPrior);
            CNGenotype genotype = GenotypingUtilities.convertToCNGenotype(sample, logLikelihoods, logLikelihoodsNoPrior, getInputFilters(vc, sample));
            for (GenotypingTestResult result : results) {
                // Each module that has attributes for the sample passes them to setAttributes, in
                // module order.
                if (result.getSampleAttributes(sample) != null) {
                    genotype.setAttributes(result.getSampleAttributes(sample));
                }
            }
            genotypes.add(genotype);
        }
        return formatter.createVariantContext(cnp, siteAttributes, genotypes);
    }

    public void close() {
        for (GenotypingModule module : mModules) {
            module.close();
        }
    }

    private static void normalize(double[] logLikelihoods) {
        // Null arrays are skipped rather than passed to normalizeLogs.
        if (logLikelihoods != null) {
            GenotypingUtilities.normalizeLogs(logLikelihoods);
        }
    }

    /** The sample's genotype filters in the input VCF (other than PASS), or null. */
    private static List<String> getInputFilters(VariantContext vc, String sample) {
        Genotype gt = vc.getGenotype(sample);
        if (gt == null || !gt.isFiltered()) {
            return null;
        }
        // The FT string is split on ";" and PASS is dropped, so "LowQual;PASS" yields [LowQual].
        return Arrays.stream(gt.getFilters().split(";")).filter(f -> !f.equals("PASS")).collect(Collectors.toList());
    }
}
