package org.tornenex.sv.annotation;

import htsjdk.variant.variantcontext.Allele;
import htsjdk.variant.variantcontext.VariantContext;
import htsjdk.variant.vcf.VCFHeaderLine;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.tornenex.gatk.utils.commandline.ArgumentCollection;
import org.tornenex.sv.commandline.ArgumentException;
import org.tornenex.sv.util.FileUtilities;
import org.tornenex.sv.util.GeneticCode;
import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.SequenceUtilities;
import org.tornenex.sv.util.gtf.GTFGene;
import org.tornenex.sv.util.gtf.GTFRecord;
import org.tornenex.sv.util.gtf.GTFTranscript;
import org.tornenex.sv.util.vc.VariantContextUtilities;

public class VariantEffectAnnotator extends SVAnnotator {
    @ArgumentCollection
    private VariantEffectAnnotatorArgDoc mArgDoc = new VariantEffectAnnotatorArgDoc();

    private GTFGeneTrack mGeneTrack = null;
    private Map<String,String> mGeneDescriptionMap = null;

    /**
     * Initializes the annotator.  Called by GATK infrastructure.
     */
    @Override
    public void initialize() {
        super.initialize();
        if (getArguments().getGeneTrackFile() == null) {
            throw new ArgumentException("Required argument geneTrackFile not supplied");
        }
        mGeneTrack = createGeneTrack();
        if (getArguments().getGeneDescriptionFile() != null) {
            mGeneDescriptionMap = parseGeneDescriptionFile(getArguments().getGeneDescriptionFile());
        }
        if (getWriteReport()) {
            writeReportHeader();
        }
    }

    /**
     * Returns the VCF header elements to append to a VCF header.
     * @return null
     */
    @Override
    public List<VCFHeaderLine> getDescriptions() {
        return null;
    }

    private void writeReportHeader() {
        StringBuilder builder = new StringBuilder();
        addField(builder, "CHROM");
        addField(builder, "POS");
        addField(builder, "ID");
        addField(builder, "REFALLELE");
        addField(builder, "ALTALLELE");
        addField(builder, "GENEID");
        addField(builder, "GENENAME");
        addField(builder, "TRANSCRIPT");
        addField(builder, "CATEGORY");
        getReportWriter().println(builder.toString());
    }

    private void writeReportLine(VariantContext vc, GenomeInterval interval, VariantEffectSummary summary) {
        StringBuilder builder = new StringBuilder();
        addField(builder, interval.getSequenceName());
        addField(builder, interval.getStart());
        addField(builder, formatString(vc.getID()));
        if (summary == null) {
            addField(builder, formatString(vc.getReference().getBaseString()));
            addField(builder, formatAltAlleles(vc));
            addField(builder, "NA");
            addField(builder, "NA");
            addField(builder, "NA");
            addField(builder, "NA");
        } else {
            addField(builder, formatString(summary.getReferenceAllele()));
            addField(builder, formatString(summary.getAlternateAllele()));
            addField(builder, formatString(summary.getGeneId()));
            addField(builder, formatString(summary.getGeneName()));
            addField(builder, formatString(summary.getTranscriptId()));
            addField(builder, formatString(summary.getCategory()));
        }
        getReportWriter().println(builder.toString());
    }

    /**
     * Classify VariantContext based on position overlap and effect on reading frame.
     * @param vc VCF record
     * @return null
     */
    @Override
    public Map<String, Object> annotate(VariantContext vc) {
        GenomeInterval interval = getVariantInterval(vc);
        List<GeneAnnotation> geneList = mGeneTrack.getAnnotations(interval);
        if (geneList == null || geneList.isEmpty()) {
            if (getWriteReport()) {
                writeReportLine(vc, interval, null);
            }
        } else {
            // Variant may overlap multiple genes
            for (GeneAnnotation gene : geneList) {
                // Classify variant effect on each transcript and on each allele
                List<VariantEffectSummary> summaryList = classifyVariant(vc, gene);
                if (getWriteReport()) {
                    if (summaryList == null || summaryList.isEmpty()) {
                        writeReportLine(vc, interval, null);
                    } else {
                        for (VariantEffectSummary summary : summaryList) {
                            writeReportLine(vc, interval, summary);
                        }
                    }
                }
            }
        }
        return null;
    }

    private List<VariantEffectSummary> classifyVariant(VariantContext vc, GeneAnnotation gene) {
        List<VariantEffectSummary> resultList = new ArrayList<>();
        for (GeneTranscriptAnnotation txAnnotation : gene.getTranscriptAnnotations()) {
            // Classify the variant against each transcript of the gene
            List<VariantEffectSummary> txEffectList = classifyVariant(vc, txAnnotation);
            resultList.addAll(txEffectList);
        }
        return resultList;
    }

