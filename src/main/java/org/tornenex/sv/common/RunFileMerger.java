package org.tornenex.sv.common;

import htsjdk.variant.variantcontext.VariantContext;
import htsjdk.variant.variantcontext.writer.Options;
import htsjdk.variant.variantcontext.writer.VariantContextWriter;
import htsjdk.variant.variantcontext.writer.VariantContextWriterBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.tornenex.gatk.utils.commandline.Argument;
import org.tornenex.gatk.utils.commandline.Output;
import org.tornenex.sv.commandline.ArgumentException;
import org.tornenex.sv.commandline.CommandLineParser;
import org.tornenex.sv.commandline.CommandLineProgram;
import org.tornenex.sv.util.io.ErrorCheckingPrintWriter;
import org.tornenex.sv.util.vcf.VCFReader;

/**
 * Merges the run files of the partitions of a partitioned run.
 * Partition P writes its run files as runDirectory/P + suffix (e.g. P0001.discovery.clusters.dat);
 * the merged run files are written to the run directory, the merged VCF to -O.
 */
public abstract class RunFileMerger extends CommandLineProgram {

    private static final Logger mLogger = Logger.getLogger(RunFileMerger.class);

    @Argument(fullName = "runDirectory", shortName = "runDirectory", required = true, doc = "Run directory holding the partition files")
    private File mRunDirectory = null;

    @Argument(fullName = "partition", shortName = "partition", required = false,
              doc = "Partition(s) to merge, or .list file (default: every P<n> with files named P<n>.<partition file suffix>.*)")
    private List<String> mPartitionArgs = null;

    @Output(fullName = "outputFile", shortName = "O", required = true, doc = "Merged VCF file")
    private File mOutputFile = null;

    private String mPartitionFileSuffix = null;

    /** Sets the word that follows the partition name in its file names (e.g. "discovery"). */
    protected void setPartitionFileSuffix(String value) {
        mPartitionFileSuffix = value;
    }

    @Override
    protected int run() {
        // Partitions given on the command line are merged in the given order. Found ones are
        // merged in numeric order.
        List<String> partitionList =
            (mPartitionArgs == null) ? findPartitions() : CommandLineParser.parseStringList(mPartitionArgs);
        if (partitionList.isEmpty()) {
            throw new ArgumentException("No partitions found in " + mRunDirectory);
        }
        mLogger.info("Merging " + partitionList.size() + " partitions");
        mergePartitions(partitionList);
        return 0;
    }

    /** Merges the files of the partitions, in the order given. */
    protected abstract void mergePartitions(List<String> partitionList);

    /**
     * Concatenates the partitions' files (those that exist) into runDirectory/outputPrefix + fileSuffix,
     * keeping the header lines of the first only; an empty outputPrefix names it "partition" + fileSuffix.
     */
    protected void mergeRunFiles(List<String> partitionList, String fileSuffix, String outputPrefix, int headerLines) {
        // Example: outputPrefix "" and fileSuffix ".discovery.map.dat" name the output
        // partition.discovery.map.dat.
        File outputFile = new File(mRunDirectory, (outputPrefix.isEmpty() ? "partition" : outputPrefix) + fileSuffix);
        ErrorCheckingPrintWriter writer = null;
        for (String partition : partitionList) {
            File inputFile = new File(mRunDirectory, partition + fileSuffix);
            // A partition without this run file is skipped. Partition VCFs, by contrast, must all
            // exist.
            if (!inputFile.exists()) {
                continue;
            }
            // The writer is created at the first existing file. If no partition has the file, no
            // output is written.
            boolean firstFile = (writer == null);
            if (firstFile) {
                writer = new ErrorCheckingPrintWriter(outputFile);
            }
            try (BufferedReader reader = new BufferedReader(new FileReader(inputFile))) {
                int lineNumber = 0;
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    if (firstFile || ++lineNumber > headerLines) {
                        writer.println(line);
                    }
                }
            } catch (IOException exc) {
                // The writer exists here, since it is created before the first read. Close the
                // partial output before rethrowing.
                writer.close();
                throw new RuntimeException("Error reading " + inputFile + ": " + exc.getMessage(), exc);
            }
        }
        if (writer != null) {
            writer.close();
        }
    }

    /** Merges the partition maps (ID, PARTITION, ...) like run files, e.g. into partition.discovery.map.dat. */
    protected void mergePartitionMap(List<String> partitionList, String fileSuffix, String outputPrefix, int headerLines) {
        mergeRunFiles(partitionList, fileSuffix, outputPrefix, headerLines);
    }

    /** Writes the records of every partition's VCF, in partition order, to the output file with the first VCF's header. */
    protected void mergeVCFOutputFiles(List<String> partitionList, String fileSuffix) {
        VariantContextWriter writer = null;
        for (String partition : partitionList) {
            File inputFile = new File(mRunDirectory, partition + fileSuffix);
            // Every partition must have a VCF, so that the merged output holds all their records.
            if (!inputFile.exists()) {
                throw new ArgumentException("Missing partition VCF file: " + inputFile);
            }
            try (VCFReader reader = new VCFReader(inputFile)) {
                if (writer == null) {
                    // Created at the first VCF so its header is written. Later headers are not
                    // merged. No index is written for the output.
                    writer = new VariantContextWriterBuilder().setOutputFile(mOutputFile)
                        .unsetOption(Options.INDEX_ON_THE_FLY).build();
                    writer.writeHeader(reader.getHeader());
                }
                for (VariantContext vc : reader) {
                    writer.add(vc);
                }
            }
        }
        // writer is set only if the list held at least one partition. run() refuses an empty list.
        writer.close();
    }

    /** Returns the partitions P<n> that have files named P<n>.<partition file suffix>.* in the run directory, by number. */
    private List<String> findPartitions() {
        // Group 1 is the partition name: with suffix "discovery", P0001.discovery.clusters.dat
        // yields P0001. Quoting keeps dots in the suffix literal.
        Pattern pattern = Pattern.compile("(P(\\d+))\\." + Pattern.quote(mPartitionFileSuffix) + "\\..*");
        // Numeric order puts P10 after P9. Names that differ only in leading zeros, such as P1 and
        // P01, compare equal, and only the first found is kept.
        TreeSet<String> partitions = new TreeSet<String>(Comparator.comparingInt((String p) -> Integer.parseInt(p.substring(1))));
        String[] names = mRunDirectory.list();
        // list() returns null when the path is not a readable directory.
        if (names == null) {
            throw new ArgumentException("Cannot read run directory " + mRunDirectory);
        }
        for (String name : names) {
            Matcher matcher = pattern.matcher(name);
            if (matcher.matches()) {
                partitions.add(matcher.group(1));
            }
        }
        return new ArrayList<String>(partitions);
    }
}
