package org.tornenex.sv.genotyping;

import htsjdk.variant.variantcontext.Allele;
import htsjdk.variant.variantcontext.Genotype;
import htsjdk.variant.variantcontext.VariantContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.tornenex.sv.main.SVCommandLine;
import org.tornenex.sv.metadata.gender.Gender;
import org.tornenex.sv.metadata.gender.GenderMap;
import org.tornenex.sv.metadata.ploidy.PloidyMap;
import org.tornenex.sv.util.CNP;
import org.tornenex.sv.util.CollectionUtilities;
import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.vc.GenotypeUtilities;
import org.tornenex.sv.util.vc.VariantContextUtilities;

public abstract class GenotypingUtilities
{
    public static final int MAX_GENOTYPE_QUALITY = 99;
    public static final double MIN_LOG_LIKELIHOOD = -1000.0;
    public static final double CONFIDENCE_LQ_THRESHOLD = 1.3;
    private static final double LN10 = StrictMath.log(10.0);
    /**
     * About 308.25, the largest finite base-10 confidence; used when a vector has only one
     * candidate state.
     */
    private static final double MAX_CONFIDENCE = StrictMath.log10(Double.MAX_VALUE);
    private static final int DEFAULT_PLOIDY = 2;

    private GenotypingUtilities() {
    }

    /**
     * Builds a CNP from a VCF record, widening each breakpoint by CIPOS/CIEND, and keeps the
     * record under attribute "VC".
     */
    public static CNP convertVariantContextToCnp(final VariantContext vc)
    {
        // Check for presence of END tag and warn if not found but there are symbolic ALT alleles
        if (vc.getAttribute("END") == null) {
            boolean hasSymbolicAltAllele = false;
            for (final Allele allele : vc.getAlleles()) {
                if (!allele.isReference() && allele.isSymbolic()) {
                    hasSymbolicAltAllele = true;
                }
            }
            // A missing END only produces a warning, and conversion goes ahead with whatever
            // interval end VariantContextUtilities derives.
            if (hasSymbolicAltAllele) {
                reportWarning("Variant context " + VariantContextUtilities.getSiteText(vc) + " has symbolic alleles but no END tag");
            }
        }

        // Create CNP from VariantContext and apply confidence intervals to reconstruct breakpoints.
        final String cnpId = vc.getID();
        final String chr = vc.getContig();
        final int pos = VariantContextUtilities.getIntervalStart(vc);
        final int end = VariantContextUtilities.getIntervalEnd(vc);

        // With no CIPOS/CIEND the breakpoint ranges are empty (end one below start).
        // leftEnd+1..rightStart-1 then equals pos..end. Example: pos 1000, end 2000, CIPOS -10,20
        // and CIEND -10,20 give left 990..1019 and right 1991..2020.
        int leftStart = pos;
        int leftEnd = pos - 1;
        int rightStart = end + 1;
        int rightEnd = end;
        final int[] cipos = VariantContextUtilities.parseConfidenceInterval(vc.getAttribute("CIPOS"));
        final int[] ciend = VariantContextUtilities.parseConfidenceInterval(vc.getAttribute("CIEND"));
        if (cipos != null) {
            leftStart += cipos[0];
            leftEnd += cipos[1];
        }
        if (ciend != null) {
            rightStart += ciend[0];
            rightEnd += ciend[1];
        }
        final CNP cnp = new CNP(cnpId, chr, leftStart, leftEnd, rightStart, rightEnd);

        // Set CNP type from the SVTYPE attribute
        cnp.setCnpType((String) vc.getAttribute("SVTYPE"));
        // Attach the VariantContext to the CNP
        cnp.setAttribute("VC", vc);

        return cnp;
    }