    /**
     * Returns one or more VariantEffectSummary records classifying the effect of the site variant on the gene transcript.
     * The variant is classified for each alternate allele.
     * @param vc site variant
     * @param txAnnotation gene transcript annotation overlapping the site
     * @return variant effect summary record(s)
     */
    private List<VariantEffectSummary> classifyVariant(VariantContext vc, GeneTranscriptAnnotation txAnnotation) {
        List<VariantEffectSummary> resultList = new ArrayList<>();
        String refString = vc.getReference().getBaseString();
        if (isNullString(refString)) {
            return resultList;
        }
        String psvAltString = getPSVAltAlleleString(vc);
        if (psvAltString != null) {
            // Handle PSV symbolic allele
            VariantEffectSummary summary = classifyVariantAllele(vc, refString, psvAltString, txAnnotation);
            if (summary != null) {
                resultList.add(summary);
            }
        } else {
            // Check each alternate allele
            for (Allele altAllele : vc.getAlternateAlleles()) {
                String altString = altAllele.getBaseString();
                if(!isNullString(altString)) {
                    VariantEffectSummary summary = classifyVariantAllele(vc, refString, altString, txAnnotation);
                    if (summary != null) {
                        resultList.add(summary);
                    }
                }
            }
        }
        return resultList;
    }

    private String getPSVAltAlleleString(VariantContext vc) {
        Allele refAllele = vc.getReference();
        if (isNullString(refAllele.getBaseString())) {
            return null;
        }
        List<Allele> altAlleles = vc.getAlternateAlleles();
        if (altAlleles.size() == 1 && altAlleles.get(0).getDisplayString().equals("<CNV>")) {
            // Extract PSV alt allele and process as single alt allele
            String altString = VariantContextUtilities.getAttributeAsString(vc, "PSVALLELE");
            if (isNullString(altString)) {
                altString = VariantContextUtilities.getAttributeAsString(vc, "ALLELE");   // Fall back to ALLELE attribute
            }
            if (isNullString(altString)) {
                return null;
            }
            return altString;
        }
        return null;
    }

    private VariantEffectSummary classifyVariantAllele(VariantContext vc, String refString, String altString, GeneTranscriptAnnotation txAnnotation) {
        if (refString == null || altString == null) {
            return null;
        }
        // If alt allele is same as reference allele, no effect: return null
        if (refString.equals(altString)) {
            return null;
        }
        // Trim identical alleles off the ends
        while (refString.length() > 1 && altString.length() > 0 &&
               refString.charAt(refString.length() - 1) == altString.charAt(altString.length() - 1)) {
            refString = refString.substring(0, refString.length() - 1);
            altString = altString.substring(0, altString.length() - 1);
        }
        String seqName = vc.getContig();
        int pos = vc.getStart();
        int endPos = pos + refString.length() - 1;
        String category = null;
        // Detect splice variants overlapping exon in CDS region
        if (isSpliceVariant(txAnnotation, seqName, pos, endPos)) {
            category = "SPLICE";
        } else if (!variantOverlapsTranscript(txAnnotation, seqName, pos, endPos)) {
            return null;
        } else if (refString.length() != altString.length()) {
            // Length-changing variants are classified as insertions or deletions
            category = (refString.length() < altString.length()) ? "INS" : "DEL";
        } else {
            String refResidues = getAffectedProtein(txAnnotation, seqName, pos, endPos, refString);
            String altResidues = getAffectedProtein(txAnnotation, seqName, pos, endPos, altString);
            int txOffset = getTranscriptOffset(txAnnotation, seqName, pos);
            int codon = txOffset / 3 + 1;
            System.out.println("#DBG: VEA @"+pos+" txOffset="+txOffset+" codon="+codon+" "+refResidues+" -> "+altResidues);
            if (hasPrematureStop(refResidues, altResidues)) {
                category = "STOP";
            } else {
                category = refResidues.equals(altResidues) ? "SYN" : "NSYN";
            }
        }
        return makeEffectSummary(vc, refString, altString, txAnnotation, category);
    }

    private VariantEffectSummary makeEffectSummary(VariantContext vc, String refAllele, String altAllele, GeneTranscriptAnnotation txAnnotation, String category) {
        if (altAllele.length() == 0) {
            altAllele = "-";
        }
        return new VariantEffectSummary(vc, refAllele, altAllele, txAnnotation, category);
    }

