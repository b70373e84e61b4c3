/*
 * Runs the annotator command line through AnnotationTestData and checks the INFO fields written by
 * ReciprocalOverlap, Redundancy, Alignability and GCContent. Each test writes a small VCF. It uses
 * that VCF both as input and, where needed, as the comparison file, so every site is compared with
 * its own set. Results come back keyed by variant ID.
 */
package org.tornenex.sv.annotation;

import static org.junit.Assert.assertEquals;

import htsjdk.variant.variantcontext.VariantContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SiteAnnotatorsTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private File mRef = null;

    @Before
    public void setUp() throws Exception {
        // A fresh reference is written into each test's temporary folder before the test runs, so
        // annotate can always pass it with -R.
        mRef = AnnotationTestData.writeReference(mTemp.getRoot());
    }

    /**
     * Puts -R and -vcf ahead of the caller's arguments and writes the output to a new temporary
     * file, so repeated calls in one test never overwrite each other.
     */
    private Map<String, VariantContext> annotate(File vcf, String... args) throws Exception {
        List<String> list = new ArrayList<String>(Arrays.asList("-R", mRef.getPath(), "-vcf", vcf.getPath()));
        list.addAll(Arrays.asList(args));
        return AnnotationTestData.annotate(File.createTempFile("out", ".vcf", mTemp.getRoot()), list.toArray(new String[0]));
    }

    /** Self-comparison of A (100-300) with B (50-400: 201 bases, 0.573) and C (150-300: 151 bases, 0.751). */
    @Test
    public void testReciprocalOverlapRanking() throws Exception {
        File vcf = AnnotationTestData.writeVCF(mTemp.newFile("in.vcf"), Collections.<String>emptyList(),
            "B 50 400 . PASS <DEL>", "A 100 300 . PASS <DEL>", "C 150 300 . PASS <DEL>");
        String[] common = { "-A", "ReciprocalOverlap", "-comparisonFile", vcf.getPath() };
        // By default the best hit is the one with the highest reciprocal overlap. C reaches
        // 151/201 = 0.751, while B reaches 201/351 = 0.573. A is not counted as its own hit
        // because the IDs match.
        assertEquals("C", annotate(vcf, common).get("A").getAttribute("RO_BESTHIT"));
        // Ranking by LENGTH picks B, the longest candidate, and reports its own overlap of 0.573.
        VariantContext byLength = annotate(vcf, concat(common, "-reciprocalOverlapRankBy", "LENGTH")).get("A");
        assertEquals(Arrays.asList("B", "0.573"), Arrays.asList(byLength.getAttribute("RO_BESTHIT"), byLength.getAttribute("RO_OVERLAP")));
        // When IDs are not compared, A matches itself with an overlap of 1.000. This raises the
        // hit count to three: A, B and C.
        VariantContext withSelf = annotate(vcf, concat(common, "-reciprocalOverlapCompareIds", "false")).get("A");
        assertEquals(Arrays.asList("A", "3", "1.000"),
            Arrays.asList(withSelf.getAttribute("RO_BESTHIT"), withSelf.getAttribute("RO_NHITS"), withSelf.getAttribute("RO_OVERLAP")));
    }

    /** C1 and C2 agree in both samples and C2 has the higher QUAL; C3 disagrees and scores below the threshold. */
    @Test
    public void testRedundancy() throws Exception {
        // Values follow the GT:CN:CNP format. cn2 is confident in state 2 and cn1 in state 1. C1
        // and C2 place S1 at copy number 2 and S2 at 1, and C3 swaps them.
        String cn2 = ".:2:-9,-9,0", cn1 = ".:1:-9,0,-9";
        File vcf = AnnotationTestData.writeVCF(mTemp.newFile("in.vcf"), Arrays.asList("S1", "S2"),
            "C1 3000 3500 10 PASS <CN0>,<CN1> GT:CN:CNP " + cn2 + " " + cn1,
            "C2 3100 3500 20 PASS <CN0>,<CN1> GT:CN:CNP " + cn2 + " " + cn1,
            "C3 3200 3300 5 PASS <CN0>,<CN1> GT:CN:CNP " + cn1 + " " + cn2);
        // A threshold of 0 keeps any pair with a positive score. C3 conflicts in both samples, so
        // its score is negative and it is left out.
        Map<String, VariantContext> out = annotate(vcf, "-A", "Redundancy", "-comparisonFile", vcf.getPath(),
                                                   "-duplicateScoreThreshold", "0");
        VariantContext c1 = out.get("C1");
        // per sample LOD log10(1 / (2 * 10^-9 + ...)), the lower of two equal ones
        assertEquals(Arrays.asList("C2", "8.3979", "1.000"), Arrays.asList(c1.getAttribute("GSDUPLICATES"),
            c1.getAttribute("GSDUPLICATESCORE"), c1.getAttribute("GSDUPLICATEOVERLAP")));
        // C2 is the higher-QUAL event that C1 names, and it lists no duplicate itself.
        assertEquals("NA", out.get("C2").getAttribute("GSDUPLICATES"));
        assertEquals("NA", out.get("C3").getAttribute("GSDUPLICATES"));
    }

    /** The mask covers 100-149: 151 of A's 201 bases are alignable; GC is counted over each site. */
    @Test
    public void testAlignabilityAndGCContent() throws Exception {
        char[] mask = new char[AnnotationTestData.SEQUENCE.length()];
        Arrays.fill(mask, '0');
        // Positions 99-148 (0-based, end exclusive) are 1-based bases 100-149, so 50 bases are
        // marked. A (100-300) keeps 201 - 50 = 151 bases, which is 0.751. B has no marked bases
        // and keeps all 101 of its bases.
        Arrays.fill(mask, 99, 149, '1');
        File maskFile = AnnotationTestData.writeFasta(mTemp.newFile("mask.fasta"), new String(mask));
        File vcf = AnnotationTestData.writeVCF(mTemp.newFile("in.vcf"), Collections.<String>emptyList(),
            "A 100 300 . PASS <DEL>", "B 3000 3100 . PASS <DEL>");
        Map<String, VariantContext> out = annotate(vcf, "-A", "Alignability", "-A", "GCContent", "-genomeMaskFile", maskFile.getPath());
        assertEquals(Arrays.asList("151", "0.751"), Arrays.asList(out.get("A").getAttribute("GSALIGNLENGTH"), out.get("A").getAttribute("GSALIGNDENSITY")));
        assertEquals(Arrays.asList("101", "1.000"), Arrays.asList(out.get("B").getAttribute("GSALIGNLENGTH"), out.get("B").getAttribute("GSALIGNDENSITY")));
        // Indices 99-299 are the 201 bases of A. The expected value is the G+C share of those
        // bases, formatted to two decimals in the same way as the annotator output.
        String bases = AnnotationTestData.SEQUENCE.substring(99, 300);
        double gc = bases.chars().filter(c -> c == 'G' || c == 'C').count() / 201.0;
        assertEquals(Arrays.asList(String.format("%1.2f", gc), "201"),
            Arrays.asList(out.get("A").getAttribute("GCFRACTION"), out.get("A").getAttribute("GCLENGTH")));
    }

    /**
     * Appends extra arguments to a copy of the shared option array, so common itself stays
     * unchanged for the next call.
     */
    private static String[] concat(String[] first, String... second) {
        String[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }
}
