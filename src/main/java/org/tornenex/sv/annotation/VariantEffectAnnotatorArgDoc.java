/*
 * Declares the annotator's optional command-line arguments as annotated fields, each staying null
 * unless a value is supplied.
 */
package org.tornenex.sv.annotation;

import java.io.File;
import java.util.List;

import org.tornenex.gatk.utils.commandline.Argument;
import org.tornenex.gatk.utils.commandline.Hidden;

@SuppressWarnings({"unused,FieldCanBeLocal"})
class VariantEffectAnnotatorArgDoc {
    // Long and short option names are identical here and for every option below.
    @Argument(fullName = "geneTrackFile", shortName = "geneTrackFile", doc = "File of gene models for variant analysis (GTF format)", required = false)
    private File mGeneTrackFile = null;

    // Lets annotation files name sequences differently from the reference.
    @Argument(fullName = "sequenceTranslationMapFile", shortName = "sequenceTranslationMapFile", doc = "Mapping file from sequence name aliases used in annotation files to reference sequence names (e.g. \"chr1\" to \"1\")" , required = false)
    private File mSequenceTranslationMapFile = null;

    // Can hold several gene type names; null when the option is absent.
    @Argument(fullName = "geneTypeFilter", shortName = "geneTypeFilter", doc = "Set of gene types to consider when analyzing gene overlap", required = false)
    private List<String> mGeneTypeFilterArgs = null;

    // Read as two tab-separated columns, gene name then description.
    @Hidden
    @Argument(fullName = "geneDescriptionFile", shortName = "geneDescriptionFile", doc = "Tab-delimited two column file mapping gene names to text gene descriptions", required = false)
    private File mGeneDescriptionFile = null;
}
