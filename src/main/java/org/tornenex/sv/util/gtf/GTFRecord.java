/*
 * Parses and holds one GTF line. parse splits it into exactly nine tab fields, keeps columns 1, 3,
 * 4, 5 and 7, and reads the ninth as attributes. The copy constructor lets GTFGene and
 * GTFTranscript wrap a parsed record; it shares the attribute map rather than copying it. Only the
 * sequence name can change, through the package-private setter the parser uses for translation.
 */
package org.tornenex.sv.util.gtf;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One line of a GTF file: sequence, feature type, 1-based inclusive start and end, strand and the
 * attributes (key "value"; pairs; of a repeated key the first value is kept). Source, score and frame are not kept.
 */
public class GTFRecord {
    private String mSequenceName;
    private String mFeatureType;
    private int mStart;
    private int mEnd;
    private char mStrand;
    /**
     * Shared between a record and any copy made from it.
     */
    private Map<String, String> mAttributes;

    protected GTFRecord(GTFRecord record) {
        this(record.mSequenceName, record.mFeatureType, record.mStart, record.mEnd, record.mStrand, record.mAttributes);
    }

    public GTFRecord(String sequenceName, String featureType, int start, int end, char strand, Map<String, String> attributes) {
        mSequenceName = sequenceName;
        mFeatureType = featureType;
        mStart = start;
        mEnd = end;
        mStrand = strand;
        mAttributes = attributes;
    }

    /** Parses a GTF line; throws IllegalArgumentException if it is malformed. */
    public static GTFRecord parse(String line) {
        String[] fields = line.split("\t");
        // split drops trailing empty strings, so a line whose attribute column is empty has fewer
        // than nine fields and is rejected.
        if (fields.length != 9) {
            throw new IllegalArgumentException("Expected 9 tab-separated fields: " + line);
        }
        // Keeps attributes in file order.
        Map<String, String> attributes = new LinkedHashMap<String, String>();
        // E.g. gene_id "G1"; gene_name "ABC"; gives gene_id=G1 and gene_name=ABC.
        for (String attr : fields[8].split(";")) {
            attr = attr.trim();
            if (attr.isEmpty()) {
                continue;
            }
            int space = attr.indexOf(' ');
            // The key is the text before the first space; an attribute with no space gets an empty
            // value.
            String key = space < 0 ? attr : attr.substring(0, space);
            String value = space < 0 ? "" : attr.substring(space + 1).trim();
            // Strips one pair of surrounding quotes; the length check keeps a lone quote character
            // as it is.
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            // The first value wins, so of two "tag" attributes only the first is stored.
            if (!attributes.containsKey(key)) {
                attributes.put(key, value);
            }
        }
        try {
            // Columns used: 0 sequence, 2 feature type, 3 start, 4 end, and the first character of
            // 6 as strand.
            return new GTFRecord(fields[0], fields[2], Integer.parseInt(fields[3]), Integer.parseInt(fields[4]),
                                 fields[6].charAt(0), attributes);
        } catch (NumberFormatException exc) {
            // Only number errors are wrapped here; the field-count check above throws on its own.
            throw new IllegalArgumentException("Invalid start or end: " + line);
        }
    }

    public String getSequenceName() {
        return mSequenceName;
    }

    void setSequenceName(String value) {
        mSequenceName = value;
    }

    public String getFeatureType() {
        return mFeatureType;
    }

    public int getStart() {
        return mStart;
    }

    public int getEnd() {
        return mEnd;
    }

    public char getStrand() {
        return mStrand;
    }

    public String getAttribute(String key) {
        return mAttributes.get(key);
    }

    public String getGeneId() {
        return getAttribute("gene_id");
    }

    public String getTranscriptId() {
        return getAttribute("transcript_id");
    }
}
