/*
 * Shows the badge-presentation screen for freedom entry or exit mode and keeps a periodically
 * refreshed status line for the board. The polling loop runs like this: rCheckServer calls
 * refreshFreedomBoardStatus, which cancels any pending check, shows a yellow "checking" state and
 * starts CheckFreedomBoardAsyncTask against the configured ip, port and /status.
 * freedomCheckResultHandler then paints the result green or red and, while resumed, posts the next
 * check 30 s later. onResume starts the loop and registers a receiver, and onPause removes both.
 * prefs is assigned in onViewCreated, which runs before onResume reads it. In standalone mode the
 * server views are hidden, background services are stopped and Wiegand formats are loaded.
 */
package com.melbevio.xpressentry.activity.freedom;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.activity.common.BaseActivity;
import com.melbevio.xpressentry.activity.common.ConnectionStatusView;
import com.melbevio.xpressentry.activity.entryexitverify.SearchUserFragment;
import com.melbevio.xpressentry.classes.CrashReport;
import com.melbevio.xpressentry.classes.Mode;
import com.melbevio.xpressentry.classes.WiegandFormat;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.decode.Conversion;
import com.melbevio.xpressentry.services.ActivityWipeService;
import com.melbevio.xpressentry.services.ServerCheckService;
import com.melbevio.xpressentry.services.SyncService;
import com.melbevio.xpressentry.util.XPEPasswordValidator;

import java.text.DateFormat;
import java.util.Date;

public class FreedomFragment extends Fragment {
    public static final String TAG = "FreedomFragment";
    private TextView tvPresentBadge;
    private TextView tvDoorZone;
    private LinearLayout linearLayout;
    private ImageButton btnSearch;
    private ImageButton imgBtnBanner;
    private ImageButton btnScan;
    private TextView tv_freedom_connection;
    private TextView tv_freedom_debug;
    private BroadcastReceiver receiver;
    private ConnectionStatusView connectionStatusView;
    /**
     * Milliseconds between scheduled board checks, which is 30 s.
     */
    private final int iCheckServerInterval = 30000;
    private SharedPreferences prefs;

    /**
     * Every post and removal of rCheckServer goes through this one handler, so removeCallbacks
     * here can cancel any pending check.
     */
    final Handler checkServerHandler = new Handler(); // android.os.Handler
    final Runnable rCheckServer = new Runnable() {
        public void run() {
            // Re-check the board; the result handler schedules the next check
            refreshFreedomBoardStatus();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_freedom, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // While this fragment is hidden behind SearchUserFragment, isVisible is false and the back
        // button is left as it is.
        if(isVisible()) {
            ((BaseActivity) getActivity()).showBackButton(false);
        }
        // Brings the status view up to date from the global connection flag and the queue counter
        // on each resume.
        if (XPressEntry.g_bConnectedToServer) {
            updateStatus("com.melbevio.xpressentry.action.server_connected");
        } else {
            updateStatus("com.melbevio.xpressentry.action.server_disconnected");
        }
        updateStatus("com.melbevio.xpressentry.action.update_queue_counter");

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("updateImage");

        // A new receiver is created on each resume and released in onPause, so every registration
        // is paired with one unregistration. Any "updateImage" broadcast only refreshes the queue
        // counter.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateStatus("com.melbevio.xpressentry.action.update_queue_counter");
            }
        };
        getActivity().registerReceiver(receiver, intentFilter);

        // In standalone mode, onViewCreated has already posted a check for 2 s. When that one
        // runs, refreshFreedomBoardStatus removes this 30 s post too, because removeCallbacks
        // drops every pending post of the runnable.
        checkServerHandler.postDelayed(rCheckServer, iCheckServerInterval);

