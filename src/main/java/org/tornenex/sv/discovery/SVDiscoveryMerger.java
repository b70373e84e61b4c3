/*
 * Command-line entry point that combines the run files written by parallel discovery partitions
 * into single outputs, using merge routines inherited from RunFileMerger.
 */
package org.tornenex.sv.discovery;

import java.util.List;

import org.tornenex.sv.common.RunFileMerger;

public class SVDiscoveryMerger extends RunFileMerger {

	public static void main(String[] args) throws Exception {
		run(new SVDiscoveryMerger(), args);
	}

	public SVDiscoveryMerger() {
		setPartitionFileSuffix("discovery");
	}
	
	/**
	 * Each intermediate file type is merged by its own suffix. The partition map and the
	 * compressed VCF use dedicated merge calls.
	 */
	@Override
	protected void mergePartitions(List<String> partitionList) {
		mergeRunFiles(partitionList, ".discovery.array_intensity.dat","", 1);
		mergeRunFiles(partitionList, ".discovery.clusters.dat","", 1);
		mergeRunFiles(partitionList, ".discovery.coherence.dat","", 1);
		mergeRunFiles(partitionList, ".discovery.counts.dat","", 1);
		mergeRunFiles(partitionList, ".discovery.coverage.dat","", 1);
		mergeRunFiles(partitionList, ".discovery.pairs.dat","", 1);
		mergePartitionMap(partitionList, ".discovery.map.dat","", 1);
		mergeVCFOutputFiles(partitionList, ".discovery.vcf.gz");
		// The peak statistics file has no ".discovery" prefix in its suffix.
		mergeRunFiles(partitionList, ".peak.stat","", 1);
	}
}
