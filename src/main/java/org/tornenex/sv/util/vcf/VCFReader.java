/*
 * Opens a VCF file through an htsjdk feature reader with a VCF codec and exposes its header,
 * sample names and record iterators. Records come from a full scan, an indexed region query, or a
 * full scan filtered to a region for files without an index. Checked IOExceptions from the reader
 * are rethrown as RuntimeExceptions that keep the original cause.
 */
package org.tornenex.sv.util.vcf;

import htsjdk.samtools.util.CloseableIterator;
import htsjdk.tribble.AbstractFeatureReader;
import htsjdk.tribble.CloseableTribbleIterator;
import htsjdk.tribble.FeatureReader;
import htsjdk.variant.variantcontext.VariantContext;
import htsjdk.variant.vcf.VCFCodec;
import htsjdk.variant.vcf.VCFHeader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.tornenex.sv.util.SimpleIterator;

public class VCFReader implements Iterable<VariantContext>, AutoCloseable {
  private File mInputFile=null;
  private FeatureReader<VariantContext> mFeatureReader=null;

  public VCFReader(File file) {
    mInputFile=file;
    // Passing false means no index is required, so unindexed files still open.
    mFeatureReader=AbstractFeatureReader.getFeatureReader(mInputFile.getPath(), new VCFCodec(), false);
  }

  public boolean hasIndex() {
    // Checks only that a file with the same path plus ".tbi" exists, not that it is valid.
    return new File(mInputFile.getPath()+".tbi").exists();
  }

  public VCFHeader getHeader() {
    return (VCFHeader)mFeatureReader.getHeader();
  }

  public List<String> getSampleList() {
    VCFHeader
      vcfHeader;

    vcfHeader=getHeader();
    // Returns null, not an empty list, when the header has no genotype samples.
    if (!vcfHeader.hasGenotypingData()) return null;
    else {
      // A new list is built, so callers can modify it without touching the header.
      return new ArrayList<String>(vcfHeader.getGenotypeSamples());
    }
  }

  public CloseableIterator<VariantContext> iterator() {
    try {
      return new TribbleIteratorWrapper(mFeatureReader.iterator());
    }
    catch (IOException exc) {
      throw new RuntimeException(exc.getMessage(), exc);
    }
  }

  public CloseableIterator<VariantContext> query(String seqName, int start, int end) {
    try {
      return new TribbleIteratorWrapper(mFeatureReader.query(seqName, start, end));
    }
    catch (IOException exc) {
      throw new RuntimeException(exc.getMessage(), exc);
    }
  }

  public CloseableIterator<VariantContext> filter(String seqName, int start, int end) {
    try {
      return new FilteringIterator(new TribbleIteratorWrapper(mFeatureReader.iterator()), seqName, start, end);
    }
    catch (IOException exc) {
      throw new RuntimeException(exc.getMessage(), exc);
    }
  }

  public void close() {
    try {
      mFeatureReader.close();
    }
    catch (IOException exc) {
      throw new RuntimeException(exc.getMessage(), exc);
    }
  }

  /**
   * Adapts the tribble iterator type to the samtools CloseableIterator that the public methods
   * return.
   */
  private static class TribbleIteratorWrapper implements CloseableIterator<VariantContext> {
    private CloseableTribbleIterator<VariantContext> mIterator;

    TribbleIteratorWrapper(CloseableTribbleIterator<VariantContext> iterator) {
      mIterator=iterator;
    }

    public boolean hasNext() {return mIterator.hasNext();}

    public VariantContext next() {return mIterator.next();}

    public void remove() {mIterator.remove();}

    public void close() {mIterator.close();}
  }

  /**
   * Linear-scan substitute for an indexed query.
   */
  private static class FilteringIterator extends SimpleIterator<VariantContext> {
    private CloseableIterator<VariantContext>
      mIterator=null;
    private String
      mSequenceName=null;
    private int
      mStart=0,
      mEnd=0;

    FilteringIterator(CloseableIterator<VariantContext> iterator, String seqName, int start, int end) {
      mIterator=iterator;
      mSequenceName=seqName;
      mStart=start;
      mEnd=end;
      // Finds the first matching record up front, so mNext is set before the first read.
      advance();
    }

    public void close() {
      mNext=null;
      mIterator.close();
    }

    protected void advance() {
      VariantContext
        vc;
      int
        pos;

      mNext=null;
      // The loop does not stop after passing the region, so it reads to the end of the file once
      // no more records match.
      while (mIterator.hasNext()) {
        vc=mIterator.next();
        if (!vc.getContig().equals(mSequenceName)) continue;
        // Only the start position is tested, so a record that begins before mStart is dropped even
        // if it extends into the range.
        pos=vc.getStart();
        // a non-positive end means no upper bound
        if (pos>=mStart && (mEnd<=0 || pos<=mEnd)) {
          mNext=vc;
          break;
        }
      }
    }
  }
}