    /**
     * Turns a CNGenotype into an htsjdk Genotype. CNV-type sites get CN/CNQ/CNP/CNL and a missing
     * GT. Other sites get a GT with GP/GL and, when confidence is known, a GQ-style error value.
     */
    public static Genotype convertGenotype(final CNP cnp,
                                           final CNGenotype genotype,
                                           final List<Allele> vcfAlleles)
    {
        String gtSample = genotype.getSample();
        boolean isInsertion = isInsertion(cnp);
        boolean isCNV = isCNV(cnp);

        // Copy number
        List<Allele> gtAlleles = new ArrayList<Allele>(2);
        int cn = genotype.getGenotype();
        // VCF GT is written only for non-CNV sites with a call. Reference alleles equal the copy
        // number (vcfAlleles index 0 is REF, index 1 ALT), so 2 copies gives 0/0 and 1 copy gives
        // 0/1 at ploidy 2.
        if (!isCNV && cn >= 0) {
            // Add one reference allele per copy and alternate alleles for the remaining ploidy
            final int ploidy = DEFAULT_PLOIDY;
            if (isInsertion)
            {
                // Reverse insertion copy number for VCF output
                cn = (ploidy - cn);
            }
            for (int i = 0; i < cn; i++) {
                gtAlleles.add(vcfAlleles.get(0));
            }
            for (int i = 0; i < (ploidy - cn); i++) {
                gtAlleles.add(vcfAlleles.get(1));
            }
        } else {
            // Use a single missing allele for CNVs (or missing genotypes)
            gtAlleles.add(Allele.create("."));
        }
        // Stays NaN for CNV sites and whenever posteriors or confidence are missing.
        double gtError = Double.NaN;
        double confidence = genotype.getConfidence();

        // Remains null when confidence is NaN, so LQ can only come from a known confidence.
        List<String> gtFilters = null;
        Map<String, Object> gtAttributes = new LinkedHashMap<String, Object>();

        double[] logLikelihoods = genotype.getLogPosteriors();
        double[] logLikelihoodsNoPrior = genotype.getLogLikelihoods();

        if (isCNV) {
            gtAttributes.put("CN", cn < 0 ? "." : Integer.toString(cn));
            if (!Double.isNaN(confidence)) {
                gtFilters = new ArrayList<String>();
                // Confidence is capped at 9.9, so CNQ is at most 99.0, matching
                // MAX_GENOTYPE_QUALITY. Below 1.3 the call gets the LQ filter. Example: confidence
                // 1.0 gives CNQ "10.0" and LQ.
                double cnError = StrictMath.min(confidence, 9.9);
                gtAttributes.put("CNQ", String.format("%1.1f", 10.0 * cnError));
                if (cnError < CONFIDENCE_LQ_THRESHOLD) {
                    gtFilters.add("LQ");
                }
            }
            // Also add entire copy number probability vector
            if (logLikelihoods != null) {
                int length = logLikelihoods.length;
                // Ignore trailing 0s
                while (length > 1 && logLikelihoods[length-1] == Double.NEGATIVE_INFINITY && (logLikelihoodsNoPrior == null || logLikelihoodsNoPrior[length-1] == Double.NEGATIVE_INFINITY))
                {
                    length--;
                }
                // Ignore completely unspecified likelihood vectors
                if (length > 0) {
                    double[] cnl = new double[length];
                    double[] cnl0 = logLikelihoodsNoPrior == null ? null : new double[length];
                    for (int i = 0; i < length; i++) {
                        // Don't carry absolute negative infinity forward
                        cnl[i] = StrictMath.max(logLikelihoods[i], MIN_LOG_LIKELIHOOD);
                        if (cnl0 != null) {
                            cnl0[i] = StrictMath.max(logLikelihoodsNoPrior[i], MIN_LOG_LIKELIHOOD);
                        }
                    }
                    gtAttributes.put("CNP", formatVCFLikelihoods(cnl));
                    if (cnl0 != null) {
                        gtAttributes.put("CNL", formatVCFLikelihoods(cnl0));
                    }
                }
            }
        } else {
            if (logLikelihoods != null) {
                if (!Double.isNaN(confidence)) {
                    gtFilters = new ArrayList<String>();
                    gtError = StrictMath.min(confidence, 9.9);
                    if (gtError < CONFIDENCE_LQ_THRESHOLD) {
                        gtFilters.add("LQ");
                    }
                }
                // Any vector reversed here must be non-null, including the no-prior one.
                if (isInsertion) {
                    // Reverse likelihood order for insertions
                    logLikelihoods = reverseArray(logLikelihoods);
                    logLikelihoodsNoPrior = reverseArray(logLikelihoodsNoPrior);
                }
                // convertToVCFLikelihoods reverses the three entries so that copy number 2 (0/0)
                // comes first, as VCF genotype order requires. A missing no-prior vector is
                // written as ".".
                gtAttributes.put("GP", formatVCFLikelihoods(convertToVCFLikelihoods(logLikelihoods)));
                gtAttributes.put("GL", formatVCFLikelihoods(convertToVCFLikelihoods(logLikelihoodsNoPrior)));
            }
        }

        // Add remaining unhandled genotype attributes, skipping those prefixed with '#'
        final Map<String, Object> attrMap = genotype.getAttributes();
        if (attrMap != null)
        {
            for (Map.Entry<String,Object> entry : attrMap.entrySet())
            {
                final String key = entry.getKey();
                final Object value = entry.getValue();
                // Keys already set above win over the genotype's own attributes, and '#'-prefixed
                // keys are never written out.
                if (!key.startsWith("#") && gtAttributes.get(key) == null) {
                    gtAttributes.put(key, value);
                }
            }
        }

        // Filters computed here come first, followed by any further filters already on the
        // genotype.
        gtFilters = combineFilterLists(gtFilters, genotype.getFilters());

        // Add sample genotype call
        return GenotypeUtilities.createGenotype(gtSample, gtAlleles, gtError, gtFilters, gtAttributes, false);
    }

