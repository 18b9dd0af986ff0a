/*
 * Raises panic alerts from an on-screen button or from a long press of a handheld F1–F6 function
 * key, and queues them as PANIC_ALERT requests through ServerSync. Both triggers go through
 * checkLimitAndSendPanicAlertRequest. It reads the panic settings JSON, applies an optional
 * per-interval send limit, and then either sends at once or opens AlertDialogActivity to confirm
 * first. Both triggers share the send counter, and a delayed Handler task clears it once the limit
 * is hit. Dialogs, system services and receiver registration all use the Activity most recently
 * passed to getInstance.
 */
package com.melbevio.xpressentry.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.classes.Mode;
import com.melbevio.xpressentry.classes.ServerRequest;
import com.melbevio.xpressentry.classes.ServerSync;
import com.melbevio.xpressentry.classes.XPressEntry;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class XPEPanicAlertHelper {
    public static final int I_VIBRATE_DURATION = 1000;
    private Activity mActivity;
    /**
     * One shared helper; the constructor is private, so getInstance is the only way to obtain it.
     */
    private static XPEPanicAlertHelper instance;
    private static final int I_LONG_PRESS_DURATION = 2000; //hardware button long press duration
    /**
     * Number of alerts accepted in the current limit window, shared by the button and the hardware
     * keys. The runnable below resets it to 0 and resetPanicSentCount lowers it by one.
     */
    public int m_iPanicSentCount = 0; // just to track count
    protected HandheldKeyPressReceiver handheldKeyPressReceiver;
    SharedPreferences prefs;
    /**
     * SystemClock.elapsedRealtime() taken when the counter reaches the limit; the max-limit dialog
     * measures the remaining wait from it. It stays 0 until the limit is first reached.
     */
    private long mPanicAlertTriggerStartTime = 0; // Variables to track the panic alert trigger time
    /**
     * A no-argument Handler binds to the looper of the thread that creates the helper, so the
     * counter reset runs on that thread.
     */
    private final Handler mPanicLimitCheckHandler = new Handler();
    private final Runnable mPanicLimitCheckRunnable = new Runnable() {
        @Override
        public void run() {
            m_iPanicSentCount = 0;
        }
    };

    private XPEPanicAlertHelper(Activity context) {
        this.mActivity = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
    }

    /**
     * The first call builds the helper around the given Activity; later calls only swap in the new
     * Activity, so dialogs start from whichever screen called last. Synchronized so two threads
     * cannot each create an instance.
     */
    public static synchronized XPEPanicAlertHelper getInstance(Activity context) {
        if (instance == null) {
            instance = new XPEPanicAlertHelper(context);
        } else {
            instance.mActivity = context;
        }
        return instance;
    }

    public void registerBroadcastReceiver() {
        if (handheldKeyPressReceiver == null) {
            handheldKeyPressReceiver = new HandheldKeyPressReceiver();
        }
        // Registered on the application context rather than the Activity, and
        // unregisterBroadcastReceiver uses the same context. An existing receiver object is
        // reused.
        mActivity.getApplicationContext().registerReceiver(handheldKeyPressReceiver, handheldKeyPressReceiver.buildIntentFilter());

    }

    public void unregisterBroadcastReceiver() {
        if (handheldKeyPressReceiver != null) {
            mActivity.getApplicationContext().unregisterReceiver(handheldKeyPressReceiver);
            // Clearing the field makes a second unregister a no-op and lets the next register
            // build a fresh receiver.
            handheldKeyPressReceiver = null;
        }
    }

    public void sendPanicAlertRequest(boolean vibrateOnTrigger, boolean showConfirmationAfterSending) {
        // When panic alerts are disabled the whole call does nothing: no vibration, no request and
        // no dialog.
        if (XPressEntry.getInstance().enablePanicAlert()) {
            if (vibrateOnTrigger) {
                Vibrator vibrator = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(I_VIBRATE_DURATION);
            }

            // If these preferences were never stored, reader -1 and door 0 are sent.
            int iReaderId = prefs.getInt("reader_id", -1);
            int iCurrentDoorID = prefs.getInt("current_door_id", 0);
            ServerSync serverSync = new ServerSync(mActivity);
            ServerRequest d = new ServerRequest();
            d.setRequestName("PANIC_ALERT");
            d.setDoorID(iCurrentDoorID);
            d.setReaderID(iReaderId);
            d.setMode(XPressEntry.g_Mode);
            d.setMessageContent("Panic Alert sent to server");
            // A UTC timestamp is attached only in the multi-user entry and exit modes; in other
            // modes the time is left unset.
            if (d.getMode() == Mode.MODE_MULTI_USER_ENTRY || XPressEntry.g_Mode == Mode.MODE_MULTI_USER_EXIT) {
                d.setTime(XPressEntry.getInstance().getCurrentTimeInUTC(Locale.US));
            }
            // The request is only queued, so the confirmation below appears as soon as
            // enqueueRequest returns, not after any server reply.
            serverSync.enqueueRequest(d);
            if (showConfirmationAfterSending) {
                showConfirmDialogAfterSendingPanicAlert();
            }
        }
    }

    /**
     * Call this whenever the screen is set up. The button is shown and wired only when both panic
     * flags are on; otherwise it is hidden with GONE.
     */
    public void handleOnscreenPanicButtonPress(View button) {
        if (XPressEntry.getInstance().enablePanicAlert() && XPressEntry.getInstance().enablePanicAlertOnscreenButton()) {
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkLimitAndSendPanicAlertRequest();
                }
            });
        } else {
            button.setVisibility(View.GONE);
        }
    }

    private void checkLimitAndSendPanicAlertRequest() {
        String settingsJson = XPressEntry.getInstance().panicAlertSettings();
        // An empty settings string means a press does nothing at all.
        if (!settingsJson.isEmpty()) {
            try {
                // A malformed string or any missing key throws JSONException. The catch below
                // swallows it, so the press is dropped with no feedback.
                JSONObject panicAlertSettingsJsonObject = new JSONObject(settingsJson);
                boolean vibrateOnTrigger = panicAlertSettingsJsonObject.getBoolean("vibrate_on_trigger");
                boolean showConfirmationAfterSending = panicAlertSettingsJsonObject.getBoolean("confirm_panic_alert_after_sending");
                boolean showConfirmationBeforeSending = panicAlertSettingsJsonObject.getBoolean("confirm_panic_alert_before_sending");
                boolean enableLimitForSending = panicAlertSettingsJsonObject.getBoolean("set_limit_for_sending_panic_alerts");
                long lPanicAlertTriggerInterval = panicAlertSettingsJsonObject.getLong("panic_trigger_interval");
                long lMaxPanicTriggersLimit = panicAlertSettingsJsonObject.getLong("max_number_of_panic_alerts_in_interval");
                if (enableLimitForSending) {
                    // Example with a limit of 3 and an interval of 5: presses one to three are
                    // accepted. The third press records the start time and schedules a reset
                    // 5*60*1000 = 300000 ms later. Every press after that shows the limit dialog
                    // until the reset runs.
                    if (m_iPanicSentCount < lMaxPanicTriggersLimit) {
                        m_iPanicSentCount++;
                        // The timer starts only when the last allowed alert is taken, so the
                        // window runs from that alert, not from the first.
                        if (m_iPanicSentCount == lMaxPanicTriggersLimit) {
                            mPanicAlertTriggerStartTime = SystemClock.elapsedRealtime();
                            mPanicLimitCheckHandler.postDelayed(mPanicLimitCheckRunnable, lPanicAlertTriggerInterval * 60 * 1000);
                        }
                        if (showConfirmationBeforeSending) {
                            showConfirmDialogBeforeSendingPanicAlert(vibrateOnTrigger, showConfirmationAfterSending);
                        } else {
                            sendPanicAlertRequest(vibrateOnTrigger, showConfirmationAfterSending);
                        }
                    } else {
                        //max limit of panic alert sent has reached show message alert
                        showPanicAlertMaxLimitAlertDialog(lPanicAlertTriggerInterval);
                    }
                } else {
                    // With the limit off the counter is never touched.
                    if (showConfirmationBeforeSending) {
                        showConfirmDialogBeforeSendingPanicAlert(vibrateOnTrigger, showConfirmationAfterSending);
                    } else {
                        sendPanicAlertRequest(vibrateOnTrigger, showConfirmationAfterSending);
                    }
                }
            } catch (JSONException e) { /*ignore error silently*/}
        }
    }

    /**
     * Gives back one slot by lowering the counter. It does not cancel or reschedule the pending
     * reset.
     */
    public void resetPanicSentCount() {
        m_iPanicSentCount--;
    }

    public void showConfirmDialogAfterSendingPanicAlert() {
        Intent intentAlert = new Intent(mActivity, AlertDialogActivity.class);
        intentAlert.putExtra("title", mActivity.getString(R.string.panic_alert));
        intentAlert.putExtra("message", mActivity.getString(R.string.panic_alert_sent_successfully));
        //Adding this flag to start it as new task
        intentAlert.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mActivity.startActivity(intentAlert);
    }

    /**
     * The yes/no buttons are requested, and both flags go in as extras so they travel with the
     * dialog. No request is sent from this method.
     */
    public void showConfirmDialogBeforeSendingPanicAlert(boolean vibrateOnTrigger, boolean showConfirmationAfterSending) {
        Intent intentAlert = new Intent(mActivity, AlertDialogActivity.class);
        intentAlert.putExtra("title", mActivity.getString(R.string.panic_alert));
        intentAlert.putExtra("message", mActivity.getString(R.string.panic_alert_confirm_msg));
        intentAlert.putExtra("yes_no_buttons", true);
        intentAlert.putExtra("vibrate_on_trigger", vibrateOnTrigger);
        intentAlert.putExtra("confirm_after_sending", showConfirmationAfterSending);
        //Adding this flag to start it as new task
        intentAlert.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mActivity.startActivity(intentAlert);
    }

    public void showPanicAlertMaxLimitAlertDialog(long lPanicAlertTriggerInterval) {
        // Example: interval 5 and 90000 ms elapsed gives 300000 - 90000 = 210000 ms, shown as "3"
        // minutes. With 45000 ms left, minutes is 0, so 45 seconds are shown. Negative remainders
        // are clamped to 0.
        long elapsedMillis = SystemClock.elapsedRealtime() - mPanicAlertTriggerStartTime;
        long remainingMillis = (lPanicAlertTriggerInterval * 60 * 1000) - elapsedMillis;
        if (remainingMillis < 0) {
            remainingMillis = 0;
        }
        long remainingMinutes = TimeUnit.MILLISECONDS.toMinutes(remainingMillis);
        String formattedTime;
        if (remainingMinutes < 1) {
            // Only reached when remainingMinutes is 0, so the subtraction removes nothing and this
            // is just the total seconds.
            long remainingSeconds = TimeUnit.MILLISECONDS.toSeconds(remainingMillis) -
                    TimeUnit.MINUTES.toSeconds(remainingMinutes);
            formattedTime = remainingSeconds + " " + mActivity.getString(R.string.seconds);
        } else {
            formattedTime = remainingMinutes + " " + mActivity.getString(R.string.minutes);
        }

        Intent intentAlert = new Intent(mActivity, AlertDialogActivity.class);
        intentAlert.putExtra("title", mActivity.getString(R.string.panic_alert));
        intentAlert.putExtra("message", mActivity.getString(R.string.panic_alert_sent_limit_msg) + " " + formattedTime);
        //Adding this flag to start it as new task
        intentAlert.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mActivity.startActivity(intentAlert);
    }

    /**
     * After this the counter keeps its value until something else resets or lowers it.
     */
    public void removeTimerCallbacks() {
        if (mPanicLimitCheckHandler != null) {
            mPanicLimitCheckHandler.removeCallbacks(mPanicLimitCheckRunnable);
        }
    }

    /**
     * Inner (non-static) so it can call the outer limit check and read I_LONG_PRESS_DURATION.
     */
    public class HandheldKeyPressReceiver extends BroadcastReceiver {
        /**
         * Reloaded from the settings JSON on every broadcast, so settings changes take effect on
         * the next key event.
         */
        boolean bF1Enabled, bF2Enabled, bF3Enabled, bF4Enabled, bF5Enabled, bF6Enabled;
        /**
         * True from a key-down until the matching key-up. It stops repeated key-down broadcasts
         * from restarting the 2000 ms timer.
         */
        private boolean iHardwareButtonPressed = false;
        private final Handler mHardwareButtonPressHandler = new Handler();
        private final Runnable mHardwareButtonLongPressRunnable = new Runnable() {
            @Override
            public void run() {
                // Fires only if the key is still held 2000 ms after the first key-down.
                if (iHardwareButtonPressed) {
                    checkLimitAndSendPanicAlertRequest();
                }
            }
        };

        public IntentFilter buildIntentFilter() {
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.rfid.FUN_KEY");
            filter.addAction("android.intent.action.FUN_KEY");
            return filter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == null) {
                return;
            }
            if (!XPressEntry.getInstance().enablePanicAlert()) {
                return;
            }
            String settingsJson = XPressEntry.getInstance().panicAlertSettings();
            if (!settingsJson.isEmpty()) {
                try {
                    JSONObject panicAlertSettingsJsonObject = new JSONObject(settingsJson);
                    bF1Enabled = panicAlertSettingsJsonObject.getBoolean("f1");
                    bF2Enabled = panicAlertSettingsJsonObject.getBoolean("f2");
                    bF3Enabled = panicAlertSettingsJsonObject.getBoolean("f3");
                    bF4Enabled = panicAlertSettingsJsonObject.getBoolean("f4");
                    bF5Enabled = panicAlertSettingsJsonObject.getBoolean("f5");
                    bF6Enabled = panicAlertSettingsJsonObject.getBoolean("f6");
                } catch (JSONException e) {
                    // Unlike the limit check, a bad or incomplete settings string here is rethrown
                    // and escapes onReceive.
                    throw new RuntimeException(e);
                }
                // Both extra spellings are tried. 0 means neither was present, and 0 matches no
                // case below.
                int keyCode = intent.getIntExtra("keyCode", 0);
                if (keyCode == 0) {
                    keyCode = intent.getIntExtra("keycode", 0);
                }
                // A missing flag counts as key-up, which cancels any pending long press.
                boolean keyDown = intent.getBooleanExtra("keydown", false);
                switch (keyCode) {
                    case KeyEvent.KEYCODE_F1:
                        if (bF1Enabled) {
                            triggerPanicAction(keyDown);
                        }
                        break;
                    case KeyEvent.KEYCODE_F2:
                        if (bF2Enabled) {
                            triggerPanicAction(keyDown);
                        }
                        break;
                    case KeyEvent.KEYCODE_F3:
                        if (bF3Enabled) {
                            triggerPanicAction(keyDown);
                        }
                        break;
                    case KeyEvent.KEYCODE_F4:
                        if (bF4Enabled) {
                            triggerPanicAction(keyDown);
                        }
                        break;
                    case KeyEvent.KEYCODE_F5:
                        if (bF5Enabled) {
                            triggerPanicAction(keyDown);
                        }
                        break;
                    case KeyEvent.KEYCODE_F6:
                        if (bF6Enabled) {
                            triggerPanicAction(keyDown);
                        }
                        break;
                }
            }
        }

        /**
         * Example: key-down at t=0 schedules the check for t=2000. Key-up at t=1500 clears the
         * flag and removes it, so nothing is sent. Held past 2000, the limit check runs once;
         * further key-downs are ignored until release.
         */
        private void triggerPanicAction(boolean keyDown) {
            if (keyDown) {
                //check for longPress
                if (!iHardwareButtonPressed) {
                    iHardwareButtonPressed = true;
                    mHardwareButtonPressHandler.postDelayed(mHardwareButtonLongPressRunnable, I_LONG_PRESS_DURATION);
                }

            } else {
                iHardwareButtonPressed = false;
                mHardwareButtonPressHandler.removeCallbacks(mHardwareButtonLongPressRunnable);
            }
        }

    }

}
