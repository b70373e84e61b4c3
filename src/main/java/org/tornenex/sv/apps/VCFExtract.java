/*
 * Reads a VCF file (plain, gzip or block-gzip, chosen by a .gz suffix) or standard input and
 * prints a tab-separated table of chosen columns. parseArguments fills the option fields, and run
 * then passes them to processFile. Meta lines starting with "##" are skipped. A single-# header
 * line builds the sample column map and prints the table header. Each data line that passes the
 * site filter is printed by processLine. The header must come before the data lines: until it has
 * been seen, sampleIndexMap stays null and genotype columns are left out.
 */
package org.tornenex.sv.apps;

import htsjdk.samtools.util.BlockCompressedInputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.tornenex.sv.commandline.CommandLineParser;

/**
 * Simple command-line tool for extracting fields from VCF files.
 */
public class VCFExtract {

    /**
     * Count of the fixed columns CHROM through FORMAT, so sample columns start at 0-based index 9.
     */
    private static final int VCF_FIXED_FIELDS = 9;

    private boolean mDebug = false;
    private boolean mVerbose = false;

    /**
     * Each of these stays null when its option is not given. A null mSelectors makes run stop
     * without reading, a null sample or site list means no restriction, and a null mInputFile
     * means standard input.
     */
    private List<String> mSelectors = null;
    private List<String> mSampleList = null;
    private List<String> mSiteList = null;
    private File mInputFile = null;

    public static void main(String[] args) throws Exception {
        VCFExtract prog = new VCFExtract();
        prog.run(args);
    }

    private void usage() {
        System.out.println("Usage: VCFExtract ... [<vcf-file>]");
        System.out.println("  -fields <comma-separated-selector-list>");
        System.out.println("  -sample <sample-name-or-list-file>");
        System.out.println("  -site <site-name-or-list-file>");
        System.out.println("");
        System.out.println("Selectors can be:");
        System.out.println("  one of the fixed column headings (e.g. CHROM)");
        System.out.println("  INFO:field where field is one of the info fields");
        System.out.println("  GT:field where field is one of the per-genotype fields");
    }

    /**
     * Options are read left to right. A later -fields replaces an earlier one, while -sample and
     * -site add to their lists. An option with no value after it falls through to the "-" branch
     * and prints usage. The first non-option ends the loop, and at most one positional argument
     * may follow; for example, "a.vcf b.vcf" leaves two and fails.
     */
    private boolean parseArguments(String[] args) {
        int argpos = 0;
        int argsleft = 0;

        while (argpos < args.length) {
            argsleft = args.length - argpos;
            String arg = args[argpos];
            if (arg.equals("-fields") && (argsleft > 1)) {
                argpos++;
                mSelectors = Arrays.asList(args[argpos++].split(","));
            } else if (arg.equals("-sample") && (argsleft > 1)) {
                argpos++;
                if (mSampleList == null) {
                    mSampleList = new ArrayList<String>();
                }
                mSampleList.add(args[argpos++]);
            } else if (arg.equals("-site") && (argsleft > 1)) {
                argpos++;
                if (mSiteList == null) {
                    mSiteList = new ArrayList<String>();
                }
                mSiteList.add(args[argpos++]);
            } else if (arg.equals("-verbose")) {
                argpos++;
                mVerbose = true;
            } else if (arg.equals("-debug")) {
                argpos++;
                mDebug = true;
            } else if (arg.startsWith("-")) {
                usage();
                return false;
            } else {
                break;
            }
        }

        mSampleList = CommandLineParser.parseStringList(mSampleList);
        mSiteList = CommandLineParser.parseStringList(mSiteList);

        argsleft = args.length - argpos;

        // The single remaining argument is taken as the input file; with none, input comes from
        // stdin.
        if (argsleft == 1) {
            mInputFile = new File(args[argpos++]);
            argsleft = args.length - argpos;
        }

        if (argsleft != 0) {
            usage();
            return false;
        }

        return true;
    }

    private void run(String[] args) throws Exception {
        // A bad command line ends the process with exit status 1.
        if (!parseArguments(args)) {
            System.exit(1);
        }

        // Without -fields there is nothing to print, so the input is never opened.
        if (mSelectors == null) {
            return;
        }

        processFile(mInputFile, mSelectors, mSampleList, mSiteList);
    }


