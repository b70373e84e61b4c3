/*
 * Runs the insert-size walker end to end on the shared metadata test data and checks both outputs.
 * The binary histogram file is read back into a map keyed by sample and library, with the read
 * group left null. The chimerism table is tab-separated, with one row per read group. A second
 * case shows that a genome interval given without the -R reference makes the run return exit code
 * 1 instead of 0.
 */
package org.tornenex.sv.metadata.isize;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tornenex.sv.metadata.MetadataTestData;
import org.tornenex.sv.metadata.ReadGroupPath;
import org.tornenex.sv.util.io.FileLocation;

public class ComputeInsertSizeHistogramsWalkerTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    /** Histograms per library (medians 300 and 500); the duplicate and cross-chromosome pairs are not in them. */
    @Test
    public void testHistograms() throws Exception {
        File[] files = MetadataTestData.write(mTemp.getRoot());
        File md = mTemp.newFolder("md");
        File hist = new File(md, "isd.hist.bin");
        File chimerism = new File(md, "chimerism.dat");
        assertEquals(0, MetadataTestData.runWalker("-T", "ComputeInsertSizeHistogramsWalker", "-R", files[0].getPath(),
            "-I", files[2].getPath(), "-md", md.getPath(), "-O", hist.getPath(), "-chimerismFile", chimerism.getPath()));

        // Two keys, S1/L1 and S2/L2, mean the histograms are pooled per sample and library rather
        // than stored per read group.
        Map<ReadGroupPath, InsertSizeHistogram> map = new InsertSizeHistogramFile(new FileLocation(hist)).getHistogramMap();
        assertEquals(2, map.size());
        InsertSizeHistogram s1 = map.get(new ReadGroupPath("S1", "L1", null));
        InsertSizeHistogram s2 = map.get(new ReadGroupPath("S2", "L2", null));
        assertEquals(300, EmpiricalInsertSizeDistribution.create(s1).getMedian());
        assertEquals(500, EmpiricalInsertSizeDistribution.create(s2).getMedian());
        // S1 holds 107 pairs, but its chimerism row counts 108 mapped pairs. The extra one is the
        // cross-chromosome pair, which counts as mapped but stays out of the histogram.
        assertEquals(Arrays.asList(107L, 5L, 7L, 63L), Arrays.asList(s1.getHistogram().values().stream().mapToLong(Long::longValue).sum(),
            s1.getHistogram().get(290), s1.getHistogram().get(300), s2.getHistogram().values().stream().mapToLong(Long::longValue).sum()));
        // The rate is cross-chromosome pairs over mapped pairs, printed with eight decimals: 1 /
        // 108 = 0.00925926 for RG1, and 0 / 63 for RG2.
        assertEquals(Arrays.asList("SAMPLE\tLIBRARY\tREADGROUP\tMAPPED_PAIR_COUNT\tCROSS_CHR_PAIR_COUNT\tCHIMERISM_RATE",
                                   "S1\tL1\tRG1\t108\t1\t0.00925926", "S2\tL2\tRG2\t63\t0\t0.00000000"),
                     Files.readAllLines(chimerism.toPath()));
    }

    /** A genome interval needs the reference to be resolved: without one the run is refused. */
    @Test
    public void testGenomeIntervalWithoutReference() throws Exception {
        File[] files = MetadataTestData.write(mTemp.getRoot());
        File md = mTemp.newFolder("md");
        // files[0], the reference, is left out here, so the chr1 interval cannot be resolved.
        assertEquals(1, MetadataTestData.runWalker("-T", "ComputeInsertSizeHistogramsWalker", "-I", files[2].getPath(),
            "-md", md.getPath(), "-O", new File(md, "isd.hist.bin").getPath(), "-chimerismFile", new File(md, "chimerism.dat").getPath(),
            "-genomeInterval", "chr1"));
    }
}
