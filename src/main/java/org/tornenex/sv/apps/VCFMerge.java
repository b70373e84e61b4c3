package org.tornenex.sv.apps;

import htsjdk.variant.variantcontext.Allele;
import htsjdk.variant.variantcontext.Genotype;
import htsjdk.variant.variantcontext.VariantContext;
import htsjdk.variant.vcf.VCFFormatHeaderLine;
import htsjdk.variant.vcf.VCFHeader;
import htsjdk.variant.vcf.VCFHeaderLine;
import htsjdk.variant.vcf.VCFInfoHeaderLine;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tornenex.gatk.utils.commandline.Argument;
import org.tornenex.gatk.utils.commandline.Input;
import org.tornenex.gatk.utils.commandline.Output;
import org.tornenex.sv.commandline.ArgumentException;
import org.tornenex.sv.commandline.CommandLineParser;
import org.tornenex.sv.commandline.CommandLineProgram;
import org.tornenex.sv.util.PeekableIterator;
import org.tornenex.sv.util.PeekableIteratorBase;
import org.tornenex.sv.util.PeekableIteratorWrapper;
import org.tornenex.sv.util.fasta.IndexedFastaFile;
import org.tornenex.sv.util.vc.GenotypeUtilities;
import org.tornenex.sv.util.vc.VariantContextComparator;
import org.tornenex.sv.util.vc.VariantContextUtilities;
import org.tornenex.sv.util.vcf.VCFReader;
import org.tornenex.sv.util.vcf.VCFUtilities;
import org.tornenex.sv.util.vcf.VCFWriter;
import org.tornenex.sv.util.vcf.VCFWriterFactory;

/**
 * Merges several VCFs, each sorted by (contig,start) in reference order, into one output VCF.
 * Records at the same site, and with the same ID when IDs are kept apart, become one record that
 * carries the genotypes of every input.
 */
public class VCFMerge extends CommandLineProgram {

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

    @Argument(fullName="debug",
              shortName="debug",
              doc="Print extra debugging output",
              required=false)
    private String mDebugArg=null;
    /**
     * Set from mDebugArg in run(). Only this parsed value is read afterwards.
     */
    private boolean mDebug=false;

    // the reference fasta argument
    @Argument(fullName="referenceSequence",
              shortName="R",
              doc="Reference sequence indexed fasta file",
              required=true)
    private File mReferenceFileArg=null;
    private IndexedFastaFile mReferenceFile=null;

    // filtering arguments
    @Argument(fullName="includeSite",
              shortName="includeSite",
              doc="List of specific sites to include in the output file",
              required=false)
    private List<String> mIncludedSiteList=null;
    private Set<String> mIncludedSiteSet=null;

    @Argument(fullName="excludeSite",
              shortName="excludeSite",
              doc="List of specific sites to exclude in the output file",
              required=false)
    private List<String> mExcludedSiteList=null;
    private Set<String> mExcludedSiteSet=null;

    @Argument(fullName="includeSample",
              shortName="includeSample",
              doc="List of specific samples to include in the output file",
              required=false)
    private List<String> mIncludedSampleList=null;
    private Set<String> mIncludedSampleSet=null;

    @Argument(fullName="excludeSample",
              shortName="excludeSample",
              doc="List of specific samples to exclude in the output file",
              required=false)
    private List<String> mExcludedSampleList=null;
    private Set<String> mExcludedSampleSet=null;

    @Argument(fullName="includeInfoTag",
              shortName="includeInfoTag",
              doc="List of INFO tags to keep from the input file",
              required=false)
    private List<String> mIncludedInfoTagList=null;
    private Set<String> mIncludedInfoTagSet=null;

    @Argument(fullName="excludeInfoTag",
              shortName="excludeInfoTag",
              doc="List of INFO tags to remove from the input file",
              required=false)
    private List<String> mExcludedInfoTagList=null;
    private Set<String> mExcludedInfoTagSet=null;

