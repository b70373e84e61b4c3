/*
 * Keeps per-position, per-sample read counts for one window of one sequence in a memory-mapped
 * scratch file, so that repeated queries over nearby intervals avoid re-reading BAM files. Callers
 * must supply the data set, the read count algorithm and the cache file before the first
 * getReadCounts call. That first call maps the file lazily. Later calls refill the whole window
 * whenever a request falls outside it, and send over-long intervals straight to the algorithm.
 * Each count is stored as one unsigned byte capped at 255. close releases the file handle and
 * deletes the cache file.
 */
package org.tornenex.sv.discovery;

import htsjdk.samtools.util.CloserUtil;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tornenex.sv.common.ReadCountAlgorithm;
import org.tornenex.sv.dataset.DataSet;
import org.tornenex.sv.dataset.SAMLocation;
import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.fasta.IndexedFastaFile;

/**
 * Read counts cache backed by a memory-mapped cache file.
 */
class DiscoveryReadCountCache2 implements DiscoveryReadCountCache {

    /**
     * While true, the miss and fill paths take System.nanoTime readings around their algorithm
     * calls.
     */
    private boolean mTrackCachePerformance = true;

    private DataSet mDataSet = null;
    private List<String> mSampleList = null; // Cached for efficiency
    private List<SAMLocation> mBAMFileList = null; // Cached for efficiency
    /**
     * Lets fillCacheBuffer query each BAM file once for all of its samples instead of once per
     * sample.
     */
    private Map<SAMLocation,Set<String>> mBAMFileMap = null; // BAM file => samples (cached for grouping optimization)
    /**
     * Gives each sample's slot within a position's block of bytes; its values match mSampleList
     * order.
     */
    private Map<String,Integer> mSampleIndexMap = null; // Index map of sample names in sample list

    private IndexedFastaFile mReferenceSequenceFile = null;

    private ReadCountAlgorithm mReadCountAlgorithm = null;

    private int mCacheWindowSize = 100000; // Length of cache window to build at a time
    private int mCacheWindowLag = 10000; // Lag window before left boundary of requested interval
    /**
     * With the defaults this is 110000 positions per window.
     */
    private int mCacheSize = 0; // Total size of cache buffer (mCacheWindowSize + mCacheWindowLag)
    private String mCachedSequenceName = null;
    private int mCachedWindowStart = 0;
    /**
     * Cached window bounds are 1-based and inclusive; mCachedSequenceName stays null until the
     * first fill.
     */
    private int mCachedWindowEnd = 0;

    private File mCacheFile = null;
    private RandomAccessFile mCacheRandomAccessFile = null;
    private FileChannel mCacheFileChannel = null;
    private ByteBuffer mCacheBuffer = null;

    DiscoveryReadCountCache2() {
        // Fixed at construction; the buffer is later mapped at this many positions times the
        // sample count.
        mCacheSize = mCacheWindowSize + mCacheWindowLag;
    }

    /**
     * Initializes the data set resource.
     */
    void initDataSet(DataSet value) {
        mDataSet = value;
        // Sample order here fixes the byte layout of the cache, with sample i at offset i within
        // each position.
        mSampleList = value.getSampleList();
        mBAMFileList = value.getInputFiles();
        int sampleCount = mSampleList.size();
        mSampleIndexMap = new HashMap<String,Integer>(sampleCount);
        int fileCount = value.getInputFiles().size();
        mBAMFileMap = new HashMap<SAMLocation,Set<String>>(fileCount);
        for(int index=0;index<sampleCount;index++) {
            String sample = mSampleList.get(index);
            // Duplicate sample names would share one index, so they are rejected outright.
            if (mSampleIndexMap.get(sample) != null) {
                throw new RuntimeException("Duplicate sample: " + sample);
            }
            mSampleIndexMap.put(sample,index);
            // For grouping reads by BAM file
            for(SAMLocation file : value.getInputFilesForSample(sample)) {
                Set<String> fileSamples = mBAMFileMap.get(file);
                if (fileSamples == null) {
                    fileSamples = new HashSet<String>();
                    mBAMFileMap.put(file,fileSamples);
                }
                fileSamples.add(sample);
            }
        }
    }

