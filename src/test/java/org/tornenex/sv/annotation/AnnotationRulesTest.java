package org.tornenex.sv.annotation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tornenex.sv.commandline.ArgumentException;
import org.tornenex.sv.util.GeneticCode;
import org.tornenex.sv.util.SequenceUtilities;
import org.tornenex.sv.util.gtf.GTFFileParser;
import org.tornenex.sv.util.haploview.HaploviewLDAlgorithm;
import org.tornenex.sv.util.haploview.PairwiseLinkage;
import org.tornenex.sv.util.hwe.HardyWeinbergAlgorithm;

/** The rules the annotators rest on: HWE exact test, concordance matrix, codons, LD, GTF gene grouping. */
public class AnnotationRulesTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    /** Exact test: sum of the het-count probabilities no larger than the observed one, given the allele counts. */
    @Test
    public void testHardyWeinberg() {
        // Het is the middle count. 2,1,1 has 5 ref and 3 alt alleles, allowing het 1 or 3. Their
        // weights are 2*4!/(2!1!1!) = 24 and 8*4!/(1!3!0!) = 32, so p = 24/56.
        assertEquals(24.0 / 56, HardyWeinbergAlgorithm.calculatePValue(2, 1, 1), 1e-12);
        assertEquals(24.0 / 56, HardyWeinbergAlgorithm.calculatePValue(1, 1, 2), 1e-12);
        // Het 0, 2 or 4 weigh 6, 48 and 16. The observed 48 is the largest, so every term counts
        // and p = 1.
        assertEquals(1.0, HardyWeinbergAlgorithm.calculatePValue(1, 2, 1), 1e-12);
        // A monomorphic site allows only het 0.
        assertEquals(1.0, HardyWeinbergAlgorithm.calculatePValue(7, 0, 0), 1e-12);
        // 10 hom-ref, 10 hom-alt: only het = 0 of the 21 het counts is as unlikely
        assertTrue(HardyWeinbergAlgorithm.calculatePValue(10, 0, 10) < 1e-5);
    }

    /** Rows are the evaluated calls, columns the comparison; index 0 is a no call, 1 hom-ref, 2 het, 3 hom-alt. */
    @Test
    public void testConcordanceMatrix() {
        int[] counts = new int[16];
        counts[GenotypeConcordanceMatrix.computeCountIndex(1, 1, 4, 4)] = 5;
        counts[GenotypeConcordanceMatrix.computeCountIndex(2, 2, 4, 4)] = 2;
        counts[GenotypeConcordanceMatrix.computeCountIndex(1, 2, 4, 4)] = 1;
        counts[GenotypeConcordanceMatrix.computeCountIndex(3, 2, 4, 4)] = 1;
        counts[GenotypeConcordanceMatrix.computeCountIndex(0, 3, 4, 4)] = 4;
        GenotypeConcordanceMatrix m = new GenotypeConcordanceMatrix(4, 4, counts);
        // The no-call row 0 is left out: 5 + 2 + 1 + 1 = 9.
        assertEquals(9, m.getCallCount());
        assertEquals(7, m.getConcordantCount());
        // The cells other than hom-ref/hom-ref hold 4 calls, 2 of them off the diagonal.
        assertEquals(2.0 / 4, m.getNRDRate(), 1e-12);
        // Rates are per comparison column. Column 2 holds 2 + 1 + 1 calls, 2 of them discordant.
        // Column 3 holds only no calls, so its rate is 0/0.
        assertEquals(2.0 / 4, m.getDiscordRate(2), 1e-12);
        assertEquals(0.0, m.getDiscordRate(1), 1e-12);
        assertTrue(Double.isNaN(m.getDiscordRate(3)));
        int[] cn = new int[25];
        cn[GenotypeConcordanceMatrix.computeCountIndex(4, 4, 5, 5)] = 3;
        // The sum is 5 wide. Its 3 concordant calls at index 4 give 7 + 3 = 10 concordant and 2 /
        // (4 + 3) non-ref discordance.
        GenotypeConcordanceMatrix sum = GenotypeConcordanceMatrix.add(m, new GenotypeConcordanceMatrix(5, 5, cn));
        assertEquals(5, sum.getDim1());
        assertEquals(10, sum.getConcordantCount());
        assertEquals(2.0 / 7, sum.getDiscordRateNonRef(), 1e-12);
        // Counts keep their (row, column); only the index layout changes, to 5 x 4 = 20 cells.
        m.resize(5, 4);
        assertEquals(5, m.getCountArray()[m.getCountIndex(1, 1)]);
        assertEquals(20, m.getCountArray().length);
    }

    @Test
    public void testCodons() {
        // Translation ignores case. N gives X, and the trailing base of an incomplete codon is
        // dropped.
        assertEquals("MW*X", GeneticCode.translateSequence("ATGtggTAANCGA"));
        // Case is kept, and the ambiguity code R complements to N.
        assertEquals("NacGTT", SequenceUtilities.reverseComplement("AACgtR"));
    }

    /** Phased haplotypes: coupling and repulsion both give D' = 1; a monomorphic marker or missing genotypes give NaN. */
    @Test
    public void testLinkage() {
        HaploviewLDAlgorithm ld = new HaploviewLDAlgorithm();
        PairwiseLinkage repulsion = ld.calculateLD(new byte[] { 1, 2, 0, -1 }, new byte[] { 2, 1, 3, 3 });
        assertArrayEquals(new double[] { 1, 1 }, new double[] { repulsion.getDPrime(), repulsion.getR2() }, 1e-12);
        assertTrue(Double.isNaN(ld.calculateLD(new byte[] { 0, 0 }, new byte[] { 1, 2 }).getR2()));
        assertTrue(Double.isNaN(ld.calculateLD(new byte[] { -1 }, new byte[] { 1 }).getDPrime()));
    }

    /** Gene models must be grouped: a gene's lines follow its gene line, features their transcript line. */
    @Test
    public void testGTFGrouping() throws Exception {
        String gene = "chr1\tt\tgene\t1\t90\t.\t+\t.\tgene_id \"G1\";\n";
        String exon = "chr1\tt\texon\t1\t50\t.\t+\t.\tgene_id \"G1\"; transcript_id \"T1\";\n";
        // Each text is rejected: an exon with no gene line, an exon with no transcript line, and
        // an exon after another gene's line.
        for (String text : new String[] { exon, gene + exon, gene + gene.replace("G1", "G2") + exon }) {
            File file = mTemp.newFile();
            Files.writeString(file.toPath(), text);
            GTFFileParser parser = GTFFileParser.open(file);
            try {
                while (parser.getNextGeneModel() != null) {
                    continue;
                }
                fail("accepted " + text);
            } catch (ArgumentException exc) {
                assertTrue(exc.getMessage(), exc.getMessage().contains("line"));
            }
        }
    }
}
