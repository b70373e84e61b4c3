/*
 * Turns the per-copy-number likelihood attributes (CNL, CNP) on each genotype of a CNV site into
 * haploid or diploid genotypes with GL and GP values, allele calls and a confidence.
 * processVariant wraps one site in a GenotypeConverter. The converter builds the site's allele
 * list (the reference plus one <CNn> allele per copy number, or a single <CNV> allele), maps each
 * allele back to a copy number, and can estimate per-population copy-number frequency priors with
 * an EM algorithm. It then converts every genotype according to the sample's ploidy at the site.
 * The outer class holds settings that the setters must supply before processVariant is called,
 * plus a GenotypingContext that is built once and shared by all sites; all other state lives in
 * the per-site converter.
 */
package org.tornenex.sv.genotyping;

import htsjdk.variant.variantcontext.Allele;
import htsjdk.variant.variantcontext.Genotype;
import htsjdk.variant.variantcontext.VariantContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tornenex.sv.commandline.ArgumentException;
import org.tornenex.sv.metadata.MetaData;
import org.tornenex.sv.metadata.gender.GenderMap;
import org.tornenex.sv.metadata.ploidy.PloidyMap;
import org.tornenex.sv.util.ArrayUtilities;
import org.tornenex.sv.util.CNP;
import org.tornenex.sv.util.CollectionUtilities;
import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.fasta.IndexedFastaFile;
import org.tornenex.sv.util.vc.GenotypeUtilities;
import org.tornenex.sv.util.vc.VariantContextUtilities;

/**
 * Main class implementing haploid and diploid genotyping on a VariantContext.
 * The copy number genotyping produces a genotype from genotype likelihoods derived from VariantContexts
 * containing cn log-likelihoods.  The genotype is determined by the nominal copy number corresponding
 * to the maximum likelihood of the haploid/diploid genotype log-likelihoods (which are derived from the
 * individual copy number log-likelihoods with extra features such as population-level allele frequency priors).
 * The output includes genotype attributes such as GL, GP and GQ, and genotype-level filters.
 * 
 */
public class CNVHaploidGenotypingAlgorithm
{
    private boolean mDebug = false;
    private boolean mVerbose = false;
    private boolean mEstimateAlleleFrequencies = false;
    private IndexedFastaFile mReferenceFile = null;
    private PloidyMap mPloidyMap = null;
    private GenderMap mGenderMap = null;
    private Map<String,String> mPopulationMap = null;
    /**
     * Candidate attribute names, in order of preference; the first one carried by any genotype at
     * a site decides which copy numbers become alleles.
     */
    private List<String> mAlleleGenerationCNLTagList = Arrays.asList("CNP","CNL");
    /**
     * Keyed by the site text from VariantContextUtilities.getSiteText; each value gives the
     * minimum and maximum copy number to use as alleles. A site with an entry here skips the
     * data-driven allele range.
     */
    private Map<String,int[]> mSiteAlleleRangeMap = null;
    /**
     * Built on first use from the reference, ploidy map and gender map as they stand at that
     * moment, so later calls to those setters do not reach it.
     */
    private GenotypingContext mGenotypingContext = null;
    /**
     * A copy-number log-likelihood at or above this value counts toward a sample's allele range;
     * the default of negative infinity lets every index pass.
     */
    private double mLogLikelihoodThreshold = Double.NEGATIVE_INFINITY;
    /**
     * Floor for every written GL and GP value; entries below it, including negative infinity and
     * NaN, are raised to it.
     */
    private double mGenotypeLogLikelihoodCap = GenotypingUtilities.MIN_LOG_LIKELIHOOD;
    /**
     * Upper bound on any computed genotype confidence; genotypes of ploidy 0 get this value
     * directly.
     */
    private double mGenotypeConfidenceCap = 99;
    
    // API
    public void setDebug( boolean value ) { mDebug = value; }
    public void setVerbose( boolean value ) { mVerbose = value; }
    public void setEstimateAlleleFrequencies( boolean value ) { mEstimateAlleleFrequencies = value; }
    public void setReferenceFile( IndexedFastaFile value ) { mReferenceFile = value; }
    public void setPloidyMap( PloidyMap value ) { mPloidyMap = value; }
    public void setGenderMap( GenderMap value ) { mGenderMap = value; }
    public void setPopulationMap( Map<String,String> value ) { mPopulationMap = value; }
    public void setAlleleGenerationCNLTagList( List<String> value ) { mAlleleGenerationCNLTagList = value; }
    public void setSiteAlleleRangeMap( Map<String,int[]> value ) { mSiteAlleleRangeMap = value; }
    /**
     * A null argument restores negative infinity, so the full likelihood array is used again.
     */
    public void setLogLikelihoodThreshold( Double value ) { mLogLikelihoodThreshold = value == null ? Double.NEGATIVE_INFINITY : value; }

