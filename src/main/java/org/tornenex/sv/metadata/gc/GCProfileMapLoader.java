package org.tornenex.sv.metadata.gc;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.tornenex.sv.metadata.ReadGroupPath;
import org.tornenex.sv.util.io.FileLocation;

/**
 * Loads GC profile data from an archive and converts the read and base counts of each profile into
 * a bias profile, optionally filtering bins by GC content and by bias.
 */
public class GCProfileMapLoader {

    // for filtering bins with low or high GC content
    private Double mGCLowThreshold = 0.2;
    private Double mGCHighThreshold = 0.8;

    // for filtering bins with low or high bias
    private Double mBiasLowThreshold = null;
    private Double mBiasHighThreshold = null;

    public GCProfileMapLoader() {

    }

    public void setGCThresholds(Double low, Double high) {
        mGCLowThreshold = low;
        mGCHighThreshold = high;
    }

    public void setBiasThresholds(Double low, Double high) {
        mBiasLowThreshold = low;
        mBiasHighThreshold = high;
    }

    public Map<ReadGroupPath,GCProfile> loadProfileMap(FileLocation inputFile) {
        Map<ReadGroupPath,GCProfile> map = new LinkedHashMap<ReadGroupPath,GCProfile>();

        GCProfileZipFile gcProfileFile = GCProfileZipFile.open(inputFile);
        for (Map.Entry<ReadGroupPath,GCProfileData> entry :
                gcProfileFile.getProfileDataMap().entrySet()) {
            ReadGroupPath rgPath = entry.getKey();
            GCProfileData data = entry.getValue();
            GCProfile profile = createProfile(data);
            map.put(rgPath, profile);
        }

        // When either bias threshold is set, a bin masked in any profile of a sample
        // is masked in all profiles of that sample.
        if ((mBiasLowThreshold != null) || (mBiasHighThreshold != null)) {
            collapseSamplesHack(map);
        }

        return map;
    }

    /**
     * For each sample with more than one profile, sets the bias to NaN in every profile of the sample
     * at each bin where any of the sample's profiles has a NaN bias.
     */
    private void collapseSamplesHack(Map<ReadGroupPath,GCProfile> profileMap) {
        // Map each sample to the list of its profiles.
        Map<String,List<ReadGroupPath>> samplePathMap = new HashMap<String,List<ReadGroupPath>>();
        for (Map.Entry<ReadGroupPath,GCProfile> entry : profileMap.entrySet()) {
            ReadGroupPath path = entry.getKey();
            String sample = path.getSampleId();
            List<ReadGroupPath> pathList = samplePathMap.get(sample);
            if (pathList == null) {
                pathList = new ArrayList<ReadGroupPath>();
                samplePathMap.put(sample, pathList);
            }
            pathList.add(path);
        }

        for (Map.Entry<String,List<ReadGroupPath>> entry : samplePathMap.entrySet()) {
            String sample = entry.getKey();
            List<ReadGroupPath> pathList = entry.getValue();
            if (pathList.size() == 1) {
                continue;
            }

            int profileLength = profileMap.get(pathList.get(0)).getProfileArray().length;

            // bins masked in any profile of the sample
            BitSet sampleMask = new BitSet(profileLength);

            for (ReadGroupPath path : pathList) {
                GCProfile profile = profileMap.get(path);
                double[] biasArray = profile.getProfileArray();

                if (biasArray.length != profileLength) {
                    throw new RuntimeException("Mismatched profile lengths");
                }

                // mark bins with a NaN bias
                for (int i = 0; i < biasArray.length; i++) {
                    if (Double.isNaN(biasArray[i])) {
                        sampleMask.set(i);
                    }
                }
            }

            // Set the bias values for each profile at all of the masked GC bins to NaN, regardless of whether the bias
            // value was originally NaN for that profile at that bin.
            for (ReadGroupPath path : pathList) {
                GCProfile profile = profileMap.get(path);
                double[] biasArray = profile.getProfileArray();
                for (int i = 0; i < biasArray.length; i++) {
                    if (sampleMask.get(i)) {
                        biasArray[i] = Double.NaN;
                    }
                }
            }
        }
    }

    private GCProfile createProfile(GCProfileData data) {
        int halfWidth = data.getWindowHalfWidth();
        int windowSize = 2 * halfWidth + 1;
        double[] readCounts = data.getReadCounts();
        double[] baseCounts = data.getBaseCounts();

        if ((readCounts.length != baseCounts.length) ||
                (readCounts.length != getNumEntries(windowSize, data.getBinSize()))) {
            throw new RuntimeException("Mismatched profile data counts " + data.getWindowHalfWidth() + " " +
                                       readCounts.length + " " +
                                       baseCounts.length);
        }

        // Bias(gcBin) = PDF_readcounts(gcBin) / PDF_reference(gcBin)

        int entryCount = readCounts.length;

        // bias value for each GC bin
        double[] biasProfile = new double[entryCount];

        double totalReadCount = 0;
        double totalBaseCount = 0;
        for (int i = 0; i < entryCount; i++) {
            totalReadCount += readCounts[i];
            totalBaseCount += baseCounts[i];
        }

        for (int i = 0; i < entryCount; i++) {
            double readCount = readCounts[i];
            double baseCount = baseCounts[i];
            double gcFraction = (double)i/(entryCount-1);

            double readPdf = readCount / totalReadCount;
            double basePdf = baseCount / totalBaseCount;
            double bias = readPdf / basePdf;

            // filter unreliable bins:
            // - missing reads or bases
            // - GC content outside the GC thresholds
            // - bias outside the bias thresholds
            if ((readCount == 0) ||
                (baseCount == 0) ||
                // GC content thresholds
                ((mGCLowThreshold != null) && (gcFraction < mGCLowThreshold)) ||
                ((mGCHighThreshold != null) && (gcFraction > mGCHighThreshold)) ||
                // bias thresholds
                ((mBiasLowThreshold != null) && (bias < mBiasLowThreshold)) ||
                ((mBiasHighThreshold != null) && (bias > mBiasHighThreshold))) {
                bias = Double.NaN;
            }

            biasProfile[i] = bias;
        }

        return new GCProfile(windowSize, biasProfile);
    }

    private int getNumEntries(int windowSize, int binSize) {
        return (int)StrictMath.ceil((double)(windowSize + 1) / (double)binSize);
    }
}