    @Argument(fullName="includeFormatTag",
              shortName="includeFormatTag",
              doc="List of FORMAT tags to keep from the input file",
              required=false)
    private List<String> mIncludedFormatTagList=null;
    private Set<String> mIncludedFormatTagSet=null;

    @Argument(fullName="excludeFormatTag",
              shortName="excludeFormatTag",
              doc="List of FORMAT tags to remove from the input file",
              required=false)
    private List<String> mExcludedFormatTagList=null;
    private Set<String> mExcludedFormatTagSet=null;

    @Argument(fullName="mergeRecordsWithDistinctIds",
              shortName="mergeRecordsWithDistinctIds",
              doc="Set to false to prevent sites with distinct ID fields from being merged (default true)",
              required=false)
    private String mMergeRecordsWithDistinctIdsArg=null;
    /**
     * When this is false, VCFMergeComparator orders same-position records by ID text, so records
     * with different IDs are written out separately.
     */
    private boolean mMergeRecordsWithDistinctIds=true;

    /**
     * This one ordering is used both to sort records within each stream and to pick the next
     * batch. If the two used different orders, records that should merge could end up in separate
     * batches.
     */
    private Comparator<VariantContext> mRecordComparator=null;

    /** Main entry point. */
    public static void main(String[] args) throws Exception {
        run(new VCFMerge(), args);
    }

    /** Run the merge. */
    protected int run() throws Exception {
        // parse input arguments
        if (mDebugArg!=null) {
            mDebug=CommandLineParser.parseBoolean(mDebugArg);
        }
        mReferenceFile=IndexedFastaFile.open(mReferenceFileArg);
        // Contig order comes from the reference, so the inputs must follow the same contig order.
        mRecordComparator=new VCFMergeComparator(mReferenceFile);

        // parse & expand filter lists
        mIncludedSiteSet=parseStringSet(mIncludedSiteList);
        // A null set means the filter is off. Each set is left null unless its argument was given.
        mExcludedSiteSet=parseStringSet(mExcludedSiteList);
        mIncludedSampleSet=parseStringSet(mIncludedSampleList);
        mExcludedSampleSet=parseStringSet(mExcludedSampleList);
        mIncludedInfoTagSet=parseStringSet(mIncludedInfoTagList);
        mExcludedInfoTagSet=parseStringSet(mExcludedInfoTagList);
        mIncludedFormatTagSet=parseStringSet(mIncludedFormatTagList);
        mExcludedFormatTagSet=parseStringSet(mExcludedFormatTagList);

        if (mMergeRecordsWithDistinctIdsArg!=null) {
            mMergeRecordsWithDistinctIds=CommandLineParser.parseBoolean(mMergeRecordsWithDistinctIdsArg);
        }

        // parse input file list and create a stack of iterators over input files
        if (mInputFileList.isEmpty()) {
            // Checked on the raw argument list, before any list-file expansion.
            throw new ArgumentException("No input files specified");
        }

        List<File> inputFiles=CommandLineParser.parseFileList(mInputFileList);
        List<VCFReader> vcfReaderList=new ArrayList<VCFReader>();
        List<PeekableIterator<VariantContext>> iteratorList=new ArrayList<PeekableIterator<VariantContext>>();
        for (File inputFile : inputFiles) {
            VCFReader vcfReader=new VCFReader(inputFile);
            // Each reader's records are regrouped so that records at the same (contig,start) come
            // out in mRecordComparator order. getNextBatchToMerge relies on this.
            iteratorList.add(new MergeOrderIterator(new PeekableIteratorWrapper<VariantContext>(vcfReader.iterator())));
            vcfReaderList.add(vcfReader);
        }

        // construct output file header
        List<String> sampleList=mergeSamples(vcfReaderList);
        VCFHeader vcfHeader=VCFUtilities.mergeVCFReaderHeaders(vcfReaderList);
        VCFWriter vcfWriter=new VCFWriterFactory(mReferenceFile).createNonSortingVCFWriter(mOutputFile);
        // Genotype columns follow this filtered, merged sample list. mergeGenotypes emits exactly
        // one genotype per listed sample, in the same order.
        vcfWriter.writeHeader(processVCFHeader(vcfHeader,sampleList));

        // merge records that compare as equal
        try {
            while (true) {
                // Each pass takes one record from every stream whose head equals the lowest head,
                // so the loop ends only when all streams are exhausted.
                List<VariantContext> batch=getNextBatchToMerge(iteratorList);
                if (batch==null) {
                    break;
                }
                VariantContext mergedContext=mergeVariantContexts(batch,sampleList);
                // A null result means there was nothing to merge, and nothing is written.
                if (mergedContext!=null) {
                    vcfWriter.add(mergedContext);
                }
            }
        } finally {
            // close readers, writer & reference to finish merge
            for (PeekableIterator<VariantContext> iterator : iteratorList) {
                // Iterators are closed before their readers. The writer and reference are closed
                // even if a merge conflict throws.
                iterator.close();
            }
            for (VCFReader reader : vcfReaderList) {
                reader.close();
            }
            vcfWriter.close();
            mReferenceFile.close();
        }

        return 0;
    }

