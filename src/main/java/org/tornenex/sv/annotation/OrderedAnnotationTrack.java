package org.tornenex.sv.annotation;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.fasta.IndexedFastaFile;

/**
 * An abstract class to encapsulate a lazy stream interface to an annotation track.
 */
public abstract class OrderedAnnotationTrack<AnnotationType extends GenomeAnnotation>
{
    // Set to true to add trace statements
    private static boolean mTrace = false;

    // True if annotations must be checked for sort order
    private boolean mCheckSorted = true;

    // True if all annotations have been retrieved
    private boolean mFullyLoaded = false;

    // The fasta file this track is associated with
    private IndexedFastaFile mReferenceFile = null;

    // Last loaded interval for sorted-property validation
    private GenomeInterval mLastInterval = null;

    // Current list of annotations available for retrieval
    private LinkedList<AnnotationType> mAnnotationCache = null;

    // Count of number of annotations loaded
    private int mAnnotationCount = 0;

    // How many bases before the start of a query interval annotations are kept
    // in the cache, so that later queries starting somewhat earlier still find them
    private int mWindowLag = 0;



    /**
     * Construct an annotation track
     *
     *
     * @param referenceFile the indexed fasta file the track is associated with
     */
    protected OrderedAnnotationTrack(IndexedFastaFile referenceFile)
    {
        mReferenceFile = referenceFile;
        mAnnotationCache = new LinkedList<AnnotationType>();
    }


    /**
     * Marking the track fully loaded stops any further reads from the stream; later queries see
     * only the emptied cache and return nothing.
     */
    public void close()
    {
        mAnnotationCache.clear();
        mLastInterval = null;
        mFullyLoaded = true;
    }


    /**
     * In bases; cached annotations ending at or after the query start minus this lag are kept for
     * later queries.
     */
    public void setWindowLag(int value)
    {
        mWindowLag = value;
    }


    /**
     * Return the fasta file instance used by this annotation track.
     *
     * @return the fasta file instance
     */
    public IndexedFastaFile getReferenceFile()
    {
        return mReferenceFile;
    }


    /**
     * Return the name of this track, or null if it has none.
     *
     * @return the name of this track
     */
    public String getTrackName()
    {
        // Subclasses may override
        return null;
    }


    /**
     * Retrieve the next annotation from the file
     *
     * return the next annotation
     */
    protected abstract AnnotationType getNextAnnotation();


