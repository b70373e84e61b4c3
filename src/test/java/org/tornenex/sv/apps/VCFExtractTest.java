/*
 * Runs VCFExtract's main on one plain VCF and one BGZF-compressed VCF, capturing what it prints to
 * standard output, and checks the selected fields.
 */
package org.tornenex.sv.apps;

import static org.junit.Assert.assertEquals;

import htsjdk.samtools.util.BlockCompressedOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VCFExtractTest {

    private static final String VCF = "##fileformat=VCFv4.2\n"
        + "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\tS1\tS2\n"
        + "chr1\t100\tDEL1\tA\t<DEL>\t.\tPASS\tSVTYPE=DEL;END=200\tGT:CN\t0/1:1\t0/0:2\n";

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    /**
     * Swaps System.out for an autoflushing buffer and restores it in finally, even if main throws.
     * Line separators are normalised to \n, so the expected text does not depend on the platform.
     */
    private String extract(String... args) throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            VCFExtract.main(args);
        } finally {
            System.setOut(stdout);
        }
        return buffer.toString(StandardCharsets.UTF_8).replace(System.lineSeparator(), "\n");
    }

    @Test
    public void extractsSelectedColumnsFromPlainAndCompressedFiles() throws Exception {
        File plain = mTemp.newFile("in.vcf");
        Files.writeString(plain.toPath(), VCF);
        // An INFO:key column is headed by the key. A GT:key column prints that FORMAT key per
        // sample under the sample's name: here S1's CN, 1. -sample limits the output to S1.
        assertEquals("CHROM\tPOS\tID\tSVTYPE\tS1\nchr1\t100\tDEL1\tDEL\t1\n",
            extract("-fields", "CHROM,POS,ID,INFO:SVTYPE,GT:CN", "-sample", "S1", plain.getPath()));

        File compressed = new File(mTemp.getRoot(), "in.vcf.gz");
        // BlockCompressedOutputStream writes BGZF. Closing it in try-with-resources completes the
        // file before VCFExtract reads it.
        try (BlockCompressedOutputStream out = new BlockCompressedOutputStream(compressed)) {
            out.write(VCF.getBytes(StandardCharsets.UTF_8));
        }
        // Without -sample every sample gets a column, and GT:GT gives the genotypes.
        assertEquals("ID\tEND\tS1\tS2\nDEL1\t200\t0/1\t0/0\n",
            extract("-fields", "ID,INFO:END,GT:GT", compressed.getPath()));
    }
}
