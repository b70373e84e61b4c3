/*
 * Checks GC profiles built by ComputeGCProfiles and by ComputeGCProfileWalker, with GATK traversal
 * on and off, against the same per-sample bin counts. A one-sequence reference and an indexed BAM
 * of two read groups are written, every run shares arguments ending in -O, and readCounts reduces
 * each zip to a line of sample and counts. The first run's gcprofiles.zip in the metadata
 * directory is then read through MetaData. A second ComputeGCProfiles run with masks writes
 * evaluation counts per 5-base bin, raw and corrected.
 */
package org.tornenex.sv.metadata.gc;

import static org.junit.Assert.assertEquals;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMReadGroupRecord;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceRecord;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tornenex.sv.apps.ComputeGCProfiles;
import org.tornenex.sv.commandline.CommandLineProgram;
import org.tornenex.sv.main.SVCommandLine;
import org.tornenex.sv.metadata.MetaData;
import org.tornenex.sv.metadata.ReadGroupPath;
import org.tornenex.sv.util.io.FileLocation;

/**
 * Windows of 5 bases (half width 2) on c1 = AAAAAGGGGGAAAAACCCCCNNNNNATATAGCGC: the bin of a read is the
 * G+C count of bases start-2..start+2; windows holding N or past the sequence ends have none.
 */
