package org.tornenex.sv.discovery;

import java.io.File;

import org.tornenex.sv.util.ParameterBundle;

/**
 * Base class of the modules that test read pair clusters during discovery.
 */
public abstract class DiscoveryModule {
    private boolean mDebug = false;
    private boolean mVerbose = false;
    private ParameterBundle mParameters = null;
    private File mRunDirectory = null;
    private String mRunFilePrefix = null;
    private DiscoveryContext mDiscoveryContext = null;

    public boolean getDebug() { return mDebug; }
    public void setDebug(boolean value) { mDebug = value; }

    public boolean getVerbose() { return mVerbose; }
    public void setVerbose(boolean value) { mVerbose = value; }

    public ParameterBundle getParameters() { return mParameters; }
    public void setParameters(ParameterBundle value) { mParameters = value; }

    public void setRunDirectory(File value) { mRunDirectory = value; }
    public void setRunFilePrefix(String value) { mRunFilePrefix = value; }

    public DiscoveryContext getDiscoveryContext() { return mDiscoveryContext; }
    public void setDiscoveryContext(DiscoveryContext value) { mDiscoveryContext = value; }

    /** Called once, after the setters, before any cluster. */
    void init() { }

    /** Called once after the last cluster. */
    void close() { }

    /**
     * @return the run file named by the run file prefix and the suffix, in the run directory
     */
    protected File generateRunFile(String suffix) {
        return new File(mRunDirectory, mRunFilePrefix + suffix);
    }

    protected boolean defaultToFalse(Boolean value) {
        return value != null && value;
    }
}
