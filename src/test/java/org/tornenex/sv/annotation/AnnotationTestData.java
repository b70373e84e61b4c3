package org.tornenex.sv.annotation;

import static org.junit.Assert.assertEquals;

import htsjdk.variant.variantcontext.VariantContext;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.tornenex.sv.commandline.CommandLineProgram;
import org.tornenex.sv.main.SVAnnotator;
import org.tornenex.sv.util.vcf.VCFReader;

/**
 * Small inputs for the annotator tests: a reference (chr1, 5000 random bases) and VCFs written from short rows.
 */
public class AnnotationTestData {

    public static final String SEQUENCE = randomBases(5000);

    private static String randomBases(int length) {
        // The seed is fixed, so SEQUENCE is the same in every run and expected values stay stable.
        Random random = new Random(1);
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < length; i++) {
            builder.append("ACGT".charAt(random.nextInt(4)));
        }
        return builder.toString();
    }

    /** Writes dir/ref.fasta and its .fai. */
    public static File writeReference(File dir) throws IOException {
        return writeFasta(new File(dir, "ref.fasta"), SEQUENCE);
    }

    /** Writes a FASTA file of chr1 (60 bases a line) and its .fai; also used for genome masks ('1' masked). */
    public static File writeFasta(File fasta, String sequence) throws IOException {
        StringBuilder text = new StringBuilder(">chr1\n");
        // 60 bases a line, matching the line widths written to the .fai.
        for (int i = 0; i < sequence.length(); i += 60) {
            text.append(sequence, i, Math.min(i + 60, sequence.length())).append('\n');
        }
        Files.writeString(fasta.toPath(), text);
        // The index fields are the length, offset 6 (the bytes of ">chr1\n"), 60 bases a line and
        // 61 bytes a line.
        Files.writeString(new File(fasta.getPath() + ".fai").toPath(), "chr1\t" + sequence.length() + "\t6\t60\t61\n");
        return fasta;
    }

    /**
     * Writes a VCF on chr1; each row is "ID POS END QUAL FILTER ALT [FORMAT genotypes...]" (space-separated)
     * and gets INFO SVTYPE (CNV for copy-number alleles, else DEL) and END.
     */
    public static File writeVCF(File file, List<String> samples, String... rows) throws IOException {
        StringBuilder text = new StringBuilder("##fileformat=VCFv4.1\n");
        for (String line : new String[] {
                "INFO=<ID=END,Number=1,Type=Integer,Description=\"End\">",
                "INFO=<ID=SVTYPE,Number=1,Type=String,Description=\"Type\">",
                "FORMAT=<ID=GT,Number=1,Type=String,Description=\"Genotype\">",
                "FORMAT=<ID=GQ,Number=1,Type=Integer,Description=\"Genotype quality\">",
                "FORMAT=<ID=FT,Number=1,Type=String,Description=\"Genotype filter\">",
                "FORMAT=<ID=CN,Number=1,Type=Integer,Description=\"Copy number\">",
                "FORMAT=<ID=CNQ,Number=1,Type=Float,Description=\"Copy number quality\">",
                "FORMAT=<ID=CNP,Number=.,Type=Float,Description=\"Copy number log10 posteriors\">",
                "contig=<ID=chr1,length=" + SEQUENCE.length() + ">" }) {
            text.append("##").append(line).append('\n');
        }
        text.append("#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO");
        // There is no FORMAT column when there are no samples.
        if (!samples.isEmpty()) {
            text.append("\tFORMAT\t").append(String.join("\t", samples));
        }
        text.append('\n');
        for (String row : rows) {
            String[] f = row.split(" ");
            int pos = Integer.parseInt(f[1]);
            // E.g. ALT "<CN0>,<CN3>" gives SVTYPE=CNV.
            String info = "SVTYPE=" + (f[5].contains("<CN") ? "CNV" : "DEL") + ";END=" + f[2];
            // Row fields are reordered into VCF columns. REF is the reference base at the 1-based
            // POS.
            List<String> fields = new ArrayList<String>(Arrays.asList("chr1", f[1], f[0], SEQUENCE.substring(pos - 1, pos), f[5], f[3], f[4], info));
            // Fields from index 6 on are FORMAT and one genotype per sample.
            fields.addAll(Arrays.asList(f).subList(6, f.length));
            text.append(String.join("\t", fields)).append('\n');
        }
        Files.writeString(file.toPath(), text);
        return file;
    }

    /** Runs SVAnnotator, expecting success, and returns the output sites of -O by ID. */
    public static Map<String, VariantContext> annotate(File output, String... args) throws Exception {
        List<String> list = new ArrayList<String>(Arrays.asList(args));
        list.addAll(Arrays.asList("-O", output.getPath()));
        // 0 is the success result.
        assertEquals(0, CommandLineProgram.runAndReturnResult(new SVAnnotator(), list.toArray(new String[0])));
        Map<String, VariantContext> result = new LinkedHashMap<String, VariantContext>();
        try (VCFReader reader = new VCFReader(output)) {
            for (VariantContext vc : reader) {
                // A repeated ID keeps the last site.
                result.put(vc.getID(), vc);
            }
        }
        return result;
    }

    /** Returns the lines of a text file. */
    public static List<String> lines(File file) throws IOException {
        return Files.readAllLines(file.toPath());
    }
}
