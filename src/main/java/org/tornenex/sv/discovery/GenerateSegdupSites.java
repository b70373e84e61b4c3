/*
 * Turns a UCSC segmental duplication track into CNV sites in a VCF. Each data row names two
 * intervals; the row is kept only if it is ordered first in reference order, does not pair an
 * interval with itself, does not overlap its partner, and has a shorter side within the length
 * bounds. Sequence names can be renamed through an optional map file before comparison. Kept rows
 * become one CNV record over the first interval, with the second recorded in DUPINTERVALS. Records
 * are gathered in memory, sorted by reference order and written only when an output file is given;
 * otherwise the input is still parsed and validated.
 */
package org.tornenex.sv.discovery;

import htsjdk.variant.variantcontext.VariantContext;
import htsjdk.variant.vcf.VCFHeader;
import htsjdk.variant.vcf.VCFHeaderLine;
import htsjdk.variant.vcf.VCFHeaderLineCount;
import htsjdk.variant.vcf.VCFHeaderLineType;
import htsjdk.variant.vcf.VCFInfoHeaderLine;

import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tornenex.gatk.utils.commandline.Argument;
import org.tornenex.gatk.utils.commandline.Input;
import org.tornenex.gatk.utils.commandline.Output;
import org.tornenex.sv.commandline.ArgumentException;
import org.tornenex.sv.commandline.CommandLineParser;
import org.tornenex.sv.commandline.CommandLineProgram;
import org.tornenex.sv.common.VCFFormatter;
import org.tornenex.sv.util.CNP;
import org.tornenex.sv.util.FileUtilities;
import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.fasta.IndexedFastaFile;
import org.tornenex.sv.util.vc.VariantContextComparator;
import org.tornenex.sv.util.vcf.VCFWriter;

/**
 * Creates VCF events from segdups.
 */
public class GenerateSegdupSites extends CommandLineProgram {

    /**
     * If true, debugging output will be dumped to the console.
     */
    @Argument(fullName = "debug", shortName = "debug", doc = "Turn on debugging output (default false)", required = false)
    private String mDebugArg = null;

    /**
     * Stays false unless the debug argument parses as true.
     */
    private boolean mDebug = false;

    /**
     * Input file (UCSC segdup track file).
     */
    @Input(fullName = "segdupFile", shortName = "segdupFile", doc = "Input file (UCSC segdup track file)", required = true)
    private File mInputFile = null;

    /**
     * Output VCF file
     */
    @Output(fullName="outputFile",shortName = "O",doc="Output VCF file", required = false)
    private File mOutputFile = null;

    /**
     * The reference sequence file.  This file must exist in the same folder and have an index (.fai) file.
     */
    @Argument(fullName = "referenceSequence", shortName = "R", doc = "Reference sequence indexed fasta file", required = true)
    private File mReferenceFileArg = null;

    /**
     * Supplies sequence order for pair selection and sorting, and reference data for the VCF
     * formatter.
     */
    private IndexedFastaFile mReferenceFile = null;

    @Argument(fullName = "minLength", shortName = "minLength", doc = "Minimum length of variants to generate (default zero)", required = false)
    private Integer mMinLength = 0;

    @Argument(fullName = "maxLength", shortName = "maxLength", doc = "Maximum length of variants to generate (default unlimited)", required = false)
    private Integer mMaxLength = null;

    /**
     * Sequence name map file (to translate sequence names).
     */
    @Argument(fullName = "sequenceMapFile", shortName = "sequenceMapFile", doc = "Map file to translate sequence names", required = false)
    private File mSequenceMapFile = null;

    /**
     * Stays null when no map file is given, and names then pass through unchanged.
     */
    private Map<String,String> mSequenceMap = null;

    private VCFFormatter mVCFFormatter = null;

	public static void main(String[] args) throws Exception {
        run(new GenerateSegdupSites(),args);
    }

