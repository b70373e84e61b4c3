package org.tornenex.sv.util.vcf;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Small inputs for VCF tests: a two-sequence reference with its .fai, and plain-text VCFs.
 */
public final class VCFTestFiles {

    /** chrB comes first in the reference, so reference order is not name order. */
    public static final String CHR_B = "ACGTACGTACGTACGTACGT";
    public static final String CHR_A = "TTTTGGGGCCCCAAAATTTT";

    private VCFTestFiles() {
    }

    /** Writes ref.fasta (chrB, chrA; 20 bases each) and ref.fasta.fai into a directory. */
    public static File writeReference(File dir) throws IOException {
        File fasta = new File(dir, "ref.fasta");
        Files.writeString(fasta.toPath(), ">chrB\n" + CHR_B + "\n>chrA\n" + CHR_A + "\n");
        // chrB's bases start after ">chrB\n" (6), chrA's after 6 + 21 + 6 = 33; width 21 is 20
        // bases plus the newline. Changing a sequence length means changing these numbers.
        Files.writeString(new File(dir, "ref.fasta.fai").toPath(), "chrB\t20\t6\t20\t21\nchrA\t20\t33\t20\t21\n");
        return fasta;
    }

    /**
     * Writes a VCF; lines starting with "##" are extra header lines, the others records
     * with fields separated by spaces. samples is "" or e.g. " FORMAT S1 S2".
     */
    public static File writeVCF(File dir, String name, String samples, String... lines) throws IOException {
        StringBuilder header = new StringBuilder("##fileformat=VCFv4.2\n"
            + "##INFO=<ID=END,Number=1,Type=Integer,Description=\"End\">\n"
            + "##FORMAT=<ID=GT,Number=1,Type=String,Description=\"Genotype\">\n"
            + "##FORMAT=<ID=CN,Number=1,Type=Integer,Description=\"Copy number\">\n");
        StringBuilder records = new StringBuilder();
        // Every space becomes a tab, so no field can hold a space. "##" lines end up in the header
        // wherever they stand among the records.
        for (String line : lines) {
            (line.startsWith("##") ? header : records).append(line.replace(' ', '\t')).append('\n');
        }
        // The column line goes after all "##" lines, as VCF requires.
        header.append(("#CHROM POS ID REF ALT QUAL FILTER INFO" + samples).replace(' ', '\t')).append('\n');
        File file = new File(dir, name);
        Files.writeString(file.toPath(), header.toString() + records);
        return file;
    }

    /** Returns the records of a VCF, fields separated by spaces; the "##" header lines are left out. */
    public static List<String> readLines(File vcf) throws IOException {
        List<String> result = new ArrayList<String>();
        for (String line : Files.readAllLines(vcf.toPath())) {
            if (!line.startsWith("##")) {
                result.add(line.replace('\t', ' '));
            }
        }
        return result;
    }

    /** Returns the IDs of the records of a VCF, in order. */
    public static List<String> readIds(File vcf) throws IOException {
        List<String> ids = new ArrayList<String>();
        for (String line : readLines(vcf)) {
            // readLines keeps the #CHROM line, so it is skipped here; the ID is the third field.
            if (!line.startsWith("#")) {
                ids.add(line.split(" ")[2]);
            }
        }
        return ids;
    }
}