    /**
     * Processes a single VariantContext, producing a genotyped VariantContext.
     */
    public VariantContext processVariant( VariantContext vc )
    {
        // A new converter for each call keeps allele lists, copy numbers, priors and cached
        // factors from carrying over between sites.
        GenotypeConverter converter = new GenotypeConverter( vc );
        return converter.convertVariantContext();
    }
    
    // Private methods
    private GenotypingContext getGenotypingContext() 
    { 
        // The context is created once, so the ploidy and gender maps must be set before the first
        // site is processed.
        if ( mGenotypingContext == null )
        {
            GenotypingContext context = new GenotypingContext();
            context.setReferenceSequenceFile( mReferenceFile );
            context.setMetaData( MetaData.create() );
            context.getMetaData().setPloidyMap( mPloidyMap );
            context.getMetaData().setGenderMap( mGenderMap );
            mGenotypingContext = context;
        }
        return mGenotypingContext;
    }
    private String getSamplePopulation( String sample )
    {
        // With no population map, every sample gets null, which callers then treat as the single
        // population "NA".
        if ( mPopulationMap == null )
            return null;

        String population = mPopulationMap.get( sample );
        // Once a population map is given, each genotyped sample must appear in it, or the whole
        // site fails.
        if ( population == null )
            throw new ArgumentException( "No population found for sample: " + sample );

        return population;
    }
    
    /**
     * Per-site worker: it must compute mAlleleList and mAlleleCopyNumbers before any genotype is
     * converted, and the diploid methods read mPopulationLogPriorMap when priors are enabled.
     */
    private class GenotypeConverter 
    {
        private VariantContext mVariantContext = null;
        private CNP mVariantContextCNP = null;
        private List<Allele> mAlleleList = null;
        private int[] mAlleleCopyNumbers = null;
        private double[] mDiploidLogMultiplicityFactors = null;
        private Map<String,double[]> mPopulationLogPriorMap = null;
        
        GenotypeConverter( VariantContext vc )
        {
            mVariantContext = vc;
            // This CNP is used only to decide whether the site is a CNV at all.
            mVariantContextCNP = GenotypingUtilities.convertVariantContextToCnp( vc );
        }

        /**
         * Main method, processes the wrapped VariantContext.
         */
        VariantContext convertVariantContext()
        {
            VariantContext vc = mVariantContext;
            
            // Non-CNV sites, and sites with no genotype carrying CNP or CNL, are returned as the
            // same object, unchanged.
            if ( ! GenotypingUtilities.isCNV( mVariantContextCNP ) )
                return vc;
            
            if ( ! variantContextHasCNLs( vc ) )
                return vc;

            // Order matters: copy numbers are derived from the allele list, and the priors must
            // exist before the genotype loop, because the diploid posterior pass looks them up.
            mAlleleList = computeAlleleList( vc );
            mAlleleCopyNumbers = computeAlleleCopyNumbers( vc, mAlleleList );
            if ( mEstimateAlleleFrequencies )
                computePopulationLogPriors();
            
            // convert all genotypes
            List<Genotype> gtList = new ArrayList<Genotype>();
            for ( Genotype gt : vc.getGenotypes() )
                gtList.add( convertGenotype( gt ) );
            
            // encapsulate the converted genotypes to VC
            VariantContext result = VariantContextUtilities.createVariantContext( vc.getID(), vc.getContig(), vc.getStart(), vc.getEnd(),
                                                                                  mAlleleList, gtList, vc.getLog10PError(),
                                                                                  vc.filtersWereApplied() ? vc.getFilters() : null, vc.getAttributes() );
            return result;
        }
        
        private boolean variantContextHasCNLs( VariantContext vc )
        {
            if ( !vc.hasGenotypes() )
                return false;
            
            for ( Genotype gt : vc.getGenotypes() )
            {
                // One genotype carrying either attribute is enough to genotype the whole site.
                if ( gt.hasExtendedAttribute( "CNP" ) || gt.hasExtendedAttribute( "CNL" ) )
                    return true;
            }
            return false;
        }

        /**
         * Computes the new allele list: reference + non-reference copy number alleles.
         * If only a single copy number is found, a generic <CNV> allele is added instead.
         */
        private List<Allele> computeAlleleList( VariantContext vc )
        {
            // With no genotypes, or an empty copy-number list, the input alleles are kept as they
            // are.
            if ( ! vc.hasGenotypes() )
                return new ArrayList<Allele>( vc.getAlleles() );
            
            List<Integer> cnList = computeCopyNumberAlleleList( vc );
            if ( cnList == null || cnList.isEmpty() )
                return new ArrayList<Allele>( vc.getAlleles() );
            
            List<Allele> alleleList = new ArrayList<Allele>( cnList.size() );
            // The reference allele always sits at index 0, so it maps to the site's reference copy
            // number in computeAlleleCopyNumbers.
            alleleList.add( Allele.create( vc.getReference().getDisplayString(), true ) );
            // A single copy number means only one value was seen or allowed. One <CNV> allele with
            // copy number -1 stands in for the alternative, so it can never be called from
            // likelihoods.
            if ( cnList.size() == 1 )
            {
                alleleList.add( Allele.create( "<CNV>" ) );
            }
            else
            {
                // The reference copy number is skipped because the reference allele already stands
                // for it. With reference 2 and copy numbers [0,1,2,3], the alleles are REF, <CN0>,
                // <CN1>, <CN3>.
                int refAlleleCopyNumber = getReferenceCopyNumber( vc );
            
                for ( int i = 0; i < cnList.size(); i++ )
                {
                    int cn = cnList.get( i );
                    if ( cn != refAlleleCopyNumber )
                    {
                        alleleList.add( copyNumberToAllele( cn ) );
                    }
                }
            }
            return alleleList;
        }
        
