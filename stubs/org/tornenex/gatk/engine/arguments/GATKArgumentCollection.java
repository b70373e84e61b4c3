// Stand-in for the absent host framework (org.tornenex.gatk): the engine's arguments (input reads, reference, intervals).
package org.tornenex.gatk.engine.arguments;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.tornenex.gatk.utils.commandline.Argument;
import org.tornenex.gatk.utils.commandline.Input;

/**
 * Three engine arguments only: input reads required; reference and intervals optional.
 */
public class GATKArgumentCollection {

    @Input(fullName = "input_file", shortName = "I", required = true, doc = "Input BAM file(s) or .list file")
    public List<String> samFiles = new ArrayList<String>();

    @Input(fullName = "reference_sequence", shortName = "R", required = false, doc = "Reference fasta file")
    public File referenceFile = null;

    @Argument(fullName = "intervals", shortName = "L", required = false, doc = "Genome interval(s) to traverse or .list file")
    public List<String> intervals = null;
}
