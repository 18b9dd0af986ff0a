/*
 * Tracks whether external power is connected and drives two GPIO lines on an optional serial port.
 * A broadcast receiver sets or clears an atomic flag on power-connected and power-disconnected
 * intents. RegisterReceivers must run first: it registers that receiver and seeds the flag from
 * the current battery status, because the receiver only reacts to later plug events.
 * UnregisterReceivers removes the receiver, isPowerConnected reads the flag, and
 * enableUsbAccessory changes pins only when a port was supplied.
 */
package com.melbevio.xpressentry.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import cn.pda.serialport.SerialPort;

import com.melbevio.xpressentry.broadcast.IntentAction;
import com.melbevio.xpressentry.broadcast.NiceBroadcastReceiver;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

public class EthernetDockConnection
{
    /**
     * Atomic because the receiver callback writes it while isPowerConnected may read it from
     * another thread.
     */
    private final AtomicBoolean bPowerConnected = new AtomicBoolean(false);

    // Power Connection Receiver
    final private NiceBroadcastReceiver mPowerConnectionReceiver
            = new NiceBroadcastReceiver(
            (context, intent) ->
            {
                // Throws NullPointerException when IntentAction.from yields null for the received
                // action string.
                final IntentAction action = Objects.requireNonNull(IntentAction.from(intent.getAction()));
                logD("intent received: " + action);
                switch (action)
                {
                    case POWER_CONNECTED:
                        bPowerConnected.set(true);
                        break;
                    case POWER_DISCONNECTED:
                        bPowerConnected.set(false);
                        break;
                }
            },IntentAction.toIntentFilter(IntentAction.POWER_CONNECTED, IntentAction.POWER_DISCONNECTED));

    private final SerialPort serialPort;

    public EthernetDockConnection(final SerialPort portArg)
    {
        serialPort = portArg; // may be null
    }

    private static void logD(final Object message)
    {
        Utils.logD(EthernetDockConnection.class, message);
    }

    public void RegisterReceivers(final Context context)
    {
        logD("RegisterReceivers");
        context.registerReceiver(mPowerConnectionReceiver, mPowerConnectionReceiver.filter);
        // Registering a null receiver for the sticky battery-changed intent returns the last such
        // intent without registering anything, giving the current charge state.
        final Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // With no sticky intent the status is 0, and with a missing extra it is -1; neither
        // matches charging or full, so the flag starts false.
        final int status = (batteryStatus != null? batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1) : 0);
        // Example: a status of BATTERY_STATUS_FULL sets true, while BATTERY_STATUS_DISCHARGING
        // sets false.
        bPowerConnected.set((status == BatteryManager.BATTERY_STATUS_CHARGING) || (status == BatteryManager.BATTERY_STATUS_FULL));
    }

    public void UnregisterReceivers(final Context context)
    {
        logD("UnregisterReceivers");
        // Android throws IllegalArgumentException if this receiver was never registered, so pair
        // each call with an earlier RegisterReceivers.
        context.unregisterReceiver(mPowerConnectionReceiver);
    }

    public void enableUsbAccessory(final boolean e)
    {
        logD("enableUsbAccessory: " + e);
        // With a null port only the log line happens.
        if (serialPort != null)
        {
            // Enabling drives 46 low and then 125; disabling raises them in reverse order, 125
            // first.
            if (e)
            { //enabled
                serialPort.setGPIOlow(46);
                serialPort.setGPIOlow(125);
            }
            else
            { //disabled
                serialPort.setGPIOhigh(125);
                serialPort.setGPIOhigh(46);
            }
        }
    }

    /**
     * check if external power is connected.
     * @return true if external power provided.
     */
    public boolean isPowerConnected()
    {
        return bPowerConnected.get();
    }
}