        private List<Integer> computeCopyNumberAlleleList( VariantContext vc )
        {
            // An externally given range takes precedence over the range derived from sample
            // likelihoods.
            List<Integer> cnList = getExternallySpecifiedCopyNumberAlleles( vc );
            if ( cnList != null )
                return cnList;
            
            String tag = getAlleleGenerationCNLTag( vc );
            if ( tag == null )
                throw new ArgumentException( "No recognized CNL attributes found for variant: " + getSiteText( vc ) );
                
            cnList = new ArrayList<Integer>();

            // always add the reference allele
            int refAllele = getReferenceCopyNumber( vc );
            cnList.add( refAllele );

            for ( Genotype gt : vc.getGenotypes() )
            {
                String sample = gt.getSampleName();
                // Samples lacking the chosen attribute add nothing to the range.
                double[] cnlls = getCopyNumberLogLikelihoods( gt, tag );
                if ( cnlls == null )
                    continue;
                
                // Ploidy-0 samples return a null range and are ignored; ploidies other than 0, 1
                // and 2 throw.
                int[] alleleRange = computeCopyNumberAlleleRange( cnlls, getSamplePloidy( sample ) );
                if ( alleleRange != null ) 
                    extendCopyNumberAlleleList( cnList, alleleRange );
            }
            return cnList;
        }
        
        private List<Integer> getExternallySpecifiedCopyNumberAlleles( VariantContext vc )
        {
            int[] alleleRange = getExternallySpecifiedAlleleRange( vc );
            if ( alleleRange == null )
                return null;
            
            List<Integer> cnList = new ArrayList<Integer>();
            // Seeding with the range minimum makes the list cover exactly minimum to maximum once
            // extended.
            cnList.add( alleleRange[0] );
            extendCopyNumberAlleleList( cnList, alleleRange );
            return cnList;
        }
        
        private int[] getExternallySpecifiedAlleleRange( VariantContext vc )
        {
            if ( mSiteAlleleRangeMap == null )
                return null;
            
            String siteKey = getSiteText( vc );
            return mSiteAlleleRangeMap.get( siteKey );
        }
        
        /**
         * Keeps the list sorted, contiguous and free of duplicates by growing it one step at
         * either end until each range value is covered. The list must be non-empty and already
         * contiguous. Starting from [2] with range [0,3], it becomes [0,1,2] and then [0,1,2,3].
         */
        private void extendCopyNumberAlleleList( List<Integer> alleleList, int[] alleleRange )
        {
            for ( int cn : alleleRange )
            {
                int min = alleleList.get( 0 );
                int max = alleleList.get( alleleList.size() - 1 );
                while ( cn < min )
                {
                    min--;
                    alleleList.add( 0, min );
                }
                while ( cn > max )
                {
                    max++;
                    alleleList.add( max );
                }
            }
        }
        
        /**
         * Finds the first and last array indices whose log-likelihood reaches the threshold and
         * turns them into haploid copy-number bounds. If no entry passes, lowIndex ends at length
         * and highIndex at -1, which throws.
         */
        private int[] computeCopyNumberAlleleRange( double[] cnlls, int ploidy )
        {
            if ( ploidy == 0 )
                return null;
            if ( ploidy < 0 || ploidy > 2 )
                throw new RuntimeException( "Unsupported ploidy: " + ploidy );
            
            int lowIndex = 0;
            int highIndex = cnlls.length-1;
            for ( int i = 0; i < cnlls.length; i++ )
            {
                if ( cnlls[i] >= mLogLikelihoodThreshold )
                    break;
                lowIndex++;
            }
            for ( int i = cnlls.length-1; i >= 0; i-- )
            {
                if ( cnlls[i] >= mLogLikelihoodThreshold )
                    break;
                highIndex--;
            }
            if ( lowIndex > highIndex )
                throw new RuntimeException( "Invalid CNLs: likelihoods do not sum to one." );
            
            // For ploidy 1, array indices are already haploid copy numbers.
            if ( ploidy == 1 )
            {
                int minCN = lowIndex;
                int maxCN = highIndex;
                return new int[]{ minCN, maxCN };
            }
            else
            {
                // diploid
                int minCN = lowIndex / 2;
                // Array indices here are diploid totals, so the bounds are floor(low/2) and
                // ceil(high/2), but at least 1. With low=1 and high=5 this gives [0,3]; with
                // high=0 the maximum is still 1.
                int maxCN = StrictMath.max( 1, (highIndex+1)/2 );
                return new int[]{ minCN, maxCN };
            }
        }

