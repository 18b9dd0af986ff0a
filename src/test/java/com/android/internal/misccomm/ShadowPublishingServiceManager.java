package com.android.internal.misccomm;

import android.os.IBinder;
import android.os.ServiceManager;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * Robolectric's ServiceManager drops what addService publishes. This one keeps it, so a binder
 * service published by the code (misccomm's "imisccomm") is found by getService.
 */
@Implements(ServiceManager.class)
public class ShadowPublishingServiceManager extends ShadowServiceManager {
    private static final Map<String, IBinder> sPublished = new HashMap<>();

    @Resetter
    public static synchronized void reset() {
        sPublished.clear();
        ShadowServiceManager.reset();
    }

    @Implementation
    protected static synchronized void addService(String name, IBinder service) {
        sPublished.put(name, service);
    }

    @Implementation
    protected static synchronized IBinder getService(String name) {
        IBinder service = sPublished.get(name);
        return service != null ? service : ShadowServiceManager.getService(name);
    }
}
