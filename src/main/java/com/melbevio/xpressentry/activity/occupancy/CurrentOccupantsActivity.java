/*
 * Hosts the occupancy screen by placing a ZoneFragment into the MusterLayout container on first
 * creation, with a ConnectionStatusView in the action bar. Status strings reach that view through
 * updateStatus from three paths: menu preparation, the local queue-counter broadcast received
 * while resumed, and updateUI. Home and back both pop the fragment back stack first and call
 * switchMode only once it is empty.
 */
package com.melbevio.xpressentry.activity.occupancy;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.activity.common.BaseActivity;
import com.melbevio.xpressentry.activity.common.ConnectionStatusView;
import com.melbevio.xpressentry.activity.occupancy.zones.ZoneFragment;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.db.CoreDatabase;
import com.melbevio.xpressentry.db.DatabaseSingleton;

public class CurrentOccupantsActivity extends BaseActivity {

    public CoreDatabase coreDB;
    private ConnectionStatusView connectionStatusView;
    private BroadcastReciever mBroadcastReceiver;

    public CurrentOccupantsActivity() {
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_muster);
        setTitle(R.string.occupancy_label);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        coreDB = DatabaseSingleton.get().getCoreDB();
        // Only on a fresh start: after recreation the fragment manager restores the fragment
        // already added, so adding it again would put a second ZoneFragment on top.
        if (savedInstanceState == null) {
            Fragment defaultFragment = new ZoneFragment();
            getFragmentManager().beginTransaction().add(R.id.MusterLayout, defaultFragment, "ZoneFragment").commit();
        }
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // Home mirrors back but ignores the drawer: if the back stack has entries it pops one,
            // otherwise it calls switchMode.
            case android.R.id.home://when home button is pressed
                if (getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack();
                } else {
                    switchMode();
                }
                break;
            default:
                break;
        }
        // Returns true for every item, so items other than home are consumed with no action.
        return true;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.muster_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is prepared, so the status view is looked up again and refreshed
        // with the queue-counter action and with the server state read from
        // XPressEntry.g_bConnectedToServer at that moment.
        FrameLayout connectionLayout = (FrameLayout) menu.findItem(R.id.menu_muster_connection).getActionView();
        connectionStatusView = (ConnectionStatusView) connectionLayout.findViewById(R.id.connectionStatusView);
        connectionStatusView.setPadding(5, 5, 5, 5);
        updateStatus("com.melbevio.xpressentry.action.update_queue_counter");
        updateStatus(XPressEntry.g_bConnectedToServer ? "com.melbevio.xpressentry.action.server_connected"
                : "com.melbevio.xpressentry.action.server_disconnected");
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The same receiver instance is reused across pause and resume cycles.
        if (mBroadcastReceiver == null) {
            mBroadcastReceiver = new BroadcastReciever();
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.melbevio.xpressentry.action.update_queue_counter");
        // Registered only while resumed and unregistered in onPause; the filter admits only the
        // queue-counter action, so connection changes reach the view through onPrepareOptionsMenu
        // or updateUI instead.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, intentFilter);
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
        // Order matters: pending back-stack entries are popped before an open drawer is closed,
        // and switchMode runs only when neither applies.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else if (drawer != null && drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            switchMode();
        }
    }

    public void updateStatus(String status) {
        // The field stays null until onPrepareOptionsMenu first runs, so statuses arriving earlier
        // are dropped.
        if (connectionStatusView != null) {
            connectionStatusView.updateStatus(status);
        }
    }

    @Override
    public void updateUI(Intent intent) {
        super.updateUI(intent);
        Log.d("userLogActivity", "updateUI: Start");
        // The intent's action string is itself the status handed to the view.
        String status = intent.getAction();
        updateStatus(status);
    }

    public void updateTitle(String title) {
        setTitle(title);
    }

    public class BroadcastReciever extends BroadcastReceiver {
        public BroadcastReciever() {
        }

        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.melbevio.xpressentry.action.update_queue_counter")) {
                updateStatus("com.melbevio.xpressentry.action.update_queue_counter");
            }
        }
    }
}
