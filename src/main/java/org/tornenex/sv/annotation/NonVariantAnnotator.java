package org.tornenex.sv.annotation;

import htsjdk.variant.variantcontext.Allele;
import htsjdk.variant.variantcontext.Genotype;
import htsjdk.variant.variantcontext.VariantContext;
import htsjdk.variant.vcf.VCFHeaderLine;
import htsjdk.variant.vcf.VCFHeaderLineType;
import htsjdk.variant.vcf.VCFInfoHeaderLine;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tornenex.gatk.utils.commandline.ArgumentCollection;
import org.tornenex.gatk.utils.help.DocumentedGATKFeature;
import org.tornenex.sv.metadata.gender.Gender;
import org.tornenex.sv.metadata.gender.GenderMap;
import org.tornenex.sv.metadata.ploidy.PloidyMap;
import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.vc.GenotypeUtilities;
import org.tornenex.sv.util.vc.VariantContextUtilities;


/**
 * Annotates each site with the lowest quality among the selected genotypes, but only when every
 * selected genotype looks non-variant under the site's genotype model.
 */
@DocumentedGATKFeature(groupName = "Variant Annotators")
public class NonVariantAnnotator extends SVAnnotator
{

    @ArgumentCollection
    private NonVariantAnnotatorArgDoc mArgDoc = new NonVariantAnnotatorArgDoc();

    // Ploidy map containing the expected ploidy.  Required to determine whether
    // the copy number of each sample and site is the expected one
    private PloidyMap mPloidyMap = null;

    // Table of known sample genders for sex chromosome specification
    private GenderMap mGenderMap = null;


    // Only process non-variant sites in variants that have not been filtered
    private boolean mFilterVariants = false;

    // Only include genotypes that have not been filtered
    private boolean mFilterGenotypes = false;

    /**
     * Null means every sample is considered; otherwise mSampleSet gives fast membership checks in
     * the genotype loop.
     */
    private List<String> mSampleList = null;
    private Set<String> mSampleSet = null;


    @Override
    public void initialize()
    {
        super.initialize();

        mGenderMap = getArguments().getGenderMap();
        mFilterVariants = getArguments().getFilterVariants();
        mFilterGenotypes = getArguments().getFilterGenotypes();

        mSampleList = getArguments().getSampleList();
        if (mSampleList != null)
            mSampleSet = new HashSet<String>(mSampleList);

        if (getWriteReport())
            writeReportHeader();
    }


    @Override
    public List<VCFHeaderLine> getDescriptions()
    {
        // Return list of annotation descriptions
        return Arrays.asList((VCFHeaderLine)
                             new VCFInfoHeaderLine("GSNONVARSCORE", 1, VCFHeaderLineType.Float,
                                                   "For homozygous reference sites, the minimum genotype quality score"));
    }


    public void writeReportHeader()
    {
        StringBuilder builder = new StringBuilder();

        // Column order must match the fields written by writeReportLine.
        addField(builder, "ID");
        addField(builder, "GSNONVARSCORE");

        getReportWriter().println(builder.toString());
    }


    /**
     * Called for every annotated site, including those whose score is null or NaN, so the report
     * has one line per site.
     */
    public void writeReportLine(VariantContext vc, Double score)
    {
        StringBuilder builder = new StringBuilder();

        addField(builder, formatString(vc.getID()));
        addField(builder, formatDouble("%1.2f", score));

        getReportWriter().println(builder.toString());
    }


    @Override
    public Map<String, Object> annotate(VariantContext vc)
    {
        // The report line is written before the null check, so sites that get no annotation still
        // appear in the report.
        Double nonVarScore = computeNonVariantScore(vc);
        if (getWriteReport())
            writeReportLine(vc, nonVarScore);

        // Null only when the site has no genotypes, or is filtered while mFilterVariants is set; a
        // disqualified site comes back as NaN and is still stored.
        if (nonVarScore == null)
            return null;

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("GSNONVARSCORE", formatDouble("%1.2f", nonVarScore));
        return map;
    }


