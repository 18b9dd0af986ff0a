/*
 * Forwards every broadcast it receives, unchanged, to the app's LocalBroadcastManager, so only
 * receivers registered there in this process see it.
 */
package com.melbevio.xpressentry.classes.fingerprint;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class UsbReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
