package org.tornenex.sv.util;

import htsjdk.samtools.SAMRecord;

import java.util.Map;

import org.tornenex.sv.commandline.ArgumentException;
import org.tornenex.sv.util.sam.SAMUtils;

/**
 * The orientation of a read pair: the strands of its left and right read (see {@link ReadPair#isLeftRead}).
 * LR is a normal pair (left read forward, right read reverse), as are pairs spanning a deletion;
 * RL is the reverse, LL two forward reads, RR two reverse reads.
 */
public class ReadPairOrientation {

    public static final int UNKNOWN = 0;
    public static final int LR = 1;
    public static final int RL = 2;
    public static final int LL = 3;
    public static final int RR = 4;

    private static final String[] NAMES = { "NA", "LR", "RL", "LL", "RR" };

    private Map<String, String> mPlatformMap = null;

    /**
     * Sets the sequencing platform of read groups (read group id to platform name);
     * the second read of a SOLiD pair is read on the opposite strand.
     */
    public void setPlatformMap(Map<String, String> value) {
        mPlatformMap = value;
    }

    public static String format(int orientation) {
        return (orientation >= 0 && orientation < NAMES.length) ? NAMES[orientation] : "NA";
    }

    public static int parse(String text) {
        for (int i = 1; i < NAMES.length; i++) {
            if (NAMES[i].equalsIgnoreCase(text.trim())) {
                return i;
            }
        }
        throw new ArgumentException("Invalid read pair orientation: " + text);
    }

    /**
     * @return the orientation of the pair of a read, from its flags and those of its mate (UNKNOWN if either is unmapped)
     */
    public int getOrientation(SAMRecord read) {
        if (!read.getReadPairedFlag() || read.getReadUnmappedFlag() || read.getMateUnmappedFlag()) {
            return UNKNOWN;
        }
        boolean reverse = read.getReadNegativeStrandFlag();
        boolean mateReverse = read.getMateNegativeStrandFlag();
        if (mPlatformMap != null && "SOLID".equalsIgnoreCase(mPlatformMap.get(SAMUtils.getReadGroupId(read)))) {
            if (read.getSecondOfPairFlag()) {
                reverse = !reverse;
            } else {
                mateReverse = !mateReverse;
            }
        }
        boolean leftReverse = ReadPair.isLeftRead(read) ? reverse : mateReverse;
        boolean rightReverse = ReadPair.isLeftRead(read) ? mateReverse : reverse;
        if (leftReverse == rightReverse) {
            return leftReverse ? RR : LL;
        }
        return leftReverse ? RL : LR;
    }

    public int getOrientation(ReadPair pair) {
        return getOrientation(pair.getLeftRead());
    }
}
