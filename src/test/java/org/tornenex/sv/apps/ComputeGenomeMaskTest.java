/*
 * Tests genome mask computation on a random reference that carries one 40-base repeat, copied
 * reverse-complemented onto chr2. ComputeGenomeMask is run end to end and its fasta output
 * compared text for text. GenomeMaskAlgorithm is then driven directly to check multiplicity,
 * interval list and mode, and query sequences aligned with mismatches. A '1' marks a read start
 * whose read cannot be placed uniquely.
 */
package org.tornenex.sv.apps;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Random;

import htsjdk.samtools.util.SequenceUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tornenex.sv.commandline.CommandLineProgram;
import org.tornenex.sv.mask.GenomeMaskAlgorithm;
import org.tornenex.sv.mask.GenomeMaskIntervalMode;
import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.fasta.IndexedFastaFile;

/**
 * ComputeGenomeMask with 20-base reads on chr1 (100 unique, a 40-base repeat at 101-140, 100 unique)
 * and chr2 (50 unique, the repeat reverse complemented at 51-90, 50 unique).
 */
public class ComputeGenomeMaskTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    /**
     * A fixed seed makes the random bases reproducible. Field initializers run in order, so
     * mRepeat is drawn before the chr1 flanks, and the chr2 flanks are drawn later in
     * writeReference.
     */
    private final Random mRandom = new Random(7);
    private final String mRepeat = bases(40);
    private final String mChr1 = bases(100) + mRepeat + bases(100);

    private String bases(int length) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < length; i++) {
            builder.append("ACGT".charAt(mRandom.nextInt(4)));
        }
        return builder.toString();
    }

    /** Writes a fasta of one-line sequences (name, bases, ...) with its index. */
    private File writeFasta(String name, String... sequences) throws Exception {
        StringBuilder fasta = new StringBuilder();
        StringBuilder index = new StringBuilder();
        for (int i = 0; i < sequences.length; i += 2) {
            fasta.append('>').append(sequences[i]).append('\n');
            int length = sequences[i + 1].length();
            // The .fai columns are name, length, offset of the first base, bases per line, and
            // bytes per line (length + 1 for the newline). The offset is taken after the header
            // line has been appended.
            index.append(sequences[i] + "\t" + length + "\t" + fasta.length() + "\t" + length + "\t" + (length + 1) + "\n");
            fasta.append(sequences[i + 1]).append('\n');
        }
        File file = new File(mTemp.getRoot(), name);
        Files.writeString(file.toPath(), fasta);
        Files.writeString(new File(file + ".fai").toPath(), index);
        return file;
    }

    private File writeReference() throws Exception {
        return writeFasta("ref.fasta", "chr1", mChr1, "chr2", bases(50) + SequenceUtil.reverseComplement(mRepeat) + bases(50));
    }

    /**
     * Arguments come in pairs of count and text, so ("100", "0") gives 100 zeros.
     */
    private static String repeat(String... countsAndChars) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < countsAndChars.length; i += 2) {
            builder.append(countsAndChars[i + 1].repeat(Integer.parseInt(countsAndChars[i])));
        }
        return builder.toString();
    }

    @Test
    public void computeGenomeMask() throws Exception {
        File out = new File(mTemp.getRoot(), "mask.fasta");
        assertEquals(0, CommandLineProgram.runAndReturnResult(new ComputeGenomeMask(), new String[] {
            "-R", writeReference().getPath(), "-readLength", "20", "-O", out.getPath() }));
        // Reads starting in the first 21 repeat bases align twice (chr2 on the reverse strand);
        // the last 19 positions have no whole read
        String chr1 = repeat("100", "0", "21", "1", "100", "0", "19", "1");
        String chr2 = repeat("50", "0", "21", "1", "50", "0", "19", "1");
        // The regex adds a newline after every 50 characters. Neither 240 nor 140 is a multiple of
        // 50, so the explicit "\n" closes the last short line.
        assertEquals(">chr1\n" + chr1.replaceAll("(.{50})", "$1\n") + "\n>chr2\n" + chr2.replaceAll("(.{50})", "$1\n") + "\n",
            Files.readString(out.toPath()));
    }

    private static String mutate(String bases, int... offsets) {
        char[] chars = bases.toCharArray();
        for (int offset : offsets) {
            // The base always changes: A becomes C, and anything else becomes A.
            chars[offset] = (chars[offset] == 'A' ? 'C' : 'A');
        }
        return new String(chars);
    }

    private static String maskText(GenomeMaskAlgorithm algorithm, GenomeInterval interval) {
        // Masks a single interval and renders bit i as interval position start + i.
        BitSet bitSet = algorithm.generateMaskForIntervals(Arrays.asList(interval)).getBitMask(interval);
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < interval.getLength(); i++) {
            builder.append(bitSet.get(i) ? '1' : '0');
        }
        return builder.toString();
    }

    @Test
    public void multiplicityIntervalModesAndMismatches() throws Exception {
        GenomeMaskAlgorithm algorithm = new GenomeMaskAlgorithm();
        algorithm.setReferenceSequenceFile(IndexedFastaFile.open(writeReference()));
        algorithm.setReadLength(20);
        algorithm.setMultiplicity(2);
        List<GenomeInterval> chr1 = Arrays.asList(new GenomeInterval("chr1", 1, 240));
        List<GenomeInterval> both = Arrays.asList(chr1.get(0), new GenomeInterval("chr2", 1, 140));
        // 91-131 splits into three parts. Starts 91-100 have reads that run into the repeat.
        // Starts 101-121 have reads that lie wholly inside the repeat. Starts 122-131 have reads
        // that run out of it.
        GenomeInterval aroundRepeat = new GenomeInterval("chr1", 91, 131);
        String repeatSelected = repeat("10", "1", "21", "0", "10", "1");
        Object[][] cases = {
            { both, GenomeMaskIntervalMode.INTERNAL, repeatSelected },
            { chr1, GenomeMaskIntervalMode.INTERNAL, repeat("41", "1") },
            { chr1, GenomeMaskIntervalMode.EXTERNAL, repeatSelected },
            { chr1, GenomeMaskIntervalMode.INCLUSIVE, repeat("10", "0", "21", "1", "10", "0") } };
        // The same algorithm instance is reused, and only the interval list and mode change
        // between cases. Comparing chr1 alone with chr1 plus chr2 shows the effect of including
        // the chr2 copy.
        for (Object[] testCase : cases) {
            algorithm.setIntervalList((List<GenomeInterval>) testCase[0]);
            algorithm.setIntervalMode((GenomeMaskIntervalMode) testCase[1]);
            // The mode name serves as the assertion message, so a failure names the case.
            assertEquals(testCase[1].toString(), testCase[2], maskText(algorithm, aroundRepeat));
        }

        // Query reads align with up to 2 mismatches; only the best alignments count
        String oneMismatch = mutate(mChr1.substring(0, 20), 3);
        // A fresh instance drops the multiplicity, interval list and mode set above.
        algorithm = new GenomeMaskAlgorithm();
        algorithm.setReferenceSequenceFile(IndexedFastaFile.open(
            writeFasta("ref2.fasta", "chr1", mChr1, "near", oneMismatch + "T" + mChr1.substring(0, 20))));
        algorithm.setQuerySequenceFile(IndexedFastaFile.open(writeFasta("query.fasta", "exactAndNear", oneMismatch,
            "twoExact", mChr1.substring(0, 20), "mismatch1", mutate(mChr1.substring(20, 40), 3),
            "mismatch3", mutate(mChr1.substring(20, 40), 3, 9, 15))));
        algorithm.setReadLength(20);
        // Each interval covers only base 1 of a query sequence, so the mask tests the query's
        // first 20-base read. exactAndNear has one exact hit, so its other one-mismatch hits do
        // not count. twoExact is found exactly in two places. mismatch1 has a single best hit.
        // mismatch3 exceeds two mismatches and finds no alignment.
        for (String query : new String[] { "exactAndNear:0", "twoExact:1", "mismatch1:0", "mismatch3:1" }) {
            String[] fields = query.split(":");
            assertEquals(query, fields[1], maskText(algorithm, new GenomeInterval(fields[0], 1, 1)));
        }
    }
}