    /**
     * Returns null for sites ignored outright; NaN when a selected genotype is variant, the model
     * is unknown, or no selected genotype has a usable quality; otherwise the minimum quality.
     */
    private Double computeNonVariantScore(VariantContext vc)
    {
        // Ignore variants that lack genotypes
        if (!vc.hasGenotypes())
            return null;

        // Ignore variants that have been hard-filtered, if flag set to do so
        if (mFilterVariants && vc.isFiltered())
            return null;

        // Track the lowest non-variant score observed for any usable sample
        double minNonVariantQual = Double.NaN;

        // The model is tested inside the loop, so a site whose genotypes are all excluded yields
        // NaN without reaching the model checks.
        VariantGenotypeModel gtModel = VariantGenotypeModel.getGenotypeModel(vc);
        for (Genotype gt : vc.getGenotypes())
        {
            if (mSampleSet != null && !mSampleSet.contains(gt.getSampleName()))
                continue;

            // Skip hard-filtered genotypes if flag set
            if (mFilterGenotypes && isHardFiltered(gt))
                continue;

            // Handle genotypes based on the model of the variant
            if (gtModel == null)
            {
                // If the model is unknown, can't trust any genotype
                minNonVariantQual = Double.NaN;
                break;
            }
            else if (gtModel == VariantGenotypeModel.GT)
            {
                // For the GT model, every genotype must be homozygous reference
                if (isHomRef(gt))
                {
                    Double gtQual = GenotypeUtilities.getGenotypeQuality(gt);
                    // A NaN running minimum means none seen yet, so the first usable quality is
                    // taken as is; qualities 30, 12 and 45 give 12.
                    if (gtQual != null && !Double.isNaN(gtQual) &&
                        (Double.isNaN(minNonVariantQual) || gtQual < minNonVariantQual))
                    {
                        minNonVariantQual = gtQual;
                    }
                }
                else
                {
                    // Not a homref genotype - disqualify this variant
                    minNonVariantQual = Double.NaN;
                    break;
                }
            }
            else if (gtModel == VariantGenotypeModel.CN)
            {
                // For the CN model, the question is whether the most likely copy
                // number is the expected copy number, or not.  If not, we have a
                // variant and should be excluded from consideration

                Integer ploidy = getExpectedPloidy(vc, gt);
                Integer cn = getCopyNumber(gt);
                // An unknown copy number or ploidy counts as non-variant rather than disqualifying
                // the site.
                if (cn == null || ploidy == null || cn.intValue() == ploidy.intValue())
                {
                    // If cn or ploidy are unknown, or cn matches ploidy, then we
                    // have a non-variant at this genotype
                    Double gtQual = GenotypeUtilities.getCopyNumberQuality(gt);
                    if (gtQual != null && !Double.isNaN(gtQual) &&
                        (Double.isNaN(minNonVariantQual) || gtQual < minNonVariantQual))
                    {
                        minNonVariantQual = gtQual;
                    }
                }
                else
                {
                    // Not a non-variant genotype - disqualify this variant
                    minNonVariantQual = Double.NaN;
                    break;
                }
            }
            else
            {
                throw new RuntimeException("Unrecognized genotype model: " + gtModel);
            }
        }

        return minNonVariantQual;
    }


    private boolean isHardFiltered(Genotype gt)
    {
        return GenotypeUtilities.isHardFiltered(gt);
    }


    private boolean isHomRef(Genotype gt)
    {
        List<Allele> alleles = gt.getAlleles();
        // An empty allele list returns false so a genotype with no alleles disqualifies the site
        // instead of passing as homozygous reference.
        if (alleles.isEmpty())
            return false;

        for (Allele allele : gt.getAlleles())
        {
            if (!allele.isReference())
                return false;
        }
        return true;
    }


    private Integer getCopyNumber(Genotype gt)
    {
        // Use the genotype's copy number if present, otherwise the most likely
        // copy number from the copy number log posteriors
        Integer cn = GenotypeUtilities.getCopyNumber(gt);
        if (cn != null)
            return cn;

        // Consulted only when the genotype has no explicit copy number.
        double[] cnlls = GenotypeUtilities.getCopyNumberLogPosteriors(gt);
        if (cnlls == null)
            return null;

        return getMostLikelyCopyNumber(cnlls);
    }


    private Integer getMostLikelyCopyNumber(double[] logLikelihoods)
    {
        // The copy number is the index in the likelihoods array (cn 0, 1, 2, ...)
        Integer cn = null;
        // A tie clears cn but keeps maxll, so a later strictly higher value still wins: [-3, -1,
        // -1] gives null, [-3, -1, -1, -0.5] gives 3. NaN and negative infinity are skipped, and
        // an array with nothing else gives null.
        double maxll = Double.NaN;

        for (int i = 0; i < logLikelihoods.length; i++)
        {
            double ll = logLikelihoods[i];
            if (Double.isNaN(ll) || ll == Double.NEGATIVE_INFINITY)
                continue;

            if (Double.isNaN(maxll) || ll >= maxll)
            {
                // If there's a tie, then the copy number is unknown
                if (ll == maxll)
                    cn = null;
                else
                {
                    // This CN is more likely than any seen thus far
                    cn = i;
                    maxll = ll;
                }
            }
        }

        return cn;
    }


    private Integer getExpectedPloidy(VariantContext vc, Genotype gt)
    {
        // Ploidy is taken from the metadata ploidy map, when supplied
        if (mPloidyMap == null)
        {
            // The map is loaded on the first CN genotype and then kept, so the warning below is
            // issued at most once.
            if (getArguments().getMetaData() != null)
                mPloidyMap = getArguments().getMetaData().getPloidyMap();

            // If none is available, assume ploidy 2 everywhere
            if (mPloidyMap == null)
            {
                warn("No ploidy map found or no -md argument: assuming ploidy 2 uniformly across genome");
                mPloidyMap = PloidyMap.createUniformMap(getReferenceFile(), PloidyMap.DEFAULT_PLOIDY);
            }
        }

        // Find the ploidy range of this site
        GenomeInterval interval = getPloidyInterval(vc);

        // Get the gender associated with this sample
        Gender sampleGender = getSampleGender(gt);

        // A negative ploidy is only accepted for samples of gender NONE
        int ploidy = mPloidyMap.getIntegerPloidy(interval, sampleGender);
        // Without a gender map the gender is null, which is not NONE, so any negative ploidy
        // throws.
        if (ploidy < 0 && sampleGender != Gender.NONE)
            throw new RuntimeException("Cannot determine expected ploidy for sample " + gt.getSampleName() + " at site " + vc.getID());

        return ploidy;
    }


    private GenomeInterval getPloidyInterval(VariantContext vc)
    {
        // Use the interval of the variant itself
        return VariantContextUtilities.getInterval(vc);
    }


    private Gender getSampleGender(Genotype gt)
    {
        // A null gender is passed on to the ploidy map lookup.
        if (mGenderMap == null)
            return null;

        String sample = gt.getSampleName();
        if (sample == null)
            return null;

        return mGenderMap.getGender(sample);
    }
}
