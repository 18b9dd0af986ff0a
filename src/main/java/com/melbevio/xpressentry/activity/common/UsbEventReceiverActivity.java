/*
 * Hands USB attach events on to the rest of the app. On resume it checks the launching intent for
 * ACTION_USB_DEVICE_ATTACHED and copies the attached UsbDevice into a local broadcast. That
 * broadcast's action is the IntentAction.XPRESSENTRY_USB_ATTACHED value as a string. Receivers
 * registered with LocalBroadcastManager find the device under the same EXTRA_DEVICE key.
 */
package com.melbevio.xpressentry.activity.common;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melbevio.xpressentry.broadcast.IntentAction;
import com.melbevio.xpressentry.util.Utils;

public class UsbEventReceiverActivity extends Activity {

    // This activity only rebroadcasts USB attach events it receives as a
    // local broadcast, then finishes.

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        Utils.logD(UsbEventReceiverActivity.class, "onPause in UsbEventReceiverActivity");
        super.onPause();
    }

    @Override
    protected void onResume() {
        Utils.logD(UsbEventReceiverActivity.class, "onResume in UsbEventReceiverActivity");
        super.onResume();

        // This is the intent that started the activity; any other action skips the broadcast but
        // still reaches finish below.
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                Utils.logD(UsbEventReceiverActivity.class, "digi ACTION_USB_DEVICE_ATTACHED");

                UsbDevice deviceArrived = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                // String.valueOf turns the enum-like value into the action string, so receivers
                // must register for exactly that string.
                Intent broadcast = new Intent(String.valueOf(IntentAction.XPRESSENTRY_USB_ATTACHED));
                broadcast.putExtra(UsbManager.EXTRA_DEVICE, deviceArrived);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(
                        broadcast);
            }
        }

        // finish runs on every resume whether or not a device was sent, so the activity closes as
        // soon as it is shown.
        finish();
    }
}