    private void processFile(File vcfFile, List<String> selectors, List<String> sampleList, List<String> siteList) throws IOException {
        InputStream stream = null;
        if (vcfFile == null) {
            stream = System.in;
        } else {
            stream = new BufferedInputStream(new FileInputStream(vcfFile));
            // For .gz files, isValidFile inspects the start of the buffered stream to tell
            // block-gzip from ordinary gzip. Block-gzip files are reopened through htsjdk's own
            // reader after the probe stream is closed, and any other .gz file is decoded with
            // GZIPInputStream over the same buffered stream.
            if (vcfFile.getName().endsWith(".gz")) {
                if (BlockCompressedInputStream.isValidFile(stream)) {
                    stream.close();
                    stream = new BlockCompressedInputStream(vcfFile);
                } else {
                    stream = new GZIPInputStream(stream);
                }
            }
        }

        int[] sampleIndexMap = null;
        // Site names go into a set for constant-time lookup, and null turns filtering off.
        Set<String> includedSites = (siteList == null) ? null : new HashSet<String>(siteList);

        LineNumberReader reader = new LineNumberReader(new InputStreamReader(stream));
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.startsWith("##")) {
                continue;
            }
            String[] fields = line.split("\t");
            // Any single-# line is treated as the column header, so each such line recomputes the
            // sample map and prints a header row.
            if (line.startsWith("#")) {
                sampleIndexMap = computeSampleIndexMap(fields, sampleList);
                System.out.println(formatHeader(selectors, fields, sampleList));
                continue;
            }
            if ((includedSites == null) || (siteMatches(fields, includedSites))) {
                processLine(selectors, fields, sampleIndexMap);
            }
        }
        reader.close();
    }

    private boolean siteMatches(String[] fields, Set<String> includedSites) {
        if (fields.length < 3) {
            return false;
        }

        String id = fields[2];
        if (includedSites.contains(id)) {
            return true;
        }

        String chrom = fields[0];
        String pos = fields[1];
        if (includedSites.contains(chrom + ":" + pos)) {
            return true;
        }

        return false;
    }

    /**
     * Returns one header column index per output sample, in output order. Without a sample list,
     * every column from 9 on is used, so a 12-column header gives {9,10,11}, and a header with no
     * sample columns gives null. With a list, names absent from the header map to -1.
     */
    private int[] computeSampleIndexMap(String[] headerFields, List<String> sampleList) {
        if (sampleList == null) {
            int nSamples = headerFields.length - VCF_FIXED_FIELDS;
            if (nSamples <= 0) {
                return null;
            }
            int[] map = new int[nSamples];
            for (int i = 0; i < nSamples; i++) {
                map[i] = VCF_FIXED_FIELDS + i;
            }
            return map;
        }

        // the first column for a duplicated sample name wins
        Map<String,Integer> headerIndexMap = new HashMap<String, Integer>();
        for (int i = VCF_FIXED_FIELDS; i < headerFields.length; i++) {
            String sample = headerFields[i];
            if (!headerIndexMap.containsKey(sample)) {
                headerIndexMap.put(sample, i);
            }
        }

        int nSamples = sampleList.size();
        int[] map = new int[nSamples];
        int index = 0;
        for (String sample : sampleList) {
            Integer headerIndex = headerIndexMap.get(sample);
            map[index++] = (headerIndex == null) ? -1 : headerIndex;
        }

        return map;
    }

    /**
     * Builds the header row to match processLine. GT selectors add no column of their own, INFO:X
     * is titled X, and any other selector is titled as written. If any GT selector is present, one
     * column per sample is appended at the end, named from the sample list (including names absent
     * from the file) or else from the header.
     */
    private String formatHeader(List<String> selectors, String[] fields, List<String> sampleList) {
        boolean addGenotypeFields = false;
        StringBuilder builder = new StringBuilder();

        for (String selector : selectors) {
            if (selector.startsWith("GT:")) {
                addGenotypeFields = true;
                continue;
            }

            String colName = selector.startsWith("INFO:") ? selector.substring(5) : selector;
            addField(builder, colName);
        }

        if (addGenotypeFields) {
            if (sampleList != null) {
                for (String sample : sampleList) {
                    addField(builder, sample);
                }
            } else {
                for (int i = VCF_FIXED_FIELDS; i < fields.length; i++) {
                    addField(builder, fields[i]);
                }
            }
        }

        return builder.toString();
    }

    /**
     * Writes the non-GT selectors in selector order, then one column per sample holding the
     * requested genotype subfields joined by ':'. Genotype columns always come last, whatever
     * their place in the selector list. An unknown selector throws on the first data line.
     */
    private void processLine(List<String> selectors, String[] fields, int[] sampleIndexMap) {
        List<String> gtFields = new ArrayList<String>();
        Map<String,String> infoMap = parseInfoField(fields[7]);

        StringBuilder builder = new StringBuilder();
        for (String selector : selectors) {
            if (selector.startsWith("GT:")) {
                String key = selector.substring(3);
                gtFields.add(key);
                continue;
            }

            if (builder.length() > 0) {
                builder.append('\t');
            }

            // Fixed selectors copy the column at their standard VCF position; for example, POS is
            // column 1.
            if (selector.equals("CHROM")) {
                builder.append(fields[0]);
            } else if (selector.equals("POS")) {
                    builder.append(fields[1]);
                } else if (selector.equals("ID")) {
                builder.append(fields[2]);
            } else if (selector.equals("REF")) {
                builder.append(fields[3]);
            } else if (selector.equals("ALT")) {
                builder.append(fields[4]);
            } else if (selector.equals("QUAL")) {
                builder.append(fields[5]);
            } else if (selector.equals("FILTER")) {
                builder.append(fields[6]);
            } else if (selector.equals("INFO")) {
                builder.append(fields[7]);
            } else if (selector.equals("FORMAT")) {
                builder.append(fields[8]);
            } else if (selector.startsWith("INFO:")) {
                // A missing INFO key prints '.', and a flag key written without '=' prints TRUE.
                String key = selector.substring(5);
                String value = infoMap.get(key);
                if (value == null) {
                    value = ".";
                }
                builder.append(value);
            } else {
                // unknown selector
                throw new RuntimeException("Invalid selector: " + selector);
            }
        }

        // Genotype output is skipped when no GT selectors were given or the header had no sample
        // columns.
        if (!gtFields.isEmpty() && sampleIndexMap != null) {
            // extract genotype fields
            String[] formats = fields[8].split(":");
            // indices[i] is the position of the i-th GT key within this line's FORMAT column, or
            // -1 if absent. It is recomputed on every line because FORMAT can differ between
            // lines. For example, FORMAT "GT:GQ:DP" with selectors GT:DP and GT:GT gives {2,0}.
            int[] indices = new int[gtFields.size()];
            for (int i = 0; i < gtFields.size(); i++) {
                indices[i] = -1;
                for (int j = 0; j < formats.length; j++) {
                    if (formats[j].equals(gtFields.get(i))) {
                        indices[i] = j;
                        break;
                    }
                }
            }
            for (int i = 0; i < sampleIndexMap.length; i++) {
                int fieldIndex = sampleIndexMap[i];
                // A requested sample not found in the header has index -1, so it gets no values
                // and all its subfields print '.'.
                String[] gtValues = (fieldIndex < 0) ? null : fields[fieldIndex].split(":");
                if (builder.length() > 0) {
                    builder.append('\t');
                }
                for (int j = 0; j < indices.length; j++) {
                    if (j > 0) {
                        builder.append(':');
                    }
                    // '.' stands in for a key missing from FORMAT, a missing sample, or a sample
                    // value with fewer subfields than FORMAT lists.
                    if ((indices[j] < 0) || (gtValues == null) || (indices[j] >= gtValues.length)) {
                        builder.append('.');
                    } else {
                        builder.append(gtValues[indices[j]]);
                    }
                }
            }
        }

        System.out.println(builder.toString());
    }

    /**
     * Splits the INFO text on ';' and each entry at its first '='. For example, "DP=10;DB;AF="
     * maps DP to 10, DB to TRUE and AF to '.'. A key repeated later overwrites the earlier value.
     */
    private Map<String,String> parseInfoField(String text) {
        Map<String,String> map = new HashMap<String,String>();

        String[] fields = text.split(";");
        for (String field : fields) {
            int index = field.indexOf('=');
            if (index < 0) {
                map.put(field, "TRUE");
            } else {
                String key = field.substring(0, index);
                String value = field.substring(index + 1);
                if (value.length() == 0) {
                    value = ".";
                }
                map.put(key, value);
            }
        }

        return map;

    }

    /**
     * A tab is written only between fields, so the row never starts with a tab.
     */
    private void addField(StringBuilder builder, Object o) {
        if (builder.length() > 0) {
            builder.append('\t');
        }
        builder.append(o);
    }
}
