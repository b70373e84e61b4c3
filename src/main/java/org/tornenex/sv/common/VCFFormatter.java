/*
 * Builds VCF headers for discovery and genotyping output, turns CNP records into htsjdk
 * VariantContexts with a single-base reference allele and a symbolic ALT allele, and creates VCF
 * writers. The reference sequence file set through its setter is shared state:
 * createVariantContext(CNP) reads the reference base from it, and both writer methods hand it to
 * the writer factory, so it must be set before either is called. The three-argument
 * createVariantContext is the main path: it reuses a VariantContext cached on the CNP or builds a
 * new one, overlays extra attributes, then attaches converted genotypes followed by one filtered
 * placeholder genotype. Both header builders stamp the current date and a source tag that carries
 * the toolkit version when one is available.
 */
package org.tornenex.sv.common;

import htsjdk.variant.variantcontext.Allele;
import htsjdk.variant.variantcontext.Genotype;
import htsjdk.variant.variantcontext.VariantContext;
import htsjdk.variant.vcf.VCFFilterHeaderLine;
import htsjdk.variant.vcf.VCFFormatHeaderLine;
import htsjdk.variant.vcf.VCFHeader;
import htsjdk.variant.vcf.VCFHeaderLine;
import htsjdk.variant.vcf.VCFHeaderLineCount;
import htsjdk.variant.vcf.VCFHeaderLineType;
import htsjdk.variant.vcf.VCFInfoHeaderLine;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tornenex.sv.apps.SVToolkitVersion;
import org.tornenex.sv.genotyping.CNGenotype;
import org.tornenex.sv.genotyping.GenotypingUtilities;
import org.tornenex.sv.util.CNP;
import org.tornenex.sv.util.fasta.IndexedFastaFile;
import org.tornenex.sv.util.vc.GenotypeUtilities;
import org.tornenex.sv.util.vc.VariantContextUtilities;
import org.tornenex.sv.util.vcf.VCFWriter;
import org.tornenex.sv.util.vcf.VCFWriterFactory;

/**
 * Translates CNP data structures to VariantContexts and VCF files
 */
public class VCFFormatter {
	/**
	 * Base value of the "source" header line; both header builders append "_v" and the toolkit
	 * version when getToolkitVersion returns non-null.
	 */
	private static final String VCF_SOURCE = "GenomeSTRiP";

    /**
     * When left null, createDiscoveryVCFHeader writes no "reference" line.
     */
    private String mReferenceSequenceName = null;
    /**
     * Used by both createVCFWriter overloads and by createVariantContext(CNP), which dereferences
     * it to read the reference base, so calling that method while this is null throws a
     * NullPointerException.
     */
    private IndexedFastaFile mReferenceSequenceFile = null;

    public void setReferenceSequenceName(String value) {
        mReferenceSequenceName = value;
    }

    public void setReferenceSequenceFile(IndexedFastaFile value) {
        mReferenceSequenceFile = value;
    }

    /**
     * The factory receives whatever reference file is set at this moment; a later
     * setReferenceSequenceFile call does not change writers already created.
     */
    public VCFWriter createVCFWriter(File outputFile) {
        VCFWriterFactory factory = new VCFWriterFactory(mReferenceSequenceFile);
        return factory.createVCFWriter(outputFile);
    }

    /**
     * Same as the single-argument overload, but maxCachingDistance is passed through to the
     * factory unchanged.
     */
    public VCFWriter createVCFWriter(File outputFile, int maxCachingDistance) {
        VCFWriterFactory factory = new VCFWriterFactory(mReferenceSequenceFile);
        return factory.createVCFWriter(outputFile, maxCachingDistance);
    }
    