        /**
         * Scans all genotypes for each tag in list order, so preference follows the list, not the
         * genotype order; returns null if no genotype carries any of them.
         */
        private String getAlleleGenerationCNLTag( VariantContext vc )
        {
            for ( String tag : mAlleleGenerationCNLTagList )
            {
                for ( Genotype gt : vc.getGenotypes() )
                {
                    double[] cnlls = getCopyNumberLogLikelihoods( gt, tag );
                    if ( cnlls != null )
                        return tag;
                }
            }
            return null;
        }
        
        private String getSiteText( VariantContext vc )
        {
            return VariantContextUtilities.getSiteText( vc );
        }
        
        private int getReferenceCopyNumber( VariantContext vc )
        {
            return VariantContextUtilities.getReferenceCopyNumber( vc );
        }
        
        private double[] getCopyNumberLogLikelihoods( Genotype gt, String tag )
        {
            // CNL and CNP use their dedicated accessors; any other tag name is read as a
            // likelihood attribute of that name.
            if ( tag.equals( "CNL" ) )
                return GenotypeUtilities.getCopyNumberLogLikelihoods( gt );
            
            if ( tag.equals( "CNP" ) )
                return GenotypeUtilities.getCopyNumberLogPosteriors( gt );

            return GenotypeUtilities.getCopyNumberLogLikelihoods( gt, tag );
        }
        
        /**
         * Converts a single Genotype according to the ploidy of the sample at the site
         * (no-call for ploidy 0, haploid for ploidy 1, diploid for ploidy 2).
         */
        private Genotype convertGenotype( Genotype gt )
        {
            String sample = gt.getSampleName();
            int ploidy = getSamplePloidy( sample );
            // Ploidy is resolved per sample and site, so the same sample can be treated as
            // no-call, haploid or diploid at different sites.
            if ( ploidy == 0 )
                return convertGenotypeNoploid( gt );
            else if ( ploidy == 1 )
                return convertGenotypeHaploid( gt );
            else if ( ploidy == 2 )
                return convertGenotypeDiploid( gt );
            else
                throw new RuntimeException( "Unsupported ploidy at site " + mVariantContext.getID() + ": " + ploidy );
        }
        
        private int getSamplePloidy( String sample )
        {
            GenotypingContext context = getGenotypingContext();
            GenomeInterval interval = VariantContextUtilities.getInterval( mVariantContext );
            // The ploidy depends on the site interval as well as the sample, as looked up through
            // the shared context.
            return GenotypingUtilities.getSamplePloidy( context, interval, sample );
        }

        private Genotype convertGenotypeNoploid( Genotype gt )
        {
            String gtSample = gt.getSampleName();
            List<Allele> gtAlleleList = new ArrayList<Allele>();
            // A single no-call allele is used whatever the likelihood attributes say.
            gtAlleleList.add( getNoCallAllele() );
            double gtConfidence = mGenotypeConfidenceCap;
            List<String> gtFilters = getHardFilters( gt );
            Map<String,Object> gtAttributes = new HashMap<String,Object>( gt.getExtendedAttributes() );
            
            // mark genotype posteriors as missing
            gtAttributes.put( "GP", "." );
            
            return GenotypeUtilities.createGenotype( gtSample, gtAlleleList, gtConfidence, gtFilters, gtAttributes, false );
        }
        
        private Genotype convertGenotypeHaploid( Genotype gt )
        {
            // convert non-posterior log-likelihoods first, then convert posterior log-likelihoods
            gt = convertGenotypeHaploid( gt, false );
            // The posterior pass works on the genotype returned by the likelihood pass, so when
            // posteriors exist, its call and confidence are the final ones.
            gt = convertGenotypeHaploid( gt, true );

            return gt;
        }
        
