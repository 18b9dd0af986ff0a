package com.melbevio.xpressentry.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.util.PreferenceUtils;

/**
 * In kiosk mode the reader's screen must stay on: when it goes off, the application's wake lock
 * turns it back on at once.
 */
public class OnScreenOffReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()) && PreferenceUtils.isKioskModeActive(context)) {
            PowerManager.WakeLock wakeLock = XPressEntry.getInstance().getWakeLock();
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock.acquire(1000L);
        }
    }
}