    /**
     * Returns a fresh list on each call, so callers may add to it before passing it as the custom
     * lines of createDiscoveryVCFHeader. The lines are grouped by the evidence they describe:
     * read-pair cluster, depth calls, coherence, outliers, membership test, depth test, SNP
     * heterozygosity and array correlation.
     */
    public List<VCFHeaderLine> getDiscoveryHeaders() {
        List<VCFHeaderLine> headerLines = new ArrayList<VCFHeaderLine>();

        // Count 4 declares exactly four integers per record; the UNBOUNDED lines below accept
        // lists of any length.
        headerLines.add(new VCFInfoHeaderLine("GSCOORDS", 4, VCFHeaderLineType.Integer, "Original cluster coordinates"));
        headerLines.add(new VCFInfoHeaderLine("GSELENGTH", 1, VCFHeaderLineType.Integer, "Effective length"));
        headerLines.add(new VCFInfoHeaderLine("GSNPAIRS", 1, VCFHeaderLineType.Integer, "Number of discrepant read pairs"));
        headerLines.add(new VCFInfoHeaderLine("GSNSAMPLES", 1, VCFHeaderLineType.Integer, "Number of samples with discrepant read pairs"));
        headerLines.add(new VCFInfoHeaderLine("GSREADNAMES", VCFHeaderLineCount.UNBOUNDED, VCFHeaderLineType.String, "Discrepant read pair identifiers"));
        headerLines.add(new VCFInfoHeaderLine("GSREADGROUPS", VCFHeaderLineCount.UNBOUNDED, VCFHeaderLineType.String, "Read groups contributing discrepant read pairs"));
        headerLines.add(new VCFInfoHeaderLine("GSSAMPLES", VCFHeaderLineCount.UNBOUNDED, VCFHeaderLineType.String, "Samples contributing discrepant read pairs"));
        headerLines.add(new VCFInfoHeaderLine("GSRPORIENTATION", 1, VCFHeaderLineType.String, "Read pair orientation"));

        headerLines.add(new VCFInfoHeaderLine("GSDEPTHCALLS", VCFHeaderLineCount.UNBOUNDED, VCFHeaderLineType.String, "Samples with discrepant read pairs or low read depth"));
        headerLines.add(new VCFInfoHeaderLine("GSDEPTHCALLTHRESHOLD", 1, VCFHeaderLineType.Float, "Read depth threshold (median read depth of samples with discrepant read pairs)"));
        headerLines.add(new VCFInfoHeaderLine("GSNDEPTHCALLS", 1, VCFHeaderLineType.Integer, "Number of samples with discrepant read pairs or low read depth"));
        headerLines.add(new VCFInfoHeaderLine("GSCOHERENCE", 1, VCFHeaderLineType.Float, "Value of coherence statistic"));
        headerLines.add(new VCFInfoHeaderLine("GSCOHPVALUE", 1, VCFHeaderLineType.Float, "Coherence metric (not a true p-value)"));
        headerLines.add(new VCFInfoHeaderLine("GSCOHFN", 1, VCFHeaderLineType.Float, "Coherence statistic per pair"));
        headerLines.add(new VCFInfoHeaderLine("GSDSPAN", 1, VCFHeaderLineType.Integer, "Inner span length of read pair cluster"));
        headerLines.add(new VCFInfoHeaderLine("GSDOPT", 1, VCFHeaderLineType.Integer, "Most likely event length"));
        headerLines.add(new VCFInfoHeaderLine("GSDMIN", 1, VCFHeaderLineType.Integer, "Minimum value considered for DOpt"));
        headerLines.add(new VCFInfoHeaderLine("GSDMAX", 1, VCFHeaderLineType.Integer, "Maximum value considered for DOpt"));
        
        headerLines.add(new VCFInfoHeaderLine("GSOUTLIERS", 1, VCFHeaderLineType.Integer, "Number of outlier read pairs"));
        headerLines.add(new VCFInfoHeaderLine("GSOUTLEFT", 1, VCFHeaderLineType.Integer, "Number of outlier read pairs on left"));
        headerLines.add(new VCFInfoHeaderLine("GSOUTRIGHT", 1, VCFHeaderLineType.Integer, "Number of outlier read pairs on right"));

        headerLines.add(new VCFInfoHeaderLine("GSMEMBNPAIRS", 1, VCFHeaderLineType.Integer, "Number of pairs used in membership test"));
        headerLines.add(new VCFInfoHeaderLine("GSMEMBNSAMPLES", 1, VCFHeaderLineType.Integer, "Number of samples used in membership test"));
        headerLines.add(new VCFInfoHeaderLine("GSMEMBPVALUE", 1, VCFHeaderLineType.Float, "Membership p-value"));
        headerLines.add(new VCFInfoHeaderLine("GSMEMBSTATISTIC", 1, VCFHeaderLineType.Float, "Value of membership statistic"));
        headerLines.add(new VCFInfoHeaderLine("GSMEMBOBSSAMPLES", VCFHeaderLineCount.UNBOUNDED, VCFHeaderLineType.String, "Samples participating in membership test"));
        
        headerLines.add(new VCFInfoHeaderLine("GSDEPTHNOBSSAMPLES", 1, VCFHeaderLineType.Integer, "Number of samples with discrepant read pairs in depth test"));
        headerLines.add(new VCFInfoHeaderLine("GSDEPTHNTOTALSAMPLES", 1, VCFHeaderLineType.Integer, "Total samples in depth test"));
        headerLines.add(new VCFInfoHeaderLine("GSDEPTHRATIO", 1, VCFHeaderLineType.Float, "Read depth ratio test"));
        headerLines.add(new VCFInfoHeaderLine("GSDEPTHRANKSUMPVALUE", 1, VCFHeaderLineType.Float, "Depth p-value using rank-sum test"));
        headerLines.add(new VCFInfoHeaderLine("GSDEPTHPVALUE", 1, VCFHeaderLineType.Float, "Depth p-value using chi-squared test"));
        // The four counts must be written in the order the description gives, because readers see
        // only their positions.
        headerLines.add(new VCFInfoHeaderLine("GSDEPTHPVALUECOUNTS", 4, VCFHeaderLineType.Integer, 
                "Depth test read counts (carrier inside event, carrier outside event, non-carrier inside, non-carrier outside)"));
        headerLines.add(new VCFInfoHeaderLine("GSDEPTHOBSSAMPLES", VCFHeaderLineCount.UNBOUNDED, VCFHeaderLineType.String, "Samples with discrepant read pairs in depth test"));
        
        headerLines.add(new VCFInfoHeaderLine("GSSNPHET", 1, VCFHeaderLineType.Float, "Fraction of het snp genotype calls inside the event"));
        headerLines.add(new VCFInfoHeaderLine("GSNSNPS", 1, VCFHeaderLineType.Integer, "Number of snps inside the event"));
        headerLines.add(new VCFInfoHeaderLine("GSNHOM", 1, VCFHeaderLineType.Integer, "Number of homozygous snp genotype calls inside the event"));
        headerLines.add(new VCFInfoHeaderLine("GSNHET", 1, VCFHeaderLineType.Integer, "Number of heterozygous snp genotype calls inside the event"));
        headerLines.add(new VCFInfoHeaderLine("GSNNOCALL", 1, VCFHeaderLineType.Integer, "Number of snp genotype non-calls inside the event"));

        headerLines.add(new VCFInfoHeaderLine("GSCORA6", 1, VCFHeaderLineType.Float, "Correlation with array intensity from Affy6 arrays"));
        headerLines.add(new VCFInfoHeaderLine("GSCORI1M", 1, VCFHeaderLineType.Float, "Correlation with array intensity from Illumina 1M arrays"));
        headerLines.add(new VCFInfoHeaderLine("GSCORNG", 1, VCFHeaderLineType.Float, "Correlation with array intensity from NimbleGen arrays"));

        return headerLines;
    }
    