    /**
     * Reads the next batch of variant contexts to merge from the specified list of iterators.  The iterators
     * must each depict records sorted by (contig,start,comparator).  The records at the head of all iterators
     * are examined to find the next merge position.  The records at the merge position are removed from the
     * appropriate iterators and returned.  If none of the iterators contains any records (all are exhausted),
     * return null.
     */
    private List<VariantContext> getNextBatchToMerge(List<PeekableIterator<VariantContext>> iteratorList) {
        // find the record with the first position (and first id) across all merged VCFs
        VariantContext leader=null;
        // Each stream gives at most one record per batch. Two records in one file that compare
        // equal are written as two separate output records, in successive batches.
        List<PeekableIterator<VariantContext>> variantSources=new ArrayList<PeekableIterator<VariantContext>>();
        for (PeekableIterator<VariantContext> iterator : iteratorList) {
            VariantContext vc=peekNextVariant(iterator);
            if (vc==null) {
                continue;
            }
            if (leader==null) {
                leader=vc;
                variantSources.add(iterator);
            } else {
                // A head that compares greater than the leader is left unread. That stream waits
                // for a later batch.
                int cmp=mRecordComparator.compare(vc,leader);
                if (cmp<0) {
                    // new lowest record found, clear the variants list
                    variantSources.clear();

                    // save the new leader vc & iterator
                    leader=vc;
                    // When the leader is replaced, the sources are cleared, so the batch keeps
                    // input-file order among the tied streams. The first file's record becomes the
                    // merge base.
                    variantSources.add(iterator);
                } else if (cmp==0) {
                    // found an iterator that depicts the leader position: add it to the current set
                    variantSources.add(iterator);
                }
            }
        }

        // no variants found, iterators exhausted, should terminate
        if (leader==null) {
            return null;
        }

        // read the variants in the current set and return them for processing
        List<VariantContext> result=new ArrayList<VariantContext>();
        for (PeekableIterator<VariantContext> iterator : variantSources) {
            // next() returns the record just peeked, because peekNextVariant has already consumed
            // any rejected records ahead of it.
            result.add(iterator.next());
        }
        return result;
    }

    /**
     * Peeks to the next variant in the specified iterator that should be included based on the merge
     * filters.  The iterator is left at the first allowable variant in the stream.
     */
    private VariantContext peekNextVariant(PeekableIterator<VariantContext> iterator) {
        // Records rejected by the site filters are consumed here and never reach any batch.
        while (iterator.hasNext()) {
            VariantContext vc=iterator.peek();
            if (shouldIncludeSourceVariant(vc)) {
                return vc;
            }

            // skip the filtered-out variant
            iterator.next();
        }
        return null;
    }

    /**
     * Returns whether to include the specified variant in the merge based on the site ID filters.
     */
    private boolean shouldIncludeSourceVariant(VariantContext vc) {
        String siteId=vc.getID();
        // A record whose ID is null passes both site filters. Exclusion is checked after
        // inclusion, so an ID on both lists is dropped.
        if (siteId!=null && mIncludedSiteSet!=null && !mIncludedSiteSet.contains(siteId)) {
            return false;
        }
        if (siteId!=null && mExcludedSiteSet!=null && mExcludedSiteSet.contains(siteId)) {
            return false;
        }
        return true;
    }

