package org.tornenex.sv.metadata;

import htsjdk.samtools.SAMRecord;

import org.tornenex.sv.util.sam.SAMUtils;

/**
 * A class that wraps the hierarchy from sample to library to read group for SAM read groups.
 */
public class ReadGroupPath implements Comparable<ReadGroupPath> {
    private String mSampleId;
    private String mLibraryId;
    private String mReadGroupId;


    /**
     * Creates a new ReadGroupPath object.
     * @param sample The sample ID.
     * @param library The library ID.
     * @param readGroup The read group ID.
     */
    public ReadGroupPath(String sample, String library, String readGroup) {
        mSampleId = sample;
        mLibraryId = library;
        mReadGroupId = readGroup;
    }

    /**
     * Creates a ReadGroupPath object using the sample, library and read group IDs that were found in a
     * given SAMRecord object.
     * @param record The record from which the read group IDs should be taken.
     * @return A ReadGroupPath object with the sample, library and read group IDs from the given SAMRecord.
     */
    public static ReadGroupPath forSAMRecord(SAMRecord record) {
        return new ReadGroupPath(SAMUtils.getSampleId(record), SAMUtils.getLibraryId(record), SAMUtils.getReadGroupId(record));
    }


    public String getSampleId() {
        return mSampleId;
    }


    public String getLibraryId() {
        return mLibraryId;
    }


    public String getReadGroupId() {
        return mReadGroupId;
    }


    @Override
    public String toString() {
        return mSampleId + "/" + mLibraryId + "/" + mReadGroupId;
    }

    public String format() {
        return format(" ");
    }

    public String format(String separator) {
        return formatString(mSampleId) + separator + formatString(mLibraryId) + separator + formatString(mReadGroupId);
    }


    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ReadGroupPath) {
            return equals((ReadGroupPath)obj);
        }
        return false;
    }


    public boolean equals(ReadGroupPath path) {
        return safeEquals(mSampleId, path.mSampleId) && safeEquals(mLibraryId, path.mLibraryId) &&
                safeEquals(mReadGroupId, path.mReadGroupId);
    }


    @Override
    public int hashCode() {
        return safeHashCode(mSampleId) ^ safeHashCode(mLibraryId) ^ safeHashCode(mReadGroupId);
    }


    @Override
    public int compareTo(ReadGroupPath path) {
        int result = safeCompare(mSampleId, path.mSampleId);
        if (result == 0) {
            result = safeCompare(mLibraryId, path.mLibraryId);
        }
        if (result == 0) {
            result = safeCompare(mReadGroupId, path.mReadGroupId);
        }
        return result;
    }


    private boolean safeEquals(Object o1, Object o2) {
        return (o1 == o2) || ((o1 != null) && o1.equals(o2));
    }


    private int safeHashCode(Object o1) {
        return (o1 == null) ? 0 : o1.hashCode();
    }


    private int safeCompare(String s1, String s2) {
        if (s1 == s2) {
            return 0;
        }
        if (s1 == null) {
            return 1;
        }
        if (s2 == null) {
            return -1;
        }
        return s1.compareTo(s2);
    }


    private String formatString(String value) {
        return (value == null) ? "NA" : value;
    }
}
