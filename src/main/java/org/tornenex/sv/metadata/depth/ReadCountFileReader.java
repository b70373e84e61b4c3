package org.tornenex.sv.metadata.depth;

import htsjdk.samtools.seekablestream.SeekableStream;
import htsjdk.samtools.util.BlockCompressedFilePointerUtil;
import htsjdk.samtools.util.BlockCompressedInputStream;
import htsjdk.samtools.util.BlockCompressedStreamConstants;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.tornenex.gatk.utils.commandline.ArgumentException;
import org.tornenex.sv.common.ReadCountAlgorithm;
import org.tornenex.sv.metadata.ReadGroupPath;
import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.Unchecked;
import org.tornenex.sv.util.io.BinaryCodec;
import org.tornenex.sv.util.io.FileLocation;
import org.tornenex.sv.util.io.IOUtils;
import org.tornenex.sv.util.io.VirtualBlockCompressedInputStream;
import org.tornenex.sv.util.io.VirtualFileStream;
import org.tornenex.sv.util.zip.ZipEntryLocation;

/**
 * Reader for Read Count Data Files (RCDF)
 * 
 */
public class ReadCountFileReader extends ReadCountFileConstants {
	/** Input file */
	private FileLocation mInputFile;
	
	/** Index file */
	private FileLocation mIndexFile;
	
	/** RCDF format version number */
	private int mFileVersion = 0;

	/** Input file length */
	private long mFileLength = 0;
	
	/** Input file content hash */
	private byte[] mFileHash = null;
	
	/** Seek pointer to the beginning of read count data */
	private long mReadCountFileOffset = 0;
	
	/** Intervals in the RCDF */
	private List<GenomeInterval> mIntervalList = null;
	
	/** Read groups for which data is stored */
	private List<ReadGroupPath> mReadGroupList = null;
	
	/** Sorted list of samples for which data is stored */
	private List<String> mSampleList = null;
	
	/** Sample index map: sample ID -> index in sample list */
	private Map<String, Integer> mSampleIndexMap = null;
	
	/** Delta that needs to be added to read length value for all reads */ 
	private int mReadLengthAdjustment = 0;
	
	/** Number of bytes to represent read group index in the file */
	private int mReadGroupCountSize;
	
	/** Input stream */
	private BlockCompressedInputStream mCompressedStream = null;
	
	/** Iterator over read count cache data */
	private ReadCountDataIterator mCurrentIterator = null;
	
	/** Optional index for RCDF (can be null) */
	private ReadCountIndexReader mIndexReader = null;
	
	/**
	 * Open a RCDF for reading
	 * 
	 * @param inputFile file or gzipped zip file entry
	 */
	public static ReadCountFileReader open(FileLocation inputFile) {
		ReadCountFileReader reader = new ReadCountFileReader(inputFile);
		try {
			// A location is set whether or not the index exists. The index is opened only when an
			// interval query needs it.
			reader.setIndexFile(getDefaultIndexFileLocation(inputFile));
			reader.readFileHeader();
		} catch (RuntimeException exc) {
			// Closing on failure releases the compressed stream that readFileHeader may already
			// have opened.
			reader.close();
			throw(exc);
		}
		return reader;
	}
	
	/**
	 * Construct a cache reader for the specified input file
	 * @param inputFile
	 */
	private ReadCountFileReader(FileLocation inputFile) {
		mInputFile = inputFile;
	}

	/**
	 * Get a location for the default index file.
	 * Handles the case where input file is in a zip.
	 * 
	 * @param inputFile
	 * @return
	 */
	private static FileLocation getDefaultIndexFileLocation(FileLocation inputFile) {
		String indexName;
		// For a zip entry the index is a sibling entry in the same archive, named as the entry
		// plus ".idx". Otherwise it is the path plus ".idx".
		if (inputFile instanceof ZipEntryLocation) {
			ZipEntryLocation zipEntryLoc = (ZipEntryLocation) inputFile;
			indexName = zipEntryLoc.getZipFileEntry().getName() + ".idx";
			return zipEntryLoc.getSiblingLocation(indexName);
		} else {
			indexName = inputFile.getLocation() + ".idx";
			return new FileLocation(indexName);
		}
	}

