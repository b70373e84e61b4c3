/*
 * Declares the optional command-line arguments of a non-variant annotator: ploidy and gender map
 * files, a sample selection, and two filtering switches. Each is bound through an @Argument
 * annotation and starts with a default value.
 */
package org.tornenex.sv.annotation;

import java.io.File;
import java.util.List;

import org.tornenex.gatk.utils.commandline.Argument;
import org.tornenex.sv.doc.ArgDocBoolean;

class NonVariantAnnotatorArgDoc
{
    @Argument(fullName="ploidyMapFile", shortName="ploidyMapFile", required=false, doc="Map file containing ploidy information")
    private File mPloidyMapFile = null;

    /**
     * Gender maps and samples accept several values, so they are held as lists.
     */
    @Argument(fullName="genderMapFile", shortName="genderMapFile", required=false, doc="Map file(s) containing the gender for each sample")
    private List<File> mGenderMapFileList = null;

    @Argument(fullName="sample", shortName="sample", required=false, doc="Sample(s) or .list file of sample names to be evaluated")
    private List<String> mSampleArgumentList = null;

    @Argument(fullName = "filterVariants", shortName = "filterVariants", required = false, doc = "True to ignore variants that have been filtered")
    private ArgDocBoolean mFilterVariantsArg = new ArgDocBoolean(true);

    @Argument(fullName = "filterGenotypes", shortName = "filterGenotypes", required = false, doc = "True to ignore genotypes that have been filtered.  The \"LQ\" filter is always respected, however.")
    private ArgDocBoolean mFilterGenotypesArg = new ArgDocBoolean(true);
}
