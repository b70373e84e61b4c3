package org.tornenex.sv.genotyping;

import htsjdk.variant.variantcontext.Genotype;
import htsjdk.variant.variantcontext.VariantContext;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.tornenex.sv.breakpoint.JunctionRecord;
import org.tornenex.sv.breakpoint.VariantJunctionGenerator;
import org.tornenex.sv.util.CNP;
import org.tornenex.sv.util.ParameterBundle;

/**
 * State and helpers shared by the genotyping modules: parameters, context, samples, run files and logging.
 */
public abstract class GenotypingModuleBase {

    private static final String JUNCTIONS_ATTR_KEY = "#Junctions";
    private static final int JUNCTION_FLANK_LENGTH = 100;

    private Logger mLogger = Logger.getLogger(GenotypingModuleBase.class);
    private boolean mDebug = false;
    private boolean mVerbose = false;
    private ParameterBundle mParameters = new ParameterBundle();
    private GenotypingContext mGenotypingContext = null;
    private File mRunDirectory = null;
    private String mRunFilePrefix = null;
    private List<String> mSampleList = null;

    public void setLogger(Logger value) {
        mLogger = value;
    }

    public void setDebug(boolean value) {
        mDebug = value;
    }

    public boolean getDebug() {
        return mDebug;
    }

    public void setVerbose(boolean value) {
        mVerbose = value;
    }

    public void setParameters(ParameterBundle value) {
        mParameters = value;
    }

    public ParameterBundle getParameters() {
        return mParameters;
    }

    public void setGenotypingContext(GenotypingContext value) {
        mGenotypingContext = value;
    }

    public GenotypingContext getGenotypingContext() {
        return mGenotypingContext;
    }

    public void setRunDirectory(File value) {
        mRunDirectory = value;
    }

    public File getRunDirectory() {
        return mRunDirectory;
    }

    /** Sets the prefix of the run files' names (runDirectory/prefix + suffix). */
    public void setRunFilePrefix(String value) {
        mRunFilePrefix = value;
    }

    /** Sets the samples to genotype. */
    public void setSampleList(List<String> value) {
        mSampleList = value;
    }

    /**
     * @return the samples to genotype: those set, else those of the data set
     */
    public List<String> getSampleList() {
        if (mSampleList == null && mGenotypingContext != null && mGenotypingContext.getDataSet() != null) {
            return mGenotypingContext.getDataSet().getSampleList();
        }
        return mSampleList;
    }

    /**
     * @return the run file runDirectory/runFilePrefix + suffix
     */
    protected File generateRunFile(String suffix) {
        return new File(mRunDirectory, (mRunFilePrefix == null ? "" : mRunFilePrefix) + suffix);
    }

    /**
     * @return the samples whose genotype at the site is filtered in the input VCF (FT other than PASS),
     * each with its filters; null if none
     */
    protected Map<String,List<String>> computeGenotypeFilters(CNP cnp) {
        VariantContext vc = (VariantContext) cnp.getAttribute("VC");
        if (vc == null || !vc.hasGenotypes()) {
            return null;
        }
        Map<String,List<String>> filterMap = new LinkedHashMap<String,List<String>>();
        for (Genotype gt : vc.getGenotypes()) {
            String filters = gt.getFilters();
            if (filters != null && !filters.equals("PASS") && !filters.equals(".")) {
                filterMap.put(gt.getSampleName(), Arrays.asList(filters.split(";")));
            }
        }
        return filterMap.isEmpty() ? null : filterMap;
    }

    /**
     * @return the breakpoint junctions of the site's sequence-resolved alternate alleles
     * (with 100-base reference flanks), or null if it has none (e.g. symbolic alleles)
     */
    @SuppressWarnings("unchecked")
    protected List<JunctionRecord> getBreakpointJunctions(CNP cnp) {
        if (cnp.getAttribute(JUNCTIONS_ATTR_KEY) != null) {
            List<JunctionRecord> junctions = (List<JunctionRecord>) cnp.getAttribute(JUNCTIONS_ATTR_KEY);
            return junctions.isEmpty() ? null : junctions;
        }
        VariantContext vc = (VariantContext) cnp.getAttribute("VC");
        List<JunctionRecord> junctions = null;
        if (vc != null) {
            VariantJunctionGenerator generator = new VariantJunctionGenerator(getGenotypingContext().getReferenceSequenceFile());
            generator.setFlankLength(JUNCTION_FLANK_LENGTH);
            junctions = generator.computeJunctions(vc);
        }
        cnp.setAttribute(JUNCTIONS_ATTR_KEY, junctions == null ? Arrays.asList() : junctions);
        return (junctions == null || junctions.isEmpty()) ? null : junctions;
    }

    protected void verbose(String text) {
        if (mVerbose || mDebug) {
            mLogger.info(text);
        }
    }

    protected void debug(String text) {
        if (mDebug) {
            mLogger.info("#DBG: " + text);
        }
    }

    protected void warn(String text) {
        mLogger.warn(text);
    }

    protected static boolean defaultToTrue(Boolean value) {
        return value == null || value;
    }

    protected static boolean defaultToFalse(Boolean value) {
        return value != null && value;
    }
}
