/*
 * Owns one native collection handle from construction until close.
 */
package com.bribetra.idkit;

import com.sun.jna.Pointer;

import java.io.Closeable;

/**
 * Native collection of user IDs that IDKit.getAllUserIDs / getUserIDsByQuery fill.
 */
public class UserCollection implements Closeable {

    Pointer handle;

    public UserCollection() {
        handle = IDKit.getLib().IEngine_InitCollection();
    }

    /**
     * Call before passing handle to native code; a closed collection throws.
     */
    void checkOpened() {
        if (handle == null) {
            throw new IllegalStateException("UserCollection was already closed");
        }
    }

    @Override
    public synchronized void close() {
        if (handle != null) {
            IDKit.getLib().IEngine_FreeCollection(handle);
            handle = null;
        }
    }
}
