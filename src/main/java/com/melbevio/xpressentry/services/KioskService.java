/*
 * Keeps the app in front while kiosk mode is on. Each onStartCommand starts a worker thread that
 * checks once a second. If the kiosk preference is active and the top running task belongs to
 * another package, it launches StartupActivity. The loop ends after onDestroy clears running; the
 * worker then calls stopSelf.
 */
package com.melbevio.xpressentry.services;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.melbevio.xpressentry.activity.common.StartupActivity;
import com.melbevio.xpressentry.classes.CrashReport;
import com.melbevio.xpressentry.util.PreferenceUtils;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class KioskService extends BaseXPressEntryService {
    private static final String TAG = KioskService.class.getSimpleName();
    private static final long INTERVAL = TimeUnit.SECONDS.toMillis(1); // time interval in milliseconds this thread is checking for running app. 
    private Thread t = null;
	private Context ctx = null;
	/**
	 * Loop condition for the worker threads: set true on every start and false in onDestroy.
	 */
	private boolean running = false;
	
	@Override
	public void onDestroy() {
		Log.i(TAG, "Stopping service 'KioskService'");
		running = false;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "Starting service 'KioskService'");
		running = true;
		ctx = this;

		// Every start request creates a new worker. t keeps only the latest one, while earlier
		// workers keep looping until running becomes false.
		t = new Thread(new Runnable() {
			@Override
			public void run() {
				do {
					handleKioskMode();
					try {
						Thread.sleep(INTERVAL);
					} catch (InterruptedException e) {
						CrashReport.writeToFile(CrashReport.getStackTrace(e));
						Log.i(TAG, "Thread interrupted: 'KioskService'");
					}
				} while (running);
				stopSelf();
			}
		});
		
		t.start();
		return Service.START_NOT_STICKY;
	}

	private void handleKioskMode() {
		if(PreferenceUtils.isKioskModeActive(ctx) && isInBackground()) {
			restoreApp();
		}
	}

	private boolean isInBackground() {
		boolean isInBackground = false;
		ActivityManager am = (ActivityManager)ctx.getSystemService(ACTIVITY_SERVICE);
         
		@SuppressWarnings("deprecation")
		List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
		 
		// An empty task list counts as foreground, so no restore is attempted.
		if(taskInfo.size() > 0) {
			ComponentName topActivity = taskInfo.get(0).topActivity;
			isInBackground = !ctx.getApplicationContext().getPackageName().equals(topActivity.getPackageName());
		}
		return isInBackground;
	}
	
	private void restoreApp() {
		Intent restoreIntent = new Intent(ctx, StartupActivity.class);
		// FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context.
		restoreIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(restoreIntent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}


}
