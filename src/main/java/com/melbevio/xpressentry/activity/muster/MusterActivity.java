/*
 * Runs the muster screen, which shows lists of people who are missing or have been scanned at a
 * muster point and takes in badge reads for them. Badges arrive from hardware key events, the
 * barcode scanner or an OCR capture screen, go through submitBadge, which checks that a muster
 * point is set, and are then checked against user records by UserValidationAsyncTask on a thread
 * pool. A user to show is pushed as a MusterUserScanFragment over the container fragment tagged
 * "MusterFragment", and almost every lookup here finds that container by the same tag. The local
 * broadcasts registered in onResume and dropped in onPause refresh the lists, the connection
 * status and the muster site. The preference "fragment_id" chooses which tab's search or back
 * handling applies: 0 for the missing list, 1 for the scanned list.
 */
package com.melbevio.xpressentry.activity.muster;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.activity.common.BaseActivity;
import com.melbevio.xpressentry.activity.common.ConnectionStatusView;
import com.melbevio.xpressentry.activity.common.UserResultFragment;
import com.melbevio.xpressentry.activity.common.UserValidationAsyncTask;
import com.melbevio.xpressentry.classes.KeyLinkBroadcastReceiver;
import com.melbevio.xpressentry.classes.Mode;
import com.melbevio.xpressentry.classes.ServerRequest;
import com.melbevio.xpressentry.classes.ServerSync;
import com.melbevio.xpressentry.classes.UserActivityObject;
import com.melbevio.xpressentry.classes.UserInfo;
import com.melbevio.xpressentry.classes.XPEZone;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.db.CoreDatabase;
import com.melbevio.xpressentry.db.DatabaseSingleton;
import com.melbevio.xpressentry.db.UpdateDBResult;
import com.melbevio.xpressentry.util.XPETimerUtils;
import com.melbevio.xpressentry.util.XPID200CameraUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import galvabex.activity.CaptureOcrActivity;


public class MusterActivity extends BaseActivity {
    public final String TAG = "MusterActivity";
    MenuItem barcodeScanMenuItem, ocrScanMenuItem, zktecoMenuItem;
    public static String mTagID = "";

    HashMap<String, Integer> zoneFromMap;
    ArrayList<XPEZone> zoneArrayList;

    public CoreDatabase coreDB;
    private broadcastReceiver mBroadcastReceiver;
    private BroadcastReceiver mBadgeReceiver;
    private KeyLinkBroadcastReceiver mKeyLinkReceiver;
    private MenuItem connectionMenuItem;
    private ConnectionStatusView connectionStatusView;