    /**
     * Return the CNGenotype based on the specified log posterior likelihood vector, also including the
     * unweighted log likelihoods.  The index of the resulting CNGenotype will be the copy number with
     * the maximum likelihood.
     *
     * @param sample  The sample identifier for this calls vector
     * @param logLikelihoods  The complete posterior log likelihood vector of the copy number for this sample
     * @param logLikelihoodsNoPrior  The complete log likelihood vector (without prior) of the copy number for this sample
     * @return  A CNGenotype for the specified sample and likelihood vector with confidence metric and genotype call
     */
    public static CNGenotype convertToCNGenotype(final String sample, final double[] logLikelihoods, final double[] logLikelihoodsNoPrior)
    {
        return convertToCNGenotype(sample, logLikelihoods, logLikelihoodsNoPrior, null);
    }

    /**
     * Return the CNGenotype based on the specified log posterior likelihood vector, also including the
     * unweighted log likelihoods.  The index of the resulting CNGenotype will be the copy number with
     * the maximum likelihood.
     *
     * @param sample  The sample identifier for this calls vector
     * @param logLikelihoods  The complete posterior log likelihood vector of the copy number for this sample
     * @param logLikelihoodsNoPrior  The complete log likelihood vector (without prior) of the copy number for this sample
     * @param filters A set of filters to associate with the CNGenotype (may be null)
     * @return  A CNGenotype for the specified sample and likelihood vector with confidence metric and genotype call
     */
    public static CNGenotype convertToCNGenotype(final String sample, final double[] logLikelihoods, final double[] logLikelihoodsNoPrior, final List<String> filters)
    {
        // On a tie for the best state the genotype is -1.
        final CNConfidence cnConfidence = computeCNConfidence(logLikelihoods);
        return new CNGenotype(sample, cnConfidence.getGenotype(), cnConfidence.getConfidence(), logLikelihoods, logLikelihoodsNoPrior, filters);
    }

