/*
 * Exercises ReadDepthScannerSiteMerger by writing small genotyped CNV window VCFs with three
 * samples, streaming them through processVariants and comparing the emitted IDs and spans, plus
 * the optional merge report. site() encodes each sample's copy number as a sharp CNP posterior,
 * and merge() supplies the reference and collects the results. The tests vary the duplicate and
 * correlation thresholds, the adjacency distance, a genome mask, filter handling and the output
 * mode. Unsorted input and an unknown output mode are expected to raise ArgumentException.
 */
package org.tornenex.sv.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import htsjdk.samtools.util.CloseableIterator;
import htsjdk.variant.variantcontext.VariantContext;
import htsjdk.variant.vcf.VCFFileReader;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tornenex.sv.commandline.ArgumentException;
import org.tornenex.sv.mask.GenomeMask;
import org.tornenex.sv.util.fasta.IndexedFastaFile;
import org.tornenex.sv.util.vcf.VCFTestFiles;

public class ReadDepthScannerSiteMergerTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private static final String CNP = "##FORMAT=<ID=CNP,Number=.,Type=Float,Description=\"Copy number posteriors\">";

    /** A genotyped CNV window whose samples S1..S3 have the given confident copy numbers. */
    private static String site(String id, int start, int end, String filter, int... cns) {
        // The record's columns are separated by spaces; its sample columns follow the CN:CNP
        // format, and the filter and END come from the arguments.
        StringBuilder line = new StringBuilder("chrB " + start + " " + id + " A <CNV> . " + filter + " END=" + end + ";SVTYPE=CNV CN:CNP");
        for (int cn : cns) {
            line.append(" ").append(cn);
            // Each sample gets four log posteriors for copy numbers 0..3: 0 at its own copy number
            // and -6 elsewhere, so copy number 2 yields the field 2:-6,-6,0,-6.
            for (int i = 0; i <= 3; i++) {
                line.append(i == 0 ? ":" : ",").append(i == cn ? "0" : "-6");
            }
        }
        return line.toString();
    }

    private List<String> merge(ReadDepthScannerSiteMerger merger, String... sites) throws Exception {
        File dir = mTemp.getRoot();
        // The reference is set on every call, so a merger reused for a second input (as in
        // mergeRules) still has one.
        merger.setReferenceFile(IndexedFastaFile.open(VCFTestFiles.writeReference(dir)));
        File vcf = VCFTestFiles.writeVCF(dir, "windows.vcf", " FORMAT S1 S2 S3", sites);
        List<String> result = new ArrayList<String>();
        try (VCFFileReader reader = new VCFFileReader(vcf, false)) {
            // The iterator is drained and closed before the reader's try block ends.
            CloseableIterator<VariantContext> iterator = merger.processVariants(reader.iterator());
            while (iterator.hasNext()) {
                VariantContext vc = iterator.next();
                // Each output is summarised as ID:start-end, so a merged window shows its new ID
                // and its combined span.
                result.add(vc.getID() + ":" + vc.getStart() + "-" + vc.getEnd());
            }
            iterator.close();
        }
        return result;
    }

    /**
     * CNP comes first so the FORMAT field is declared before any record. w1 (1-8) and w2 (6-12)
     * overlap with identical copy numbers 1,2,3; w3 (15-20) is copy number 2 in every sample; w4
     * overlaps w3 but has filter LQ.
     */
    private static final String[] WINDOWS = {
        CNP, site("w1", 1, 8, "PASS", 1, 2, 3), site("w2", 6, 12, "PASS", 1, 2, 3),
        site("w3", 15, 20, "PASS", 2, 2, 2), site("w4", 17, 20, "LQ", 2, 2, 2) };

    @Test
    public void mergesOverlappingDuplicateWindows() throws Exception {
        ReadDepthScannerSiteMerger merger = new ReadDepthScannerSiteMerger();
        merger.setDuplicateScoreThresholdMax(2.0);
        File report = new File(mTemp.getRoot(), "report.txt");
        merger.setReportFile(report);
        // Only the merged window is emitted: w1 and w2 become CNV_chrB_1_12, w3 is not output, and
        // the filtered w4 is absent.
        assertEquals(Arrays.asList("CNV_chrB_1_12:1-12"), merge(merger, WINDOWS));
        // The report gives each input with its merged ID, its 1-based place in the merge and the
        // merge size; w3 is reported as a merge of one, and w4 does not appear.
        assertEquals(Arrays.asList("ID\tMERGEDID\tINDEX\tNMERGED", "w1\tCNV_chrB_1_12\t1\t2", "w2\tCNV_chrB_1_12\t2\t2",
            "w3\tw3\t1\t1"), Files.readAllLines(report.toPath()));
    }

    @Test
    public void mergeRules() throws Exception {
        // All outputs; w3 is adjacent to w2 (two bases apart) but its copy numbers differ
        ReadDepthScannerSiteMerger merger = new ReadDepthScannerSiteMerger();
        merger.setDuplicateScoreThresholdMax(2.0);
        // w2 ends at 12 and w3 starts at 15, within this distance of 2, so only their differing
        // copy numbers keep them apart.
        merger.setAdjacentSiteDistance(2);
        // With ALL the input windows are emitted too, renamed to the CNV_chrom_start_end form.
        merger.setOutputVariants(Arrays.asList("ALL"));
        assertEquals(Arrays.asList("CNV_chrB_1_12:1-12", "CNV_chrB_1_8:1-8", "CNV_chrB_6_12:6-12", "CNV_chrB_15_20:15-20"),
            merge(merger, WINDOWS));

        // Correlated dosages merge; a genome mask over the gap makes windows adjacent; a filtered window takes part when asked
        merger = new ReadDepthScannerSiteMerger();
        // w2's copy numbers 0,1,2 differ from w1's 1,2,3 by a constant, so the two are fully
        // correlated without being duplicates.
        merger.setCorrelationThresholdMax(0.9);
        File mask = new File(mTemp.getRoot(), "mask.fasta");
        // The mask marks chrB bases 13 and 14, exactly the gap between w2 (ending at 12) and w3
        // (starting at 15).
        Files.writeString(mask.toPath(), ">chrB\n" + "0".repeat(12) + "11" + "0".repeat(6) + "\n>chrA\n" + "0".repeat(20) + "\n");
        merger.setGenomeMask(GenomeMask.open(mask));
        // With filtering off the LQ window w3 joins, extending the merge to 1-20.
        merger.setFilterVariants(false);
        assertEquals(Arrays.asList("CNV_chrB_1_20:1-20"), merge(merger, CNP, site("w1", 1, 8, "PASS", 1, 2, 3),
            site("w2", 6, 12, "PASS", 0, 1, 2), site("w3", 15, 20, "LQ", 1, 2, 3)));

        // A merger whose input leaves no site to merge takes the next input
        merger = new ReadDepthScannerSiteMerger();
        merger.setDuplicateScoreThresholdMax(2.0);
        // The only record is filtered, so nothing is emitted; the next call on the same merger
        // must still give the usual merge.
        assertEquals(Arrays.asList(), merge(merger, CNP, site("w4", 17, 20, "LQ", 2, 2, 2)));
        assertEquals(Arrays.asList("CNV_chrB_1_12:1-12"), merge(merger, WINDOWS));

        try {
            // w2 precedes w1 here although it starts later.
            merge(new ReadDepthScannerSiteMerger(), CNP, site("w2", 6, 12, "PASS", 1, 2, 3), site("w1", 1, 8, "PASS", 1, 2, 3));
            fail("unsorted input accepted");
        } catch (ArgumentException expected) {
        }
        try {
            new ReadDepthScannerSiteMerger().setOutputVariants(Arrays.asList("SOME"));
            fail("invalid output mode accepted");
        } catch (ArgumentException expected) {
        }
    }
}
