/*
 * Merges the records of several VCF readers into one stream ordered by a VariantContextComparator
 * built from the reference, optionally restricted to one genome interval. Each reader gets a
 * peekable iterator. Each advance call peeks at the head of every iterator, takes the smallest
 * record and consumes only that one. The merged order holds only if each input is already sorted
 * in the comparator's order.
 */
package org.tornenex.sv.util.vcf;

import htsjdk.variant.variantcontext.VariantContext;

import java.util.Iterator;
import java.util.List;

import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.PeekableIterator;
import org.tornenex.sv.util.PeekableIteratorWrapper;
import org.tornenex.sv.util.SimpleIterator;
import org.tornenex.sv.util.Unchecked;
import org.tornenex.sv.util.fasta.IndexedFastaFile;
import org.tornenex.sv.util.vc.VariantContextComparator;

public class ParallelVCFIterator extends SimpleIterator<VariantContext> {
  private IndexedFastaFile mReferenceFile=null;
  private VariantContextComparator mVariantComparator=null;
  private VCFReader[] mReaders=null;
  /**
   * Parallel to mReaders: entry i iterates reader i.
   */
  private PeekableIterator<VariantContext>[] mIterators=null;

  public ParallelVCFIterator(IndexedFastaFile referenceFile, List<VCFReader> readerList) {
    this(referenceFile, readerList, null);
  }

  public ParallelVCFIterator(IndexedFastaFile referenceFile, List<VCFReader> readerList, GenomeInterval interval) {
    int 
      nReaders;

    nReaders=readerList.size();
    mReferenceFile=referenceFile;
    mVariantComparator=new VariantContextComparator(mReferenceFile);
    mReaders=readerList.toArray(new VCFReader[nReaders]);
    // Java cannot create a generic array directly, so a raw array is cast.
    mIterators=Unchecked.cast(new PeekableIterator[nReaders]);
    for (int i=0; i<nReaders; i++) {
      mIterators[i]=makeIterator(mReaders[i], interval);
    }
    // Primes the first merged record so it is ready as soon as construction finishes.
    advance();
  }

  public void close() {
    int
      nReaders;

    mNext=null;
    nReaders=mReaders.length;
    // Iterators are closed and dropped; the readers are only dereferenced here, not closed.
    for (int i=0; i<nReaders; i++) {
      if (mIterators[i]!=null) {
        mIterators[i].close();
        mIterators[i]=null;
      }
      mReaders[i]=null;
    }
  }

  protected void advance() {
    PeekableIterator<VariantContext>
      iterator,
      nextVariantIterator;
    VariantContext
      nextVariant,
      vc;
    int 
      nReaders;

    mNext=null;
    nextVariant=null;
    nextVariantIterator=null;
    nReaders=mReaders.length;
    for (int i=0; i<nReaders; i++) {
      iterator=mIterators[i];
      if (iterator.hasNext()) {
        vc=iterator.peek();
        // The comparison is strict, so on a tie the record from the lower-indexed reader is
        // returned first and the other stays queued.
        if (nextVariant==null || variantPrecedes(vc, nextVariant)) {
          nextVariant=vc;
          nextVariantIterator=iterator;
        }
      }
    }
    // If every iterator is exhausted, mNext stays null.
    if (nextVariantIterator!=null) {
      mNext=nextVariantIterator.next();
    }
  }

  private boolean variantPrecedes(VariantContext vc1, VariantContext vc2) {
    return mVariantComparator.compare(vc1, vc2)<0;
  }

  private PeekableIterator<VariantContext> makeIterator(VCFReader reader, GenomeInterval interval) {
    Iterator<VariantContext>
      iterator;     

    iterator=null;
    // With an interval, an index allows a direct query; otherwise the whole file is scanned and
    // filtered.
    if (interval==null) iterator=reader.iterator();
    else {
      if (reader.hasIndex()) iterator=reader.query(interval.getSequenceName(), interval.getStart(), interval.getEnd());
      else iterator=reader.filter(interval.getSequenceName(), interval.getStart(), interval.getEnd());
    }
    return new PeekableIteratorWrapper<VariantContext>(iterator);
  }
}
