/*
 * Runs the multi-user entry or exit screen: each scanned person becomes a MultiUserItem row in a
 * RecyclerView, with a status (1 allowed, 2 denied, 3 not found), a validation tone and optional
 * temperature or form-field requirements. Submit and deny go through a confirm step and then hand
 * the whole list to the host MultiUserEntryActivity's openValidation with mode 1 or 2. The row
 * list, its adapter, the preferences and the static XPressEntry.g_Mode are shared by the view,
 * swipe, click and result handlers. onViewCreated must bind views and build the adapter before any
 * other method runs. getFormFieldData must load form fields before scans if temperature checks are
 * to be flagged.
 */
package com.melbevio.xpressentry.activity.multiuserentry;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.activity.common.BaseActivity;
import com.melbevio.xpressentry.activity.common.ColorPair;
import com.melbevio.xpressentry.activity.common.ConnectionStatusView;
import com.melbevio.xpressentry.activity.common.CustomColorRetriever;
import com.melbevio.xpressentry.activity.common.StartupActivity;
import com.melbevio.xpressentry.activity.multiuserentry.utils.RecyclerItemTouchHelper;
import com.melbevio.xpressentry.classes.ActivityFormFieldData;
import com.melbevio.xpressentry.classes.CrashReport;
import com.melbevio.xpressentry.classes.Mode;
import com.melbevio.xpressentry.classes.UserActivityObject;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.db.CoreDatabase;
import com.melbevio.xpressentry.db.DatabaseSingleton;
import com.melbevio.xpressentry.util.XPEPanicAlertHelper;
import com.melbevio.xpressentry.util.XPETimerUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The host activity is cast to both MultiUserEntryActivity and BaseActivity throughout, so the
 * fragment only works inside an activity that is both. It receives swipe callbacks from the touch
 * helper and row clicks from the adapter.
 */
