/*
 * Merges two small VCFs over a reference written by VCFTestFiles and checks the output IDs under
 * each filtering option. The merge helper always uses a.vcf, b.vcf, ref.fasta and merged.vcf in
 * the temp root and appends the given options. Those input files must therefore be written before
 * it is called.
 */
package org.tornenex.sv.apps;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tornenex.sv.commandline.CommandLineProgram;
import org.tornenex.sv.util.vcf.VCFTestFiles;

public class MergeVCFFilesTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private List<String> merge(String... options) throws Exception {
        File dir = mTemp.getRoot();
        File out = new File(dir, "merged.vcf");
        String[] args = {"-vcf", new File(dir, "a.vcf").getPath(), "-vcf", new File(dir, "b.vcf").getPath(),
            "-R", new File(dir, "ref.fasta").getPath(), "-O", out.getPath()};
        List<String> argList = new java.util.ArrayList<String>(Arrays.asList(args));
        argList.addAll(Arrays.asList(options));
        assertEquals(0, CommandLineProgram.runAndReturnResult(new MergeVCFFiles(), argList.toArray(new String[0])));
        // merged.vcf is rewritten on every call, so each result reflects only that call's options.
        return VCFTestFiles.readIds(out);
    }

    @Test
    public void mergesSortedFilesDroppingDuplicateAndUnwantedSites() throws Exception {
        File dir = mTemp.getRoot();
        VCFTestFiles.writeReference(dir);
        VCFTestFiles.writeVCF(dir, "a.vcf", "", "chrB 2 x1 C G . LOWQ .", "chrA 5 x2 G C . PASS .");
        VCFTestFiles.writeVCF(dir, "b.vcf", "", "chrB 9 y1 A T . PASS .", "chrA 5 x2 G C . PASS .",
            "chrA 7 . A T . PASS .", "chrA 9 . A T . PASS .");
        // Output follows reference order with chrB ahead of chrA, not the order within each file.
        // x2 appears in both files at the same site and is kept once. The two "." IDs sit at
        // different positions, chrA 7 and 9, so both stay.
        assertEquals(Arrays.asList("x1", "y1", "x2", ".", "."), merge());
        // -filterVariants drops x1, whose FILTER is LOWQ.
        assertEquals(Arrays.asList("y1", "x2", ".", "."), merge("-filterVariants", "true"));
        // With duplicate filtering off, x2 appears once from each file.
        assertEquals(Arrays.asList("x1", "y1", "x2", "x2", ".", "."), merge("-filterDuplicate", "false"));
        // -excludeSite drops y1, and -includeSite keeps nothing but y1.
        assertEquals(Arrays.asList("x1", "x2", ".", "."), merge("-excludeSite", "y1"));
        assertEquals(Arrays.asList("y1"), merge("-includeSite", "y1"));
    }
}