        private Genotype convertGenotypeHaploid( Genotype gt, boolean convertPosteriors )
        {
            double[] cnlls = null;
            if ( convertPosteriors )
                cnlls = GenotypeUtilities.getCopyNumberLogPosteriors( gt );
            else
                cnlls = GenotypeUtilities.getCopyNumberLogLikelihoods( gt );

            if ( cnlls == null )
                return gt;
            
            // the genotype call is generated from posteriors when present, otherwise from likelihoods
            boolean generateGenotype = convertPosteriors;
            if ( ! convertPosteriors )
            {
                boolean hasPosteriors = GenotypeUtilities.getCopyNumberLogPosteriors( gt ) != null;
                generateGenotype = ! hasPosteriors;
            }
            
            // transfer copy number log-likelihoods to haploid genotype log-likelihoods
            int alleleCount = mAlleleList.size();
            double[] glls = new double[alleleCount];
            for ( int i = 0; i < alleleCount; i++ )
            {
                int cn = mAlleleCopyNumbers[i];
                // The haploid likelihood of each allele is the copy-number likelihood at its copy
                // number. <CNV> (-1), or a copy number past the array end, gets negative infinity;
                // with copy numbers [2,0,1] and likelihoods [a,b,c], the result is [c,a,b].
                glls[i] = (cn >= 0 && cn < cnlls.length) ? cnlls[cn] : Double.NEGATIVE_INFINITY;
            }
            // Normalizing happens before capping, so capped entries are not renormalized; the cap
            // also replaces the negative infinities set above.
            GenotypingUtilities.normalizeLogs( glls );
            capLogLikelihoods( glls, mGenotypeLogLikelihoodCap );
            
            String gtSample = gt.getSampleName();
            List<Allele> gtAlleleList = gt.getAlleles();
            // The current GQ is reused when no new call is made; it is NaN if the genotype had
            // none.
            double gtConfidence = getGenotypeConfidence( gt );
            
            if ( generateGenotype )
            {
                gtAlleleList = computeHaploidGenotypeAlleles( glls );
                // A new call replaces both the alleles and the confidence, the latter bounded by
                // mGenotypeConfidenceCap.
                gtConfidence = StrictMath.min( mGenotypeConfidenceCap, GenotypingUtilities.computeGenotypeConfidence( glls ) );
            }
            
            List<String> gtFilters = getHardFilters( gt );
            Map<String,Object> gtAttributes = new HashMap<String,Object>( gt.getExtendedAttributes() );
            if ( convertPosteriors )
                gtAttributes.put( "GP", GenotypingUtilities.formatVCFLikelihoods( glls ) );
            else
                gtAttributes.put( "GL", GenotypingUtilities.formatVCFLikelihoods( glls ) );

            return GenotypeUtilities.createGenotype( gtSample, gtAlleleList, gtConfidence, gtFilters, gtAttributes, false );
        }
        
        private Genotype convertGenotypeDiploid( Genotype gt )
        {
            // convert non-posterior log-likelihoods first (no allele frequency priors), then convert posterior log-likelihoods
            gt = convertGenotypeDiploid( gt, false, false );
            // Frequency priors apply only to the posterior pass, and only when allele-frequency
            // estimation is enabled.
            gt = convertGenotypeDiploid( gt, true, mEstimateAlleleFrequencies );
            
            return gt;
        }
        
        private Genotype convertGenotypeDiploid( Genotype gt, boolean convertPosteriors, boolean useFrequencyPriors )
        {
            double[] cnlls = null;
            if ( convertPosteriors )
                cnlls = GenotypeUtilities.getCopyNumberLogPosteriors( gt );
            else
                cnlls = GenotypeUtilities.getCopyNumberLogLikelihoods( gt );

            if ( cnlls == null )
                return gt;
            
            // the genotype call is generated from posteriors when present, otherwise from likelihoods
            boolean generateGenotype = convertPosteriors;
            if ( ! convertPosteriors )
            {
                boolean hasPosteriors = GenotypeUtilities.getCopyNumberLogPosteriors( gt ) != null;
                generateGenotype = ! hasPosteriors;
            }

            double[] logPriors = null;
            if ( useFrequencyPriors )
                logPriors = getLogPriors( gt );
            
            // compute diploid genotype log-likelihoods from cn log-likelihoods, including population frequency priors if available
            int cnllCount = cnlls.length;
            double[] multFactors = getDiploidLogMultiplicityFactors();
            int alleleCount = mAlleleList.size();
            // One entry per unordered allele pair: 3 alleles give 6 genotypes.
            int glCount = alleleCount * (alleleCount + 1) / 2;
            double[] glls = new double[glCount];
            for ( int i = 0; i < alleleCount; i++ )
            {
                int cn1 = mAlleleCopyNumbers[i];
                for ( int j = i; j < alleleCount; j++ )
                {
                    int cn2 = mAlleleCopyNumbers[j];
                    // Standard VCF genotype order for i <= j: (0,0)=0, (0,1)=1, (1,1)=2, (0,2)=3,
                    // (1,2)=4, (2,2)=5.
                    int glIndex = j*(j+1)/2 + i;
                    
                    // Pairs holding an unknown copy number, or whose total lies beyond the
                    // likelihood array, get negative infinity.
                    if ( cn1 < 0 || cn2 < 0 || cn1 + cn2 >= cnllCount )
                        glls[glIndex] = Double.NEGATIVE_INFINITY;
                    else
                    {
                        // The likelihood of the total copy number cn1+cn2 is shared among the
                        // pairs giving that total through the multiplicity factor. With copy
                        // numbers {0,1,2,3}, the pair (2,0) gets log10(2/3) and (1,1) gets
                        // log10(1/3) of the total-2 likelihood.
                        glls[glIndex] = cnlls[cn1 + cn2] + multFactors[glIndex];
                        if ( logPriors != null )
                        {
                            // Adding both log priors multiplies the two allele frequencies in
                            // linear space; the arrays are indexed by haploid copy number.
                            glls[glIndex] += logPriors[cn1] + logPriors[cn2];
                        }
                    }
                }
            }
            GenotypingUtilities.normalizeLogs( glls );
            capLogLikelihoods( glls, mGenotypeLogLikelihoodCap );
            
            String gtSample = gt.getSampleName();
            List<Allele> gtAlleleList = gt.getAlleles();
            double gtConfidence = getGenotypeConfidence( gt );
            
            if ( generateGenotype )
            {
                gtAlleleList = computeDiploidGenotypeAlleles( glls );
                gtConfidence = StrictMath.min( mGenotypeConfidenceCap, GenotypingUtilities.computeGenotypeConfidence( glls ) );
                
                // bound genotype quality by CNL distribution confidence
                double cnConfidence = GenotypingUtilities.computeGenotypeConfidence( cnlls );
                // The genotype confidence cannot exceed the confidence of the raw
                // total-copy-number distribution used in this pass.
                gtConfidence = StrictMath.min( cnConfidence, gtConfidence );
            }
            
            List<String> gtFilters = getHardFilters( gt );
            Map<String,Object> gtAttributes = new HashMap<String,Object>( gt.getExtendedAttributes() );
            if ( convertPosteriors )
                gtAttributes.put( "GP", GenotypingUtilities.formatVCFLikelihoods( glls ) );
            else
                gtAttributes.put( "GL", GenotypingUtilities.formatVCFLikelihoods( glls ) );

            return GenotypeUtilities.createGenotype( gtSample, gtAlleleList, gtConfidence, gtFilters, gtAttributes, false );
        }
        
