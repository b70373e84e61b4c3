/*
 * Adapts a GTF transcript model into a genome annotation track element that interval lookups can
 * find, while still exposing the transcript and its ID.
 */
package org.tornenex.sv.annotation;

import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.gtf.GTFTranscript;

/**
 * Annotation for one transcript of a gene model; its interval is the transcript's.
 */
public class GeneTranscriptAnnotation implements GenomeAnnotation {
    private GTFTranscript mTranscriptModel;

    public GeneTranscriptAnnotation(GTFTranscript transcript) {
        mTranscriptModel = transcript;
    }

    @Override
    public GenomeInterval getInterval() {
        // Builds a fresh interval from the transcript's coordinates on every call rather than
        // caching one.
        return new GenomeInterval(mTranscriptModel.getSequenceName(), mTranscriptModel.getStart(), mTranscriptModel.getEnd());
    }

    public GTFTranscript getTranscriptModel() {
        return mTranscriptModel;
    }

    public String getTranscriptId() {
        return mTranscriptModel.getTranscriptId();
    }
}