    /**
     * Returns whether to include the specified sample in the merge based on the inclusion and exclusion
     * sample lists specified in the merge arguments.
     */
    private boolean shouldIncludeSample(String sample) {
        // A sample on both lists is dropped.
        if (mIncludedSampleSet!=null && !mIncludedSampleSet.contains(sample)) {
            return false;
        }
        if (mExcludedSampleSet!=null && mExcludedSampleSet.contains(sample)) {
            return false;
        }
        return true;
    }

    /**
     * Parses and expands the contents of the specified list of string expressions, returning all
     * unique entries as a HashSet.
     */
    private Set<String> parseStringSet(List<String> commandArguments) {
        // A null result means no filter. A non-null but empty set would reject every value.
        if (commandArguments==null) {
            return null;
        }
        List<String> expandedList=CommandLineParser.parseStringList(commandArguments);
        return new HashSet<String>(expandedList);
    }

    /**
     * Constructs and returns a new VCF header from the specified base header with the filters applied.
     */
    private VCFHeader processVCFHeader(VCFHeader header, List<String> sampleList) {
        // Only INFO and FORMAT lines are filtered. All other header lines pass through in input
        // order.
        Set<VCFHeaderLine> newHeaderLines=processVCFHeaderLines(header.getMetaDataInInputOrder());
        return new VCFHeader(newHeaderLines,sampleList);
    }

    /**
     * Apply INFO and FORMAT filters to the specified list of VCF header lines and return the new list.
     */
    private Set<VCFHeaderLine> processVCFHeaderLines(Set<VCFHeaderLine> headerLines) {
        Set<VCFHeaderLine> newHeaderLines=new LinkedHashSet<VCFHeaderLine>();
        for (VCFHeaderLine line : headerLines) {
            if (line instanceof VCFInfoHeaderLine) {
                String key=((VCFInfoHeaderLine)line).getID();
                if ((mIncludedInfoTagSet!=null && !mIncludedInfoTagSet.contains(key)) ||
                    (mExcludedInfoTagSet!=null && mExcludedInfoTagSet.contains(key))) {
                    continue;
                }
            }
            if (line instanceof VCFFormatHeaderLine) {
                String key=((VCFFormatHeaderLine)line).getID();
                if ((mIncludedFormatTagSet!=null && !mIncludedFormatTagSet.contains(key)) ||
                    (mExcludedFormatTagSet!=null && mExcludedFormatTagSet.contains(key))) {
                    continue;
                }
            }
            newHeaderLines.add(line);
        }
        return newHeaderLines;
    }

    /**
     * Calculates the list of samples to include in the merged VCF by combining the sample
     * lists from all merged readers and applying the sample filters.
     */
    private List<String> mergeSamples(List<VCFReader> vcfReaderList) {
        // Insertion order keeps samples in first-seen order across files. A sample named in
        // several files gets a single column.
        LinkedHashSet<String> sampleSet=new LinkedHashSet<String>();
        for (VCFReader reader : vcfReaderList) {
            List<String> sampleList=reader.getSampleList();
            if (sampleList!=null) {
                sampleSet.addAll(sampleList);
            }
        }

        // apply sample filters
        if (mIncludedSampleSet!=null) {
            sampleSet.retainAll(mIncludedSampleSet);
        }
        if (mExcludedSampleSet!=null) {
            sampleSet.removeAll(mExcludedSampleSet);
        }

        return new ArrayList<String>(sampleSet);
    }