        private double getGenotypeConfidence( Genotype gt )
        {
            Double qual = GenotypeUtilities.getGenotypeQuality( gt );
            if ( qual == null )
                return Double.NaN;

            // GQ is divided by 10 to express it in the unit used for confidence values here; it is
            // NaN when the genotype has no GQ.
            return qual / 10;
        }
        
        private List<String> getHardFilters( Genotype gt )
        {
            // Null, rather than an empty list, when the genotype is not hard-filtered.
            return GenotypeUtilities.isHardFiltered( gt ) ? Arrays.asList( gt.getFilters() ) : null;
        }

        private double[] getDiploidLogMultiplicityFactors()
        {
            // Cached for the converter's lifetime, which is valid because the factors depend only
            // on mAlleleCopyNumbers.
            if ( mDiploidLogMultiplicityFactors == null )
                mDiploidLogMultiplicityFactors = computeDiploidLogMultiplicityFactors();
            return mDiploidLogMultiplicityFactors;
        }

        /**
         * Computes log10 multiplicity factors for (unphased) genotypes derived from two haploid copy numbers.
         * The factor of each genotype is its share of all ordered allele pairs yielding the same total copy number,
         *   so that the likelihood of a total copy number is split among the genotypes producing it.
         * Genotypes with one or both negative (unknown) copy numbers are assigned multiplicity factors of 0.0.
         */
        private double[] computeDiploidLogMultiplicityFactors()
        {
            int[] alleleCopyNumbers = mAlleleCopyNumbers;
            int alleleCount = alleleCopyNumbers.length;
            
            // assume copy numbers are all between 0 and 2*max, inclusive
            int haploidMax = getMax( alleleCopyNumbers );
            // Counts, for each total copy number, the ordered allele pairs with known copy numbers
            // that produce it. With copy numbers {0,1,2,3}, the counts for totals 0..6 are
            // 1,2,3,4,3,2,1.
            int diploidMax = 2*haploidMax;
            int[] diploidCounts = new int[diploidMax+1];
            for ( int i = 0; i < alleleCount; i++ )
            {
                for ( int j = 0; j < alleleCount; j++ )
                {
                    int cn1 = alleleCopyNumbers[i];
                    int cn2 = alleleCopyNumbers[j];
                    if ( cn1 < 0 || cn2 < 0 )
                        continue;
                    
                    diploidCounts[cn1+cn2]++;
                }
            }
            
            int glCount = alleleCount * (alleleCount + 1) / 2;
            double[] multFactors = new double[glCount];
            double checkSum = 0.0;
            for ( int i = 0; i < alleleCount; i++ )
            {
                for ( int j = i; j < alleleCount; j++ )
                {
                    int glIndex = j*(j+1)/2 + i;
                    
                    int cn1 = alleleCopyNumbers[i];
                    int cn2 = alleleCopyNumbers[j];
                    if ( cn1 < 0 || cn2 < 0 )
                    {
                        // log10 turns this 0 into negative infinity, but the diploid loop assigns
                        // negative infinity to these pairs before reading any factor.
                        multFactors[glIndex] = 0;
                    }
                    else
                    {
                        // A heterozygous pair stands for two ordered pairs and a homozygous pair
                        // for one, so each total's factors add up to 1.
                        int numerator = i == j ? 1 : 2;
                        int denominator = diploidCounts[cn1+cn2];
                        multFactors[glIndex] = (double)numerator / denominator;
                    }
                    
                    checkSum += multFactors[glIndex];
                }
            }
            // special case for set of alleles containing no-call alleles
            int concreteAlleleCount = 0;
            for ( int i = 0; i < alleleCount; i++ )
                if ( alleleCopyNumbers[i] >= 0 )
                    concreteAlleleCount++;
            // Each achievable total contributes 1 to the sum. With k distinct, contiguous known
            // copy numbers there are 2k-1 totals: 4 copy numbers give totals 0..6, so 7.
            int expectedSum = 2*concreteAlleleCount - 1;
            if ( Math.abs( checkSum - expectedSum ) >= 1e-3 )
            {
                // Both lines go to standard output before the exception is thrown.
                System.out.println( "#DBG: multFactors: " + ArrayUtilities.format( multFactors ) );
                System.out.println( "#DBG: multFactors: found " + checkSum + " expected " + expectedSum );
                throw new RuntimeException( "Internal error: computed multiplicity factors are not correct" );
            }

            return convertToLog10( multFactors );
        }

