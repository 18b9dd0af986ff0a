/*
 * Handles the app's USB permission broadcast: when permission was granted and the intent carries a
 * device, it sends a local FINGERPRINT_START_SCAN broadcast so in-app listeners can begin
 * scanning. A denied permission, a missing device or any other action does nothing.
 */
package com.melbevio.xpressentry.classes.fingerprint;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class UsbPermissionsReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        if ("com.melbevio.xpressentry.USB_PERMISSION".equals(action))
        {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // A missing permission extra is treated as denied.
            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
            {
                if (device != null)
                {
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.melbevio.xpressentry.FINGERPRINT_START_SCAN"));
                }
            }
        }
    }
}