    private boolean hasPrematureStop(String refResidues, String altResidues) {
        int length = refResidues.length();
        if (length != altResidues.length()) {
            throw new IllegalArgumentException("Ref and alt alleles have different lengths");
        }
        for (int i = 0; i < length; i++) {
            if (refResidues.charAt(i) == '*') {
                // Stop-codon on reference allele
                break;
            } else if (altResidues.charAt(i) == '*') {
                // Stop-codon on alt allele
                return true;
            }
        }
        return false;
    }

    private boolean isSpliceVariant(GeneTranscriptAnnotation txAnnotation, String seqName, int start, int end) {
        final int spliceSiteLength = 2;     // Number of bases before/after exon boundary to consider for splice site
        GTFTranscript transcript = txAnnotation.getTranscriptModel();
        if (!transcript.getSequenceName().equals(seqName)) {
            return false;   // sanity check
        }
        // Detect variants overlapping exon boundary
        List<GTFRecord> cdsRecords = transcript.getCDSRecords();
        int nExons = cdsRecords.size();
        for (int i = 0; i < nExons; i++) {
            GTFRecord cdsRecord = cdsRecords.get(i);
            int cdsStart = cdsRecord.getStart();
            int cdsEnd = cdsRecord.getEnd();
            if (i > 0 && start < cdsStart && end + spliceSiteLength >= cdsStart) {
                // Variant overlaps splice site at intron -> exon boundary
                return true;
            }
            if (i < nExons - 1 && start <= cdsEnd + spliceSiteLength && end > cdsEnd) {
                // Variant overlaps splice site at exon -> intron boundary
                return true;
            }
        }
        // No exon boundary overlap
        return false;
    }

    private boolean variantOverlapsTranscript(GeneTranscriptAnnotation txAnnotation, String seqName, int start, int end) {
        GTFTranscript transcript = txAnnotation.getTranscriptModel();
        if (!transcript.getSequenceName().equals(seqName)) {
            return false;   // sanity check
        }
        List<GTFRecord> cdsRecords = transcript.getCDSRecords();
        for (GTFRecord cdsRecord : cdsRecords) {
            int cdsStart = cdsRecord.getStart();
            int cdsEnd = cdsRecord.getEnd();
            if (start <= cdsEnd && end >= cdsStart) {
                // Overlap found
                return true;
            }
        }
        // No overlap with CDS
        return false;
    }

    private String getAffectedProtein(GeneTranscriptAnnotation txAnnotation, String seqName, int start, int end, String altAllele) {
        String codonDNA = getAffectedCodonDNA(txAnnotation, seqName, start, end, altAllele);
        if (codonDNA == null) {
            return null;
        }
        return GeneticCode.translateSequence(codonDNA);
    }

    /**
     * Get the transcript sequence around the variant with the given alternate allele substituted
     * @param txAnnotation gene model element (transcript or exon)
     * @param seqName site chromosome
     * @param start site start
     * @param end site end
     * @param altAllele alternate allele
     * @return DNA of the codons overlapping the site, in transcript orientation, or null if the sequence does not match
     */
    private String getAffectedCodonDNA(GeneTranscriptAnnotation txAnnotation, String seqName, int start, int end, String altAllele) {
        if (end - start + 1 != altAllele.length()) {
            throw new IllegalArgumentException("Invalid alt allele");
        }
        GTFTranscript transcript = txAnnotation.getTranscriptModel();
        if (!transcript.getSequenceName().equals(seqName)) {
            return null;   // sanity check
        }
        int codonIndex = 0;
        char codonBuffer[] = new char[3];
        boolean codonOverlapsInterval = false;
        StringBuilder dnaBuffer = new StringBuilder();
        List<GTFRecord> cdsRecords = transcript.getCDSRecords();
        for (GTFRecord cdsRecord : cdsRecords) {
            int cdsStart = cdsRecord.getStart();
            int cdsEnd = cdsRecord.getEnd();
            String cdsSequence = getReferenceSequence(seqName, cdsStart, cdsEnd);
            if (cdsStart > end && codonIndex == 0) {
                // Finished exon containing last base of affected variant and all remaining CDS records are to the right
                break;
            }
            for (int pos = cdsStart; pos <= cdsEnd; pos++) {
                if (pos >= start && pos <= end) {
                    // Position overlaps event interval: use alt allele base
                    codonOverlapsInterval = true;
                    codonBuffer[codonIndex] = altAllele.charAt(pos - start);
                } else {
                    // Position outside event interval: use reference base
                    codonBuffer[codonIndex] = cdsSequence.charAt(pos - cdsStart);
                }
                if (codonIndex == 2 && codonOverlapsInterval) {
                    // Complete codon collected and it overlaps the affected event interval
                    dnaBuffer.append(codonBuffer);
                }
                codonIndex = (codonIndex + 1) % 3;
                if (codonIndex == 0) {
                    // Started looking for new codon
                    codonOverlapsInterval = false;
                    if (pos > end) {
                        // Last codon was the one containing the last base of the event interval
                        break;
                    }
                }
            }
        }
        String dna = dnaBuffer.toString();
        if (transcript.getStrand() == '-') {
            dna = SequenceUtilities.reverseComplement(dna);
        }
        return dna;
    }

