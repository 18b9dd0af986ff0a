/*
 * Stand-in for the Morpho SDK's com.morpho.android.usb.USBManager: the SDK's hold on the app context, through
 * which MorphoDevice finds the attached reader.
 */
package com.morpho.android.usb;

import android.content.Context;

public class USBManager {

    private static final USBManager INSTANCE = new USBManager();

    private Context context;

    public static USBManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context, String devicePath, boolean enableLog) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }
}
