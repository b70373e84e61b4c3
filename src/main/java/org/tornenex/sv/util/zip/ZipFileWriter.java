/*
 * Opens the zip output at construction. Each writeFile adds one entry, named by the file's path
 * relative to the root directory, or by its bare file name when no root is set, with '/'
 * separators. An uncompressed entry needs its size and CRC before putNextEntry, so the file is
 * read once for the CRC and again to copy it. close finishes the archive. Every IOException
 * becomes an UncheckedIOException that names the files involved.
 */
package org.tornenex.sv.util.zip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes files into a zip archive, named by their path relative to a root directory.
 */
public class ZipFileWriter implements AutoCloseable {

    private final File mFile;
    private final ZipOutputStream mOutput;
    /**
     * While this is null, files with the same name in different directories get the same entry
     * name. ZipOutputStream rejects the duplicate with a ZipException, which is then wrapped.
     */
    private Path mRootDirectory = null;

    public ZipFileWriter(File file) {
        mFile = file;
        try {
            mOutput = new ZipOutputStream(new FileOutputStream(file));
        } catch (IOException exc) {
            throw new UncheckedIOException("Cannot open zip file " + file + ": " + exc.getMessage(), exc);
        }
    }

    /**
     * Sets the directory that entry names are relative to.
     */
    public void setRootDirectory(Path directory) {
        mRootDirectory = directory;
    }

    public void writeFile(Path file) {
        writeFile(file, true);
    }

    /**
     * Adds a file, compressed or stored.
     */
    public void writeFile(Path file, boolean compress) {
        // For example, with root /data, the file /data/run/x.txt becomes the entry run/x.txt.
        Path relative = (mRootDirectory == null) ? file.getFileName() : mRootDirectory.relativize(file);
        // Zip entry names use '/' whatever the platform separator is.
        ZipEntry entry = new ZipEntry(relative.toString().replace(File.separatorChar, '/'));
        try {
            // ZipOutputStream needs size, compressed size and CRC set before putNextEntry for
            // STORED entries. Both sizes equal the file size because the data is not compressed.
            if (!compress) {
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(Files.size(file));
                entry.setCompressedSize(Files.size(file));
                entry.setCrc(computeCrc(file));
            }
            mOutput.putNextEntry(entry);
            Files.copy(file, mOutput);
            // For a stored entry, closeEntry checks the bytes written against the size and CRC set
            // above. It fails if the file changed in between.
            mOutput.closeEntry();
        } catch (IOException exc) {
            throw new UncheckedIOException("Error writing " + file + " to " + mFile + ": " + exc.getMessage(), exc);
        }
    }

    /**
     * Reads the whole file in 64 KiB chunks. read returns -1 at the end, which ends the loop.
     */
    private static long computeCrc(Path file) throws IOException {
        CRC32 crc = new CRC32();
        byte[] buffer = new byte[65536];
        try (InputStream input = Files.newInputStream(file)) {
            int count;
            while ((count = input.read(buffer)) > 0) {
                crc.update(buffer, 0, count);
            }
        }
        return crc.getValue();
    }

    @Override
    public void close() {
        try {
            // Writes the zip central directory and then closes the file.
            mOutput.close();
        } catch (IOException exc) {
            throw new UncheckedIOException("Error closing zip file " + mFile + ": " + exc.getMessage(), exc);
        }
    }
}
