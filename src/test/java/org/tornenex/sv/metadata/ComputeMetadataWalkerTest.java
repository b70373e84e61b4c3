/*
 * Runs the metadata walker on the reads and reference from MetadataTestData and checks its depth
 * table, span table and read count cache. run fills in the common arguments and writes the tables
 * into the folder it is given, so each case gets its own output. The second test repeats one
 * interval set under both traversal modes and two ways of giving intervals.
 */
package org.tornenex.sv.metadata;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tornenex.sv.common.ReadCountAlgorithm;
import org.tornenex.sv.common.ReadCountCache;
import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.io.FileLocation;

public class ComputeMetadataWalkerTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private File[] mFiles;

    @Before
    public void writeData() throws Exception {
        // Index 0 is the reference, 1 the ploidy map and 2 the BAM, as run passes them.
        mFiles = MetadataTestData.write(mTemp.getRoot());
    }

    /**
     * Depth counts the reads (mapping quality 10 or more, not duplicates) starting in the diploid (not chrX),
     * unmasked bases: 20000 less the 1000 of chr1 masked by the read depth mask; the read count cache holds
     * the same counts there. Spans sum the insert sizes of the pairs on one sequence, not duplicates.
     */
    @Test
    public void testMetadata() throws Exception {
        File dir = mTemp.newFolder("md");
        File mask = new File(mTemp.getRoot(), "rdmask.fasta");
        // Ones mask chr1:1-1000 only, so 10000 + 10000 - 1000 gives the 19000 bases below.
        Files.write(mask.toPath(), Arrays.asList(">chr1", "1".repeat(1000) + "0".repeat(9000), ">chr2", "0".repeat(10000), ">chrX", "0".repeat(5000)));
        assertEquals(0, run(dir, "-readDepthMaskFile", mask.getPath(), "-computeGCProfiles", "false",
                            "-readCountFile", new File(dir, "rccache.bin").getPath()));
        // FRAGMENTS_PER_BASE is half of READ_COUNT over BASE_COUNT, to six places: 195 / 2 / 19000
        // = 0.005132 and 126 / 2 / 19000 = 0.003316.
        assertEquals(Arrays.asList("SAMPLE\tLIBRARY\tREADGROUP\tREAD_COUNT\tBASE_COUNT\tFRAGMENTS_PER_BASE",
                                   "S1\tL1\tRG1\t195\t19000\t0.005132", "S2\tL2\tRG2\t126\t19000\t0.003316"), lines(dir, "depth.dat"));
        assertEquals(Arrays.asList("SAMPLE\tLIBRARY\tREADGROUP\tSPAN_COVERAGE", "S1\tL1\tRG1\t32100", "S2\tL2\tRG2\t31500"), lines(dir, "spans.dat"));

        ReadCountCache cache = ReadCountCache.open(Arrays.asList(new FileLocation(new File(dir, "rccache.bin"))), null);
        // These are the unmasked diploid bases, so the cached counts match READ_COUNT above.
        List<GenomeInterval> intervals = Arrays.asList(new GenomeInterval("chr1", 1001, 10000), new GenomeInterval("chr2", 1, 10000));
        assertEquals("{S1=195, S2=126}", cache.getReadCounts(intervals, new HashSet<>(Arrays.asList("S1", "S2")), new ReadCountAlgorithm()).toString());
        cache.close();
    }

    /** Both traversal modes give the same files, and both keep to the reads starting in the intervals, each read once. */
    @Test
    public void testTraversalModes() throws Exception {
        for (String mode : new String[] { "true", "false" }) {
          for (String[] intervals : new String[][] { { "-L", "chr1:1-5000" },
                                                      { "-genomeInterval", "chr1:1-2000", "-genomeInterval", "chr1:2001-5000" } }) {
            // A fresh folder for each of the four combinations keeps one run's files from being
            // read by the next.
            File dir = mTemp.newFolder();
            List<String> args = new ArrayList<>(Arrays.asList("-disableGATKTraversal", mode, "-computeGCProfiles", "false", "-computeReadCounts", "false"));
            args.addAll(Arrays.asList(intervals));
            assertEquals(0, run(dir, args.toArray(new String[0])));
            // Rows 1 and 2 skip the header; there is no depth mask here, so all 5000 bases of
            // chr1:1-5000 count, and 105 / 2 / 5000 = 0.010500.
            assertEquals(Arrays.asList("S1\tL1\tRG1\t105\t5000\t0.010500", "S2\tL2\tRG2\t2\t5000\t0.000200"), lines(dir, "depth.dat").subList(1, 3));
            assertEquals(Arrays.asList("S1\tL1\tRG1\t15900", "S2\tL2\tRG2\t984"), lines(dir, "spans.dat").subList(1, 3));
          }
        }
    }

    private int run(File dir, String... args) throws Exception {
        // The depth and span tables are written inside dir, and the extra arguments are appended
        // after these.
        List<String> list = new ArrayList<>(Arrays.asList("-T", "ComputeMetadataWalker", "-R", mFiles[0].getPath(),
            "-I", mFiles[2].getPath(), "-md", dir.getPath(), "-ploidyMapFile", mFiles[1].getPath(),
            "-depthFile", new File(dir, "depth.dat").getPath(), "-spanFile", new File(dir, "spans.dat").getPath()));
        list.addAll(Arrays.asList(args));
        return MetadataTestData.runWalker(list.toArray(new String[0]));
    }

    private static List<String> lines(File dir, String name) throws Exception {
        return Files.readAllLines(new File(dir, name).toPath());
    }
}