    /**
     * Compute the copy number genotype confidence based on the specified log posterior likelihood vector.  If the
     * array is null, the confidence metric is 0.
     *
     * @param logLikelihoods      The log likelihoods vector (posterior)
     * @return  The confidence metric for the set of log likelihoods (abs. difference between the most probable
     *          copy number state and the next most probably state).
     */
    public static double computeGenotypeConfidence(final double[] logLikelihoods)
    {
        return computeCNConfidence(logLikelihoods).getConfidence();
    }

    /**
     * Compute the maximum likelihood copy number genotype based on the specified log posterior likelihood vector.
     * If the likelihood vectors are not defined or the most likely genotype is not unique, -1 is returned.
     *
     * @param logLikelihoods      The log likelihoods vector (posterior)
     * @return  The index in the specified vector for the most likely copy number state
     */
    public static int computeGenotypeIndex(final double[] logLikelihoods)
    {
        return computeCNConfidence(logLikelihoods).getGenotype();
    }

    /**
     * This method calculates the most likely genotype and the confidence of that call over the whole
     * log likelihoods vector.  The magnitude of the confidence is the numeric difference in log likelihoods
     * between the most likely and 2nd most likely genotype calls.
     *
     * @param logLikelihoods The copy number log likelihoods vector for which the confidence score should be computed.
     *                       If this argument is {@code null}, the method returns an {@link CNConfidence#NOCALL}.
     * @return An {@link CNConfidence} object containing the genotype call and its associated confidence score.
     */
    private static CNConfidence computeCNConfidence(final double[] logLikelihoods)
    {
        return computeCNConfidence(logLikelihoods, -1);
    }

    /**
     * This method calculates the most likely genotype and the confidence of that call.  The magnitude of the
     * confidence is the numeric difference in log likelihoods between the most likely and 2nd most likely genotype
     * calls.  Only copy number states up to the given maximum are candidates for the call; if a higher state is
     * at least as likely as the best candidate, the confidence is 0.
     *
     * @param logLikelihoods The copy number log likelihoods vector for which the confidence score should be computed.
     *                       If this argument is {@code null}, the method returns an {@link CNConfidence#NOCALL}.
     * @param maxGenotype    The maximum index (inclusive) considered for the genotype call; a negative value
     *                       means the whole vector
     * @return An {@link CNConfidence} object containing the genotype call and its associated confidence score.
     */
    private static CNConfidence computeCNConfidence(final double[] logLikelihoods, final int maxGenotype)
    {
        if (logLikelihoods == null) {
            return CNConfidence.NOCALL;
        }

        int genotype = -1;
        double confidence = 0.0;
        double ll1 = Double.NEGATIVE_INFINITY;
        double ll2 = Double.NEGATIVE_INFINITY;
        int maximumGenotype;

        if (maxGenotype >= 0) {
            maximumGenotype = maxGenotype;
        } else {
            maximumGenotype = logLikelihoods.length - 1;
        }

        // Index 0 seeds the best state with MAX_CONFIDENCE, so a one-entry vector is a call of 0
        // at full confidence. A later state that ties the best yields genotype -1. Example: [-5,
        // -1, -3] gives genotype 1 with confidence 2 (-1 minus -3). An empty vector gives -1 with
        // confidence 0.
        for (int i=0; i<logLikelihoods.length; ++i) {
            if (i == 0) {
                ll1 = logLikelihoods[i];
                confidence = MAX_CONFIDENCE;
                genotype = i;
            } else if (i > maximumGenotype) {
                if (logLikelihoods[i] >= ll1) {
                    confidence = 0.0;
                }
            } else if (logLikelihoods[i] >= ll1) {
                // The old best becomes the runner-up, since it was already at least as large as
                // the previous runner-up.
                ll2 = ll1;
                ll1 = logLikelihoods[i];
                confidence = ll1 - ll2;
                genotype = confidence > 0.0 ? i : -1;
            } else if (logLikelihoods[i] > ll2) {
                ll2 = logLikelihoods[i];
                confidence = ll1 - ll2;
                if (confidence == 0.0) {
                    genotype = -1;
                }
            }
        }

        return new CNConfidence(genotype, confidence);
    }

