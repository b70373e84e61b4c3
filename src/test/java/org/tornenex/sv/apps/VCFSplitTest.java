/*
 * Runs VCFSplit on five records with two records per partition and checks the numbered files it
 * writes. The test expects each partition to hold consecutive records in input order, files named
 * P0001.vcf onward, and a short last partition. A partition size of zero must be refused with
 * status 1.
 */
package org.tornenex.sv.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tornenex.sv.commandline.CommandLineProgram;
import org.tornenex.sv.util.vcf.VCFTestFiles;

public class VCFSplitTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    @Test
    public void splitsIntoPartitionsOfConsecutiveRecords() throws Exception {
        File dir = mTemp.getRoot();
        File ref = VCFTestFiles.writeReference(dir);
        File in = VCFTestFiles.writeVCF(dir, "in.vcf", "", "chrB 2 r1 C G . PASS .", "chrB 9 r2 A T . PASS .",
            "chrA 1 r3 T A . PASS .", "chrA 5 r4 G C . PASS .", "chrA 9 r5 C G . PASS .");
        File parts = mTemp.newFolder("parts");
        String[] args = {"-vcf", in.getPath(), "-R", ref.getPath(), "-outputDirectory", parts.getPath(),
            "-recordsPerPartition", "2"};
        assertEquals(0, CommandLineProgram.runAndReturnResult(new VCFSplit(), args));
        // Five records at two per partition: r1 r2 go to the first file, r3 r4 to the second, and
        // r5 alone to the third.
        assertEquals(Arrays.asList("r1", "r2"), VCFTestFiles.readIds(new File(parts, "P0001.vcf")));
        assertEquals(Arrays.asList("r3", "r4"), VCFTestFiles.readIds(new File(parts, "P0002.vcf")));
        assertEquals(Arrays.asList("r5"), VCFTestFiles.readIds(new File(parts, "P0003.vcf")));
        // Five records at two per partition need three files, so a fourth must not be created.
        assertFalse(new File(parts, "P0004.vcf").exists());

        // The last array element is the value of -recordsPerPartition, so only that setting
        // changes for the second run.
        args[args.length - 1] = "0";
        assertEquals(1, CommandLineProgram.runAndReturnResult(new VCFSplit(), args));
    }
}
