/*
 * Sums read span coverage counts from several input files into one output file. run opens each
 * input in turn and folds its per-read-group-path counts into a single map through mergeMaps. It
 * then wraps that map in a new coverage file and writes it out. A path found in several inputs
 * gets the sum of its counts, and a path found in only one input keeps its own count.
 */
package org.tornenex.sv.apps;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tornenex.gatk.utils.commandline.Input;
import org.tornenex.gatk.utils.commandline.Output;
import org.tornenex.sv.commandline.CommandLineProgram;
import org.tornenex.sv.metadata.ReadGroupPath;
import org.tornenex.sv.metadata.spans.ReadSpanCoverageFile;
import org.tornenex.sv.util.io.FileLocation;

/**
 * This app takes multiple read span files and merges them together.
 */
public class MergeReadSpanCoverage extends CommandLineProgram {

    @Input(fullName = "inputFile", shortName = "I", doc = "Read span file(s)", required = true)
    private List<FileLocation> mInputFiles = null;

    @Output(fullName = "outputFile", shortName = "O", doc = "Output file", required = true)
    private File mOutputFile = null;


    public static void main(String[] args) throws Exception {
        run(new MergeReadSpanCoverage(), args);
    }

    @Override
    protected int run() {
        // Starts empty and gathers totals over all inputs, so with a single input the output holds
        // that file's counts unchanged.
        Map<ReadGroupPath, Long> mergedMap = new HashMap<ReadGroupPath, Long>();

        for (FileLocation inputFile : mInputFiles) {
            ReadSpanCoverageFile spanData = ReadSpanCoverageFile.open(inputFile);
            mergeMaps(mergedMap, spanData.getMap());
        }

        ReadSpanCoverageFile outputSpanData = new ReadSpanCoverageFile(mergedMap);
        outputSpanData.write(mOutputFile);

        return 0;
    }

    /**
     * Updates mergedMap in place with each entry of newMap: a path already present gets the sum
     * (10 then 5 gives 15), and a new path is added as it is.
     */
    private void mergeMaps(Map<ReadGroupPath,Long> mergedMap, Map<ReadGroupPath,Long> newMap) {
        for (Map.Entry<ReadGroupPath,Long> entry : newMap.entrySet()) {
            ReadGroupPath key = entry.getKey();
            Long value = entry.getValue();

            Long mergedValue = mergedMap.get(key);
            mergedMap.put(key,mergedValue == null? value : mergedValue+value);
        }
    }

}
