package org.tornenex.sv.apps;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tornenex.gatk.utils.commandline.Argument;
import org.tornenex.gatk.utils.commandline.Input;
import org.tornenex.gatk.utils.commandline.Output;
import org.tornenex.sv.commandline.ArgumentException;
import org.tornenex.sv.commandline.CommandLineParser;
import org.tornenex.sv.commandline.CommandLineProgram;
import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.GenomeIntervalComparator;
import org.tornenex.sv.util.fasta.IndexedFastaFile;

/**
 * Sorts the lines within each gene.
 * Lines are sorted with respect to sequences based on the order of the reference file provided.
 */
public class SortGTFFile extends CommandLineProgram {

    @Input(fullName="inputFile", shortName="I", doc="GTF input file", required=true)
    private File mInputFile = null;

    @Output(fullName="outputFile", shortName="O", doc="Output file (default stdout)", required=false)
    private PrintStream mOutputStream = System.out;

    @Argument(fullName="referenceSequence", shortName="R", doc="Reference sequence indexed fasta file", required=true)
    private File mReferenceFileArg = null;
    private IndexedFastaFile mReferenceFile = null;

    @Argument(fullName="sequenceTranslationMapFile", shortName="sequenceTranslationMapFile", doc="Mapping file from sequence name aliases used in annotation files to reference sequence names (e.g. \"chr1\" to \"1\")", required=false)
    private File mSequenceTranslationMapFile = null;
    private Map<String,String> mSequenceTranslationMap = null;
    private GenomeIntervalComparator mIntervalComparator = null;

    public static void main(String[] args) throws Exception {
        CommandLineProgram.run(new SortGTFFile(), args);
    }

    @Override
    protected int run() {
        // Reference, translation map and comparator must be set before parsing: each GTFLine
        // computes its translated interval in its constructor, and every sort uses
        // mIntervalComparator.
        mReferenceFile = IndexedFastaFile.open(mReferenceFileArg);
        mSequenceTranslationMap = CommandLineParser.parseStringMap(mSequenceTranslationMapFile);
        mIntervalComparator = new GenomeIntervalComparator(mReferenceFile);

        sortGTFFile(mInputFile);
        mOutputStream.flush();

        return 0;  // success
    }

    /**
     * Sorts input GTF file.
     */
    private void sortGTFFile(File inputFile) {
        // read the GTF input file
        // put all lines for the same gene id into a common group
        Map<String, List<GTFLine>> lineGroupMap = new HashMap<String, List<GTFLine>>();

        int lineNumber = 0;
        String line;
        try {
            LineNumberReader reader = new LineNumberReader(new FileReader(inputFile));
            try {
                while ((line = reader.readLine()) != null) {
                    lineNumber++;
                    // Blank or whitespace-only lines are dropped and never echoed.
                    if (line.trim().isEmpty()) {
                        continue;
                    }
                    // Header lines are printed as they are read, so they precede every sorted
                    // gene. A header after only blank lines is accepted; once any feature line has
                    // been grouped, a header is a syntax error.
                    if (isHeaderLine(line)) {
                        if (!lineGroupMap.isEmpty()) {
                            // header lines should only appear at the beginning of the file
                            reportSyntaxError("Found unexpected header line at line " + lineNumber + ": " + line);
                        }
                        // echo the header line to the output file
                        mOutputStream.println(line);
                        continue;
                    }

                    // Lines are grouped by gene id wherever they occur in the file, so lines of
                    // one gene need not be adjacent.
                    GTFLine gtfLine = new GTFLine(lineNumber, line);
                    String geneId = gtfLine.getGeneId();

                    List<GTFLine> lineList = lineGroupMap.get(geneId);
                    if (lineList == null) {
                        lineList = new ArrayList<GTFLine>();
                        lineGroupMap.put(geneId, lineList);
                    }
                    lineList.add(gtfLine);
                }
            } finally {
                reader.close();
            }
        } catch (IOException exc) {
            throw new ArgumentException("Error reading input file " + inputFile + ": " + exc.getMessage(), exc);
        }

        // sort the gene line groups
        List<GTFLineGroup> lineGroupList = new ArrayList<GTFLineGroup>(lineGroupMap.size());
        for (Map.Entry<String, List<GTFLine>> entry : lineGroupMap.entrySet()) {
            lineGroupList.add(new GTFLineGroup(entry.getKey(), entry.getValue()));
        }
        // Groups are ordered by their gene line alone: reference order of the sequence, then
        // position, then input line number.
        Collections.sort(lineGroupList);

        // output the line groups in sorted order:
        // sort the gene lines within each group and output them in the order within the group
        for (GTFLineGroup lineGroup : lineGroupList) {
            List<GTFLine> lineList = lineGroup.getLines();
            GTFLine geneLine = lineGroup.getGeneLine();
            // The gene line is printed first; the loop below skips it by reference identity so it
            // is not written twice.
            mOutputStream.println(geneLine.getText());
            // Sorts in place by level, then interval, then input line number.
            Collections.sort(lineList);
            for (GTFLine gtfLine : lineList) {
                if (gtfLine != geneLine) {
                    mOutputStream.println(gtfLine.getText());
                }
            }
        }
    }

