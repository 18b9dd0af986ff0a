/*
 * Shows a short toast for each broadcast whose action is the ZKTECO toast-message action and whose
 * "message" extra is non-empty. Before showing a new toast, it cancels the previous one this
 * receiver instance created, so new messages replace old ones instead of queuing behind them.
 */
package com.melbevio.xpressentry.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

public class ToastReceiver extends BroadcastReceiver {
    Toast zkToast;

    public ToastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("com.melbevio.xpressentry.action.ZKTECO_TOAST_MESSAGE")) {
            String message = intent.getStringExtra("message");
            // TextUtils.isEmpty treats both a missing extra (null) and an empty string as nothing
            // to show.
            if (!TextUtils.isEmpty(message)) {
                if (zkToast != null) {
                    zkToast.cancel();
                }
                zkToast = Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT);
                zkToast.show();
            }
        }
    }
}
