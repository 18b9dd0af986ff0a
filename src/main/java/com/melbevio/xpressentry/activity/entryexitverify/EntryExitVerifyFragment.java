/*
 * Drives the main badge-presentation screen for the entry, exit, auto entry/exit and verification
 * modes. onViewCreated looks up the views, calls updateView to set button visibility, enabled
 * state and colours from XPressEntry flags and the default SharedPreferences, and then calls
 * switchModeUI to apply the mode's banner, title and door or zone label. setDoorLabel and
 * setZoneLabel call back into switchModeUI with the door-change or zone-change mode when no usable
 * id is stored, and that styling replaces the normal prompt. onResume registers local broadcast
 * receivers and the reader inactivity timer, and onPause removes both. Between onStart and onStop
 * the fragment is bound to LocationService, whose GPS status callbacks recolour the GPS button and
 * can swap the prompt text. The static XPressEntry fields g_Mode, bdisableScanSync and bnotifySync
 * are both read and written here, so other screens see the mode this fragment settles on.
 */
package com.melbevio.xpressentry.activity.entryexitverify;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.activity.common.BaseActivity;
import com.melbevio.xpressentry.activity.common.ConnectionStatusView;
import com.melbevio.xpressentry.activity.common.StartupActivity;
import com.melbevio.xpressentry.activity.common.UserValidationAsyncTask;
import com.melbevio.xpressentry.classes.Mode;
import com.melbevio.xpressentry.classes.UserInfo;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.db.DatabaseSingleton;
import com.melbevio.xpressentry.util.XPEPanicAlertHelper;
import com.melbevio.xpressentry.util.XPEPasswordValidator;
import com.melbevio.xpressentry.util.XPETimerUtils;
import com.melbevio.xpressentry.utils.location.GpsStatusInterface;
import com.melbevio.xpressentry.utils.location.LocationService;
import com.melbevio.xpressentry.utils.location.LocationUtil;

public class EntryExitVerifyFragment extends Fragment implements GpsStatusInterface {

    /**
     * Serves as the log tag, as the back-stack name for both fragment transactions, and as the tag
     * openVisitorFragment uses to find this fragment so it can hide it. The host must therefore
     * add this fragment under this tag.
     */
    public static final String TAG = "EntryExitVerifyFragment";
    private SharedPreferences prefs;
    /**
     * Set true in onResume and false in onPause. The search button checks it, so a click delivered
     * while the fragment is paused does not start the password check and fragment transaction.
     */
    private boolean bSafeTransitionState = true;
    ImageButton btnMrzScan;
    ImageButton btnOcrScan;
    ImageButton btnScan;
    ImageButton btnGPS;
    ImageButton btnZkteco;
    FloatingActionButton fabPanicAlarm;
    private TextView tvPresentBadge;
    private TextView tvDoorZone;
    private ImageButton imgBtnBanner;
    private ConnectionStatusView connectionStatusView;
    /**
     * The queue-counter and door receivers are created fresh in each onResume and are unregistered
     * and nulled in onPause, so each resume/pause pair registers them exactly once.
     */
    private BroadcastReceiver receiverUpdateQueueCounter;
    private BroadcastReceiver receiverUpdateDoor;
    private BroadcastReceiver receiverUpdateFPSenseorStatus;
    private LinearLayout linearLayout;
    private TextView txt_sync;
    private ImageButton btnSearch;
    private ImageButton btnVisitor;
    private ImageButton btnSearchByFingerprint;

    /**
     * The fingerprint timer frame is hidden in onViewCreated and again whenever its timer text is
     * tapped.
     */
    FrameLayout fl_fingerprint_timer;
    TextView tvFingerprintTimer;

    /**************************
     * GPS Background Service
     ******************************/

    LocationService mService;

    /**
     * Set when the bind in onStart succeeds and cleared in onStop.
     */
    boolean mBound = false;
    /*****************************
     * Close of GPS Background Service
     ************************************************/

    public EntryExitVerifyFragment() {
        // Required empty public constructor
    }

