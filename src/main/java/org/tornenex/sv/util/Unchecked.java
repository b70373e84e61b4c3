package org.tornenex.sv.util;

/**
 * Unchecked casts in one place, so callers need no @SuppressWarnings.
 */
public final class Unchecked {

    private Unchecked() {
    }

    /** Casts an object to the type the caller expects. */
    @SuppressWarnings("unchecked")
    public static <T> T cast(Object value) {
        return (T) value;
    }
}