        if(prefs.getBoolean("freedom_standalone", false)) {
            // Stop the background services in standalone mode.

            try {
                // Stopping the services is attempted on every resume in standalone mode, not only
                // the first.
                getActivity().stopService(new Intent(getActivity(), SyncService.class));
                getActivity().stopService(new Intent(getActivity(), ServerCheckService.class));
                getActivity().stopService(new Intent(getActivity(), ActivityWipeService.class));
                XPressEntry.g_AppRunning = false;
            } catch (Exception e) {
                CrashReport.writeToFile(CrashReport.getStackTrace(e));
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (receiver != null) {
            // Nulled after unregistering so a second onPause does not unregister the same receiver
            // twice.
            getActivity().unregisterReceiver(receiver);
            receiver = null;
        }

        checkServerHandler.removeCallbacks(rCheckServer);
        // Clears every remaining message on this handler as well, so no check fires while the
        // fragment is paused.
        checkServerHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Pushes the next check a full 30 s out from now, replacing any sooner pending one.
     */
    public void resetServerHandlerCallback() {
        checkServerHandler.removeCallbacks(rCheckServer);
        checkServerHandler.postDelayed(rCheckServer, iCheckServerInterval);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must happen before onResume, updateView and the click handlers, all of which read prefs.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        linearLayout = view.findViewById(R.id.present_badge_layout);
        imgBtnBanner = view.findViewById(R.id.imageButton);
        tvPresentBadge = view.findViewById(R.id.tv_present_badge);
        tvDoorZone = view.findViewById(R.id.door_zone_label);
        btnSearch = view.findViewById(R.id.btnSearch);
        connectionStatusView = view.findViewById(R.id.connectionStatusView);
        tv_freedom_connection = view.findViewById(R.id.tv_freedom_connection);
        tv_freedom_debug = view.findViewById(R.id.tv_freedom_debug);
        LinearLayout bottomBarLayout = view.findViewById(R.id.bottom_bar_layout);

        if (prefs.getBoolean("freedom_standalone",false)) {
            // Only in standalone mode
            // Read in Wiegand settings
            if(XPressEntry.g_aWF == null || XPressEntry.g_aWF.length == 0) {
                String strWF_INI = prefs.getString("wiegand_format", "");
                if (TextUtils.isEmpty(strWF_INI)) {
                    strWF_INI = Conversion.readRawTextFile(getActivity(), R.raw.wf_ini);
                }
                WiegandFormat WF = new WiegandFormat();
                WF.ReadWiegandFormats(strWF_INI);
                prefs.edit().putString("wiegand_format", strWF_INI).apply();
            }
            // Hide the server related views
            bottomBarLayout.setVisibility(View.GONE);
            connectionStatusView.setVisibility(View.GONE);
            btnSearch.setVisibility(View.GONE);

            checkServerHandler.postDelayed(rCheckServer, 2000);  // Retest fast the first time.
        }
        btnScan = view.findViewById(R.id.btnScan);
        // btnScan has to be assigned first because updateView dereferences it.
        updateView();

        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.enlarge);
        // REVERSE together with INFINITE makes the enlarge animation grow and shrink the prompt
        // without end.
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(Animation.INFINITE);
        tvPresentBadge.startAnimation(animation);

        // Tapping the status text runs a check at once and cancels the pending scheduled one.
        tv_freedom_connection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshFreedomBoardStatus();
            }
        });

        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                XPEPasswordValidator validator = XPEPasswordValidator.getInstance();
                // The search screen opens only when the validator reports true; a false result
                // leaves the screen unchanged.
                validator.validatePassword(Mode.MODE_SEARCH_USER, getActivity(), new XPEPasswordValidator.ValidatorCallback() {
                    @Override
                    public void onResult(boolean valid) {
                        if(valid){
                            openSearchFragment();
                        }
                    }
                });
            }
        });

        connectionStatusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the connection view asks the activity for a server update only when this
                // preference is on.
                if (prefs.getBoolean("update_lists_on_double_click", false)) {
                    ((BaseActivity) getActivity()).updateFromServer();
                }
            }
        });

        // The debug line is shown only when the freedom_debug preference is on.
        if(prefs.getBoolean("freedom_debug", false)) {
            tv_freedom_debug.setVisibility(View.VISIBLE);
        } else {
            tv_freedom_debug.setVisibility(View.GONE);
        }

        // Applies the current global mode. Any mode other than the two freedom cases leaves the
        // layout's defaults in place.
        switchModeUI(XPressEntry.g_Mode,view);
    }

    /**
     * Finds the status view through the activity each time and does nothing once the fragment is
     * detached. The text is the message, the current date and time, and ip:port, separated by
     * CRLF. An empty strDebug keeps the previous debug text, and every call in this class passes
     * "".
     */
    public void setFreedomBoardMessageAndColor(String strInput, int iBkColor, String strDebug) {
        if (isAdded()) {
            TextView tvFreedom = getActivity().findViewById(R.id.tv_freedom_connection);
            tvFreedom.setTextColor(iBkColor);
            String strDate = DateFormat.getDateTimeInstance().format(new Date());
            tvFreedom.setText(strInput + "\r\n" + strDate + "\r\n" + prefs.getString("freedom_ip", "") + ":" + prefs.getString("freedom_port", ""));
            if(!TextUtils.isEmpty(strDebug)) {
                tv_freedom_debug.setText(strDebug);
            }
        }
    }

     /**
      * Receives the task's result on this handler's thread. A null result shows red "not found",
      * while any non-null line, even an empty one, counts as found and turns green.
      */
     Handler freedomCheckResultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Activity activity = getActivity();
            if (isAdded() && activity != null) {
                Bundle bundle = msg.getData();
                String strFreedomResult = bundle.getString("FREEDOM_RESULT");
                String strResultMessage = getString(R.string.Freedom_Board_Not_Found);
                int bkColor = Color.RED;
                if (strFreedomResult != null) {
                    if (isAdded()) {
                        strResultMessage = getString(R.string.Freedom_Board_Found);
                    }
                    bkColor = Color.GREEN;
                }
                // Called after the isAdded and activity checks above, so getString and the view
                // lookup have an attached fragment.
                setFreedomBoardMessageAndColor(strResultMessage, bkColor, "");
                // a paused screen checks again when onResume posts the next check
                if (isResumed())
                    checkServerHandler.postDelayed(rCheckServer, iCheckServerInterval);
            }
        }
    };

    public void refreshFreedomBoardStatus() {
        // Cancels the pending scheduled check so a manual tap and the timer do not both start
        // tasks. If the fragment is detached, nothing is rescheduled and the loop stays stopped
        // until onResume or resetServerHandlerCallback posts again.
        checkServerHandler.removeCallbacks(rCheckServer);
        Activity activity = getActivity();
        if (isAdded() && activity != null) {
            setFreedomBoardMessageAndColor(getString(R.string.checking_Board), Color.YELLOW, "");
            // Passes the result handler, so the task reports back here instead of showing a toast.
            CheckFreedomBoardAsyncTask checkFreedomBoardAsyncTask = new CheckFreedomBoardAsyncTask(getActivity(), freedomCheckResultHandler, XPressEntry.getInstance().freedomConnectTimeout());
            String strURL = "http://";
            strURL += prefs.getString("freedom_ip", "");
            strURL += ":" + prefs.getString("freedom_port", "");
            strURL += "/status";
            // THREAD_POOL_EXECUTOR lets the check run in parallel instead of waiting behind other
            // AsyncTasks on the default serial executor.
            checkFreedomBoardAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, strURL);
        }
    }

    public void updateView() {
        // The scan button is visible only when barcode use is enabled.
        if (XPressEntry.getInstance().checkUseBarcode()) {
            btnScan.setVisibility(View.VISIBLE);
        } else {
            btnScan.setVisibility(View.GONE);
        }
    }

    public void updateStatus(String action) {
        // Guards calls that arrive before onViewCreated has set the view, such as those from
        // onResume ordering or the activity.
        if (connectionStatusView != null) {
            connectionStatusView.updateStatus(action);
        }
    }

    public void switchModeUI(Mode modeFreedom, View vw) {
        if (isAdded()) {
            Activity activity = getActivity();
            // Besides restyling, each case writes the chosen mode back to XPressEntry.g_Mode, so
            // the selection persists beyond this view.
            switch (modeFreedom) {
                case MODE_FREEDOM_ENTRY:
                    imgBtnBanner.setImageResource(R.drawable.entry_mode_banner);
                    imgBtnBanner.setBackgroundColor(ContextCompat.getColor(activity, R.color.white));
                    linearLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.EntryGreen));
                    tvPresentBadge.setTextColor(ContextCompat.getColor(activity, R.color.white));
                    tvPresentBadge.setText(R.string.msg_present_badge);
                    activity.setTitle(R.string.freedom_entry_lable);
                    XPressEntry.g_Mode = Mode.MODE_FREEDOM_ENTRY;
                    break;
                case MODE_FREEDOM_EXIT:
                    imgBtnBanner.setImageResource(R.drawable.exit_mode_banner);
                    imgBtnBanner.setBackgroundColor(ContextCompat.getColor(activity, R.color.black));
                    linearLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.ExitYellow));
                    tvPresentBadge.setTextColor(ContextCompat.getColor(activity, R.color.black));
                    tvPresentBadge.setText(R.string.msg_present_badge);
                    activity.setTitle(R.string.freedom_exit_lable);
                    XPressEntry.g_Mode = Mode.MODE_FREEDOM_EXIT;
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    private void openSearchFragment() {
        // Replaces the content of the EntryExitVerifyLayout container and hides this fragment. The
        // back stack entry lets Back bring this screen back.
        getFragmentManager().beginTransaction().replace(R.id.EntryExitVerifyLayout, new SearchUserFragment(), "SearchUserFragment").hide(this).addToBackStack("SearchUserFragment").commit();
    }
}