    /**
     * Initializes the sequence file resource.
     */
    void initReferenceSequenceFile(IndexedFastaFile value) {
        mReferenceSequenceFile = value;
    }

    /**
     * Initializes the read count algorithm resource.
     */
    void initReadCountAlgorithm(ReadCountAlgorithm value) {
        mReadCountAlgorithm = value;
    }

    /**
     * Initializes the cache file resource.
     */
    void initCacheFile(File value) {
        // The cache file can be set only once.
        if (mCacheFile != null) {
            throw new RuntimeException("Error: Attempt to reinitialize cache file: " + value);
        }
        mCacheFile = value;
    }

    public void close() {
        // A non-null buffer means mapCacheBuffer succeeded and the random access file is still
        // open.
        if (mCacheBuffer != null) {
            try {
                mCacheRandomAccessFile.close();
            } catch (IOException exc) {
                throw new RuntimeException(exc.getMessage(),exc);
            }
            mCacheBuffer = null;
            mCacheFileChannel = null;
            mCacheRandomAccessFile = null;
        }
        if (mCacheFile != null) {
            // Deletion runs even if the buffer was never mapped.
            mCacheFile.delete();
        }
    }

    /**
     * Primary API call: Returns a map of read counts per sample for the specified interval.
     * @param interval Requested genome interval
     * @return Map of (sample) => read count
     */
    public Map<String,Long> getReadCounts(final GenomeInterval interval) {
        String seqName = interval.getSequenceName();
        int start = interval.getStart();
        int end = interval.getEnd();
        int length = end - start + 1;
        // An empty or reversed interval never touches the cache and reports zero for every sample.
        if (length <= 0) {
            Map<String, Long> resultMap = new HashMap<String, Long>();
            for(String sample : mSampleList) {
                resultMap.put(sample,0L);
            }
            return resultMap;
        }

        // Initialize cache buffer, as needed
        if (mCacheBuffer == null) {
            mapCacheBuffer();
        }

        // Fill cache buffer, as needed
        if (!seqName.equals(mCachedSequenceName) || mCachedWindowStart > start || mCachedWindowEnd < end) {
            // The window starts mCacheWindowLag bases before the request, clamped at 1. For
            // start=50000 the window is 40000..149999; for start=5000 it is 1..110000.
            int newWindowStart = StrictMath.max(1,start-mCacheWindowLag);
            int newWindowEnd = newWindowStart + mCacheSize - 1;
            // A request ending past the new window cannot be served from the buffer. It is counted
            // directly, and the cached window is left unchanged.
            if (end > newWindowEnd) {
                // Interval is too long for cache: just use algorithm to read counts
                List<SAMLocation> bamFileList = mDataSet.getInputFiles();
                Set<String> sampleSet = new HashSet<String>(mSampleList);
                long timer = trackPerformanceTimer();
                Map<String,Long> resultMap = mReadCountAlgorithm.getReadCounts(bamFileList,interval,sampleSet);
                trackPerformance("miss", timer, interval);
                return resultMap;
            }
            // fillCacheBuffer adds into the existing bytes, so the old window must be cleared
            // first.
            zeroCacheBuffer(0,mCacheSize);
            fillCacheBuffer(0,new GenomeInterval(seqName,newWindowStart,newWindowEnd));
            mCachedSequenceName = seqName;
            mCachedWindowStart = newWindowStart;
            mCachedWindowEnd = newWindowEnd;
        }
        int sampleCount = mSampleList.size();
        long[] counts = new long[sampleCount];
        // The layout is position-major, so the byte for (pos, sample i) is
        // (pos-windowStart)*sampleCount+i. With 3 samples, start=40005 and window start 40000,
        // reading begins at byte 15.
        int offset = (start-mCachedWindowStart)*sampleCount;
        for(int pos=start;pos<=end;pos++) {
            for(int i=0;i<sampleCount;i++) {
                // Masking with 0xFF reads the stored byte as 0..255 rather than a signed value.
                counts[i] += (mCacheBuffer.get(offset) & 0xFF);
                offset++;
            }
        }

        // Set return values as counts
        Map<String, Long> resultMap = new HashMap<String, Long>(sampleCount);
        for(int i=0;i<sampleCount;i++) {
            resultMap.put(mSampleList.get(i),counts[i]);
        }

    	return resultMap;
    }

