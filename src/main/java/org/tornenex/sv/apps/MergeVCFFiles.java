/*
 * Merges several VCF files into one, keeping only the sites that pass ID-based and filter-based
 * selection. run first turns the string options into flags and sets, opens one reader per input,
 * and writes a header merged from all the readers. It then draws variants from all readers through
 * a single iterator built on the reference. Each variant goes through shouldIncludeVariant; a kept
 * variant is written with its genotypes rebuilt, and when duplicate filtering is on its ID is
 * recorded so later sites with that ID are dropped. The writer is closed first, then all the
 * readers.
 */
package org.tornenex.sv.apps;

import htsjdk.variant.variantcontext.Genotype;
import htsjdk.variant.variantcontext.VariantContext;
import htsjdk.variant.vcf.VCFHeader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.tornenex.gatk.utils.commandline.Argument;
import org.tornenex.gatk.utils.commandline.Input;
import org.tornenex.gatk.utils.commandline.Output;
import org.tornenex.sv.commandline.CommandLineParser;
import org.tornenex.sv.commandline.CommandLineProgram;
import org.tornenex.sv.util.fasta.IndexedFastaFile;
import org.tornenex.sv.util.vc.VariantContextUtilities;
import org.tornenex.sv.util.vcf.ParallelVCFIterator;
import org.tornenex.sv.util.vcf.VCFReader;
import org.tornenex.sv.util.vcf.VCFUtilities;
import org.tornenex.sv.util.vcf.VCFWriter;
import org.tornenex.sv.util.vcf.VCFWriterFactory;

/**
 * This app merges together two or more VCF files.
 */
public class MergeVCFFiles extends CommandLineProgram {

    @Input(fullName = "vcfFile", shortName = "vcf",
            required = true, doc = "Input file(s) or .list file (vcfs)")
    private List<String> mInputFiles = null;

    @Output(fullName = "outputFile", shortName = "O", required = true, doc = "Output file (vcf)")
    private File mOutputFile = null;

    @Argument(fullName = "referenceFile", shortName = "R", doc = "Reference fasta file", required = true)
    private File mReferenceFileArg = null;
    /**
     * Opened from mReferenceFileArg at the start of run, and used by both the writer factory and
     * the parallel iterator.
     */
    private IndexedFastaFile mReferenceFile = null;

    @Argument(fullName = "filterVariants", shortName = "filterVariants",
            doc = "True to ignore variants that have been filtered (default false)", required = false)
    private String mFilterVariantsArg = null;
    private boolean mFilterVariants = false;

    @Argument(fullName = "filterDuplicate", shortName = "filterDuplicate",
            doc = "True to keep only one site for every ID (default false)", required = false)
    private String mFilterDuplicateArg = null;
    /**
     * Starts true, so duplicate-ID filtering stays on unless filterDuplicate is given and parses
     * to false.
     */
    private boolean mFilterDuplicate = true;

    @Argument(fullName = "includeSite", shortName = "includeSite",
            doc = "List of specific sites to include in the output file", required = false)
    private List<String> mIncludedSiteList = null;
    /**
     * Stays null when includeSite is not given, and that null turns off the include check in
     * shouldIncludeVariant.
     */
    private Set<String> mIncludedSiteSet = null;

    @Argument(fullName = "excludeSite", shortName = "excludeSite",
            doc = "List of specific sites to exclude in the output file", required = false)
    private List<String> mExcludedSiteList = null;
    private Set<String> mExcludedSiteSet = null;

    /**
     * Holds the IDs already written. It is created only when mFilterDuplicate is true, and it must
     * exist before shouldIncludeVariant runs, because the duplicate check reads it.
     */
    private Set<String> mIdSet = null;



    public static void main(String[] args) throws Exception {
        run(new MergeVCFFiles(), args);
    }

    @Override
    protected int run() {

        mReferenceFile = IndexedFastaFile.open(mReferenceFileArg);

        if (mFilterVariantsArg != null) {
            mFilterVariants = CommandLineParser.parseBoolean(mFilterVariantsArg);
        }

        if (mFilterDuplicateArg != null) {
            mFilterDuplicate = CommandLineParser.parseBoolean(mFilterDuplicateArg);
        }

        if (mFilterDuplicate) {
            mIdSet = new HashSet<String>();
        }

        mIncludedSiteSet = parseStringSet(mIncludedSiteList);
        mExcludedSiteSet = parseStringSet(mExcludedSiteList);

        List<VCFReader> vcfReaderList = new ArrayList<VCFReader>();

        // Expands the arguments into input files; the readers keep this order for header merging
        // and for iteration.
        List<File> inputFiles = CommandLineParser.parseFileList(mInputFiles);
        for (File inputFile : inputFiles) {
            vcfReaderList.add(new VCFReader(inputFile));
        }

        // The header is merged from all the readers and written once, before any record is added.
        VCFHeader vcfHeader = VCFUtilities.mergeVCFReaderHeaders(vcfReaderList);

        VCFWriter vcfWriter = new VCFWriterFactory(mReferenceFile).createNonSortingVCFWriter(mOutputFile);
        vcfWriter.writeHeader(vcfHeader);

        ParallelVCFIterator iterator = new ParallelVCFIterator(mReferenceFile, vcfReaderList);
        while (iterator.hasNext()) {
            VariantContext variant = iterator.next();

            if (shouldIncludeVariant(variant)) {
                // decode the genotypes, to write them under the merged header's samples
                vcfWriter.add(VariantContextUtilities.modifyGenotypes(variant, new ArrayList<Genotype>(variant.getGenotypes())));

                // Only kept variants that have an ID are recorded, so the first site written
                // claims its ID. For example, if two inputs both hold ID rs1, the one the iterator
                // yields first is written and the other fails the duplicate check.
                if (mFilterDuplicate && variant.hasID()) {
                    mIdSet.add(variant.getID());
                }
            }
        }

        vcfWriter.close();
        for (VCFReader vcfReader : vcfReaderList) {
            vcfReader.close();
        }

        return 0;
    }

    /**
     * Returns null for an absent option instead of an empty set, which shouldIncludeVariant reads
     * as "no list". Otherwise it expands the arguments through parseStringList and drops
     * duplicates.
     */
    private Set<String> parseStringSet(List<String> commandArguments) {
        if (commandArguments == null) {
            return null;
        }

        List<String> expandedList = CommandLineParser.parseStringList(commandArguments);

        return new HashSet<String>(expandedList);
    }

    /**
     * Should this variant be included in the output file?  Check to see if the variant is in a list of sites to
     * specifically keep or to remove.  Also checks if it has been filtered or its ID was already written.
     * @param vc variant to check
     * @return true to include the variant
     */
    private boolean shouldIncludeVariant(VariantContext vc) {
        String siteId = vc.getID();

        // With an include list, any site whose ID is not in it is dropped. A site with a null ID
        // skips both list checks.
        if (siteId != null && mIncludedSiteSet != null && !mIncludedSiteSet.contains(siteId)) {
            return false;
        }

        if (siteId != null && mExcludedSiteSet != null && mExcludedSiteSet.contains(siteId)) {
            return false;
        }

        // Filtered variants are dropped only when mFilterVariants is set, and already-written IDs
        // only when mFilterDuplicate is set. The second test relies on mIdSet being non-null
        // whenever mFilterDuplicate is true.
        return !(mFilterVariants && vc.isFiltered())
                && !(mFilterDuplicate && mIdSet.contains(vc.getID()));
    }
}
