package org.tornenex.sv.util;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named configuration parameters; a getter returns null for a parameter that is not set.
 */
public class ParameterBundle {

    private final Map<String, String> mParameters = new LinkedHashMap<String, String>();

    public ParameterBundle() {
    }

    /** A copy of the parameters of another bundle (none if it is null). */
    public ParameterBundle(ParameterBundle parameters) {
        if (parameters != null) {
            setParameters(parameters);
        }
    }

    /** Sets a parameter to the text of a value (a number or boolean). */
    public void setParameter(String name, Object value) {
        setParameter(name, String.valueOf(value));
    }

    public void setParameter(String name, String value) {
        mParameters.put(name, value);
    }

    /**
     * Adds (and overrides with) the parameters of another bundle.
     */
    public void setParameters(ParameterBundle parameters) {
        mParameters.putAll(parameters.mParameters);
    }

    public String getStringParameter(String name) {
        return mParameters.get(name);
    }

    public Integer getIntegerParameter(String name) {
        String value = getStringParameter(name);
        return (value == null) ? null : Integer.valueOf(value);
    }

    public Double getDoubleParameter(String name) {
        String value = getStringParameter(name);
        return (value == null) ? null : Double.valueOf(value);
    }

    public Boolean getBooleanParameter(String name) {
        String value = getStringParameter(name);
        return (value == null) ? null : Boolean.valueOf(value);
    }

    public File getFileParameter(String name) {
        String value = getStringParameter(name);
        return (value == null) ? null : new File(value);
    }
}
