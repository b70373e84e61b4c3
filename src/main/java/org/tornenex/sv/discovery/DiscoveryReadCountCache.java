package org.tornenex.sv.discovery;

import java.util.Map;

import org.tornenex.sv.util.GenomeInterval;

/**
 * Read counts per sample for the intervals that discovery tests.
 */
interface DiscoveryReadCountCache {

    /**
     * @return the number of reads of each sample of the data set starting in the interval
     */
    Map<String, Long> getReadCounts(GenomeInterval interval);

    void close();
}
