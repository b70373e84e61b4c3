package org.tornenex.sv.discovery;

import htsjdk.samtools.SAMRecord;

import java.util.HashMap;
import java.util.Map;

import org.tornenex.sv.metadata.ReadGroupPath;
import org.tornenex.sv.metadata.isize.EmpiricalInsertSizeDistribution;
import org.tornenex.sv.util.ReadPairOrientation;

/**
 * Selects the read pairs long enough to span a deletion: LR pairs whose insert size is at least the minimum of their
 * library: its value in the minimum insert size map, else the median plus a number of robust standard deviations
 * (and at least the overall minimum insert size). Pairs of the other orientations, or on two sequences, are selected.
 */
public class ReadPairInsertSizeSelector {
    private DiscoveryContext mDiscoveryContext = null;
    private Integer mMinimumInsertSize = null;
    private Map<ReadGroupPath, Integer> mMinimumInsertSizeMap = null;
    private Double mMinimumStandardDeviations = null;
    private final Map<ReadGroupPath, Integer> mThresholdCache = new HashMap<ReadGroupPath, Integer>();

    public void setDiscoveryContext(DiscoveryContext value) { mDiscoveryContext = value; }
    public void setMinimumInsertSize(Integer value) { mMinimumInsertSize = value; }
    public void setMinimumInsertSizeMap(Map<ReadGroupPath, Integer> value) { mMinimumInsertSizeMap = value; }
    public void setMinimumStandardDeviations(Double value) { mMinimumStandardDeviations = value; }

    /**
     * @return true if the pair of a read is selected (from the read's inferred insert size)
     */
    public boolean selectReadPairRecord(SAMRecord read) {
        if (mDiscoveryContext.getOrientationHelper().getOrientation(read) != ReadPairOrientation.LR) {
            return true;
        }
        if (!read.getReferenceIndex().equals(read.getMateReferenceIndex())) {
            return true;
        }
        Integer threshold = getMinimumInsertSize(mDiscoveryContext.getMetaData().getInsertSizeKey(read));
        return threshold != null && StrictMath.abs(read.getInferredInsertSize()) >= threshold;
    }

    /**
     * @return the smallest selected insert size of a library, or null if it has no distribution and no set minimum
     */
    Integer getMinimumInsertSize(ReadGroupPath key) {
        if (mThresholdCache.containsKey(key)) {
            return mThresholdCache.get(key);
        }
        Integer threshold = (mMinimumInsertSizeMap == null) ? null : mMinimumInsertSizeMap.get(key);
        if (threshold == null) {
            EmpiricalInsertSizeDistribution distribution = (key == null) ? null : mDiscoveryContext.getInsertSizeDistributionMap().get(key);
            if (distribution != null) {
                threshold = distribution.getMedian() + (int) StrictMath.ceil(mMinimumStandardDeviations * distribution.getRobustSD());
            }
            if (mMinimumInsertSize != null) {
                threshold = (threshold == null) ? mMinimumInsertSize : StrictMath.max(threshold, mMinimumInsertSize);
            }
        }
        mThresholdCache.put(key, threshold);
        return threshold;
    }
}
