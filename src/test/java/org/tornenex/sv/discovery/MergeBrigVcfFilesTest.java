/*
 * Runs MergeBrigVcfFiles over CNV VCF files and checks the merged sites. Records sharing a
 * GSDEPTHINTERVAL value become one site, ordered by the reference. Each merged site gets a new
 * CNV_ id built from its sequence, start and end, REF N, and an ORIGINALID listing the ids merged.
 * A record without GSDEPTHINTERVAL makes the run fail with status 1.
 */
package org.tornenex.sv.discovery;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tornenex.sv.commandline.CommandLineProgram;
import org.tornenex.sv.util.vcf.VCFTestFiles;

public class MergeBrigVcfFilesTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    /**
     * Declares GSDEPTHINTERVAL in each input header, since the records carry it in INFO.
     */
    private static final String INFO = "##INFO=<ID=GSDEPTHINTERVAL,Number=1,Type=String,Description=\"Depth interval\">";

    /**
     * Each input is passed with its own -vcfFile, after the reference and the output path.
     */
    private int merge(File... vcfs) throws Exception {
        File dir = mTemp.getRoot();
        List<String> args = new java.util.ArrayList<String>(Arrays.asList("-R", VCFTestFiles.writeReference(dir).getPath(),
            "-mergedVcfFile", new File(dir, "merged.vcf").getPath()));
        for (File vcf : vcfs) {
            args.addAll(Arrays.asList("-vcfFile", vcf.getPath()));
        }
        return CommandLineProgram.runAndReturnResult(new MergeBrigVcfFiles(), args.toArray(new String[0]));
    }

    @Test
    public void mergesSitesSharingADepthIntervalInReferenceOrder() throws Exception {
        File dir = mTemp.getRoot();
        File a = VCFTestFiles.writeVCF(dir, "a.vcf", "", INFO, "chrA 2 a1 T <CNV> . PASS END=9;GSDEPTHINTERVAL=chrA:2-9",
            "chrB 3 a2 G <CNV> . PASS END=8;GSDEPTHINTERVAL=chrB:3-8");
        File b = VCFTestFiles.writeVCF(dir, "b.vcf", "", INFO, "chrA 2 b1 T <CNV> . PASS END=9;GSDEPTHINTERVAL=chrA:2-9");
        assertEquals(0, merge(a, b));
        List<String> lines = VCFTestFiles.readLines(new File(dir, "merged.vcf"));
        // a1 and b1 share chrA:2-9, so they become one site with ORIGINALID a1,b1; a2 stands
        // alone. The chrB site comes first in reference order. GSDEPTHINTERVAL is not carried into
        // the output INFO, and SVTYPE=CNV is added.
        assertEquals(Arrays.asList("chrB 3 CNV_chrB_3_8 N <CNV> . PASS END=8;ORIGINALID=a2;SVTYPE=CNV",
            "chrA 2 CNV_chrA_2_9 N <CNV> . PASS END=9;ORIGINALID=a1,b1;SVTYPE=CNV"), lines.subList(1, lines.size()));
    }

    @Test
    public void refusesASiteWithoutDepthInterval() throws Exception {
        // c1 has END but no GSDEPTHINTERVAL, so the merge returns 1.
        assertEquals(1, merge(VCFTestFiles.writeVCF(mTemp.getRoot(), "c.vcf", "", INFO, "chrA 2 c1 T <CNV> . PASS END=9")));
    }
}