    /**
     * Returns true if the provided line is a header line in the GTF file.
     * Note that header lines should only occur at the beginning of the file before any gene specific lines.
     */
    private boolean isHeaderLine(String line) {
        return (line != null) && (line.length() > 0) && (line.charAt(0) == '#');
    }

    /**
     * Parses text of GTF line to extract the gene ID.
     * The attribute field (0-based column 8) must start with "gene_id".
     */
    private String extractGeneId(String text) {
        String[] fields = text.split("\t");
        String attrs = fields[8];
        // The first ';' ends the gene_id value, so only the first attribute is read; a gene_id
        // placed later in the field is not found.
        int index = attrs.indexOf(';');

        // make sure that attribute field starts with "gene_id "
        if ((attrs.startsWith("gene_id ")) && (index >= 0)) {
            // The value starts after the 8-character prefix "gene_id ". E.g. gene_id "ABC1";
            // transcript_id ... gives "ABC1" with quotes, and ABC1 after the check below.
            String geneId = attrs.substring(8, index);
            // Only a value that both starts and ends with a double quote is unquoted; a lone quote
            // character is kept.
            if ((geneId.length() >= 2) && (geneId.charAt(0) == '"') && (geneId.charAt(geneId.length() - 1) == '"')) {
                geneId = geneId.substring(1, geneId.length() - 1);
            }
            return geneId;
        } else {
            reportSyntaxError("Invalid GTF line: " + text);
            return null;
        }
    }


    /**
     * Extracts the genomic interval of the annotation feature from the text of the GTF line.
     */
    private GenomeInterval extractInterval(String text) {
        String[] fields = text.split("\t");
        String seqName = fields[0];
        // Coordinates are parsed as plain ints; non-numeric text throws NumberFormatException
        // rather than a syntax error.
        int start = Integer.parseInt(fields[3]);
        int end = Integer.parseInt(fields[4]);

        // Names missing from the map pass through unchanged, so aliased and reference names may be
        // mixed.
        if (mSequenceTranslationMap != null) {
            String translation = mSequenceTranslationMap.get(seqName);
            if (translation != null) {
                seqName = translation;
            }
        }

        return new GenomeInterval(seqName, start, end);
    }

    /**
     * Returns only -1, 0 or 1 and never subtracts, so far-apart values cannot overflow.
     */
    private int compareInts(int first, int second) {
        if (first == second) {
            return 0;
        } else if (first < second) {
            return -1;
        } else {
            return 1;
        }
    }

    /**
     * Always throws; the return statements after its calls are never reached.
     */
    private void reportSyntaxError(String message) {
        throw new ArgumentException("Error parsing GTF file: " + message);
    }

    /**
     * Information extracted from a single annotation line in GTF format.
     */
    private class GTFLine implements Comparable<GTFLine> {
        private int mLineNumber;
        private String mGeneId;
        private GenomeInterval mInterval;
        private String mText;
        private int mLevel;

        GTFLine(int lineNumber, String text) {
            mLineNumber = lineNumber;
            mText = text;
            mGeneId = extractGeneId(text);
            mInterval = extractInterval(text);
            mLevel = computeLevel();
        }

        public int getLineNumber() {
            return mLineNumber;
        }

        public String getGeneId() {
            return mGeneId;
        }