    /**
     * Loads prefs before any other callback can run. onViewCreated, updateView, setDoorLabel and
     * setZoneLabel all read it without a null check; only switchModeUI reloads it when it is null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_entry_exit_verify, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fragment hidden under VisitorFragment reports not visible, so in that case it leaves
        // the host's back button as it is.
        if (isVisible()) {
            ((BaseActivity) getActivity()).showBackButton(false);
        }

        // An "updateImage" broadcast refreshes the host activity's last-scan image and the queue
        // counter in the connection status view. The cast requires the host to be an
        // EntryExitVerifyActivity.
        IntentFilter countFilter = new IntentFilter();
        countFilter.addAction("updateImage");
        receiverUpdateQueueCounter = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ((EntryExitVerifyActivity) getActivity()).changeLastScanImage();
                // The action string is handed straight to ConnectionStatusView.updateStatus, which
                // picks what to show from it.
                updateStatus("com.melbevio.xpressentry.action.update_queue_counter");
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiverUpdateQueueCounter, countFilter);

        IntentFilter doorFilter = new IntentFilter();
        doorFilter.addAction("com.melbevio.xpressentry.action.UPDATE_DOOR");
        receiverUpdateDoor = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                setDoorLabel();
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiverUpdateDoor, doorFilter);
        // When doors follow GPS location, the door label is refreshed on every resume as well as
        // on each UPDATE_DOOR broadcast.
        if(XPressEntry.getInstance().isDoorBasedOnGpsLocation()){
            setDoorLabel();
        }

        bSafeTransitionState = true;
        // The timer callback logs the user off through the host, which must be a BaseActivity. The
        // timer is disposed in onPause, so it is only armed while the screen is resumed.
        XPETimerUtils.get().setReaderInactivityTimer(new XPETimerUtils.ReaderInactivityTimerCallback() {
            @Override
            public void onRun() {
                ((BaseActivity) getActivity()).logOffUser(false);
            }
        });

        // Refreshes the queue counter each time the screen comes back to the foreground.
        updateStatus("com.melbevio.xpressentry.action.update_queue_counter");

    }

    @Override
    public void onPause() {
        super.onPause();

        // Each receiver is unregistered only if it was registered and is then nulled, so a second
        // onPause without an onResume in between does nothing.
        if (receiverUpdateQueueCounter != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiverUpdateQueueCounter);
            receiverUpdateQueueCounter = null;
        }

        if (receiverUpdateDoor != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiverUpdateDoor);
            receiverUpdateDoor = null;
        }

        if (receiverUpdateFPSenseorStatus != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiverUpdateFPSenseorStatus);
            receiverUpdateFPSenseorStatus = null;
        }

        // Clearing the flag makes search clicks no-ops until the next onResume.
        bSafeTransitionState = false;
        // Stops the inactivity timer so it cannot log the user off while this screen is paused.
        XPETimerUtils.get().disposeReaderInactivityTimer();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Every view field must be looked up before updateView runs, because updateView reads all
        // of them without null checks.
        super.onViewCreated(view, savedInstanceState);

        linearLayout = view.findViewById(R.id.present_badge_layout);
        imgBtnBanner = view.findViewById(R.id.imageButton);
        tvPresentBadge = view.findViewById(R.id.tv_present_badge);
        tvDoorZone = view.findViewById(R.id.door_zone_label);
        btnSearch = view.findViewById(R.id.btnSearch);
        btnVisitor = view.findViewById(R.id.btnVisitor);
        btnSearchByFingerprint = view.findViewById(R.id.btnSearchByFingerprint);
        txt_sync= view.findViewById(R.id.txt_sync);
        btnScan = view.findViewById(R.id.btnScan);
        btnOcrScan = view.findViewById(R.id.btnOcrScan);
        btnMrzScan = view.findViewById(R.id.btnMrzScan);
        btnGPS = view.findViewById(R.id.btnGps);
        btnZkteco = view.findViewById(R.id.btnZkteco);
        connectionStatusView = view.findViewById(R.id.connectionStatusView);
        fabPanicAlarm=view.findViewById(R.id.fab_panic_alarm);
        tvFingerprintTimer=view.findViewById(R.id.tvFingerprintTimer);
        fl_fingerprint_timer=view.findViewById(R.id.fl_fingerprint_timer);

        // updateView runs first and switchModeUI runs last. The mode-specific colours, texts and
        // title set by switchModeUI therefore win over updateView's generic ones.
        updateView();

        ((EntryExitVerifyActivity) getActivity()).changeLastScanImage();

        updateStatus("com.melbevio.xpressentry.action.update_queue_counter");

        // The badge prompt pulses forever: the enlarge animation plays forward, then in reverse,
        // then repeats.
        Animation animationGrow = AnimationUtils.loadAnimation(getActivity(), R.anim.enlarge);
        animationGrow.setRepeatMode(Animation.REVERSE);
        animationGrow.setRepeatCount(Animation.INFINITE);
        tvPresentBadge.startAnimation(animationGrow);
        // Builds the sync reminder. With hourTime 2 and minTime 15 it reads "<last_sync> 2 hour 15
        // min <please_sync_device>". With hourTime 0 the hour part is dropped and it reads
        // "<last_sync> 15 min <please_sync_device>". updateView and every styled mode in
        // switchModeUI build the same text.
        if(XPressEntry.bnotifySync) {
            txt_sync.setVisibility(View.VISIBLE);
            String syncTxt;
            if(XPressEntry.hourTime>0) {
                syncTxt=this.getResources().getString(R.string.last_sync) + " "+ String.valueOf(XPressEntry.hourTime)+" hour "+String.valueOf(XPressEntry.minTime)+ " min "+ this.getResources().getString(R.string.please_sync_device);
            }else{
                syncTxt=this.getResources().getString(R.string.last_sync) + " "+ String.valueOf(XPressEntry.minTime) + " min "+ this.getResources().getString(R.string.please_sync_device);
            }

            txt_sync.setText(syncTxt);
        }else{
            txt_sync.setVisibility(View.GONE);
        }
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acts only while the fragment is resumed. The search screen opens only after the
                // password check for MODE_SEARCH_USER reports success; a failed check does
                // nothing.
                if (bSafeTransitionState) {
                    XPEPasswordValidator.getInstance().validatePassword(Mode.MODE_SEARCH_USER,
                            getActivity(), new XPEPasswordValidator.ValidatorCallback() {
                                @Override
                                public void onResult(boolean isValidated) {
                                    if (isValidated) {
                                        openSearchUserFragment();
                                    }

                                }
                            });
                }
            }
        });

        btnVisitor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the clicked view so that the non-null check in openVisitorFragment
                // passes. Passing no bundle means the visitor screen gets no arguments.
                openVisitorFragment(view, null);
            }
        });

        btnSearchByFingerprint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        btnZkteco.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the face activity by its explicit class name. Request code 31 is sent
                // both as an extra and as the request code, and onActivityResult matches on the
                // same 31.
                Intent intent = new Intent();
                intent.setClassName("com.melbevio.xpressentry", "com.melbevio.xpressentry.biometrics.zkteco.activity.EntryExitSingleFaceActivity");
                intent.putExtra("requestCode", 31);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    intent.removeFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                startActivityForResult(intent, 31);
            }
        });

        connectionStatusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A single click on the status view triggers a server update, but only when
                // update_lists_on_double_click is true. The preference defaults to false, so
                // clicks do nothing until it is set.
                if (prefs.getBoolean("update_lists_on_double_click", false)) {
                    ((BaseActivity) getActivity()).updateFromServer();
                }
            }
        });
        tvFingerprintTimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fl_fingerprint_timer.setVisibility(View.GONE);
            }
        });
        // The fingerprint timer starts hidden on every view creation.
        fl_fingerprint_timer.setVisibility(View.GONE);

        // Shows the server connection state recorded in the static flag, so the status view is
        // correct before any connection broadcast arrives.
        updateStatus(XPressEntry.g_bConnectedToServer ? "com.melbevio.xpressentry.action.server_connected" : "com.melbevio.xpressentry.action.server_disconnected");

        // Applies the current global mode. switchModeUI may rewrite XPressEntry.g_Mode, for
        // example turning exit into entry when exit mode is disabled.
        switchModeUI(XPressEntry.g_Mode, view);

    }

    /**
     * Adds VisitorFragment on top of this one and hides this one instead of replacing it, so this
     * fragment keeps its view and state and reappears when the back stack pops. A null view makes
     * the call do nothing, and a null bundle leaves the visitor fragment without arguments.
     */
    public void openVisitorFragment(View v, Bundle bundle) {

        if (v != null) {
            VisitorFragment visitorFragment = new VisitorFragment();
            if (bundle != null) {
                visitorFragment.setArguments(bundle);
            }

            // Finds this fragment by TAG so the same transaction can hide it. If the fragment was
            // not added under TAG, the lookup returns null.
            Fragment currentFragment = getFragmentManager().findFragmentByTag(TAG);
            getFragmentManager().beginTransaction()
                    .add(R.id.EntryExitVerifyLayout, visitorFragment, "VisitorFragment").hide(currentFragment)
                    .addToBackStack(TAG).commit();
        }
    }