public class MultiUserEntryFragment extends Fragment implements RecyclerItemTouchHelper.RecyclerItemTouchHelperListener,
        MultiUsersListAdapter.ItemClickListener {

    /**
     * Stored as btnConfirm's tag by setConfirm and read back by its click listener, which then
     * either resets the list or leaves vehicle mode. The value must differ from ACTION_DENY for
     * that dispatch to work.
     */
    public static int ACTION_CANCEL = 1;
    /**
     * Confirm-button tag meaning "deny every listed user". It is only ever set when the deny
     * button is shown, which is outside vehicle entry.
     */
    private static int ACTION_DENY = 2;

    RecyclerView rvMultiUserEntry;
    MultiUsersListAdapter multiUsersListAdapter;
    /**
     * Replaced by a fresh list every time setListAdapter runs, and handed to the new adapter.
     * Sizes and items are read from it after adapter add and remove calls, and it is passed to the
     * host's updateCount.
     */
    List<MultiUserItem> multiUserItemList;

    Button btnCancel;
    Button btnBack;
    Button btnConfirm;
    ImageButton ivEntryExitImage;
    ConnectionStatusView connectionStatusView;
    Button btnSubmit;
    Button btnDenyAccess;

    ImageView btnSearch;

    TextView tvDoorZoneLabel;
    TextView tvPresentBadge;
    TextView tvPresentBadgeTop;
    TextView tvSyncStatus;

    LinearLayout llMain;
    LinearLayout llPresentBadgeTop;
    LinearLayout llPresentBadgeLayout;
    LinearLayout llBannerTop;
    LinearLayout llMultiUser;
    LinearLayout llButtons;
    LinearLayout llActionButtons;

    ImageView btnOcrScan;
    ImageView btnBarcodeScan;

    FloatingActionButton fabPanicAlarm;
    /**
     * Created in onResume and unregistered and nulled in onPause. It only refreshes the door label
     * while the fragment is resumed.
     */
    private BroadcastReceiver receiverUpdateDoor;
    SharedPreferences prefs;

    LinearLayout llVehicleDetails;
    TextView tvVehicleLicensePlate;
    TextView tvVehicleType;
    TextView tvVehicleCompany;

    /**
     * Row index remembered by onItemClick, so onActivityResult knows which row the returned item
     * replaces. It stays -1 until a qualifying row is clicked.
     */
    private int positionForTemperature = -1;
    private ToneGenerator toneGenerator;
    /**
     * Kept so that setTouchListener can detach the previous helper before attaching a new one.
     * Otherwise every adapter rebuild would stack another swipe handler on the same RecyclerView.
     */
    private ItemTouchHelper itemTouchHelper;
    public static final String TAG = "MultiUserEntryFragment";
    /**
     * onActivityResult ignores any result that does not carry this request code with RESULT_OK.
     */
    public static final int REQUEST_FORM_FIELD_INDIVIDUAL_USER = 3454;
    /**
     * Filled by getFormFieldData from the database. getScannedUserItem reads it to flag
     * temperature fields, and checkTemperatureValidOrNot reads it for the validation rule.
     */
    private ArrayList<ActivityFormFieldData> lstActivityFormFieldData = new ArrayList<>();

    /**
     * The argument bundle may carry "uao_vehicle" and "uao_driver" objects. onViewCreated reads
     * them to pre-fill the driver row and the vehicle panel.
     */
    public static MultiUserEntryFragment newInstance(Bundle args) {
        MultiUserEntryFragment fragment = new MultiUserEntryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {

        // Fetched here, before the view is returned, because initViews, setPresentBadgeText and
        // showVehicleAndDriverDetails all read this field.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        View view = inflater.inflate(R.layout.fragment_multi_user_entry, container, false);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews must come first: it binds every view and builds the list and adapter that
        // updateView, toggleMainView and the later calls use.
        initViews(view);
        updateView();
        // Starts on the large "present badge" prompt with the list hidden; showDetails switches to
        // the list on the first scan.
        toggleMainView(false);
        // Seeds the connection indicator from the global connected flag by passing the same action
        // string a broadcast would carry.
        updateStatus(XPressEntry.g_bConnectedToServer
        ? "com.melbevio.xpressentry.action.server_connected"
        : "com.melbevio.xpressentry.action.server_disconnected");

        // Form fields are loaded before any scan arrives, so that getScannedUserItem can see which
        // fields need a temperature.
        if (XPressEntry.getInstance().scanMultiUserTemperature())
            getFormFieldData();

        if (getArguments() != null){
            UserActivityObject uaoVehicle = (UserActivityObject) getArguments().getSerializable("uao_vehicle");
            UserActivityObject uaoDriver = (UserActivityObject) getArguments().getSerializable("uao_driver");
            // Only the driver being present triggers the pre-fill. The vehicle object is then read
            // for plate, type and company in showVehicleAndDriverDetails.
            if (uaoDriver != null) {
                showVehicleAndDriverDetails(uaoVehicle, uaoDriver);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The host's back arrow is hidden only while this fragment is visible; hardware back is
        // routed to handleHardwareBackPress instead.
        if (this.isVisible()) {
            ((BaseActivity)getActivity()).showBackButton(false);
        }
        // setup the broadcast
        receiverUpdateDoor = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                setDoorLabel();
            }
        };

        // Any "UPDATE_DOOR" local broadcast re-runs setDoorLabel, which can also switch the screen
        // into door-change mode.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiverUpdateDoor, new IntentFilter("com.melbevio.xpressentry.action.UPDATE_DOOR"));
        // Re-sends the queue-counter action to the status view on every resume, so its count is
        // current after returning from another screen.
        updateStatus("com.melbevio.xpressentry.action.update_queue_counter");

        // While resumed, reader inactivity logs the user off through the host. onPause disposes
        // the timer, so it does not fire while the fragment is in the background.
        XPETimerUtils.get().setReaderInactivityTimer(new XPETimerUtils.ReaderInactivityTimerCallback() {
            @Override
            public void onRun() {
                ((BaseActivity)getActivity()).logOffUser(false);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        if (receiverUpdateDoor != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiverUpdateDoor);
            // Nulled so that a second onPause without an onResume does not try to unregister the
            // same receiver again.
            receiverUpdateDoor = null;
        }

        XPETimerUtils.get().disposeReaderInactivityTimer();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The badge texts run infinite pulse animations from animatePresentBadge. Cancelling them
        // here stops the animation work once the view is torn down.
        if(tvPresentBadge.getAnimation()!=null)
            tvPresentBadge.getAnimation().cancel();
        if(tvPresentBadgeTop.getAnimation()!=null)
            tvPresentBadgeTop.getAnimation().cancel();
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
    }

    /**
     * Binds every view, builds the first list and adapter, and wires the buttons. Submit and deny
     * act only when the list has rows. Cancel and deny first show the confirm button, whose tag
     * decides the action.
     */
    private void initViews(View view) {
        llMain = view.findViewById(R.id.llMain);

        llPresentBadgeTop = view.findViewById(R.id.llPresentBadgeTop);
        tvPresentBadgeTop = view.findViewById(R.id.tvPresentBadgeTop);

        llPresentBadgeLayout = view.findViewById(R.id.llPresentBadgeLayout);
        llBannerTop = view.findViewById(R.id.llBannerTop);
        tvPresentBadge = view.findViewById(R.id.tv_present_badge);

        llMultiUser = view.findViewById(R.id.llMultiUser);
        llButtons = view.findViewById(R.id.llButtons);
        rvMultiUserEntry = view.findViewById(R.id.rvMultiUserEntry);
        btnSubmit = view.findViewById(R.id.btnSubmit);
        btnDenyAccess = view.findViewById(R.id.btnDenyAccess);

        btnCancel = view.findViewById(R.id.btnCancel);
        btnConfirm = view.findViewById(R.id.btnConfirm);
        btnBack = view.findViewById(R.id.btnBack);
        llActionButtons = view.findViewById(R.id.llActionButtons);

        btnOcrScan = view.findViewById(R.id.btnOcrScan);
        btnBarcodeScan = view.findViewById(R.id.btnScan);
        btnSearch = view.findViewById(R.id.btnSearch);

        ivEntryExitImage = view.findViewById(R.id.ivEntryExitImage);
        tvDoorZoneLabel = view.findViewById(R.id.tvDoorZoneLabel);
        connectionStatusView = view.findViewById(R.id.connectionStatusView);
        tvSyncStatus = view.findViewById(R.id.tvSyncStatus);
        fabPanicAlarm = view.findViewById(R.id.fab_panic_alarm);
        llVehicleDetails = view.findViewById(R.id.llVehicleDetails);
        tvVehicleLicensePlate = view.findViewById(R.id.tvVehicleLicensePlate);
        tvVehicleType = view.findViewById(R.id.tvVehicleType);
        tvVehicleCompany = view.findViewById(R.id.tvVehicleCompany);

        // Must run before the listeners below, because they read multiUserItemList and would
        // otherwise find it null.
        setListAdapter();
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (multiUserItemList.size() > 0) {
                    submitUsers();
                }
            }
        });

        // In vehicle entry the deny button is hidden and never given a listener, so ACTION_DENY
        // cannot be set from the screen.
        if (isVehicleEntry()) {
            btnDenyAccess.setVisibility(View.GONE);
        } else {
            btnDenyAccess.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (multiUserItemList.size() > 0) {
                        setConfirm(ACTION_DENY);
                    }
                }
            });
        }

        connectionStatusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the connection indicator asks the host to refresh its lists from the
                // server, but only when this preference is on (off by default).
                if (prefs.getBoolean("update_lists_on_double_click", false)) {
                    BaseActivity baseActivity = (BaseActivity)getActivity();
                    baseActivity.updateFromServer();
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel goes to the confirm step whatever the list size; only
                // handleHardwareBackPress checks for an empty list first.
                setConfirm(ACTION_CANCEL);
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performBack();
            }
        });

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is null until setConfirm has run at least once, so a confirm tap before
                // that does nothing. The stored Integer is unboxed here.
                if (v.getTag() != null) {
                    int action = (int) v.getTag();
                    if (action == ACTION_CANCEL) {
                        // Vehicle entry leaves the screen through the host, while normal
                        // multi-user entry stays and just empties the list via resetData.
                        if(isVehicleEntry()) {
                            ((MultiUserEntryActivity)getActivity()).backToEntryExitMode();
                        } else {
                            resetData();
                        }
                    } else if (action == ACTION_DENY) {
                        denyUsers();
                    }
                }
            }
        });
    }

    // showing the confirm button
    public void setConfirm(int tag){
        // If we've already fired this then just go back
        if (btnConfirm.getVisibility() == View.VISIBLE) {
            performBack();
        }
        else {
            // Only the two known tags change the text and background. Any other value would still
            // show the button, with whatever text it had before.
            if (tag == ACTION_CANCEL) {
                btnConfirm.setText(R.string.cancel_confirm);
                btnConfirm.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.button_confirm_cancel));
            } else if (tag == ACTION_DENY) {
                btnConfirm.setText(R.string.deny_confirm);
                btnConfirm.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.button_confirm_deny));
            }
            // The tag is the only link between this call and the confirm listener, which reads it
            // back to choose reset or deny.
            btnConfirm.setTag(tag);
            btnConfirm.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
            btnConfirm.setVisibility(View.VISIBLE);
            // INVISIBLE keeps the scan-button row's space in the layout, while GONE collapses the
            // submit and deny row.
            llButtons.setVisibility(View.INVISIBLE);
            btnBack.setVisibility(View.VISIBLE);
            llActionButtons.setVisibility(View.GONE);
        }
    }

    // showing the submit and deny buttons
    private void performBack(){
        // Exactly reverses the visibility changes made by setConfirm. The tag is left in place,
        // but the next setConfirm overwrites it before the button shows again.
        btnConfirm.setVisibility(View.GONE);
        llButtons.setVisibility(View.VISIBLE);
        btnBack.setVisibility(View.GONE);
        llActionButtons.setVisibility(View.VISIBLE);
    }

    /**
     * With rows listed, the first hardware back shows the cancel confirm and a second back hides
     * it again. With an empty list back does nothing here.
     */
    public void handleHardwareBackPress() {
        if (multiUserItemList.size() > 0) {
            if (btnConfirm.getVisibility() == View.VISIBLE) {
                performBack();
            } else {
                setConfirm(ACTION_CANCEL);
            }
        }
    }

    // final submit button
    public void submitUsers() {
        // Both checks show a toast and return true when they block. Because of the short-circuit
        // only the temperature toast appears when both would fail. Mode 1 is passed for submit.
        if (!isTemperatureScanNeeded() && !isFormFieldNeedToFill())
        {
            ((MultiUserEntryActivity) getActivity()).openValidation(multiUserItemList, 1);
        }
    }

    // this is where the deny function happens
    private void denyUsers(){
        ((MultiUserEntryActivity)getActivity()).openValidation(multiUserItemList, 2);
    }

    /**
     * Returns to the empty start state: the confirm step is closed, rows dropped, a fresh adapter
     * built, the large prompt shown and the host's count view hidden.
     */
    public void resetData() {

        performBack();

        // Clears the list still held by the old adapter before setListAdapter replaces both the
        // list and the adapter.
        multiUserItemList.clear();
        setListAdapter();
        toggleMainView(false);
        ((MultiUserEntryActivity)getActivity()).switchCountView(false);
    }

    /**
     * Each call makes a new list and adapter backed by the core database and gives it a new layout
     * manager. It then re-attaches the swipe helper and registers this fragment for row clicks.
     */
    private void setListAdapter() {
        multiUserItemList = new ArrayList<>();
        CoreDatabase db = DatabaseSingleton.get().getCoreDB();
        multiUsersListAdapter = new MultiUsersListAdapter(multiUserItemList, getActivity(), db);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        rvMultiUserEntry.setLayoutManager(mLayoutManager);
        rvMultiUserEntry.setAdapter(multiUsersListAdapter);
        setTouchListener();
        multiUsersListAdapter.setItemClickListener(this);
    }

    /**
     * Repeats the "enlarge" animation forever, reversing each cycle, so the badge text pulses
     * until onDestroyView cancels it.
     */
    private void animatePresentBadge(TextView textView) {
        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.enlarge);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);
        textView.startAnimation(anim);
    }

    /**
     * A non-empty "custom_present_badge" preference replaces the given text on both badge labels.
     * An empty or absent preference keeps the default string.
     */
    private void setPresentBadgeText(TextView tvPresentBadge, String text) {
        String customPresentBadgeText = prefs.getString("custom_present_badge", "");
        if(customPresentBadgeText.isEmpty()) {
            tvPresentBadge.setText(text);
        } else {
            tvPresentBadge.setText(customPresentBadgeText);
        }
    }

    /**
     * true shows the list with a compact badge prompt on top; false shows the large prompt with
     * the banner. Only the label that has just become visible is given a new animation.
     */
    private void toggleMainView(boolean showList) {
        if (showList) {
            llPresentBadgeLayout.setVisibility(View.GONE);
            llPresentBadgeTop.setVisibility(View.VISIBLE);
            llBannerTop.setVisibility(View.GONE);
            llMultiUser.setVisibility(View.VISIBLE);
            animatePresentBadge(tvPresentBadgeTop);
        } else {
            llPresentBadgeLayout.setVisibility(View.VISIBLE);
            llPresentBadgeTop.setVisibility(View.GONE);
            llBannerTop.setVisibility(View.VISIBLE);
            llMultiUser.setVisibility(View.GONE);
            animatePresentBadge(tvPresentBadge);
        }
        changeButtonsView(showList);
        connectionStatusView.setVisibility(View.VISIBLE);
    }

    /**
     * The button row is green with white icons when the list shows in entry mode. It is yellow
     * with black icons when the list shows in any other mode, and white with black icons when no
     * list shows.
     */
    private void changeButtonsView(boolean showList) {
        if(showList) {
            if (XPressEntry.g_Mode == Mode.MODE_MULTI_USER_ENTRY) {
                llButtons.setBackgroundColor(getActivity().getColor(R.color.EntryGreen));
                btnOcrScan.setImageDrawable(getActivity().getDrawable(R.drawable.ic_ocr_white));
                btnBarcodeScan.setImageDrawable(getActivity().getDrawable(R.drawable.ic_barcode_scan_white_48dp));
                btnSearch.setImageDrawable(getActivity().getDrawable(R.drawable.ic_search_white));
                connectionStatusView.changeConnectionStatusImage(ContextCompat.getDrawable(this.getContext(), R.drawable.ic_arrow1_white));
            } else {
                llButtons.setBackgroundColor(getActivity().getColor(R.color.ExitYellow));
                btnOcrScan.setImageDrawable(getActivity().getDrawable(R.drawable.ic_ocr_black));
                btnBarcodeScan.setImageDrawable(getActivity().getDrawable(R.drawable.ic_barcode_black));
                btnSearch.setImageDrawable(getActivity().getDrawable(R.drawable.ic_search_black));
                connectionStatusView.changeConnectionStatusImage(ContextCompat.getDrawable(this.getContext(), R.drawable.ic_arrow1));
            }
        } else {
            llButtons.setBackgroundColor(getActivity().getColor(R.color.white));
            btnOcrScan.setImageDrawable(getActivity().getDrawable(R.drawable.ic_ocr_black));
            btnBarcodeScan.setImageDrawable(getActivity().getDrawable(R.drawable.ic_barcode_black));
            btnSearch.setImageDrawable(getActivity().getDrawable(R.drawable.ic_search_black));
            connectionStatusView.changeConnectionStatusImage(ContextCompat.getDrawable(this.getContext(), R.drawable.ic_arrow1));
        }
    }

    /**
     * Re-reads the global barcode, OCR and search switches and the current global mode, so it can
     * be called again after settings change. It then refreshes rows and the panic button.
     */
    public void updateView() {
        if (XPressEntry.getInstance().checkUseBarcode()) {
            btnBarcodeScan.setVisibility(View.VISIBLE);
        } else {
            btnBarcodeScan.setVisibility(View.GONE);
        }

        if (XPressEntry.getInstance().checkUseOcrScan()) {
            btnOcrScan.setVisibility(View.VISIBLE);
        } else {
            btnOcrScan.setVisibility(View.GONE);
        }

        if (XPressEntry.getInstance().checkSearchIsEnabled()) {
            btnSearch.setVisibility(View.VISIBLE);
        } else {
            btnSearch.setVisibility(View.GONE);
        }

        switchMode(XPressEntry.g_Mode);

        // The adapter is only notified when rows exist; an empty list needs no redraw.
        if (multiUserItemList != null && multiUserItemList.size() > 0 && multiUsersListAdapter != null) {
            multiUsersListAdapter.notifyDataSetChanged();
        }

        checkPanicButtonStatus();
    }

    /**
     * Builds a row from the scan and adds it through the adapter. The adapter returns a count that
     * is forwarded, with the list, to the host's updateCount.
     */
    public void showDetails(UserActivityObject userActivityObject) {
        MultiUserItem multiUserItem = getScannedUserItem(userActivityObject);

        if (isVehicleEntry()) {
            // Vehicle scans are inserted at position 1, so the driver row that
            // showVehicleAndDriverDetails put at position 0 stays first.
            int countCheckedAddedInList = multiUsersListAdapter.add(multiUserItem, 1);
            ((MultiUserEntryActivity)getActivity()).updateCount(countCheckedAddedInList, multiUserItemList);
        }
        else {
            int countCheckedAddedInList = multiUsersListAdapter.add(multiUserItem, 0);
            ((MultiUserEntryActivity)getActivity()).updateCount(countCheckedAddedInList, multiUserItemList);
        }
        // Scrolls to the top and switches to the list view, which also recolours the buttons for
        // the current mode.
        rvMultiUserEntry.smoothScrollToPosition(0);
        toggleMainView(true);
    }

    /**
     * Maps a scan result to a row. Allowed gives status 1, with tone 3 if it has a warning and
     * tone 1 if not. "User Not Found" gives status 3 and tone 3. Anything else gives status 2 and
     * tone 2. An allowed scan with a warning therefore shows as status 1 but sounds tone 3.
     */
    private MultiUserItem getScannedUserItem(UserActivityObject userActivity) {
        MultiUserItem multiUserItem = new MultiUserItem();
        multiUserItem.setImage(getUserImage(userActivity.getImageLocation()));
        if (((MultiUserEntryActivity) getActivity()).isVehicleEntry()) {
            // For vehicles the global multi-user entry mode becomes vehicle entry on the row;
            // every other mode becomes vehicle exit.
            multiUserItem.setMode(userActivity.getiMode() == Mode.MODE_MULTI_USER_ENTRY ? Mode.MODE_VEHICLE_ENTRY : Mode.MODE_VEHICLE_EXIT);
        }

        try {
            multiUserItem.setCompanyID(userActivity.getCompanyID());
            if (userActivity.isAllowed()) {
                multiUserItem.setStatus(1);
                if (userActivity.hasWarning())
                    fireTone(3);
                else
                    fireTone(1);

                // a temperature is needed if any displayed form field takes one
                if(XPressEntry.getInstance().scanMultiUserTemperature() &&
                    lstActivityFormFieldData.size()>0) {
                    // The loop stops at the first field of type 2 or 3. A single such field is
                    // enough to require a temperature from this person.
                    for (ActivityFormFieldData activityFormFieldData : lstActivityFormFieldData) {
                        if (activityFormFieldData.fieldType==3 ||
                            activityFormFieldData.fieldType==2) {
                            multiUserItem.setTemperatureNeeded(true);
                            break;
                        }
                    }
                }

                // The health-check flag is set independently of the temperature flag, and only for
                // allowed users. isFormFieldNeedToFill later blocks submit while it is still set.
                if (XPressEntry.getInstance().isFormFieldValidationNeeded()) {
                    multiUserItem.setHealthCheckNeeded(true);
                }
            } else if (userActivity.getActivityResultText().equals("User Not Found")) {
                multiUserItem.setStatus(3);
                fireTone(3);
            } else {
                multiUserItem.setStatus(2);
                fireTone(2);
            }
        } catch (Exception e) {
            // A failure while reading the scan is written to the crash file. The row is still
            // returned, with the scan attached and whatever fields were set before the error.
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            e.printStackTrace();
        }
        multiUserItem.setUserActivityObject(userActivity);
        return multiUserItem;
    }

    private String getUserImage(String userImagePath) {
        if (!userImagePath.equals("")) {
            String localPath = getActivity().getApplicationContext().getFilesDir() + File.separator + userImagePath;
            if (new File(localPath).exists()) {
                return "file://" + localPath;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * In this class, type 1 is used for allowed, type 2 for denied, and type 3 for warnings and
     * unknown users.
     */
    private void fireTone(int type) {
        XPressEntry.getInstance().playReaderValidationSound(type);
    }

    public void switchModeUI(Mode mode) {
        if (mode == Mode.MODE_MULTI_USER_EXIT) {
            // With the "disable_exit_mode" preference on, a request for exit mode is turned into
            // entry mode.
            if(prefs.getBoolean("disable_exit_mode", false)) {
                mode = Mode.MODE_MULTI_USER_ENTRY;
            }
        }
        // The UI is only touched while the fragment is attached. The host's count is reset to 0
        // with the current list after each switch.
        if (isAdded()) {
            switchMode(mode);
            ((MultiUserEntryActivity)getActivity()).updateCount(0, multiUserItemList);
        }
    }

    /**
     * Restyles the banner, badges and title for a mode and stores the result in the global g_Mode.
     * Entry and exit call setDoorLabel, which may come back here with DOOR_CHANGE. The DOOR_CHANGE
     * branch does not call setDoorLabel, so that recursion ends after one step.
     */
    private void switchMode(Mode mode) {
        switch (mode) {
            case MODE_MULTI_USER_ENTRY:
                ivEntryExitImage.setImageResource(R.drawable.multi_entry_mode_banner);
                ivEntryExitImage.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
                llPresentBadgeLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.EntryGreen));
                tvPresentBadge.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                setPresentBadgeText(tvPresentBadge, getContext().getString(R.string.present_badges_));
                llPresentBadgeTop.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.EntryGreen));
                tvPresentBadgeTop.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                setPresentBadgeText(tvPresentBadgeTop, getContext().getString(R.string.present_badges));
                if(isVehicleEntry())
                    getActivity().setTitle(getString(R.string.vehicle_entry));
                else
                    getActivity().setTitle(getString(R.string.multi_user_entry));
                setDoorLabel();
                XPressEntry.g_Mode = Mode.MODE_MULTI_USER_ENTRY;
                break;
            case MODE_MULTI_USER_EXIT:
                ivEntryExitImage.setImageResource(R.drawable.multi_exit_mode_banner);
                ivEntryExitImage.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.black));
                llPresentBadgeLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ExitYellow));
                tvPresentBadge.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
                setPresentBadgeText(tvPresentBadge, getContext().getString(R.string.present_badges_));
                llPresentBadgeTop.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ExitYellow));
                tvPresentBadgeTop.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
                setPresentBadgeText(tvPresentBadgeTop, getContext().getString(R.string.present_badges));
                if(isVehicleEntry())
                    getActivity().setTitle(getString(R.string.vehicle_exit));
                else
                    getActivity().setTitle(getString(R.string.multi_user_exit));
                setDoorLabel();
                XPressEntry.g_Mode = Mode.MODE_MULTI_USER_EXIT;
                break;
            case MODE_DOOR_CHANGE:
                ivEntryExitImage.setImageResource(R.drawable.xpressentry_banner);
                ivEntryExitImage.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.black));
                llPresentBadgeLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.black));
                // Only the door-change message uses this 50sp size; the entry and exit branches do
                // not set a text size on this label.
                tvPresentBadge.setTextSize(50f);
                tvPresentBadge.setTextColor(ContextCompat.getColor(getActivity(), R.color.ExitYellow));
                tvPresentBadge.setText(R.string.door_Must_Be_Set_From_Server);
                llPresentBadgeTop.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.black));
                tvPresentBadgeTop.setTextColor(ContextCompat.getColor(getActivity(), R.color.ExitYellow));
                tvPresentBadgeTop.setText(R.string.door_Must_Be_Set_From_Server);
                // After showing the "door must be set" message the global mode becomes multi-user
                // entry. updateSyncStatusText below and later callers therefore see entry mode.
                XPressEntry.g_Mode = Mode.MODE_MULTI_USER_ENTRY;
                break;
        }
        // Runs after g_Mode has been updated, because the sync banner's colours depend on it.
        updateSyncStatusText();
    }

    /**
     * Resolves the current door and shows "Door: <name>". With no door rows, or a door whose name
     * is empty, it switches to door-change mode. When the current id is missing it falls back to
     * the saved default door, or asks for a door to be set.
     */
    public void setDoorLabel() {

        // A local copy of the default preferences, the same store as the field, read here with the
        // fragment's activity.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        int doorId = 0;
        String doorName;
        try {
            // if no doors then go into door change mode
            int tableCount = DatabaseSingleton.get().getTableCount("doors");
            // An empty or missing doors table means no door can be chosen on the device, so the
            // screen shows the door-change message instead.
            if (tableCount <= 0) {
                XPressEntry.g_Mode = Mode.MODE_DOOR_CHANGE;
                switchModeUI(Mode.MODE_DOOR_CHANGE);
                return;
            }

            // Get the door id
            doorId = XPressEntry.getInstance().getCurrentDoorId();
            // if we are changing the scan mode and now have no door, we need to get the last door, there should still be one saved in the prefs
            if (doorId == 0 || doorId == -1) {
                int preDoorId = prefs.getInt("default_door_id", -1);
                // if we still have no door, ask for one to be set
                if (preDoorId == 0 || preDoorId == -1) {
                    tvDoorZoneLabel.setText(R.string.set_door);
                    return;
                }
                // we had a door, we can change to it
                else {
                    // The fallback door is also saved as the current door, so later lookups of the
                    // current id can find it.
                    prefs.edit().putInt("current_door_id", preDoorId).apply();
                    // update to the last one from preference
                    doorName = DatabaseSingleton.get().getDoorName(preDoorId);
                    doorId = preDoorId;


                }
            }

            // if we are here then we got a door, copy it out
            doorName = DatabaseSingleton.get().getDoorName(doorId);
            if(doorName.isEmpty()){
                tvDoorZoneLabel.setText(R.string.set_door);
                // Clearing the saved current door to 0 means the next call takes the fallback path
                // above.
                prefs.edit().putInt("current_door_id", 0).apply();
                // No door name
                switchModeUI(Mode.MODE_DOOR_CHANGE);
                return;
            }
            String text = getString(R.string.door) + ": " + doorName;
            // Labels longer than 90 characters get the smaller 22sp size. Shorter labels keep
            // whatever size the view already has.
            if (text.length() > 90)
                tvDoorZoneLabel.setTextSize(22f);
            tvDoorZoneLabel.setText(text);

        } catch (Exception e) {

            // Any exception while resolving the door, including database errors, opens
            // StartupActivity. This method then simply returns.
            Intent i = new Intent(getActivity(), StartupActivity.class);
            startActivity(i);

        }

    }

    public void updateStatus(String status) {
        // Callers from outside may invoke this before onViewCreated or after the view is
        // destroyed. Without a view the update is dropped.
        if (getView() == null) return;

        connectionStatusView.updateStatus(status);
    }

    /**
     * Colours the sync banner by mode: green and white for entry, yellow and black for exit. A
     * disabled scan sync overrides this with red, because it is checked afterwards. The text shows
     * only when bnotifySync is set.
     */
    private void updateSyncStatusText() {
        if (XPressEntry.g_Mode == Mode.MODE_MULTI_USER_ENTRY) {
            tvSyncStatus.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.EntryGreen));
            tvSyncStatus.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        } else if (XPressEntry.g_Mode == Mode.MODE_MULTI_USER_EXIT) {
            tvSyncStatus.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.ExitYellow));
            tvSyncStatus.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
        }
        if (XPressEntry.bdisableScanSync == true){
            tvSyncStatus.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.Red));
            tvSyncStatus.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
        }
        if (XPressEntry.bnotifySync == true) {
            String textSyncStatus;
            // With hourTime 0 or less only minutes are shown. For example, hourTime 2 and minTime
            // 15 give the last-sync text, " 2 hour 15 min ", then the sync prompt.
            if (XPressEntry.hourTime <= 0) {
                textSyncStatus = getResources().getString(R.string.last_sync) + " " + XPressEntry.minTime + " min "
                        + getResources().getString(R.string.please_sync_device);
            } else {
                textSyncStatus = getResources().getString(R.string.last_sync) + " " + XPressEntry.hourTime + " hour "
                        + XPressEntry.minTime + " min " + getResources().getString(R.string.please_sync_device);
            }
            tvSyncStatus.setText(textSyncStatus);
            tvSyncStatus.setVisibility(View.VISIBLE);
        } else {
            tvSyncStatus.setVisibility(View.GONE);
        }
    }

    private void setTouchListener() {
        // Swipe only, left or right, with no drag directions. The callback is built again on every
        // adapter rebuild, so its vehicle-dependent argument follows the current mode.
        RecyclerItemTouchHelper itemTouchHelperCallback = new RecyclerItemTouchHelper(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, this, isVehicleEntry() ? 0 : -1);
        // Detaching the old helper first keeps only one swipe handler on the RecyclerView.
        if (itemTouchHelper != null)
            itemTouchHelper.attachToRecyclerView(null);
        itemTouchHelper = new ItemTouchHelper(itemTouchHelperCallback);
        itemTouchHelper.attachToRecyclerView(rvMultiUserEntry);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position) {
        // The name, index and item are captured before removal so that the undo action can put the
        // same row back in the same place.
        if (viewHolder instanceof MultiUsersListAdapter.MyViewHolder) {
            String name = multiUserItemList.get(viewHolder.getAdapterPosition()).getName();
            int index = viewHolder.getAdapterPosition();
            MultiUserItem undoItem = multiUserItemList.get(viewHolder.getAdapterPosition());
            int countCheckedRemovedInList = multiUsersListAdapter.removeAt(viewHolder.getAdapterPosition());

            // A count of 0 after removal rebuilds an empty adapter and returns to the large
            // prompt.
            if (countCheckedRemovedInList == 0) {
                setListAdapter();
                toggleMainView(false);
            }
            ((MultiUserEntryActivity)getActivity()).updateCount(countCheckedRemovedInList, multiUserItemList);

            Snackbar snackbar = Snackbar.make(llMain, name + " " + getString(R.string.removed_from_list), Snackbar.LENGTH_LONG);

            snackbar.setAction(getString(R.string.undo), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The undo reads the adapter field when tapped, so after an emptying swipe it
                    // adds the row to the rebuilt adapter. A returned count of 1 means the list
                    // was empty, so the list view is shown again.
                    int countCheckedUndoInList = multiUsersListAdapter.add(undoItem, index);
                    rvMultiUserEntry.smoothScrollToPosition(index);
                    if (countCheckedUndoInList == 1) {
                        toggleMainView(true);
                    }
                    ((MultiUserEntryActivity)getActivity()).updateCount(countCheckedUndoInList, multiUserItemList);
                }
            });

            // Green action text, white message text, and both set to the app's medium text size,
            // with the undo label in bold.
            snackbar.setActionTextColor(Color.GREEN);
            TextView snackbarTextView = snackbar.getView().findViewById(R.id.snackbar_text);
            snackbarTextView.setTextColor(Color.WHITE);
            snackbarTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_m));
            TextView snackbarActionTextView = snackbar.getView().findViewById(R.id.snackbar_action);
            snackbarActionTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_m));
            snackbarActionTextView.setTypeface(snackbarActionTextView.getTypeface(), Typeface.BOLD);
            snackbar.show();
        }
    }

    @Override
    public void onItemClick(int position, MultiUserItem item) {
        // Only rows that still need a health check or temperature, or whose form was already
        // filled, open the temperature screen. The position is kept for onActivityResult.
        if((item.isHealthCheckNeeded() || item.isFormIsFilled() || item.isTemperatureNeeded())) {
            positionForTemperature = position;
            MultiUserItem mItem = multiUserItemList.get(positionForTemperature);
            ((MultiUserEntryActivity)getActivity()).openTemperatureFragment(mItem);
        }
    }

    /**
     * Returns true and shows a toast for the first row of any status that still needs a
     * temperature. It only checks when multi-user temperature scanning is enabled.
     */
    private boolean isTemperatureScanNeeded() {
        boolean bCheck = false;
        if (XPressEntry.getInstance().scanMultiUserTemperature()) {
            for (int index = 0; index < multiUserItemList.size(); index++) {
                MultiUserItem item = multiUserItemList.get(index);
                if (item.isTemperatureNeeded()) {
                    bCheck = true;
                    Toast.makeText(getActivity(), R.string.add_temperature_for_all_users, Toast.LENGTH_SHORT).show();
                    break;
                }
            }
        }
        return bCheck;
    }

    /**
     * Only allowed rows (status 1) can block submit. Denied or unknown rows are ignored even if
     * they were flagged for a health check.
     */
    private boolean isFormFieldNeedToFill() {
        boolean bCheck = false;

        // check if form fields exist and are needed to be filled
        if (XPressEntry.getInstance().isFormFieldValidationNeeded()) {
            for (MultiUserItem item : multiUserItemList){
                // only worrying about valid items
                if (item.getStatus() == 1)
                {
                    // if the item is not filled, throw up a message
                    if (item.isHealthCheckNeeded()) {
                        bCheck = true;
                        Toast.makeText(getActivity(), getString(R.string.complete) + " " + XPressEntry.getInstance().getFormFieldTitle()+ " " + getString(R.string.for_all_users), Toast.LENGTH_SHORT).show();
                        break;
                    }
                }
            }
        }

        return bCheck;
    }

    /**
     * Each Bluetooth reading fills only the first row still waiting for a temperature and clears
     * its flag. With two waiting rows, the first reading goes to the first row and the next
     * reading to the second. A null or empty reading is ignored.
     */
    public void insertBluetoothTemp(String temp, String tempUnit) {
        if (TextUtils.isEmpty(temp)) {
            return;
        }

        for (int index = 0; index < multiUserItemList.size(); index++) {
            MultiUserItem item = multiUserItemList.get(index);
            if (item.isTemperatureNeeded()) {
                item.setTemperature(temp);
                item.setTemperatureUnit(tempUnit);
                item.setTemperatureNeeded(false);
                // Validation may flip the row to denied, and the adapter is updated in place at
                // the same index afterwards.
                item = checkTemperatureValidOrNot(item);
                multiUsersListAdapter.updateItem(item, index);
                break;
            }
        }
    }

    /**
     * Only the first form field with a non-zero validationType decides, because the loop breaks
     * after its switch. Types 1 to 5 compare the temperature to validationSuccessValue as ==, >,
     * >=, < and <= (ActivityFormFieldData.VALIDATION_*). Type 6 is a range. Any other type, or no
     * field at all, leaves the result false, which denies.
     */
    private MultiUserItem checkTemperatureValidOrNot(MultiUserItem item) {
        // When multi-user temperature scanning is off the item is returned unchanged, with no tone
        // and no status change.
        if (XPressEntry.getInstance().scanMultiUserTemperature()) {
            // only the first field with a validation type decides; no such field means deny
            boolean bValidTemperature = false;
            String temperature = item.getTemperature();
            if (lstActivityFormFieldData.size() > 0)
            for (ActivityFormFieldData activityFormFieldDataTemp: lstActivityFormFieldData) {
                if (activityFormFieldDataTemp.validationType != 0) {
                    // The reading is only parsed once a deciding field is found. Both it and the
                    // success value must parse as doubles.
                    double dTemperature = Double.parseDouble(temperature);
                    switch (activityFormFieldDataTemp.validationType) {
                        case 1:
                            if (dTemperature == Double.parseDouble(activityFormFieldDataTemp.validationSuccessValue))
                                bValidTemperature = true;
                            break;
                        case 2:
                            if (dTemperature > Double.parseDouble(activityFormFieldDataTemp.validationSuccessValue)) {
                                bValidTemperature = true;
                            }
                            break;
                        case 3:
                            if (dTemperature >= Double.parseDouble(activityFormFieldDataTemp.validationSuccessValue)) {
                                bValidTemperature = true;
                            }
                            break;

                        case 4:
                            if (dTemperature < Double.parseDouble(activityFormFieldDataTemp.validationSuccessValue)) {
                                bValidTemperature = true;
                            }
                            break;

                        case 5:
                            if (dTemperature <= Double.parseDouble(activityFormFieldDataTemp.validationSuccessValue)) {
                                bValidTemperature = true;
                            }
                            break;

                        case 6:
                            // The success value is split on a single space: the first part is the
                            // upper bound and the second the lower. With "38.0 35.5", a reading of
                            // 37.2 passes and 38.1 fails. Any other number of parts leaves the
                            // result false.
                            String[] range = activityFormFieldDataTemp.validationSuccessValue.split(" ");

                            if (range.length == 2) {
                                double dUpper = Double.parseDouble(range[0]);
                                if (dTemperature >= Double.parseDouble(range[1]) && dTemperature <= dUpper) {
                                    bValidTemperature = true;
                                }
                            }
                            break;

                    }
                    break;
                }
            }
            if (bValidTemperature) {
                item.setTemperatureStatus("ALLOW");
                fireTone(1);
            } else {
                item.setTemperatureStatus("Deny");
                // A failed temperature also sets the row's status to 2, so the person is treated
                // as denied when the list is submitted.
                item.setStatus(2);
                fireTone(2);
            }
            // The form is marked filled whether the reading passed or failed, which keeps the row
            // clickable in onItemClick.
            item.setFormIsFilled(true);
        }
        return item;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Only results with a "result_bundle" are handled. The count colour is refreshed after
            // any handled bundle, even when no item came back.
            if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_FORM_FIELD_INDIVIDUAL_USER) {
                if (data.hasExtra("result_bundle")) {
                    Bundle formFieldResultArgs = data.getBundleExtra("result_bundle");
                    MultiUserItem multiUserItem = formFieldResultArgs.getParcelable("multi_user_item");

                    // A cancelled form still writes the returned item back into the row at
                    // positionForTemperature and plays the allow tone. Only a completed form picks
                    // its tone from the item's status.
                    if(formFieldResultArgs.getBoolean("form_validation_cancelled")) {
                        multiUsersListAdapter.updateItem(multiUserItem, positionForTemperature);
                        fireTone(1);
                    } else if (multiUserItem != null) {
                        multiUsersListAdapter.updateItem(multiUserItem, positionForTemperature);
                        if (multiUserItem.getStatus() == 1) {
                            fireTone(1);
                        } else {
                            fireTone(2);
                        }
                    }
                    ((MultiUserEntryActivity)getActivity()).updateCountColor(multiUserItemList);
                }
            }
        } catch (Exception e) {
            // Any failure while applying the result is logged to the crash file and the list is
            // left as it was before that step.
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            e.printStackTrace();
        }
    }

    /**
     * Loads the form fields listed in the "form_fields_displayed" preference as ';'-separated IDs.
     * The list is cleared first, so repeated calls do not duplicate fields.
     */
    public void getFormFieldData() {

        lstActivityFormFieldData.clear();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        String strData = prefs.getString("form_fields_displayed", "");
        if (strData != null && !strData.equals("")) {
            // The query gets one placeholder per ID, and the IDs themselves are bound as
            // arguments. "4;9" gives "(ID = ? OR ID = ?) AND deleted_at IS NULL" with arguments 4
            // and 9.
            String[] arIds = strData.split(";");
            StringBuilder sbIds = new StringBuilder();
            // A value such as ";" splits to an empty array. Skipping it avoids a negative end
            // index in subSequence below.
            if (arIds.length > 0) {

                for (String id : arIds) {
                    sbIds.append("ID = ? OR ");
                }
                // Drops the trailing " OR " (four characters) left after the last placeholder.
                String strInClause = sbIds.subSequence(0, sbIds.length() - 4).toString();
                // add in the deleted value check
                strInClause = "(" + strInClause + ") AND deleted_at IS NULL";
                CoreDatabase db = DatabaseSingleton.get().getCoreDB();
                String strSqlQuery = "SELECT * FROM activity_form_fields WHERE " + strInClause;
                Cursor c = null;
                try {
                    c = db.rawQuery(strSqlQuery, arIds);
                    if (c.moveToFirst()) {
                        while (!c.isAfterLast()) {
                            ActivityFormFieldData activityFormFieldData = new ActivityFormFieldData();

                            activityFormFieldData.id = c.getInt(c.getColumnIndex("id"));
                            activityFormFieldData.name = c.getString(c.getColumnIndex("name"));
                            activityFormFieldData.prompt = c.getString(c.getColumnIndex("prompt"));
                            activityFormFieldData.fieldType = c.getInt(c.getColumnIndex("input_field_type"));
                            // Any non-zero column value counts as true for these two flags.
                            activityFormFieldData.required = c.getInt(c.getColumnIndex("is_required")) == 0 ? false : true;
                            activityFormFieldData.supportBTDevice = c.getInt(c.getColumnIndex("support_bt_device")) == 0 ? false : true;
                            activityFormFieldData.validationType = c.getInt(c.getColumnIndex("validation_type"));
                            activityFormFieldData.validationSuccessValue = c.getString(c.getColumnIndex("validation_success_value"));

                            lstActivityFormFieldData.add(activityFormFieldData);
                            c.moveToNext();
                        }
                    }
                } catch (Exception e) {
                    // A failure part-way through keeps the fields read so far; the finally block
                    // still closes the cursor.
                    e.printStackTrace();
                } finally {
                    if (c != null)
                        c.close();
                }
            }
        }
    }

    private void checkPanicButtonStatus(){
        // The on-screen panic button's state and handling are delegated to the shared panic-alert
        // helper.
        XPEPanicAlertHelper panicButtonHelper = XPEPanicAlertHelper.getInstance(getActivity());
        panicButtonHelper.handleOnscreenPanicButtonPress(fabPanicAlarm);
    }

    /**
     * Adds the driver's scan as a row flagged as the driver at position 0 and switches to the
     * list. It then fills the vehicle panel as "label : value" lines.
     */
    public void showVehicleAndDriverDetails(UserActivityObject uaoVehicle, UserActivityObject uaoDriver){
        UserActivityObject userActivityObject = uaoDriver;
        MultiUserItem multiUserItem = getScannedUserItem(userActivityObject);
        multiUserItem.setDriver(true);
        multiUsersListAdapter.add(multiUserItem, 0);
        rvMultiUserEntry.scrollToPosition(0);
        rvMultiUserEntry.getLayoutManager().scrollToPosition(0);
        toggleMainView(true);

        tvVehicleLicensePlate.setText(String.format("%s : %s", getString(R.string.license_plate), uaoVehicle.getVehicleLicensePlate()));
        tvVehicleType.setText(String.format("%s : %s", getString(R.string.vehicle_type), uaoVehicle.getVehicleTypeName()));
        tvVehicleCompany.setText(String.format("%s : %s", getString(R.string.company), uaoVehicle.getVehicleCompanyName()));

        llVehicleDetails.setVisibility(View.VISIBLE);
        ColorPair colorPair = CustomColorRetriever.GetValidColor(prefs);
        // The valid-scan background colour gets alpha 160 of 255, about 63% opaque, while its
        // foreground colour is kept unchanged.
        int transparentBackColor = ColorUtils.setAlphaComponent(colorPair.BackColor(), 160);
        ColorPair transparentColorPair = new ColorPair(colorPair.ForeColor(), transparentBackColor);
        CustomColorRetriever.setValidationColorScheme(transparentColorPair, llVehicleDetails, tvVehicleLicensePlate, tvVehicleType, tvVehicleCompany, null);
    }

    /**
     * Delegates to the host activity, so it needs an attached MultiUserEntryActivity. initViews
     * and setTouchListener call it during view setup, when the host is attached.
     */
    private boolean isVehicleEntry() {
        return ((MultiUserEntryActivity)getActivity()).isVehicleEntry();
    }
}
