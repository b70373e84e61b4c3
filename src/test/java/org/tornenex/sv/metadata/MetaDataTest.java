/*
 * Checks that metadata written by the insert-size and metadata walkers, plus hand-written genome
 * sizes, gender report and read-group mapping, reads back the same from a directory and from the
 * zip that ZipMetadata packs from it. MetadataTestData.write supplies the reference, ploidy map
 * and BAM, and both walkers share the reference, input and metadata-directory arguments so their
 * outputs land in one folder. summarize turns every lookup into one string, so the two views are
 * compared with a single equality. A second test opens an empty directory and queries a ploidy map
 * directly for intervals whose ploidy depends on gender.
 */
package org.tornenex.sv.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tornenex.sv.apps.ZipMetadata;
import org.tornenex.sv.commandline.ArgumentException;
import org.tornenex.sv.commandline.CommandLineProgram;
import org.tornenex.sv.common.ReadCountAlgorithm;
import org.tornenex.sv.common.ReadCountCache;
import org.tornenex.sv.metadata.common.GenomeSizes;
import org.tornenex.sv.metadata.gender.Gender;
import org.tornenex.sv.metadata.ploidy.PloidyMap;
import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.io.FileLocation;

public class MetaDataTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    /** A metadata directory written by the walkers reads back the same from the directory and from its zip. */
    @Test
    public void testOpenDirectoryAndZip() throws Exception {
        // write returns ref.fasta, ploidy.map and reads.bam in that order, so files[0], files[1]
        // and files[2] are used as reference, ploidy map and input.
        File[] files = MetadataTestData.write(mTemp.getRoot());
        File md = mTemp.newFolder("md");
        String[] common = { "-R", files[0].getPath(), "-I", files[2].getPath(), "-md", md.getPath() };
        // Writes the insert size histogram and chimerism file that summarize later reads as
        // medians and chimerism rates.
        assertEquals(0, MetadataTestData.runWalker(concat(new String[] { "-T", "ComputeInsertSizeHistograms",
            "-O", md + "/isd.hist.bin", "-chimerismFile", md + "/chimerism.dat" }, common)));
        // Writes depth, spans, GC profiles and the read count cache into the same folder; the read
        // counts in the summary depend on the -insertSizeRadius value 3.
        assertEquals(0, MetadataTestData.runWalker(concat(new String[] { "-T", "ComputeMetadata", "-ploidyMapFile", files[1].getPath(),
            "-insertSizeRadius", "3", "-depthFile", md + "/depth.dat", "-spanFile", md + "/spans.dat",
            "-gcProfileFile", md + "/gcprofiles.zip", "-readCountFile", md + "/rccache.bin" }, common)));
        // The sizes only need to survive the round trip, since summarize compares getGenomeSizes
        // against this file read back.
        GenomeSizes.writeGenomeSizes(1, 2, 3, 4, new File(md, "genome_sizes.txt"));
        Files.write(new File(md, "sample_gender.report.txt").toPath(), Arrays.asList("SAMPLE\tGENDER", "S1\tMALE", "S2\tFEMALE"));
        // Maps read group RGX to sample SX and library LX, so mapReadGroupPath of a path holding
        // only RGX gives SX/LX/RGX in the summary.
        Files.write(new File(md, "read_groups.dat").toPath(), Arrays.asList("READGROUP\tSAMPLE\tLIBRARY", "RGX\tSX\tLX"));
        File zip = new File(mTemp.getRoot(), "md.zip");
        // The zip is built after the hand-written files exist, so it holds them too and the zip
        // view can match the directory view.
        assertEquals(0, CommandLineProgram.runAndReturnResult(new ZipMetadata(), new String[] { "-md", md.getPath(), "-O", zip.getPath() }));

        GenomeSizes sizes = GenomeSizes.getGenomeSizes(new FileLocation(new File(md, "genome_sizes.txt")));
        String summary = summarize(MetaData.open(md.getPath()), sizes);
        // Equal strings mean each summarized lookup gives the same value from the directory and
        // from the zip.
        assertEquals(summary, summarize(MetaData.open(zip.getPath()), sizes));
        // The cross-chromosome pair is beyond the insert size radius: 211 reads of S1 count
        assertTrue(summary, summary.startsWith("[1, true, {S1/L1/null=300, S2/L2/null=500}, {S1/L1/RG1=0.009259259259259259, S2/L2/RG2=0.0}, "
            + "{S1/L1/RG1=0.005275, S2/L2/RG2=0.00315}, {S1=32100, S2=31500}, {S1=MALE, S2=FEMALE}, {S1=211, S2=126}, SX/LX/RGX, "
            + "{S1/L1/null="));

        try {
            // Listing the directory and its zip supplies every file twice; the span coverage
            // request, or the open before it, must throw the duplicate message.
            MetaData.open(Arrays.asList(md.getPath(), zip.getPath())).getReadSpanCoverageMap();
            fail();
        } catch (ArgumentException exc) {
            assertTrue(exc.getMessage().contains("was detected in two metadata directories"));
        }
        try {
            // A path that does not exist is refused at open.
            MetaData.open(new File(mTemp.getRoot(), "none").getPath());
            fail();
        } catch (ArgumentException exc) {
            assertTrue(exc.getMessage().startsWith("Invalid metadata directory"));
        }
    }

    /** Without depth.dat and spans.dat there are no per-sample maps; a sample of unknown gender has no ploidy where it depends on gender. */
    @Test
    public void testMissingFilesAndUnknownGender() throws Exception {
        File[] files = MetadataTestData.write(mTemp.getRoot());
        // The empty folder has no depth.dat or spans.dat, so the per-sample getters give null
        // rather than throwing.
        MetaData md = MetaData.open(mTemp.newFolder("empty").getPath());
        assertNull(md.getSampleReadSpanMap());
        assertNull(md.getSampleFragmentsPerBaseMap());
        PloidyMap ploidyMap = PloidyMap.open(files[1], null);
        // chrX has only M and F lines, and for Gender.NONE the result is NaN rather than the
        // wildcard line's 2; chr1 matches only the wildcard, so NONE gets 2 there.
        assertEquals(Double.NaN, ploidyMap.getPloidy(new GenomeInterval("chrX", 1, 100), Gender.NONE), 0);
        assertEquals(1, ploidyMap.getPloidy(new GenomeInterval("chrX", 1, 100), Gender.MALE), 0);
        assertEquals(2, ploidyMap.getPloidy(new GenomeInterval("chr1", 1, 100), Gender.NONE), 0);
    }

    /** Version, genome sizes, insert size medians, chimerism, fragments per base, spans, GC profiles, genders, read counts, mapping. */
    private static String summarize(MetaData md, GenomeSizes sizes) {
        // TreeMap orders entries by ReadGroupPath, so the string form does not depend on the
        // iteration order of the source map.
        Map<ReadGroupPath, Object> medians = new TreeMap<>();
        md.getEmpiricalInsertSizeDistributionMap().forEach((k, v) -> medians.put(k, v.getMedian()));
        Map<ReadGroupPath, Object> chimerism = new TreeMap<>();
        md.getChimerismMap().forEach((k, v) -> chimerism.put(k, v.getChimerismRate()));
        Map<ReadGroupPath, Object> gc = new TreeMap<>();
        // Only the profile value at GC 0.5 is compared.
        md.getGCProfileMap().forEach((k, v) -> gc.put(k, v.getProfileValue(0.5)));
        ReadCountCache cache = md.getReadCountCache();
        ReadCountAlgorithm algorithm = new ReadCountAlgorithm();
        algorithm.setMetaData(md);
        // Counts cover all of chr1 and chr2 for both samples; S2's 63 pairs there give 126 reads.
        Map<String, Number> counts = cache.getReadCounts(Arrays.asList(new GenomeInterval("chr1", 1, 10000), new GenomeInterval("chr2", 1, 10000)),
                                                         new HashSet<>(Arrays.asList("S1", "S2")), algorithm);
        cache.close();
        // The list order fixes the order of fields in the expected summary prefix.
        return Arrays.asList(md.getVersion(), md.getGenomeSizes().equals(sizes), medians, chimerism, md.getFragmentsPerBaseMap(),
            new TreeMap<>(md.getSampleReadSpanMap()), new TreeMap<>(md.getGenderMap().getGenderMap()), new TreeMap<>(counts),
            md.mapReadGroupPath(new ReadGroupPath(null, null, "RGX")), gc).toString();
    }

    private static String[] concat(String[] a, String[] b) {
        // copyOf keeps a at the front with room for b, which arraycopy fills after it.
        String[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }
}