    /**
     * Combine two log likelihood vectors into a result vector.  This assumes the specified arrays represent
     * the sum of logs probabilities (i.e. multipling the discrete independent probabilities) for the likelihoods
     * of copy number at one site or sample.  The result has the length of the longer vector; beyond its end,
     * the last entry of the shorter vector is repeated.  If either vector is null or empty, the other is returned.
     *
     * @param ll1    A log posterior or likelihood vector
     * @param ll2    A second log prosterior or likelihood vector
     * @return  The sum of the specified vectors, representing the combined copy number likelihood vector
     */
    public static double[] combineCNLikelihoods(final double[] ll1, final double[] ll2)
    {
        if (ll1 == null) {
            return ll2;
        }
        if (ll2 == null) {
            return ll1;
        }
        final int length1 = ll1.length;
        final int length2 = ll2.length;
        if (length1 == 0) {
            return ll2;
        }
        if (length2 == 0) {
            return ll1;
        }
        final int resultLength = StrictMath.max(length1, length2);
        final double[] result = new double[resultLength];
        for (int i = 0; i < resultLength; ++i) {
            result[i] = ll1[StrictMath.min(i, length1 - 1)] + ll2[StrictMath.min(i, length2 - 1)];
        }
        return result;
    }

    /**
     * Normalize the specified base-10 log likelihoods in place, so that the corresponding probabilities sum to 1.
     * The values remain base-10 logs.
     *
     * @param ll  A set of log likelihoods called with base 10
     */
    public static void normalizeLogs(final double[] ll)
    {
        // Subtracting the maximum before exponentiating keeps the largest term at 1, so very
        // negative logs don't all underflow to 0. Example: [-1, -1] becomes [-0.301, -0.301] (0.5
        // each). An empty array is left unchanged.
        double max = ll.length > 0 ? ll[0] : 0.0;
        for (int i = 1; i < ll.length; i++) {
            max = StrictMath.max(max, ll[i]);
        }
        double sum = 0.0;
        for (int i = 0; i < ll.length; i++) {
            ll[i] = StrictMath.exp(LN10 * (ll[i] - max));
            sum += ll[i];
        }
        for (int i = 0; i < ll.length; i++) {
            ll[i] = StrictMath.log10(ll[i] / sum);
        }
    }

    /**
     * Return the integer ploidy of the specified sample at the specified loci.  The ploidy is defined by
     * the ploidy and gender information in the context meta data.
     *
     * @param context    the genotyping context object containing meta data information
     * @param interval   the interval for which to compute the ploidy
     * @param sample     the sample label
     * @return   The expected number of copies at the interval, or the default ploidy if unknown.
     */
    public static int getSamplePloidy(final GenotypingContext context, final GenomeInterval interval, final String sample)
    {
        final PloidyMap ploidyMap = context.getMetaData().getPloidyMap();
        final GenderMap genderMap = context.getMetaData().getGenderMap();

        if (ploidyMap == null) {
            // If ploidy map has not been set, assume default ploidy
            return DEFAULT_PLOIDY;
        }

        Gender gender = null;
        if (genderMap != null) {
            gender = genderMap.getGender(sample);
        }
        // With no gender map the gender passed is null.
        double ploidy = ploidyMap.getPloidy(interval, gender);

        if (Double.isNaN(ploidy)) {
            // If ploidy is unknown, assume default ploidy
            return DEFAULT_PLOIDY;
        } else {
            // The 0.1 margin lets values just under an integer round up. 1.95 gives 2, while 1.5
            // gives 1.
            return (int) StrictMath.floor(ploidy + 0.1);
        }
    }

