/*
 * Runs a wrapped Initializer until it first returns true, then answers true without calling it
 * again; a false return or a throw leaves it retryable.
 */
package com.melbevio.xpressentry.biometrics.fingerprint;

import com.melbevio.xpressentry.util.functional.Initializer;

public class OneTimeInitializer implements Initializer {
    private boolean initialized = false;
    private final Initializer initializer;

    OneTimeInitializer(Initializer initializer) {
        this.initializer = initializer;
    }

    @Override
    public final boolean initialize() throws Throwable {
        if (initialized) return true;

        initialized = initializer.initialize();
        return initialized;
    }
}
