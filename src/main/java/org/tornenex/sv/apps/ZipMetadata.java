/*
 * Packs every regular file under a metadata directory into one zip file. run first checks that the
 * location exists and is a directory. It then opens the zip writer, sets the directory as its root
 * and walks the tree recursively. Two cache file names are stored without compression, and all
 * other files use the writer's default. Try-with-resources closes the zip even when the walk
 * throws.
 */
package org.tornenex.sv.apps;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.tornenex.gatk.utils.commandline.Input;
import org.tornenex.gatk.utils.commandline.Output;
import org.tornenex.gatk.utils.help.DocumentedGATKFeature;
import org.tornenex.sv.commandline.ArgumentException;
import org.tornenex.sv.commandline.CommandLineProgram;
import org.tornenex.sv.util.io.FileLocation;
import org.tornenex.sv.util.zip.ZipFileWriter;

/**
 * Zip and pack the entire contents of the input directory into the destination zip file.
 */
@DocumentedGATKFeature( groupName = "Utilities")
public class ZipMetadata extends CommandLineProgram {

    @Input(fullName = "metaDataLocation", shortName = "md", doc = "Path to meta-data directory", required = true)
    private FileLocation mMetaDataLocation = null;

    @Output(fullName = "outputFile", shortName = "O", doc = "Output file (zip)", required = true)
    private File mOutputFile = null;

    public static void main(String[] args) throws Exception {
        run(new ZipMetadata(), args);
    }

    protected int run() {

        Path mdDir = Paths.get(mMetaDataLocation.getLocation());

        if (!Files.exists(mdDir)) {
            throw new ArgumentException("Metadata directory does not exist: " + mMetaDataLocation);
        }
        if (!Files.isDirectory(mdDir)) {
            throw new ArgumentException("Metadata location is not a directory: " + mMetaDataLocation);
        }

        try (ZipFileWriter zipWriter = new ZipFileWriter(mOutputFile) ) {
            zipWriter.setRootDirectory(mdDir);
            writeMetadataTree(zipWriter, mdDir);
        }

        return 0;
    }

    private void writeMetadataTree(ZipFileWriter zipWriter, Path mdFile) {
        // Paths that are neither regular files nor directories are passed over without being
        // written.
        if (Files.isRegularFile(mdFile)) {

            if (shouldStoreFileUncompressed(mdFile)) {
                zipWriter.writeFile(mdFile, false);
            } else {
                zipWriter.writeFile(mdFile);
            }

        } else if (Files.isDirectory(mdFile)) {

            // The stream is closed after each directory, so open handles grow only with tree
            // depth.
            try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(mdFile) ) {
                for(Path path : directoryStream) {
                    writeMetadataTree(zipWriter, path);
                }
            } catch (IOException e) {
                // IOException is checked, so it is wrapped to leave the recursive signature free
                // of it.
                throw new RuntimeException("Error listing directory " + mdFile + ": " + e.getMessage(), e);
            }

        }
    }

    private boolean shouldStoreFileUncompressed(Path file) {

        // The rccache files and their indexes are stored without compression.
        if (file.endsWith("rccache.bin") ||
                file.endsWith("rccache.bin.idx")) {
            return true;
        }

        return false;
    }

}
