package org.tornenex.sv.doc;

/**
 * A boolean argument value for documentation classes, parsed from "true" or "false".
 */
public class ArgDocBoolean {

    private boolean mValue;

    public ArgDocBoolean(String value) {
        mValue = Boolean.parseBoolean(value);
    }

    public ArgDocBoolean(boolean value) {
        mValue = value;
    }

    @Override
    public String toString() {
        return Boolean.toString(mValue);
    }
}