    /**
     * Unlike the discovery list, this one also declares a FILTER line (LQ) besides INFO lines.
     * GSELENGTH appears in both lists, so both can end up in one header set where equal lines are
     * stored once.
     */
    public List<VCFHeaderLine> getGenotypingHeaders() {
        List<VCFHeaderLine> headerLines = new ArrayList<VCFHeaderLine>();

        headerLines.add(new VCFInfoHeaderLine("GSELENGTH", 1, VCFHeaderLineType.Integer, "Effective length"));
        
        headerLines.add(new VCFInfoHeaderLine("GSM1", 1, VCFHeaderLineType.Float, "Genotyping depth model parameter M1"));
        // Count 2 means GSM2 always carries two floats, the two M2 components in order.
        headerLines.add(new VCFInfoHeaderLine("GSM2", 2, VCFHeaderLineType.Float, "Genotyping depth model parameters M2[0],M2[1]"));
        headerLines.add(new VCFInfoHeaderLine("GSGMMWEIGHTS", VCFHeaderLineCount.UNBOUNDED, VCFHeaderLineType.Float, "Genotyping depth model cluster weights"));
        headerLines.add(new VCFInfoHeaderLine("GSEXPMEAN", 1, VCFHeaderLineType.Float, "Expected read depth sample mean"));
        headerLines.add(new VCFFilterHeaderLine("LQ", "Low Quality Genotyping filter"));
        
        return headerLines;
    }