	/**
	 * True if an index file is associated with this reader
	 */
	public boolean hasIndex() {
		return mIndexFile != null;
	}
	
	/**
	 * Set reference to an index file for this cache.
	 * @param indexFile
	 */
	public void setIndexFile(FileLocation indexFile) {
		// An open index reader belongs to the old file, so it is closed and the next interval
		// query reopens from the new location.
		closeIndexReader();
		mIndexFile = indexFile;
	}
	
	/**
	 * Get RCDF format version number
	 * @return
	 */
	public int getFileVersion() {
		return mFileVersion;
	}
	
	/**
	 * Get list of intervals in the RCDF
	 * @return
	 */
	public List<GenomeInterval> getIntervalList() {
		return mIntervalList;
	}

	/**
	 * Get list of read groups in the RCDF
	 * @return
	 */
	public List<ReadGroupPath> getReadGroupList() {
		return mReadGroupList;
	}
	
	/**
	 * Get sorted list of samples for which read counts are available.
	 * Derived from the list of read groups.
	 * @return
	 */
	public List<String> getSampleList() {
		return mSampleList;
	}

	/**
	 * Get RC file length
	 * @return
	 */
	public long getFileLength() {
		return mFileLength;
	}

	/**
	 * Get RC file content hash
	 * @return
	 */
	public byte[] getFileHash() {
		return mFileHash;
	}

	/**
	 * Close the reader
	 */
	public void close() {
		// The iterator is closed first, then the index reader, then the shared compressed stream.
		try {
			if (mCurrentIterator != null) {
				mCurrentIterator.close();
				mCurrentIterator = null;
			}
			if (mIndexReader != null) {
				mIndexReader.close();
				mIndexReader = null;
			}
			if (mCompressedStream != null) {
				mCompressedStream.close();
				mCompressedStream = null;
			}
		} catch (IOException exc) {
			rethrow(exc);
		}
	}
	
	/**
	 * Create an index for the RCDF.
	 * 
	 * @param indexIntervalSize - maximum read count index interval size 
	 */
	public void createIndex(int indexIntervalSize) {
		// The index reader is closed before its file is rewritten.
		closeIndexReader();

		File indexFile = null;
		// The index is written to the current index location. The input path plus ".idx" is used
		// only when none is set.
		if (mIndexFile != null) {
			indexFile = new File(mIndexFile.getLocation());
		} else {
			indexFile = new File(mInputFile.getLocation() + ".idx");
		}
		
		ReadCountIndexWriter writer = new ReadCountIndexWriter(indexFile);
		writer.setIndexIntervalSize(indexIntervalSize);
		writer.writeHeader(this);
		writer.writeIndex(this);
		writer.close();
		
		mIndexFile = new FileLocation(indexFile);
	}
	
