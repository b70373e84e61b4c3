/*
 * Writes BGZF depth profiles for chr1 and chr2 and checks ComputeSampleReadDepth. For each sample
 * and sequence, it reports observed reads summed over bins divided by expected reads summed over
 * bins.
 */
package org.tornenex.sv.apps;

import static org.junit.Assert.assertEquals;

import htsjdk.samtools.util.BlockCompressedOutputStream;

import java.io.File;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tornenex.sv.commandline.CommandLineProgram;

public class ComputeSampleReadDepthTest {

    private static final String HEADER = "BIN\tCHR\tSTART\tEND\tELENGTH\tGCRATIO\tS1\tS2\n";

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private void writeProfile(String seq, String lines) throws Exception {
        // The name carries the sequence and the bin size, matching the -sequence and
        // -profileBinSize arguments.
        File file = new File(mTemp.getRoot(), "profile_seq_" + seq + "_1000.dat.gz");
        try (Writer writer = new OutputStreamWriter(new BlockCompressedOutputStream(file))) {
            writer.write(HEADER + lines);
        }
    }

    @Test
    public void summarizesObservedOverExpectedPerSample() throws Exception {
        // GCRATIO holds "GC bases,bases", and each sample cell holds "observed,expected".
        writeProfile("chr1", "B1\tchr1\t1\t1000\t1000\t400,1000\t10,8.0000\t20,10.0000\n"
                + "B2\tchr1\t1001\t2000\t990\t450,990\t6,8.0000\tNA,NA\n"
                + "B3\tchr1\t2001\t3000\t1000\t500,1000\tNA,4.0000\t5,10.0000\n");
        // chr2 gives 3/6 = 0.5 for S1 and 9/6 = 1.5 for S2.
        writeProfile("chr2", "B1\tchr2\t1\t1000\t1000\t400,1000\t3,6.0000\t9,6.0000\n");
        File out = new File(mTemp.getRoot(), "depth.txt");
        int status = CommandLineProgram.runAndReturnResult(new ComputeSampleReadDepth(), new String[] {
            "-profileDirectory", mTemp.getRoot().getPath(), "-sequence", "chr1", "-sequence", "chr2",
            "-profileBinSize", "1000", "-O", out.getPath() });
        assertEquals(0, status);
        // S1: (10+6)/(8+8+4), S2: (20+5)/(10+10); NA values are left out of the sums
        assertEquals(Arrays.asList("SAMPLE\tseq_chr1\tseq_chr2", "S1\t0.8000\t0.5000", "S2\t1.2500\t1.5000"),
                     Files.readAllLines(out.toPath()));
    }
}
