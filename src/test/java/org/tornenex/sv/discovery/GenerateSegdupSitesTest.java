/*
 * Feeds GenerateSegdupSites a tab-separated segmental-duplication table written by the test and
 * checks the VCF sites it produces. The test expects each pair listed both ways to give one site,
 * placed on the copy that comes first in reference order. Overlapping copies and copies shorter
 * than -minLength are skipped. A header without the expected columns, or a line with too few
 * fields, makes the run fail with status 1.
 */
package org.tornenex.sv.discovery;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tornenex.sv.commandline.CommandLineProgram;
import org.tornenex.sv.util.vcf.VCFTestFiles;

public class GenerateSegdupSitesTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    /** A UCSC segdup track line (0-based starts), 30 fields. */
    private static String pair(String chr1, int start1, int end1, String chr2, int start2, int end2) {
        // Ten fields from the leading number through end2, then 20 zero fields, make 30. Starts
        // are 0-based and ends are kept as given.
        return "585\t" + chr1 + "\t" + start1 + "\t" + end1 + "\tx\t0\t+\t" + chr2 + "\t" + start2 + "\t" + end2 + "\t0".repeat(20);
    }

    private int run(String header, String... lines) throws Exception {
        File dir = mTemp.getRoot();
        File segdups = new File(dir, "segdups.txt");
        // The header line comes first, then one data line each; with no lines, the file holds only
        // the header.
        Files.writeString(segdups.toPath(), header + "\n" + String.join("\n", lines) + "\n");
        return CommandLineProgram.runAndReturnResult(new GenerateSegdupSites(), new String[] {"-R", VCFTestFiles.writeReference(dir).getPath(),
            "-segdupFile", segdups.getPath(), "-O", new File(dir, "sd.vcf").getPath(), "-minLength", "4"});
    }

    @Test
    public void makesOneSitePerSegdupPair() throws Exception {
        // Each pair is listed both ways; overlapping copies and short ones are skipped; chrB precedes chrA in the reference
        assertEquals(0, run("#bin\tchrom", pair("chrA", 10, 15, "chrA", 0, 5), pair("chrA", 0, 5, "chrA", 10, 15),
            pair("chrA", 2, 10, "chrB", 4, 12), pair("chrB", 4, 12, "chrA", 2, 10), pair("chrB", 0, 6, "chrB", 3, 9),
            pair("chrB", 0, 3, "chrB", 10, 13)));
        List<String> lines = VCFTestFiles.readLines(new File(mTemp.getRoot(), "sd.vcf"));
        // The chrA 2-10/chrB 4-12 pair gives chrB 5-12 (0-based 4 becomes 5) with the copy at
        // chrA:3-10, SVLEN 8. The chrA 0-5/10-15 pair gives chrA 1-5 with the copy at chrA:11-15,
        // SVLEN 5. chrB's site is listed first.
        assertEquals(Arrays.asList(
            "chrB 5 GS_SD_M2_chrB_5_12_chrA_3_10 A <CNV> . . DUPINTERVALS=chrA:3-10;END=12;GSCOORDS=5,5,12,12;GSSOURCE=SD;SVLEN=8;SVTYPE=CNV",
            "chrA 1 GS_SD_M2_chrA_1_5_chrA_11_15 T <CNV> . . DUPINTERVALS=chrA:11-15;END=5;GSCOORDS=1,1,5,5;GSSOURCE=SD;SVLEN=5;SVTYPE=CNV"),
            lines.subList(1, lines.size()));
        // This header does not begin with "#bin", so the run fails even with no data lines.
        assertEquals(1, run("chrom\tchromStart"));
        // A data line of only four fields makes the run fail.
        assertEquals(1, run("#bin", "585\tchrA\t0\t5"));
    }
}