    /**
     * Creates a VCF header.
     * @param customHeaderLines Additional VCF header lines to be added to the output VCF
     * @return The VCF header
     */
    public VCFHeader createDiscoveryVCFHeader(Collection<VCFHeaderLine> customHeaderLines) {
        // LinkedHashSet keeps header lines in insertion order, and an added line equal to one
        // already present is not stored a second time.
        Set<VCFHeaderLine> headerLineSet = new LinkedHashSet<VCFHeaderLine>();

        // For example, a version string v gives the source "GenomeSTRiP_v" followed by v; with no
        // version the source is just "GenomeSTRiP".
        String vcfSource = VCF_SOURCE;
        String version = SVToolkitVersion.getToolkitVersion();
        if (version != null) {
        	vcfSource += "_v" + version;
        }

        // The file format is fixed at VCFv4.1 whatever the custom lines contain.
        headerLineSet.add(new VCFHeaderLine("fileformat", "VCFv4.1"));
        headerLineSet.add(new VCFHeaderLine("fileDate", formatVCFFileDate(new Date())));
        headerLineSet.add(new VCFHeaderLine("source", vcfSource));
        if (mReferenceSequenceName != null) {
            headerLineSet.add(new VCFHeaderLine("reference", mReferenceSequenceName));
        }

        // The ALT definition is given as a raw value string, not as a structured header line.
        headerLineSet.add(new VCFHeaderLine("ALT", "<ID=DEL,Description=\"Deletion\">"));

        // These standard structural-variant INFO definitions come before any custom lines, so
        // custom lines always follow them in the output order.
        headerLineSet.add(new VCFInfoHeaderLine("END", 1, VCFHeaderLineType.Integer, "End coordinate of this variant"));
        headerLineSet.add(new VCFInfoHeaderLine("CIPOS", 2, VCFHeaderLineType.Integer, "Confidence interval around POS for imprecise variants"));
        headerLineSet.add(new VCFInfoHeaderLine("CIEND", 2, VCFHeaderLineType.Integer, "Confidence interval around END for imprecise variants"));
        headerLineSet.add(new VCFInfoHeaderLine("SVTYPE", 1, VCFHeaderLineType.String, "Type of structural variant"));
        headerLineSet.add(new VCFInfoHeaderLine("SVLEN", VCFHeaderLineCount.UNBOUNDED, VCFHeaderLineType.Integer, "Difference in length between REF and ALT alleles"));
        headerLineSet.add(new VCFInfoHeaderLine("IMPRECISE", 0, VCFHeaderLineType.Flag, "Imprecise structural variation"));
        headerLineSet.add(new VCFInfoHeaderLine("NOVEL", 0, VCFHeaderLineType.Flag, "Indicates a novel structural variation"));

        headerLineSet.add(new VCFInfoHeaderLine("HOMLEN", VCFHeaderLineCount.UNBOUNDED, VCFHeaderLineType.Integer, "Length of base pair identical micro-homology at event breakpoints"));
        headerLineSet.add(new VCFInfoHeaderLine("HOMSEQ", VCFHeaderLineCount.UNBOUNDED, VCFHeaderLineType.String, "Sequence of base pair identical micro-homology at event breakpoints"));

        // A null collection means no extra lines; custom lines equal to a standard line above are
        // dropped by the set.
        if (customHeaderLines != null) {
        	headerLineSet.addAll(customHeaderLines);
        }

        // An empty sample set produces a sites-only header with no sample columns.
        Set<String> sampleSet = new HashSet<String>();
        return new VCFHeader(headerLineSet, sampleSet);
    }

