/*
 * Holds static helpers for GATK programs; the helper shown turns the engine's SAM file arguments
 * into a File list through the shared command-line parser.
 */
package org.tornenex.sv.util.gatk;

import java.io.File;
import java.util.List;

import org.tornenex.gatk.engine.GenomeAnalysisEngine;
import org.tornenex.sv.commandline.CommandLineParser;

/**
 * Best-practice utility methods for GATK programs.
 *
 */
public abstract class GATKUtilities {

    /**
     * Being private, this constructor lets no code outside the class create an instance or
     * subclass it.
     */
    private GATKUtilities() {
    }

    public static List<File> getInputFiles(GenomeAnalysisEngine gatk) {
        return CommandLineParser.parseFileList(gatk.getArguments().samFiles);
    }
}
