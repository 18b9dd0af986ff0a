/*
 * Maps the app's broadcast action names to enum constants and builds intents, filters and pending
 * intents from them. Constants without an argument get an action string made of a fixed app prefix
 * plus their own name, and the others use the given string. One constant also pins its intent to a
 * target package. from reverses toString.
 */
package com.melbevio.xpressentry.broadcast;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Arrays;

public enum IntentAction {
	USB_PERMISSION,
	XPRESSENTRY_USB_ATTACHED,
	USB_ATTACHED("android.hardware.usb.action.USB_DEVICE_ATTACHED"),
	USB_DETACHED("android.hardware.usb.action.USB_DEVICE_DETACHED"),
	POWER_CONNECTED("android.intent.action.ACTION_POWER_CONNECTED"),
	POWER_DISCONNECTED("android.intent.action.ACTION_POWER_DISCONNECTED"),
	AIDL_SERVICE("idemia.intent.action.CONN_PERIPHERALS_SERVICE_AIDL", "com.android.settings"),
	FINGERPRINT_VERIFY_USER,
	FINGERPRINT_START_SCAN,
	FINGERPRINT_PRESENT_FINGER,
	VERIFY_USER_PIN,
	BARCODE("com.melbevio.keylink.barcode");

	private final String str;
	private final String packageName;

	IntentAction() {
		// For example, USB_PERMISSION becomes the app prefix followed by USB_PERMISSION.
		this.str = "com.melbevio.xpressentry." + name();
		this.packageName = null;
	}

	IntentAction(String str) {
		this(str, null);
	}

	IntentAction(String str, String packageName) {
		this.str = str;
		this.packageName = packageName;
	}

	@Override
	public String toString() {
		return this.str;
	}

	public Intent toIntent() {
		// The intent is implicit unless a package is set; only AIDL_SERVICE has one, so its intent
		// goes to that package alone.
		Intent ret = new Intent(this.str);

		if (this.packageName != null) {
			ret.setPackage(this.packageName);
		}

		return ret;
	}

	public IntentFilter toIntentFilter() {
		return new IntentFilter(this.str);
	}

	public static IntentFilter toIntentFilter(IntentAction... actions) {
		IntentFilter intentFilter = new IntentFilter();

		// Every given action is added to one filter; with no arguments the filter matches no
		// action.
		Arrays.stream(actions).map(IntentAction::toString).forEach(intentFilter::addAction);

		return intentFilter;
	}

	public PendingIntent toPendingIntent(Context context) {
		// Request code 0 with the same action yields the same PendingIntent on repeated calls, and
		// FLAG_IMMUTABLE stops the receiving side from changing its intent.
		return PendingIntent.getBroadcast(context, 0, this.toIntent(), PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Linear search over the constants; an unknown or null action returns null.
	 */
	public static IntentAction from(String action) {
		for (IntentAction a : IntentAction.values()) {
			if (a.toString().equals(action)) {
				return a;
			}
		}

		return null;
	}
}