    /**
     * Creates a VCF header for a genotyping VCF.
     * Removes header lines from the input that should not appear in a genotyping VCF.
     * @param sampleList List of samples in the genotyping VCF
     * @param inputHeaderLines Input VCF header lines
     * @return The genotyping VCF header
     */
    public VCFHeader createGenotypingVCFHeader(List<String> sampleList, Collection<VCFHeaderLine> inputHeaderLines) {
    	// The eight FORMAT tags whose definitions in the input are discarded and replaced by the
    	// ones declared below.
    	Set<String> formatTags = new HashSet<String>();
    	formatTags.addAll(Arrays.asList(new String[] {"GT","GQ","GP","GL","CN","CNQ","CNP","CNL"}));
    	
    	// Copying into a new set leaves the caller's collection unmodified while keeping the input
    	// order.
    	Set<VCFHeaderLine> headerLines = new LinkedHashSet<VCFHeaderLine>(inputHeaderLines);
    	
    	// Iterator.remove is required to delete entries during iteration; removing through the set
    	// itself here would throw ConcurrentModificationException.
    	for (Iterator<VCFHeaderLine> iter=headerLines.iterator(); iter.hasNext(); ) {
    		VCFHeaderLine headerLine = iter.next();
    		// The input's fileDate is dropped so that only the date of this run, added below,
    		// remains.
    		if (headerLine.getKey().equals("fileDate")) {
    			iter.remove();
    		}
    		else if (headerLine instanceof VCFFormatHeaderLine) {
	    		VCFFormatHeaderLine formatHeaderLine = (VCFFormatHeaderLine)headerLine;
	    		if (formatTags.contains(formatHeaderLine.getID())) {
	    			iter.remove();
	    		}
    		}
    	}

        String vcfSource = VCF_SOURCE;
        String version = SVToolkitVersion.getToolkitVersion();
        if (version != null) {
        	vcfSource += "_v" + version;
        }
    	
        // The new date and source lines, and the FORMAT lines after them, are appended after all
        // retained input lines, so they appear last in insertion order.
        headerLines.add(new VCFHeaderLine("fileDate", formatVCFFileDate(new Date())));
        headerLines.add(new VCFHeaderLine("source", vcfSource));

        headerLines.add(new VCFFormatHeaderLine("GT", 1, VCFHeaderLineType.String, "Genotype"));
        headerLines.add(new VCFFormatHeaderLine("GQ", 1, VCFHeaderLineType.Integer, "Genotype Quality"));
        headerLines.add(new VCFFormatHeaderLine("GP", VCFHeaderLineCount.G, VCFHeaderLineType.Float, "Genotype likelihoods"));
        headerLines.add(new VCFFormatHeaderLine("GL", VCFHeaderLineCount.G, VCFHeaderLineType.Float, "Genotype likelihoods with no frequency prior"));
        headerLines.add(new VCFFormatHeaderLine("CN", 1, VCFHeaderLineType.Integer, "Copy number genotype for imprecise events"));
        headerLines.add(new VCFFormatHeaderLine("CNQ", 1, VCFHeaderLineType.Float, "Copy number genotype quality for imprecise events"));
        headerLines.add(new VCFFormatHeaderLine("CNP", VCFHeaderLineCount.UNBOUNDED, VCFHeaderLineType.Float, "Copy number likelihoods"));
        headerLines.add(new VCFFormatHeaderLine("CNL", VCFHeaderLineCount.UNBOUNDED, VCFHeaderLineType.Float, "Copy number likelihoods with no frequency prior"));
        headerLines.add(new VCFFormatHeaderLine("CNF", 1, VCFHeaderLineType.Float, "Estimate of fractional copy number"));
        headerLines.add(new VCFFormatHeaderLine("GSPC", 1, VCFHeaderLineType.Integer, "Number of supporting read pairs for structural variant alleles"));
        headerLines.add(new VCFFormatHeaderLine("FT", 1, VCFHeaderLineType.String, "Per-sample genotype filter"));

        // Sample column order follows sampleList; a repeated sample name collapses to one column.
        return new VCFHeader(headerLines, new LinkedHashSet<String>(sampleList));
    }

