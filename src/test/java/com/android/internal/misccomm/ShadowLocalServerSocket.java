package com.android.internal.misccomm;

import android.net.LocalServerSocket;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Robolectric cannot bind local sockets. The names bound in this process stand in for the abstract
 * namespace, so misccommFactory's guard still refuses a second instance.
 */
@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {
    private static final Set<String> sBound = new HashSet<>();
    private String mName;

    @Resetter
    public static synchronized void reset() {
        sBound.clear();
    }

    @Implementation
    protected void __constructor__(String name) throws IOException {
        synchronized (ShadowLocalServerSocket.class) {
            if (!sBound.add(name)) {
                throw new IOException("Address already in use: " + name);
            }
        }
        mName = name;
    }

    @Implementation
    protected void close() {
        synchronized (ShadowLocalServerSocket.class) {
            sBound.remove(mName);
        }
    }
}
