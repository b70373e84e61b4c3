/*
 * Lists or extracts the entries of a zip archive from the command line. run checks the arguments
 * and opens the archive. It then either prints each entry name, extracts every entry, or extracts
 * only the named entries, stopping at the first name not in the archive. extractFile places each
 * entry under the destination directory, or under the working directory when none is given, and
 * refuses any path that normalizes to somewhere outside it. It then creates the parent directories
 * it needs and copies the entry bytes into the output file.
 */
package org.tornenex.sv.apps;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.tornenex.gatk.utils.commandline.Argument;
import org.tornenex.gatk.utils.commandline.Input;
import org.tornenex.gatk.utils.help.DocumentedGATKFeature;
import org.tornenex.sv.commandline.ArgumentException;
import org.tornenex.sv.commandline.CommandLineParser;
import org.tornenex.sv.commandline.CommandLineProgram;
import org.tornenex.sv.util.io.FileLocation;
import org.tornenex.sv.util.io.IOUtils;
import org.tornenex.sv.util.zip.ZipFileEntry;
import org.tornenex.sv.util.zip.ZipFileReader;

/**
 * Unpack the input zip file to the destination directory.
 * Input files are specified by relative path in the zip archive, and will be placed into the destination
 * directory with the same relative path.
 * When input files are not specified, the entire zip file will be extracted.
 * WARNING: any existing files in the destination directory will be silently overwritten without warning.
 */
@DocumentedGATKFeature( groupName = "Utilities")
public class ZipExtract extends CommandLineProgram {

    @Input(fullName = "inputFile", shortName = "I", doc = "Location of input zip archive", required = true)
    private String mInputLocation = null;

    @Argument(fullName = "destinationDirectory", shortName = "destDir", doc = "Destination directory for extracted file (must exist)", required = false)
    private File mDestDir = null;

    @Argument(fullName = "list", shortName = "list", doc = "List files but do not extract", required = false)
    private String mListFilesArg = null;
    /**
     * Set from mListFilesArg in run, so CommandLineParser.parseBoolean decides which argument
     * values count as true.
     */
    private boolean mListFiles = false;

    @Argument(fullName = "file", shortName = "file", doc = "File or files (or .list file) to extract (default is entire archive)", required = false)
    private List<String> mFileList = null;

    public static void main(String[] args) throws Exception {
        run(new ZipExtract(), args);
    }

    protected int run() {

        if (mListFilesArg!=null) {
            mListFiles = CommandLineParser.parseBoolean(mListFilesArg);
        }

        FileLocation inputFile = new FileLocation(mInputLocation);
        if (!Files.exists(inputFile.getPath())) {
            throw new ArgumentException("Input file does not exist: " + mInputLocation);
        }
        // Omitting the destination is allowed: new File(null, name) then resolves name relative to
        // the working directory.
        if (mDestDir!=null) {
            if (!Files.exists(mDestDir.toPath())) {
                throw new ArgumentException("Destination directory does not exist: " + mDestDir);
            }
            if (!Files.isDirectory(mDestDir.toPath())) {
                throw new ArgumentException("Destination directory argument is not a directory: " + mDestDir);
            }
        }

        ZipFileReader zipReader = ZipFileReader.open(mInputLocation);

        if (mListFiles) {

            for (ZipFileEntry zipEntry : zipReader) {
                System.out.println(zipEntry.getName());
            }

        } else {

            if (mFileList==null || mFileList.isEmpty()) {

                for (ZipFileEntry zipEntry : zipReader) {
                    extractFile(zipReader, zipEntry);
                }

            } else {

                // The raw argument values go through parseStringList before lookup. Each resulting
                // name is looked up with getEntry, and a missing one ends the run with an error,
                // possibly after earlier files were already written.
                List<String> fileList = CommandLineParser.parseStringList(mFileList);
                for (String file : fileList) {
                    ZipFileEntry zipEntry = zipReader.getEntry(file);
                    if (zipEntry==null) {
                        throw new ArgumentException("File not found in zip archive " + mInputLocation + ": " + file);
                    }

                    extractFile(zipReader, zipEntry);
                }

            }
        }

        return 0;
    }

    private void extractFile(ZipFileReader zipReader, ZipFileEntry zipEntry) {
        File destFile = new File(mDestDir, zipEntry.getName());

        // Reject entries whose path would resolve outside the destination directory.
        Path destRoot = (mDestDir != null ? mDestDir.toPath() : Paths.get("")).toAbsolutePath().normalize();
        // Normalizing both sides collapses ".." segments. With destination /d, an entry named
        // a/../../x becomes /x and fails startsWith(/d). Path.startsWith compares whole name
        // elements, so /d2/x fails as well.
        if (!destFile.toPath().toAbsolutePath().normalize().startsWith(destRoot)) {
            throw new ArgumentException("Archive entry is outside the destination directory: " + zipEntry.getName());
        }

        // A directory entry is created as a directory, like the parents of the file entries
        boolean isDirectory = zipEntry.getName().endsWith("/");
        // For a file entry a/b/c.txt the parent is a/b. For a top-level file getParent returns
        // null, so no directory is made. A directory entry such as a/b/ is created itself.
        String parentDir = isDirectory ? zipEntry.getName() : new File(zipEntry.getName()).getParent();
        if (parentDir!=null) {
            File destParent = new File(mDestDir, parentDir);
            if (!destParent.exists()) {
                // mkdirs also creates any missing ancestors and returns false if the directories
                // could not be made.
                boolean created = destParent.mkdirs();
                if (!created) {
                    throw new ArgumentException("Failed to create destination directory: " + destParent);
                }
            } else if (!destParent.isDirectory()) {
                throw new ArgumentException("Destination path exists but is not a directory: " + destParent);
            }
        }
        if (isDirectory) {
            return;
        }

        // try-with-resources closes both streams on every path. An IOException while copying or
        // closing is rethrown unchecked, naming the entry, the archive and the destination.
        try (
                InputStream zipInput = zipReader.openEntry(zipEntry);
                OutputStream destOutput = openOutputFile(destFile) ) {
            IOUtils.copyStream(zipInput, destOutput);
        } catch (IOException e) {
            throw new RuntimeException("Error extracting archive entry " + zipEntry.getName() + " from " + zipReader.getLocation() + " to " + destFile + ": " + e.getMessage(), e);
        }
    }

    /**
     * FileOutputStream replaces the contents of an existing file. A failure to open it is reported
     * as an argument error rather than an I/O error.
     */
    private OutputStream openOutputFile(File destFile) {
        OutputStream outputStream;
        try {
            outputStream = new FileOutputStream(destFile);
        } catch (IOException e) {
            throw new ArgumentException("Cannot open output file " + destFile + ": " + e.getMessage(), e);
        }
        return outputStream;
    }

}
