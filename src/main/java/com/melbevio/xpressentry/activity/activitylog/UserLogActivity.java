/*
 * Hosts a log screen that puts a UserLogFragment in the llUserLog container and lets drawer items
 * switch it between activity history and queued entries, or clear the history after a
 * confirmation. showUserDetails layers a UserValidationFragment over the list on the back stack,
 * so Back returns to the list before falling through to switchMode. The action-bar connection
 * indicator is refreshed from intents passed to updateUI and from a local receiver that is
 * registered only while the activity is resumed. Drawer item titles and visibility, and the screen
 * title, follow the log type the fragment was last asked to load.
 */
package com.melbevio.xpressentry.activity.activitylog;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.activity.common.BaseActivity;
import com.melbevio.xpressentry.activity.common.ConnectionStatusView;
import com.melbevio.xpressentry.activity.common.UserValidationFragment;
import com.melbevio.xpressentry.classes.UserInfo;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.db.DatabaseSingleton;

public class UserLogActivity extends BaseActivity   {
    /**
     * Created on the first onResume and reused after that; it is registered with
     * LocalBroadcastManager only between onResume and onPause.
     */
    private QueueCounterReceiver mBroadcastReceiver;
    /**
     * Assigned in onPrepareOptionsMenu, so it stays null until the options menu has been prepared.
     */
    private ConnectionStatusView connectionStatusView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_log);
        super.drawerinit();

        setTitle(R.string.activity_label);
        // The tag "user_log_fragment" is how showUserDetails finds the list later; loading
        // ACTIVITY_HISTORY matches the activity_label title set just above.
        getFragmentManager().beginTransaction().add(R.id.llUserLog, UserLogFragment.newInstance(false, LogHistoryType.ACTIVITY_HISTORY), "user_log_fragment").commit();
    }
    public void showUserDetails(UserInfo info) {
        Fragment fragment = new UserValidationFragment();

        Bundle bundle = new Bundle();
        bundle.putParcelable("userData", info);
        bundle.putBoolean("isBack", false);
        fragment.setArguments(bundle);
        // The list is hidden rather than replaced, so its loaded entries remain in place when the
        // detail view is popped.
        Fragment userLogFragment = getFragmentManager().findFragmentByTag("user_log_fragment");
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.llUserLog, fragment, "entry_validation_fragment");
        // Because this transaction is on the back stack, popBackStack in onBackPressed removes the
        // validation fragment and shows the list again.
        fragmentTransaction.addToBackStack("user_log_fragment");
        // If no fragment carries the list tag, the transaction is never committed and no detail
        // view appears.
        if (userLogFragment != null) {
            fragmentTransaction.show(fragment);
            fragmentTransaction.hide(userLogFragment);
            fragmentTransaction.commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mBroadcastReceiver == null) {
            mBroadcastReceiver = new QueueCounterReceiver();
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.melbevio.xpressentry.action.update_queue_counter");
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, filter);
    }
    @Override
    protected void onPause() {
        super.onPause();
        if (mBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first unwinds any detail view pushed by showUserDetails; switchMode runs only when
        // the back stack is empty.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            switchMode();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.muster_menu, menu);


        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Expects the connection item in muster_menu to have a FrameLayout action view containing
        // connectionStatusView.
        FrameLayout actionViewLayout = (FrameLayout) menu.findItem(R.id.menu_muster_connection).getActionView();
        connectionStatusView = (ConnectionStatusView) actionViewLayout.findViewById(R.id.connectionStatusView);
        connectionStatusView.setPadding(5,5,5,5);
        // Refreshes the queue counter first, then sets the connection state from the global flag,
        // so the indicator is current whenever the menu is prepared.
        updateStatus("com.melbevio.xpressentry.action.update_queue_counter");
        updateStatus(XPressEntry.g_bConnectedToServer ? "com.melbevio.xpressentry.action.server_connected" : "com.melbevio.xpressentry.action.server_disconnected");

        return super.onPrepareOptionsMenu(menu);
    }

    public void showQueue() {
        // findFragmentById returns the fragment most recently added to llUserLog, so while a
        // validation fragment is on top this check fails and nothing changes.
        if(getCurrentFragment() instanceof UserLogFragment) {
            ((UserLogFragment) getCurrentFragment()).getUsersLog(LogHistoryType.ACTIVITY_QUEUED);
            // In queued mode the clear-log item becomes a link back to the history, titled
            // "Activity Log", and the queued item is hidden.
            navigationView.getMenu().findItem(R.id.nav_clearlog).setTitle("Activity Log");
            navigationView.getMenu().findItem(R.id.nav_clearlog).setVisible(true);
            navigationView.getMenu().findItem(R.id.nav_queued).setVisible(false);
            setTitle(R.string.queued);
        }
    }
    public void showActivityLogs() {
        if(getCurrentFragment() instanceof UserLogFragment) {
            ((UserLogFragment) getCurrentFragment()).getUsersLog(LogHistoryType.ACTIVITY_HISTORY);
            navigationView.getMenu().findItem(R.id.nav_clearlog).setTitle(getString(R.string.clear_log));
            navigationView.getMenu().findItem(R.id.nav_clearlog).setVisible(true);
            navigationView.getMenu().findItem(R.id.nav_queued).setVisible(true);
            setTitle(R.string.activity_label);
        }
    }

    private void clearActivityLog() {
        if(getCurrentFragment() instanceof UserLogFragment) {
            // Deletes every row of activity_log and then reloads the history, so the list shows
            // empty; the clear item is hidden because nothing is left to clear.
            DatabaseSingleton.get().getCoreDB().ExecuteNonQuery("delete from activity_log");
            ((UserLogFragment) getCurrentFragment()).getUsersLog(LogHistoryType.ACTIVITY_HISTORY);
            navigationView.getMenu().findItem(R.id.nav_clearlog).setVisible(false);
            navigationView.getMenu().findItem(R.id.nav_queued).setVisible(true);
        }
    }

    private Fragment getCurrentFragment() {
        return getFragmentManager().findFragmentById(R.id.llUserLog);
    }
    public void showClearLogDialog() {
        // An empty list shows a toast instead of the confirmation dialog.
        if(((UserLogFragment)getCurrentFragment()).getListSize()==0) {
            Toast.makeText(this, getString(R.string.no_entry_found), Toast.LENGTH_SHORT).show();
        } else {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(R.string.app_name);
            alertDialogBuilder
                    .setMessage(getString(R.string.are_you_sure_you_want_clear_log))
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        // Only the positive button deletes anything; the negative button just
                        // cancels the dialog.
                        public void onClick(DialogInterface dialog, int id) {
                            clearActivityLog();
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();

                        }
                    });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    public void updateStatus(String action) {
        // Updates that arrive before the menu has been prepared are dropped here instead of
        // touching a null view.
        if(connectionStatusView != null)
            connectionStatusView.updateStatus(action);

    }

    @Override
    public void updateUI(Intent intent) {
        super.updateUI(intent);
        // The base class still handles intents that have no action; only the status update is
        // skipped for them.
        if(intent.getAction()== null) {
            return;
        }
        updateStatus(intent.getAction());
    }

    /**
     * An inner class, so it can call the activity's updateStatus; it reacts only to the
     * queue-counter action and ignores any other.
     */
    public class QueueCounterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction() != null) {
                if(intent.getAction().equals("com.melbevio.xpressentry.action.update_queue_counter")) {
                    updateStatus ("com.melbevio.xpressentry.action.update_queue_counter");
                }
            }
        }
    }
}
