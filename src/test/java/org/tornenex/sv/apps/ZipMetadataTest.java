/*
 * Zips a metadata directory with ZipMetadata and unpacks it with ZipExtract, then compares every
 * file byte for byte. The test expects the random binary cache to be STORED and the repetitive
 * text to be DEFLATED. Asking ZipExtract for an entry that is not in the archive returns status 1.
 * The second test writes an archive by hand with an explicit directory entry, so extraction must
 * create the directory before writing the file below it.
 */
package org.tornenex.sv.apps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tornenex.sv.commandline.CommandLineProgram;

public class ZipMetadataTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    @Test
    public void zipsAndExtractsTheSameFiles() throws Exception {
        File md = mTemp.newFolder("md");
        // The subdirectory must exist before hist.txt is written into it, and it gives the archive
        // a nested entry name, isize/hist.txt.
        new File(md, "isize").mkdir();
        byte[] cache = new byte[70000];
        // Fixed seed 1, so the 70000 bytes are the same on every run; the same array is compared
        // with the extracted file later.
        new Random(1).nextBytes(cache);
        Files.write(new File(md, "rccache.bin").toPath(), cache);
        // 1000 copies of a 4-byte line give 4000 bytes of highly repetitive text, the file
        // expected to be DEFLATED.
        Files.writeString(new File(md, "isize/hist.txt").toPath(), "1\t2\n".repeat(1000));
        File zip = new File(mTemp.getRoot(), "md.zip");

        assertEquals(0, CommandLineProgram.runAndReturnResult(new ZipMetadata(),
            new String[] { "-md", md.getPath(), "-O", zip.getPath() }));
        try (ZipFile zipFile = new ZipFile(zip)) {
            // Entry names use forward slashes relative to the -md directory, with no leading
            // directory name.
            assertEquals(ZipEntry.STORED, zipFile.getEntry("rccache.bin").getMethod());
            assertEquals(ZipEntry.DEFLATED, zipFile.getEntry("isize/hist.txt").getMethod());
        }

        File out = mTemp.newFolder("out");
        assertEquals(0, CommandLineProgram.runAndReturnResult(new ZipExtract(),
            new String[] { "-I", zip.getPath(), "-destDir", out.getPath() }));
        assertArrayEquals(cache, Files.readAllBytes(new File(out, "rccache.bin").toPath()));
        assertEquals("1\t2\n".repeat(1000), Files.readString(new File(out, "isize/hist.txt").toPath()));

        // -file picks a single entry to extract; missing.txt is absent from the archive, so status
        // 1 is expected.
        assertEquals(1, CommandLineProgram.runAndReturnResult(new ZipExtract(),
            new String[] { "-I", zip.getPath(), "-destDir", out.getPath(), "-file", "missing.txt" }));
    }

    /** Directory entries of an archive become directories, the files beneath them files. */
    @Test
    public void extractsDirectoryEntries() throws Exception {
        File zip = new File(mTemp.getRoot(), "dirs.zip");
        try (ZipOutputStream stream = new ZipOutputStream(new FileOutputStream(zip))) {
            // The directory entry "isize/" is written before the file under it, and its name ends
            // in a slash.
            for (String name : new String[] { "isize/", "isize/hist.txt" }) {
                stream.putNextEntry(new ZipEntry(name));
                // Directory entries get an empty body; the file entry gets one 4-byte line.
                stream.write(name.endsWith("/") ? new byte[0] : "1\t2\n".getBytes());
                stream.closeEntry();
            }
        }
        File out = mTemp.newFolder("out");
        assertEquals(0, CommandLineProgram.runAndReturnResult(new ZipExtract(),
            new String[] { "-I", zip.getPath(), "-destDir", out.getPath() }));
        assertEquals("1\t2\n", Files.readString(new File(out, "isize/hist.txt").toPath()));
    }
}