        private double[] getLogPriors( Genotype gt )
        {
            String sample = gt.getSampleName();
            String population = getSamplePopulation( sample );
            // "NA" matches the key that buildEMPopulationMap uses when there is no population map.
            population = population == null ? "NA" : population;
            double[] priors = mPopulationLogPriorMap.get( population );
            // A population missing from the EM result means the prior map and the population
            // grouping disagree.
            if ( priors == null )
                throw new RuntimeException( "Internal error: unrecognized population in prior lookup: " + population );
            return priors;
        }
        
        private void computePopulationLogPriors()
        {
            // The EM run uses the same ploidy, gender and population data as genotyping, plus the
            // external allele range as bounds when one exists for this site.
            String cnlKey = getPopulationLogPriorsCNLKey( mVariantContext );
            
            CopyNumberAlleleFrequencyEMAlgorithm algorithm = new CopyNumberAlleleFrequencyEMAlgorithm();
            algorithm.setVerbose( mVerbose || mDebug );
            algorithm.setReferenceFile( mReferenceFile );
            algorithm.setPloidyMap( mPloidyMap );
            algorithm.setGenderMap( mGenderMap );
            algorithm.setPopulationMap( buildEMPopulationMap() );
            if ( cnlKey != null )
                algorithm.setCNLKey( cnlKey );
            int[] alleleRange = getExternallySpecifiedAlleleRange( mVariantContext );
            if ( alleleRange != null )
                algorithm.setAlleleRange( alleleRange[0], alleleRange[1] );
            
            // The per-population frequencies are stored as log10 values, ready to add to the
            // diploid log-likelihoods.
            mPopulationLogPriorMap = convertToLog10( algorithm.estimateAlleleFrequencies( mVariantContext ) );
        }
        
        private String getPopulationLogPriorsCNLKey( VariantContext vc )
        {
            // like getAlleleGenerationCNLTag(), but when CNL0 values are present, CNP is replaced by CNL and CNL by CNL0
            String cnlKey = getAlleleGenerationCNLTag(  mVariantContext );
            // When any genotype carries CNL0, one step earlier in the CNP, CNL, CNL0 chain is
            // used, so CNP becomes CNL and CNL becomes CNL0; other tags are unchanged.
            if ( cnlKey != null && hasExtendedAttribute( vc, "CNL0" ) )
            {
                if ( cnlKey.equals( "CNP" ) )
                    cnlKey = "CNL";
                else if ( cnlKey.equals( "CNL" ) )
                    cnlKey = "CNL0";
            }
            return cnlKey;
        }
        
        private boolean hasExtendedAttribute( VariantContext vc, String key )
        {
            for ( Genotype gt : vc.getGenotypes() )
            {
                if ( gt.hasExtendedAttribute( key ) )
                    return true;
            }
            return false;
        }
        
        private Map<String,Set<String>> buildEMPopulationMap()
        {
            // Groups samples in genotype order, one linked set per population; without a
            // population map, every sample falls under "NA".
            Map<String,Set<String>> outputMap = new LinkedHashMap<String,Set<String>>();
            for ( Genotype gt : mVariantContext.getGenotypes() )
            {
                String sample = gt.getSampleName();
                String population = getSamplePopulation( sample );
                population = population == null ? "NA" : population;
                Set<String> sampleSet = outputMap.get( population );
                if ( sampleSet == null )
                {
                    sampleSet = new LinkedHashSet<String>();
                    outputMap.put( population, sampleSet );
                }
                // A sample name repeated at one site throws instead of being counted twice.
                if ( sampleSet.contains( sample ) )
                    throw new RuntimeException( "Duplicate sample found: " + sample );
                sampleSet.add( sample );
            }
            return outputMap;
        }

