package org.tornenex.sv.discovery;

import org.tornenex.sv.util.GenomeInterval;

/**
 * The correlation of a cluster's read depth with array intensities. Discovery takes no array intensities,
 * so the module is disabled: it computes no correlations.
 */
public class ClusterArrayCorrelationModule extends DiscoveryModule
    {
    public void setSearchInterval(GenomeInterval value)
        {
        }

    public boolean isEnabled()
        {
        return(false);
        }

    /**
     * @return the correlations, or null (none computed)
     */
    public ClusterArrayCorrelation computeArrayCorrelation(ReadPairCluster cluster, ClusterCoverage coverage)
        {
        return(null);
        }
    }
