/*
 * Reads each variant record from a VCF file, checks it against an indexed reference FASTA with
 * VariantValidator, and prints each returned message on its own line to stdout or the chosen
 * output file. The reference is opened and attached to the validator before any record is read.
 * The reader is closed in a finally block even when validation throws.
 */
package org.tornenex.sv.apps;

import htsjdk.variant.variantcontext.VariantContext;

import java.io.File;
import java.util.List;

import org.tornenex.gatk.utils.commandline.Input;
import org.tornenex.gatk.utils.commandline.Output;
import org.tornenex.sv.commandline.CommandLineProgram;
import org.tornenex.sv.util.fasta.IndexedFastaFile;
import org.tornenex.sv.util.io.ErrorCheckingPrintStream;
import org.tornenex.sv.util.io.ErrorCheckingPrintWriter;
import org.tornenex.sv.util.vc.VariantValidator;
import org.tornenex.sv.util.vcf.VCFReader;

public class VCFValidator extends CommandLineProgram {

    @Input(fullName = "vcfFile", shortName = "vcf", doc = "Input VCF file", required = true)
    private File mVCFFile = null;

    @Input(fullName = "referenceFile", shortName = "R", doc = "Reference fasta file", required = true)
    private File mReferenceFile = null;

    @Output(fullName = "outputFile", shortName = "O", doc = "Output file (default stdout)", required = false)
    private ErrorCheckingPrintStream mOutputStream = new ErrorCheckingPrintStream(System.out);

    public static void main(String[] args) throws Exception {
        run(new VCFValidator(), args);
    }

    protected int run() {
        ErrorCheckingPrintWriter writer = new ErrorCheckingPrintWriter(mOutputStream);

        IndexedFastaFile referenceFile = IndexedFastaFile.open(mReferenceFile);
        VariantValidator variantValidator = new VariantValidator();
        variantValidator.setReferenceFile(referenceFile);

        VCFReader vcfReader = new VCFReader(mVCFFile);
        try {
            for (VariantContext vc : vcfReader) {
                List<String> validationMsgs = variantValidator.validateVariant(vc);
                for (String validationMsg : validationMsgs) {
                    writer.println(validationMsg);
                    // Flushing after each message makes findings appear as soon as they are
                    // produced, instead of only when the buffer fills or the program ends.
                    writer.flush();
                }
            }
        } finally {
            vcfReader.close();
        }
        // Returns 0 however many messages were printed, so validation findings do not change the
        // exit status.
        return 0;
    }
}
