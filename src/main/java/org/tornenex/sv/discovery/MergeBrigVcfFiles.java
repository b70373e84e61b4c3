package org.tornenex.sv.discovery;

import htsjdk.variant.variantcontext.Allele;
import htsjdk.variant.variantcontext.VariantContext;
import htsjdk.variant.vcf.VCFHeader;
import htsjdk.variant.vcf.VCFHeaderLine;
import htsjdk.variant.vcf.VCFHeaderLineCount;
import htsjdk.variant.vcf.VCFHeaderLineType;
import htsjdk.variant.vcf.VCFInfoHeaderLine;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.tornenex.gatk.utils.commandline.Argument;
import org.tornenex.gatk.utils.commandline.Input;
import org.tornenex.gatk.utils.commandline.Output;
import org.tornenex.sv.commandline.ArgumentException;
import org.tornenex.sv.commandline.CommandLineParser;
import org.tornenex.sv.commandline.CommandLineProgram;
import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.GenomeIntervalComparator;
import org.tornenex.sv.util.fasta.IndexedFastaFile;
import org.tornenex.sv.util.vc.VariantContextUtilities;
import org.tornenex.sv.util.vcf.VCFReader;
import org.tornenex.sv.util.vcf.VCFWriter;
import org.tornenex.sv.util.vcf.VCFWriterFactory;

/**
 * Merges multiple VCF files into a single file.  Sites sharing the same GSDEPTHINTERVAL are combined into one
 * CNV site whose ORIGINALID field lists the IDs of the merged input sites.
 *
 * Usage Example:
 * java -jar $JAR org.tornenex.sv.discovery.MergeBrigVcfFiles -vcfFile brigs.vcf* -mergedVcfFile merged.vcf -referenceFile $REF_FASTA
 */
public class MergeBrigVcfFiles extends CommandLineProgram {

    /**
     * The VCF files to merge.
     */
    @Input(fullName="vcfFile",shortName="vcfFile",required=true,doc="VCF files to merge")
    private List<File> mVcfFileList = null;

    /**
     * Reference fasta file (must exist in the same folder and have an index (.fai) file)
     */
    @Argument(fullName="referenceFile",shortName="R",required=true,doc="Reference fasta file")
    private File mReferenceFileArg = null;

    /**
     * Fasta reference file.
     */
    private IndexedFastaFile mReferenceFile = null;

    /**
     * Output merged VCF file.
     */
    @Output(fullName="mergedVcfFile",shortName="mergedVcfFile",doc="Merged VCF file",required=true)
    private File mMergedVcfFile = null;

    public static void main(String[] args) throws Exception {
        run(new MergeBrigVcfFiles(),args);
    }

    protected int run() {
        // Initialize reference sequence file
        mReferenceFile = IndexedFastaFile.open(mReferenceFileArg);

        // Merge the VCF files
        mergeVCFFiles();

        return 0;
    }

    private void mergeVCFFiles() {
        VCFWriterFactory vcfWriterFactory = new VCFWriterFactory(mReferenceFile);
        VCFWriter vcfWriter = vcfWriterFactory.createVCFWriter(mMergedVcfFile);
        VCFHeader header = null;

        List<File> vcfFileList = CommandLineParser.parseFileList(mVcfFileList);

        // The original VariantContext IDs are not retained.  Instead, we aggregate them in the ORIGINALID aggregated INFO field.
        Map<GenomeInterval,List<String>> brigIntervalMap = new TreeMap<GenomeInterval, List<String>>(new GenomeIntervalComparator(mReferenceFile)); // Brig interval to original variant IDs list
        // Reader pass to collect all variants and IDs, so they can be processed in sorted order
        for(File file : vcfFileList) {
            VCFReader vcfReader = new VCFReader(file);
            // The header comes from the first file only. Header lines found only in later files
            // are not carried over.
            if (header == null) {
                header = vcfReader.getHeader();
            }
            for(VariantContext vc : vcfReader) {
                String depthIntervalText = VariantContextUtilities.getAttributeAsString(vc, "GSDEPTHINTERVAL");
                // A single site without GSDEPTHINTERVAL aborts the whole merge. The reader and the
                // writer are closed first.
                if (depthIntervalText == null) {
                    vcfReader.close();
                    vcfWriter.close();
                    throw new ArgumentException("No GSDEPTHINTERVAL found for site " + VariantContextUtilities.getSiteText(vc));
                }
                GenomeInterval depthInterval = GenomeInterval.parse(depthIntervalText);
                List<String> originalIds = brigIntervalMap.get(depthInterval);
                if (originalIds == null) {
                    originalIds = new ArrayList<String>();
                    brigIntervalMap.put(depthInterval, originalIds);
                }
                // IDs are kept in file and record order, and duplicates are retained. For example,
                // two inputs sharing chr1:1001-2000 yield ORIGINALID=a,b.
                originalIds.add(vc.getID());
            }
            vcfReader.close();
        }

        // Output sites with aggregated input IDs.
        vcfWriter.writeHeader(updateVCFHeader(header));
        for (Map.Entry<GenomeInterval, List<String>> entry : brigIntervalMap.entrySet()) {
            GenomeInterval interval = entry.getKey();
            // The new ID is derived only from the interval: chr1:1001-2000 becomes
            // CNV_chr1_1001_2000.
            String id = "CNV_" + interval.getSequenceName() + "_" + interval.getStart() + "_" + interval.getEnd();
            String originalIds = StringUtils.join(entry.getValue(), ",");
            Map<String, Object> vcAttributes = new HashMap<String, Object>();
            vcAttributes.put("END", String.format("%d", interval.getEnd()));
            vcAttributes.put("SVTYPE", "CNV");
            vcAttributes.put("ORIGINALID", originalIds);

            // The reference allele is N and the alternate is the symbolic <CNV>. No genotypes are
            // written, QUAL is NaN, and every site is marked PASS.
            List<Allele> vcAlleles = Arrays.asList(Allele.create("N", true), Allele.create("<CNV>"));
            vcfWriter.add(VariantContextUtilities.createVariantContext(id,
                                                                       interval.getSequenceName(),
                                                                       interval.getStart(),
                                                                       interval.getEnd(),
                                                                       vcAlleles,
                                                                       null,
                                                                       Double.NaN,
                                                                       Collections.singleton("PASS"),
                                                                       vcAttributes));
        }

        vcfWriter.close();
    }

    /**
     * Updates a VCF header prior to writing a merged VCF.
     * For this tool, this means adding the ORIGINALID INFO field.
     * @param header Original VCF header
     * @return Updated VCF header
     */
    private VCFHeader updateVCFHeader(VCFHeader header) {
        // The LinkedHashSet keeps the input header order and appends ORIGINALID last.
        Set<VCFHeaderLine> headerLines = new LinkedHashSet<VCFHeaderLine>(header.getMetaDataInInputOrder());
        headerLines.add(new VCFInfoHeaderLine("ORIGINALID", VCFHeaderLineCount.UNBOUNDED, VCFHeaderLineType.String, "Original ID before merging"));
        return new VCFHeader(headerLines);
    }
}
