package com.bribetra.commons;

public final class Checks {

    private Checks() {
    }

    /**
     * Throws NullPointerException naming the argument when value is null.
     */
    public static void checkNotNull(String name, Object value) {
        if (value == null) {
            throw new NullPointerException(name + " must not be null");
        }
    }
}
