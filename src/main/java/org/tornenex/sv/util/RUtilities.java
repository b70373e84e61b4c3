package org.tornenex.sv.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Helpers for running the toolkit's R scripts.
 */
public class RUtilities {

    private RUtilities() {
    }

    /**
     * Returns the path of an R script: the name itself if it is a file, otherwise the script
     * shipped with the toolkit as resource R/NAME, copied to a temporary file.
     */
    public static String findRScript(String script) {
        if (new File(script).isFile()) {
            return script;
        }
        try (InputStream stream = RUtilities.class.getResourceAsStream("/R/" + script)) {
            if (stream == null) {
                throw new RuntimeException("R script not found: " + script);
            }
            File file = File.createTempFile(new File(script).getName().replace(".R", "") + "_", ".R");
            file.deleteOnExit();
            Files.copy(stream, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return file.getPath();
        } catch (IOException exc) {
            throw new UncheckedIOException("Error extracting R script " + script + ": " + exc.getMessage(), exc);
        }
    }
}
