/*
 * Runs PlotGenotypingResults on a hand-made run directory and a genotyped VCF. Outputs are checked
 * by their leading bytes or page count and by exit status. A substitute script that copies its
 * data file to the output lets the test inspect the data given to plotting. The plot helper
 * returns the status rather than asserting it, so failing runs can be checked too.
 */
package org.tornenex.sv.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tornenex.sv.commandline.CommandLineProgram;

public class PlotGenotypingResultsTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    /**
     * Plots a site from a genotyped VCF (PDF) and from the run files of its run directory (PNG);
     * a PNG of more than one site is refused; a site without a depth model (NA columns) gets its page.
     */
    @Test
    public void testPlots() throws Exception {
        File dir = mTemp.getRoot();
        File run = mTemp.newFolder("run");
        // Per-sample counts and expected counts for sites DEL1 and DEL0 across samples A, B and C.
        write(new File(run, "partition.genotypes.counts.dat"), "CNP\tA\tB\tC", "DEL1\t0\t150\t310", "DEL0\t0\t150\t310");
        write(new File(run, "partition.genotypes.expected.dat"), "CNP\tA\tB\tC", "DEL1\t150.0\t150.0\t150.0", "DEL0\t150.0\t150.0\t150.0");
        // DEL1 has a three-cluster model, with weights, means and variances as comma-separated
        // lists. DEL0 has NA in every model column.
        write(new File(run, "partition.genotypes.gmm.dat"), "CNP\tELENGTH\tNCLUSTERS\tLOGLIKELIHOOD\tWEIGHTS\tMEANS\tVARIANCES",
              "DEL1\t1000\t3\t-10.0\t0.3,0.3,0.4\t0.0,1.0,2.0\t0.1,0.5,1.0", "DEL0\t69\tNA\tNA\tNA\tNA\tNA");
        File vcf = new File(dir, "genotypes.vcf");
        write(vcf, "##fileformat=VCFv4.1", "##INFO=<ID=SVTYPE,Number=1,Type=String,Description=\"Type\">",
              "##INFO=<ID=END,Number=1,Type=Integer,Description=\"End\">", "##FORMAT=<ID=GT,Number=1,Type=String,Description=\"Genotype\">",
              "##FORMAT=<ID=CNF,Number=1,Type=Float,Description=\"Fractional copy number\">",
              "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\tA\tB\tC",
              "chr1\t100\tDEL1\tA\t<DEL>\t.\t.\tSVTYPE=DEL;END=1100\tGT:CNF\t1/1:0.0\t0/1:1.0\t0/0:2.1");

        File pdf = new File(dir, "vcf.pdf");
        assertEquals(0, plot("-site", "DEL1", "-vcf", vcf.getPath(), "-O", pdf.getPath()));
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));
        File png = new File(dir, "run.png");
        assertEquals(0, plot("-site", "DEL1", "-runDirectory", run.getPath(), "-O", png.getPath(), "-outputFileFormat", "png"));
        // A PNG file begins with byte 0x89 and then "PNG", so bytes 1 to 3 are compared.
        assertEquals("PNG", new String(Files.readAllBytes(png.toPath()), 1, 3, "ISO-8859-1"));
        File both = new File(dir, "both.pdf");
        assertEquals(0, plot("-site", "DEL0", "-site", "DEL1", "-runDirectory", run.getPath(), "-O", both.getPath()));
        // "/Count 2" is the page count in the PDF page tree: one page per site, including DEL0
        // without a model.
        assertTrue(new String(Files.readAllBytes(both.toPath()), "ISO-8859-1").contains("/Count 2"));
        // Two sites with PNG output end with status 1. DEL2 is also absent from the run files.
        assertEquals(1, plot("-site", "DEL1", "-site", "DEL2", "-runDirectory", run.getPath(), "-O", png.getPath(), "-outputFileFormat", "PNG"));
    }

    /** The data file given to the plotting script (here one that copies it) holds a no-call deletion genotype as missing (NA). */
    @Test
    public void testNoCallData() throws Exception {
        File dir = mTemp.getRoot();
        File script = new File(dir, "copy.R");
        // The R script finds the arguments after --dataFile and --outputFile and copies the first
        // file to the second. The output is therefore the data file itself.
        write(script, "a <- commandArgs(TRUE)", "invisible(file.copy(a[which(a == \"--dataFile\") + 1], a[which(a == \"--outputFile\") + 1]))");
        File vcf = new File(dir, "genotypes.vcf");
        write(vcf, "##fileformat=VCFv4.1", "##INFO=<ID=SVTYPE,Number=1,Type=String,Description=\"Type\">",
              "##FORMAT=<ID=GT,Number=1,Type=String,Description=\"Genotype\">",
              "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\tA\tB",
              "chr1\t100\tDEL1\tA\t<DEL>\t.\t.\tSVTYPE=DEL\tGT\t./.\t1/1");
        File data = new File(dir, "data.txt");
        assertEquals(0, plot("-site", "DEL1", "-vcf", vcf.getPath(), "-O", data.getPath(), "-plottingScript", script.getPath()));
        // Sample A holds ./. and gets NA in all four fields. Sample B holds 1/1 and gets 0 in the
        // second field.
        assertTrue(Files.readAllLines(data.toPath()).get(1).endsWith("\tNA:NA:NA:NA\tNA:0:NA:NA"));
    }

    private static int plot(String... args) throws Exception {
        return CommandLineProgram.runAndReturnResult(new PlotGenotypingResults(), args);
    }

    private static void write(File file, String... lines) throws Exception {
        // Files.write adds a line separator after each line, the last one included.
        Files.write(file.toPath(), Arrays.asList(lines));
    }
}
