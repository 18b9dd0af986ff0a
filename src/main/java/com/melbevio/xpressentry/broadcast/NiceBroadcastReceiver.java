/*
 * Adapts a callback into a BroadcastReceiver and carries the IntentFilter meant for it, so a
 * caller can register the receiver with its own filter.
 */
package com.melbevio.xpressentry.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.function.BiConsumer;

public class NiceBroadcastReceiver extends BroadcastReceiver {
	private final BiConsumer<Context, Intent> onReceive;

	public final IntentFilter filter;

	public NiceBroadcastReceiver(BiConsumer<Context, Intent> onReceive, IntentFilter filter) {
		this.onReceive = onReceive;
		this.filter = filter;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		// onReceive is final, so a subclass cannot bypass the supplied callback.
		this.onReceive.accept(context, intent);
	}
}
