/*
 * Merges two VCFs with disjoint samples using VCFMerge and checks the combined lines. It then
 * passes the same file twice, to check that a sample present in both inputs is refused.
 */
package org.tornenex.sv.apps;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tornenex.sv.commandline.CommandLineProgram;
import org.tornenex.sv.util.vcf.VCFTestFiles;

public class VCFMergeTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    @Test
    public void mergesGenotypesOfSameSites() throws Exception {
        File dir = mTemp.getRoot();
        File ref = VCFTestFiles.writeReference(dir);
        File s1 = VCFTestFiles.writeVCF(dir, "s1.vcf", " FORMAT S1 S2",
            "chrB 2 v1 C <DEL> . LOWQ END=6 GT:CN 0/1:1 0/0:2");
        File s2 = VCFTestFiles.writeVCF(dir, "s2.vcf", " FORMAT S3",
            "chrB 2 v1 C <DEL> . PASS END=6 GT:CN 1/1:0", "chrA 5 v2 G C . PASS . CN 3");
        File out = new File(dir, "merged.vcf");
        String[] args = {"-vcf", s1.getPath(), "-vcf", s2.getPath(), "-R", ref.getPath(), "-O", out.getPath()};
        assertEquals(0, CommandLineProgram.runAndReturnResult(new VCFMerge(), args));
        // v1, found in both files, becomes one line with all three samples, and chrB still
        // precedes chrA. At v2, present only in s2, S1 and S2 get "." and S3's lone CN value 3 is
        // written as ".:3" under GT:CN. FILTER is "." on both lines.
        assertEquals(Arrays.asList("#CHROM POS ID REF ALT QUAL FILTER INFO FORMAT S1 S2 S3",
            "chrB 2 v1 C <DEL> . . END=6 GT:CN 0/1:1 0/0:2 1/1:0",
            "chrA 5 v2 G C . . . GT:CN . . .:3"), VCFTestFiles.readLines(out));

        // a sample in both files at one site is refused
        args[3] = s1.getPath();
        // args[3] is the second -vcf value. With s1 given twice, S1 and S2 appear in both inputs,
        // so the status is 1.
        assertEquals(1, CommandLineProgram.runAndReturnResult(new VCFMerge(), args));
    }
}