    /**
     * Return the integer ploidy of the specified sample at the specified CNP loci.  The ploidy is defined by
     * the ploidy and gender information in the context meta data.  The ploidy of the underlying interval
     * used for CN inteferences is from the left end to the right start (exclusive).  If left end and right
     * start are swapped, the ploidy is interogated along the reverted interval.
     *
     * @param context    the genotyping context object containing meta data information
     * @param cnp        the CNP object for which to compute the ploidy
     * @param sample     the sample label
     * @return   The expected number of copies at the CNP, or the default ploidy if unknown.
     */
    public static int getSamplePloidy(final GenotypingContext context, final CNP cnp, final String sample)
    {
        int start = cnp.getLeftEnd() + 1;
        int end = cnp.getRightStart() - 1;
        // Overlapping confidence intervals can put leftEnd+1 past rightStart-1; the bounds are
        // swapped so the interval is never inverted.
        if (start > end) {
            int temp = start;
            start = end;
            end = temp;
        }
        final GenomeInterval interval = new GenomeInterval(cnp.getChromosome(), start, end);
        return getSamplePloidy(context, interval, sample);
    }

    /**
     * Apply the specified copy number genotype confidence threshold to the specified genotype list for the
     * collection of CNGenotypes for the specified CNP.  The CNGenotypes in the list are not modified in place
     * but rather replaced with updated CNGenotypes where needed.  The algorithm determines the highest copy
     * number (at least the default ploidy) called with a confidence of at least the threshold.  Genotypes called
     * above that copy number are recomputed with the call restricted to copy numbers up to that maximum.
     *
     * @param cnp The CNP object specifying the current CNP locus
     * @param genotypeList The originally called CNGenotypes at the given CNP, indexed with arbitrary order
     * @param threshold   The genotyping quality threshold to apply for assigning copy number
     *
     * @return  An updated CNGenotype list replacing the given one
     */
    public static List<CNGenotype> applyCopyNumberConfidenceThreshold(final CNP cnp, final List<CNGenotype> genotypeList, final double threshold)
    {
        // Compute highest copy number called with a confidence meeting the threshold
        int maximumCopyNumber = DEFAULT_PLOIDY;
        // The cap starts at DEFAULT_PLOIDY, and no-calls (-1) never raise it. Example: threshold
        // 1.0 with calls 3 (confidence 2.0) and 5 (confidence 0.5) sets the cap at 3, and the CN 5
        // genotype is recalled over states 0..3.
        for (final CNGenotype gt : genotypeList)
        {
            final int cn = gt.getGenotype();
            final double confidence = gt.getConfidence();
            if (cn > maximumCopyNumber && confidence >= threshold) {
                maximumCopyNumber = cn;
            }
        }

        // Recompute genotypes called above the maximum copy number, restricting the call to copy numbers up to the maximum.
        final List<CNGenotype> updatedList = new ArrayList<CNGenotype>();
        for (final CNGenotype gt : genotypeList)
        {
            final int cn = gt.getGenotype();
            final double[] logLikelihoods = gt.getLogPosteriors();
            // Recomputation needs posteriors and a vector longer than the cap. Otherwise the
            // restriction would change nothing and the original object is kept. The result is a
            // new list, and input CNGenotypes are never modified.
            if (cn > maximumCopyNumber && logLikelihoods != null && maximumCopyNumber < logLikelihoods.length - 1) {
                // Compute new genotype at maximum copy number and store to CNGenotype.
                final CNConfidence cnConfidence = computeCNConfidence(logLikelihoods, maximumCopyNumber);
                final CNGenotype newGenotype = new CNGenotype(gt.getSample(), cnConfidence.getGenotype(), cnConfidence.getConfidence(), logLikelihoods, gt.getLogLikelihoods(), gt.getFilters());
                // Extra attributes are carried over so the replacement keeps everything but the
                // call and confidence.
                newGenotype.setAttributes(gt.getAttributes());

                updatedList.add(newGenotype);
            } else {
                // No changes neccessary
                updatedList.add(gt);
            }
        }
        return updatedList;
    }