    /**
     * Handles only request 31 with RESULT_OK. The returned UserInfo's badge number and the global
     * facility code are validated by UserValidationAsyncTask, with the UserInfo passed along under
     * "user_details".
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 31 && resultCode == Activity.RESULT_OK) {
            // The result intent is read without a null check, so a RESULT_OK result must carry
            // data.
            UserInfo userInfo = data.getParcelableExtra("user_info");
            if (userInfo != null) {
                String facilityCode = XPressEntry.g_FacilityCode;
                Bundle extras = new Bundle();
                final String badge = userInfo.getsBadgeNo();

                extras.putParcelable("user_details", userInfo);
                UserValidationAsyncTask task = new UserValidationAsyncTask(getActivity(), extras);

                // THREAD_POOL_EXECUTOR lets this validation run in parallel instead of waiting
                // behind other AsyncTasks on the default serial executor.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{ badge, facilityCode});
            }

        }
    }

    /**
     * Forwards an action string to the connection status view. It is used for both the queue
     * counter and the server connected/disconnected state.
     */
    public void updateStatus(String status) {
        connectionStatusView.updateStatus(status);
    }

    /**
     * Recomputes the whole screen from global flags and preferences, in this order: button
     * visibility and enabled state, mode colours, the red scan-disabled override, the sync
     * reminder, the GPS away text, and the panic button. Later steps can overwrite the badge text
     * and colours set by earlier ones.
     */
    public void updateView() {

        // disabling GPS functionality if location tracking is not enabled
        if(XPressEntry.getInstance().isLocationTrackingEnabled()){
            btnGPS.setVisibility(View.VISIBLE);
        }else{
            // With location tracking off, any location progress or no-GPS dialog still on screen
            // is dismissed along with the GPS button.
            LocationUtil.get().hideLocationFetchProgress();
            LocationUtil.get().hideNoGPSLocationDialogs();
            btnGPS.setVisibility(View.GONE);
        }

        if(!XPressEntry.getInstance().isDoorBasedOnGpsLocation()){
           // Dismisses GPS door dialogs when doors are not chosen by GPS location.
           LocationUtil.get().hideGPSDoorDialogs();
        }
        if (XPressEntry.getInstance().checkUseOcrScan()) {
            btnOcrScan.setVisibility(View.VISIBLE);
        } else {
            btnOcrScan.setVisibility(View.GONE);
        }

        if (XPressEntry.getInstance().checkUseMrzScan()) {
            btnMrzScan.setVisibility(View.VISIBLE);
        } else {
            btnMrzScan.setVisibility(View.GONE);
        }

        if (XPressEntry.getInstance().checkUseBarcode()) {
            btnScan.setVisibility(View.VISIBLE);
        } else {
            btnScan.setVisibility(View.GONE);
        }
        XPressEntry.getInstance().isZKTecoFaceMatchingEnabled();
        // While scanning is disabled pending a sync, every input button is disabled. Visibility is
        // handled separately, so a visible button can still be disabled.
        if (XPressEntry.bdisableScanSync) {
            btnScan.setEnabled(false);
            btnSearch.setEnabled(false);
            btnOcrScan.setEnabled(false);
            btnMrzScan.setEnabled(false);
            btnSearchByFingerprint.setEnabled(false);
            btnVisitor.setEnabled(false);
            btnGPS.setEnabled(false);
        } else {
            btnScan.setEnabled(true);
            btnSearch.setEnabled(true);
            btnOcrScan.setEnabled(true);
            btnMrzScan.setEnabled(true);
            btnSearchByFingerprint.setEnabled(true);
            btnVisitor.setEnabled(true);
            btnGPS.setEnabled(true);
        }

        // These three buttons default to hidden; each appears only when its preference is true.
        if (prefs.getBoolean("enable_search", false)) {
            btnSearch.setVisibility(View.VISIBLE);
        } else {
            btnSearch.setVisibility(View.GONE);
        }

        if (prefs.getBoolean("visitor_name_entry", false)) {
            btnVisitor.setVisibility(View.VISIBLE);
        } else {
            btnVisitor.setVisibility(View.GONE);
        }

        if (prefs.getBoolean("fingerprint_lookup", false)) {
            btnSearchByFingerprint.setVisibility(View.VISIBLE);
        } else {
            btnSearchByFingerprint.setVisibility(View.GONE);
        }
        // Exit mode uses yellow with black text and verification uses blue with black text. Every
        // other mode, including auto entry/exit and the door-change modes, falls to green with
        // white text.
        if (XPressEntry.g_Mode == Mode.MODE_EXIT) {
            linearLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.ExitYellow));
            tvPresentBadge.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
            txt_sync.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.ExitYellow));
            txt_sync.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
        } else if (XPressEntry.g_Mode == Mode.MODE_VERIFICATION) {
            linearLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.VerifyBlue));
            tvPresentBadge.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
            txt_sync.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.VerifyBlue));
            txt_sync.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
        } else {
            linearLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.EntryGreen));
            tvPresentBadge.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            txt_sync.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.EntryGreen));
            txt_sync.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        }

        // Disabled scanning overrides the mode colours with red and replaces the prompt with the
        // sync-required message.
        if (XPressEntry.bdisableScanSync) {
            tvPresentBadge.setText(R.string.scan_disabled_please_sync_to_server);
            tvPresentBadge.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
            linearLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.Red));
            txt_sync.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.Red));
            txt_sync.setTextColor(ContextCompat.getColor(getContext(), R.color.black));

        } else {
            // The text colour is set again here because the branch above may have changed it, and
            // setPresentBadgeText only changes the text.
            if ((XPressEntry.g_Mode == Mode.MODE_EXIT) || (XPressEntry.g_Mode == Mode.MODE_VERIFICATION)) {
                tvPresentBadge.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
            } else {
                tvPresentBadge.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            }
            setPresentBadgeText(tvPresentBadge, getContext().getString(R.string.msg_present_badge));
        }


        if(XPressEntry.bnotifySync) {
        	txt_sync.setVisibility(View.VISIBLE);

            String syncTxt;
            if(XPressEntry.hourTime>0) {
                syncTxt=this.getResources().getString(R.string.last_sync)+" "+String.valueOf(XPressEntry.hourTime)+" hour "+String.valueOf(XPressEntry.minTime)+ " min "+ this.getResources().getString(R.string.please_sync_device);
            }else{
                syncTxt=this.getResources().getString(R.string.last_sync)+ " "+String.valueOf(XPressEntry.minTime)  +" min "+ this.getResources().getString(R.string.please_sync_device);
            }

            txt_sync.setText(syncTxt);
        }else{
        	txt_sync.setVisibility(View.GONE);
        }
        // Runs after the badge text above; a door away by GPS replaces it, and the present-badge
        // prompt comes back only while scanning is enabled.
        checkForGpsStatusText();

        checkPanicButtonStatus();
    }

    /**
     * Uses the custom_present_badge preference when it is non-empty, otherwise the given default.
     * For example, if the preference holds "Tap card", the prompt shows "Tap card"; an unset or
     * empty preference shows msg_present_badge.
     */
    private void setPresentBadgeText(final TextView tvPresentBadge, final String sDefText) {
        String sCustomText = prefs.getString("custom_present_badge", "");

        if (sCustomText.isEmpty()) {
            tvPresentBadge.setText(sDefText);
        } else {
            tvPresentBadge.setText(sCustomText);
        }
    }

    /**
     * Styles the screen for a requested mode and, as a side effect, writes the effective mode into
     * XPressEntry.g_Mode. Entry, exit and auto modes call setDoorLabel, which can re-enter this
     * method with MODE_DOOR_CHANGE. Verification calls setZoneLabel, which can re-enter with
     * MODE_ZONE_CHANGE. The change cases call neither label method, so the re-entry stops after
     * one level.
     */
    public void switchModeUI(Mode mode, View view) {
        final String DISABLE_EXIT_MODE = "disable_exit_mode";

        Activity activity = getActivity();

        // prefs may still be null if this runs before onCreateView, so it is loaded on demand.
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        }
        boolean disableExitMode = prefs.getBoolean(DISABLE_EXIT_MODE, false);

        Mode tempMode = mode;
        // With disable_exit_mode set, a request for MODE_EXIT is handled and stored as MODE_ENTRY;
        // other modes pass through unchanged.
        if ((mode == Mode.MODE_EXIT) && disableExitMode) {
            tempMode = Mode.MODE_ENTRY;
        }

        // getView() is null before the view exists or after it is destroyed. Calls from
        // setDoorLabel or setZoneLabel at such times skip all styling and leave g_Mode untouched.
        if (view != null) {
            switch (tempMode) {
                case MODE_ENTRY:

                    XPressEntry.g_Mode = Mode.MODE_ENTRY;

                    Drawable imgId = ContextCompat.getDrawable(getContext(), R.drawable.entry_mode_banner);

                    imgBtnBanner.setImageDrawable(imgId);
                    if(XPressEntry.bnotifySync) {
                    	txt_sync.setVisibility(View.VISIBLE);
                    	txt_sync.setBackgroundColor(ContextCompat.getColor(activity,R.color.EntryGreen));
                        txt_sync.setTextColor(ContextCompat.getColor(activity,R.color.white));

                        String syncTxt;
                        if(XPressEntry.hourTime>0) {
                            syncTxt=this.getResources().getString(R.string.last_sync)+" "+String.valueOf(XPressEntry.hourTime)+" hour "+String.valueOf(XPressEntry.minTime)+ " min "+ this.getResources().getString(R.string.please_sync_device);
                        }else{
                            syncTxt=this.getResources().getString(R.string.last_sync)+ " "+String.valueOf(XPressEntry.minTime)  +" min "+ this.getResources().getString(R.string.please_sync_device);
                        }

                        txt_sync.setText(syncTxt);
                    }else{
                    	txt_sync.setVisibility(View.GONE);
                    }

                    // Disabled scanning turns the sync reminder and badge area red and shows the
                    // sync-required prompt instead of the entry prompt.
                    if (XPressEntry.bdisableScanSync) {
                        txt_sync.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.Red));
                        txt_sync.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                        tvPresentBadge.setText(R.string.scan_disabled_please_sync_to_server);
                        tvPresentBadge.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                        linearLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.Red));
                    } else {
                        imgBtnBanner.setBackgroundColor(ContextCompat.getColor(activity, R.color.white));
                        linearLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.EntryGreen));
                        tvPresentBadge.setTextColor(ContextCompat.getColor(activity, R.color.white));
                        setPresentBadgeText(tvPresentBadge, getContext().getString(R.string.msg_present_badge));
                    }
                    activity.setTitle(R.string.entry_exit_label);
                    // Sets the door label after the entry styling. If no usable door is stored, it
                    // switches the screen to door-change styling.
                    setDoorLabel();

                    // Runs last so that the away-from-door message replaces the prompt when GPS
                    // reports the device away from its door.
                    checkForGpsStatusText();

                    break;
                case MODE_EXIT:
                    XPressEntry.g_Mode = Mode.MODE_EXIT;

                    imgId = ContextCompat.getDrawable(getContext(), R.drawable.exit_mode_banner);

                    imgBtnBanner.setImageDrawable(imgId);
                    if(XPressEntry.bnotifySync) {
                    	txt_sync.setVisibility(View.VISIBLE);
                    	txt_sync.setBackgroundColor(ContextCompat.getColor(activity,R.color.ExitYellow));
                    	txt_sync.setTextColor(ContextCompat.getColor(activity,R.color.black));

                        String syncTxt;
                        if(XPressEntry.hourTime>0) {
                            syncTxt=this.getResources().getString(R.string.last_sync)+" "+String.valueOf(XPressEntry.hourTime)+" hour "+String.valueOf(XPressEntry.minTime)+ " min "+ this.getResources().getString(R.string.please_sync_device);
                        }else{
                            syncTxt=this.getResources().getString(R.string.last_sync)+ " "+String.valueOf(XPressEntry.minTime)  +" min "+ this.getResources().getString(R.string.please_sync_device);
                        }

                        txt_sync.setText(syncTxt);
                    }else{
                    	txt_sync.setVisibility(View.GONE);
                    }

                    if (XPressEntry.bdisableScanSync) {
                        txt_sync.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.Red));
                        txt_sync.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                        tvPresentBadge.setText(R.string.scan_disabled_please_sync_to_server);
                        tvPresentBadge.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                        linearLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.Red));
                    } else {
                        imgBtnBanner.setBackgroundColor(ContextCompat.getColor(activity, R.color.black));
                        linearLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.ExitYellow));
                        tvPresentBadge.setTextColor(ContextCompat.getColor(activity, R.color.black));
                        setPresentBadgeText(tvPresentBadge, getContext().getString(R.string.msg_present_badge));
                    }
                    activity.setTitle(R.string.entry_exit_label);
                    setDoorLabel();

                    checkForGpsStatusText();

                    break;
                // Auto entry/exit reuses the entry banner and green colours but has its own title.
                // Unlike entry and exit, it does not run the GPS away-text check here.
                case MODE_AUTO_ENTRY_EXIT:

                    XPressEntry.g_Mode = Mode.MODE_AUTO_ENTRY_EXIT;

                    imgId = ContextCompat.getDrawable(getContext(), R.drawable.entry_mode_banner);

                    imgBtnBanner.setImageDrawable(imgId);
                    if(XPressEntry.bnotifySync) {
                    	txt_sync.setVisibility(View.VISIBLE);
                    	txt_sync.setBackgroundColor(ContextCompat.getColor(activity,R.color.EntryGreen));
                    	txt_sync.setTextColor(ContextCompat.getColor(activity,R.color.black));

                        String syncTxt;
                        if(XPressEntry.hourTime>0) {
                            syncTxt=this.getResources().getString(R.string.last_sync)+" "+String.valueOf(XPressEntry.hourTime)+" hour "+String.valueOf(XPressEntry.minTime)+ " min "+ this.getResources().getString(R.string.please_sync_device);
                        }else{
                            syncTxt=this.getResources().getString(R.string.last_sync)+ " "+String.valueOf(XPressEntry.minTime)  +" min "+ this.getResources().getString(R.string.please_sync_device);
                        }

                        txt_sync.setText(syncTxt);
                    }else{
                    	txt_sync.setVisibility(View.GONE);
                    }

                    if (XPressEntry.bdisableScanSync) {
                        txt_sync.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.Red));
                        txt_sync.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                        tvPresentBadge.setText(R.string.scan_disabled_please_sync_to_server);
                        tvPresentBadge.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                        linearLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.Red));
                    } else {
                        imgBtnBanner.setBackgroundColor(ContextCompat.getColor(activity, R.color.white));
                        linearLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.EntryGreen));
                        tvPresentBadge.setTextColor(ContextCompat.getColor(activity, R.color.white));
                        setPresentBadgeText(tvPresentBadge, getContext().getString(R.string.msg_present_badge));
                    }
                    activity.setTitle(R.string.auto_entry_exit_label);
                    setDoorLabel();

                    break;

                // Verification styling mirrors the other modes but uses the verify banner and
                // blue, and labels a zone instead of a door.
                case MODE_VERIFICATION:
                    XPressEntry.g_Mode = Mode.MODE_VERIFICATION;

                    imgBtnBanner.setImageResource(R.drawable.verify1080);

                    if (XPressEntry.bdisableScanSync) {
                        txt_sync.setBackgroundColor(ContextCompat.getColor(activity, R.color.Red));
                        txt_sync.setTextColor(ContextCompat.getColor(activity, R.color.black));
                        tvPresentBadge.setText(R.string.scan_disabled_please_sync_to_server);
                        tvPresentBadge.setTextColor(ContextCompat.getColor(activity, R.color.black));
                        linearLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.Red));
                    } else {
                        imgBtnBanner.setBackgroundColor(ContextCompat.getColor(activity, R.color.black));
                        linearLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.VerifyBlue));
                        tvPresentBadge.setTextColor(ContextCompat.getColor(activity, R.color.black));
                        setPresentBadgeText(tvPresentBadge, getContext().getString(R.string.msg_present_badge));
                    }

                    if(XPressEntry.bnotifySync) {
                    	txt_sync.setVisibility(View.VISIBLE);

                        String syncTxt;
                        if(XPressEntry.hourTime>0) {
                            syncTxt=this.getResources().getString(R.string.last_sync) + " "+ String.valueOf(XPressEntry.hourTime)+" hour "+String.valueOf(XPressEntry.minTime)+ " min "+ this.getResources().getString(R.string.please_sync_device);
                        }else{
                            syncTxt=this.getResources().getString(R.string.last_sync) +" "+ String.valueOf(XPressEntry.minTime) + " min "+ this.getResources().getString(R.string.please_sync_device);
                        }

                        txt_sync.setText(syncTxt);
                    }else{
                    	txt_sync.setVisibility(View.GONE);
                    }


                    activity.setTitle(R.string.verification_label);
                    // May switch the screen to zone-change styling when no usable zone is stored.
                    setZoneLabel();
                    break;

                // Resets g_Mode to entry, shows the neutral banner on black, and replaces the
                // prompt with a large yellow message asking for a door. set_manway decides whether
                // the door can be picked on the device or must come from the server.
                case MODE_DOOR_CHANGE:
                    XPressEntry.g_Mode = Mode.MODE_ENTRY;

                    // Reset ui to default and ask for a door
                    imgBtnBanner.setImageResource(R.drawable.xpressentry_banner);
                    imgBtnBanner.setBackgroundColor(ContextCompat.getColor(activity, R.color.black));
                    linearLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.black));

                    // TextView.setTextSize(float) is in scaled pixels, so this is 50 sp.
                    tvPresentBadge.setTextSize(50);
                    if (prefs.getBoolean("set_manway", false)) {
                        tvPresentBadge.setText(R.string.msg_select_door);
                    } else {
                        tvPresentBadge.setText(R.string.door_Must_Be_Set_From_Server);
                    }
                    tvPresentBadge.setTextColor(ContextCompat.getColor(activity, R.color.ExitYellow));
                    break;

                // Like the door-change case: resets g_Mode to verification and asks for a zone,
                // which must come from the server.
                case MODE_ZONE_CHANGE:
                    XPressEntry.g_Mode = Mode.MODE_VERIFICATION;

                    // Reset ui to default and ask for a zone
                    imgBtnBanner.setImageResource(R.drawable.xpressentry_banner);
                    imgBtnBanner.setBackgroundColor(ContextCompat.getColor(activity, R.color.black));
                    linearLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.black));

                    tvPresentBadge.setTextSize(50);
                    tvPresentBadge.setTextColor(ContextCompat.getColor(activity, R.color.ExitYellow));
                    tvPresentBadge.setText(R.string.zone_Must_Be_Set_From_Server);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Resolves the door to show. It uses current_door_id if that is set and names a door,
     * otherwise copies default_door_id into current_door_id. With neither, or with an empty doors
     * table, it switches to door-change styling. Both 0 and -1 mean "unset": -1 is the missing-key
     * default and 0 is written when a stored door has no name.
     */
    public void setDoorLabel() {

        try {
            if (DatabaseSingleton.get().getTableCount("doors") > 0) {
                int doorId;

                doorId = prefs.getInt("current_door_id", -1);
                if ((doorId != 0) && (doorId != -1)) {
                    String doorName = DatabaseSingleton.get().getDoorName(doorId);
                    if (!doorName.isEmpty()) {
                        String door_String = getString(R.string.door) + ": " + doorName;
                        // A label longer than 90 characters is shrunk to 22 sp so it fits.
                        if(door_String.length() > 90) {
                            tvDoorZone.setTextSize(22);
                        }
                        tvDoorZone.setText(door_String);
                    } else {
                        tvDoorZone.setText(R.string.set_door);
                        // Storing 0 makes the next call skip the current door and try the default.
                        // For example, current 5 with an empty name stores 0, and the next call
                        // reads 0 and falls back to default_door_id.
                        prefs.edit().putInt("current_door_id", 0).apply();
                        switchModeUI(Mode.MODE_DOOR_CHANGE, getView());
                    }
                } else {

                    doorId = prefs.getInt("default_door_id", -1);
                    if ((doorId != 0) && (doorId != -1)) {
                        // The default door is copied into current_door_id and shown.
                        prefs.edit().putInt("current_door_id", doorId).apply();
                        tvDoorZone.setText(getString(R.string.door) + ": " + DatabaseSingleton.get().getDoorName(doorId));
                    } else {
                        switchModeUI(Mode.MODE_DOOR_CHANGE, getView());
                        tvDoorZone.setText(R.string.set_door);
                    }
                }
            } else {
                // This value is short-lived: the door-change case in switchModeUI immediately
                // overwrites g_Mode with MODE_ENTRY, provided the view exists.
                XPressEntry.g_Mode = Mode.MODE_DOOR_CHANGE;
                switchModeUI(Mode.MODE_DOOR_CHANGE, getView());
            }
        } catch (Exception e) {
            // Any failure while reading doors, such as a database error, is logged and sends the
            // user back to StartupActivity.
            Log.e(TAG, "onCreateView: ", e);
            startActivity(new Intent(getActivity(), StartupActivity.class));
        }
    }

    /**
     * Same resolution as setDoorLabel, but for zones: current_verify_zone_id first, then
     * default_zone_id, with 0 and -1 both meaning unset, and zone-change styling when nothing
     * usable is found or the zones table is empty.
     */
    public void setZoneLabel() {

        try {
            if (DatabaseSingleton.get().getTableCount("zones") > 0) {
                int zoneId;

                zoneId = prefs.getInt("current_verify_zone_id", -1);
                if ((zoneId != 0) && (zoneId != -1)) {
                    String zoneName = DatabaseSingleton.get().getZoneName(zoneId);
                    if (!zoneName.isEmpty()) {
                        String zone_String = getString(R.string.zone) + ": " + zoneName;
                        if(zone_String.length() > 90) {
                            tvDoorZone.setTextSize(22);
                        }
                        tvDoorZone.setText(zone_String);
                    } else {
                        tvDoorZone.setText(R.string.set_zone);
                        prefs.edit().putInt("current_verify_zone_id", 0).apply();
                        switchModeUI(Mode.MODE_ZONE_CHANGE, getView());
                    }
                } else {

                    zoneId = prefs.getInt("default_zone_id", -1);
                    if ((zoneId != 0) && (zoneId != -1)) {
                        prefs.edit().putInt("current_verify_zone_id", zoneId).apply();
                        DatabaseSingleton.get().getZoneName(zoneId);
                    } else {
                        switchModeUI(Mode.MODE_ZONE_CHANGE, getView());
                        tvDoorZone.setText(R.string.set_zone);
                    }
                }
            } else {
                // The zone-change case in switchModeUI then overwrites this with MODE_VERIFICATION
                // when the view exists.
                XPressEntry.g_Mode = Mode.MODE_ZONE_CHANGE;
                switchModeUI(Mode.MODE_ZONE_CHANGE, getView());
            }
        } catch (Exception e) {
            // Failures while reading zones are handled the same way as for doors: logged, then a
            // restart at StartupActivity.
            Log.e(TAG, "onCreateView: ", e);
            startActivity(new Intent(getActivity(), StartupActivity.class));
        }
    }

    /**
     * Unlike the visitor screen, this replaces the fragment. Its view is destroyed and rebuilt
     * when the back stack pops, so onViewCreated runs again.
     */
    private void openSearchUserFragment() {
        getFragmentManager().beginTransaction()
                .replace(R.id.EntryExitVerifyLayout, new SearchUserFragment(), "SearchUserFragment")
                .addToBackStack(TAG).commit();
    }

    /**
     * Sets the prompt by priority. The away-from-door message comes first when doors follow GPS
     * and the service reports the device away. Otherwise the normal prompt is shown, but only
     * while scanning is enabled, so the sync-required message is left in place.
     */
    private void checkForGpsStatusText() {
        if ((XPressEntry.getInstance().isDoorBasedOnGpsLocation()) && (LocationService.m_bLocationIsAway)) {
            tvPresentBadge.setText(getString(R.string.gps_not_near_door));
        }
        else if (!XPressEntry.bdisableScanSync) {
            setPresentBadgeText(tvPresentBadge, getActivity().getString(R.string.msg_present_badge));
        }
    }

    private void checkPanicButtonStatus(){
        // The panic helper is given the on-screen button to set up.
        XPEPanicAlertHelper.getInstance(getActivity()).handleOnscreenPanicButtonPress(fabPanicAlarm);
    }


    /**
     * Binds only when location tracking is enabled. onStop unbinds whenever this bind succeeded,
     * connected or not.
     */
    @Override
    public void onStart() {
        // Binds only when location tracking is enabled; bindService returns whether the bind was
        // requested, and that result is kept in mBound.
        super.onStart();
        // Bind to LocationService
        if(XPressEntry.getInstance().isLocationTrackingEnabled()) {
            Intent intent = new Intent(getActivity(), LocationService.class);
            mBound = getActivity().bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removes this fragment as the GPS callback before unbinding, so the service stops calling
        // into a stopped fragment. mService may still be null if the connection never completed.
        if (mBound) {
            if(mService!=null)
                mService.removeGPSStatusCallbacks();

            getActivity().unbindService(connection);
            mBound = false;
        }

    }

    /**
     * LocationService runs in this process, so the binder can be cast to its LocationServiceBinder
     * to reach the service directly. Once connected, this fragment receives its GPS status and
     * Google Play error callbacks.
     */
    private final ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocationService.LocationServiceBinder binder = (LocationService.LocationServiceBinder) service;
            mService = binder.getService();
            mService.setGPSStatusCallbacks(EntryExitVerifyFragment.this);

            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
        }
    };

    /**
     * The prompt is refreshed on every status change. The button recolouring is skipped when the
     * fragment is no longer attached to an activity.
     */
    @Override
    public void onGpsStatusChanged(int status) {

        checkForGpsStatusText();

        Activity activity = getActivity();

        if (activity != null) {

            // Status codes reported by LocationService
            switch (status) {
                // GPS button colours: grey for the default state and for a fetch that has started,
                // green inside the door circle, orange within 4 metres, red outside 4 metres, and
                // black when the fetch has finished.
                case XPressEntry.ACTION_GPS_LOCATION_DEFAULT:
                    btnGPS.setColorFilter(ContextCompat.getColor(activity, R.color.grey), PorterDuff.Mode.SRC_IN);
                    break;
                case XPressEntry.ACTION_GPS_LOCATION_INSIDE_CIRCLE:
                    btnGPS.setColorFilter(ContextCompat.getColor(activity, R.color.EntryGreen), PorterDuff.Mode.SRC_IN);
                    break;
                case XPressEntry.ACTION_GPS_LOCATION_WITHIN_4_METER:
                    btnGPS.setColorFilter(ContextCompat.getColor(activity, R.color.Orange), PorterDuff.Mode.SRC_IN);
                    break;
                case XPressEntry.ACTION_GPS_LOCATION_OUTSIDE_4_METER:
                    btnGPS.setColorFilter(ContextCompat.getColor(activity, R.color.Red), PorterDuff.Mode.SRC_IN);
                    break;
                case XPressEntry.ACTION_GPS_LOCATION_NOT_FOUND:
                    // When no location could be found, any fetch progress is dismissed before the
                    // no-location dialog is shown.
                    LocationUtil.get().hideLocationFetchProgress();
                    LocationUtil.get().showNoLocationDialog(getActivity());
                    break;
                case XPressEntry.ACTION_GPS_LOCATION_NOT_ADDED_TO_DOOR:
                    // The missing door-location dialog is shown only when doors are chosen by GPS
                    // location; otherwise this status is ignored.
                    if(XPressEntry.getInstance().isDoorBasedOnGpsLocation()){
                      LocationUtil.get().showNoDoorLocationDialog(getActivity());
                    }
                    break;
                case XPressEntry.ACTION_GPS_LOCATION_FETCH_STARTED:
                    btnGPS.setColorFilter(ContextCompat.getColor(activity, R.color.grey), PorterDuff.Mode.SRC_IN);
                    break;
                case XPressEntry.ACTION_GPS_LOCATION_FETCH_FINISHED:
                    btnGPS.setColorFilter(ContextCompat.getColor(activity, R.color.black), PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onGooglePlayError(int errorCode) {
        // Passes the Google Play services error code to a dialog that reports it.
        LocationUtil.get().showGoogleServiceErrorDialog(getActivity(), errorCode);
    }
}