    /**
     * Retrieve the ordered list of annotations overlapping an interval.  Throws an exception
     * if the track is not sorted.
     *
     * @param interval the interval for which annotation is desired
     *
     * @return the annotations overlapping the interval
     */
    public List<AnnotationType> getAnnotations(GenomeInterval interval)
    {
        // Validate the interval
        String seqName = interval.getSequenceName();
        int start = interval.getStart();
        int end = interval.getEnd();
        // Zero coordinates skip the order check, and end equal to start minus one is accepted:
        // start 10 with end 9 passes, end 8 throws.
        if ((seqName == null) ||
            (start < 0) || (end < 0) ||
            (start > 0 && end > 0 && end < start - 1))
        {
            throw new IllegalArgumentException("Invalid interval: " + interval);
        }

        // The cache window start is a single base within the window; this is the
        // single-base interval of the start of the window
        int cacheWindowStart = StrictMath.max(1, start - mWindowLag);
        // Start 100 with a lag of 30 gives a window start of 70; start 10 with a lag of 30 is
        // clamped to 1.
        GenomeInterval windowStartInterval = new GenomeInterval(seqName, cacheWindowStart, cacheWindowStart);

        // The return list has the annotations of interest to the caller
        List<AnnotationType> result = new ArrayList<AnnotationType>();

        // Purge old annotations from the cache and add any currently overlapping ones
        Iterator<AnnotationType> cacheIterator = mAnnotationCache.iterator();
        // The cache is in stream order, so the scan can stop at the first entry lying wholly past
        // the interval. Overlap is tested before purging, so overlapping entries are never
        // removed.
        while (cacheIterator.hasNext())
        {
            // Get the next element from the cache
            AnnotationType annotation = cacheIterator.next();

            // Does it overlap the requested interval?  If so, add it to the result list
            GenomeInterval annotationInterval = annotation.getInterval();
            if (annotationInterval.overlaps(interval))
            {
                result.add(annotation);
                continue;
            }

            // Has it passed on the low side of the current interval?
            // If so, it's safe to remove it from the cache; if it lies beyond
            // the interval, the cache already reaches past the interval
            if (precedes(annotationInterval, windowStartInterval))
                cacheIterator.remove();
            else if (precedes(interval, annotationInterval))
                return result;
        }

        if (mTrace && mAnnotationCount == 0)
            trace("Starting track traversal");

        // Figure out if any subsequent annotations are needed
        while (!mFullyLoaded)
        {
            // Get the next annotation
            AnnotationType annotation = getNextAnnotation();

            // End of stream?
            if (annotation == null)
            {
                if (mTrace)
                    trace("Annotation track traversal complete");
                // Once set, the stream is never read again, even by later queries.
                mFullyLoaded = true;
                break;
            }

            // Add it to the annotation count
            ++mAnnotationCount;

            // Annotations read here that end before the window start are discarded below and never
            // reread. Queries must therefore not move backward by more than the window lag.
            GenomeInterval annotationInterval = annotation.getInterval();
            if (mTrace && mAnnotationCount % 1000 == 0)
                trace("Processed " + mAnnotationCount + " annotations at " + annotationInterval + " ...");

            // Check that the track is sorted
            if (mCheckSorted)
            {
                // On one sequence the start must not decrease; a sequence change must move forward
                // in reference order, so returning to an earlier sequence throws.
                if (mLastInterval != null && !isSorted(mLastInterval, annotationInterval))
                {
                    String trackName = getTrackName();
                    throw new RuntimeException("Annotation track" + (trackName == null? "" : (" " + trackName)) + " is not sorted: " + mLastInterval + " precedes " + annotationInterval);
                }
                mLastInterval = annotationInterval;
            }

            // Does it overlap the current interval?
            if (annotationInterval.overlaps(interval))
            {
                // Yes, so add it to the cache and the return list
                mAnnotationCache.add(annotation);
                result.add(annotation);
                continue;
            }

            // Has it passed the low side of the query window?  If so, ignore it but keep
            // going
            if (precedes(annotationInterval, windowStartInterval))
                continue;

            // Keep it for later queries, and stop once it lies beyond the interval
            mAnnotationCache.add(annotation);
            // The first annotation past the interval is cached before stopping, so the next query
            // finds it without reading the stream.
            if (precedes(interval, annotationInterval))
                break;
        }

        return result;
    }


    /**
     * Strict: on one sequence, touching or overlapping intervals do not precede each other.
     * Different sequences follow the reference file's order.
     */
    private boolean precedes(GenomeInterval interval1, GenomeInterval interval2)
    {
        String seqName1 = interval1.getSequenceName();
        String seqName2 = interval2.getSequenceName();
        if (seqName1.equals(seqName2))
            return interval1.getEnd() < interval2.getStart();

        return mReferenceFile.compare(seqName1, seqName2) < 0;
    }


    /**
     * Only starts are compared and equal starts are allowed, so overlapping and nested annotations
     * pass.
     */
    private boolean isSorted(GenomeInterval interval1, GenomeInterval interval2)
    {
        String seqName1 = interval1.getSequenceName();
        String seqName2 = interval2.getSequenceName();
        if (seqName1.equals(seqName2))
            return interval1.getStart() <= interval2.getStart();
        return mReferenceFile.compare(seqName1, seqName2) < 0;
    }


    private void trace(String message)
    {
        System.out.println("#DBG " + new Date() + " AnnotationTrack " + getTrackName() + " : " + message);
    }
}
