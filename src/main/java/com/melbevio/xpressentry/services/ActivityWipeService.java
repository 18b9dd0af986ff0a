/*
 * Deletes old activity_log rows on a background timer while the wipe frequency setting is
 * positive. onCreate runs the base foreground setup and then start, which schedules a check right
 * away and then once a minute on a Timer shared by every instance. Each check builds a cutoff of
 * now minus the frequency in minutes, in UTC. It then deletes rows stamped before that cutoff that
 * are not already marked deleted. A frequency of zero or less, found at start or on any later
 * check, cancels the timer and stops the service.
 */
package com.melbevio.xpressentry.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.melbevio.xpressentry.classes.CrashReport;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.db.CoreDatabase;
import com.melbevio.xpressentry.db.DatabaseSingleton;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class ActivityWipeService extends BaseXPressEntryService {
	private static final String TAG = ActivityWipeService.class.getSimpleName();
	// time interval in milliseconds this thread is checking for old activities.
	private static final long ONE_MINUTE_INTERVAL = 60 * 1000L;
	/**
	 * Static, so every instance shares one Timer. Both stop paths cancel it and reset it to null,
	 * because a cancelled Timer cannot schedule again; start then creates a fresh one.
	 */
	private static Timer timer;
	private long interval;
	private Context ctx;
	private Thread t = null;
	

	@Override
	public void onCreate() {
		super.onCreate();
		ctx = this;
		start();
	}

	private void start() {
		Log.i(TAG, "Starting service...");
		//activity wipe frequency is in minutes
		interval = XPressEntry.getInstance().getActivityWipeFrequency() * 60000L;
		// interval only acts as an on/off switch here; the task always runs every minute. For
		// example, a frequency of 30 gives 1,800,000 ms here, but deletion still runs each minute
		// and removes rows older than 30 minutes.
		if (interval > 0) {
			if (timer == null) {
				timer = new Timer();
			}
			// A delay of 0 runs the first check at once on the Timer's own thread, not the main
			// thread.
			timer.scheduleAtFixedRate(new activityDeletionTask(), 0, ONE_MINUTE_INTERVAL);
		} else {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			stopSelf();
		}
	}
	
	// task to delete old activities
    private class activityDeletionTask extends TimerTask {
		@Override
		public void run() {
			Log.i(TAG, "Checking for old activities");
			handleActivityWipe();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopActivityWipe();
	}

	private void stopActivityWipe() {
		Log.i(TAG, "Stopping activity wipe service...");
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		stopSelf();
	}
	
	/**
	 * Re-reads the frequency on every tick, so changing the setting to zero or less stops the
	 * service at the next minute without a restart.
	 */
	private void handleActivityWipe() {
		try{
			// Get DB
        	CoreDatabase coreDB = DatabaseSingleton.get().getCoreDB();
	        // Get Frequency
	        int frequency = XPressEntry.getInstance().getActivityWipeFrequency();
	        if(frequency <= 0){
	        	stopActivityWipe();
	        	return;
	        }
	        
	        // Setup Time Zone
	        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	        // For example, at 12:00:00 UTC with a frequency of 30, the cutoff string is 11:30:00
	        // of the same day, in the fixed yyyy-MM-dd HH:mm:ss format.
	        now.add(Calendar.MINUTE, -frequency);
	        SimpleDateFormat sdfXF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	        sdfXF.setTimeZone(TimeZone.getTimeZone("UTC"));
	        
	        // Execute Delete
			int activities_deleted = coreDB.DeleteRecordsWithCount(
					"activity_log", 
					"timestamp < ? AND deleted_at is NULL", 
					new String[] { sdfXF.format(now.getTime()).toString() } );
			if(activities_deleted > 0) {
				sendBroadcast(activities_deleted);
			}
		}
		catch(Exception ex){
			CrashReport.writeToFile(CrashReport.getStackTrace(ex));
			Log.i(TAG, "Error in deleting activities " + ex.getMessage());
		}
		
	}

	/**
	 * Only logs the count; nothing is broadcast.
	 */
	private void sendBroadcast(int activities_deleted) {	
		Log.i(TAG, "Deleted " + activities_deleted + " activities");
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Scheduling happens in onCreate, so repeated start requests add no extra tasks.
		return Service.START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}


}