        private Map<String,double[]> convertToLog10( Map<String,CopyNumberAlleleFrequencyEMAlgorithm.Result> inputMap )
        {
            Map<String,double[]> outputMap = new HashMap<String, double[]>();
            for ( Map.Entry<String,CopyNumberAlleleFrequencyEMAlgorithm.Result> entry : inputMap.entrySet() )
            {
                outputMap.put( entry.getKey(), convertToLog10( entry.getValue().getAlleleFrequencies() ) );
            }
            return outputMap;
        }
        
        private double[] convertToLog10( double[] input )
        {
            double[] output = new double[input.length];
            // A frequency of 0 gives negative infinity, which makes any genotype containing that
            // copy number impossible.
            for ( int i = 0; i < input.length; i++ )
                output[i] = StrictMath.log10( input[i] );
            return output;
        }
        
        private void capLogLikelihoods( double[] lls, double cap )
        {
            final int length = lls.length;
            for ( int i = 0; i < length; i++ )
            {
                // Written as a negated comparison so that NaN entries are also replaced by the
                // cap.
                if ( !( lls[i] >= cap ) )
                    lls[i] = cap;
            }
        }

        private List<Allele> computeHaploidGenotypeAlleles( double[] glls )
        {
            List<Allele> alleleList = new ArrayList<Allele>();
            int gtIndex = GenotypingUtilities.computeGenotypeIndex( glls );
            // A negative index from computeGenotypeIndex becomes a no-call; otherwise the index
            // maps straight into the site allele list.
            alleleList.add( gtIndex < 0 ? getNoCallAllele() : mAlleleList.get( gtIndex ) );
            
            return alleleList;
        }
        
        private List<Allele> computeDiploidGenotypeAlleles( double[] glls )
        {
            List<Allele> alleleList = new ArrayList<Allele>();
            int glIndex = GenotypingUtilities.computeGenotypeIndex( glls );
            if ( glIndex < 0 )
            {
                alleleList.add( getNoCallAllele() );
                alleleList.add( getNoCallAllele() );
            }
            else
            {
                // The index follows VCF order, so it is decoded into the pair (a, b) with a <= b.
                int[] alleleIndexes = glIndexToDiploidAlleleIndexes( glIndex );
                alleleList.add( mAlleleList.get( alleleIndexes[0] ) );
                alleleList.add( mAlleleList.get( alleleIndexes[1] ) );
            }
            
            return alleleList;
        }
        
        private int[] computeAlleleCopyNumbers( VariantContext vc, List<Allele> alleleList )
        {
            int length = alleleList.size();
            int[] copyNumbers = new int[length];
            for ( int i = 0; i < length; i++ )
                copyNumbers[i] = alleleToCopyNumber( vc, alleleList.get( i ) );
            return copyNumbers;
        }
        
        private Allele copyNumberToAllele( int cn )
        {
            if ( cn < 0 )
                return getNoCallAllele();
            
            // A copy number of 3, for example, becomes the symbolic allele <CN3>.
            return Allele.create( "<CN" + cn + ">" );
        }

        /**
         * Reverses copyNumberToAllele: the reference allele gives the site reference copy number,
         * <CNV> and other unknown forms give -1, and <CN3> gives 3. A <CN...> string with a
         * non-integer body throws NumberFormatException.
         */
        private int alleleToCopyNumber( VariantContext vc, Allele allele ) 
        {
            if ( allele.isReference() )
                return getReferenceCopyNumber( vc );
            
            String alleleString = allele.getDisplayString();
            if ( alleleString.equals( "<CNV>" ) )
                return -1;
            
            if ( alleleString.startsWith( "<CN" ) && alleleString.endsWith( ">" ) )
                return Integer.parseInt( alleleString.substring( 3, alleleString.length()-1 ) );

            return -1;
        }
        
        private Allele getNoCallAllele()
        { 
            return Allele.NO_CALL; 
        }

        private int[] glIndexToDiploidAlleleIndexes( int glIndex )
        {
            // inverts glIndex = b*(b+1)/2 + a with a <= b
            int b = (int)(StrictMath.sqrt( 2 * (glIndex + 1) ) + 0.5) - 1;
            int a = glIndex - (b*(b+1)/2);
            return new int[]{ a, b };
        }
        
        private int getMax( int[] array )
        {
            int length = array.length;
            // The array must be non-empty, since the first element seeds the maximum.
            int max = array[0];
            for ( int i = 1; i < length; i ++ )
                max = StrictMath.max( max, array[i] );
            return max;
        }

        private String debugFormat( List<?> value )
        {
            if ( value == null )
                return "null";

            return "[" + CollectionUtilities.join( value, "," ) + "]";
        }
    }
}