    /**
     * Merge the variant contexts that share the same site into a single context with
     * the merged genotypes.
     */
    private VariantContext mergeVariantContexts(List<VariantContext> variantContexts, List<String> sampleList) {
        if (variantContexts!=null && !variantContexts.isEmpty()) {
            // The first record of the batch is the base. Its position, ID and other site fields
            // are carried into the output.
            VariantContext mergedContext=variantContexts.get(0);
            if (mDebug) {
                int nVariants=variantContexts.size();
                debug("Merging "+nVariants+" "+plural(nVariants,"variant","variants")+" into site "+getSiteText(mergedContext));
            }
            // Genotypes are merged first, so the allele list is widened before any INFO changes
            // are applied.
            mergedContext=mergeGenotypes(mergedContext,variantContexts,sampleList);
            mergedContext=mergeInfoTags(mergedContext,variantContexts);

            // FILTER is reset to "." on every merged record, whatever the inputs held.
            mergedContext=VariantContextUtilities.modifyFilters(mergedContext,Collections.singleton("."));

            return mergedContext;
        }
        return null;
    }

    /**
     * Combines the INFO fields of the specified variant contexts.  If no INFO tag filters are specified,
     * the merged context is returned unchanged.  Otherwise the filtered combined tags are applied to the
     * merged context and the new context is returned.
     */
    private VariantContext mergeInfoTags(VariantContext mergedContext, List<VariantContext> variantContexts) {
        // putAll lets a later record's value replace an earlier one for the same tag. Key order
        // stays first-seen.
        Map<String,Object> mergedAttributes=new LinkedHashMap<String, Object>();

        for (VariantContext vc : variantContexts) {
            mergedAttributes.putAll(vc.getAttributes());
        }

        // With no INFO filters the combined map is discarded, and the output keeps only the base
        // record's INFO.
        if (mIncludedInfoTagSet!=null || mExcludedInfoTagSet!=null) {
            Iterator<Map.Entry<String, Object>> iterator=mergedAttributes.entrySet().iterator();
            while (iterator.hasNext()) {
                String infoTag=iterator.next().getKey();
                if (mIncludedInfoTagSet!=null && !mIncludedInfoTagSet.contains(infoTag)) {
                    iterator.remove();
                    continue;
                }
                if (mExcludedInfoTagSet!=null && mExcludedInfoTagSet.contains(infoTag)) {
                    iterator.remove();
                    continue;
                }
            }
            mergedContext=VariantContextUtilities.modifyAttributes(mergedContext,mergedAttributes);
        }

        return mergedContext;
    }

