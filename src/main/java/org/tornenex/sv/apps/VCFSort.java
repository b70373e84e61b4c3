package org.tornenex.sv.apps;

import htsjdk.variant.variantcontext.Genotype;
import htsjdk.variant.variantcontext.VariantContext;
import htsjdk.variant.vcf.VCFHeader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.tornenex.gatk.utils.commandline.Argument;
import org.tornenex.gatk.utils.commandline.Input;
import org.tornenex.gatk.utils.commandline.Output;
import org.tornenex.sv.commandline.CommandLineParser;
import org.tornenex.sv.commandline.CommandLineProgram;
import org.tornenex.sv.util.fasta.IndexedFastaFile;
import org.tornenex.sv.util.vc.VariantContextComparator;
import org.tornenex.sv.util.vc.VariantContextUtilities;
import org.tornenex.sv.util.vcf.VCFReader;
import org.tornenex.sv.util.vcf.VCFUtilities;
import org.tornenex.sv.util.vcf.VCFWriter;
import org.tornenex.sv.util.vcf.VCFWriterFactory;

/**
 * Loads the contents of a collection of VCF files and writes the contents to
 * a single output VCF in sorted order (for the reference genome specified on the
 * command line).
 *
 * The headers of all input files are merged into the output header.
 */
public class VCFSort extends CommandLineProgram {

    // the input file list argument
    @Input(fullName="vcfFile",
           shortName="vcf",
           doc="Input VCF file",
           required=true)
    private List<File> mInputFileList=null;

    // the output file argument
    @Output(fullName="outputFile",
            shortName="O",
            doc="Output VCF file",
            required=true)
    private File mOutputFile=null;

    // the reference fasta argument
    @Argument(fullName="referenceSequence",
              shortName="R",
              doc="Reference sequence indexed fasta file",
              required=true)
    private File mReferenceFileArg=null;
    /**
     * Opened in run() and used for both record order and the writer. Unlike in VCFMerge, it is not
     * closed here.
     */
    private IndexedFastaFile mReferenceFile=null;

    /** Main entry point. */
    public static void main(String[] args) throws Exception {
        run(new VCFSort(),args);
    }

    /** Run the sort. */
    protected int run() throws Exception {
        // parse input arguments
        mReferenceFile=IndexedFastaFile.open(mReferenceFileArg);

        // read in the VCFs and make a list of all records in all files.
        // also, collect the headers of all files to merge for the output file.
        List<VariantContext> vcList=new ArrayList<VariantContext>();
        // Headers are kept so that every file's header lines and samples appear in the single
        // output header.
        List<VCFHeader> vcfHeaderList=new ArrayList<VCFHeader>();
        List<File> inputFiles=CommandLineParser.parseFileList(mInputFileList);
        for (File inputFile : inputFiles) {
            VCFReader vcfReader=new VCFReader(inputFile);

            vcfHeaderList.add(vcfReader.getHeader());

            Iterator<VariantContext> vcIter=vcfReader.iterator();
            while (vcIter.hasNext()) {
                VariantContext vc=vcIter.next();
                // Every record from every file is held in memory until it is written.
                vcList.add(vc);
            }

            vcfReader.close();
        }

        // sort the records
        VariantContext[] vcArray=new VariantContext[vcList.size()];
        vcList.toArray(vcArray);
        // Dropping the list leaves only the array holding the records during the sort.
        vcList=null;

        // Arrays.sort on objects is stable. Records that compare equal keep their input order, by
        // file order first and then by position within the file.
        Arrays.sort(vcArray,new VariantContextComparator(mReferenceFile));

        // write the sorted VariantContexts to disk
        VCFWriter vcfWriter=new VCFWriterFactory(mReferenceFile).createNonSortingVCFWriter(mOutputFile);
        // The header is merged only after all files are read, so that it covers every input.
        VCFHeader vcfHeader=VCFUtilities.mergeVCFHeaders(vcfHeaderList);
        vcfWriter.writeHeader(vcfHeader);
        for (VariantContext vc : vcArray) {
            // decode the genotypes, to write them under the merged header's samples
            vcfWriter.add(VariantContextUtilities.modifyGenotypes(vc, new ArrayList<Genotype>(vc.getGenotypes())));
        }
        vcfWriter.close();

        return 0;
    }
}
