/*
 * Copies the records of one VCF file, in input order, into numbered VCF files of at most
 * recordsPerPartition records each. run checks the count, opens the indexed reference and builds a
 * writer factory from it. It then streams the reader once, keeping one open writer at a time. A
 * record opens a new file when no writer exists yet or when the running count is an exact multiple
 * of the partition size. Each new file gets a copy of the input header.
 */
package org.tornenex.sv.apps;

import htsjdk.variant.variantcontext.VariantContext;

import java.io.File;

import org.tornenex.gatk.utils.commandline.Argument;
import org.tornenex.gatk.utils.commandline.Input;
import org.tornenex.sv.commandline.ArgumentException;
import org.tornenex.sv.commandline.CommandLineProgram;
import org.tornenex.sv.util.fasta.IndexedFastaFile;
import org.tornenex.sv.util.vcf.VCFReader;
import org.tornenex.sv.util.vcf.VCFWriter;
import org.tornenex.sv.util.vcf.VCFWriterFactory;

/**
 * Splits the input VCF file into chunks (VCF files) containing no more than recordsPerPartition consecutive records.
 */
public class VCFSplit extends CommandLineProgram {

    @Input(fullName = "vcfFile", shortName = "vcf", doc = "Input VCF file", required = true)
    private File mInputFile = null;

    @Argument(fullName = "outputDirectory", shortName = "outputDirectory", doc = "Directory for output VCF files (default current directory)", required = false)
    private File mOutputDirectory = null;

    @Argument(fullName = "referenceSequence", shortName = "R", doc = "Reference sequence indexed fasta file", required = true)
    private File mReferenceFileArg = null;
    /**
     * Opened from mReferenceFileArg in run and used only to build the writer factory.
     */
    private IndexedFastaFile mReferenceFile = null;

    @Argument(fullName = "recordsPerPartition", shortName = "recordsPerPartition", doc = "Number of VCF records to allocate to each partition", required = false)
    private Integer mRecordsPerPartition = null;

	public static void main(String[] args) throws Exception {
		run(new VCFSplit(), args);
	}

	protected int run() throws Exception {

        if (mRecordsPerPartition==null) {
            throw new ArgumentException("Argument -recordsPerPartition is required");
        }
        if (mRecordsPerPartition!=null && mRecordsPerPartition<=0) {
            throw new ArgumentException("Invalid argument for -recordsPerPartition: " + mRecordsPerPartition);
        }

        mReferenceFile = IndexedFastaFile.open(mReferenceFileArg);

        // Counts the records already written, so before each increment it is the zero-based index
        // of the current record.
        int totalRecords = 0;
        int partition = 0;

        VCFWriterFactory writerFactory = new VCFWriterFactory(mReferenceFile);

        VCFReader vcfReader = new VCFReader(mInputFile);
        VCFWriter vcfWriter = null;

        for (VariantContext vc : vcfReader) {

            boolean createVCF = false;

            // The first record always opens a partition, so empty input produces no output files.
            if (vcfWriter==null) {
                createVCF = true;
            } else {

                if (mRecordsPerPartition!=null) {
                    // With recordsPerPartition 3, records 0 to 2 go to P0001, and record 3 gives 3
                    // % 3 == 0, opening P0002.
                    if (totalRecords % mRecordsPerPartition == 0) {
                        createVCF = true;
                    }
                }
            }

            totalRecords++;

            if (createVCF) {
                if (vcfWriter!=null) {
                    vcfWriter.close();
                    vcfWriter = null;
                }

                partition++;
                String partitionStr = generatePartitionId(partition);

                // A null output directory gives a path relative to the working directory.
                File vcf = new File(mOutputDirectory, partitionStr + ".vcf");
                vcfWriter = writerFactory.createVCFWriter(vcf);
                vcfWriter.writeHeader(vcfReader.getHeader());
            }

            vcfWriter.add(vc);
        }

        if (vcfWriter!=null) {
            vcfWriter.close();
        }
        vcfReader.close();

		return 0;
	}

    private String generatePartitionId(int index) {
        // Zero-pads to four digits, so partition 7 becomes P0007 and names sort in order up to
        // 9999.
        return  String.format("P%04d", index);
    }

}
