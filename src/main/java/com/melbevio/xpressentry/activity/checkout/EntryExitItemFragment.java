/*
 * Runs the item check screen of the entry/exit item activity. It starts on a pulsing present-badge
 * screen; when the host activity passes a scanned user to showUserDetails, it loads that user's
 * items from the local database and lists them, and setAssignedItemScanned ticks them off as scans
 * arrive. Submitting decides allow or deny from the global XPressEntry.g_Mode and the ticked
 * items, paints the result colours, and queues a ServerRequest through ServerSync, built from the
 * activity's UserActivityObject. Deny and cancel go through a two-step confirm button whose tag
 * holds the chosen action. g_Mode steers colours, titles and which item list is loaded, and
 * several mode methods also write it.
 */
package com.melbevio.xpressentry.activity.checkout;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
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

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.activity.common.BaseActivity;
import com.melbevio.xpressentry.activity.common.ColorPair;
import com.melbevio.xpressentry.activity.common.ConnectionStatusView;
import com.melbevio.xpressentry.activity.common.CustomColorRetriever;
import com.melbevio.xpressentry.activity.common.StartupActivity;
import com.melbevio.xpressentry.classes.Mode;
import com.melbevio.xpressentry.classes.ServerRequest;
import com.melbevio.xpressentry.classes.ServerSync;
import com.melbevio.xpressentry.classes.UserActivityObject;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.db.DatabaseSingleton;
import com.melbevio.xpressentry.util.XPEPanicAlertHelper;
import com.melbevio.xpressentry.util.XPETimerUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.StringJoiner;

/**
 * Implements the adapter's click interface so that setListAdapter can register this fragment as
 * the listener on every adapter it builds.
 */
public class EntryExitItemFragment extends Fragment implements AssignedItemListAdapter.ItemClickListener {
    public static final String TAG = "EntryExitItemFragment";
    public static final int REQUEST_FORM_FIELD_RESULT = 3453;

    LinearLayout llMain;
    LinearLayout llButtons;
    Button btnCancel;
    Button btnDenyAccess;
    Button btnSubmit;
    Button btnConfirm;
    Button btnBack;
    RecyclerView rvEntryExitItemEntry;
    LinearLayout llActionButtons;
    ImageView btnOcrScan;
    ImageView btnBarcodeScan;
    ImageView btnSearch;
    ImageButton ivEntryExitImage;
    /**
     * assignedItemList holds the current user's items with their scanned flags. scannedItemList
     * gathers each item matched by setAssignedItemScanned, in scan order, for the activity's
     * count. setListAdapter replaces all three fields with new objects, so old references go
     * stale.
     */
    AssignedItemListAdapter assignedItemListAdapter;
    List<AssignedItem> assignedItemList;
    List<AssignedItem> scannedItemList;
    TextView tvDoorZoneLabel;
    TextView tvPresentBadge;
    TextView tvScanItemStatus;
    TextView tvScannedUser;
    TextView tvSyncStatus;
    LinearLayout llBannerTop;

    LinearLayout llEntryExitItem;
    LinearLayout llPresentBadgeLayout;
    LinearLayout llPresentBadgeTop;
    private SharedPreferences prefs;
    private ConnectionStatusView connectionStatusView;
    /**
     * A new receiver is created in each onResume and dropped in onPause, so a non-null value means
     * one is registered with the local broadcast manager.
     */
    private BroadcastReceiver receiverUpdateDoor;
    FloatingActionButton fabPanicAlarm;
    /**Actions the confirm button can carry out: 1 cancels and resets, 2 denies access manually.*/
    private int ACTION_CANCEL = 1;
    /**
     * setConfirm stores one of these two values as the confirm button's tag, and the confirm click
     * handler compares the tag against them, so the two must stay distinct.
     */
    private int ACTION_DENY = 2;

    public EntryExitItemFragment() {
        // Required empty public constructor
    }


    /**
     * The argument bundle stays empty. Nothing in this class reads arguments; its state comes from
     * globals, preferences and the host activity.
     */
    public static EntryExitItemFragment newInstance() {
        final Bundle args = new Bundle();
        final EntryExitItemFragment fragment = new EntryExitItemFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // prefs is set here, before onViewCreated runs, because the click listeners and mode
        // methods wired up in initViews read it.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        return inflater.inflate(R.layout.fragment_entry_exit_item, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews must come first, since every later call here touches the views it looks up.
        // The screen then starts in scan mode, toggleMainView(false), and switchModeUI last
        // applies the mode's colours, title and door label.
        initViews(view);
        updateView();
        toggleMainView(false);
        // Seeds the connection indicator from the global flag, because broadcast updates only
        // arrive after this point.
        updateStatus(XPressEntry.g_bConnectedToServer ? "com.melbevio.xpressentry.action.server_connected" : "com.melbevio.xpressentry.action.server_disconnected");
        switchModeUI(XPressEntry.g_Mode);
    }

