// Stand-in for the absent host framework (org.tornenex.gatk): the engine's read, a copy of the htsjdk record.
package org.tornenex.gatk.utils.sam;

import htsjdk.samtools.SAMRecord;

public class GATKSAMRecord extends SAMRecord {

    /**
     * Copies the fields and tags of a read.
     */
    public GATKSAMRecord(SAMRecord read) {
        super(read.getHeader());
        setValidationStringency(read.getValidationStringency());
        setReadName(read.getReadName());
        setFlags(read.getFlags());
        setReferenceName(read.getReferenceName());
        setAlignmentStart(read.getAlignmentStart());
        setMappingQuality(read.getMappingQuality());
        setCigar(read.getCigar());
        setMateReferenceName(read.getMateReferenceName());
        setMateAlignmentStart(read.getMateAlignmentStart());
        setInferredInsertSize(read.getInferredInsertSize());
        setReadBases(read.getReadBases());
        setBaseQualities(read.getBaseQualities());
        for (SAMTagAndValue attribute : read.getAttributes()) {
            setAttribute(attribute.tag, attribute.value);
        }
    }
}