    /**
     * Converts a CNP to a VariantContext
     * @param cnp The input CNP variant
     * @param attributeMap Map of additional attribute key-value pairs to be added to the output VariantContext (this may be null)
     * @param genotypeList List of genotypes obtained from genotyping (this may be null)
     * @return The converted VariantContext
     */
    public VariantContext createVariantContext(CNP cnp, Map<String,Object> attributeMap, List<CNGenotype> genotypeList) {
    	// A VariantContext cached on the CNP under the key "VC" takes precedence, and the
    	// coordinate checks in createVariantContext(CNP) are then skipped; the cast assumes that
    	// attribute holds a VariantContext.
    	VariantContext vc = (VariantContext)cnp.getAttribute("VC");
    	if (vc == null) {
    		vc = createVariantContext(cnp);
    	}

    	if (attributeMap != null) {
    		// Entries from attributeMap overwrite existing keys. For example, existing {END=500,
    		// SVTYPE=DEL} merged with {END=510, GSNPAIRS=7} gives {END=510, SVTYPE=DEL,
    		// GSNPAIRS=7}. Because the puts go into a copy, the attribute map of the old context
    		// is never written to.
    		Map<String,Object> attrMap = new HashMap<String,Object>(vc.getAttributes());
    		for (Map.Entry<String, Object> entry : attributeMap.entrySet()) {
    			attrMap.put(entry.getKey(), entry.getValue());
    		}
    		vc = VariantContextUtilities.modifyAttributes(vc, attrMap);
    	}
    	
    	if (genotypeList != null) {
        	// The conversion relies on the reference allele being first, so a context whose first
        	// allele is not the reference is rejected before any genotype is built.
        	List<Allele> vcAlleles = new ArrayList<Allele>(vc.getAlleles());
        	if (!vcAlleles.get(0).isReference()) {
        		throw new RuntimeException("Malformed variant context: " + cnp.getCnpId());
        	}
        	// An empty genotype list yields an empty genotype list here, which still replaces any
        	// genotypes the context held.
        	List<Genotype> vcGenotypes = convertGenotypes(cnp, genotypeList, vcAlleles);
        	vc = VariantContextUtilities.modifyGenotypes(vc, vcGenotypes);
    	}

    	return vc;
    }
    
    /**
     * Creates a VariantContext from a CNP, without genotypes.
     * @param cnp The input CNP variant
     * @return The created VariantContext
     */
    public VariantContext createVariantContext(CNP cnp) {
    	// position of first base of reference allele in the variant context
    	int vcStart = cnp.getLeftEnd() + 1;
    	// position of last base of reference allele in the variant context
    	int vcEnd = cnp.getRightStart() - 1;

    	// Explicit VCSTART and VCEND attributes override the flanking-based coordinates; any
    	// Number type is accepted and truncated to int.
    	if (cnp.getAttribute("VCSTART") != null) {
    		vcStart = ((Number)cnp.getAttribute("VCSTART")).intValue();
    	}
    	if (cnp.getAttribute("VCEND") != null) {
    		vcEnd = ((Number)cnp.getAttribute("VCEND")).intValue();
    	}
    	
    	// A single-base event with start equal to end is allowed. For example, leftEnd 1000 and
    	// rightStart 2001 give 1001 to 2000, which passes, but leftEnd 1000 and rightStart 1001
    	// give start 1001 and end 1000, which throws.
    	if (vcStart <= 0 || vcEnd <= 0 || vcEnd < vcStart) {
    		throw new RuntimeException("Invalid cnp coordinates: " + cnp.getCnpId() + " " + vcStart + " " + vcEnd);
    	}

    	// A null type defaults to DEL, which sets both the symbolic ALT allele and the SVTYPE
    	// attribute.
    	String cnpType = cnp.getCnpType();
    	if (cnpType == null) {
    		cnpType = "DEL";
    	}
    	
        // Only the single base at vcStart is fetched; it is the whole reference allele, while END
        // carries the extent of the event.
        String base = mReferenceSequenceFile.getSequence(cnp.getChromosome(), vcStart, vcStart);
        base = fixAlleleBases(base);
    	Allele refAllele = Allele.create(base, true);
    	// For example, type DEL gives the symbolic allele <DEL>, with no sequence of its own.
    	Allele altAllele = Allele.create("<" + cnpType + ">");

    	List<Allele> vcAlleles = new ArrayList<Allele>(2);
    	vcAlleles.add(refAllele);
    	vcAlleles.add(altAllele);

    	// The context carries no genotypes and no filters here, and its quality is NaN; genotypes
    	// are attached later by the three-argument overload.
    	List<Genotype> vcGenotypes = null;
    	Set<String> vcFilters = null;
    	Map<String,Object> vcAttributes = new HashMap<String,Object>();
    	vcAttributes.put("END", vcEnd);
    	vcAttributes.put("SVTYPE", cnpType);

    	return VariantContextUtilities.createVariantContext(cnp.getCnpId(), cnp.getChromosome(), vcStart, vcEnd, 
    			vcAlleles, vcGenotypes, Double.NaN, vcFilters, vcAttributes);
    }
    
