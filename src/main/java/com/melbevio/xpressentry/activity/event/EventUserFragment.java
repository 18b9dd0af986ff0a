/*
 * Backs the main screen for one selected event. It reads the event id and name from the fragment
 * arguments, publishes the id to the global XPressEntry.g_iEventID and saves the name in default
 * shared preferences. It then sets up the scan, OCR and search buttons, the logo and a pulsing
 * badge. onCreateView has to run before onViewCreated, because it fills eventName, prefs and the
 * views that onViewCreated uses. The options menu puts the last-scanned user image in the toolbar,
 * and tapping it toggles an event log panel. A reader inactivity timer runs only between onResume
 * and onPause and logs the user off when it fires.
 */
package com.melbevio.xpressentry.activity.event;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.activity.activitylog.LogHistoryType;
import com.melbevio.xpressentry.activity.activitylog.UserLogFragment;
import com.melbevio.xpressentry.activity.common.BaseActivity;
import com.melbevio.xpressentry.activity.common.ConnectionStatusView;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.db.DatabaseSingleton;
import com.melbevio.xpressentry.util.Utils;
import com.melbevio.xpressentry.util.XPETimerUtils;

import java.io.File;

public class EventUserFragment extends Fragment {

    public static final String TAG = "EventUserFragment";

    /**
     * Static, so every instance shares it; it stays -1 until onCreateView copies the id from the
     * arguments.
     */
    private static int eventID = -1;
    private String eventName = "";

    private TextView tvEventName;
    ImageButton btnOcrScan;
    private ImageButton btnScan;
    private ImageButton logo_image_button;


