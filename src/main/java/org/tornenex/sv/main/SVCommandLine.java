package org.tornenex.sv.main;

import java.lang.reflect.Modifier;
import java.util.List;

import org.apache.log4j.Logger;
import org.tornenex.gatk.engine.GenomeAnalysisEngine;
import org.tornenex.gatk.engine.arguments.GATKArgumentCollection;
import org.tornenex.gatk.engine.walkers.ReadWalker;
import org.tornenex.gatk.utils.commandline.Argument;
import org.tornenex.gatk.utils.commandline.ArgumentCollection;
import org.tornenex.sv.commandline.ArgumentException;
import org.tornenex.sv.commandline.CommandLineParser;
import org.tornenex.sv.commandline.CommandLineProgram;
import org.tornenex.sv.dataset.SAMLocation;

/**
 * The start of the toolkit's read walkers:
 * {@code SVCommandLine -T WalkerName [-R ref.fasta] -I a.bam [-I b.bam] [-L interval] <walker arguments>}.
 * The walker is named by its simple class name (the "Walker" suffix may be left out).
 */
public class SVCommandLine extends CommandLineProgram {

    private static Logger mLog = Logger.getLogger(SVCommandLine.class);
    private static final String[] WALKER_PACKAGES = {
        "org.tornenex.sv.breakpoint", "org.tornenex.sv.metadata", "org.tornenex.sv.metadata.depth",
        "org.tornenex.sv.metadata.gc", "org.tornenex.sv.metadata.isize", "org.tornenex.sv.metadata.spans"
    };

    private static SVCommandLine sInstance = null;

    @Argument(fullName = "analysis_type", shortName = "T", required = true, doc = "Name of the walker to run")
    private String mWalkerName = null;

    @ArgumentCollection
    private GATKArgumentCollection mArguments = new GATKArgumentCollection();

    @Argument(fullName = "inputFileIndexCache", shortName = "inputFileIndexCache", required = false,
              doc = "Location where the index files for any remote input BAM files are cached")
    private String mInputFileIndexCache = null;

    private ReadWalker<?, ?> mWalker = null;
    private List<SAMLocation> mInputFiles = null;

    public static void main(String[] args) throws Exception {
        run(new SVCommandLine(), args);
    }

    /**
     * @return the running instance, or null before start-up
     */
    public static SVCommandLine getInstance() {
        return sInstance;
    }

    /**
     * @return the -I input files
     */
    public List<SAMLocation> getInputFiles() {
        return mInputFiles;
    }

    public void warn(String text) {
        mLog.warn(text);
    }

    /**
     * Creates the walker named by -T before the arguments of both are parsed.
     */
    @Override
    protected void parseArguments(String[] args) {
        for (int i = 0; i < args.length - 1; i++) {
            if (args[i].equals("-T") || args[i].equals("--analysis_type")) {
                mWalker = createWalker(args[i+1]);
            }
        }
        super.parseArguments(args);
    }

    @Override
    protected List<Object> getArgumentSources() {
        List<Object> sources = super.getArgumentSources();
        if (mWalker != null) {
            sources.add(mWalker);
        }
        return sources;
    }

    @Override
    protected int run() {
        sInstance = this;
        mInputFiles = CommandLineParser.parseSAMLocations(mArguments.samFiles, mInputFileIndexCache, mArguments.referenceFile);
        new GenomeAnalysisEngine(mArguments).execute(mWalker);
        return 0;
    }

    /**
     * Creates the read walker named name or nameWalker in one of the toolkit's walker packages.
     */
    private static ReadWalker<?, ?> createWalker(String name) {
        for (String packageName : WALKER_PACKAGES) {
            for (String className : new String[] { name, name + "Walker" }) {
                try {
                    Class<?> type = Class.forName(packageName + "." + className);
                    if (ReadWalker.class.isAssignableFrom(type) && !Modifier.isAbstract(type.getModifiers())) {
                        return (ReadWalker<?, ?>) type.getDeclaredConstructor().newInstance();
                    }
                } catch (ClassNotFoundException exc) {
                    // not in this package
                } catch (ReflectiveOperationException exc) {
                    throw new RuntimeException("Cannot create walker " + className + ": " + exc.getMessage(), exc);
                }
            }
        }
        throw new ArgumentException("Unknown walker (-T): " + name);
    }
}
