/*
 * Builds a three-sequence reference and a BED file in setUp, then checks four programs against
 * hand-derived outputs. BedFileToGenomeMask turns the BED regions into a 0/1 mask FASTA, and
 * ComputeGenomeMaskStatistics counts masked and unmasked bases. ComputeGenomeSizes sums ploidy
 * over unmasked and over non-N bases, and SortGTFFile orders GTF lines. Masks from makeMask feed
 * the statistics and size tests, so their numbers rest on the mask layout checked first.
 */
package org.tornenex.sv.apps;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tornenex.sv.commandline.CommandLineProgram;
import org.tornenex.sv.metadata.common.GenomeSizes;
import org.tornenex.sv.util.io.FileLocation;

/**
 * BedFileToGenomeMask, ComputeGenomeMaskStatistics, ComputeGenomeSizes and SortGTFFile
 * on a reference of chr1 (100 bases, N at 11-20), chr2 (60) and chrX (40, N at 1-4).
 */
public class GenomeMaskProgramsTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private File mReference;
    private File mBedFile;

    private File write(String name, String text) throws Exception {
        File file = new File(mTemp.getRoot(), name);
        Files.writeString(file.toPath(), text);
        return file;
    }

    /**
     * Builds FASTA sequence text in which bases nStart..nEnd (1-based, inclusive) are N. The other
     * bases cycle through "ACGT" by pos % 4, so position 1 is C. A newline follows every 60th base
     * and the last base. Passing 0, 0 gives no N because positions start at 1.
     */
    private static String bases(int length, int nStart, int nEnd) {
        StringBuilder builder = new StringBuilder();
        for (int pos = 1; pos <= length; pos++) {
            builder.append(pos >= nStart && pos <= nEnd ? 'N' : "ACGT".charAt(pos % 4));
            builder.append(pos % 60 == 0 || pos == length ? "\n" : "");
        }
        return builder.toString();
    }

    private List<String> run(CommandLineProgram program, String... args) throws Exception {
        File out = new File(mTemp.getRoot(), "out.txt");
        String[] allArgs = Arrays.copyOf(args, args.length + 2);
        allArgs[args.length] = "-O";
        allArgs[args.length + 1] = out.getPath();
        assertEquals(0, CommandLineProgram.runAndReturnResult(program, allArgs));
        return Files.readAllLines(out.toPath());
    }

    @Before
    public void setUp() throws Exception {
        mReference = write("ref.fasta", ">chr1\n" + bases(100, 11, 20) + ">chr2\n" + bases(60, 0, 0) + ">chrX\n" + bases(40, 1, 4));
        // The offsets follow from the text. chr1's data starts at byte 6, after ">chr1\n", and its
        // 100 bases take 61 + 41 bytes. With ">chr2\n", chr2's data then starts at 114. chr2's
        // single 61-byte line plus ">chrX\n" puts chrX at 181.
        write("ref.fasta.fai", "chr1\t100\t6\t60\t61\nchr2\t60\t114\t60\t61\nchrX\t40\t181\t60\t61\n");
        // BED starts are 0-based and ends exclusive. In 1-based terms these are chr1 1-5 and
        // 15-30, chr2 51-60 and chrX 11-20, 41 bases in all.
        mBedFile = write("regions.bed", "chr1\t0\t5\nchr1\t14\t30\nchr2\t50\t60\nchrX\t10\t20\n");
    }

    /**
     * Names the mask file by the number of extra arguments, so masks made in one test do not
     * overwrite each other. The program's output lines are copied into it.
     */
    private File makeMask(String... extraArgs) throws Exception {
        File mask = new File(mTemp.getRoot(), "mask" + extraArgs.length + ".fasta");
        List<String> args = new ArrayList<String>(Arrays.asList("-I", mBedFile.getPath(), "-R", mReference.getPath()));
        args.addAll(Arrays.asList(extraArgs));
        Files.write(mask.toPath(), run(new BedFileToGenomeMask(), args.toArray(new String[0])));
        return mask;
    }

    @Test
    public void bedFileToGenomeMask() throws Exception {
        List<String> lines = Files.readAllLines(makeMask().toPath());
        // Mask lines are 50 characters wide. Bases 1-5 and 15-30 are 1, while the N bases at 11-14
        // stay 0 because only BED regions are masked.
        assertEquals(Arrays.asList(">chr1", "11111000000000111111111111111100000000000000000000"), lines.subList(0, 2));
        File list = new File(mTemp.getRoot(), "chroms.list");
        Files.writeString(list.toPath(), "chr2\n");
        // -L also accepts a file of sequence names. Only chr2 is written: 50 unmasked bases, then
        // 51-60 masked on a second line.
        assertEquals(Arrays.asList(">chr2", "00000000000000000000000000000000000000000000000000", "1111111111"),
            Files.readAllLines(makeMask("-L", list.getPath()).toPath()));
        // -complement inverts every base of chr1's first mask line.
        assertEquals("00000111111111000000000000000011111111111111111111",
            Files.readAllLines(makeMask("-complement", "true", "-L", "chr1").toPath()).get(1));
        // Called directly rather than through run, because this run has to end with status 1: -L
        // names a range, chr2:1-10, instead of a whole sequence.
        assertEquals(1, CommandLineProgram.runAndReturnResult(new BedFileToGenomeMask(), new String[] {
            "-I", mBedFile.getPath(), "-R", mReference.getPath(), "-L", "chr2:1-10" }));
    }

    @Test
    public void computeGenomeMaskStatistics() throws Exception {
        String mask = makeMask().getPath();
        // Masked counts equal the BED lengths whatever the N content: chr1 5 + 16 = 21, chr2 10,
        // chrX 10. The totals 159 + 41 cover all 200 bases.
        assertEquals(Arrays.asList("SEQUENCE\tUNMASKED\tMASKED", "chr1\t79\t21", "chr2\t50\t10", "chrX\t30\t10", "Total\t159\t41"),
            run(new ComputeGenomeMaskStatistics(), "-I", mask, "-R", mReference.getPath()));
        // A bare sequence name is resolved to the whole sequence
        assertEquals(Arrays.asList("SEQUENCE\tUNMASKED\tMASKED", "chr1:1-100\t79\t21", "chr1:3-16\t9\t5", "Total\t88\t26"),
            run(new ComputeGenomeMaskStatistics(), "-I", mask, "-R", mReference.getPath(), "-L", "chr1", "-L", "chr1:3-16"));
    }

    @Test
    public void computeGenomeSizes() throws Exception {
        // For males, chrX 11-40 has ploidy 1. Females have ploidy 2 there, and the wildcard line
        // sets ploidy 2 for every other base.
        File ploidyMap = write("ploidy.txt", "chrX 11 40 M 1\nchrX 11 40 F 2\n* * * * 2\n");
        List<String> sizes = run(new ComputeGenomeSizes(), "-R", mReference.getPath(),
            "-genomeMaskFile", makeMask().getPath(), "-ploidyMapFile", ploidyMap.getPath());
        // Masked male: unmasked chr1 79 and chr2 50 doubled give 258, chrX 1-10 doubled gives 20
        // and chrX 21-40 once gives 20, so 298; female doubles chrX's 30 for 318. Non-gap male: 90
        // + 60 non-N bases doubled give 300, chrX 5-10 doubled 12 and chrX 11-40 once 30, so 342;
        // female 372. The masked sizes still count unmasked N bases.
        assertEquals(Arrays.asList("MaskedSizeMale\t298", "MaskedSizeFemale\t318", "NonGapSizeMale\t342", "NonGapSizeFemale\t372"), sizes);
        // Without mask and ploidy map: whole sequences, diploid
        assertEquals(Arrays.asList("MaskedSizeMale\t400", "MaskedSizeFemale\t400", "NonGapSizeMale\t372", "NonGapSizeFemale\t372"),
            run(new ComputeGenomeSizes(), "-R", mReference.getPath()));
        File sizesFile = write("genome_sizes.txt", String.join("\n", sizes));
        // A sizes file must parse to equal values with or without a final newline.
        assertEquals(GenomeSizes.getGenomeSizes(new FileLocation(sizesFile)),
            GenomeSizes.getGenomeSizes(new FileLocation(write("copy.txt", String.join("\n", sizes) + "\n"))));
    }

    @Test
    public void sortGTFFile() throws Exception {
        String[] lines = {
            "chr2\ts\texon\t20\t40\t.\t+\t.\tgene_id \"G3\"; transcript_id \"T3\";",
            "chr2\ts\tgene\t10\t50\t.\t+\t.\tgene_id \"G3\";",
            "chr1\ts\texon\t60\t70\t.\t-\t.\tgene_id \"G2\"; transcript_id \"T2\";",
            "chr1\ts\texon\t52\t56\t.\t-\t.\tgene_id \"G2\"; transcript_id \"T2\";",
            "chr1\ts\ttranscript\t52\t70\t.\t-\t.\tgene_id \"G2\"; transcript_id \"T2\";",
            "chr1\ts\tgene\t50\t80\t.\t-\t.\tgene_id \"G2\";",
            "chr1\ts\tgene\t5\t30\t.\t+\t.\tgene_id \"G1\";" };
        File gtf = write("genes.gtf", "#header\n" + String.join("\n", lines) + "\n");
        // Lines sort by reference order (chr1 before chr2), then by start. At equal start 52 the
        // transcript (end 70) comes before the exon (end 56), even though it follows the exon in
        // the input. The # header line stays first.
        assertEquals(Arrays.asList("#header", lines[6], lines[5], lines[4], lines[3], lines[2], lines[1], lines[0]),
            run(new SortGTFFile(), "-I", gtf.getPath(), "-R", mReference.getPath()));
    }
}
