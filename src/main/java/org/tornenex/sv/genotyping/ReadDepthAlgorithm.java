package org.tornenex.sv.genotyping;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tornenex.sv.mask.GenomeMask;
import org.tornenex.sv.metadata.ReadGroupPath;
import org.tornenex.sv.metadata.depth.ReadDepthGCCorrectionMethod;
import org.tornenex.sv.metadata.gc.GCProfile;
import org.tornenex.sv.metadata.isize.ChimerismData;
import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.fasta.IndexedFastaFile;

/**
 * Computes the expected read count of a sample over an interval, per copy of the sequence:
 * the fragments per base (per copy) of each of the sample's read groups summed over the unmasked
 * positions, each position weighted by the GC bias of its window when GC profiles are set.
 * With chimerism correction, a read group's count is scaled by one minus its chimerism rate.
 */
public class ReadDepthAlgorithm {

    private Map<ReadGroupPath,Double> mFragmentsPerBaseMap = null;
    private Map<ReadGroupPath,ChimerismData> mChimerismMap = null;
    private IndexedFastaFile mReferenceFile = null;
    private Map<ReadGroupPath,GCProfile> mGCProfileMap = null;
    private Set<String> mExcludedReadGroups = null;
    private boolean mUseChimerismCorrection = false;

    private Map<String,List<ReadGroupPath>> mSamplePathMap = null;
    private ReadDepthGCCorrectionMethod mGCCorrectionMethod = null;

    public void setFragmentsPerBaseMap(Map<ReadGroupPath,Double> value) {
        mFragmentsPerBaseMap = value;
    }

    public void setChimerismMap(Map<ReadGroupPath,ChimerismData> value) {
        mChimerismMap = value;
    }

    public void setReferenceSequenceFile(IndexedFastaFile value) {
        mReferenceFile = value;
    }

    public void setGCProfileMap(Map<ReadGroupPath,GCProfile> value) {
        mGCProfileMap = value;
    }

    public Map<ReadGroupPath,GCProfile> getGCProfileMap() {
        return mGCProfileMap;
    }

    public void setExcludedReadGroups(Set<String> value) {
        mExcludedReadGroups = value;
    }

    public void setUseChimerismCorrection(boolean value) {
        mUseChimerismCorrection = value;
    }

    /** Groups the read groups by sample; call after the setters. */
    public void initialize() {
        if (mFragmentsPerBaseMap == null) {
            throw new RuntimeException("No read depth coverage (fragments per base) found in the metadata");
        }
        mSamplePathMap = new HashMap<String,List<ReadGroupPath>>();
        for (ReadGroupPath path : mFragmentsPerBaseMap.keySet()) {
            if (mExcludedReadGroups == null || !mExcludedReadGroups.contains(path.getReadGroupId())) {
                mSamplePathMap.computeIfAbsent(path.getSampleId(), key -> new ArrayList<ReadGroupPath>()).add(path);
            }
        }
        mGCCorrectionMethod = null;
        if (mGCProfileMap == null || mGCProfileMap.isEmpty()) {
            return;
        }
        // all profiles share the window size of the run that computed them
        int windowSize = mGCProfileMap.values().iterator().next().getWindowSize();
        mGCCorrectionMethod = new ReadDepthGCCorrectionMethod(mReferenceFile, windowSize / 2);
        mGCCorrectionMethod.setGCProfileMap(mGCProfileMap);
    }

    /** Returns the expected read count of each sample over the interval, leaving out masked positions. */
    public Map<String,Number> getExpectedDepth(GenomeInterval interval, List<String> sampleList, GenomeMask mask) {
        Map<String,Number> result = new LinkedHashMap<String,Number>();
        for (String sample : sampleList) {
            result.put(sample, getExpectedDepth(interval, sample, mask));
        }
        return result;
    }

    /** Returns the expected read count of a sample over the interval, leaving out masked positions. */
    public double getExpectedDepth(GenomeInterval interval, String sample, GenomeMask mask) {
        List<ReadGroupPath> pathList = mSamplePathMap.get(sample);
        if (pathList == null) {
            throw new RuntimeException("No fragments-per-base value found for sample: " + sample);
        }
        int length = interval.getLength();
        if (length <= 0) {
            return 0;
        }
        BitSet masked = (mask == null) ? null : mask.getBitMask(interval);
        if (masked == null) {
            masked = new BitSet();
        }
        double total = 0;
        for (ReadGroupPath path : pathList) {
            double fragmentsPerBase = mFragmentsPerBaseMap.get(path);
            double depth = 0;
            if (mGCCorrectionMethod == null) {
                depth = fragmentsPerBase * (length - masked.cardinality());
            } else {
                // visit every position so the GC window slides; positions without a GC bias are left out
                ReadGroupPath profileKey = getProfileKey(path);
                for (int i = 0; i < length; i++) {
                    double value = mGCCorrectionMethod.getCorrectedDepth(interval.getSequenceName(), interval.getStart() + i,
                                                                         profileKey, null, fragmentsPerBase);
                    if (!masked.get(i) && !Double.isNaN(value)) {
                        depth += value;
                    }
                }
            }
            total += depth * getChimerismFactor(path);
        }
        return total;
    }

    // The read group's own profile, else its library's
    private ReadGroupPath getProfileKey(ReadGroupPath path) {
        if (mGCProfileMap.containsKey(path)) {
            return path;
        }
        ReadGroupPath libraryPath = new ReadGroupPath(path.getSampleId(), path.getLibraryId(), null);
        if (mGCProfileMap.containsKey(libraryPath)) {
            return libraryPath;
        }
        throw new RuntimeException("No GC profile found for library: " + path);
    }

    private double getChimerismFactor(ReadGroupPath path) {
        ChimerismData data = (mUseChimerismCorrection && mChimerismMap != null) ? mChimerismMap.get(path) : null;
        double rate = (data == null) ? Double.NaN : data.getChimerismRate();
        return Double.isNaN(rate) ? 1 : 1 - rate;
    }
}