    protected int run() throws Exception {
        if (mDebugArg != null) {
            mDebug = CommandLineParser.parseBoolean(mDebugArg);
        }
        // Opened before the input so it can order sequence names during parsing.
        mReferenceFile = IndexedFastaFile.open(mReferenceFileArg);
        if (mSequenceMapFile != null) {
            mSequenceMap = FileUtilities.parseStringMap(mSequenceMapFile);
        }

        LineNumberReader reader = new LineNumberReader(new FileReader(mInputFile));
        VCFWriter vcfWriter = null;
        try {
            String header = reader.readLine();
            if (header == null) {
                throw new ArgumentException("Empty input file: " + mInputFile);
            }
            // A header line that does not begin with "#bin" is rejected before any rows are read.
            if (!header.startsWith("#bin")) {
                throw new ArgumentException("Invalid header for UCSC segdup track file: " + mInputFile);
            }

            mVCFFormatter = new VCFFormatter();
            mVCFFormatter.setReferenceSequenceFile(mReferenceFile);
            // The header is written only when there is somewhere to write records.
            if (mOutputFile != null) {
                List<VCFHeaderLine> headerLines = new ArrayList<VCFHeaderLine>(mVCFFormatter.getDiscoveryHeaders());
                headerLines.addAll(getCustomHeaders());
                VCFHeader vcfHeader = mVCFFormatter.createDiscoveryVCFHeader(headerLines);
                vcfWriter = mVCFFormatter.createVCFWriter(mOutputFile);
                vcfWriter.writeHeader(vcfHeader);
            }

            List<VariantContext> vcList = new ArrayList<VariantContext>();

            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                String[] fields = line.split("\t");
                // Each data row must have exactly 30 tab-separated columns; otherwise the run
                // stops and reports the line number.
                if (fields.length != 30) {
                    throw new ArgumentException("Invalid input line " + mInputFile + ", line " + reader.getLineNumber() + ": " + line);
                }
                // Columns 1-3 give the first interval and columns 7-9 the second, translated
                // before any comparison.
                String chr1 = translateSequenceName(fields[1]);
                int start1 = Integer.parseInt(fields[2]);
                int end1 = Integer.parseInt(fields[3]);
                String chr2 = translateSequenceName(fields[7]);
                int start2 = Integer.parseInt(fields[8]);
                int end2 = Integer.parseInt(fields[9]);
                String strand = fields[6];

                // Process each pair once (first interval ordered first) and skip self-pairs
                int cmp = mReferenceFile.compare(chr1,chr2);
                // Rows where the first interval sorts after the second are skipped, as are rows
                // whose two intervals are identical. On one sequence, a 100-200 / 500-600 row is
                // kept and a 500-600 / 100-200 row is dropped. Equal starts with different ends
                // are kept.
                if (cmp > 0 || (cmp == 0 && start1 > start2) || (chr1.equals(chr2) && (start1 == start2) && (end1 == end2))) {
                    continue;
                }

                // Track coordinates are 0-based half-open; adding 1 to the start gives 1-based
                // inclusive bounds, so 999..2000 becomes 1000-2000.
                GenomeInterval interval1 = new GenomeInterval(chr1,start1+1,end1);
                GenomeInterval interval2 = new GenomeInterval(chr2,start2+1,end2);
                // An overlapping pair is reported on the console and produces no site.
                if (interval1.overlaps(interval2)) {
                    System.out.println("#WARN: Skipping overlapping segdups: " + interval1 + " and " + interval2);
                    continue;
                }

                // The shorter of the two copies decides whether the length bounds are met.
                int variantLength = StrictMath.min(interval1.getLength(),interval2.getLength());
                if (variantLength < mMinLength || ((mMaxLength != null) && (variantLength > mMaxLength))) {
                    continue;
                }

                if (mDebug) {
                    System.out.println("#DBG: " + chr1 + '\t' + start1 + '\t' + end1 + '\t' + chr2 + '\t' + start2 + '\t' + end2 + '\t' + interval1.getLength() + '\t' + interval2.getLength() + '\t' + variantLength);
                }
                if (variantLength <= 0) {
                    continue; // A violation of the most restrictive length criterion (less than one base duplicated)
                }

                // The ID repeats the 1-based coordinates of both intervals, so it is unique per
                // kept row.
                String variantId = "GS_SD_M2_" + chr1 + "_" + (start1 + 1) + "_" + end1 + "_" + chr2 + "_" + (start2 + 1) + "_" + end2;
                vcList.add(createVariantContextM2(variantId,interval1,interval2));
            }

            if (vcfWriter != null) {
                // Rows arrive in track order, so the sites are sorted by reference order before
                // writing.
                Collections.sort(vcList,new VariantContextComparator(mReferenceFile));
                for(VariantContext vc : vcList) {
                    vcfWriter.add(vc);
                }
            }
        } finally {
            // Runs even after a bad row, so the reader and any started writer are always closed.
            reader.close();
            if (vcfWriter != null) {
                vcfWriter.close();
            }
        }

        return 0;
    }

    /**
     * Returns a list of header lines pertaining to data in the INFO column.
     */
    private List<VCFHeaderLine> getCustomHeaders() {
        List<VCFHeaderLine> headerLines = new ArrayList<VCFHeaderLine>();
        headerLines.add(new VCFInfoHeaderLine("DUPINTERVALS",VCFHeaderLineCount.UNBOUNDED,VCFHeaderLineType.String,"Duplicated intervals"));
        headerLines.add(new VCFInfoHeaderLine("GSSOURCE",1,VCFHeaderLineType.String,"Source of site model"));
        return headerLines;
    }

    private VariantContext createVariantContextM2(String variantId, GenomeInterval interval1, GenomeInterval interval2) {
        String chr1 = interval1.getSequenceName();
        int start1 = interval1.getStart();
        int end1 = interval1.getEnd();
        String chr2 = interval2.getSequenceName();
        int start2 = interval2.getStart();
        int end2 = interval2.getEnd();

        Map<String,Object> attrMap = new HashMap<String,Object>();
        attrMap.put("GSSOURCE","SD");
        attrMap.put("SVTYPE","CNV");
        // SVLEN is the first interval's length, not the shorter-side length used for filtering.
        attrMap.put("SVLEN",(end1-start1+1));
        attrMap.put("GSCOORDS",String.format("%d,%d,%d,%d",start1,start1,end1,end1));
        // The partner copy is stored as a sequence:start-end string.
        attrMap.put("DUPINTERVALS",String.format("%s:%d-%d",chr2,start2,end2));

        CNP m2cnp = new CNP(variantId,chr1,start1,start1-1,end1+1,end1);
        m2cnp.setCnpType("CNV");
        return mVCFFormatter.createVariantContext(m2cnp,attrMap,null);
    }

    /**
     * Translates the sequence name, if a sequence map has been specified.  If no mapping exists, the original
     * sequence name is returned.
     */
    private String translateSequenceName(final String seqName) {
        if (mSequenceMap != null) {
            // Names missing from the map are returned unchanged.
            String translation = mSequenceMap.get(seqName);
            if (translation != null) {
                return translation;
            }
        }
        return seqName;
    }
}
