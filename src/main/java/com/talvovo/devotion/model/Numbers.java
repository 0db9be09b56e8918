package com.talvovo.devotion.model;

/**
 * Boxed-number helpers for values read from the cloud, where a missing value comes back as null.
 */
public final class Numbers {

    private Numbers() {
    }

    /**
     * A null value counts as 0.
     */
    public static int toInt(Integer value) {
        return value == null ? 0 : value;
    }
}
