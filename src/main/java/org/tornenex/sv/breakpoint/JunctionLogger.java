package org.tornenex.sv.breakpoint;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.tornenex.sv.util.fasta.IndexedFastaFile;

/**
 * Logging utility class for displaying human-readable formatted text for JunctionRecord instances.
 */
public class JunctionLogger {

    private Logger mLogger = Logger.getLogger(JunctionLogger.class);
    private Level mDefaultLogLevel = Level.DEBUG;

    private JunctionFormatter mFormatter = null;


    public JunctionLogger(IndexedFastaFile referenceFile) {
        mFormatter = new JunctionFormatter(referenceFile);
    }


    public void setLogger(Logger value) {
        mLogger = value;
    }

    public void setDefaultLogLevel(Level value) {
        mDefaultLogLevel = value;
    }


    /**
     * Logs formatted junction record with default flank width for reference/alternate content.
     *
     * @param record junction record to log
     */
    public void printBreakpoints(JunctionRecord record) {
        printBreakpoints(record, mDefaultLogLevel);
    }

    /**
     * Logs formatted junction record with default flank width for reference/alternate content.
     *
     * @param record junction record to log
     * @param logLevel log level to use for logging the output
     */
    public void printBreakpoints(JunctionRecord record, Level logLevel) {
        if (!mLogger.isEnabledFor(logLevel)) return;
        logText(mFormatter.formatJunctionBases(record), logLevel);
    }


    /**
     * Logs formatted junction record alignment.
     *
     * @param record junction record to log
     */
    public void printAlignment(JunctionRecord record) {
        printAlignment(record, mDefaultLogLevel);
    }

    /**
     * Logs formatted junction record alignment.
     *
     * @param record junction record to log
     * @param logLevel log level to use for logging the output
     */
    public void printAlignment(JunctionRecord record, Level logLevel) {
        if (!mLogger.isEnabledFor(logLevel)) return;
        logText(mFormatter.formatAlignment(record), logLevel);
    }


    private void logText(String[] output, Level logLevel) {
        for (String line : output) {
            mLogger.log(logLevel, line);
        }
    }

}
