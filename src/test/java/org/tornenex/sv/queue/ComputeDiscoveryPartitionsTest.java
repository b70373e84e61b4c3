/*
 * Runs the partitioning program on the two-sequence test reference and compares the partition
 * lines it writes, with tabs turned into spaces. Each line names a partition, numbered from P0001,
 * its search locus, and a wider window passed as both -L and -searchWindow. Sequences are tiled in
 * reference order, chrB before chrA. Search intervals limit the loci, and an unknown sequence
 * makes the run fail.
 */
package org.tornenex.sv.queue;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tornenex.sv.commandline.CommandLineProgram;
import org.tornenex.sv.util.vcf.VCFTestFiles;

public class ComputeDiscoveryPartitionsTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    /** Runs with window 8, padding 2, sizes 1-3 (20-base chrB, chrA) and returns the lines written, or null on failure. */
    private List<String> partitions(String... intervals) throws Exception {
        File dir = mTemp.getRoot();
        File out = new File(dir, "partitions.txt");
        List<String> args = new ArrayList<String>(Arrays.asList("-R", VCFTestFiles.writeReference(dir).getPath(),
            "-searchWindowSize", "8", "-searchWindowPadding", "2", "-searchMinimumSize", "1", "-searchMaximumSize", "3",
            "-O", out.getPath()));
        for (String interval : intervals) {
            args.addAll(Arrays.asList("-searchInterval", interval));
        }
        if (CommandLineProgram.runAndReturnResult(new ComputeDiscoveryPartitions(), args.toArray(new String[0])) != 0) {
            return null;
        }
        // split with limit -1 keeps the empty string after the final newline, so every expected
        // list ends with "".
        return Arrays.asList(Files.readString(out.toPath()).replace('\t', ' ').split("\n", -1));
    }

    private static String line(String id, String window, String locus) {
        return id + " -L " + window + " -searchLocus " + locus + " -searchWindow " + window
            + " -searchMinimumSize 1 -searchMaximumSize 3";
    }

    @Test
    public void tilesEverySequenceWithPaddedWindows() throws Exception {
        // Loci tile each 20-base sequence in steps of 8 (1-8, 9-16, 17-20). Each window starts 2
        // before its locus and ends up to 6 after it, kept within 1-20.
        assertEquals(Arrays.asList(line("P0001", "chrB:1-14", "chrB:1-8"), line("P0002", "chrB:7-20", "chrB:9-16"),
            line("P0003", "chrB:15-20", "chrB:17-20"), line("P0004", "chrA:1-14", "chrA:1-8"),
            line("P0005", "chrA:7-20", "chrA:9-16"), line("P0006", "chrA:15-20", "chrA:17-20"), ""), partitions());
    }

    @Test
    public void searchIntervalsBoundLociAndWindows() throws Exception {
        // Windows are also cut 2 past the search interval: chrA:13-14 inside chrA:5-14 gets window
        // 11-16, not 11-20.
        assertEquals(Arrays.asList(line("P0001", "chrA:3-16", "chrA:5-12"), line("P0002", "chrA:11-16", "chrA:13-14"),
            line("P0003", "chrB:1-10", "chrB:1-8"), ""), partitions("chrA:5-14", "chrB:1-8"));
        // a single partition is no partitioning: nothing is written
        assertEquals(Arrays.asList(""), partitions("chrA:5-12"));
        assertEquals(null, partitions("chrZ:1-5"));
    }
}