    /**
     * Returns the transcript offset of a genome location.
     * @param txAnnotation annotation segment overlapping the genome location
     * @param seqName label of the annotation's sequence
     * @param pos genome location
     * @return offset of the genome location in the transcript excluding UTR, or -1 if the location is not in the CDS
     */
    private int getTranscriptOffset(GeneTranscriptAnnotation txAnnotation, String seqName, int pos) {
        GTFTranscript transcript = txAnnotation.getTranscriptModel();
        if (!transcript.getSequenceName().equals(seqName)) {
            return -1;   // sanity check
        }
        int txOffset = 0;
        List<GTFRecord> cdsRecords = transcript.getCDSRecords();
        for (GTFRecord cdsRecord : cdsRecords) {
            int cdsStart = cdsRecord.getStart();
            int cdsEnd = cdsRecord.getEnd();
            if (cdsStart <= pos && pos <= cdsEnd) {
                txOffset += (pos - cdsStart);
                return txOffset;
            }
            txOffset += (cdsEnd - cdsStart + 1);
        }
        return -1;
    }

    private String formatAltAlleles(VariantContext vc) {
        String psvAltString = getPSVAltAlleleString(vc);
        if (!isNullString(psvAltString)) {
            return psvAltString;
        }
        StringBuilder builder = new StringBuilder();
        for (Allele altAllele : vc.getAlternateAlleles()) {
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(altAllele.getBaseString());
        }
        return builder.toString();
    }

    private boolean isNullString(String s) {
        return s == null || s.length() == 0;
    }

    private String getReferenceSequence(String seqName, int start, int end) {
        return getReferenceFile().getSequence(seqName, start, end);
    }

    private String getGeneDescription(String geneName) {
        if (mGeneDescriptionMap == null) {
            return null;
        }
        return mGeneDescriptionMap.get(geneName);
    }

    private GTFGeneTrack createGeneTrack() {
        GTFGeneTrack geneTrack = new GTFGeneTrack(getReferenceFile(), getArguments().getGeneTrackFile());
        geneTrack.setSequenceTranslationMap(getArguments().getSequenceTranslationMap());
        geneTrack.setGeneTypeFilter(getArguments().getGeneTypeFilter());
        return geneTrack;
    }

    private Map<String,String> parseGeneDescriptionFile(File inputFile) {
        try {
            return FileUtilities.parseStringMap(inputFile);
        } catch (IOException exc) {
            throw new ArgumentException("Cannot read gene description file " + inputFile + ": " + exc.getMessage(), exc);
        }
    }

    private static class VariantEffectSummary {
        private VariantContext mVariantContext;
        private String mReferenceAllele;
        private String mAlternateAllele;
        private GeneTranscriptAnnotation mTranscript;
        private String mCategory;
        private String mGeneDescription;

        VariantEffectSummary(VariantContext vc, String refAllele, String altAllele, GeneTranscriptAnnotation txAnnotation, String category) {
            mVariantContext = vc;
            mReferenceAllele = refAllele;
            mAlternateAllele = altAllele;
            mTranscript = txAnnotation;
            mCategory = category;
        }

        public VariantContext getVariantContext() {
            return mVariantContext;
        }

        public String getReferenceAllele() {
            return mReferenceAllele;
        }

        public String getAlternateAllele() {
            return mAlternateAllele;
        }

        public GTFGene getGeneModel() {
            return mTranscript.getTranscriptModel().getGene();
        }

        public String getGeneId() {
            return getGeneModel().getGeneId();
        }

        public String getGeneName() {
            return getGeneModel().getGeneName();
        }

        public String getTranscriptId() {
            return mTranscript.getTranscriptId();
        }

        public String getChromosome() {
            return mVariantContext.getContig();
        }

        public int getVariantPosition() {
            return mVariantContext.getStart();
        }

        public String getCategory() {
            return mCategory;
        }

        public String getGeneDescription() {
            return mGeneDescription;
        }

    }
}
