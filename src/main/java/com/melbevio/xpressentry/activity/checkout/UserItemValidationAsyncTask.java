/*
 * Looks up the item assigned to a given user under the scanned item number, off the UI thread,
 * using only the values passed to the constructor. It then passes the result to
 * setAssignedItemScanned, but only if the activity still exists and is an EntryExitItemActivity.
 */
package com.melbevio.xpressentry.activity.checkout;

import android.app.Activity;
import android.os.AsyncTask;

import com.melbevio.xpressentry.db.DatabaseSingleton;

import java.lang.ref.WeakReference;

public class UserItemValidationAsyncTask extends AsyncTask<String, Void, AssignedItem> {

    /**
     * A weak reference, so a task still running does not keep a closed activity in memory.
     */
    private final WeakReference<Activity> activity;
    private final int iUserID;
    private String sItemNumber;
    public UserItemValidationAsyncTask(Activity activity, int iUserID, String sItemNumber) {
        this.activity = new WeakReference<Activity>(activity);
        this.iUserID = iUserID;
        this.sItemNumber = sItemNumber;
    }

    @Override
    protected AssignedItem doInBackground(String... strings) {
        return DatabaseSingleton.get().getUserAssociatedItem(iUserID,sItemNumber);

    }

    @Override
    protected void onPostExecute(AssignedItem assignedItem) {
        super.onPostExecute(assignedItem);
        // The instanceof check is also false when the activity has been collected, so no callback
        // is made in that case.
        if (activity.get() instanceof EntryExitItemActivity) {
            EntryExitItemActivity entryExitItemActivity = (EntryExitItemActivity) activity.get();
            entryExitItemActivity.setAssignedItemScanned(assignedItem);
        }
    }

}
