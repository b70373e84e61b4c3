/*
 * Tests annotators that read external tracks. MobileElements reads a UCSC repeat table and reports
 * per-class fractions. VariantEffect reads a GTF of a plus-strand and a minus-strand gene and
 * writes a per-transcript report. VCFAnnotationTrack is tested for its cached window lag. Each
 * test writes its inputs into a temporary folder first.
 */
package org.tornenex.sv.annotation;

import static org.junit.Assert.assertEquals;

import htsjdk.variant.variantcontext.VariantContext;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.fasta.IndexedFastaFile;

/** MobileElements (UCSC repeat track) and VariantEffect (GTF gene models) run from SVAnnotator. */
public class TrackAnnotatorsTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    /** A (100-500, 401 bases) holds Alu 151-250 and LINE 401-700 in part; B (1500-1800) alpha satellite 1601-1700. */
    @Test
    public void testMobileElements() throws Exception {
        // Each row is start, end, name, class and family. Starts are UCSC genoStart values, which
        // are 0-based, so "150 250" covers 1-based 151-250.
        String[] repeats = { "150 250 AluY SINE Alu", "300 350 MIRb SINE MIR", "400 700 L1PA2 LINE L1",
                             "1600 1700 ALR/Alpha Satellite centr", "1650 1750 HSATII Satellite centr" };
        StringBuilder rmsk = new StringBuilder("#bin\tswScore\tmilliDiv\tmilliDel\tmilliIns\tgenoName\tgenoStart\tgenoEnd\t...\n");
        for (String repeat : repeats) {
            String[] f = repeat.split(" ");
            // The columns follow the UCSC rmsk order: bin, swScore, milliDiv, milliDel, milliIns,
            // genoName, genoStart, genoEnd, genoLeft, strand, repName, repClass, repFamily, then
            // the repeat coordinates and id.
            rmsk.append(String.join("\t", "0", "1000", "10", "0", "0", "chr1", f[0], f[1], "-100", "+", f[2], f[3], f[4], "1", "100", "0", "1")).append('\n');
        }
        File track = mTemp.newFile("rmsk.txt");
        Files.writeString(track.toPath(), rmsk);
        File vcf = AnnotationTestData.writeVCF(mTemp.newFile("in.vcf"), Collections.<String>emptyList(),
            "A 100 500 . PASS <DEL>", "B 1500 1800 . PASS <DEL>");
        Map<String, VariantContext> out = AnnotationTestData.annotate(mTemp.newFile("out.vcf"), "-A", "MobileElements",
            "-R", AnnotationTestData.writeReference(mTemp.getRoot()).getPath(), "-vcf", vcf.getPath(), "-repeatTrackFile", track.getPath());
        List<Object> values = new ArrayList<Object>();
        // The expected list assumes the map yields A before B, with three keys per site.
        for (VariantContext vc : out.values()) {
            for (String key : new String[] { "GSALUFRACTION", "GSLINEFRACTION", "GSALPHASATFRACTION" }) {
                values.add(vc.getAttribute(key));
            }
        }
        // A (401 bases) has 151-250 of Alu and 401-500 of the LINE, so 100/401 = 0.249 each. The
        // MIR element adds to none of the three keys. B (301 bases) has 1601-1700 of alpha
        // satellite, which is 100/301 = 0.332, and HSATII does not count toward it.
        assertEquals(Arrays.asList("0.249", "0.249", "0.000", "0.000", "0.000", "0.332"), values);
    }

    /**
     * G1 (+): CDS 1001-1009 ATG GCT TGG, intron, CDS 1050-1058 CAG AAA GGC. G2 (-): CDS 2011-2019 GGGCCACAT,
     * read as ATG TGG CCC. Each variant is classified per transcript; one outside any CDS is NA.
     */
    @Test
    public void testVariantEffect() throws Exception {
        StringBuilder seq = new StringBuilder(AnnotationTestData.SEQUENCE);
        // StringBuilder offsets are 0-based, so the replacements land on 1-based 1001-1009,
        // 1050-1058 and 2011-2019. These match the CDS rows below.
        seq.replace(1000, 1009, "ATGGCTTGG").replace(1049, 1058, "CAGAAAGGC").replace(2010, 2019, "GGGCCACAT");
        File ref = AnnotationTestData.writeFasta(mTemp.newFile("ref.fasta"), seq.toString());
        StringBuilder gtf = new StringBuilder("##provider: test\n");
        for (String row : new String[] { "gene 1001 1100 + G1", "transcript 1001 1100 + G1", "CDS 1001 1009 + G1", "exon 1050 1100 + G1",
                                         "CDS 1050 1058 + G1", "gene 2001 2100 - G2", "transcript 2001 2100 - G2", "CDS 2011 2019 - G2" }) {
            String[] f = row.split(" ");
            // The GTF columns are seqname, source, feature, start, end, score, strand, frame and
            // attributes. Gene rows carry no transcript_id, and the other rows name the transcript
            // "T" plus the gene ID.
            gtf.append(String.join("\t", "chr1", "test", f[0], f[1], f[2], ".", f[3], ".", "gene_id \"" + f[4] + "\"; gene_name \"N"
                + f[4] + "\";" + (f[0].equals("gene") ? "" : " transcript_id \"T" + f[4] + "\";"))).append('\n');
        }
        File gtfFile = mTemp.newFile("genes.gtf");
        Files.writeString(gtfFile.toPath(), gtf);
        // "POS ID REF-length ALT"
        StringBuilder vcf = new StringBuilder("##fileformat=VCFv4.1\n#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\n");
        // Traced codons: 1004 changes GCT to TCT (NSYN), 1006 changes GCT to GCC (SYN), and 1050
        // changes CAG to TAG (STOP). On the minus strand, 2011 turns CCC into CCT, 2015 turns TGG
        // into TAG, and 2019 turns ATG into GTG. 1011 falls just inside the intron that starts at
        // 1010.
        for (String row : new String[] { "500 OUT 1 N", "1004 NSYN 1 T", "1006 SYN 1 C", "1011 SPLICE 1 N", "1030 INTRON 1 N", "1050 STOP 1 T",
                                         "1052 DEL 3 G", "2011 SYN2 1 A", "2015 STOP2 1 T", "2019 NSYN2 1 C" }) {
            String[] f = row.split(" ");
            int pos = Integer.parseInt(f[0]);
            // REF is cut from the edited sequence with the given length, so DEL at 1052 gets GAA,
            // and ALT G removes the two A bases.
            String refAllele = seq.substring(pos - 1, pos - 1 + Integer.parseInt(f[2]));
            // ALT "N" means any base other than REF: A unless REF is A, in which case C.
            String alt = f[3].equals("N") ? (refAllele.equals("A") ? "C" : "A") : f[3];
            vcf.append(String.join("\t", "chr1", f[0], f[1], refAllele, alt, ".", "PASS", ".")).append('\n');
        }
        File vcfFile = mTemp.newFile("snv.vcf");
        Files.writeString(vcfFile.toPath(), vcf);
        File reports = mTemp.newFolder("reports");
        AnnotationTestData.annotate(mTemp.newFile("out.vcf"), "-A", "VariantEffect", "-R", ref.getPath(), "-vcf", vcfFile.getPath(),
            "-geneTrackFile", gtfFile.getPath(), "-writeReport", "true", "-reportDirectory", reports.getPath());
        List<String> lines = AnnotationTestData.lines(new File(reports, "VariantEffect.report.dat"));
        List<String> categories = new ArrayList<String>();
        // The header is skipped. Field 2 is the variant ID and field 8 is the category, as in the
        // full DEL row checked below.
        for (String line : lines.subList(1, lines.size())) {
            String[] f = line.split("\t");
            categories.add(f[2] + ":" + f[8]);
        }
        assertEquals(Arrays.asList("OUT:NA", "NSYN:NSYN", "SYN:SYN", "SPLICE:SPLICE", "INTRON:NA", "STOP:STOP", "DEL:DEL",
                                   "SYN2:SYN", "STOP2:STOP", "NSYN2:NSYN"), categories);
        // Index 7 is the DEL row: one header line followed by six variants.
        assertEquals("chr1\t1052\tDEL\tGAA\tG\tG1\tNG1\tTG1\tDEL", lines.get(7));
    }

    /** With a window lag, X stays cached in the lag region of the second query and must not hide Z. */
    @Test
    public void testTrackWindowLag() throws Exception {
        File vcf = AnnotationTestData.writeVCF(mTemp.newFile("track.vcf"), Collections.<String>emptyList(),
            "X 700 800 . PASS <DEL>", "Y 1050 1060 . PASS <DEL>", "Z 1200 1300 . PASS <DEL>");
        VCFAnnotationTrack track = new VCFAnnotationTrack(IndexedFastaFile.open(AnnotationTestData.writeReference(mTemp.getRoot())), vcf);
        // With a 500-base lag, X (700-800) stays in the cache for the second query, whose lag
        // region is 650-1150.
        track.setWindowLag(500);
        // Only Y (1050-1060) overlaps 1000-1100.
        assertEquals(1, track.getAnnotations(new GenomeInterval("chr1", 1000, 1100)).size());
        List<VCFAnnotation> found = track.getAnnotations(new GenomeInterval("chr1", 1150, 1250));
        // X must be held back even though it is cached, and Z must still be found.
        assertEquals(Arrays.asList("Z"), Arrays.asList(found.stream().map(a -> a.getVariantContext().getID()).toArray()));
        track.close();
    }
}