    private void mapCacheBuffer() {
        if (mCacheBuffer == null) {
            try {
                int sampleCount = mSampleList.size();
                // One byte per sample per position; 10 samples give 1,100,000 bytes.
                long bufferSize = sampleCount * mCacheSize;
                mCacheRandomAccessFile = new RandomAccessFile(mCacheFile,"rw");
                mCacheFileChannel = mCacheRandomAccessFile.getChannel();
                mCacheBuffer = mCacheFileChannel.map(FileChannel.MapMode.READ_WRITE,0L,bufferSize);
                // A mapped buffer stays valid after its channel is closed; only the random access
                // file is closed later, in close().
                mCacheFileChannel.close();
            } catch (IOException exc) {
                CloserUtil.close(mCacheRandomAccessFile);
                throw new RuntimeException(exc.getMessage(),exc);
            }
        }
    }

    /**
     * Clears the read count cache of the specified interval.
     */
    private void zeroCacheBuffer(final int positionOffset, final int positionLength) {
        int sampleCount = mSampleList.size();
        // Both the offset and the length are in positions and are scaled by the sample count to
        // get bytes.
        int bufferOffset = positionOffset * sampleCount;
        int bufferLength = positionLength * sampleCount;
        for(int i=0;i<bufferLength;i++) {
            mCacheBuffer.put(bufferOffset+i,(byte)0);
        }
    }

    private void fillCacheBuffer(final int positionOffset, final GenomeInterval interval) {
        long timer = trackPerformanceTimer();
        int binCount = interval.getLength();
        int sampleCount = mSampleList.size();

        // The list is reused with its single element replaced for each BAM file.
        List<SAMLocation> bamFileList = new ArrayList<SAMLocation>(1); // For call to algorithm
        bamFileList.add(null); // Placeholder for single-element list

        // Add read count information to existing buffer, capping values at 255 so they fit in a byte
        for(Map.Entry<SAMLocation,Set<String>> entry : mBAMFileMap.entrySet()) {
            SAMLocation bamFile = entry.getKey();
            Set<String> sampleSet = entry.getValue();
            bamFileList.set(0,bamFile);

            // The returned arrays are read one entry per window position, from index 0 to
            // binCount-1.
            Map<String,long[]> readCounts = mReadCountAlgorithm.getReadCounts(bamFileList,interval,1,sampleSet);

            for(Map.Entry<String,long[]> entry2 : readCounts.entrySet()) {
                String sample = entry2.getKey();
                long[] counts = entry2.getValue();
                int sampleIndex = mSampleIndexMap.get(sample);
                int offset = positionOffset*sampleCount+sampleIndex;
                for(int i=0;i<binCount;i++) {
                    // Counts from several BAM files for the same sample accumulate and saturate.
                    // For example, 200 already stored plus 80 is stored as 255.
                    mCacheBuffer.put(offset,(byte)StrictMath.min((mCacheBuffer.get(offset) & 0xFF)+counts[i],255L));
                    // Stepping by sampleCount moves to the same sample's byte at the next
                    // position.
                    offset += sampleCount;
                }
            }
        }
        trackPerformance("fill",timer,interval);
    }

    private long trackPerformanceTimer() {
        return mTrackCachePerformance ? System.nanoTime() : 0L;
    }

    private void trackPerformance(final String context, final long timer, final GenomeInterval interval) {
        if (!mTrackCachePerformance) {
            return;
        }
        final long nanoElapsed = System.nanoTime() - timer;
        final double elapsedSeconds = nanoElapsed / 1e9;
    }
}
