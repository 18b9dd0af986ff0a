package com.melbevio.xpressentry.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import com.melbevio.xpressentry.classes.XPressEntry;

/**
 * Runs while the lock screen is on (pref "lock_screen_visibility"): whenever the screen goes off
 * the reader is locked again, so the next screen that resumes sends the user to the lock screen.
 */
public class LockscreenService extends BaseXPressEntryService {
    private static final String TAG = LockscreenService.class.getSimpleName();
    private final BroadcastReceiver mScreenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "Screen off: locking");
            XPressEntry.g_lockscreenLocked = true;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(mScreenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mScreenOffReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
