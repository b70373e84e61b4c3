/*
 * Runs the NonVariant, CopyNumberClass and VariantsPerSample annotators through SVAnnotator over
 * three sites in four samples. It also calls GenotypedVariantFactory directly to check how
 * genotypes are encoded as bytes. setUp writes the shared VCF before each test. The annotate
 * helper rewrites the reference, adds the input and report options ahead of the test's arguments,
 * and returns the output sites by ID, with reports placed under reports.
 */
package org.tornenex.sv.annotation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import htsjdk.variant.variantcontext.Allele;
import htsjdk.variant.variantcontext.GenotypeBuilder;
import htsjdk.variant.variantcontext.VariantContext;
import htsjdk.variant.vcf.VCFHeaderLineType;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tornenex.sv.util.vcf.VCFReader;

public class GenotypeAnnotatorsTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private File mVCF = null;
    private File mReports = null;

    /** D1 is all reference, D2 has S4 filtered, C1 is a copy-number site with S3 gained and S4 lost. */
    @Before
    public void setUp() throws Exception {
        // C1 has no GT, only CN and CNQ, so its genotypes encode as copy numbers.
        mVCF = AnnotationTestData.writeVCF(mTemp.newFile("in.vcf"), Arrays.asList("S1", "S2", "S3", "S4"),
            "D1 100 300 . PASS <DEL> GT:GQ 0/0:30 0/0:20 0/0:50 0/0:40",
            "D2 1000 2000 . PASS <DEL> GT:GQ:FT 0/1:30:PASS 0/0:20:PASS 1/1:50:PASS 0/1:40:BAD",
            "C1 3000 3500 . PASS <CN0>,<CN3> GT:CN:CNQ .:2:30 .:2:10 .:3:40 .:1:5");
        mReports = new File(mTemp.getRoot(), "reports");
    }

    private Map<String, VariantContext> annotate(String... args) throws Exception {
        List<String> list = new ArrayList<String>(Arrays.asList("-R", AnnotationTestData.writeReference(mTemp.getRoot()).getPath(),
            "-vcf", mVCF.getPath(), "-writeReport", "true", "-reportDirectory", mReports.getPath()));
        list.addAll(Arrays.asList(args));
        return AnnotationTestData.annotate(new File(mTemp.getRoot(), "out.vcf"), list.toArray(new String[0]));
    }

    @Test
    public void testNonVariantAndCopyNumberClass() throws Exception {
        Map<String, VariantContext> out = annotate("-A", "NonVariant", "-A", "CopyNumberClass");
        // 20.00 matches D1's lowest GQ, S2's 20. D2, which has non-reference calls, gets NA, and
        // so does C1.
        assertEquals("20.00", out.get("D1").getAttribute("GSNONVARSCORE"));
        assertEquals("NA", out.get("D2").getAttribute("GSNONVARSCORE"));
        VariantContext d2 = out.get("D2");
        // S4's filtered call leaves 3 of 4 samples called (0.750). The others become CN 1 (S1,
        // 0/1), 2 (S2, 0/0) and 0 (S3, 1/1), one each in GSCNDIST, with two variant samples.
        assertEquals(Arrays.asList("0.750", "0", "2", "DEL", Arrays.asList("1", "1", "1"), "2"), Arrays.asList(d2.getAttribute("GSCALLRATE"),
            d2.getAttribute("GSCNMIN"), d2.getAttribute("GSCNMAX"), d2.getAttribute("GSCNCATEGORY"), d2.getAttribute("GSCNDIST"),
            d2.getAttribute("GSNVARIANT")));
        assertEquals("1", d2.getGenotype("S1").getExtendedAttribute("CN"));
        try (VCFReader reader = new VCFReader(new File(mTemp.getRoot(), "out.vcf"))) {
            assertEquals(VCFHeaderLineType.String, reader.getHeader().getInfoHeaderLine("GSCNCATEGORY").getType());
        }
        // C1's copy numbers 2, 2, 3, 1 give counts 0, 1, 2, 1 for CN 0 to 3; a loss and a gain
        // together make MIXED.
        assertEquals(Arrays.asList("MIXED", Arrays.asList("0", "1", "2", "1")), Arrays.asList(out.get("C1").getAttribute("GSCNCATEGORY"), out.get("C1").getAttribute("GSCNDIST")));
        assertEquals(Arrays.asList("ID\tGSNONVARSCORE", "D1\t20.00", "D2\tNA", "C1\tNA"),
            AnnotationTestData.lines(new File(mReports, "NonVariant.report.dat")));
    }

    /** S4's D2 genotype is filtered; with the quality threshold only S3's calls remain, both singletons. */
    @Test
    public void testVariantsPerSample() throws Exception {
        annotate("-A", "VariantsPerSample");
        // By default S4's BAD call at D2 is skipped, but its CN 1 at C1 counts. S3 carries both D2
        // and C1. Each site has two carriers, so there are no singletons.
        assertEquals(Arrays.asList("SAMPLE\tVARIANTS\tSINGLETONS", "S1\t1\t0", "S2\t0\t0", "S3\t2\t0", "S4\t1\t0"),
            AnnotationTestData.lines(new File(mReports, "VariantsPerSample.report.dat")));
        // At 35, S1's GQ 30 at D2 and S4's CNQ 5 at C1 drop out, while S3's GQ 50 and CNQ 40
        // remain, so S3 is the only carrier at both sites.
        annotate("-A", "VariantsPerSample", "-genotypeQualityThreshold", "35");
        assertEquals(Arrays.asList("SAMPLE\tVARIANTS\tSINGLETONS", "S1\t0\t0", "S2\t0\t0", "S3\t2\t2", "S4\t0\t0"),
            AnnotationTestData.lines(new File(mReports, "VariantsPerSample.report.dat")));
    }

    /** GT sites encode the non-reference allele count (phased: bit 0 first, bit 1 second haplotype); CN sites the CN. */
    @Test
    public void testGenotypeEncoding() throws Exception {
        File vcf = AnnotationTestData.writeVCF(mTemp.newFile("phased.vcf"), Arrays.asList("S1", "S2", "S3", "S4"),
            "D3 100 300 . PASS <DEL> GT:GQ:FT 0/1:30:PASS 0|1:10:PASS 1/1:50:BAD ./.:.:PASS");
        List<VariantContext> sites = new ArrayList<VariantContext>();
        // Index 0 is D3 from phased.vcf; then come D1, D2 and C1, so index 3 is C1.
        for (File file : new File[] { vcf, mVCF }) {
            try (VCFReader reader = new VCFReader(file)) {
                reader.forEach(sites::add);
            }
        }
        String[] samples = { "S1", "S2", "S3", "S4", "SX" };
        GenotypedVariantFactory factory = new GenotypedVariantFactory();
        // Unfiltered, S3's BAD call still encodes 2. S4's ./. and SX, which is absent from the
        // site, give -1.
        assertArrayEquals(new byte[] { 1, 1, 2, -1, -1 }, factory.createVariant(sites.get(0), samples).getGenotypes());
        assertArrayEquals(new byte[] { 2, 2, 3, 1, -1 }, factory.createVariant(sites.get(3), samples).getGenotypes());
        factory.setFilterGenotypes(true);
        factory.setGenotypeQualityThreshold(20.0);
        // A null sample list covers the site's four samples. S2's GQ 10 is below 20, and S3 is
        // filtered.
        assertArrayEquals(new byte[] { 1, -1, -1, -1 }, factory.createVariant(sites.get(0), null).getGenotypes());
        // At C1, S2's CNQ 10 and S4's 5 are under 20; S1's 30 and S3's 40 are not.
        assertArrayEquals(new byte[] { 2, -1, 3, -1 }, factory.createVariant(sites.get(3), null).getGenotypes());
        factory = new GenotypedVariantFactory();
        factory.setUsePhasedEncoding(true);
        // Unphased 0/1 has no haplotype order, so S1 is -1. S2's 0|1 sets bit 1 only (2). 1/1 sets
        // both bits (3) even unphased.
        assertArrayEquals(new byte[] { -1, 2, 3, -1 }, factory.createVariant(sites.get(0), null).getGenotypes());
        // A missing allele is not a non-reference one
        assertEquals(1, factory.getUnphasedEncoding(new GenotypeBuilder("S1", Arrays.asList(Allele.NO_CALL, sites.get(0).getAlternateAllele(0))).make()));
    }
}
