/*
 * Shares one CountDownTimer and one Handler-based inactivity delay across the app. setTimer only
 * builds the countdown and startTimer starts it, so they must be called in that order. cancelTimer
 * stops it silently, while disposeTimer stops it, fires onFinish and drops it. The inactivity
 * delay is independent: its length comes in minutes from XPressEntry and it fires once unless it
 * is disposed or set again first.
 */
package com.melbevio.xpressentry.util;

import android.app.Activity;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;

import com.melbevio.xpressentry.classes.XPressEntry;

/**
 * Singleton holding one countdown timer and one inactivity handler. setTimer cancels an earlier
 * timer before replacing it.
 */
public class XPETimerUtils {
    private final String TAG = "XPETimerUtils";
    private static XPETimerUtils mInstance;
    TimerCallback timerCallback;
    ReaderInactivityTimerCallback inactivityTimerCallback;
    public CountDownTimer g_CountDownTimer;
    private final long COUNTDOWN_INTERVAL = 1000;
    private Handler readerInactivityHandler = null;


    private XPETimerUtils() {

    }

    public static XPETimerUtils get() {
        if (mInstance == null) {
            mInstance = new XPETimerUtils();
        }
        return mInstance;
    }

    public XPETimerUtils setTimer(Activity activity, int timeInMilliSeconds, TimerCallback callback) {
        timerCallback = callback;
        // The display time is added as milliseconds; for example, 5000 requested plus 3000 gives
        // an 8000 ms countdown.
        int countdown = timeInMilliSeconds + XPressEntry.getInstance().getValidationResultDisplayTime();
        if (g_CountDownTimer != null) {
            g_CountDownTimer.cancel();
        }
        g_CountDownTimer = new CountDownTimer(countdown, COUNTDOWN_INTERVAL) {
            @Override
            public void onTick(long l) {
                Log.d(TAG, "onTick: " + l);
            }

            @Override
            public void onFinish() {
                Log.d(TAG, "onFinish: ");
                // Reads the field, so it reaches whichever callback the latest setTimer stored.
                timerCallback.onFinish();
            }
        };
        return mInstance;
    }

    public void startTimer() {
        if (g_CountDownTimer != null) {
            g_CountDownTimer.start();
            Log.i(TAG, "startTimer: ");
        }
    }

    public void cancelTimer() {
        if (g_CountDownTimer != null) {
            g_CountDownTimer.cancel();
            Log.i(TAG, "cancelTimer: ");
        }
    }

    public void disposeTimer() {
        if (g_CountDownTimer != null) {
            g_CountDownTimer.cancel();
            // Calls onFinish directly, so the callback fires at once even though the countdown was
            // cancelled; after this, startTimer does nothing until setTimer runs again.
            g_CountDownTimer.onFinish();
            g_CountDownTimer = null;
            Log.i(TAG, "disposeTimer: ");
        }
    }

    public interface TimerCallback {
        void onFinish();
    }

    public void setReaderInactivityTimer(ReaderInactivityTimerCallback callback) {
        inactivityTimerCallback = callback;
        int inactivityTime = XPressEntry.getInstance().getInactivityTime();
        // When the time is 0 or less, or login is disabled, nothing is cleared, so any delay
        // posted earlier still fires.
        if (inactivityTime > 0 && !XPressEntry.getInstance().isLoginDisabled()) {
            disposeReaderInactivityTimer();
            // A no-argument Handler binds to the calling thread's Looper, so this must run on a
            // thread that has one, and onRun fires on that thread.
            readerInactivityHandler = new Handler();
            readerInactivityHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "SetReaderInactivityTimer Run: ");
                    inactivityTimerCallback.onRun();
                }
            }, (inactivityTime * 60000)); // convert minutes to milliseconds
        } else {
            Log.d(TAG, "ReaderInactivityTimer not set - Inactivity Time is 0 or login is disabled");
        }
    }

    public void disposeReaderInactivityTimer() {
        if (readerInactivityHandler != null) {
            // Passing null removes every pending runnable on this handler; the handler itself is
            // kept.
            readerInactivityHandler.removeCallbacksAndMessages(null);
            Log.d(TAG, "disposeReaderInactivityTimer: ");
        }
    }

    public interface ReaderInactivityTimerCallback {
        void onRun();
    }
}
