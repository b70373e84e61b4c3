/*
 * Validates six records against the test reference and expects one report line per faulty record,
 * in input order. Each line is tagged with the record's id and sequence:position, and valid
 * records add nothing to the report.
 */
package org.tornenex.sv.apps;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tornenex.sv.commandline.CommandLineProgram;
import org.tornenex.sv.util.vcf.VCFTestFiles;

public class VCFValidatorTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    @Test
    public void reportsOneMessagePerFaultyRecord() throws Exception {
        File dir = mTemp.getRoot();
        File ref = VCFTestFiles.writeReference(dir);
        File in = VCFTestFiles.writeVCF(dir, "in.vcf", "",
            "chrB 3 good1 G A . PASS .", "chrA 5 good2 gggg <DEL> . PASS END=20",
            "chrB 4 badRef A C . PASS .", "chrB 10 badEnd C <DEL> . PASS END=5",
            "chrZ 1 badSeq A C . PASS .", "chrA 19 pastEnd TTT T . PASS .");
        File report = new File(dir, "report.txt");
        assertEquals(0, CommandLineProgram.runAndReturnResult(new VCFValidator(), new String[] {
            "-vcf", in.getPath(), "-R", ref.getPath(), "-O", report.getPath()}));
        // For pastEnd the end comes from the REF length: POS 19 plus 3 bases minus 1 gives 21,
        // past chrA's length of 20. good2's END=20 ends exactly on the last base and passes.
        assertEquals(Arrays.asList(
            "badRef (chrB:4): REF A does not match reference T",
            "badEnd (chrB:10): END 5 before POS 10",
            "badSeq (chrZ:1): unknown sequence chrZ",
            "pastEnd (chrA:19): END 21 beyond chrA (length 20)"), Files.readAllLines(report.toPath()));
    }
}