    /**
     * Merge all genotypes from the specified list of variant contexts into a new set of merged genotypes.
     * Update the alleles, if necessary, to allow all genotypes to be specified in the context.  Provide
     * missing genotypes for all samples that are not found in the input.  Return a new variant context
     * with merged genotypes and alleles.
     */
    private VariantContext mergeGenotypes(VariantContext mergedContext, List<VariantContext> variantContexts, List<String> sampleList) {
        boolean genotypesNeedGT=false;
        // Every record in the batch must share the base's reference allele, or the whole merge
        // fails.
        Allele refAllele=mergedContext.getReference();
        // New alternate alleles are appended in first-seen order. For example, A>T merged with A>G
        // gives alleles A,T,G.
        List<Allele> mergedAlleleList=new ArrayList<Allele>(mergedContext.getAlleles());
        for (VariantContext vc : variantContexts) {
            for (Allele allele : vc.getAlleles()) {
                if (allele.isReference()) {
                    if (!allele.equals(refAllele)) {
                        throw new ArgumentException("Mismatched reference alleles found for sites "+getSiteText(mergedContext)+" and "+getSiteText(vc));
                    }
                } else if (!mergedAlleleList.contains(allele)) {
                    mergedAlleleList.add(allele);
                }
            }
        }

        // This is a list comparison, so the context is rebuilt only when an allele was added.
        if (!mergedAlleleList.equals(mergedContext.getAlleles())) {
            if (mDebug) {
                debug("Updating alleles for "+getSiteText(mergedContext)+" from "+formatAlleles(mergedContext.getAlleles())+" to "+formatAlleles(mergedAlleleList));
            }
            mergedContext=VariantContextUtilities.modifyAlleles(mergedContext,mergedAlleleList);
        }

        // merge the genotypes and determine if we need to update the genotypes to include "no-calls"
        Map<String,Genotype> mergedGenotypeMap=new HashMap<String, Genotype>();
        for (VariantContext vc : variantContexts) {
            List<Genotype> genotypeList=vc.getGenotypes();
            for (Genotype gt : genotypeList) {
                String sample=gt.getSampleName();
                if (!shouldIncludeSample(sample)) {
                    continue;
                }
                // The same sample appearing in two records of one batch is an error. Samples
                // removed by the sample filters are skipped before this check.
                if (mergedGenotypeMap.get(sample)!=null) {
                    throw new ArgumentException("Conflicting genotypes found for sample "+sample+" at site "+getSiteText(mergedContext));
                }

                // filter FORMAT tags if necessary
                if (mIncludedFormatTagSet!=null || mExcludedFormatTagSet!=null) {
                    // The filters are applied to a copy of the attributes. gt is then replaced by
                    // a modified genotype.
                    Map<String,Object> newAttributes=new LinkedHashMap<String, Object>(gt.getExtendedAttributes());

                    Iterator<Map.Entry<String, Object>> iterator=newAttributes.entrySet().iterator();
                    while (iterator.hasNext()) {
                        String formatTag=iterator.next().getKey();
                        if (mIncludedFormatTagSet!=null && !mIncludedFormatTagSet.contains(formatTag)) {
                            iterator.remove();
                            continue;
                        }
                        if (mExcludedFormatTagSet!=null && mExcludedFormatTagSet.contains(formatTag)) {
                            iterator.remove();
                            continue;
                        }
                    }

                    gt=GenotypeUtilities.modifyAttributes(gt,newAttributes);
                }

                // Any genotype that has alleles forces GT for every sample at this site.
                if (gt.isAvailable()) {
                    genotypesNeedGT=true;
                }
                mergedGenotypeMap.put(gt.getSampleName(),gt);
            }
        }

        // GT values are needed if any merged genotype has alleles, or if any sample in the merged
        // sample list has no genotype at this site.  when needed, every genotype without alleles
        // gets a no-call.
        if (!genotypesNeedGT) {
            for (String sample : sampleList) {
                Genotype gt=mergedGenotypeMap.get(sample);
                if (gt==null) {
                    genotypesNeedGT=true;
                    break;
                }
            }
        }

        List<Genotype> mergedGenotypeList=new ArrayList<Genotype>();
        // Genotypes for samples outside sampleList are dropped. Listed samples with no record get
        // an empty genotype.
        for (String sample : sampleList) {
            Genotype gt=mergedGenotypeMap.get(sample);
            if (gt==null) {
                gt=GenotypeUtilities.createGenotype(sample);
            }
            if (genotypesNeedGT && !gt.isAvailable()) {
                // Without this, samples lacking alleles would sit beside called samples with no GT
                // value.
                gt=GenotypeUtilities.modifyAlleles(gt,Arrays.asList(Allele.NO_CALL));
            }
            mergedGenotypeList.add(gt);
        }

        return VariantContextUtilities.modifyGenotypes(mergedContext,mergedGenotypeList);
    }

    /** Returns a comma-separated string containing the text values of the specified alleles. */
    private String formatAlleles(List<Allele> alleleList) {
        if (alleleList==null || alleleList.isEmpty()) {
            return null;
        }
        StringBuilder builder=new StringBuilder();
        for (Allele allele : alleleList) {
            String alleleText=allele.getDisplayString();
            if (builder.length()>0) {
                builder.append(',');
            }
            builder.append(alleleText);
        }
        return builder.toString();
    }

    /** Returns a text description of the site of the specified variant context. */
    private String getSiteText(VariantContext vc) {
        return VariantContextUtilities.getSiteText(vc);
    }

    /** Returns the singular or plural version of a word depending on the specified count. */
    private String plural(int count, String singular, String plural) {
        return count==1 ? singular : plural;
    }

    /** Print the specified debug message. */
    private void debug(String text) {
        if (mDebug) {
            System.out.println("#DBG: "+text);
        }
    }

