package org.tornenex.sv.genotyping;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tornenex.sv.dataset.DataSet;
import org.tornenex.sv.dataset.SAMLocation;
import org.tornenex.sv.metadata.MetaData;
import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.ParameterBundle;
import org.tornenex.sv.util.fasta.IndexedFastaFile;

public class DepthGenotyperTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    /**
     * The read counts in the deleted interval give copy numbers 0, 1 and 2 (most likely cluster, CNF);
     * the model is fitted by both EM implementations (Java and compute_gmm.R), which must agree.
     */
    @Test
    public void testGenotypeInterval() throws Exception {
        // The returned array is { ref.fasta, ploidy.map, genotypes.bam, md, sites.vcf }. Only the
        // indices 0, 2 and 3 are used here.
        File[] files = GenotypingTestData.write(mTemp.getRoot());
        ParameterBundle parameters = new ParameterBundle();
        parameters.setParameter("depth.useGCNormalization", "true");
        // "both" runs the Java EM and compute_gmm.R, so this test needs R as well.
        parameters.setParameter("depth.EMAlgorithmMode", "both");
        DepthGenotyper genotyper = new DepthGenotyper();
        genotyper.setParameters(parameters);
        genotyper.setReferenceFile(IndexedFastaFile.open(files[0]));
        genotyper.setMetaData(MetaData.open(files[3].getPath()));
        genotyper.setDataSet(new DataSet(Arrays.asList(SAMLocation.create(files[2].getPath(), null, null))));
        genotyper.initialize();
        // This is exactly DEL_START..DEL_END of GenotypingTestData. S1, S2 and S3 lack 2, 1 and 0
        // copies of it.
        GenotypingDepthResult result = genotyper.genotypeInterval(new GenomeInterval("chr1", 4001, 5500));
        genotyper.close();

        List<String> calls = new ArrayList<>();
        for (String sample : Arrays.asList("S1", "S2", "S3")) {
            // Each entry is the most likely genotype index and the rounded CNF, joined by ":".
            calls.add(GenotypingUtilities.computeGenotypeIndex(result.getLogLikelihoods(sample)) + ":"
                      + Math.round(Double.parseDouble(result.getSampleAttributes(sample).get("CNF").toString())));
        }
        assertEquals("[0:0, 1:1, 2:2]", calls.toString());
        // The value is compared as a boxed Long, so the expected value must be 0L: an Integer 0 is
        // never equal to it. S1 has no reads here because both of its haplotypes lack the
        // interval.
        assertEquals(0L, result.getReadCountMap().get("S1"));
        assertEquals(1.0, result.getModel().getClusterMeans()[1], 0.05);
    }

    /**
     * Parity correction (threshold 0.5) of read counts 30, 100 and 100 (expected 100): the samples called at
     * odd copy numbers are shifted by their mean copy number call up to even ones, not all down to copy number 0.
     */
    @Test
    public void testParityCorrection() {
        // The observed/expected ratios are 0.3, 1 and 1.
        MixtureModel model = new GenotypingEMAlgorithm().computeMixtureModel("CNV1", 4, new double[] { 30, 100, 100 },
                                                                             new double[] { 100, 100, 100 }, 0.5, null);
        assertEquals(0.46, model.getClusterMeans()[1], 0.01);
        assertEquals(0.65, model.getClusterWeights()[2], 0.01);
    }
}
