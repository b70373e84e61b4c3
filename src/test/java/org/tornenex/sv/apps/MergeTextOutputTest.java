/*
 * Checks that MergeTextOutput joins tab-separated files that share a header. The header is written
 * once, followed by each file's data lines in argument order. Files with differing headers make
 * the program exit with status 1.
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

public class MergeTextOutputTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private File write(String name, String text) throws Exception {
        // TemporaryFolder.newFile fails if the name already exists, so each name can be used only
        // once per test.
        File file = mTemp.newFile(name);
        Files.writeString(file.toPath(), text);
        return file;
    }

    @Test
    public void mergesKeepingOneHeader() throws Exception {
        File a = write("a.txt", "ID\tN\na\t1\n");
        File b = write("b.txt", "ID\tN\nb\t2\nc\t3\n");
        File out = new File(mTemp.getRoot(), "out.txt");
        int status = CommandLineProgram.runAndReturnResult(new MergeTextOutput(),
            new String[] { "-I", a.getPath(), "-I", b.getPath(), "-O", out.getPath() });
        assertEquals(0, status);
        // b.txt's header line is dropped, and its rows follow a.txt's.
        assertEquals(Arrays.asList("ID\tN", "a\t1", "b\t2", "c\t3"), Files.readAllLines(out.toPath()));
    }

    @Test
    public void refusesMismatchedHeaders() throws Exception {
        File a = write("a.txt", "ID\tN\na\t1\n");
        // Only the second column name differs (N against M), and that is enough for the merge to
        // be refused.
        File b = write("b.txt", "ID\tM\nb\t2\n");
        int status = CommandLineProgram.runAndReturnResult(new MergeTextOutput(),
            new String[] { "-I", a.getPath(), "-I", b.getPath(), "-O", new File(mTemp.getRoot(), "out.txt").getPath() });
        assertEquals(1, status);
    }
}
