/*
 * Enumerates gender values and maps text codes to them; parse accepts 1 and 2, letters or words in
 * any case, and exact NA or NONE.
 */
package org.tornenex.sv.metadata.gender;

/**
 * Enumerated gender types.
 */
public enum Gender {
    NONE,
    MALE,
    FEMALE;

    /** Returns the gender associated with the given string. */
    public static Gender parse(String text) {
        // Null input and unrecognized text both return null; "none" in lowercase also returns
        // null.
        if (text == null)
            return null;
        else if (text.equals("NA") || text.equals("NONE"))
            return Gender.NONE;
        else if (text.equals("1") ||
                 text.equalsIgnoreCase("M") ||
                 text.equalsIgnoreCase("MALE"))
            return Gender.MALE;
        else if (text.equals("2") ||
                 text.equalsIgnoreCase("F") ||
                 text.equalsIgnoreCase("FEMALE"))
            return Gender.FEMALE;
        else
            return null;
    }
}
