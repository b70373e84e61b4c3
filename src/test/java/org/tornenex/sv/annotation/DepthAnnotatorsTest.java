/*
 * Runs the depth annotators CopyNumber, CNQuality and VariantSampleCoverage through SVAnnotator on
 * one copy-number site, C1, in four samples, and also reads an aux file directly with
 * AuxFileReader. Before each test, setUp writes the VCF and the counts, expected and GMM aux
 * files, all under one prefix. The annotate helper places the input, that prefix and report output
 * in the temp root ahead of each test's own arguments. Results are checked as output INFO strings
 * or as lines of each annotator's report file.
 */
package org.tornenex.sv.annotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import htsjdk.variant.variantcontext.VariantContext;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DepthAnnotatorsTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private File mVCF = null;
    /**
     * The common start of the three aux file names; each reader appends its own suffix.
     */
    private String mAuxPrefix = null;

    /**
     * C1 (3000-3500): counts 100, 105, 150, 48 over 50 expected each; the depth model has 1.0 per copy (M1)
     * and variance 0.05 per expected count (M2); S3 is called CN3 and S4 CN1.
     */
    @Before
    public void setUp() throws Exception {
        File dir = mTemp.getRoot();
        mVCF = AnnotationTestData.writeVCF(new File(dir, "in.vcf"), Arrays.asList("S1", "S2", "S3", "S4"),
            "C1 3000 3500 . PASS <CN0>,<CN3> GT:CN:CNQ .:2:30 .:2:10 .:3:40 .:1:5");
        mAuxPrefix = new File(dir, "run.genotypes").getPath();
        String samples = "CNP\tS1\tS2\tS3\tS4\n";
        // C0 comes before C1, so finding C1 needs a line other than the first, and
        // testAuxFileReader can ask for C0 after C1.
        Files.writeString(new File(mAuxPrefix + ".counts.dat").toPath(), samples + "C0\t1\t1\t1\t1\nC1\t100\t105\t150\t48\n");
        Files.writeString(new File(mAuxPrefix + ".expected.dat").toPath(), samples + "C0\t1\t1\t1\t1\nC1\t50\t50\t50\t50\n");
        // The report's GSM1 of 1.0 shows that M1 is the second mean (1), not the first (0.05); M2
        // is likewise the second variance, 0.05.
        Files.writeString(new File(mAuxPrefix + ".gmm.dat").toPath(), "CNP\tELENGTH\tNCLUSTERS\tLOGLIKELIHOOD\tWEIGHTS\tMEANS\tVARIANCES\n"
            + "C1\t500\t4\t-10.0\t0.1,0.2,0.6,0.1\t0.05,1,2,3\t0.01,0.05,0.1,0.15\n");
    }

    private Map<String, VariantContext> annotate(String... args) throws Exception {
        String[] common = { "-vcf", mVCF.getPath(), "-auxFilePrefix", mAuxPrefix, "-writeReport", "true",
                            "-reportDirectory", mTemp.getRoot().getPath() };
        String[] all = Arrays.copyOf(common, common.length + args.length);
        System.arraycopy(args, 0, all, common.length, args.length);
        return AnnotationTestData.annotate(new File(mTemp.getRoot(), "out.vcf"), all);
    }

    @Test
    public void testCopyNumber() throws Exception {
        // Report columns follow the -sample order, S4 before S1. S1 is 100 / 50 / 1.0 = 2.000 and
        // S4 is 48 / 50 = 0.960. SX is in neither file and gets NA.
        annotate("-A", "CopyNumber", "-sample", "S4", "-sample", "S1", "-sample", "SX");
        assertEquals(Arrays.asList("ID\tCHROM\tPOS\tEND\tGSM1\tS4\tS1\tSX", "C1\tchr1\t3000\t3500\t1.0\t0.960\t2.000\tNA"),
            AnnotationTestData.lines(new File(mTemp.getRoot(), "CopyNumber.report.dat")));
        // Without a positive M1 the coverage cannot be normalized
        Files.writeString(new File(mAuxPrefix + ".gmm.dat").toPath(), "CNP\tELENGTH\tNCLUSTERS\tLOGLIKELIHOOD\tWEIGHTS\tMEANS\tVARIANCES\n"
            + "C1\t500\t4\t-10.0\t0.1,0.2,0.6,0.1\t0.05,0,2,3\t0.01,0.05,0.1,0.15\n");
        // With the second mean now 0, GSM1 prints 0.0 and every sample is NA.
        annotate("-A", "CopyNumber", "-sample", "S4", "-sample", "S1", "-sample", "SX");
        assertEquals("C1\tchr1\t3000\t3500\t0.0\tNA\tNA\tNA", AnnotationTestData.lines(new File(mTemp.getRoot(), "CopyNumber.report.dat")).get(1));
    }

    /**
     * Each sample's reference model is N(2 * 50 * M1, 2 * 50 * M2): z = 0, 5/sqrt(5), 50/sqrt(5), 52/sqrt(5);
     * GSCNQUAL is -log10 of the Fisher combination of the two-sided p-values of all four (computed in R).
     */
    @Test
    public void testCNQuality() throws Exception {
        // The attribute comes back as a four-decimal string. The largest term is S4's: 48 is 52
        // below the reference mean of 100.
        assertEquals("223.1176", annotate("-A", "CNQuality").get("C1").getAttribute("GSCNQUAL"));
        String[] report = AnnotationTestData.lines(new File(mTemp.getRoot(), "CNQuality.report.dat")).get(1).split("\t");
        // Only the first six characters of columns 1 and 3 are compared, and column 2 is not
        // checked.
        assertEquals(Arrays.asList("C1", "110.02", "226.19", "4"), Arrays.asList(report[0], report[1].substring(0, 6),
            report[3].substring(0, 6), report[4]));
    }

    /** Expected depth 0.02 / 2 fragments per base over 501 bases: 5.01, over CN 3 (S3) and CN 1 (S4). */
    @Test
    public void testVariantSampleCoverage() throws Exception {
        File md = mTemp.newFolder("md");
        // Each sample has one library and read group at 0.02 fragments per base. The 501 in the
        // doc comment counts bases 3000 to 3500 inclusive.
        StringBuilder depth = new StringBuilder("SAMPLE\tLIBRARY\tREADGROUP\tREAD_COUNT\tBASE_COUNT\tFRAGMENTS_PER_BASE\n");
        for (String sample : new String[] { "S1", "S2", "S3", "S4" }) {
            depth.append(sample).append("\tL").append(sample).append("\tRG").append(sample).append("\t100\t5000\t0.02\n");
        }
        Files.writeString(new File(md, "depth.dat").toPath(), depth);
        VariantContext c1 = annotate("-A", "VariantSampleCoverage", "-md", md.getPath(),
            "-R", AnnotationTestData.writeReference(mTemp.getRoot()).getPath()).get("C1");
        assertEquals(Arrays.asList("5.01", "5.01"), Arrays.asList(c1.getAttribute("GSCNQUAL"), c1.getAttribute("GSCNQUAL_50")));
        VariantContext s3Only = annotate("-A", "VariantSampleCoverage", "-md", md.getPath(), "-sample", "S3",
            "-R", AnnotationTestData.writeReference(mTemp.getRoot()).getPath()).get("C1");
        // With S3 alone, 5.01 is divided by S3's copy number 3, which rounds to 1.67.
        assertEquals("1.67", s3Only.getAttribute("GSCNQUAL"));
    }

    /** Lines are found by ID in or out of file order. */
    @Test
    public void testAuxFileReader() throws Exception {
        AuxFileReader reader = new AuxFileReader(mAuxPrefix, ".counts.dat");
        assertEquals("150", reader.getInputLine("C1")[3]);
        assertEquals("C0", reader.getInputLine("C0")[0]);
        // An ID missing from the file gives null.
        assertNull(reader.getInputLine("CX"));
        // The sample list is the header after its first column.
        assertEquals(Arrays.asList("S1", "S2", "S3", "S4"), AuxFileUtilities.getDepthFileSampleList(reader));
        reader.close();
    }
}