	/**
	 * Read RCDF header and open the compressed data stream
	 */
	private void readFileHeader() {
		try {
			InputStream inputStream = mInputFile.newInputStream();
			// The header is a fixed 128-byte block, and a shorter file is rejected before any
			// field is parsed.
			byte[] headerData = new byte[128];
			try {
				int length = IOUtils.readFully(inputStream, headerData);
				if (length != headerData.length) {
					throw new ArgumentException("Truncated binary data file: " + mInputFile);
				}
			} finally {
				inputStream.close();
			}

			DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(headerData));
			
			byte[] magic = new byte[RCFILE_MAGIC.length];
			byte[] md5hash = new byte[16];
			
			// Fields are read in file order: magic, version, length, 16-byte MD5, read length
			// adjustment, interval count, interval list hash, read group count, read group list
			// hash, and the virtual pointer to the read count data.
			dataStream.readFully(magic);
			int version = dataStream.readInt();
			long fileLength = dataStream.readLong();
			dataStream.readFully(md5hash);
			mReadLengthAdjustment = dataStream.readInt();
			int intervalListCount = dataStream.readInt();
			dataStream.readLong();							// interval list hash
			int readGroupListCount = dataStream.readInt();
			dataStream.readLong();							// read group list hash
			long readCountOffset = dataStream.readLong();	// offset of the read count data section

			if (!Arrays.equals(magic, RCFILE_MAGIC)) {
				throw new ArgumentException("Invalid RC data file " + mInputFile + ": bad magic number");
			}
			// Only format version 2 is accepted.
			if (version != 2) {
				throw new ArgumentException("Invalid RC data file " + mInputFile + ": bad version number: " + version);
			}
			
			// The first 128 bytes are the raw header and the block-compressed data starts right
			// after them. All virtual file pointers, including mReadCountFileOffset and index
			// pointers, are relative to byte 128.
			mCompressedStream = new VirtualBlockCompressedInputStream(mInputFile.newSeekableStream(), 128L);
			
			BinaryCodec codec = new BinaryCodec();
			dataStream = new DataInputStream(mCompressedStream);
			List<GenomeInterval> intervalList = Unchecked.cast(codec.decode(dataStream));
			List<ReadGroupPath> readGroupList = Unchecked.cast(codec.decode(dataStream));
			
			// The header counts catch a list section that does not belong to this header or is
			// corrupt.
			if (intervalList.size() != intervalListCount) {
				throw new ArgumentException("Invalid RC data file " + mInputFile + ": inconsistent interval list size");
			}
			if (readGroupList.size() != readGroupListCount) {
				throw new ArgumentException("Invalid RC data file " + mInputFile + ": inconsistent readGroup list size");
			}
			
			buildReadGroupIndexMaps(readGroupList);

			// Apart from mReadLengthAdjustment, fields are set only after both lists pass
			// validation.
			mFileVersion = version;
			mFileLength = fileLength;
			mFileHash = md5hash;
			mIntervalList = Collections.unmodifiableList(intervalList);
			mReadGroupList = Collections.unmodifiableList(readGroupList);
			// This width must match the one the writer used for the same read group count, or
			// every item after the first is misaligned.
			mReadGroupCountSize = ReadCountFileWriter.getNumberSize(readGroupList.size());
			mReadCountFileOffset = readCountOffset;
		} catch (IOException exc) {
			rethrow(exc);
		}
	}
	
	/**
	 * Get read count for specified sample
	 * @param interval genome interval
	 * @param sample sample
	 * @param rcAlgorithm read count algorithm
	 */
	public long getReadCount(GenomeInterval interval, String sample, ReadCountAlgorithm rcAlgorithm) {
		return getReadCount(interval, sample, rcAlgorithm, null);
	}

	/**
	 * Get read count for specified sample, with an optional per-position bit mask.
	 * @param interval genome interval
	 * @param sample sample
	 * @param rcAlgorithm read count algorithm
	 * @param intervalMask a set of bits indicating whether a position is to be ignored; positions
	 * whose bit is set are not counted.
	 */
	public long getReadCount(GenomeInterval interval, String sample, ReadCountAlgorithm rcAlgorithm, BitSet intervalMask) {
		Set<String> sampleSet = Collections.singleton(sample);
		Map<String, Long> map = getReadCounts(interval, sampleSet, rcAlgorithm, intervalMask, null);
		Long value = map.get(sample);
		return value == null ? 0L : value;
	}
	
	/**
	 * Get read counts for specified samples and genome interval
	 * @param interval genome interval
	 * @param samples samples for which read counts are needed
	 * @param rcAlgorithm read count algorithm
	 */
	public Map<String, Long> getReadCounts(GenomeInterval interval, Set<String> samples, ReadCountAlgorithm rcAlgorithm) {
		return getReadCounts(interval, samples, rcAlgorithm, null, null);
	}
	
	/**
	 * Get read counts for specified samples and genome interval,
	 * with an optional per-position bit mask.
	 * 
	 * @param interval genome interval
	 * @param samples samples for which read counts are needed
	 * @param rcAlgorithm read count algorithm
	 * @param intervalMask a set of bits indicating whether a position is to be ignored; positions
	 * whose bit is set are not counted.
	 * @param perSampleIntervalMasks a map of per-sample bit sets (currently not used)
	 */
	public Map<String, Long> getReadCounts(GenomeInterval interval, Set<String> samples,
			ReadCountAlgorithm rcAlgorithm, BitSet intervalMask,
			Map<String, BitSet> perSampleIntervalMasks) {
		ReadCountDataIterator iterator = getReadCountDataIterator(interval);
		int sampleCount = samples.size();
		long[] sampleReadCounts = new long[sampleCount];
		int positionIndex = 0;

		// The order of this list comes from the set's iteration order and defines the slots of
		// sampleReadCounts. Requested samples absent from the file still appear in the result with
		// 0.
		List<String> sampleList = new ArrayList<String>(samples);
		int[] readGroupToSampleIndexMap = computeReadGroupToSampleIndexMap(sampleList, rcAlgorithm);
		
		while (iterator.hasNext()) {
			iterator.nextPosition();
			
			// Bit i of the mask refers to the i-th position iterated, that is interval start plus
			// i. With a null interval the count runs on across all intervals of the file.
			if (intervalMask == null || !intervalMask.get(positionIndex)) {
				iterator.aggregateSampleReadCounts(rcAlgorithm, readGroupToSampleIndexMap, sampleReadCounts);
			}
			
			positionIndex += 1;
		}
		
		Map<String, Long> readCountMap = new HashMap<String, Long>();
		for (int i = 0; i < sampleCount; i++) {
			readCountMap.put(sampleList.get(i), sampleReadCounts[i]);
		}
		return readCountMap;
	}

	/**
	 * Get an iterator over all sample read counts for the whole input file
	 */
	ReadCountDataIterator getReadCountDataIterator() {
		return getReadCountDataIterator(null);
	}
	
	/**
	 * Get an iterator over all sample read counts for the specified genome interval
	 * (or entire file if interval is null)
	 */
	ReadCountDataIterator getReadCountDataIterator(GenomeInterval interval) {
		return getReadCountDataIteratorInternal(interval);
	}
	
	/**
	 * Open a direct compressed stream for reading read count data (no decompression).
	 * File pointers (e.g. obtained from {@link ReadCountIndexReader.IndexEntry#getFilePointer()}
	 * can be used to seek to desired read count data block.
	 * 
	 * @return input stream
	 */
	InputStream openDirectInputStream() {
		// The direct stream exposes raw compressed blocks, so the data must start at offset 0
		// within a block. A pointer into the middle of a block has no raw byte offset.
		int blockOffset = BlockCompressedFilePointerUtil.getBlockOffset(mReadCountFileOffset);
		if (blockOffset != 0) {
			throw new RuntimeException("Read count data does not begin at block boundary");
		}
		try {
			// compute file pointer that corresponds to the beginning of read count data
			long fileOffset = 128L + BlockCompressedFilePointerUtil.getBlockAddress(mReadCountFileOffset);
			
			// compute remaining length of read count data (stripping the terminating gzip block)
			SeekableStream fileStream = mInputFile.newSeekableStream();
			long fileLength = fileStream.length();
			long footerLength = BlockCompressedStreamConstants.EMPTY_GZIP_BLOCK.length;
			// The exposed length stops before the terminating empty gzip block. For a 10000-byte
			// file with data starting at byte 2128 and a 28-byte footer, 7844 bytes are exposed.
			long virtualLength = fileLength - fileOffset - footerLength;
			if (virtualLength < 0) {
				fileStream.close();
				throw new RuntimeException("Unexpected file length " + fileLength + " for " + mInputFile + " - truncated file?");
			}
			// The returned stream takes over fileStream, which is closed here only when the length
			// check fails.
			return new VirtualFileStream(fileStream, fileOffset, virtualLength);
		} catch (IOException exc) {
			throw new RuntimeException("Error reading file " + mInputFile + ": " + exc.getMessage(), exc);
		}		
	}
	
	/**
	 * Get an iterator over all read count data.
	 * 
	 * @param interval - region to iterate over (or entire file if null)
	 * @return iterator
	 */
	private ReadCountDataIterator getReadCountDataIteratorInternal(GenomeInterval interval) {
		// All iterators share mCompressedStream and its file pointer, so only one may be active
		// per reader.
		if (mCurrentIterator != null) {
			throw new IllegalStateException("Iteration is already in progress");
		}
		mCurrentIterator = new ReadCountDataIterator(interval);
		return mCurrentIterator;
	}

	/**
	 * Compute translation table for mapping read group index to sample index
	 * of an array of read counts.
	 * 
	 * @param sampleList list of samples to be represented in the RC array
	 * @return read group to sample index map
	 */
	int[] computeReadGroupToSampleIndexMap(List<String> sampleList, ReadCountAlgorithm rcAlgorithm) {
		Map<String, Integer> sampleIndexMap = new HashMap<String, Integer>(); 
		int sampleIndex = 0;
		for (String sample : sampleList) {
			sampleIndexMap.put(sample, sampleIndex++);
		}
		
		int readGroupIndex = 0;
		// The array is indexed by read group position in mReadGroupList, which is the index stored
		// in each item.
		int[] readGroupToSampleIndexMap = new int[mReadGroupList.size()];
		Set<String> excludedReadGroups = rcAlgorithm.getExcludedReadGroups();
		
		for (ReadGroupPath readGroup : mReadGroupList) {
			// -1 marks read groups whose reads are not counted: excluded ones and those whose
			// sample was not requested. Read groups [A:s1, B:s2, C:s1] with samples [s1] give [0,
			// -1, 0].
			sampleIndex = -1;

			if (excludedReadGroups != null && excludedReadGroups.contains(readGroup.getReadGroupId())) {
				// this read group needs to be ignored
			} else {
				String sample = readGroup.getSampleId();
				
				Integer sampleIndexFromMap = sampleIndexMap.get(sample); 
				sampleIndex = sampleIndexFromMap == null ? -1 : sampleIndexFromMap;
			}
			
			readGroupToSampleIndexMap[readGroupIndex++] = sampleIndex;
		}
		
		return readGroupToSampleIndexMap;
	}

	/**
	 * Build sample index table out of read group list. This sample list must
	 * be consistent with translation table for read group indexes.
	 * @param readGroupList
	 */
	private void buildReadGroupIndexMaps(List<ReadGroupPath> readGroupList) {
		// A sample shared by several read groups appears once, and mSampleList follows the
		// TreeMap's sorted key order.
		mSampleIndexMap = new TreeMap<String, Integer>();
		
		// compute sample index map
		int sampleIndex = -1;
		for (ReadGroupPath readGroup : readGroupList) {
			// get sample ID from read group
			String sample = readGroup.getSampleId();

			// enter sample ID into sample index map if not yet there
			if (mSampleIndexMap.get(sample) == null) {
				mSampleIndexMap.put(sample, ++sampleIndex);
			}
		}
		// get sorted sample list
		mSampleList = new ArrayList<String>(mSampleIndexMap.keySet());
	}
	
	/**
	 * Open the cache index from the associated index file.
	 */
	private void initIndexReader() {
		if (mIndexReader == null) {
			if (mIndexFile != null) {
				mIndexReader = ReadCountIndexReader.open(this, mIndexFile);
			} else {
				throw new RuntimeException("RCCache: cache file " + mInputFile + " is not indexed");
			}
		}
	}
	
	/**
	 * Close index reader
	 */
	private void closeIndexReader() {
		if (mIndexReader != null) {
			mIndexReader.close();
			mIndexReader = null;
		}
	}
	
	/**
	 * Rethrow IOException as a RuntimeException
	 */
	private void rethrow(IOException exc) {
		throw new RuntimeException("RCCache: error accessing file " + mInputFile + ": " + exc.getMessage(), exc);
	}

	/**
	 * Iterator over all read count data for a sequence and position range or entire file.
	 * When iterating, the following property holds at each step:
	 * 
	 * <ul>
	 * <li>If a row has not been read: filePointer points at the beginning of the current position.
	 * <li>If a row has been read: filePointer points at the beginning of the next row.
	 * </ul>
	 * 
	 * Caller needs to handle the following cases:
	 * <ul>
	 * <li>Advance without reading - discard file pointer
	 * <li>Advance after reading - skip to end of row, then discard file pointer.
	 * </ul>
	 */
	class ReadCountDataIterator {
		private static final long INVALID_FILE_POINTER = -1;

		// true if more data is available
		private boolean mHasNext = true;
		
		// current read count cache item bock
		List<ReadCountCacheItem> mReadCacheItems = null;
		
		// interval that's being iterated or null if entire file is iterated
		private GenomeInterval mIteratorInterval = null;
		
		// interval list index of current position (-1 if before first interval)
		private int mCurrentIntervalIndex = -1;
		
		// sequence of the current position or null if there are no more positions
		private String mCurrentSequenceName = null;

		// current sequence position (0 if no sequence is active)
		private int mCurrentPosition = 0;
		
		// end position of current sequence interval
		private int mCurrentEndPosition = 0;
		
		// seek pointer for the current row or INVALID_FILE_POINTER if not available
		private long mCurrentFilePointer = INVALID_FILE_POINTER;
		
		// read count row header
		byte[] mCacheItemBuffer;
		
		/**
		 * Initialize read count data iterator for the given interval
		 * (or the whole read count data file if interval is null)
		 */
		ReadCountDataIterator(GenomeInterval interval) {
			mHasNext = true;
			mCurrentIntervalIndex = -1;
			// Each item is one length byte, then mReadGroupCountSize bytes of read group index,
			// then one mapping quality byte. The length byte is read on its own first so the row
			// terminator can be detected.
			int bufferSize = 1 + 1 + mReadGroupCountSize;
			mCacheItemBuffer = new byte[bufferSize];

			try {
				if (interval == null) {
					mCompressedStream.seek(mReadCountFileOffset);
				} else {
					String seqName = interval.getSequenceName();
					int start = interval.getStart();
					int end = interval.getEnd();
					
					// Positions must be positive and start must not exceed end. A single-position
					// interval has start equal to end.
					if (start <= 0 || end <= 0 || end < start) {
						throw new RuntimeException("Invalid interval: " + interval);
					}
					
					// Seeking needs the index, which is opened lazily on the first interval query.
					if (mIndexFile == null) {
						throw new UnsupportedOperationException("Cannot seek in a non-indexed read count file: " + mInputFile);
					}

					initIndexReader();
					
					// The index entry points at or before the interval start. The constructor then
					// skips getPositionOffset rows before the first nextPosition, and because no
					// sequence is active yet, nextPosition does not skip again.
					ReadCountIndexReader.IndexEntry indexEntry = mIndexReader.getIndexEntry(seqName, start);
					if (indexEntry == null) {
						throw new RuntimeException("Invalid interval: " + interval);
					}
					
					mIteratorInterval = interval;
					mCompressedStream.seek(indexEntry.getFilePointer());
					
					// skip positions from the beginning of the index interval 
					// until the position corresponding to interval start
					for (int positionOffset = indexEntry.getPositionOffset(); positionOffset > 0; positionOffset--) {
						skipRow();
					}
				}
			} catch (IOException exc) {
				rethrow(exc);
			}
		}
		
		/**
		 * Close read count data iterator and free iteration resources
		 */
		public void close() {
			mHasNext = false;
			mReadCacheItems = null;
			mCurrentSequenceName = null;
			mCurrentPosition = 0;
			mCurrentEndPosition = 0;
			mCurrentFilePointer = INVALID_FILE_POINTER;
			if (mCurrentIterator == this) {
				mCurrentIterator = null;
			}
		}
		
		/**
		 * Return true if iterator has more positions
		 */
		public boolean hasNext() {
			return mHasNext;
		}
		
		/**
		 * Advance to the next row.
		 */
		public void nextPosition() {
			if (!mHasNext) return;
			// A null item list with an active sequence means the caller advanced without decoding
			// the current row, so the row is skipped here to leave the stream at the next row.
			// Before the first call no sequence is active and the stream already sits at the first
			// row. A decoded row, even an empty one, leaves a non-null list, so it is never
			// skipped twice.
			if (mReadCacheItems == null && mCurrentSequenceName != null) {
				skipRow();
			}
			mReadCacheItems = null;
			mCurrentFilePointer = mCompressedStream.getFilePointer();
			advancePosition();
			// Clearing the reader's iterator slot here lets a caller who runs to the end start
			// another query without calling close.
			if (!mHasNext) {
				// no more data to return - release the iterator
				mCurrentIterator = null;
			}
		}
		
		/**
		 * Get list of read count items at current position.
		 */
		public List<ReadCountCacheItem> getReadCacheItems() {
			if (mReadCacheItems == null) {
				mReadCacheItems = decodeRow(new ArrayList<ReadCountCacheItem>());
			}
			return mReadCacheItems;
		}

		/**
		 * Update read counts in an array.
		 */
		public void aggregateSampleReadCounts(ReadCountAlgorithm rcAlgorithm, int[] readGroupSampleIndexMap, long[] sampleCounts) {
			List<ReadCountCacheItem> readCacheItems = getReadCacheItems();
			for (ReadCountCacheItem cacheItem : readCacheItems) {
				// The minimum mapping quality is inclusive.
				if (cacheItem.getMappingQuality() >= rcAlgorithm.getMinimumMappingQuality()) {
					// The index comes from file data, so it is checked against the read group
					// count before use.
					if (cacheItem.getReadGroupIndex() >= readGroupSampleIndexMap.length) {
						throw new RuntimeException("readGroupIndex is out of bounds: " +
							cacheItem.getReadGroupIndex() + " >= " + readGroupSampleIndexMap.length);
					}
					int sampleIndex = readGroupSampleIndexMap[cacheItem.getReadGroupIndex()];
					if (sampleIndex >= 0) {
						sampleCounts[sampleIndex] += 1;
					}
				}
			}
		}
		
		/**
		 * Get current sequence name
		 */
		public String getCurrentSequenceName() {
			return mCurrentSequenceName;
		}
		
		/**
		 * Get current position
		 */
		public int getCurrentPosition() {
			return mCurrentPosition;
		}
		
		/**
		 * Get file pointer for start of current row
		 */
		long getCurrentFilePointer() {
			return mCurrentFilePointer;
		}
		
		///// Internal methods ////////////////////////////////////////////////////////////////////
		
		/**
		 * Skip the current row by reading it into a buffer
		 */
		private void skipRow() {
			decodeRow(null);
		}

		/**
		 * Decode row header and read counts.
		 * If itemList is not null, read items are decoded and appended to itemList;
		 * otherwise returns without decoding read items.
		 */
		private List<ReadCountCacheItem> decodeRow(List<ReadCountCacheItem> itemList) {
			try {
				for (;;) {
					// read returns -1 at end of stream, so running out of data in the middle of a
					// row is reported as truncation.
					int len = mCompressedStream.read(mCacheItemBuffer, 0, 1);
					if (len != 1) {
						System.out.println("mInputFile="+mInputFile + " mCurrentSequenceName=" + mCurrentSequenceName +
								"; mCurrentPosition="+mCurrentPosition);
						throw new RuntimeException("Read count cache file " + mInputFile + " is truncated");
					}
				
					// A zero length byte ends the row, so a stored item length byte is never zero.
					if (mCacheItemBuffer[0] == 0) {
						// end of read cache for a position detected 
						return itemList;
					}
					int remainingDataSize = mCacheItemBuffer.length - 1;
					len = IOUtils.readFully(mCompressedStream, mCacheItemBuffer, 1, remainingDataSize);
					if (len != remainingDataSize) {
						throw new RuntimeException("Read count cache file " + mInputFile + " is truncated");
					}
					
					if (itemList != null) {
						itemList.add(decodeCacheItem(mCacheItemBuffer));
					}
				}
			} catch (IOException ex) {
				throw new RuntimeException("Error reading read cache row", ex);
			}
		}

		/**
		 * Decode a variable-sized integer from byte array to int
		 * @param byteArray byte array (input)
		 * @param offset offset of number's encoding within the byte array
		 * @param byteLength number of bytes for the encoded number 
		 * @return integer value
		 */
		private int decodeColumnIndex(byte[] byteArray, int offset, int byteLength) {
			int columnIndex = 0;

			while (byteLength > 0) {
				// The value is big-endian and unsigned: bytes 0x01 0x2C with byteLength 2 decode
				// to 300.
				columnIndex = (columnIndex << 8) | (byteArray[offset++] & 0xff);
				byteLength -= 1;
			}
			
			return columnIndex;
		}
		
		/**
		 * Decode read cache info from the data buffer filled in from the buffer 
		 */
		private ReadCountCacheItem decodeCacheItem(byte[] dataBuffer) {
			int idx = 0;
			// The read length is the unsigned stored byte plus the header adjustment, so a stored
			// 100 with an adjustment of -1 gives 99.
			int readLength = (dataBuffer[idx++] & 0xff) + mReadLengthAdjustment;
			int readGroupIndex = decodeColumnIndex(dataBuffer, idx, mReadGroupCountSize);
			idx += mReadGroupCountSize;
			int mappingQuality = dataBuffer[idx] & 0xff;
			return new ReadCountCacheItem(readGroupIndex, readLength, mappingQuality);
		}
		
		/**
		 * Advance reader to the next position
		 */
		private void advancePosition() {
			// Within an interval positions advance by one. A new interval is entered only once the
			// current position equals its end.
			if (mCurrentPosition < mCurrentEndPosition) {
				// current interval is not exhausted yet
				mCurrentPosition += 1;
			} else {
				// A position past the end means the iterator state is inconsistent.
				if (mCurrentPosition != mCurrentEndPosition) {
					throw new RuntimeException("Internal error: iterator position " + mCurrentPosition + " is beyond end position " + mCurrentEndPosition);
				}
				// advance to the next interval in the interval list
				mCurrentIntervalIndex += 1;
				
				// get next interval from cache (entire data file) or iterator (either entire file or file + range)
				GenomeInterval nextInterval = null;
				if (mIteratorInterval != null) {
					// In interval mode only the first step yields an interval, and after it
					// nextInterval stays null.
					if (mCurrentIntervalIndex == 0) {
						// in case of read count iterator over an interval, there is only the one interval to iterate over
						nextInterval = mIteratorInterval;
					}
				} else {
					// no current interval is set - advance to the next interval
					if (mCurrentIntervalIndex < mIntervalList.size()) {
						nextInterval = mIntervalList.get(mCurrentIntervalIndex);
					}
				}
				if (nextInterval == null) {
					// no intervals left in the cache - terminate iteration
					mCurrentSequenceName = null;
					// A null sequence name with zeroed positions marks that no interval is left.
					mCurrentPosition = 0;
					mCurrentEndPosition = 0;
				} else {
					mCurrentSequenceName = nextInterval.getSequenceName();
					mCurrentPosition = nextInterval.getStart();
					mCurrentEndPosition = nextInterval.getEnd();
					if (mCurrentPosition > mCurrentEndPosition) {
						throw new RuntimeException("Internal error: illegal interval " + nextInterval);
					}
				}
			}

			// Iteration ends once the current position reaches the end of the last interval, but
			// that position is still current and its row can still be read. For an interval
			// 100-102, three nextPosition calls yield 100, 101 and 102, and hasNext turns false
			// only after the third.
			if (mCurrentPosition == mCurrentEndPosition && (mIteratorInterval != null ||
					mCurrentIntervalIndex == mIntervalList.size() - 1)) {
				// we are about to exhaust all positions from the last interval - no more data available
				mHasNext = false;
			}
		}
	}
}