    /**
     * Wraps one input stream. It buffers each run of records that share (contig,start) and returns
     * them sorted by mRecordComparator, so that stream-level order agrees with batch selection.
     */
    private class MergeOrderIterator extends PeekableIteratorBase<VariantContext> {
        private PeekableIterator<VariantContext> mSourceIterator=null;
        private List<VariantContext> mCurrentBatch=null;
        private Iterator<VariantContext> mCurrentBatchIterator=null;

        private MergeOrderIterator(PeekableIterator<VariantContext> sourceIterator) {
            mSourceIterator=sourceIterator;
            // Primes the first record so that peek() works right after construction.
            advance();
        }

        protected void advance() {
            if (mCurrentBatchIterator==null || !mCurrentBatchIterator.hasNext()) {
                readNextBatch();
            }
            if (mCurrentBatchIterator!=null && mCurrentBatchIterator.hasNext()) {
                setNext(mCurrentBatchIterator.next());
            }
        }

        private void readNextBatch() {
            if (mCurrentBatch==null) {
                mCurrentBatch=new ArrayList<VariantContext>();
            } else {
                mCurrentBatch.clear();
            }

            // read the next batch of records with matching (contig,start)
            String currentSeqName=null;
            // These stay unset when the source is empty. The loop below then never runs, because
            // hasNext() is false.
            long currentPosition=0;
            if (mSourceIterator.hasNext()) {
                VariantContext vc=mSourceIterator.next();
                mCurrentBatch.add(vc);

                currentSeqName=vc.getContig();
                currentPosition=vc.getStart();
            }
            while (mSourceIterator.hasNext()) {
                VariantContext vc=mSourceIterator.peek();
                // Grouping looks only at contig and start. Only adjacent records are grouped, so
                // the input must already be position-sorted.
                if (vc.getContig().equals(currentSeqName) && vc.getStart()==currentPosition) {
                    mCurrentBatch.add(mSourceIterator.next());
                } else {
                    break;
                }
            }

            // if the next batch is valid, read in the records in sorted order given the record comparator.
            // otherwise clear the fields.
            if (mCurrentBatch.size()>0) {
                // The sort reorders only records that share a start. For example, IDs rs9 and rs10
                // at one position come out rs10 first when IDs are compared.
                Collections.sort(mCurrentBatch,mRecordComparator);
                mCurrentBatchIterator=mCurrentBatch.iterator();
            } else {
                // Null fields tell advance() that the source is exhausted, so setNext is not
                // called.
                mCurrentBatch=null;
                mCurrentBatchIterator=null;
            }
        }
    }

    /**
     * Position order comes from VariantContextComparator. A result of 0 means the two records are
     * merged.
     */
    private class VCFMergeComparator extends VariantContextComparator {
        private VCFMergeComparator(Comparator<String> sequenceComparator) {
            super(sequenceComparator);
        }

        public int compare(VariantContext vc1, VariantContext vc2) {
            // order based on position, as usual
            int cmp=super.compare(vc1,vc2);
            if (cmp!=0) {
                return cmp;
            }

            // positions are identical: if we are NOT combining records with distinct ID's, compare based on
            // the text of the ID fields
            if (!mMergeRecordsWithDistinctIds) {
                String siteId1=vc1.getID();
                String siteId2=vc2.getID();
                // This is plain String order, so "rs10" sorts before "rs9". Equal IDs still
                // compare 0 and are merged.
                if (siteId1!=null && siteId2!=null) {
                    // both set: compare site-level ID's
                    return siteId1.compareTo(siteId2);
                }
                // A record with no ID sorts before any record with an ID, so the two are never
                // merged.
                if (siteId1==null && siteId2!=null) {
                    // site1 not set, site2 set: site1 comes first
                    return -1;
                }
                if (siteId2==null && siteId1!=null) {
                    // site2 not set, site1 set: site2 comes first
                    return 1;
                }
            }

            // otherwise the records are merged together
            return 0;
        }
    }

}