    /**
     * Guard against overlapping submissions: the String and UserInfo forms of submitBadge set it
     * while they work and clear it before returning, and they refuse input while it is set.
     */
    private boolean bWorking = false;
    /**
     * Loaded from the "muster_enable_missing_search" preference in onCreate.
     */
    public boolean bMusterMissingSearch = false;
    public MenuItem searchMenuItem;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_muster);
        super.drawerinit();

        // The finish-muster drawer item is shown only when this preference is on, and its listener
        // is attached only in that case.
        boolean allow = prefs.getBoolean("allow_finishing_muster", false);
        Menu navigationMenu = navigationView.getMenu();
        MenuItem muster = navigationMenu.findItem(R.id.nav_finishmuster);
        muster.setVisible(allow);

        if (allow) {
            muster.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    showAlertFinishMuster();
                    // Returning false leaves the click unconsumed, so the menu's usual handling
                    // still runs after the dialog is shown.
                    return false;
                }
            });
        }

        mHandler = new Handler();

        coreDB = DatabaseSingleton.get().getCoreDB();

        // The tag "MusterFragment" is how search, back handling, badge display and the broadcast
        // receiver find this container later.
        MusterContainerFragment fragment = new MusterContainerFragment();
        addFragment(fragment, "MusterFragment");

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        this.bMusterMissingSearch = this.prefs.getBoolean("muster_enable_missing_search", false);

        // The title carries the site name only when a muster site is assigned; otherwise the
        // default title stays.
        if (XPressEntry.getInstance().isMusterSiteAssigned()) {
            setTitle("Site: " + XPressEntry.getInstance().getMusterSiteName());
        }
    }

    /**
     * The status view exists only once onPrepareOptionsMenu has run, so updates that arrive
     * earlier are dropped by the null check.
     */
    public void updateStatus(String action) {
        Log.d(TAG, "updateStatus: updating Status");
        if (this.connectionStatusView != null) {
            this.connectionStatusView.updateStatus(action);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.muster_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // This runs each time the menu is prepared, so the views are looked up and the listeners
        // set again on every pass.
        this.connectionMenuItem = menu.findItem(R.id.menu_muster_connection);

        FrameLayout counterFrame = (FrameLayout) connectionMenuItem.getActionView();
        this.connectionStatusView = (ConnectionStatusView) counterFrame.findViewById(R.id.connectionStatusView);
        this.connectionStatusView.setPadding(5, 5, 5, 5);

        // Brings the queue counter and the connection indicator up to date at once instead of
        // waiting for the next broadcast.
        updateStatus("com.melbevio.xpressentry.action.update_queue_counter");
        updateStatus((XPressEntry.g_bConnectedToServer) ? "com.melbevio.xpressentry.action.server_connected" : "com.melbevio.xpressentry.action.server_disconnected");

        connectionStatusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click on the status view pulls fresh lists from the server only when this
                // preference is on; otherwise it does nothing.
                if (prefs.getBoolean("update_lists_on_double_click", false))
                {
                    updateFromServer();
                }
            }
        });
        barcodeScanMenuItem = menu.findItem(R.id.menu_item_barcode_scan);
        ocrScanMenuItem = menu.findItem(R.id.menu_item_ocr_scan);
        // Called after both scan items are found so their visibility matches the current barcode
        // and OCR settings.
        updateView();

        barcodeScanMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                barcodeScan();
                return true;
            }
        });
        ocrScanMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                startGalvaBex();
                return true;
            }
        });

        zktecoMenuItem = menu.findItem(R.id.menu_item_zkteco);

        zktecoMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {

                Intent newIntent = new Intent();
                // Opens the face-matching screen by explicit class name within this package.
                newIntent.setClassName("com.melbevio.xpressentry", "com.melbevio.xpressentry.biometrics.zkteco.activity.MusterFaceMatchingActivity");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    newIntent.removeFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }

                MusterActivity.this.activity.startActivity(newIntent);
                return true;
            }
        });
        zktecoMenuItem.setVisible(false);

        searchMenuItem = menu.findItem(R.id.menu_item_search);
        searchMenuItem.setVisible(true);

        searchMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Log.e(TAG, "onMenuItemClick: Main");
                try
                {
                    FragmentManager fm = MusterActivity.this.getFragmentManager();
                    Fragment frag = fm.findFragmentByTag("MusterFragment");
                    if (frag == null) {
                        return false;
                    }
                    MusterContainerFragment fragment = (MusterContainerFragment) frag;
                    if (fragment == null)
                        return false;

                    // Opens a search copy of the current tab's list (0 for missing, 1 for scanned)
                    // on top of the container, with the container hidden; any other value does
                    // nothing. The back-stack entry lets Back bring the container back.
                    if (prefs.getInt("fragment_id", -1) == 0)
                    {
                        Fragment missingSearchFragment = new MusterMissingFragment();

                        Bundle args = new Bundle();
                        args.putBoolean("isSearch", true);
                        missingSearchFragment.setArguments(args);
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.add(R.id.MusterLayout, missingSearchFragment, "MusterMissingSearchFragment");
                        ft.addToBackStack("MusterFragment");
                        ft.show(missingSearchFragment);
                        ft.hide(frag);
                        ft.commit();
                    }
                    else if (prefs.getInt("fragment_id", -1) == 1)
                    {
                        Fragment scannedSearchFragment = new MusterScannedFragment();

                        Bundle args = new Bundle();
                        args.putBoolean("isSearch", true);
                        scannedSearchFragment.setArguments(args);
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.add(R.id.MusterLayout, scannedSearchFragment, "MusterScannedSearchFragment");
                        ft.addToBackStack("MusterFragment");
                        ft.show(scannedSearchFragment);
                        ft.hide(frag);
                        ft.commit();
                    }
                }
                catch (Exception error)
                {
                    // Any failure while switching fragments is only logged, and the click still
                    // returns false.
                    Log.e("****", "" + error.getMessage());
                }

                return false;
            }
        });

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The scan items are null until the menu has been prepared, so this does nothing to them
     * before then; updateUI calls it again after a reader profile update.
     */
    public void updateView() {
        boolean useBarcode = XPressEntry.getInstance().checkUseBarcode();
        if(barcodeScanMenuItem!=null){
            barcodeScanMenuItem.setVisible(useBarcode);
        }

        boolean useOcrScan = XPressEntry.getInstance().checkUseOcrScan();
        if (ocrScanMenuItem != null) {
            ocrScanMenuItem.setVisible(useOcrScan);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Marks the app as being in muster mode every time this screen comes to the front.
        XPressEntry.g_Mode = Mode.MODE_MUSTER;

        // Receivers are created once and reused across pause and resume cycles.
        if (mKeyLinkReceiver == null) {
            mKeyLinkReceiver = new KeyLinkBroadcastReceiver(this, Mode.MODE_MUSTER);
        }

        if (mBroadcastReceiver == null) {
            mBroadcastReceiver = new broadcastReceiver();
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.melbevio.xpressentry.action.UPDATE_MUSTER_SCANNED");
        filter.addAction("com.melbevio.xpressentry.action.UPDATE_MUSTER_BOTH");
        filter.addAction("com.melbevio.xpressentry.action.UPDATE_MUSTER_USER");
        filter.addAction("com.melbevio.xpressentry.action.UPDATE_MUSTER_USERS_FROM_SYNC");
        filter.addAction("com.melbevio.xpressentry.action.update_queue_counter");
        filter.addAction("com.melbevio.xpressentry.action.update_muster_site");
        filter.addAction("com.melbevio.xpressentry.action.TABLES_UPDATED");

        // Local broadcasts are delivered only between here and the unregister call in onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Any running timer is dropped when the screen leaves the foreground.
        XPETimerUtils.get().disposeTimer();

        if (mBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        }

        if (mBadgeReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mBadgeReceiver);
        }
    }

    private void showAlertFinishMuster() {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage(R.string.finish_muster_msg);
        alertDialog.setTitle(R.string.finish_muster);

        alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                XPressEntry.getInstance().getLocalMusterSiteId();

                // The finish request is put on the ServerSync queue with this reader's id rather
                // than sent immediately.
                final ServerSync serverSync = new ServerSync(activity);
                ServerRequest sreq = new ServerRequest();
                sreq.setRequestName("FINISH_MUSTER");
                sreq.setReaderID(XPressEntry.getInstance().getReaderId());
                sreq.setMode(Mode.MODE_FINISH_MUSTER);
                serverSync.enqueueRequest(sreq);
                dialog.dismiss();
            }
        });
        alertDialog.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.show();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Enter, key code 160 or Tab on key release submits whatever is buffered and clears the
        // buffer. Only release events are consumed; the matching key presses fall through to the
        // superclass.
        if (((event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || event.getKeyCode() == 160) || (event.getKeyCode() == KeyEvent.KEYCODE_TAB)) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                Log.i("key pressed", String.valueOf(event.getKeyCode()));
                submitBadge(m_KeyboardInput);
                m_KeyboardInput = "";
                return true;
            }
        } else if (event.getAction() == KeyEvent.ACTION_MULTIPLE && event.getCharacters().length() > 0) {
            m_KeyboardInput = event.getCharacters();
            m_KeyboardInput = m_KeyboardInput.replace("\r", "");
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {

        try
        {
            // Before popping, the current tab's list closes its search; if the cast does not match
            // the tab, the exception is logged and the back handling goes on.
            Fragment frag = getFragmentManager().findFragmentByTag("MusterFragment");

            if (frag != null) {
                MusterContainerFragment fragment = (MusterContainerFragment) frag;
                if (fragment != null) {
                    if (prefs.getInt("fragment_id", -1) == 0) {
                        ((MusterMissingFragment) fragment.currentFragment).hideSearchMuster();
                    } else if (prefs.getInt("fragment_id", -1) == 1) {
                        ((MusterScannedFragment) fragment.currentFragment).hideSearchMuster();
                    }
                }
            }
        } catch (Exception error) {
            Log.e("ERROR", "" + error.getMessage());
        }

        // With back-stack entries, the timer is disposed and the top entry is popped. With none,
        // only an open drawer is closed and super.onBackPressed is not called, so Back at the root
        // never leaves this activity.
        if ((getFragmentManager().getBackStackEntryCount()) > 0) {
            XPETimerUtils.get().disposeTimer();
            getFragmentManager().popBackStack();
        } else {
            if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            }
        }
    }

    public void submitBadge(Bundle args) {
        // A muster-to zone of -1 means no muster point is set, and the badge is refused with a
        // message.
        if (XPressEntry.getInstance().getMusterToZoneID() == -1) {
            String message = getString(R.string.No_Muster_Point_set_Set_Muster_Point_in_Zones_tab_or_contact_admin) + " ";
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        // When a badge is submitted, this method is called.
        String post_code = XPressEntry.g_FacilityCode;
        // The facility code is read once and cleared, so it applies only to this badge.
        XPressEntry.g_FacilityCode = "";

        // A bundle without "badge_no" is validated with an empty badge id.
        String badgeId = args.containsKey("badge_no") ?
                args.getString("badge_no") : "";

        // Get user based on key info
        UserValidationAsyncTask uvatask = new UserValidationAsyncTask(this, args);
        uvatask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, badgeId, post_code);

    }

    public void submitBadge(String _badge_no) {
        if (XPressEntry.getInstance().getMusterToZoneID() == -1) {
            String message = getString(R.string.No_Muster_Point_set_Set_Muster_Point_in_Zones_tab_or_contact_admin) + " ";
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (bWorking) {
            Toast.makeText(getApplicationContext(), getString(R.string.please_input_tag_id), Toast.LENGTH_LONG).show();
            return;
        }

        String badge_no = _badge_no;

        // An empty badge is ignored, apart from clearing the guard.
        if (!badge_no.equals(""))
        {
            bWorking = true;

            // Input starting with "@" or "%" that the licence parser accepts, and whose holder is
            // already in the database, is replaced by issuer plus licence number; with issuer "AB"
            // and number "123" the badge becomes "AB123". Other input is submitted as given.
            if ((badge_no.startsWith("@") || badge_no.startsWith("%"))
                    && dlParser != null
                    && dlParser.checkValidLicenseNumber(badge_no)
                    && dlParser.checkValidLicenseNumber(badge_no)) {

                if (dlParser.isLicenseUserInDB()) {
                    Log.d(TAG, "submitBadge: Validate User");
                    badge_no = (dlParser.getsIssuedBy() + dlParser.getsLicenseNumber());
                }
            }

            Bundle b = new Bundle();
            b.putString("badge_no", badge_no);
            submitBadge(b);
        }

        bWorking = false;
    }


    public void submitBadge(UserInfo user, boolean isScannedUser) {
        // Users picked from the scanned list skip the muster point check; all others need a muster
        // point set.
        if (!isScannedUser) {
            if (XPressEntry.getInstance().getMusterToZoneID() == -1) {
                String message = getString(R.string.No_Muster_Point_set_Set_Muster_Point_in_Zones_tab_or_contact_admin) + " ";
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                return;
            }
        }

        // Unlike the String form, this form clears the guard when it refuses a call.
        if (bWorking) {
            Toast.makeText(getApplicationContext(), getString(R.string.please_input_tag_id), Toast.LENGTH_LONG).show();
            bWorking = false;
            return;
        }

        if (user != null) {
            bWorking = true;

            // The user is passed as a parcelable under "user_details", with "scanned" added only
            // for users from the scanned list.
            final MusterUserScanFragment musterUserFragment = new MusterUserScanFragment();

            final FragmentManager fm = getFragmentManager();

            Bundle bundle = new Bundle();
            bundle.putParcelable("user_details", user);
            if (isScannedUser) {
                bundle.putBoolean("scanned", true);
            }

            musterUserFragment.setArguments(bundle);
            String backStackString = "MusterFragment";
            FragmentTransaction ft;

            //remove previous user if any
            Fragment frag = fm.findFragmentByTag(MusterUserScanFragment.TAG);

            // Pops the top entry, such as a search screen or an earlier user, before the new user
            // is shown. If an earlier user fragment is found, its back-stack entry is also popped
            // inclusively.
            fm.popBackStackImmediate();

            if (frag != null) {
                fm.popBackStack(MusterUserScanFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            // The fragment to hide, and the back-stack name, is the container when it is found;
            // otherwise it is the search fragment matching isScannedUser.
            Fragment fragment = fm.findFragmentByTag("MusterFragment");
            if (fragment == null) {
                if (isScannedUser) {
                    backStackString = "MusterScannedSearchFragment";
                    fragment = fm.findFragmentByTag("MusterScannedSearchFragment");
                } else {
                    backStackString = "MusterMissingSearchFragment";
                    fragment = fm.findFragmentByTag("MusterMissingSearchFragment");
                }
            }

            ft = fm.beginTransaction();
            ft.add(R.id.MusterLayout, musterUserFragment, MusterUserScanFragment.TAG);
            ft.addToBackStack(backStackString);
            ft.show(musterUserFragment);
            ft.hide(fragment);
            ft.commit();

            // The timer is cancelled once the user screen is up.
            XPETimerUtils.get().cancelTimer();
        }

        bWorking = false;
    }

    /**
     * Passes the user to the container's missing list, and does nothing when the container cannot
     * be found.
     */
    public void removeMissingUser(UserInfo user) {
        FragmentManager fm = getFragmentManager();
        Fragment frag = fm.findFragmentByTag("MusterFragment");
        MusterContainerFragment fragment = (MusterContainerFragment) frag;
        if (fragment != null) {
            fragment.removeUserFromMissingListFragment(user);
        }
    }

    private void PopulateZoneTo(Spinner sZoneTo) {

        // Only zones flagged as muster points are listed, in the order of zoneArrayList.
        List<String> sZoneList = new ArrayList<String>();
        for (XPEZone z : zoneArrayList) {
            if (z.isMusterPoint)
                sZoneList.add(z.name);
        }

        ArrayAdapter<String> siteAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, sZoneList);

        sZoneTo.setAdapter(siteAdapter);
    }

    public void barcodeScan()
    {
        try {
            // The scan starts only when IsXPID200BarcodeOff returns true, which is handed this
            // public method through reflection along with the activity. Any exception, reflection
            // failures included, is only logged.
            if (XPID200CameraUtil.IsXPID200BarcodeOff(MusterActivity.this, MusterActivity.class.getMethod("barcodeScan"), MusterActivity.this, null)) {
                IntentIntegrator integrator = new IntentIntegrator(MusterActivity.this);
                integrator.setOrientationLocked(false);
                integrator.initiateScan();
            }
        }
        catch (Exception error)
        {
            Log.e(TAG, "barcodeScan: ", error);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 61937 is the request code used by startOcrCaptureActivityForResult; the OCR text comes
        // back under "SCAN_RESULT" and is submitted only when the capture returned OK.
        if (requestCode == 61937) {
            if (resultCode == RESULT_OK) {
                String scanResult = intent.getStringExtra("SCAN_RESULT");
                submitBadge(scanResult);
            }
        }
        else {
            //retrieve scan result
            IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

            // A null parse means the result is not from the barcode scanner, so it goes to the
            // superclass. Null contents mean the scan was cancelled.
            if (scanningResult != null) {
                if (scanningResult.getContents() == null) {
                    //display message if user cancelled
                    Toast.makeText(this, getString(R.string.cancelled), Toast.LENGTH_LONG).show();
                } else {
                    String contents = scanningResult.getContents();
                    // The scanned text is reshaped by the configured regex, prefix and postfix. An
                    // empty result is rejected, and a valid one is submitted only when the "mode"
                    // preference is non-empty.
                    String result = XPressEntry.getInstance().applyRegexPostfixPrefix(contents, true);

                    if (TextUtils.isEmpty(result)) {
                        Toast.makeText(this, getString(R.string.please_present_a_valid_badge), Toast.LENGTH_SHORT).show();
                    } else if (!prefs.getString("mode", "").equals("")) {
                        submitBadge(result);
                    }
                }
            } else {
                super.onActivityResult(requestCode, resultCode, intent);
            }
        }
        // On XPID200 devices the built-in barcode reader is restarted after every activity result,
        // whichever branch ran.
        if(XPressEntry.IsXPID200()){
            XPID200CameraUtil.RestartXPID200Barcode(this);
        }
    }

    @Override
    public void updateUI(Intent intent) {
        super.updateUI(intent);

        Log.d(TAG, "updateUI: Start");
        if (intent.getAction() != null) {
            // Every action reaching this hook is passed to the status view. A reader profile
            // update also refreshes swipe handling on the missing tab and the scan items'
            // visibility.
            updateStatus(intent.getAction());
            if (intent.getAction().equals("com.melbevio.xpressentry.action.update_reader_profile")) {
                FragmentManager fm = this.getFragmentManager();
                Fragment frag = fm.findFragmentByTag("MusterFragment");
                if (frag != null) {
                    MusterContainerFragment cFrag = (MusterContainerFragment) frag;
                    int fragId = this.prefs.getInt("fragment_id", -1);
                    if (fragId == 0) {
                        MusterMissingFragment missingFragment = (MusterMissingFragment) cFrag.currentFragment;
                        if (missingFragment != null) {
                            missingFragment.updateSwipe();
                        }
                    }
                }
                this.updateView();
            }
        }
    }

    public void setTimer() {
        // When the timer finishes, it is cancelled, the screen goes back one fragment, and both
        // lists are told to refresh.
        XPETimerUtils.get().setTimer(
                this,
                0,
                new XPETimerUtils.TimerCallback() {

                    @Override
                    public void onFinish() {
                        XPETimerUtils.get().cancelTimer();
                        goBackFragment();
                        updateMuster(MusterActivity.this);
                    }
                }).startTimer();
    }

    public void updateMuster(Activity activity) {
        // Received by broadcastReceiver only while it is registered, between onResume and onPause.
        Intent updateIntent = new Intent("com.melbevio.xpressentry.action.UPDATE_MUSTER_BOTH");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(updateIntent);
    }

    private void startGalvaBex() {
        // open camera if permission for camera given
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, XPressEntry.REQ_CODE_OCR_CAMERA_PERMISSION);
        }
        else {
            startOcrCaptureActivityForResult();
        }
    }

    private void startOcrCaptureActivityForResult (){
        try {
            // getDeclaredMethod is needed here because this method is private, and getMethod
            // returns only public methods.
            if (XPID200CameraUtil.IsXPID200BarcodeOff(MusterActivity.this, MusterActivity.class.getDeclaredMethod("startOcrCaptureActivityForResult"), MusterActivity.this, null)) {
                Intent intent = new Intent(this, CaptureOcrActivity.class);
                startActivityForResult(intent, 61937);
            }
        }
        catch (Exception error)
        {
            Log.e("MusterActivity", "startOcrCaptureActivityForResult: ",  error);
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // This request code matches the one used in startGalvaBex. An empty grant array counts
        // as denied.
        if (requestCode == XPressEntry.REQ_CODE_OCR_CAMERA_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startOcrCaptureActivityForResult();
            }
            else {
                Toast.makeText(this, getString(R.string.permission_denied_to_camera), Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void showUserResult(UserActivityObject userActivityObject){
        // Shows the user activity result through the base class's fragment switching.
        Fragment res = UserResultFragment.newInstance(userActivityObject, 1);
        changeFragment(res, UserResultFragment.TAG,true);
    }

    public class broadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The full and scanned-only refreshes run only while the container is visible, so
            // changes made while it is hidden wait for a later refresh.
            if (intent.getAction().contentEquals("com.melbevio.xpressentry.action.UPDATE_MUSTER_BOTH")) {
                FragmentManager fm = getFragmentManager();
                Fragment frag = fm.findFragmentByTag("MusterFragment");
                MusterContainerFragment fragment = (MusterContainerFragment) frag;
                if (fragment != null && fragment.isVisible()) {
                    fragment.updateMissingFragment();
                    fragment.updateScannedFragment();
                }
            } else if (intent.getAction().contentEquals("com.melbevio.xpressentry.action.UPDATE_MUSTER_SCANNED")) {
                FragmentManager fm = getFragmentManager();
                Fragment frag = fm.findFragmentByTag("MusterFragment");
                MusterContainerFragment fragment = (MusterContainerFragment) frag;
                if (fragment != null && fragment.isVisible()) {
                    fragment.updateScannedFragment();
                }
            } else if (intent.getAction().contentEquals("com.melbevio.xpressentry.action.UPDATE_MUSTER_USER")) {
                // Moves one user, by id, from the missing list to the scanned list, even while the
                // container is hidden; the id defaults to -1 when missing.
                int id = intent.getIntExtra("id", -1);

                FragmentManager fm = getFragmentManager();
                Fragment frag = fm.findFragmentByTag("MusterFragment");
                MusterContainerFragment fragment = (MusterContainerFragment) frag;

                if (fragment != null) {
                    fragment.addUserToScannedFragment(id);
                    fragment.removeUserFromMissingFragment(id);
                }
            } else if (intent.getAction().contentEquals("com.melbevio.xpressentry.action.TABLES_UPDATED")) {
                if (intent.hasExtra("lists")) {
                    ArrayList<UpdateDBResult> results = (ArrayList<UpdateDBResult>) intent.getSerializableExtra("lists");
                    ArrayList<Integer> muster = null;
                    ArrayList<Integer> lastZone = null;
                    ArrayList<Integer> deletedList = null;

                    // Updated and inserted ids are merged into the result's own UpdatedList, for
                    // example updated [4] and inserted [7] give [4, 7]. Deleted ids are taken only
                    // from muster_activities. If a table appears more than once, the last entry
                    // wins.
                    for (UpdateDBResult result : results) {
                        if (result.TableName.equals("muster_activities")) {
                            muster = result.UpdatedList;
                            muster.addAll(result.InsertedList);
                            deletedList = result.DeletedList;
                        } else if (result.TableName.equals("users_last_zone")) {
                            lastZone = result.UpdatedList;
                            lastZone.addAll(result.InsertedList);
                        }
                    }

                    // The container is updated when either table changed; the list that did not
                    // change is passed as null.
                    if (muster != null || lastZone != null) {
                        FragmentManager fm = getFragmentManager();
                        Fragment frag = fm.findFragmentByTag("MusterFragment");
                        MusterContainerFragment fragment = (MusterContainerFragment) frag;

                        if (fragment != null) {
                            fragment.updateMissingAndScannedFragFromSync(muster, lastZone, deletedList);
                        }
                    }
                }
            } else if (intent.getAction().equals("com.melbevio.xpressentry.action.update_queue_counter")) {
                updateStatus("com.melbevio.xpressentry.action.update_queue_counter");
            } else if (intent.getAction().equals("com.melbevio.xpressentry.action.update_muster_site")) {
                // Restarts this activity and finishes the current one, so onCreate runs again and
                // picks up the new site name.
                switchingModes = true;
                Intent intentReload = new Intent(context, MusterActivity.class);
                startActivity(intentReload);
                finish();
            }
        }
    }
}
