/*
 * Tests SVDiscoveryMerger on a run directory holding per-partition discovery outputs. The @Before
 * method writes, for partitions P0001, P0002 and P0010, a bgzipped VCF with one deletion plus
 * cluster and map tables, and a coherence table for P0002 only. merge() runs the program on that
 * directory with optional -partition arguments. The tests check record order, the merged
 * partition.discovery tables, and exit status 1 for a missing partition or an empty directory.
 */
package org.tornenex.sv.discovery;

import static org.junit.Assert.assertEquals;

import htsjdk.samtools.util.BlockCompressedOutputStream;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tornenex.sv.commandline.CommandLineProgram;
import org.tornenex.sv.util.vcf.VCFTestFiles;

public class SVDiscoveryMergerTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    /** Writes the VCF, cluster and map files of partitions P0001, P0002 and P0010, one deletion each, as discovery does. */
    @Before
    public void writePartitions() throws Exception {
        for (String partition : new String[] {"P0001", "P0002", "P0010"}) {
            String id = "DEL_" + partition + "_1";
            // Position is 100 times the partition number: P0001 at 100, P0002 at 200, P0010 at
            // 1000, so the merged tables show which partition came first.
            int pos = 100 * Integer.parseInt(partition.substring(1));
            // tmp.vcf is overwritten for each partition; only its bytes are kept, block-compressed
            // into the partition's .vcf.gz.
            File vcf = VCFTestFiles.writeVCF(mTemp.getRoot(), "tmp.vcf", "", "chr1 " + pos + " " + id + " A <DEL> . PASS END=" + (pos + 50));
            try (BlockCompressedOutputStream out = new BlockCompressedOutputStream(file(partition + ".discovery.vcf.gz"))) {
                out.write(Files.readAllBytes(vcf.toPath()));
            }
            Files.writeString(file(partition + ".discovery.clusters.dat").toPath(), "ID\tLEFTSTART\n" + id + "\t" + pos + "\n");
            Files.writeString(file(partition + ".discovery.map.dat").toPath(), "ID\tPARTITION\n" + id + "\t" + partition + "\n");
        }
        // Only P0002 gets a coherence table.
        Files.writeString(file("P0002.discovery.coherence.dat").toPath(), "CLUSTER\tCHR\nDEL_P0002_1\tchr1\n");
    }

    private File file(String name) {
        return new File(mTemp.getRoot(), name);
    }

    private int merge(String... partitions) throws Exception {
        List<String> args = new ArrayList<String>(Arrays.asList("-runDirectory", mTemp.getRoot().getPath(),
            "-O", file("merged.vcf").getPath()));
        for (String partition : partitions) {
            args.addAll(Arrays.asList("-partition", partition));
        }
        return CommandLineProgram.runAndReturnResult(new SVDiscoveryMerger(), args.toArray(new String[0]));
    }

    private String read(String name) throws Exception {
        return Files.readString(file(name).toPath(), StandardCharsets.UTF_8);
    }

    @Test
    public void mergesEveryPartitionInNumberOrder() throws Exception {
        // With no -partition, every partition is merged, P0010 after P0002.
        assertEquals(0, merge());
        assertEquals(Arrays.asList("DEL_P0001_1", "DEL_P0002_1", "DEL_P0010_1"), VCFTestFiles.readIds(file("merged.vcf")));
        // Each merged table keeps one header row, followed by the partitions' rows in merge order.
        assertEquals("ID\tLEFTSTART\nDEL_P0001_1\t100\nDEL_P0002_1\t200\nDEL_P0010_1\t1000\n", read("partition.discovery.clusters.dat"));
        assertEquals("ID\tPARTITION\nDEL_P0001_1\tP0001\nDEL_P0002_1\tP0002\nDEL_P0010_1\tP0010\n", read("partition.discovery.map.dat"));
        // a run file that only some partitions wrote is merged from those; one that none wrote is not made
        assertEquals("CLUSTER\tCHR\nDEL_P0002_1\tchr1\n", read("partition.discovery.coherence.dat"));
        // No partition wrote a pairs table, so none is made.
        assertEquals(false, file("partition.discovery.pairs.dat").exists());
    }

    @Test
    public void mergesNamedPartitionsInTheirOrderAndRefusesMissingOnes() throws Exception {
        // Named partitions are merged in the order given.
        assertEquals(0, merge("P0010", "P0001"));
        assertEquals(Arrays.asList("DEL_P0010_1", "DEL_P0001_1"), VCFTestFiles.readIds(file("merged.vcf")));
        // P0003 has no files in the directory.
        assertEquals(1, merge("P0003"));
        // A fresh empty folder holds no partitions at all.
        String[] noPartitions = {"-runDirectory", mTemp.newFolder().getPath(), "-O", file("none.vcf").getPath()};
        assertEquals(1, CommandLineProgram.runAndReturnResult(new SVDiscoveryMerger(), noPartitions));
    }
}
