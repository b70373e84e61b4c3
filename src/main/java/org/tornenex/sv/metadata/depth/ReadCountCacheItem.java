package org.tornenex.sv.metadata.depth;

/**
 * One read in a read count file: its read group index, read length and mapping quality.
 */
public class ReadCountCacheItem {

    private final int mReadGroupIndex;
    private final int mReadLength;
    private final int mMappingQuality;

    public ReadCountCacheItem(int readGroupIndex, int readLength, int mappingQuality) {
        mReadGroupIndex = readGroupIndex;
        mReadLength = readLength;
        mMappingQuality = mappingQuality;
    }

    public int getReadGroupIndex() {
        return mReadGroupIndex;
    }

    public int getReadLength() {
        return mReadLength;
    }

    public int getMappingQuality() {
        return mMappingQuality;
    }
}
