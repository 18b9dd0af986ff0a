/*
 * Gives each subclass a thread-safe initialization flag: initialize runs the subclass hook
 * _initialize and stores its result, which isInitialized reports.
 */
package com.melbevio.xpressentry.biometrics.fingerprint.impl.base;

import com.melbevio.xpressentry.biometrics.fingerprint.HiddenInitializer;
import com.melbevio.xpressentry.util.Utils;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class Base implements HiddenInitializer {

    private static void log(Object message) {
        Utils.logD(Base.class, message);
    }

    protected final AtomicBoolean initialized;

    protected Base() {
        initialized = new AtomicBoolean(false);
    }

    /**
     * Synchronized, so concurrent callers don't both run the hook. A false result or an exception
     * leaves the flag false, so the next call tries again.
     */
    protected final synchronized void initialize() throws Throwable {
        if (initialized.get()) {
            return;
        }
        initialized.set(_initialize());
    }

    @Override
    public final boolean isInitialized() {
        return initialized.get();
    }

    protected abstract boolean _initialize() throws Throwable;
}