        public GenomeInterval getInterval() {
            return mInterval;
        }

        public String getText() {
            return mText;
        }

        @Override
        public int compareTo(GTFLine line) {
            int cmp = 0;

            // Level is compared only within one gene: gene (1) before transcript (2) before
            // anything else (3). Lines of different genes go straight to interval order.
            if (mGeneId.equals(line.mGeneId)) {
                cmp = compareInts(mLevel, line.mLevel);
             }

            if (cmp == 0) {
                cmp = mIntervalComparator.compare(mInterval, line.mInterval);
            }

            // The input line number is the final tie-break, so equal intervals keep file order.
            if (cmp == 0) {
                cmp = compareInts(mLineNumber, line.mLineNumber);
            }
            return cmp;
        }

        /**
         * Extracts a general field from the GTF line in tab separated format.
         * The 0-based column index must be provided.
         * If the specified column does not exist, then return null.
         */
        public String extractField(int index) {
            String[] fields = mText.split("\t");
            if (index < fields.length) {
                return fields[index];
            } else {
                return null;
            }
        }

        private int computeLevel() {
            int level;

            // A line with fewer than three columns gets level 3, like any other feature type; the
            // match is case-sensitive.
            String featureType = extractField(2);
            if (featureType != null) {
                if (featureType.equals("gene")) {
                    level = 1;
                } else if (featureType.equals("transcript")) {
                    level = 2;
                } else {
                    level = 3;
                }
            } else {
                level = 3;
            }

            return level;
        }
    }

    /**
     * Groups GTF lines that belong to the same gene.
     */
    private class GTFLineGroup implements Comparable<GTFLineGroup> {
        private String mGeneId;
        private GTFLine mGeneLine;
        private List<GTFLine> mLines;

        GTFLineGroup(String geneId, List<GTFLine> lines) {
            mGeneId = geneId;
            mLines = lines;
            // Throws for a gene without exactly one gene line, spanning sequences, or extending
            // past its gene line. This happens before any gene is printed, though header lines are
            // already written.
            mGeneLine = extractGeneLine(lines);    // checks consistency of lines
        }

        public GTFLine getGeneLine() {
            return mGeneLine;
        }

        public List<GTFLine> getLines() {
            return mLines;
        }

        @Override
        public int compareTo(GTFLineGroup group) {
            return mGeneLine.compareTo(group.mGeneLine);
        }

        private GTFLine extractGeneLine(List<GTFLine> lineList) {
            GTFLine geneLine = null;

            String seqName = null;
            int minStart = 0;
            int maxEnd = 0;

            for (GTFLine line : lineList) {
                // A second "gene" line for the same id is an error; the first one found is kept
                // for the message.
                if (line.extractField(2).equals("gene")) {
                    if (geneLine != null) {
                        reportSyntaxError("Duplicate gene lines for gene_id " + mGeneId + " found at lines " + geneLine.getLineNumber() + " and " + line.getLineNumber());
                    } else {
                        geneLine = line;
                    }
                }

                // verify that all lines of the gene lie on the same sequence and track their overall extent
                GenomeInterval interval = extractInterval(line.getText());
                // Sequence names are compared after translation, so aliases of one sequence count
                // as the same. The first line seeds the extent.
                if (seqName == null) {
                    seqName = interval.getSequenceName();
                    minStart = interval.getStart();
                    maxEnd = interval.getEnd();
                } else if (!seqName.equals(interval.getSequenceName())) {
                    reportSyntaxError("Gene spans chromosomes: " + line.getGeneId());
                } else {
                    minStart = StrictMath.min(minStart, interval.getStart());
                    maxEnd = StrictMath.max(maxEnd, interval.getEnd());
                }
            }

            if (geneLine == null) {
                reportSyntaxError("No gene line found for gene_id " + mGeneId);
            } else {
                // The gene line must start at or before the smallest start and end at or after the
                // largest end of all lines, its own included. E.g. gene 100-500 with an exon at
                // 90-200 fails.
                if ((geneLine.getInterval().getStart() > minStart) || (geneLine.getInterval().getEnd() < maxEnd)) {
                    reportSyntaxError("Gene model not fully contained with gene interval for gene_id " + mGeneId);
                }
            }

            return geneLine;
        }
    }

}
