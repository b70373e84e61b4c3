/*
 * Runs the population annotators through SVAnnotator on three deletions in six samples split into
 * two populations, and compares report lines against hand-traced counts. setUp writes the VCF and
 * a tab-separated map from sample to population. annotate adds the reference, input, report,
 * summary and map options before each test's arguments. Tests that need more input write it first:
 * a comparison VCF, likelihood aux files under the prefix aux, or tag sites.
 */
package org.tornenex.sv.annotation;

import static org.junit.Assert.assertEquals;

import htsjdk.variant.variantcontext.VariantContext;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** AlleleFrequency, Fst, GenotypeConcordance, BreakpointGenotypeConcordance, Dosage and SNAPLD run from SVAnnotator. */
public class PopulationAnnotatorsTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private static final List<String> SAMPLES = Arrays.asList("S1", "S2", "S3", "S4", "S5", "S6");
    private File mVCF = null;
    private File mReports = null;

    /** Populations P1 = S1-S3, P2 = S4-S6; S5's D1 call has GQ 5; D3 is filtered. */
    @Before
    public void setUp() throws Exception {
        mVCF = AnnotationTestData.writeVCF(mTemp.newFile("in.vcf"), SAMPLES,
            "D1 100 500 . PASS <DEL> GT:GQ:CNP 0|0:30:-6,-3,0 0|1:30:-3,0,-3 1|1:30:0,-3,-6 0|0:30:-6,-3,0 0|0:5:-6,-0.3,0 ./.:.:.",
            "D2 1500 1800 . PASS <DEL> GT:GQ 0|1:30 0|1:30 1|0:30 1|1:30 1|1:30 1|1:30",
            "D3 2000 2100 . LowQual <DEL> GT 0|0 0|0 0|0 0|0 0|0 0|1");
        mReports = new File(mTemp.getRoot(), "reports");
        Files.writeString(mTemp.getRoot().toPath().resolve("pop.map"), "S1\tP1\nS2\tP1\nS3\tP1\nS4\tP2\nS5\tP2\nS6\tP2\n");
    }

    private Map<String, VariantContext> annotate(String... args) throws Exception {
        List<String> list = new ArrayList<String>(Arrays.asList("-R", AnnotationTestData.writeReference(mTemp.getRoot()).getPath(),
            "-vcf", mVCF.getPath(), "-writeReport", "true", "-writeSummary", "true", "-reportDirectory", mReports.getPath(),
            "-populationMapFile", new File(mTemp.getRoot(), "pop.map").getPath()));
        list.addAll(Arrays.asList(args));
        return AnnotationTestData.annotate(new File(mTemp.getRoot(), "out.vcf"), list.toArray(new String[0]));
    }

    private List<String> report(String name) throws Exception {
        return AnnotationTestData.lines(new File(mReports, name));
    }

    /** D1 (GQ >= 10): 2 hom-ref, 1 het, 1 hom-alt, HWE p = 24/56; FST of D1 = 0.2 / 0.5 (P2 has 2 called samples). */
    @Test
    public void testAlleleFrequencyAndFst() throws Exception {
        annotate("-A", "AlleleFrequency", "-genotypeQualityThreshold", "10");
        // At threshold 10, S5 joins S6 as a no call. The alleles left are 0,0 0,1 1,1 0,0: 3
        // alternate of 8 (0.375), with 4 of 12 missing. At D2, with 3 reference alleles, the het
        // count can be 1 or 3; 3 is observed and is the likelier, so p = 1.0.
        assertEquals(Arrays.asList("D1\t2\tNA\t0.375\t12\t4\t5\t3\t6\t2\t2\t1\t1\t0.4286",
                                   "D2\t2\tNA\t0.750\t12\t0\t3\t9\t6\t0\t0\t3\t3\t1.0000"),
                     report("AlleleFrequency.report.dat").subList(1, 3));
        annotate("-A", "AlleleFrequency", "-A", "Fst", "-population", "P1", "-population", "P2");
        // P1 has three hets at D2. With 3 samples the het count is 1 (weight 12) or 3 (weight 8),
        // so p = 8 / 20 = 0.4.
        assertEquals("D2\t2\tP1\t0.500\t6\t0\t3\t3\t3\t0\t0\t3\t0\t0.4000", report("AlleleFrequency.report.dat").get(3));
        // With no threshold, P2's S4 and S5 are both 0|0 at D1, giving AAF2 = 0. FST is N / D, so
        // 0.2 / 0.5 = 0.4. LowQual D3 is still listed.
        assertEquals(Arrays.asList("VARIANT\tSAMPLES1\tSAMPLES2\tAAF1\tAAF2\tN_P1_P2\tD_P1_P2\tFST_P1_P2",
                                   "D1\t3\t2\t0.5000\t0.0000\t0.200000\t0.500000\t0.4000",
                                   "D2\t3\t3\t0.5000\t1.0000\t0.200000\t0.500000\t0.4000",
                                   "D3\t3\t3\t0.0000\t0.1667\t0.000000\t0.166667\t0.0000"), report("Fst.report.dat"));
        // A genotype with one allele missing is a no-call genotype; its called allele still counts
        mVCF = AnnotationTestData.writeVCF(mTemp.newFile("half.vcf"), SAMPLES, "H1 100 500 . PASS <DEL> GT 0/0 ./1 0/1 1/. ./. 0/0");
        annotate("-A", "AlleleFrequency");
        // Reference, alternate and missing alleles are 5, 3 and 4. S2, S4 and S5 are no calls; 2
        // hom-ref and 1 het remain, and p = 1.0.
        assertEquals("H1\t2\tNA\t0.375\t12\t4\t5\t3\t6\t3\t2\t1\t0\t1.0000", report("AlleleFrequency.report.dat").get(1));
    }

    /** X1 matches D1 by interval, D2 by ID; S6 is missing from the comparison file. */
    @Test
    public void testGenotypeConcordance() throws Exception {
        File comp = AnnotationTestData.writeVCF(mTemp.newFile("comp.vcf"), Arrays.asList("S1", "S2", "S3", "S4", "S5", "S7"),
            "X1 100 500 . PASS <DEL> GT 0/0 0/1 0/1 0/1 0/0 1/1",
            "D2 1500 1800 . PASS <DEL> GT 0/1 0/1 ./. 1/1 0/1 0/0");
        annotate("-A", "GenotypeConcordance", "-comparisonFile", comp.getPath(),
                 "-comparisonDiscordantDetailFile", new File(mTemp.getRoot(), "detail.txt").getPath());
        // Each cell is row * 4 + column, with input calls as rows. At D1, S1 and S5 agree (cell 5)
        // and so does S2 (10), while S4 (6) and S3 (14) differ: 3 of 5. At D2, S3's comparison no
        // call (cell 8) is not compared: 3 of 4.
        assertEquals(Arrays.asList("D1\tX1\t5\t3\t0.6000\t0.6667\t0.0000\t0.6667\tNA\t4\t4\t0,0,0,0,0,2,1,0,0,0,1,0,0,0,1,0",
                                   "D2\tD2\t4\t3\t0.7500\t0.2500\tNA\t0.3333\t0.0000\t4\t4\t0,0,0,0,0,0,0,0,1,0,2,0,0,0,1,1"),
                     report("GenotypeConcordance.report.dat").subList(1, 3));
        assertEquals("2\t9\t6\t0.6667\t0.4286\t0.0000\t0.5000\t0.0000\t0.4286\t4\t4\t0,0,0,0,0,2,1,0,1,0,3,0,0,0,2,1",
                     report("GenotypeConcordance.summary.dat").get(1));
        // Values are copy numbers, input then comparison: 1/1 is 0, 0/1 is 1.
        assertEquals(Arrays.asList("D1\tX1\tS3\t0\t1", "D1\tX1\tS4\t2\t1", "D2\tD2\tS5\t0\t1"),
                     AnnotationTestData.lines(new File(mTemp.getRoot(), "detail.txt")).subList(1, 4));
    }

    /** Calls from the depth and split-read likelihoods (CN = argmax; no call below confidence 1.3) compared as loss genotypes. */
    @Test
    public void testBreakpointGenotypeConcordanceAndDosage() throws Exception {
        // Values are S1 to S3's log10 likelihoods for CN 0, 1, 2. At D2, S3's depth best of 0
        // leads -0.5 by only 0.5, so it is a no call.
        writeAux("depth", "D1 -6,-3,0 -3,0,-3 0,-3,-6", "D2 -6,-3,0 -3,0,-3 -1,-0.5,0", "D3 -6,-3,0 -6,-3,0 -6,-3,0");
        writeAux("split", "D1 -6,-3,0 0,-3,-6 0,-3,-6", "D2 -3,0,-3 -3,0,-3 -3,0,-3", "D3 -6,-3,0 -6,-3,0 -6,-3,0");
        String prefix = new File(mTemp.getRoot(), "aux").getPath();
        Map<String, VariantContext> out = annotate("-A", "BreakpointGenotypeConcordance", "-A", "Dosage", "-auxFilePrefix", prefix);
        // Rows are depth calls and columns split calls. S2 at D1 is het against hom-alt (cell 11).
        // At D2 only S2 agrees of the two compared.
        assertEquals(Arrays.asList("D1\t3\t2\t0.6667\t0.5000\t0.0000\tNA\t0.5000\t4\t4\t0,0,0,0,0,1,0,0,0,0,0,1,0,0,0,1",
                                   "D2\t2\t1\t0.5000\t0.5000\tNA\t0.5000\tNA\t4\t4\t0,0,1,0,0,0,1,0,0,0,1,0,0,0,0,0"),
                     report("BreakpointGenotypeConcordance.report.dat").subList(1, 3));
        // Dosage: expected copy number from CNP (D1) or swapped GP; residual |d - round(d)| summed, 0.5 if missing
        VariantContext d1 = out.get("D1");
        // S1's weights 1, 0.001, 0.000001 give 2.001 / 1.001001 = 1.9990, and S5's give 2.5012 /
        // 1.5012 = 1.6661. S6 has no CNP, and the depth file lists only S1 to S3.
        assertEquals(Arrays.asList("1.9990", "1.6661", "NA", "1.9990", "NA"), Arrays.asList(d1.getGenotype("S1").getExtendedAttribute("GD"),
            d1.getGenotype("S5").getExtendedAttribute("GD"), d1.getGenotype("S6").getExtendedAttribute("GD"),
            d1.getGenotype("S1").getExtendedAttribute("DD"), d1.getGenotype("S4").getExtendedAttribute("DD")));
        assertEquals("D1\t0.836865\t1.502002\tNA\t1.503003\t1.998999\t1.000000\t0.001001\t1.998999\t1.666138\tNA",
                     report("Dosage.report.dat").get(1));
        // Without SVTYPE, GP values cannot be read as dosages
        mVCF = AnnotationTestData.writeVCF(mTemp.newFile("notype.vcf"), SAMPLES, "N1 100 500 . PASS <DEL> GT:GP 0/0:0,-3,-6 0/1:-3,0,-3 1/1:-6,-3,0 0/0:0,-3,-6 0/0:0,-3,-6 0/0:0,-3,-6");
        // writeVCF always adds SVTYPE, so it is stripped from the written text here.
        Files.writeString(mVCF.toPath(), Files.readString(mVCF.toPath()).replace("SVTYPE=DEL;", ""));
        assertEquals("NA", annotate("-A", "Dosage").get("N1").getGenotype("S2").getExtendedAttribute("GD"));
    }

    private void writeAux(String kind, String... rows) throws Exception {
        StringBuilder text = new StringBuilder("ID\tCHR\tSTART\tEND\tF5\tF6\tS1\tS2\tS3\n");
        for (String row : rows) {
            String[] f = row.split(" ");
            text.append(f[0]).append("\tchr1\t1\t2\t.\t.\t").append(String.join("\t", Arrays.asList(f).subList(1, f.length))).append('\n');
        }
        Files.writeString(mTemp.getRoot().toPath().resolve("aux." + kind + ".prob.dat"), text);
    }

    /** SNP1 tags D1 perfectly; SNP2 gives haplotype counts 6/1/1/2 (r2 0.0121/0.0441); SNP3 is monomorphic, SNP4 outside the window. */
    @Test
    public void testSNAPLD() throws Exception {
        File tags = AnnotationTestData.writeVCF(mTemp.newFile("tags.vcf"), SAMPLES,
            "SNP1 200 200 . PASS <DEL> GT 0|0 0|1 1|1 0|0 0|0 1|1",
            "SNP2 300 300 . PASS <DEL> GT 0|1 0|1 1|0 0|0 0|0 0|0",
            "SNP3 400 400 . PASS <DEL> GT 0|0 0|0 0|0 0|0 0|0 0|0",
            "SNP4 3500 3500 . PASS <DEL> GT 0|0 0|1 1|1 0|0 0|0 1|1");
        annotate("-A", "SNAPLD", "-tagFile", tags.getPath(), "-tagWindowSize", "1000");
        // Of 10 haplotypes, 3 carry each alternate allele and 2 carry both. So D = 0.2 - 0.09 =
        // 0.11, r2 = 0.274, and D' = 0.11 / 0.21 = 0.524.
        assertEquals(Arrays.asList("CHR\tID1\tID2\tPOS1\tPOS2\tR2\tDPIME", "chr1\tD1\tSNP1\t100\t200\t1.000\t1.000",
                                   "chr1\tD1\tSNP2\t100\t300\t0.274\t0.524"), report("SNAPLD.report.dat"));
    }
}
