/*
 * Forwards every intent this receiver gets, without inspecting it, to the static
 * XPressEntry.broadcast.
 */
package com.melbevio.xpressentry.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melbevio.xpressentry.classes.XPressEntry;

public class ApplicationBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		XPressEntry.broadcast(intent);
	}
}
