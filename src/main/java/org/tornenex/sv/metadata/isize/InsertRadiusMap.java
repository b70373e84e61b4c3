package org.tornenex.sv.metadata.isize;

import java.util.HashMap;
import java.util.Map;

import org.tornenex.sv.metadata.ReadGroupPath;

/**
 * The largest insert size kept for each read group path: the median plus a number of robust standard deviations.
 */
public class InsertRadiusMap extends HashMap<ReadGroupPath,Integer> {

    public InsertRadiusMap(Map<ReadGroupPath,EmpiricalInsertSizeDistribution> distributionMap, double sdRadius) {
        for (Map.Entry<ReadGroupPath,EmpiricalInsertSizeDistribution> entry : distributionMap.entrySet()) {
            EmpiricalInsertSizeDistribution eisd = entry.getValue();
            put(entry.getKey(), eisd.getMedian() + (int) StrictMath.ceil(sdRadius * eisd.getRobustSD()));
        }
    }
}