    /**
     * Accepts only length-3 vectors (copy numbers 0, 1, 2) and throws otherwise. The result is in
     * reversed order, floored at MIN_LOG_LIKELIHOOD.
     */
    private static double[] convertToVCFLikelihoods(final double[] logLikelihoods) {
        if (logLikelihoods == null) {
            return null;
        }
        final int length = logLikelihoods.length;
        if (length != 3) {
            // only diploid genotype likelihood vectors are supported
            throw new RuntimeException("Illegal likelihood vector length: " + length);
        }
        final double[] result = new double[length];
        for (int i = 0; i < length; i++) {
            // Reverse order and ensure no negative inifnity entries
            result[i] = StrictMath.max(MIN_LOG_LIKELIHOOD, logLikelihoods[length - i - 1]);
        }
        return result;
    }

    /**
     * Return likelihood string for VCF output.
     *
     * @param logLikelihoods the log likelihoods
     * @return string of concatenated log likelihoods pretty printed for VCF
     */
    public static String formatVCFLikelihoods(final double[] logLikelihoods)
    {
        if (logLikelihoods == null || logLikelihoods.length == 0) {
            return ".";
        }
        final StringBuilder builder = new StringBuilder();
        for (int i = 0; i < logLikelihoods.length; i++) {
            if (i > 0) builder.append(',');
            builder.append(String.format("%1.2f", logLikelihoods[i]));
        }
        return builder.toString();
    }

    private static double[] reverseArray(final double[] array) {
        int length = array.length;
        final double[] result = new double[length];
        for (int i = 0; i < length; i++) {
            result[i] = array[length - i - 1];
        }
        return result;
    }

    public static boolean isInsertion(final CNP cnp)
    {
        return false;
    }

    public static boolean isCNV(final CNP cnp)
    {
        final String cnpType = cnp.getCnpType();
        // Only these three types take the copy-number output path; any other type, or none, is
        // written as a biallelic GT.
        return cnpType != null && (cnpType.equals("CNV") || cnpType.equals("DUP") || cnpType.equals("DUP:TANDEM"));
    }

    public static void reportWarning(final String text)
    {
        // Warnings go through the running command line when one exists, else straight to log4j.
        if (SVCommandLine.getInstance() != null) {
            SVCommandLine.getInstance().warn(text);
        } else {
            Logger.getLogger(SVCommandLine.class).warn(text);
        }
    }

    /**
     * Returns a list of filters containing all unique filter elements from the given filter lists.  This does
     * not attempt to drop out unfiltered elements, e.g. PASS, if other failed filter tags are present.
     *
     * @param filterList1  A list of string filter tags
     * @param filterList2  a second list of filter tags
     * @return  The unique union of all filter tags in the given lists
     */
    private static List<String> combineFilterLists(final List<String> filterList1, final List<String> filterList2)
    {
        return CollectionUtilities.combineUniqueElements(filterList1, filterList2);
    }

    /**
     * An internal class used to represent the confidence of a copy number genotype call.
     */
    private static class CNConfidence
    {
        /**
         * A static {@link CNConfidence} instance that represents 'no genotype calls'.
         */
        static final CNConfidence NOCALL = new CNConfidence(-1, 0.0);

        private int     mGenotype;
        private double  mConfidence;

        /**
         * Creates a new instance of {@link CNConfidence} for the specified genotype index and
         * confidence score.
         *
         * @param genotype   the genotype whose confidence score is represented by the new instance ({@code -1} indicates "no call").
         * @param confidence the confidence score for the specified genotype.
         */
        CNConfidence(final int genotype, final double confidence)
        {
            mGenotype = genotype;
            mConfidence = confidence;
        }

        /**
         * Returns the genotype index for which this instance represents the confidence score.
         *
         * @return the genotype index.
         */
        int getGenotype()
        {
            return mGenotype;
        }

        /**
         * Returns the confidence score for the genotype represented by this instance.
         *
         * @return the confidence score for this genotype.
         */
        double getConfidence()
        {
            return mConfidence;
        }

    }


}
