/*
 * Runs VCFSort on two VCF files that hold records out of order and list different samples, then
 * checks the merged output. The test expects records in the reference's sequence order, the union
 * of both files' sample columns, and header lines from both inputs.
 */
package org.tornenex.sv.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tornenex.sv.commandline.CommandLineProgram;
import org.tornenex.sv.util.vcf.VCFTestFiles;

public class VCFSortTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    @Test
    public void sortsRecordsOfAllFilesInReferenceOrderAndMergesHeaders() throws Exception {
        File dir = mTemp.getRoot();
        File ref = VCFTestFiles.writeReference(dir);
        File a = VCFTestFiles.writeVCF(dir, "a.vcf", " FORMAT S1 S2 S3",
            "chrA 5 a1 G C . PASS . GT 0/1 0/0 1/1", "chrB 9 a2 A T . PASS . GT 0/0 0/0 0/1");
        // b lacks S2: its genotypes must stand under S1 and S3 of the merged header
        File b = VCFTestFiles.writeVCF(dir, "b.vcf", " FORMAT S1 S3",
            "##INFO=<ID=SVTYPE,Number=1,Type=String,Description=\"Type\">",
            "chrB 2 b1 C G . PASS SVTYPE=SNP GT 0/0 1/1", "chrA 1 b2 T A . PASS . GT 0/1 0/0");
        File out = new File(dir, "sorted.vcf");
        assertEquals(0, CommandLineProgram.runAndReturnResult(new VCFSort(), new String[] {
            "-vcf", b.getPath(), "-vcf", a.getPath(), "-R", ref.getPath(), "-O", out.getPath()}));
        // The expected order is b1 (chrB:2), a2 (chrB:9), b2 (chrA:1), a1 (chrA:5). So chrB comes
        // before chrA, as the test reference orders them, and records within a sequence go by
        // position, whichever file they came from.
        assertEquals(Arrays.asList("b1", "a2", "b2", "a1"), VCFTestFiles.readIds(out));
        // The expected sample order is b's columns S1 S3, then a's extra S2. b is the first -vcf
        // given.
        assertEquals("#CHROM POS ID REF ALT QUAL FILTER INFO FORMAT S1 S3 S2", VCFTestFiles.readLines(out).get(0));
        // b1 had genotypes only for S1 and S3, so ./. is expected in the S2 column appended at the
        // end.
        assertEquals("chrB 2 b1 C G . PASS SVTYPE=SNP GT 0/0 1/1 ./.", VCFTestFiles.readLines(out).get(1));
        String text = Files.readString(out.toPath());
        // The SVTYPE INFO line exists only in b's header, so it must survive the merge next to the
        // END line.
        assertTrue(text.contains("##INFO=<ID=SVTYPE") && text.contains("##INFO=<ID=END"));
    }
}
