package org.tornenex.sv.discovery;

import org.tornenex.sv.util.GenomeInterval;

/**
 * The SNP heterozygosity test of a cluster. Discovery takes no SNP genotypes,
 * so the module is disabled: it finds no SNPs in any cluster.
 */
public class ClusterSnpHeterozygosityModule extends DiscoveryModule
    {
    public void setSearchInterval(GenomeInterval value)
        {
        }

    public boolean isEnabled()
        {
        return(false);
        }

    public ClusterSnpHeterozygosity computeHeterozygosity(ReadPairCluster cluster)
        {
        return(new ClusterSnpHeterozygosity(Double.NaN, 0, 0, 0, 0));
        }
    }
