/*
 * Runs the ReciprocalOverlap annotator through SVAnnotator on two input deletions against a
 * comparison file, then checks the added INFO attributes and the per-variant report.
 * AnnotationTestData writes the reference and VCFs and returns the annotated records keyed by ID.
 * The test also checks that a bad annotator setup ends with exit status 1.
 */
package org.tornenex.sv.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import htsjdk.variant.variantcontext.VariantContext;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tornenex.sv.annotation.AnnotationTestData;
import org.tornenex.sv.commandline.CommandLineProgram;

public class SVAnnotatorTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    /** A overlaps X (151 of 201 bases) better than Y (101 of 301); Z is filtered, so B has no hit. */
    @Test
    public void testReciprocalOverlap() throws Exception {
        File dir = mTemp.getRoot();
        File ref = AnnotationTestData.writeReference(dir);
        File vcf = AnnotationTestData.writeVCF(new File(dir, "in.vcf"), Collections.<String>emptyList(),
            "A 100 300 . PASS <DEL>", "B 1000 2000 . PASS <DEL>");
        // Z would overlap B at 1500-2000 but is filtered LOW, so it is not counted.
        File comparison = AnnotationTestData.writeVCF(new File(dir, "cmp.vcf"), Collections.<String>emptyList(),
            "X 150 300 . PASS <DEL>", "Y 200 400 . PASS <DEL>", "Z 1500 2500 . LOW <DEL>");
        File reports = new File(dir, "reports");
        // -writeReport makes the annotator write ReciprocalOverlap.report.dat into the report
        // directory.
        Map<String, VariantContext> out = AnnotationTestData.annotate(new File(dir, "out.vcf"), "-A", "ReciprocalOverlap",
            "-R", ref.getPath(), "-vcf", vcf.getPath(), "-comparisonFile", comparison.getPath(),
            "-writeReport", "true", "-reportDirectory", reports.getPath());

        VariantContext a = out.get("A");
        // A is 100-300 (201 bases). X at 150-300 overlaps 151 bases within a 201-base union,
        // 151/201 = 0.751; Y at 200-400 overlaps 101 of a 301-base union, so X is the best of two
        // hits.
        assertEquals(Arrays.asList("X", "2", "0.751", "151", "201", "151", "DEL"),
            Arrays.asList(a.getAttribute("RO_BESTHIT"), a.getAttribute("RO_NHITS"), a.getAttribute("RO_OVERLAP"),
                          a.getAttribute("RO_OVERLAPLENGTH"), a.getAttribute("RO_LENGTH"), a.getAttribute("RO_BHLENGTH"),
                          a.getAttribute("SVTYPE")));
        // B has no counted hit: the count is 0 and the best-hit attribute is absent.
        assertEquals("0", out.get("B").getAttribute("RO_NHITS"));
        assertFalse(out.get("B").hasAttribute("RO_BESTHIT"));
        // A row without hits keeps the variant's own length (1001 for B) and NA in every hit
        // column.
        assertEquals(Arrays.asList("VARIANT\tCHROM\tSTART\tEND\tNOVERLAP\tBESTHIT\tBHSTART\tBHEND\tLENGTH\tBHLENGTH\tUNIONLENGTH\tOVERLAPLENGTH\tOVERLAP",
                                   "A\tchr1\t100\t300\t2\tX\t150\t300\t201\t151\t201\t151\t0.751",
                                   "B\tchr1\t1000\t2000\t0\tNA\tNA\tNA\t1001\tNA\tNA\tNA\tNA"),
            AnnotationTestData.lines(new File(reports, "ReciprocalOverlap.report.dat")));

        // An unknown annotator, or one missing its required argument, is a user error
        String[] common = { "-vcf", vcf.getPath(), "-R", ref.getPath() };
        assertEquals(1, CommandLineProgram.runAndReturnResult(new SVAnnotator(), concat(common, "-A", "NoSuch")));
        // ReciprocalOverlap here lacks -comparisonFile.
        assertEquals(1, CommandLineProgram.runAndReturnResult(new SVAnnotator(), concat(common, "-A", "ReciprocalOverlap")));
    }

    private static String[] concat(String[] first, String... second) {
        // copyOf pads the first array with nulls to the full length; arraycopy then fills that
        // tail with the second.
        String[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }
}
