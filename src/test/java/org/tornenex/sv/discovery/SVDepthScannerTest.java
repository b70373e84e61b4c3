/*
 * Runs SVDepthScanner end to end on a tiny reference with a hand-made index and genome mask, and
 * compares the CNV window records it writes. scan() writes the inputs, appends the test's options,
 * asserts exit status 0 and returns the output lines after the first. The tests cover window size
 * and overlap counted in unmasked bases, splitting at reference gaps, -L regions and a rejected
 * window setting.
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

public class SVDepthScannerTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    /** Runs the scanner on chr1 (40 A, a gap of 10 N, 50 C; bases 11-15 masked) and chr2 (30 G). */
    private List<String> scan(String... args) throws Exception {
        File dir = mTemp.getRoot();
        File ref = new File(dir, "ref.fasta");
        Files.writeString(ref.toPath(), ">chr1\n" + "A".repeat(40) + "N".repeat(10) + "C".repeat(50) + "\n>chr2\n" + "G".repeat(30) + "\n");
        // Index columns are name, length, byte offset, bases per line and bytes per line: chr1's
        // bases start after the 6-byte header line, chr2's at 6 + 101 + 6 = 113.
        Files.writeString(new File(dir, "ref.fasta.fai").toPath(), "chr1\t100\t6\t100\t101\nchr2\t30\t113\t30\t31\n");
        File mask = new File(dir, "mask.fasta");
        Files.writeString(mask.toPath(), ">chr1\n" + "0".repeat(10) + "1".repeat(5) + "0".repeat(85) + "\n>chr2\n" + "0".repeat(30) + "\n");
        File out = new File(dir, "windows.vcf");
        List<String> argList = new java.util.ArrayList<String>(Arrays.asList("-R", ref.getPath(), "-genomeMaskFile", mask.getPath(), "-O", out.getPath()));
        argList.addAll(Arrays.asList(args));
        assertEquals(0, CommandLineProgram.runAndReturnResult(new SVDepthScanner(), argList.toArray(new String[0])));
        List<String> lines = VCFTestFiles.readLines(out);
        return lines.subList(1, lines.size());
    }

    /**
     * The first window is 1-25 because masked bases 11-15 do not count; a step of 15 unmasked
     * bases (1-10 and 16-20) starts the next at 21. The 10-base N run at 41-50 exceeds the 5-base
     * gap limit, so windows restart at 51.
     */
    @Test
    public void tilesUnmaskedBasesIntoOverlappingWindows() throws Exception {
        // 20 unmasked bases per window, each starting 15 unmasked bases after the last; the gap splits chr1
        assertEquals(Arrays.asList("chr1 1 CNV_chr1_1_25 A <CNV> . . END=25;SVTYPE=CNV", "chr1 21 CNV_chr1_21_40 A <CNV> . . END=40;SVTYPE=CNV",
            "chr1 51 CNV_chr1_51_70 C <CNV> . . END=70;SVTYPE=CNV", "chr1 66 CNV_chr1_66_85 C <CNV> . . END=85;SVTYPE=CNV",
            "chr1 81 CNV_chr1_81_100 C <CNV> . . END=100;SVTYPE=CNV", "chr2 1 CNV_chr2_1_20 G <CNV> . . END=20;SVTYPE=CNV"),
            scan("-tilingWindowSize", "20", "-tilingWindowOverlap", "5", "-maximumReferenceGapLength", "5"));
    }

    /**
     * A 30-base window inside chr1:31-70 is 31-60, running over the N bases at 41-50, and a second
     * would pass 70; all of chr2 fits one 30-base window.
     */
    @Test
    public void windowRules() throws Exception {
        // Without gap removal windows run across the gap; -L limits the region (a bare name is the whole sequence)
        assertEquals(Arrays.asList("chr1 31 CNV_chr1_31_60 A <CNV> . . END=60;SVTYPE=CNV", "chr2 1 CNV_chr2_1_30 G <CNV> . . END=30;SVTYPE=CNV"),
            scan("-tilingWindowSize", "30", "-L", "chr1:31-70", "-L", "chr2"));
        // An overlap equal to the window size is refused with exit status 1.
        assertEquals(1, CommandLineProgram.runAndReturnResult(new SVDepthScanner(),
            new String[] {"-R", VCFTestFiles.writeReference(mTemp.getRoot()).getPath(), "-O", new File(mTemp.getRoot(), "x.vcf").getPath(), "-tilingWindowSize", "5", "-tilingWindowOverlap", "5"}));
    }
}
