package org.tornenex.sv.annotation;

import htsjdk.samtools.util.IOUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;

import org.tornenex.sv.commandline.ArgumentException;
import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.fasta.IndexedFastaFile;

/**
 * Annotation track of the repeats of one class (and optionally family and name) read from a UCSC RepeatMasker
 * table (rmsk.txt, optionally gzipped, sorted in reference order). Columns: [bin,] swScore, milliDiv, milliDel,
 * milliIns, genoName, genoStart (0-based), genoEnd, genoLeft, strand, repName, repClass, repFamily, ...
 * Lines starting with '#' are skipped.
 */
public class UCSCRepeatTrack extends OrderedAnnotationTrack<UCSCRepeat> {
    private static final int FIELD_COUNT = 16;     // without the leading bin column

    private File mTrackFile;
    private String mRepeatClass;
    private String mRepeatFamily;
    private String mRepeatName;
    private BufferedReader mReader = null;
    private boolean mFinished = false;

    /**
     * @param repeatClass repClass to keep; repeatFamily and repeatName, if not null, further restrict the repeats kept
     */
    public UCSCRepeatTrack(IndexedFastaFile referenceFile, File trackFile, String repeatClass, String repeatFamily, String repeatName) {
        super(referenceFile);
        mTrackFile = trackFile;
        mRepeatClass = repeatClass;
        mRepeatFamily = repeatFamily;
        mRepeatName = repeatName;
    }

    @Override
    public String getTrackName() {
        return mTrackFile.getPath();
    }

    @Override
    public void close() {
        closeReader();
        super.close();
    }

    @Override
    protected UCSCRepeat getNextAnnotation() {
        if (mFinished) {
            return null;
        }
        if (mReader == null) {
            mReader = IOUtil.openFileForBufferedReading(mTrackFile);
        }
        try {
            String line;
            while ((line = mReader.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] fields = line.split("\t");
                int offset = fields.length - FIELD_COUNT;
                if (offset < 0 || offset > 1) {
                    throw new ArgumentException("Invalid line in repeat track " + mTrackFile + ": " + line);
                }
                if (matches(mRepeatClass, fields[offset + 10]) && matches(mRepeatFamily, fields[offset + 11])
                        && matches(mRepeatName, fields[offset + 9])) {
                    return new UCSCRepeat(new GenomeInterval(fields[offset + 4],
                            Integer.parseInt(fields[offset + 5]) + 1, Integer.parseInt(fields[offset + 6])));
                }
            }
        } catch (IOException exc) {
            throw new RuntimeException("Error reading " + mTrackFile + ": " + exc.getMessage(), exc);
        }
        closeReader();
        return null;
    }

    private static boolean matches(String wanted, String value) {
        return wanted == null || wanted.equals(value);
    }

    private void closeReader() {
        if (mReader != null) {
            try {
                mReader.close();
            } catch (IOException exc) {
                throw new RuntimeException("Error closing " + mTrackFile + ": " + exc.getMessage(), exc);
            }
            mReader = null;
        }
        mFinished = true;
    }
}