    public void onResume() {
        super.onResume();
        // The back button is hidden only while this fragment is visible, so a resume while it is
        // hidden leaves the activity's back button alone.
        if (isVisible())
            ((BaseActivity) getActivity()).showBackButton(false);
        // Registered on every resume and removed in onPause, so door changes broadcast while
        // paused are not seen until the next resume.
        receiverUpdateDoor = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                setDoorLabel();
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiverUpdateDoor, new IntentFilter("com.melbevio.xpressentry.action.UPDATE_DOOR"));
        //Changing total queue value.
        updateStatus("com.melbevio.xpressentry.action.update_queue_counter");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering and clearing the field keeps at most one registration alive across
        // repeated pause and resume cycles.
        if (receiverUpdateDoor != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiverUpdateDoor);
            receiverUpdateDoor = null;
        }
    }

    /**
     * Each scan or search button shows or hides according to its own setting. The list is redrawn
     * only when it holds items and an adapter exists. The panic button state is refreshed on every
     * call.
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
        if (assignedItemList != null && assignedItemList.size() > 0) {
            if (assignedItemListAdapter != null)
                assignedItemListAdapter.notifyDataSetChanged();
        }
        checkPanicButtonStatus();
    }

    /**
     * Looks up every view, builds an empty list adapter and wires the buttons. Cancel and deny
     * only arm the confirm button; the real action runs when confirm is tapped.
     */
    private void initViews(View view) {
        llMain = view.findViewById(R.id.llMain);
        llPresentBadgeTop = view.findViewById(R.id.llPresentBadgeTop);
        tvScanItemStatus = view.findViewById(R.id.tvScanItemStatus);
        llPresentBadgeLayout = view.findViewById(R.id.llPresentBadgeLayout);
        llBannerTop = view.findViewById(R.id.llBannerTop);

        tvPresentBadge = view.findViewById(R.id.tv_present_badge);
        tvScannedUser = view.findViewById(R.id.tvScannedUser);
        llEntryExitItem = view.findViewById(R.id.llEntryExitItem);
        llButtons = view.findViewById(R.id.llButtons);
        rvEntryExitItemEntry = view.findViewById(R.id.rvItemEntry);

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
        fabPanicAlarm = view.findViewById(R.id.fab_panic_alarm);
        tvSyncStatus = view.findViewById(R.id.tvSyncStatus);
        // Must run before anything touches the list, because it creates the lists and the adapter
        // that the later mode calls rely on.
        setListAdapter();
        animatePresentBadge(tvPresentBadge);

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The allow flag and empty message passed here do not decide the result.
                // submitEntryExitItemActivity recomputes allow from the mode in every branch.
                submitEntryExitItemActivity(true, "");
            }
        });
        btnDenyAccess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setConfirm(ACTION_DENY);
            }
        });

        connectionStatusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the connection indicator pulls fresh lists from the server only when
                // this preference is enabled; it defaults to off.
                if (prefs.getBoolean("update_lists_on_double_click", false))
                    ((BaseActivity) getActivity()).updateFromServer();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setConfirm(ACTION_CANCEL);
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performBack();
            }
        });

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag is null until setConfirm first runs, so a tap before then does nothing.
                // The cast unboxes the Integer stored by setConfirm.
                if (view.getTag() != null) {
                    int id = (int) view.getTag();
                    if (id == ACTION_CANCEL) {
                        resetData();
                    } else if (id == ACTION_DENY) {
                        denyEntryManually();
                    }
                }
            }
        });

        switchPresentBadgeDisplayMode(XPressEntry.g_Mode);
        switchListDisplayMode(XPressEntry.g_Mode);
    }

    private void submitEntryExitItemActivity(boolean allow, String msg) {
        List<AssignedItem> AIS = new ArrayList<>();
        HashSet<Integer> todos = new HashSet<>();

        for (AssignedItem AI : assignedItemList) {
            if (AI.getIsScanned())
                AIS.add(AI);
        }
        if (XPressEntry.g_Mode == Mode.MODE_ENTRY_ITEM) {
            allow = true;
        } else if (XPressEntry.g_Mode == Mode.MODE_EXIT_ITEM) {
            // Equal counts mean every item was scanned, because AIS is drawn from the same list.
            // Otherwise the missing IDs are found as a set difference. The comparison is by ID, so
            // two entries sharing an ID both count as present once either is scanned.
            if (AIS.size() != assignedItemList.size()) {
                for (AssignedItem AI : assignedItemList) {
                    todos.add(AI.getItemID());
                }

                for (AssignedItem AIS_AI : AIS) {
                    todos.remove(AIS_AI.getItemID());
                }
                if (todos.size() == 0) {
                    allow = true;
                } else {
                    allow = false;
                }
            } else {
                allow = true;
            }
        } else {
            allow = false;
        }
        // Colours and sound are applied before the status text below, so the text is set on the
        // freshly themed views.
        updateListUIOnSubmit(allow);

        if (allow) {
            tvScanItemStatus.setText(R.string.ACCESS_GRANTED);
            syncEntriesToServer(AIS, msg);
        } else {
            tvScanItemStatus.setText(R.string.ACCESS_DENIED);
            if (todos.size() > 0) {
                denyEntryToServerMissingItems(todos);
            }
        }
    }

    /**
     * Copies the user, door, reader and badge fields from the activity's UserActivityObject into a
     * new request. It appends the scanned item IDs joined by semicolons, so IDs 4 and 9 give
     * "...&itemChecked=4;9" and an empty list gives "&itemChecked=". It then queues the request,
     * updates the item status for the current item mode, and clears the current user.
     */
    private void syncEntriesToServer(List<AssignedItem> AIS, String msg) {
        // The timestamp is produced in UTC with the US locale so that its digits and format do not
        // vary with the device language.
        String utcTime = XPressEntry.getInstance().getCurrentTimeInUTC(Locale.US);
        UserActivityObject uao = ((EntryExitItemActivity) getActivity()).uao;

        ServerRequest req = new ServerRequest();
        StringJoiner joinerIDs = new StringJoiner(";");
        for (AssignedItem assignedItem : AIS) {
            joinerIDs.add(Integer.toString(assignedItem.getItemID()));
        }
        String sJoinerIDs = joinerIDs.toString();
        String messContent = uao.getMessageContent() + "&itemChecked=" + sJoinerIDs;
        req.setRequestName(uao.getRequestName());
        req.setHostName(uao.getHostName());
        req.setMode(uao.getiMode());
        req.setUserId(uao.getUserID());
        req.setDoorID(uao.getDoorID());
        req.setReaderID(uao.getReaderID());
        req.setBadgeNo(uao.getBadgeNo());
        req.setMessageContent(messContent);
        req.setRawBadgeData(uao.getRawScan());
        req.setSearch(uao.getSearched());
        req.setTime(utcTime);

        final ServerSync serverSync = new ServerSync(getActivity());
        serverSync.enqueueRequest(req);
        // The item status update runs only in the two item modes; in other modes only the request
        // is queued.
        if (XPressEntry.g_Mode == Mode.MODE_ENTRY_ITEM) {
            serverSync.updateUDFStatus(Mode.MODE_ENTRY_ITEM, AIS);
        } else if (XPressEntry.g_Mode == Mode.MODE_EXIT_ITEM) {
            serverSync.updateUDFStatus(Mode.MODE_EXIT_ITEM, AIS);
        }
        ((EntryExitItemActivity) getActivity()).setICurrentScannedUserID(-1);
    }

    /**
     * Joins the missing IDs with semicolons; {7, 12} gives "&missing_items=7;12", in the
     * unspecified order of a HashSet. The fixed English prefix becomes the start of the message
     * content.
     */
    private void denyEntryToServerMissingItems(HashSet<Integer> todos) {
        StringJoiner od_todos = new StringJoiner(";");
        for (Integer todo : todos) {
            od_todos.add(Integer.toString(todo));
        }
        String sOd_todos = od_todos.toString();
        String msg = "&missing_items=" + sOd_todos;
        denyEntryToServer("Missing Item on Exit", msg);
    }

    /**
     * Queues the denial first, then themes the screen and overwrites the status text with the
     * manual-deny message.
     */
    private void denyEntryManually() {
        denyEntryToServer(getString(R.string.deny_manual), "");
        updateListUIOnSubmit(false);
        tvScanItemStatus.setText(R.string.manually_denied_access);
    }

    /**
     * Sends the unrecognised scanned value to the server so the denial records which item was
     * rejected, then shows the deny theme and status.
     */
    private void denyEntryToServerBadItemScan(String scannedValue) {
        String msg = "&unassigned_item_value=" + scannedValue;
        denyEntryToServer(getString(R.string.scan_unassociated_item), msg);
        updateListUIOnSubmit(false);
        tvScanItemStatus.setText(R.string.scan_unassociated_item);
    }

    /**
     * The message content is prefix followed by midfix, for example "Missing Item on
     * Exit&missing_items=7". Unlike syncEntriesToServer, no item status update is made, and the
     * current user is cleared afterwards.
     */
    private void denyEntryToServer(String prefix, String midfix) {
        String utcTime = XPressEntry.getInstance().getCurrentTimeInUTC(Locale.US);
        UserActivityObject uao = ((EntryExitItemActivity) getActivity()).uao;
        // Marks the activity's shared UserActivityObject as not allowed before its fields are
        // copied, so the activity also sees the denial.
        uao.setBAllow(false);
        ServerRequest req = new ServerRequest();
        String messContent = prefix + midfix;
        req.setRequestName(uao.getRequestName());
        req.setHostName(uao.getHostName());
        req.setMode(uao.getiMode());
        req.setUserId(uao.getUserID());
        req.setDoorID(uao.getDoorID());
        req.setReaderID(uao.getReaderID());
        req.setBadgeNo(uao.getBadgeNo());
        req.setMessageContent(messContent);
        req.setRawBadgeData(uao.getRawScan());
        req.setSearch(uao.getSearched());
        req.setTime(utcTime);

        new ServerSync(getActivity()).enqueueRequest(req);

        ((EntryExitItemActivity) getActivity()).setICurrentScannedUserID(-1);
    }

    /**
     * Changes theme to either valid or invalid and then resets the list.
     *
     * @param bAllow user is allowed entry
     */
    public void updateListUIOnSubmit(boolean bAllow) {
        ColorPair itemColorPair = CustomColorRetriever.GetUnknownColor(prefs);
        // Sound 1 marks success and sound 2 marks denial, matching the sound played for a good
        // item scan in setAssignedItemScanned.
        if (bAllow) {
            itemColorPair = CustomColorRetriever.GetValidColor(prefs);
            XPressEntry.getInstance().playReaderValidationSound(1);
        } else {
            itemColorPair = CustomColorRetriever.GetInvalidColor(prefs, "DENY");
            XPressEntry.getInstance().playReaderValidationSound(2);
        }
        // Hiding all five buttons stops a second submit or deny on the same user.
        // switchListDisplayMode shows submit, deny and cancel again, and performBack restores the
        // button row.
        btnDenyAccess.setVisibility(View.GONE);
        btnCancel.setVisibility(View.GONE);
        btnSubmit.setVisibility(View.GONE);
        btnConfirm.setVisibility(View.GONE);
        btnBack.setVisibility(View.GONE);
        llButtons.setBackgroundColor(itemColorPair.BackColor());
        CustomColorRetriever.setEntryExitItemValidationColorScheme(itemColorPair, tvScannedUser, tvScanItemStatus, llPresentBadgeTop);
        ((EntryExitItemActivity) getActivity()).setTimer(0);
    }

    /**
     * Shows confirm buttons
     *
     * @param ACTION_TYPE_CONFIRM action carried out when the confirm button is pressed
     */
    private void setConfirm(int ACTION_TYPE_CONFIRM) {
        // Any other value leaves the button's text and background unchanged but still stores it as
        // the tag, and the confirm handler then ignores it.
        if (ACTION_TYPE_CONFIRM == ACTION_CANCEL) {
            btnConfirm.setText(R.string.cancel_confirm);
            btnConfirm.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.button_confirm_cancel));
        } else if (ACTION_TYPE_CONFIRM == ACTION_DENY) {
            btnConfirm.setText(R.string.deny_confirm);
            btnConfirm.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.button_confirm_deny));
        }

        // The click handler on btnConfirm reads this tag to choose between resetData and
        // denyEntryManually.
        btnConfirm.setTag(ACTION_TYPE_CONFIRM);
        btnConfirm.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
        btnConfirm.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the button row's space in the layout, unlike GONE, while the confirm and
        // back buttons are shown.
        llButtons.setVisibility(View.INVISIBLE);
        btnBack.setVisibility(View.VISIBLE);
        llActionButtons.setVisibility(View.GONE);
    }

    /**
     * Undoes the visibility changes of setConfirm. The tag is left in place, which is harmless
     * because the confirm button is hidden until setConfirm sets a new tag.
     */
    private void performBack() {
        btnConfirm.setVisibility(View.GONE);
        llButtons.setVisibility(View.VISIBLE);
        btnBack.setVisibility(View.GONE);
        llActionButtons.setVisibility(View.VISIBLE);

    }

    /**
     * Reset the list to nothing and return to scan screen.
     */
    public void resetData() {
        // Returns to the scan screen and drops the current user. -1 is the same no-user value set
        // after every submit or denial, and bShowList is cleared so the activity knows the list is
        // no longer shown.
        performBack();
        assignedItemList.clear();
        scannedItemList.clear();
        assignedItemListAdapter.clear();
        ((EntryExitItemActivity) getActivity()).setICurrentScannedUserID(-1);
        setListAdapter();
        toggleMainView(false);
        ((EntryExitItemActivity) getActivity()).switchCountView(false);
        if (getActivity() instanceof EntryExitItemActivity) {
            ((EntryExitItemActivity) getActivity()).bShowList = false;
        }
    }

    /**
     * toggles visibility of views based upon mode.
     *
     * @param mainView boolean to show the Main View or the Scan Screen View
     */
    public void toggleMainView(boolean mainView) {
        // true shows the list screen with the pulsing status text; false shows the pulsing
        // present-badge prompt. In both cases the other view's animation is cleared so only one
        // pulses.
        if (mainView) {
            llPresentBadgeLayout.setVisibility(View.GONE);
            llPresentBadgeTop.setVisibility(View.VISIBLE);
            llBannerTop.setVisibility(View.GONE);
            llEntryExitItem.setVisibility(View.VISIBLE);
            animatePresentBadge(tvScanItemStatus);
            tvPresentBadge.clearAnimation();
            // On the list screen the search button is hidden; when search is disabled it is
            // already hidden by updateView.
            if (XPressEntry.getInstance().checkSearchIsEnabled()) {
                btnSearch.setVisibility(View.GONE);
            }
            switchListDisplayMode(XPressEntry.g_Mode);
            stopAnimatePresentBadge(tvPresentBadge);
            animatePresentBadge(tvScanItemStatus);
        } else {
            llButtons.setVisibility(View.VISIBLE);
            llPresentBadgeLayout.setVisibility(View.VISIBLE);
            llPresentBadgeTop.setVisibility(View.GONE);
            llBannerTop.setVisibility(View.VISIBLE);
            llEntryExitItem.setVisibility(View.GONE);
            animatePresentBadge(tvPresentBadge);
            tvScanItemStatus.clearAnimation();
            if (XPressEntry.getInstance().checkSearchIsEnabled()) {
                btnSearch.setVisibility(View.VISIBLE);
            } else {
                btnSearch.setVisibility(View.GONE);
            }
            // Going back to the scan screen builds a new, empty adapter, so the previous user's
            // items are discarded.
            setListAdapter();
            stopAnimatePresentBadge(tvScanItemStatus);
            animatePresentBadge(tvPresentBadge);
        }
        // Button colours and icons follow the chosen view and the current g_Mode.
        changeButtonsView(mainView);
        connectionStatusView.setVisibility(View.VISIBLE);
    }

    /**
     * Each call makes new empty lists and a new adapter, dropping any previous items, and
     * registers this fragment as the row click listener.
     */
    private void setListAdapter() {
        assignedItemList = new ArrayList<>();
        scannedItemList = new ArrayList<>();
        assignedItemListAdapter = new AssignedItemListAdapter(assignedItemList, getActivity());
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        rvEntryExitItemEntry.setLayoutManager(layoutManager);
        rvEntryExitItemEntry.setAdapter(assignedItemListAdapter);
        assignedItemListAdapter.setItemClickListener(this);
    }

    /**
     * Loads the enlarge animation and repeats it forever in reverse, so the text pulses until
     * clearAnimation is called on it.
     */
    private void animatePresentBadge(TextView tv) {
        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.enlarge);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);
        tv.startAnimation(anim);
    }

    private void stopAnimatePresentBadge(TextView tv) {
        if (tv != null) {
            tv.clearAnimation();
        }
    }

    private void setPresentBadgeText(TextView present_badge_tv, String text) {
        // A non-empty custom_present_badge preference replaces the supplied text; the default
        // empty value means the supplied text is shown.
        String custom_badge = prefs.getString("custom_present_badge", "");
        if (custom_badge.isEmpty()) {
            present_badge_tv.setText(text);
        } else {
            present_badge_tv.setText(custom_badge);
        }
    }

    /******************************
     * Methods for changing modes *
     ******************************/
    public void setDoorLabel() {
        // With no doors in the database, the screen is switched to door-change mode and the method
        // stops. A current door ID of 0 or -1 means no door is set. In that case the
        // default_door_id preference is used and copied into current_door_id; if that is also
        // unset, the set-door prompt is shown.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        try {
            if (DatabaseSingleton.get().getTableCount("doors") <= 0) {
                //No doors set, most likely have not synced ever.
                XPressEntry.g_Mode = Mode.MODE_DOOR_CHANGE;
                switchModeUI(XPressEntry.g_Mode);
                return;
            }

            int currentDoorID = XPressEntry.getInstance().getCurrentDoorId();
            if (currentDoorID != 0 && currentDoorID != -1) {
                String door_name = DatabaseSingleton.get().getDoorName(currentDoorID);

                if (!door_name.isEmpty()) {
                    String display_name = getString(R.string.door) + ": " + door_name;

                    // Labels longer than 90 characters drop to text size 22, in sp, the default
                    // unit of setTextSize. This method never restores the size for a later short
                    // name.
                    if (display_name.length() > 90) {
                        tvDoorZoneLabel.setTextSize(22);
                    }
                    tvDoorZoneLabel.setText(display_name);
                } else {
                    tvDoorZoneLabel.setText(R.string.set_door);
                    // A stored door ID with no matching name is reset to 0 so the next call takes
                    // the unset branch, and the screen switches to door-change mode.
                    prefs.edit().putInt("current_door_id", 0).apply();
                    switchModeUI(Mode.MODE_DOOR_CHANGE);
                }
            } else {
                currentDoorID = prefs.getInt("default_door_id", -1);
                if (currentDoorID != 0 && currentDoorID != -1) {
                    prefs.edit().putInt("current_door_id", currentDoorID).apply();
                    tvDoorZoneLabel.setText(getString(R.string.door) + ": " + DatabaseSingleton.get().getDoorName(currentDoorID));
                } else {
                    tvDoorZoneLabel.setText(R.string.set_door);
                }
            }
        } catch (Exception e) {
            // Any exception from the database lookups or resource calls above sends the user to
            // StartupActivity.
            Intent intent = new Intent(getActivity(), StartupActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Changes the view of the buttons and Label based on mode.
     *
     * @param bMainView true if viewing the main view of the app
     */
    private void changeButtonsView(boolean bMainView) {
        // On the list screen, entry mode uses a green row with white icons and every other mode
        // uses a yellow row with black icons. The scan screen always uses a white row with black
        // icons.
        if (bMainView) {
            if (XPressEntry.g_Mode == Mode.MODE_ENTRY_ITEM) {
                llButtons.setBackgroundColor(getActivity().getColor(R.color.EntryGreen));
                btnOcrScan.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_ocr_white));
                btnBarcodeScan.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_barcode_scan_white_48dp));
                btnSearch.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_search_white));
            } else {
                llButtons.setBackgroundColor(getActivity().getColor(R.color.ExitYellow));
                btnOcrScan.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_ocr_black));
                btnBarcodeScan.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_barcode_black));
                btnSearch.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_search_black));
            }
        } else {
            llButtons.setBackgroundColor(getActivity().getColor(R.color.white));
            btnOcrScan.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_ocr_black));
            btnBarcodeScan.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_barcode_black));
            btnSearch.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_search_black));
        }

    }

    /**
     * Change the Label and Titles based on mode set.
     *
     * @param mode Mode type
     */
    private void switchPresentBadgeDisplayMode(Mode mode) {
        // Sets the banner, colours, title and door label for the given mode, and writes the global
        // mode at the end of each case.
        switch (mode) {
            case MODE_ENTRY_ITEM:
                ivEntryExitImage.setImageResource(R.drawable.entry_mode_banner);
                ivEntryExitImage.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
                llPresentBadgeLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.EntryGreen));
                tvPresentBadge.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                setPresentBadgeText(tvPresentBadge, getContext().getString(R.string.msg_present_badge));

                llPresentBadgeTop.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.EntryGreen));
                llBannerTop.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
                tvScannedUser.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                tvScanItemStatus.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                getActivity().setTitle(getString(R.string.entry_item_mode));
                setDoorLabel();
                XPressEntry.g_Mode = Mode.MODE_ENTRY_ITEM;
                break;
            case MODE_EXIT_ITEM:
                ivEntryExitImage.setImageResource(R.drawable.exit_mode_banner);
                ivEntryExitImage.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.black));
                llPresentBadgeLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ExitYellow));
                tvPresentBadge.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
                setPresentBadgeText(tvPresentBadge, getContext().getString(R.string.msg_present_badge));

                getActivity().setTitle(getString(R.string.exit_item_mode));
                setDoorLabel();
                XPressEntry.g_Mode = Mode.MODE_EXIT_ITEM;
                break;
            case MODE_DOOR_CHANGE:
                ivEntryExitImage.setImageResource(R.drawable.xpressentry_banner); //xpress entry icon
                ivEntryExitImage.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.black));
                llPresentBadgeLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.black));
                tvPresentBadge.setTextSize(50);
                tvPresentBadge.setTextColor(ContextCompat.getColor(getActivity(), R.color.ExitYellow));
                tvPresentBadge.setText(R.string.door_Must_Be_Set_From_Server);

                llPresentBadgeTop.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.black));
                tvPresentBadge.setTextColor(ContextCompat.getColor(getActivity(), R.color.ExitYellow));
                tvPresentBadge.setText(R.string.door_Must_Be_Set_From_Server);
                XPressEntry.g_Mode = Mode.MODE_ENTRY_ITEM;
                break;
        }
        // Runs after the switch because the sync banner's colours are chosen from g_Mode, which
        // the cases above have just written.
        updateSyncStatusText();
    }

    /**
     * Colours the list header for the mode; the exit case also sets the title and door label and
     * writes the global mode. In every mode it shows the submit, deny and cancel buttons that
     * updateListUIOnSubmit hides.
     */
    public void switchListDisplayMode(Mode mode) {
        switch (mode) {
            case MODE_ENTRY_ITEM:
                llPresentBadgeTop.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.EntryGreen));
                llBannerTop.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
                tvScannedUser.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                tvScanItemStatus.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                break;
            case MODE_EXIT_ITEM:
                llPresentBadgeTop.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ExitYellow));
                llBannerTop.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.black));
                tvScannedUser.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
                tvScanItemStatus.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
                getActivity().setTitle(getString(R.string.exit_item_mode));
                setDoorLabel();
                XPressEntry.g_Mode = Mode.MODE_EXIT_ITEM;
                break;
        }
        btnDenyAccess.setVisibility(View.VISIBLE);
        btnCancel.setVisibility(View.VISIBLE);
        btnSubmit.setVisibility(View.VISIBLE);
    }


    /**
     * Changes the mode between entry and exit.
     *
     * @param mode mode selected
     */
    public void switchModeUI(Mode mode) {
        // When exit mode is disabled in preferences, a request for exit mode falls back to entry
        // mode.
        if (mode == Mode.MODE_EXIT_ITEM && prefs.getBoolean("disable_exit_mode", false)) {
            mode = Mode.MODE_ENTRY_ITEM;
        }
        // switchPresentBadgeDisplayMode needs an attached activity for getActivity and getString,
        // so nothing happens while this fragment is detached.
        if (isAdded()) {
            switchPresentBadgeDisplayMode(mode);
        }
    }

    /**
     * Base colours follow g_Mode. A disabled scan sync then overrides them with red, and the text
     * appears only when a sync notice is pending. Example: hourTime 2 and minTime 15 give
     * "<last_sync> 2 hour 15 min <please_sync_device>"; hourTime 0 leaves out the hour part.
     */
    private void updateSyncStatusText() {

        if (XPressEntry.g_Mode == Mode.MODE_ENTRY_ITEM) {
            tvSyncStatus.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.EntryGreen));
            tvSyncStatus.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        } else if (XPressEntry.g_Mode == Mode.MODE_EXIT_ITEM) {
            tvSyncStatus.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.ExitYellow));
            tvSyncStatus.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
        }

        if (XPressEntry.bdisableScanSync) {
            tvSyncStatus.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.Red));
            tvSyncStatus.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
        }
        if (XPressEntry.bnotifySync) {
            String minutes = XPressEntry.hourTime > 0 ? getResources().getString(R.string.last_sync)
                    + " " + XPressEntry.hourTime + " hour " + XPressEntry.minTime + " min "
                    + getResources().getString(R.string.please_sync_device)
                    : getResources().getString(R.string.last_sync) + " " + XPressEntry.minTime
                    + " min " + getResources().getString(R.string.please_sync_device);
            tvSyncStatus.setText(minutes);
            tvSyncStatus.setVisibility(View.VISIBLE);
        } else {
            tvSyncStatus.setVisibility(View.GONE);
        }
    }

    public void updateStatus(String intent_action) {
        // Passes the broadcast action straight to the status view, which decides what to display.
        connectionStatusView.updateStatus(intent_action);
    }

    /**
     * Only user IDs above 0 are shown; any other ID leaves the screen unchanged. Entry mode loads
     * every item assigned to the user, and other modes load only the user's checked-in items. Each
     * item is added to the adapter at increasing positions 0, 1, 2 before the list screen appears.
     */
    public void showUserDetails(UserActivityObject uao) {
        if (uao.getUserID() > 0) {
            tvScannedUser.setText(uao.getFullName());
            if (XPressEntry.g_Mode == Mode.MODE_ENTRY_ITEM) {
                assignedItemList = DatabaseSingleton.get().getAllUserAssignedItems(uao.getUserID());
            } else {
                assignedItemList = DatabaseSingleton.get().getAllUserCheckedInItems(uao.getUserID());
            }
            int i = 0;
            for (AssignedItem item : assignedItemList) {
                assignedItemListAdapter.add(item, i++);
            }

            toggleMainView(true);
        }
    }

    /**
     * The list screen and deny theme are applied first, then the status text is replaced with the
     * refusal reason. No server request is queued here.
     */
    public void showUserRefusal(UserActivityObject uao) {
        tvScannedUser.setText(uao.getFullName());
        toggleMainView(true);
        updateListUIOnSubmit(false);
        tvScanItemStatus.setText(uao.getInvalidReasonText());
    }

    /**
     * Scrolls the item list back to the top.
     *
     * @param AI scanned item; nothing happens when null
     */
    protected void addAssignedItemToList(AssignedItem AI) {
        if (AI == null) return;

        rvEntryExitItemEntry.scrollToPosition(0);
        rvEntryExitItemEntry.getLayoutManager().scrollToPosition(0);
    }


    /**
     * An item matches only when both its ID and its item number equal a listed item; an ID of 0 or
     * below never matches and is sent to the server as an unassigned item. i counts the rows
     * before the match, so with rows [ID 4 "A1", ID 7 "B2"], scanning ID 7 "B2" highlights row 1.
     * Scanning the same item again matches again and appends it to scannedItemList a second time.
     */
    protected void setAssignedItemScanned(AssignedItem AI) {
        boolean bFound = false;
        int i = 0;
        if (AI.getItemID() > 0) {
            for (AssignedItem dl_AI : assignedItemList) {
                if (dl_AI.getItemID() == AI.getItemID() && dl_AI.getItemNumber().equals(AI.getItemNumber())) {
                    dl_AI.setIsScanned(true);
                    bFound = true;
                    break;
                }
                i++;
            }
        }
        if (bFound) {
            assignedItemListAdapter.highlightItem(i, rvEntryExitItemEntry, getContext());
            XPressEntry.getInstance().playReaderValidationSound(1);
            scannedItemList.add(AI);
            ((EntryExitItemActivity) getActivity()).updateCount(scannedItemList);
        } else {
            denyEntryToServerBadItemScan(AI.getItemNumber());
        }

    }

    /**
     * A request code of -1 resets at once and cancels the timer. Otherwise a press while confirm
     * is showing dismisses it, and any other press arms the cancel confirmation.
     */
    public void handleHardwareBackPress(int requestCode) {
        if (requestCode == -1) {
            resetData();
            XPETimerUtils.get().cancelTimer();
        } else if (btnConfirm.getVisibility() == View.VISIBLE) {
            performBack();
        } else {
            setConfirm(ACTION_CANCEL);
        }
    }

    private void checkPanicButtonStatus() {
        // The helper receives the floating button and handles its on-screen panic behaviour; this
        // fragment only supplies the view.
        XPEPanicAlertHelper panicAlertHelper = XPEPanicAlertHelper.getInstance(getActivity());
        panicAlertHelper.handleOnscreenPanicButtonPress(fabPanicAlarm);
    }

    /**
     * Required by the adapter's click interface; tapping a row has no effect on this screen.
     */
    @Override
    public void onItemClick(int position, AssignedItem AI) {
    }
}
