/*
 * Builds VCF writers that share one sequence dictionary, derived once from an indexed FASTA
 * reference when the factory is constructed. Every writer is an inner adapter around an htsjdk
 * writer built with the same options and that dictionary. The sorting variants wrap that base
 * writer in a SortingVariantContextWriter, so records that arrive slightly out of position order
 * still come out sorted. The adapter passes each header, record, close and error call straight to
 * whichever writer it holds.
 */
package org.tornenex.sv.util.vcf;

import htsjdk.samtools.SAMSequenceDictionary;
import htsjdk.variant.variantcontext.VariantContext;
import htsjdk.variant.variantcontext.writer.Options;
import htsjdk.variant.variantcontext.writer.SortingVariantContextWriter;
import htsjdk.variant.variantcontext.writer.VariantContextWriter;
import htsjdk.variant.variantcontext.writer.VariantContextWriterBuilder;
import htsjdk.variant.vcf.VCFHeader;

import java.io.File;
import java.util.EnumSet;

import org.tornenex.sv.util.fasta.IndexedFastaFile;
import org.tornenex.sv.util.sam.SAMUtils;

public class VCFWriterFactory {
  /**
   * The caching distance used when the caller gives none; records this far behind the latest
   * position can still be placed in order.
   */
  private static final int 
    VCFWRITER_DEFAULT_CACHING_DISTANCE=10000;
  /**
   * Every writer this factory builds indexes its output as it writes and accepts records whose
   * fields the header does not declare.
   */
  private static final EnumSet<Options> 
    DEFAULT_VCFWRITER_OPTIONS=EnumSet.of(Options.INDEX_ON_THE_FLY, Options.ALLOW_MISSING_FIELDS_IN_HEADER);

  /**
   * Shared by every adapter; the inner class reads it each time a writer is built.
   */
  private final SAMSequenceDictionary
    mSequenceDictionary;

  public VCFWriterFactory(IndexedFastaFile referenceFile) {
    mSequenceDictionary=SAMUtils.createSAMSequenceDictionary(referenceFile);
  }

  public VCFWriter createVCFWriter(File outputFile) {
    return new VCFWriterAdapter(outputFile, VCFWRITER_DEFAULT_CACHING_DISTANCE);
  }

  public VCFWriter createVCFWriter(File outputFile, int maxCachingDistance) {
    return new VCFWriterAdapter(outputFile, maxCachingDistance);
  }

  public VCFWriter createNonSortingVCFWriter(File outputFile) {
    return new VCFWriterAdapter(outputFile);
  }

  private class VCFWriterAdapter implements VCFWriter {
    private VariantContextWriter
      contextWriter;

    private VCFWriterAdapter(File outputFile) {
      contextWriter=new VariantContextWriterBuilder()
        .setOptions(DEFAULT_VCFWRITER_OPTIONS)
        .setReferenceDictionary(mSequenceDictionary)
        .setOutputFile(outputFile)
        .build();
    }

    /**
     * Builds the plain file writer first and then wraps it. Passing true hands ownership of the
     * inner writer to the sorter, so closing the adapter closes both.
     */
    private VCFWriterAdapter(File outputFile, int maxCachingDistance) {
      this(outputFile);
      contextWriter=new SortingVariantContextWriter(contextWriter, maxCachingDistance, true);
    }

    public void writeHeader(VCFHeader header) {contextWriter.writeHeader(header);}

    public void setHeader(VCFHeader header) {contextWriter.setHeader(header);}

    public void close() {contextWriter.close();}

    /**
     * On sorting writers the record may be held in a buffer until later adds or close push it out.
     */
    public void add(VariantContext vc) {contextWriter.add(vc);}

    public boolean checkError() {return contextWriter.checkError();}
  }
}
