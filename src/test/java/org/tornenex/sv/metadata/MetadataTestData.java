package org.tornenex.sv.metadata;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMReadGroupRecord;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceRecord;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.tornenex.sv.commandline.CommandLineProgram;
import org.tornenex.sv.main.SVCommandLine;

/**
 * Writes a small reference (chr1, chr2: 10000 bases, chrX: 5000; with .fai), a ploidy map (chrX gender-specific)
 * and a BAM (with .bai) of two read groups: RG1 (sample S1, library L1) with 105 pairs of insert sizes 290..310
 * (median 300) and RG2 (S2, L2) with 63 pairs of 490..510 (median 500), 50-base reads; pair k is on chr1 (k even)
 * or chr2, its first read at 101 + 90 (k / 2); plus the extra reads below.
 */
public class MetadataTestData {

    public static final int READ_LENGTH = 50;

    /** Writes ref.fasta, ref.fasta.fai, ploidy.map and reads.bam into dir; returns them. */
    public static File[] write(File dir) throws IOException {
        // A fixed seed gives the same random bases on every run.
        Random random = new Random(1);
        StringBuilder fasta = new StringBuilder();
        StringBuilder fai = new StringBuilder();
        long offset = 0;
        SAMFileHeader header = new SAMFileHeader();
        for (String name : new String[] { "chr1", "chr2", "chrX" }) {
            int length = name.equals("chrX") ? 5000 : 10000;
            header.addSequence(new SAMSequenceRecord(name, length));
            String line = ">" + name + "\n";
            fasta.append(line);
            // The .fai offset is the byte of the first base, counted after the header line.
            offset += line.length();
            // Each line holds 100 bases in 101 bytes, newline included.
            fai.append(name).append('\t').append(length).append('\t').append(offset).append("\t100\t101\n");
            for (int i = 0; i < length; i++) {
                fasta.append("ACGT".charAt(random.nextInt(4)));
                // A newline follows every 100th base and also the last base, even on a short line.
                if (i % 100 == 99 || i == length - 1) {
                    fasta.append('\n');
                }
            }
            // Skips the bases plus one newline per started line: 10000 bases take 10100 bytes, so
            // chr2's bases start at 6 + 10100 + 6 = 10112.
            offset += length + (length + 99) / 100;
        }
        File ref = new File(dir, "ref.fasta");
        Files.write(ref.toPath(), fasta.toString().getBytes());
        Files.write(new File(dir, "ref.fasta.fai").toPath(), fai.toString().getBytes());
        File ploidyMap = new File(dir, "ploidy.map");
        // chrX has 1 copy for males and 2 for females; every other place has 2.
        Files.write(ploidyMap.toPath(), Arrays.asList("chrX 1 5000 M 1", "chrX 1 5000 F 2", "* * * * 2"));

        // The index needs coordinate order. With presorted false, the writer sorts the reads, so
        // they may be added in any order.
        header.setSortOrder(SAMFileHeader.SortOrder.coordinate);
        for (int s = 1; s <= 2; s++) {
            SAMReadGroupRecord readGroup = new SAMReadGroupRecord("RG" + s);
            readGroup.setSample("S" + s);
            readGroup.setLibrary("L" + s);
            header.addReadGroup(readGroup);
        }
        List<SAMRecord> reads = new ArrayList<>();
        for (int k = 0; k < 105 + 63; k++) {
            int s = (k < 105) ? 1 : 2;
            // For S1 (k 0..104), k % 21 runs through 0..20 five times; for S2 (k 105..167, with
            // 105 % 21 = 0) it runs three times. So each median is the base plus 10.
            int isize = ((s == 1) ? 290 : 490) + k % 21;
            // The second read starts at first + isize - 50, so the pair spans isize bases: k = 0
            // puts reads at 101 and 341 for an isize of 290.
            addPair(header, reads, "p" + k, s, k % 2, 101 + 90 * (k / 2), k % 2, 101 + 90 * (k / 2) + isize - READ_LENGTH, 0, 60);
        }
        // Extra S1 reads: a pair on chrX (isize 300), a cross-chromosome pair, a duplicate pair (isize 300),
        // a pair with mapping quality 0 (isize 300) and an unpaired read at chr1:9001
        addPair(header, reads, "x", 1, 2, 1001, 2, 1251, 0, 60);
        addPair(header, reads, "cross", 1, 0, 5001, 1, 5001, 0, 60);
        // 0x400 marks this pair as duplicates.
        addPair(header, reads, "dup", 1, 0, 7001, 0, 7251, 0x400, 60);
        addPair(header, reads, "lowq", 1, 1, 7001, 1, 7251, 0, 0);
        // Flags 0 make this read unpaired and forward.
        reads.add(read(header, "single", 1, 0, 9001, 0, 60));
        File bam = new File(dir, "reads.bam");
        SAMFileWriter writer = new SAMFileWriterFactory().setCreateIndex(true).makeBAMWriter(header, false, bam);
        reads.forEach(writer::addAlignment);
        writer.close();
        return new File[] { ref, ploidyMap, bam };
    }

    /** Runs a walker through SVCommandLine; returns its exit status. */
    public static int runWalker(String... args) throws Exception {
        return CommandLineProgram.runAndReturnResult(new SVCommandLine(), args);
    }

    private static void addPair(SAMFileHeader header, List<SAMRecord> reads, String name, int sample,
                                int seq1, int pos1, int seq2, int pos2, int flags, int mapq) {
        // 0x1 marks a paired read. The first read is 0x40 with its mate reverse (0x20); the second
        // is 0x80 and itself reverse (0x10).
        SAMRecord first = read(header, name, sample, seq1, pos1, flags | 0x1 | 0x20 | 0x40, mapq);
        SAMRecord second = read(header, name, sample, seq2, pos2, flags | 0x1 | 0x10 | 0x80, mapq);
        for (SAMRecord[] pair : new SAMRecord[][] { { first, second }, { second, first } }) {
            pair[0].setMateReferenceIndex(pair[1].getReferenceIndex());
            pair[0].setMateAlignmentStart(pair[1].getAlignmentStart());
            // The insert size runs from pos1 to the end of the second read. It is positive on the
            // first read, negated on the second, and 0 across sequences.
            pair[0].setInferredInsertSize(seq1 != seq2 ? 0 : (pair[0] == first ? 1 : -1) * (pos2 + READ_LENGTH - pos1));
        }
        reads.add(first);
        reads.add(second);
    }

    private static SAMRecord read(SAMFileHeader header, String name, int sample, int seq, int pos, int flags, int mapq) {
        SAMRecord read = new SAMRecord(header);
        read.setReadName(name);
        read.setFlags(flags);
        read.setReferenceIndex(seq);
        read.setAlignmentStart(pos);
        read.setMappingQuality(mapq);
        read.setCigarString(READ_LENGTH + "M");
        read.setReadString("ACGTA".repeat(READ_LENGTH / 5));
        read.setBaseQualityString("I".repeat(READ_LENGTH));
        read.setAttribute("RG", "RG" + sample);
        return read;
    }
}
