package com.melbevio.xpressentry.utils;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Singleton holding one CountDownTimer. Each setTimer call replaces the stored timer and callback
 * after cancelling the previous timer.
 */
public class XPETimerUtils {

    private static XPETimerUtils mInstance;
    public CountDownTimer g_CountDownTimer;
    SharedPreferences prefs;
    TimerCallback timerCallback;
    private final String TAG = "XPETimerUtils";
    private final int DEFAULT_TIME = 5*1000; //5sec
    private  final long COUNTDOWN_INTERVAL = 1000;

  private XPETimerUtils(){
    //NO instance Required
  }

  //get Instance on demand
    public static XPETimerUtils get() {
        if (mInstance == null) {
            mInstance = new XPETimerUtils();
        }
        return mInstance;
    }

    /*
    * set the TIMER
    * activity, activity param
    * time which required extra with deafult 5 sec
    * TimerCallback ""
    * */
    public XPETimerUtils setTimer(final Activity activity, final int etimeMillis, final TimerCallback timerCallback){
        this.timerCallback = timerCallback;
        if(prefs == null){
            prefs=PreferenceManager.getDefaultSharedPreferences(activity);
        };
        // The extra time is added to the stored display time. Example: etimeMillis 2000 with no
        // "result_display_time" set gives 2000 + 5000 = 7000 ms.
        int millis = etimeMillis + prefs.getInt("result_display_time",DEFAULT_TIME);
        if(g_CountDownTimer != null){
            g_CountDownTimer.cancel();
        }
        // Ticks once per second, but ticks only log. Only onFinish reaches the callback.
        g_CountDownTimer = new CountDownTimer(millis,COUNTDOWN_INTERVAL) {
            @Override
            public void onTick(long millisUntilFinished) {
                Log.d(TAG, "onTick: "+millisUntilFinished);
            }

            @Override
            public void onFinish() {
                Log.d(TAG, "onFinish: ");
                // Reads the field, so the callback from the most recent setTimer call is the one
                // notified.
                XPETimerUtils.this.timerCallback.onFinish();
            }
        };
        // Returns the singleton so startTimer can be chained.
        return mInstance;
    }
    /*
    * start the TIMER
    * */
    public void startTimer(){
        // Does nothing until setTimer has created a timer.
        if(g_CountDownTimer != null){
            g_CountDownTimer.start();
            Log.i(TAG, "startTimer: ");
        }
    }
    /*
     * cancel the TIMER
     * */
    public void cancelTimer(){
        if(g_CountDownTimer != null){
            g_CountDownTimer.cancel();
            Log.i(TAG, "cancelTimer: ");
        }
    }
    /*
    * dispose the TIMER
    * */
    public void disposeTimer(){
        if(g_CountDownTimer != null){
            // Cancelling alone fires no callback. Calling onFinish directly makes the callback run
            // immediately, and the timer is then dropped.
            g_CountDownTimer.cancel();
            g_CountDownTimer.onFinish();
            g_CountDownTimer = null;
            Log.i(TAG, "disposeTimer: ");
        }
    }

    /*
    * CallBack Interface
    * timer call method when finished
    * */
    public interface TimerCallback{
        void onFinish();
    };

}