    // converts CNGenotype to Genotype
    private List<Genotype> convertGenotypes(CNP cnp, List<CNGenotype> cnGenotypeList, List<Allele> vcAlleles) {
    	// Each CNGenotype maps to one Genotype in input order, using the allele list so the
    	// reference allele stays at index 0.
    	List<Genotype> genotypeList = new ArrayList<Genotype>(cnGenotypeList.size());
    	for (CNGenotype gt : cnGenotypeList) {
    		genotypeList.add(GenotypingUtilities.convertGenotype(cnp, gt, vcAlleles));
    	}

    	// One placeholder genotype is appended only when at least one real genotype was converted,
    	// so an empty input returns an empty list.
    	if (!genotypeList.isEmpty()) {
    		genotypeList.add(createDummyFilteredGenotype(vcAlleles));
    	}

    	return genotypeList;
    }

    // Allele.create will fail for invalid characters - replace them with 'N'
    private String fixAlleleBases(String bases) {
    	// The character scan runs only when htsjdk rejects the bases; accepted input is returned
    	// unchanged. Only A, C, G, T and N in either case are kept, so "acgM" becomes "acgN" and a
    	// lone "R" becomes "N".
    	if (!Allele.acceptableAlleleBases(bases)) {
    		char[] array = bases.toCharArray();
    		for (int i=0; i<array.length; i++) {
	    		switch (array[i]) {
	    		case 'A':
	    		case 'C':
	    		case 'G':
	    		case 'T':
	    		case 'N':
	    		case 'a':
	    		case 'c':
	    		case 'g':
	    		case 't':
	    		case 'n':
	    			break;
	    		default:
	    			array[i] = 'N';
	    		}
    		}
	    	bases = new String(array);
    	}
    	return bases;
    }
    
    /**
     * The placeholder has an empty sample name, a single reference allele from index 0 of the
     * supplied list, the FAIL filter and no attributes.
     */
    private Genotype createDummyFilteredGenotype(List<Allele> alleles) {
    	List<Allele> gtAlleles = new ArrayList<Allele>();
    	gtAlleles.add(alleles.get(0));
    	List<String> gtFilters = new ArrayList<String>();
    	gtFilters.add("FAIL");
    	Map<String,Object> gtAttributes = new HashMap<String,Object>();
    	return GenotypeUtilities.createGenotype("", gtAlleles, 0.0, gtFilters, gtAttributes, false);
    }
    
    /**
     * A new SimpleDateFormat is made on each call, giving eight digits of year, month and day in
     * the default time zone.
     */
    private String formatVCFFileDate(Date date) {
    	return new SimpleDateFormat("yyyyMMdd").format(date);
    }
}