public class ComputeGCProfilesTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    @Test
    public void countsReadsPerGCBinAndLibrary() throws Exception {
        File dir = mTemp.getRoot();
        File ref = new File(dir, "ref.fasta");
        Files.writeString(ref.toPath(), ">c1\nAAAAAGGGGGAAAAACCCCCNNNNNATATAGCGC\n");
        // The sequence of 34 bases starts after the 4-byte header line and sits on one line of 34
        // bases, 35 bytes with its newline.
        Files.writeString(new File(dir, "ref.fasta.fai").toPath(), "c1\t34\t4\t34\t35\n");
        SAMFileHeader header = new SAMFileHeader();
        header.addSequence(new SAMSequenceRecord("c1", 34));
        for (String id : new String[] { "1", "2" }) {
            SAMReadGroupRecord readGroup = new SAMReadGroupRecord("RG" + id);
            readGroup.setSample("S" + id);
            readGroup.setLibrary("L" + id);
            header.addReadGroup(readGroup);
        }
        header.setSortOrder(SAMFileHeader.SortOrder.coordinate);
        File bam = new File(dir, "reads.bam");
        // With presorted false the writer sorts the records itself, since the array below is
        // grouped by read group rather than by start.
        SAMFileWriter writer = new SAMFileWriterFactory().setCreateIndex(true).makeBAMWriter(header, false, bam);
        // { read group, start, flags, mapping quality }: S1 at GC 0, 1, 2, 5 and in N; S2 at 3, 0, 3, 4;
        // a duplicate and a read of mapping quality 5 are not counted
        int[][] reads = { { 1, 3, 0, 60 }, { 1, 4, 0, 60 }, { 1, 5, 0, 60 }, { 1, 8, 0, 60 }, { 1, 22, 0, 60 },
                          { 2, 6, 0, 60 }, { 2, 13, 0, 60 }, { 2, 16, 0, 60 }, { 2, 32, 0, 60 }, { 2, 16, 0x400, 60 }, { 2, 28, 0, 5 } };
        // Each entry gives read group, start, flags and mapping quality of a 3-base read.
        for (int[] read : reads) {
            SAMRecord record = new SAMRecord(header);
            // The name carries the flags too, so the duplicate at 16 differs from the plain read
            // there.
            record.setReadName("r" + read[1] + "_" + read[2]);
            record.setReferenceIndex(0);
            record.setAlignmentStart(read[1]);
            record.setFlags(read[2]);
            record.setMappingQuality(read[3]);
            record.setCigarString("3M");
            record.setReadString("ACG");
            record.setBaseQualityString("III");
            record.setAttribute("RG", "RG" + read[0]);
            writer.addAlignment(record);
        }
        writer.close();
        File md = mTemp.newFolder("md");
        // -O comes last so args can append the output path right after it.
        String[] common = { "-R", ref.getPath(), "-I", bam.getPath(), "-md", md.getPath(), "-windowHalfWidth", "2", "-O" };

        // Bins run over G+C counts 0 to 5; for example S2's read at 16 covers bases 14-18, AACCC,
        // and falls in bin 3, as does its read at 6 (AAGGG), giving 2.00 there.
        List<String> expected = Arrays.asList("S1 1.00 1.00 1.00 0.00 0.00 1.00",
                                              "S2 1.00 0.00 0.00 2.00 1.00 0.00");
        File zip = new File(md, "gcprofiles.zip");
        // This run writes gcprofiles.zip into md, which MetaData reads below.
        assertEquals(0, CommandLineProgram.runAndReturnResult(new ComputeGCProfiles(), args(common, zip)));
        assertEquals(expected, readCounts(zip));
        // Both traversal modes must reproduce the counts of the standalone program.
        for (String disable : new String[] { "true", "false" }) {
            File walkerZip = new File(dir, "walker" + disable + ".zip");
            String[] args = args(common, walkerZip, "-T", "ComputeGCProfileWalker", "-disableGATKTraversal", disable);
            assertEquals(0, CommandLineProgram.runAndReturnResult(new SVCommandLine(), args));
            assertEquals(expected, readCounts(walkerZip));
        }
        // Profiles are keyed by library, with no read group, in sample order S1 then S2.
        Map<ReadGroupPath,GCProfile> profiles = MetaData.open(md.getPath()).getGCProfileMap();
        assertEquals(Arrays.asList(new ReadGroupPath("S1", "L1", null), new ReadGroupPath("S2", "L2", null)),
                     new ArrayList<>(profiles.keySet()));

        // Evaluation: reads per library in 5-base bins of the unmasked runs 1-20 and 26-34 (mask: the N bases)
        File mask = new File(dir, "mask.fasta");
        // The mask marks bases 21-25, the N run, with 1.
        Files.writeString(mask.toPath(), ">c1\n" + "0".repeat(20) + "1".repeat(5) + "0".repeat(9) + "\n");
        File counts = new File(dir, "counts.txt");
        // The same file serves as genome mask and copy number mask.
        assertEquals(0, CommandLineProgram.runAndReturnResult(new ComputeGCProfiles(), new String[] { "-R", ref.getPath(),
            "-I", bam.getPath(), "-md", md.getPath(), "-genomeMaskFile", mask.getPath(), "-copyNumberMaskFile", mask.getPath(),
            "-evaluationBinWidth", "5", "-evaluationCountFile", counts.getPath(), "-evaluationCorrectedFile", new File(dir, "c.txt").getPath() }));
        // Reads count in the bin of their start: 3, 4 and 5 of S1 give 3 in 1-5; the duplicate at
        // 16 and the mapping quality 5 read at 28 are left out; there is no row for 21-25 or for
        // 31-34.
        assertEquals(Arrays.asList("CHR\tSTART\tEND\tGCFRACTION\tS1/L1\tS2/L2", "c1\t1\t5\t0.000\t3.000\t0.000",
            "c1\t6\t10\t1.000\t1.000\t1.000", "c1\t11\t15\t0.000\t0.000\t1.000", "c1\t16\t20\t1.000\t0.000\t1.000",
            "c1\t26\t30\t0.000\t0.000\t0.000"), Files.readAllLines(counts.toPath()));
        // corrected over the profiles' own 5-base windows, which hold no N
        assertEquals(Arrays.asList("CHR\tSTART\tEND\tGCFRACTION\tS1/L1\tS2/L2", "c1\t1\t5\t0.000\t3.938\t0.000",
            "c1\t6\t10\t1.000\tNaN\t1.969", "c1\t11\t15\t0.000\t0.000\tNaN", "c1\t16\t20\t1.000\t0.000\t1.969",
            "c1\t26\t30\t0.000\t0.000\t0.000"), Files.readAllLines(new File(dir, "c.txt").toPath()));
    }

    /**
     * Builds common, then the output path that follows its trailing -O, then any extra arguments.
     */
    private static String[] args(String[] common, File output, String... more) {
        List<String> args = new ArrayList<>(Arrays.asList(common));
        args.add(output.getPath());
        args.addAll(Arrays.asList(more));
        return args.toArray(new String[0]);
    }

    // For each profile: its sample and the read counts of its bins
    private static List<String> readCounts(File zip) {
        List<String> result = new ArrayList<>();
        // Lines follow the iteration order of the zip's profile map.
        for (Map.Entry<ReadGroupPath,GCProfileData> entry : GCProfileZipFile.open(new FileLocation(zip)).getProfileDataMap().entrySet()) {
            StringBuilder line = new StringBuilder(entry.getKey().getSampleId());
            for (double count : entry.getValue().getReadCounts()) {
                line.append(String.format(" %.2f", count));
            }
            result.add(line.toString());
        }
        return result;
    }
}