    private SharedPreferences prefs;
    private ImageButton btnSearch;
    private ConnectionStatusView connectionStatusView;
    private ImageView imgLastScanned;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are never called, and
        // imgLastScanned is never assigned.
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_event_user, container, false);

        connectionStatusView = (ConnectionStatusView) v.findViewById(R.id.connectionStatusView);
        btnSearch = (ImageButton) v.findViewById(R.id.btnSearch);

        tvEventName = (TextView) v.findViewById(R.id.tvEventName);

        btnScan = (ImageButton) v.findViewById(R.id.btnScan);
        btnOcrScan = (ImageButton) v.findViewById(R.id.btnOcrScan);
        logo_image_button = (ImageButton) v.findViewById(R.id.logo_image_button);

        TextView tvPresentBadge = (TextView) v.findViewById(R.id.tv_present_badge);
        // prefs is assigned here, and logoFile, updateView and the status-view listener read it,
        // so those calls must come after this line.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String present_badge_text = prefs.getString("custom_present_badge", "");

        // An empty value, which is also the default, keeps the text defined in the layout.
        if (!present_badge_text.isEmpty()) {
            tvPresentBadge.setText(present_badge_text);
        }


        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.enlarge);
        // REVERSE together with INFINITE makes the badge grow and shrink without stopping.
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(Animation.INFINITE);
        tvPresentBadge.startAnimation(animation);


        // getArguments() must not be null here; getInt returns 0 when the "eventID" key is
        // missing.
        int eventId = getArguments().getInt("eventID");
        // Assigns the local id to both the static field and the app-wide global.
        XPressEntry.g_iEventID = eventID = eventId;

        eventName = getArguments().getString("eventName");

        // Each edit() is applied on its own and written asynchronously.
        prefs.edit().putString("event_name", eventName).apply();
        prefs.edit().putBoolean("user_fragment", true).apply();
        logoFile();
        // false skips the last-scanned image, because imgLastScanned is only assigned in
        // onPrepareOptionsMenu.
        updateView(false);

        ((EventActivity) getActivity()).setSwitchEventMenuVisibility(true);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Names longer than 90 characters drop to size 22 (scaled pixels) so they fit; shorter
        // names keep the layout size.
        if (eventName.length() > 90) {
            tvEventName.setTextSize(22);
        }
        tvEventName.setText(eventName);

        // Loads the single-scan setting for this event from the database into a global that other
        // code reads.
        XPressEntry.g_bEventSingleScan = DatabaseSingleton.get().getEventIsSingleScan(eventID);

        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof EventActivity) {
                    ((EventActivity) getActivity()).changeFragment(new EventSearchFragment(), EventSearchFragment.class.getSimpleName(), true);
                }
            }
        });
        connectionStatusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the status view refreshes the lists from the server only when this
                // preference is on; it defaults to off.
                if (prefs.getBoolean("update_lists_on_double_click", false))
                    ((BaseActivity) getActivity()).updateFromServer();

            }
        });
        // Sets the initial indicator from the global connection flag rather than waiting for the
        // next status change.
        updateStatus(XPressEntry.g_bConnectedToServer ? "com.melbevio.xpressentry.action.server_connected" : "com.melbevio.xpressentry.action.server_disconnected");
    }
    @Override
    public void onResume() {
        super.onResume();
        // isVisible() is false while the fragment is hidden, so a hidden instance leaves the back
        // button alone.
        if (isVisible()) {
            ((BaseActivity) getActivity()).showBackButton(false);
        }
        // The callback logs the user off after reader inactivity; onPause disposes the timer, so
        // it is armed only while resumed.
        XPETimerUtils.get().setReaderInactivityTimer(new XPETimerUtils.ReaderInactivityTimerCallback() {
            @Override
            public void onRun() {
                ((BaseActivity) getActivity()).logOffUser(false);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        XPETimerUtils.get().disposeReaderInactivityTimer();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When shown again, for example after returning from search, hide the keyboard and restore
        // the switch-event menu item.
        if (!isHidden()) {
            Utils.hideKeyboard(getActivity());

            ((EventActivity) getActivity()).setSwitchEventMenuVisibility(true);
        }
    }

    public void logoFile(){
        // With use_logo_file on, a custom logo is loaded from internal storage; otherwise the
        // built-in banner is used.
        if (prefs.getBoolean("use_logo_file", false)) {


            int height = prefs.getInt("logo_height", 0);
            // A height of 0 (the default) or less keeps the button's layout size.
            if (height>0){
                logo_image_button.setMaxHeight(height);
                logo_image_button.setMinimumHeight(height);
            }

            String filename = "logo_file.jpg";
            String imagePath = getActivity().getFilesDir() + File.separator + "/images/logo/" + filename;


            File imageFile = new File(imagePath);
            // If the logo file is missing, the button keeps whatever image it already shows.
            if (imageFile.exists()) {
                Bitmap myBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                logo_image_button.setImageBitmap(myBitmap);
            }
        } else {
            Drawable d = getResources().getDrawable(R.drawable.xpressentry_banner);
            logo_image_button.setImageDrawable(d);
        }
    }
    /**
     * flag true also refreshes the last-scanned image in the menu; onCreateView passes false.
     */
    public void updateView(boolean flag) {
        if (XPressEntry.getInstance().checkUseOcrScan())
            btnOcrScan.setVisibility(View.VISIBLE);
        else
            btnOcrScan.setVisibility(View.GONE);

        boolean canScan = XPressEntry.getInstance().checkUseBarcode();
        if (flag) {
            if (getActivity() instanceof EventActivity) {
                ((EventActivity) getActivity()).showLastScannedUserImage(imgLastScanned);
            }
        }

        if (canScan)
            btnScan.setVisibility(View.VISIBLE);
        else
            btnScan.setVisibility(View.GONE);

        // Reloads the logo, so a changed logo preference shows up on every refresh.
        logoFile();

    }

    public void updateStatus(String action) {
        // getView() is null before onCreateView returns and after the view is destroyed; the
        // update is skipped in those states.
        if (getView() != null) {
            Log.d(TAG, "updateStatus: updating Status");
            connectionStatusView.updateStatus(action);
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // base_menu must contain menu_item_counter, because onPrepareOptionsMenu looks it up.
        inflater.inflate(R.menu.base_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The item's action view is a FrameLayout holding the last-scanned image; it is looked up
        // again each time the menu is prepared.
        MenuItem menuItem = menu.findItem(R.id.menu_item_counter);
        FrameLayout itemLayout = (FrameLayout) menuItem.getActionView();
        imgLastScanned = (ImageView) itemLayout.findViewById(R.id.imgMenuLastScanned);

        imgLastScanned.setPadding(5, 5, 5, 5);

        imgLastScanned.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The "event_log" tag works as a toggle: if no fragment has it, the log panel
                // opens; if one does, back is pressed to pop it.
                Fragment fragment = getFragmentManager().findFragmentByTag("event_log");

                if (fragment == null) {
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fm.beginTransaction();
                    // The arguments are enter, exit, popEnter, popExit, so the panel slides in
                    // from the right and slides out to the right on pop.
                    fragmentTransaction.setCustomAnimations(R.animator.enter_from_right, 0, 0, R.animator.exit_to_right);
                    fragmentTransaction.replace(R.id.slideContainer, UserLogFragment.newInstance(true, LogHistoryType.EVENTS_HISTORY), "event_log").addToBackStack("EntryExitVerifyFragment").commit();
                } else {
                    getActivity().onBackPressed();
                }

            }
        });

        // Asks the connection status view to refresh its queue counter.
        updateStatus("com.melbevio.xpressentry.action.update_queue_counter");
        if (getActivity() instanceof EventActivity) {
            ((EventActivity) getActivity()).showLastScannedUserImage(imgLastScanned);
        }
    }



    public void updateListView() {

    }
}
