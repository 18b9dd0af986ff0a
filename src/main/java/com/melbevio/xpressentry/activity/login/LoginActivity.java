/*
 * Runs the badge login screen. Badge numbers arrive as key events, are buffered in m_KeyboardInput
 * and, on a submit key, are handed to LoginValidationAsyncTask. That task either moves to the
 * screen for the configured mode or calls back into invalidBadgeUI and setTimer, and the timer
 * later restores the prompt through resetUI. While resumed, the activity marks the global mode as
 * login and listens for local server connection broadcasts. It routes those broadcasts through
 * updateUI to LoginFragment's status view.
 */
package com.melbevio.xpressentry.activity.login;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.activity.common.BaseActivity;
import com.melbevio.xpressentry.activity.entryexitverify.EntryExitVerifyActivity;
import com.melbevio.xpressentry.classes.Mode;
import com.melbevio.xpressentry.classes.WiegandBadgeInput;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.util.XPETimerUtils;

/**
 * A class extending {@link BaseActivity} to represent Login screen
 */
public class LoginActivity extends BaseActivity {

    public static Handler handler;
    private static final String TAG = "LoginActivity";
    private FragmentManager fragmentManager;
    public static String mTagID = "";


    private cBroadcastConnectionReceiver mConnectionReceiver;

    private Fragment mFragment;

    /**
     * Empty badge strings are ignored. Otherwise the pending reset timer is cancelled so it cannot
     * repaint the prompt while this badge is checked, and validation runs on the thread pool
     * executor, off the UI thread.
     */
    public void submitBadge(String badgeNo) {

        if (!badgeNo.equals("")) {
            XPETimerUtils.get().cancelTimer();
            LoginValidationAsyncTask tank = new LoginValidationAsyncTask(this);
            tank.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, badgeNo);

        }

    }


    /**
     * Called after a failed login. When the shared timer finishes, resetUI turns the red
     * invalid-badge state back into the login prompt.
     */
    public void setTimer() {
        XPETimerUtils.get().setTimer(this, 0, new XPETimerUtils.TimerCallback() {
            @Override
            public void onFinish() {
                resetUI(LoginActivity.this);
            }
        }).startTimer();

    }

    /**
     * <p>Shows UI with invalid background color and text on screen</p>
     *
     * @param activity
     */
    public static void invalidBadgeUI(Activity activity) {
        // Views are found on the passed activity, not through the fragment, so the validation task
        // can call this as long as that activity's layout contains both ids.
        LinearLayout layout = (LinearLayout) activity.findViewById(R.id.present_badge_layout);
        layout.setBackgroundColor(ContextCompat.getColor(activity, R.color.Red));

        TextView tvPresentBadge = (TextView) activity.findViewById(R.id.tv_present_badge);
        tvPresentBadge.setText(R.string.invalid_badge);

    }

    /**
     * <p>reset's the UI inorder to scan new Card</p>
     * <p>Shows UI with valid background color and text on screen</p>
     *
     * @param activity
     */
    public static void resetUI(Activity activity) {
        LinearLayout layout = (LinearLayout) activity.findViewById(R.id.present_badge_layout);
        layout.setBackgroundColor(ContextCompat.getColor(activity, R.color.LoginBlue));
        TextView tvPresentBadge = (TextView) activity.findViewById(R.id.tv_present_badge);
        tvPresentBadge.setText(R.string.msg_present_badge_login);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        super.drawerinit();
        handler = new Handler();

        // updateUI finds the fragment through this reference, so it must be set before the
        // receiver is registered in onResume.
        fragmentManager = getFragmentManager();

        prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        PreferenceManager.setDefaultValues(this, R.xml.pref_zones, false);

        mFragment = new LoginFragment();
        getFragmentManager().beginTransaction()
                .add(R.id.LoginLayout, mFragment, LoginFragment.TAG)
                .commit();

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // A valid submit key on ACTION_UP submits the buffered input and clears it, while the
        // ACTION_DOWN of the same key falls through to super. Characters arriving as one
        // ACTION_MULTIPLE event replace the buffer rather than append to it, with carriage returns
        // stripped, so "1234" followed by a carriage return is stored as "1234".
        if (WiegandBadgeInput.checkValidSubmitKey(event)) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                Log.i("key pressed", String.valueOf(event.getKeyCode()));
                // The buffer may be empty here, in which case submitBadge does nothing.
                submitBadge(m_KeyboardInput);
                m_KeyboardInput = "";
                return true;
            }
        } else if (event.getAction() == KeyEvent.ACTION_MULTIPLE) {
            if (event.getCharacters() != null && event.getCharacters().length() > 0) {
                m_KeyboardInput = event.getCharacters();
                m_KeyboardInput = m_KeyboardInput.replace("\r", "");
                return true;
            }
        }
        return super.dispatchKeyEvent(event);

    }

    @Override
    public void onBackPressed() {
        // Never calls super, so back never finishes this activity. It pops a fragment back stack
        // entry if there is one; otherwise it only closes the drawer if it is open.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            if (drawer != null) {
                if (drawer.isDrawerOpen(GravityCompat.START)) {
                    drawer.closeDrawer(GravityCompat.START);
                }
            }
        }
    }

    /**
     * Decides whether the up icon is shown in the action bar
     */
    public void hideAndShowMenu(boolean isHidden) {
        if (getSupportActionBar() != null) {
            if (!isHidden) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            } else {
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            }
        }
    }

    /**
     * Overridden function of {@link FragmentActivity} to bring logic into action
     */
    @Override
    protected void onResume() {
        // Marks the global mode as login each time the screen resumes, before the receiver can
        // deliver any broadcast.
        XPressEntry.g_Mode = Mode.MODE_LOGIN;

        // The receiver is created once and reused, and each registration here is matched by the
        // unregister in onPause.
        if (mConnectionReceiver == null) {
            mConnectionReceiver = new cBroadcastConnectionReceiver();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.melbevio.xpressentry.action.server_connected");
        filter.addAction("com.melbevio.xpressentry.action.server_disconnected");
        LocalBroadcastManager.getInstance(this).registerReceiver(mConnectionReceiver, filter);
        // Every return to this screen starts from the blue prompt, clearing any leftover
        // invalid-badge state.
        resetUI(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mConnectionReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mConnectionReceiver);
        }
        // Cancels the reset timer so it does not fire while the screen is not in the foreground.
        XPETimerUtils.get().cancelTimer();
    }

    private class cBroadcastConnectionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateUI(intent);
        }
    }

    @Override
    public void updateUI(Intent intent) {
        super.updateUI(intent);

        Log.d(TAG, "updateUI: Start");

        // If the fragment has not been added yet, the intent is dropped.
        LoginFragment fragmentLoginDisplay = (LoginFragment) fragmentManager.findFragmentByTag(LoginFragment.TAG);
        if (fragmentLoginDisplay != null) {
            if (intent.getAction() != null) {
                // A reader profile update matters only when it disables login: the app then opens
                // EntryExitVerifyActivity in a new task, and finishAffinity closes this one. If
                // login is still enabled, the action is ignored. Every other action is forwarded
                // as a status string to the fragment.
                if (intent.getAction().equals("com.melbevio.xpressentry.action.update_reader_profile")) {
                    if (XPressEntry.getInstance().isLoginDisabled()) {
                        Intent i = new Intent(this, EntryExitVerifyActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                        this.finishAffinity();
                        return;
                    }
                } else
                    fragmentLoginDisplay.updateStatus(intent.getAction());
            }
        }
    }
}
