/*
 * Base class for the app's screen activities. It ties kiosk behaviour, broadcast receivers, NFC
 * foreground dispatch, fingerprint reader power, the navigation drawer and fragment
 * back-navigation to the activity lifecycle. onCreate prepares preferences, the fingerprint reader
 * and NFC. onResume starts the background services, registers every receiver and starts a
 * repeating service-alive probe; onPause reverses the registrations and stops the probe. Static
 * state in XPressEntry (g_Mode, the logged-in user fields, the server-connection and sync-warning
 * flags) decides which drawer items show, where back and mode switches lead, and what a logout
 * sends. Server and sync broadcasts reach updateUI through the connection receiver.
 */
package com.melbevio.xpressentry.activity.common;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.pda.serialport.SerialPort;

import com.digitalpersona.uareu.Reader;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.melbevio.xpressentry.AndroidDeviceType;
import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.activity.activitylog.UserLogActivity;
import com.melbevio.xpressentry.activity.checkout.EntryExitItemFragment;
import com.melbevio.xpressentry.activity.enroll.EnrollActivity;
import com.melbevio.xpressentry.activity.entryexitverify.DoorSetFragment;
import com.melbevio.xpressentry.activity.entryexitverify.EntryExitVerifyActivity;
import com.melbevio.xpressentry.activity.entryexitverify.FormFieldFragment;
import com.melbevio.xpressentry.activity.entryexitverify.OpenSwitchModeFragment;
import com.melbevio.xpressentry.activity.event.EventActivity;
import com.melbevio.xpressentry.activity.event.EventUserFragment;
import com.melbevio.xpressentry.activity.freedom.FreedomActivity;
import com.melbevio.xpressentry.activity.lockscreen.LockScreenActivity;
import com.melbevio.xpressentry.activity.login.LoginActivity;
import com.melbevio.xpressentry.activity.multiuserentry.MultiUserEntryActivity;
import com.melbevio.xpressentry.activity.muster.MusterActivity;
import com.melbevio.xpressentry.activity.muster.MusterUserScanFragment;
import com.melbevio.xpressentry.activity.occupancy.CurrentOccupantsActivity;
import com.melbevio.xpressentry.activity.settings.SettingsActivity;
import com.melbevio.xpressentry.biometrics.fingerprint.global.ReaderType;
import com.melbevio.xpressentry.broadcast.IntentAction;
import com.melbevio.xpressentry.broadcast.NiceBroadcastReceiver;
import com.melbevio.xpressentry.classes.CrashReport;
import com.melbevio.xpressentry.classes.DriverLicenseParser;
import com.melbevio.xpressentry.classes.KeyLinkBroadcastReceiver;
import com.melbevio.xpressentry.classes.LocaleHelper;
import com.melbevio.xpressentry.classes.Mode;
import com.melbevio.xpressentry.classes.ServerRequest;
import com.melbevio.xpressentry.classes.ServerSync;
import com.melbevio.xpressentry.classes.WiegandFormat;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.db.CoreDatabase;
import com.melbevio.xpressentry.db.DatabaseSingleton;
import com.melbevio.xpressentry.db.UpdateDBResult;
import com.melbevio.xpressentry.receiver.ToastReceiver;
import com.melbevio.xpressentry.services.ActivityWipeService;
import com.melbevio.xpressentry.services.ServerCheckService;
import com.melbevio.xpressentry.services.SyncService;
import com.melbevio.xpressentry.util.CursorUtils;
import com.melbevio.xpressentry.util.EthernetDockConnection;
import com.melbevio.xpressentry.util.PreferenceUtils;
import com.melbevio.xpressentry.util.Tryer;
import com.melbevio.xpressentry.util.Utils;
import com.melbevio.xpressentry.util.XPEPanicAlertHelper;
import com.melbevio.xpressentry.util.XPEPasswordValidator;
import com.melbevio.xpressentry.util.XPEReaderLogoutChecker;
import com.melbevio.xpressentry.util.XPETimerUtils;
import com.melbevio.xpressentry.util.XPEUserImageDisplayHelper;
import com.melbevio.xpressentry.util.XPID200CameraUtil;
import com.melbevio.xpressentry.utils.location.LocationService;
import com.melbevio.xpressentry.utils.location.LocationUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import net.wellenix.components.android.multiscan.MultiScanActivity;
import net.wellenix.components.android.multiscan.components.mrz.MRZComponent;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Subclasses must call drawerinit after their layout has inflated drawer_layout and nav_view,
 * because showBackButton, popBackFragmentBaseActivity, the send-activities timer and most drawer
 * actions dereference drawer, mToggle or navigationView without checking them.
 */
public abstract class BaseActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, LocationUtil.LocationSettingsListener {

    private static final String TAG = "BaseActivity";
    /**
     * Set to this in onCreate before super.onCreate. Inner receivers and callbacks use it for
     * instanceof checks, starting activities and finishAffinity, so it must not be replaced with
     * another activity.
     */
    protected AppCompatActivity activity;
    public Reader m_reader;
    public SerialPort serialPort;
    /**
     * Created lazily in registerBroadcastReceivers, and only on devices that report fingerprint
     * hardware. StartFingerprintProcess reads it, so on such devices it is non-null from the first
     * onResume onward.
     */
    public EthernetDockConnection mEthernetDockConnection;
    /**
     * Null on devices without NFC. Every use in this class checks for null first: foreground
     * dispatch is enabled in registerBroadcastReceivers and disabled in onPause.
     */
    public NfcAdapter mNFCAdapter;
    protected MenuItem mPlayMenuItem;
    protected Thread sendActivityTimerThread;
    protected SharedPreferences prefs;
    protected DrawerLayout drawer;
    protected NavigationView navigationView;
    protected KeylinkServiceReceiver keylinkServiceReceiver;
    /**
     * Raised just before this activity opens another screen (event mode, occupancy, activity log).
     * logOffUser reads it once: if it is set, the server logout is skipped and the flag is
     * cleared.
     */
    public boolean switchingModes = false;
    /**
     * Re-read from the database on every onResume and whenever the readers table changes for this
     * reader. TableUpdateBroadcastReceiver compares the old and new values to decide whether the
     * driver-license parser must be created or dropped.
     */
    public String sIDScanLicense = "";
    public String sIDScanMRZLicense = "";
    /**
     * Built in nfcOnCreate and passed with pendingIntent to enableForegroundDispatch in
     * registerBroadcastReceivers, so they must be set before the first onResume.
     */
    public IntentFilter[] intentFiltersArray;
    public PendingIntent pendingIntent;
    /**
     * Static and reassigned in every onCreate, so it belongs to the most recently created
     * BaseActivity. back() removes all of its pending callbacks and messages before popping the
     * validation fragment.
     */
    public static Handler mHandler;
    protected KeyLinkBroadcastReceiver mKeyLinkBroadcastReceiver;
    protected cBroadcastConnectionReceiver mConnectionReceiver;
    protected DoorGPSSettingReceiver doorGPSSettingReceiver;
    protected InvalidCertificateBroadcastReceiver mBroadcastInvalidCertificateReceiver;
    /**
     * Static guard for updateUI. A DATE_SETTING broadcast is ignored while changeDateTime is
     * running; the method sets the flag on entry and clears it on exit.
     */
    public static boolean g_bChangeInTime;
    protected boolean bBackFlagSet = false;
    /**
     * Characters accepted by onKeyDown are appended here. Nothing in this class clears it, so any
     * code that reads a scanned value has to reset it.
     */
    protected String m_KeyboardInput = "";
    public int g_DPI;
    protected DriverLicenseParser dlParser = null;
    String model = Build.MODEL;
    private ActionBarDrawerToggle mToggle;
    private WindowManager manager;
    private WindowManager.LayoutParams localLayoutParams;
    private customViewGroup view;
    /**
     * Checked in dispatchKeyEvent. The list holds boxed key codes, so contains(event.getKeyCode())
     * autoboxes the int and matches by equals.
     */
    private final List blockedKeys = new ArrayList(Arrays.asList(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
    /**
     * False between onResume and onPause. The self-reposting status-bar collapse runnable stops
     * rescheduling once this turns true.
     */
    private boolean isPaused;
    /**
     * At most one countdown is kept here. ResetFingerprintTimer calls ClearFPTimer first, which
     * cancels and drops any previous timer before a new one is stored.
     */
    private CountDownTimer tmrFPCancelTimer;
    /**
     * Created on the calling thread for each updateFromServer call, then handed to
     * ServerSync.SynchronizeLists and UpdateSharedPreferenceAsyncTask, so their results come back
     * as messages handled in that call's callback.
     */
    private Handler serverUpdateHandler;
    private Handler collapseNotificationHandler;
    private Boolean use_barcode;

    private PreferenceUtils preferenceUtils;
    private Handler keylinkServiceHandler;
    /**
     * Probe sent to an external package to ask whether its service is alive. Replies arrive as
     * KEY_SERVICE_RUNNING or KEY_SERVICE_NOT_RUNNING in KeylinkServiceReceiver, and the probe
     * repeats every 15000 ms while the activity is resumed.
     */
    private Runnable runKeylinkSrvCheck = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "run: checking keylink Service");
            Intent intent = new Intent();
            intent.setPackage("com.melbevio.keylink");
            intent.setAction("com.melbevio.keylink.IS_SERVICE_ALIVE");
            // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach the target package even if
            // that package has been stopped; without it a stopped package would never answer.
            intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            sendBroadcast(intent);

            // Removing before reposting keeps at most one pending copy, even though onResume also
            // posts this runnable. Without it, each resume could add another 15 s chain.
            keylinkServiceHandler.removeCallbacks(runKeylinkSrvCheck);
            keylinkServiceHandler.postDelayed(runKeylinkSrvCheck, 15000);
        }
    };
    /**
     * Makes showBackButton(true) register the toolbar click listener only once.
     * showBackButton(false) clears both the listener and this flag.
     */
    private boolean mToolBarNavigationListenerIsRegistered = false;

    /**
     * Stops a second time-difference dialog from stacking on top of an open one. Only that
     * dialog's OK button resets it.
     */
    private Boolean bTimeDifferenceAlertOpen = false;

    /**
     * Created in onCreate before nfcOnCreate, which asks it for the intent filters. onNewIntent
     * hands every incoming intent to it.
     */
    private NFCHelper nfcHelper = null;

    /**
     * Enables FakeLauncherActivity, so another home activity exists, and fires a HOME intent in a
     * new task. It then returns the component to its manifest default state. startActivity does
     * not wait for the chooser, so the component stays enabled only briefly. DONT_KILL_APP keeps
     * the running process alive across both state changes.
     */
    public static void resetPreferredLauncherAndOpenChooser(Context context) {
        PackageManager packageManager = context.getPackageManager();
        ComponentName componentName = new ComponentName(context, FakeLauncherActivity.class);
        packageManager.setComponentEnabledSetting(componentName,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
        Intent selector = new Intent(Intent.ACTION_MAIN);
        selector.addCategory(Intent.CATEGORY_HOME);
        selector.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(selector);
        packageManager.setComponentEnabledSetting(
                componentName,
                PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Registered only on devices with fingerprint hardware. Each USB_ATTACHED intent is answered
     * with a FINGERPRINT_START_SCAN broadcast through XPressEntry, so scanning resumes after the
     * reader is reconnected.
     */
    private final NiceBroadcastReceiver usbBroadcastReceiver = new NiceBroadcastReceiver((context, intent) -> {
        Utils.logD(BaseActivity.class, "intent received: USB_ATTACHED");
        XPressEntry.broadcast(IntentAction.FINGERPRINT_START_SCAN.toIntent());
    }, IntentAction.USB_ATTACHED.toIntentFilter());

    /**
     * Preferences are loaded first because checkIfVerboseLoggingEnabledAndPromptToDisable and
     * other callers read prefs. Font scale, fingerprint-reader setup and locale run before
     * super.onCreate. nfcHelper has to exist before nfcOnCreate, which builds the NFC filters from
     * it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        stopSwipeNotificationTray();
        adjustFontScale(getResources().getConfiguration());
        initFingerPrintReader();

        // Below API 33 the kiosk flag is forced on at every creation (and again in each onResume).
        // On API 33 and above the stored value is left untouched.
        if (Build.VERSION.SDK_INT < 33) {
            PreferenceUtils.setKioskModeActive(true, this);
        }

        LocaleHelper.setLocale(this);
        activity = this;
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        preferenceUtils = new PreferenceUtils(this);

        CrashReport.deleteFileExceedsLimit(50000000);

        sendBroadcast(IntentAction.BARCODE.toIntent());

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // A new Handler bound to the main thread replaces the static one each time any
        // BaseActivity is created.
        mHandler = new Handler();
        // build NFC tag to read data from card
        nfcHelper = new NFCHelper();
        nfcOnCreate();

        XPressEntry.getInstance().isZKTecoFaceMatchingEnabled();
        checkIfVerboseLoggingEnabledAndPromptToDisable();
    }

    /**
     * Powers the reader off unless its type is CBM_E3. Any exception from getReader or powerOff is
     * caught by Tryer, so destruction continues even if the reader fails.
     */
    @Override
    protected void onDestroy() {
        // Power off the fingerprint reader when we are finished with it
        if(AndroidDeviceType.DEVICE_TYPE.fp != null && AndroidDeviceType.DEVICE_TYPE.fp.readerType != ReaderType.CBM_E3) {
            Tryer.tryCatch(() -> AndroidDeviceType.DEVICE_TYPE.fp.readerType.getReader().powerOff());
        }

        super.onDestroy();
    }

    /**
     * Asks PackageManager for the preferred activities that match a MAIN/HOME filter. Returns true
     * as soon as one of them belongs to this package. If no preferred home is set, or none is
     * ours, it returns false.
     */
    public boolean isMyAppLauncherDefault(Context context) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        List<IntentFilter> filters = new ArrayList<>();
        filters.add(filter);

        String packageName = this.getPackageName();
        List<ComponentName> activities = new ArrayList<>();
        PackageManager packageManager = (PackageManager) context.getPackageManager();
        packageManager.getPreferredActivities(filters, activities, null);

        for (ComponentName activity : activities) {
            if (packageName.equals(activity.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prepares a full-width overlay strip anchored to the top of the screen, 25 scaled pixels
     * tall; with scaledDensity 2.0 that is 50 px. The flags let touches outside the strip pass
     * through and let the strip extend over the status-bar area. onStop removes the view from the
     * window manager below API 26, and any failure there is logged.
     */
    private void stopSwipeNotificationTray() {
        manager = ((WindowManager) getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE));
        localLayoutParams = new WindowManager.LayoutParams();
        localLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;

        localLayoutParams.gravity = Gravity.TOP;
        localLayoutParams.flags =
                // this is to enable the notification to recieve touch events
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        // Draws over status bar
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

        localLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        localLayoutParams.height = (int) (25 * getResources().getDisplayMetrics()
                .scaledDensity);
        localLayoutParams.format = PixelFormat.TRANSLUCENT;

        view = new customViewGroup(this);
    }

    /**
     * Must run after the subclass layout is set. Closing the drawer pops one fragment back-stack
     * entry, so a fragment opened from the drawer into menuContainer (switch mode, set door)
     * disappears with the drawer. Opening the drawer hides the soft keyboard.
     */
    protected void drawerinit() {

        drawer = findViewById(R.id.drawer_layout);

        mToggle = new ActionBarDrawerToggle(this, drawer,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);

                if (getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack();
                }
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                // Close the keyboard
                Utils.hideKeyboard(activity);
            }
        };
        drawer.addDrawerListener(mToggle);
        mToggle.syncState();

        // Navigation Drawer
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.setVisibility(View.VISIBLE);

        if(getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The lock-mode switch sits in the nav_lockmode item's action view. Its checked state
        // comes from XPressEntry.isLockMode.
        final CompoundButton switchView = (CompoundButton)
                MenuItemCompat.getActionView(navigationView.getMenu()
                        .findItem(R.id.nav_lockmode));

        switchView.setChecked(XPressEntry.getInstance().isLockMode());
        // ACTION_DOWN is consumed, so a touch never toggles the switch directly. Only a successful
        // XPEPasswordValidator check calls performClick, which toggles the CompoundButton and
        // fires the checked-change listener below. Other touch actions return false.
        switchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    XPEPasswordValidator.getInstance().validatePassword(Mode.MODE_LOCK_MODE, BaseActivity.this, new XPEPasswordValidator.ValidatorCallback() {
                        @Override
                        public void onResult(boolean isValidate) {
                            if(isValidate) {
                                switchView.performClick();
                            }
                        }
                    });
                    return true;
                } else {
                    return false;
                }
            }
        });

        // The only place lock mode is written from the drawer. It runs for any change of the
        // checked state, including the performClick done after password validation.
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                XPressEntry.getInstance().setLockMode(isChecked);
            }
        });

        // Both items are hidden by default. visibilityOfNavigationMenu turns them on only when
        // this is a UserLogActivity.
        navigationView.getMenu().findItem(R.id.nav_clearlog).setVisible(false);
        navigationView.getMenu().findItem(R.id.nav_queued).setVisible(false);

        // The logoff item is made visible only while a user is logged in (-1 means none); this
        // method never hides it.
        if(XPressEntry.g_iLoggedUserID != -1)
            navigationView.getMenu().findItem(R.id.nav_logoff).setVisible(true);

        visibilityOfNavigationMenu();
    }

    /**
     * Does nothing before drawerinit has set navigationView. It also runs on every
     * update_reader_profile broadcast. Items common to all screens are set first from the
     * preferences, then each activity-type branch overrides them, so branch order and statement
     * order decide the final state.
     */
    protected void visibilityOfNavigationMenu() {
        if(navigationView != null) {

            Menu navMenu = navigationView.getMenu();
            boolean activityViewOption = prefs.getBoolean("activity_view", false);
            boolean occupancyViewOption = prefs.getBoolean("occupancy_view", false);
            boolean enableQuitting = prefs.getBoolean("enable_quitting", false);
            boolean canSetManway = prefs.getBoolean("set_manway", false);
            boolean enableExternalDevices = prefs.getBoolean("enable_external_devices_setup", false);

            // Shown only when the preference is on and CheckBLEKeylinkMinVersion is not -1.
            // performNavigationItemClicks then picks the target component from the returned value
            // 1 or 2.
            navMenu.findItem(R.id.nav_openExternalDevices).setVisible((enableExternalDevices && XPressEntry.CheckBLEKeylinkMinVersion(this) != -1));
            navMenu.findItem(R.id.nav_activitylog).setVisible(activityViewOption);

            navMenu.findItem(R.id.nav_currentoccupants).setVisible(occupancyViewOption);

            navMenu.findItem(R.id.nav_exit).setVisible(enableQuitting);

            navMenu.findItem(R.id.nav_setdoor).setVisible(false);
            navMenu.findItem(R.id.nav_sendActivities).setVisible(false);

            if(this instanceof EntryExitVerifyActivity) {

                if(canSetManway) {
                    navMenu.findItem(R.id.nav_setdoor).setVisible(true);
                }

                // Checked after the set_manway test, so door selection by GPS hides the set-door
                // item even when manual door setting is allowed.
                if(XPressEntry.getInstance().isDoorBasedOnGpsLocation()) {
                    navMenu.findItem(R.id.nav_setdoor).setVisible(false);
                }
                if (XPressEntry.g_Mode == Mode.MODE_ENTRY || XPressEntry.g_Mode == Mode.MODE_EXIT) {
                    navMenu.findItem(R.id.nav_lockmode).setVisible(true);
                    navMenu.findItem(R.id.nav_setdoor).setTitle(R.string.set_door);
                } else if (XPressEntry.g_Mode == Mode.MODE_VERIFICATION) {
                    navMenu.findItem(R.id.nav_lockmode).setVisible(false);
                    navMenu.findItem(R.id.nav_setdoor).setTitle(R.string.set_zone);
                } else {
                    navMenu.findItem(R.id.nav_lockmode).setVisible(false);
                    navMenu.findItem(R.id.nav_setdoor).setTitle(R.string.set_door);
                }
            } else if(this instanceof UserLogActivity) {

                navMenu.findItem(R.id.nav_sendActivities).setVisible(false);
                navMenu.findItem(R.id.nav_activitylog).setVisible(false);
                navMenu.findItem(R.id.nav_lockmode).setVisible(false);

                navMenu.findItem(R.id.nav_clearlog).setVisible(true);
                navMenu.findItem(R.id.nav_queued).setVisible(true);

            } else if(this instanceof EnrollActivity) {

                navMenu.findItem(R.id.nav_sendActivities).setVisible(false);
                navMenu.findItem(R.id.nav_setdoor).setVisible(false);
                navMenu.findItem(R.id.nav_lockmode).setVisible(false);

                if(canSetManway) {
                    navMenu.findItem(R.id.nav_setdoor).setVisible(true);
                }
            } else if(this instanceof FreedomActivity) {

                navMenu.findItem(R.id.nav_sendActivities).setVisible(false);
                navMenu.findItem(R.id.nav_activitylog).setVisible(false);
                navMenu.findItem(R.id.nav_currentoccupants).setVisible(false);
                navMenu.findItem(R.id.nav_lockmode).setVisible(true);

                // In standalone freedom mode, switch mode and update-from-server are hidden.
                // Otherwise they keep whatever state the menu resource gives them.
                if(XPressEntry.getInstance().isFreedomStandalone()) {
                    navigationView.getMenu().findItem(R.id.nav_switchmode).setVisible(false);
                    navigationView.getMenu().findItem(R.id.nav_updateFromServer).setVisible(false);
                }

            } else if(this instanceof EventActivity) {

                navigationView.getMenu().findItem(R.id.nav_lockmode).setVisible(false);

            } else if(this instanceof LoginActivity) {

                navMenu.findItem(R.id.nav_sendActivities).setVisible(false);
                navMenu.findItem(R.id.nav_activitylog).setVisible(false);
                navMenu.findItem(R.id.nav_currentoccupants).setVisible(false);
                navMenu.findItem(R.id.nav_lockmode).setVisible(false);
                navMenu.findItem(R.id.nav_switchmode).setVisible(false);
                navigationView.getMenu().findItem(R.id.nav_updateFromServer).setVisible(true);

            }else if(this instanceof MusterActivity) {

                // The set-door item is retitled and shown here only when changing the muster site
                // is allowed. Otherwise it stays hidden from the common step above.
                if(XPressEntry.getInstance().allowChangeMusterSite()){
                    navMenu.findItem(R.id.nav_setdoor).setTitle(R.string.set_muster_site);
                    navMenu.findItem(R.id.nav_setdoor).setVisible(true);
                }

                navMenu.findItem(R.id.nav_lockmode).setVisible(false);
            } else if(this instanceof MultiUserEntryActivity) {
                navMenu.findItem(R.id.nav_setdoor).setVisible(false);
                navMenu.findItem(R.id.nav_lockmode).setVisible(true);

                if(canSetManway) {
                    navMenu.findItem(R.id.nav_setdoor).setVisible(true);
                }
            }
        }
    }

    /**
     * Forces fontScale to 1 and recomputes scaledDensity as density. The system font-size setting
     * therefore has no effect on sp text: with density 2.0 and a system font scale of 1.3,
     * scaledDensity becomes 2.0 instead of 2.6.
     */
    public void adjustFontScale(Configuration configuration) {
        configuration.fontScale = (float) 1;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        metrics.scaledDensity = configuration.fontScale * metrics.density;
        getBaseContext().getResources().updateConfiguration(configuration, metrics);
    }

    // back action in side drawer
    public void popBackFragmentBaseActivity() {
        // Handles the toolbar home button and does nothing once the activity is finishing or
        // destroyed. A form-field fragment in EntryExitVerifyLayout gets a confirmation dialog.
        // Any back-stack entry is handled by back(null). With an empty stack the drawer toggles
        // open or closed.
        final FragmentManager fm = getFragmentManager();

        if (!isFinishing() && !isDestroyed()) {
            if (getFragmentManager().findFragmentById(R.id.EntryExitVerifyLayout) instanceof FormFieldFragment) {
                secondaryValidationExitDialog();
            } else if (fm.getBackStackEntryCount() > 0) {
                back(null);
            } else {
                if (drawer.isDrawerVisible(GravityCompat.START)) {
                    drawer.closeDrawer(GravityCompat.START);
                } else {
                    drawer.openDrawer(GravityCompat.START);
                }
            }
        }
    }

    /**
     * Looks the form fragment up by the tag "secondaryValidationFrag". Yes submits the request
     * without form data and dismisses the dialog; No just closes the dialog and leaves the form
     * showing.
     */
    public void secondaryValidationExitDialog() {
        final FormFieldFragment f = (FormFieldFragment) getFragmentManager().findFragmentByTag("secondaryValidationFrag");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(XPressEntry.getInstance().getFormFieldTitle());
        builder.setMessage(R.string.submit_badge_without_form_filled);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                f.enqueueRequestWithoutFormData();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.no, null);
        builder.create().show();
    }

    /**
     * true swaps the drawer indicator for an up arrow whose click calls onBackPressed. false
     * restores the drawer indicator, removes the click listener, resets the registration flag and
     * hides the soft keyboard for the focused view. mToggle must already exist, so drawerinit has
     * to run first.
     */
    public void showBackButton(boolean showButton) {
        bBackFlagSet = showButton;

        if (showButton) {
            mToggle.setDrawerIndicatorEnabled(false);
            if(getSupportActionBar() != null)
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Guards against setting the same toolbar click listener again on repeated
            // showBackButton(true) calls.
            if (!mToolBarNavigationListenerIsRegistered) {
                mToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();

                    }
                });

                //Mark Navigation listener as being registered
                mToolBarNavigationListenerIsRegistered = true;
            }
        } else {
            if(getSupportActionBar() != null)
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            mToggle.setDrawerIndicatorEnabled(true);
            mToggle.setToolbarNavigationClickListener(null);
            mToolBarNavigationListenerIsRegistered = false;

            // Keyboard hiding is wrapped so that any failure is only logged to the crash report
            // and does not break the back-button switch.
            try {
                View view = getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                CrashReport.writeToFile(CrashReport.getStackTrace(ex));
            }
        }
    }

    // secondary validation back button
    // also handles normal back button
    public void back(View v){

        // Returns early once the activity is finishing or destroyed, so back presses that arrive
        // during teardown are ignored. After that the XPETimerUtils timer is disposed before any
        // fragment is popped. The tagged fragment checks below run in a fixed priority order, and
        // the first match decides how far the back stack is unwound.
        if (isFinishing() || isDestroyed()) {
            return;
        }

        XPETimerUtils.get().disposeTimer();

        FragmentManager fm = getFragmentManager();
        if (fm.findFragmentByTag("entry_validation_fragment") != null) {
            // The validation-fragment branch runs only while the static handler exists. Its
            // pending callbacks and messages are cleared first, so delayed work does not fire
            // after the validation screen is gone.
            if (mHandler != null) {
                mHandler.removeCallbacksAndMessages(null);
                // Pops the top entry immediately. For entry, exit, verification and auto
                // entry/exit it then also pops through the entry named EntryExitVerifyFragment,
                // inclusive, returning to whatever sat below it. Those names come from
                // changeFragment's addToBackStack(tag).
                fm.popBackStackImmediate();

                if (XPressEntry.g_Mode == Mode.MODE_ENTRY || XPressEntry.g_Mode == Mode.MODE_EXIT || XPressEntry.g_Mode == Mode.MODE_VERIFICATION || XPressEntry.g_Mode == Mode.MODE_AUTO_ENTRY_EXIT)
                    fm.popBackStackImmediate("EntryExitVerifyFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);

                if (XPressEntry.g_Mode == Mode.MODE_MUSTER) {
                    fm.popBackStackImmediate("MusterFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    XPressEntry.broadcast(new Intent("com.melbevio.xpressentry.action.UPDATE_MUSTER_BOTH"));
                }

                if (XPressEntry.g_Mode == Mode.MODE_EVENTS) {
                    EventUserFragment frag = (EventUserFragment) fm.findFragmentByTag("EventUserFragment");
                    if (frag != null) {
                        frag.updateListView();
                    }
                }

                // For item entry/exit, unwinds through the EntryExitItemFragment entry. It then
                // calls toggleMainView(false) on the fragment found under that tag.
                if(XPressEntry.g_Mode == Mode.MODE_ENTRY_ITEM || XPressEntry.g_Mode == Mode.MODE_EXIT_ITEM) {
                    fm.popBackStackImmediate("EntryExitItemFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    EntryExitItemFragment frag = (EntryExitItemFragment) fm.findFragmentByTag("EntryExitItemFragment");
                    frag.toggleMainView(false);
                }
            }
        } else if (fm.findFragmentByTag(MusterUserScanFragment.TAG) != null) {
            if (XPressEntry.g_Mode == Mode.MODE_MUSTER) {
                fm.popBackStackImmediate("MusterFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        } else if (fm.findFragmentByTag("SearchUserFragment") != null) {
            if (activity instanceof MultiUserEntryActivity) {
                fm.popBackStackImmediate("MultiUserEntryFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } else {
                fm.popBackStackImmediate("EntryExitVerifyFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        } else if (fm.findFragmentByTag("EventSearchFragment") != null) {
            // The fragment in EntryExitVerifyLayout is captured before the whole back stack is
            // popped, then shown again in a new transaction. This keeps the screen under the
            // search visible.
            Fragment frag = activity.getFragmentManager().findFragmentById(R.id.EntryExitVerifyLayout);
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fm.beginTransaction().show(frag).commit();
        } else if (fm.findFragmentByTag(UserResultFragment.TAG) != null) {
            if (activity instanceof EventActivity)
                fm.popBackStackImmediate("EventUserFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            else {
                if (XPressEntry.g_Mode != Mode.MODE_MUSTER)
                    fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        } else {
            // Fallback when no known tagged fragment is present: pop one entry asynchronously.
            getFragmentManager().popBackStack();
        }
    }

    protected Fragment getCurrentFragment(int resId) {
        return getFragmentManager().findFragmentById(resId);
    }

    /**
     * Losing window focus (for example when the notification shade opens) starts the status-bar
     * collapse loop. This happens only while kiosk mode is active and the launcher is not
     * disabled, and only on API 26 through 32.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (PreferenceUtils.isKioskModeActive(this) && !hasFocus && !XPressEntry.getInstance()
                .isLauncherDisabled()) {

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU){
                // keep closing the notification tray while in kiosk mode
                startCollapseStatusBar();
            }
        }
    }

    /**
     * Home opens the back/drawer logic and the counter item only shows a toast. Every path still
     * calls super, so the return value is always the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                popBackFragmentBaseActivity();
                break;

            case R.id.menu_item_counter:
                Toast.makeText(this, R.string.count_cleared, Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Confirmation dialog for the drawer's exit item, shown only after the exit password check has
     * passed. Cancel just closes the dialog.
     */
    private void showExitAppDialog() {

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setMessage(R.string.are_you_sure)
                .setTitle(R.string.app_name)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                       exitApp();

                    }
                })
                .setNegativeButton(R.string.button_cancel, null);

        builder.show();

    }

    /**
     * If the launcher is not disabled and this app is the preferred home, the home chooser is
     * opened; otherwise the task's activities are finished. In both cases the logged-in user is
     * then logged out without opening the startup screen, kiosk mode is turned off and the
     * background services are stopped.
     */
    private void exitApp(){
        if (!XPressEntry.getInstance().isLauncherDisabled()) {
            if (isMyAppLauncherDefault(getApplicationContext()))
                BaseActivity.resetPreferredLauncherAndOpenChooser(getBaseContext().getApplicationContext());
            else finishAffinity();
        } else finishAffinity();

        logOffUser(true);
        PreferenceUtils.setKioskModeActive(false, this);
        stopServices();
    }

    /**
     * Stops the four background services and clears g_AppRunning. An exception from any
     * stopService call skips the remaining steps and is only logged.
     */
    public void stopServices(){
        try {
            stopService(new Intent(this, SyncService.class));
            stopService(new Intent(this, ServerCheckService.class));
            stopService(new Intent(this, LocationService.class));
            stopService(new Intent(this, ActivityWipeService.class));
            XPressEntry.g_AppRunning = false;
        } catch (Exception e) {
            e.printStackTrace();
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
        }
    }

    // start all background services from baseactivity
    private void startServices() {

        // Nothing is started in freedom standalone mode. On API 26 and above the services are
        // started in the foreground. Starting an already running service only delivers a new start
        // command, so calling this on every onResume does not create duplicates.
        if(!prefs.getBoolean("freedom_standalone", false)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(new Intent(getApplicationContext(), ServerCheckService.class));
                startForegroundService(new Intent(getApplicationContext(), SyncService.class));
                startForegroundService(new Intent(getApplicationContext(), ActivityWipeService.class));
            } else {
                startService(new Intent(getApplicationContext(), ServerCheckService.class));
                startService(new Intent(getApplicationContext(), SyncService.class));
                startService(new Intent(getApplicationContext(), ActivityWipeService.class));
            }
        }
    }

    /**
     * Acts on the connection receiver's intents by action string; actions without a case, such as
     * the queue and status updates, are ignored. VERSION_UPDATING stops the services and opens
     * DownloadAPKActivity with the URL extra under the key url. DATE_SETTING passes the server
     * time extra, or -1 when it is missing, to changeDateTime unless a time change is already in
     * progress.
     */
    public void updateUI(Intent intent) {
        if (intent.getAction() != null) {
            switch (intent.getAction()) {
                case "com.melbevio.xpressentry.action.server_connected":
                    XPressEntry.g_bConnectedToServer = true;
                    break;

                case "com.melbevio.xpressentry.action.server_disconnected":
                    XPressEntry.g_bConnectedToServer = false;
                    break;

                case "com.melbevio.xpressentry.action.update_reader_profile":
                    visibilityOfNavigationMenu();
                    break;

                case "com.melbevio.xpressentry.action.VERSION_UPDATING":
                    XPressEntry.g_bConnectedToServer = true;

                    stopServices();

                    // New version found....start update service/activity.
                    String URL = intent.getStringExtra("URL");
                    Intent downloadAPKActivityIntent = new Intent(this,
                            DownloadAPKActivity.class);
                    downloadAPKActivityIntent.putExtra("url", URL);
                    startActivity(downloadAPKActivityIntent);
                    break;

                case "com.melbevio.xpressentry.action.DATE_SETTING":
                    XPressEntry.g_bConnectedToServer = true;

                    if(!g_bChangeInTime)
                    {
                        long currDateTime = intent.getLongExtra("current_server_time", -1);
                        changeDateTime(currDateTime);
                    }
                    break;
            }
        }
    }

    /**
     * If syncing device time to the server is enabled and automatic time is off, the time is sent
     * to the system in the android.rfid.SET_TIME broadcast. Otherwise a single non-cancelable
     * dialog asks the user to fix the clock and opens date settings. Its text differs depending on
     * whether automatic time is on.
     */
    public void changeDateTime(long currDateTime) {
        g_bChangeInTime = true;

        boolean bTimeAutomatic = ServerCheckService.isTimeAutomatic(activity);
        if (XPressEntry.getInstance().isSyncDeviceTimeToServer() && !bTimeAutomatic) {
            // The server millis are read as wall-clock fields in the default zone, and those
            // fields are then taken as UTC. The sent value is therefore shifted by the local
            // offset: in a UTC+2 zone, a value whose local reading is 10:00 becomes 10:00 UTC,
            // which is 12:00 local.
            DateTime dt = new DateTime(currDateTime).withZoneRetainFields(DateTimeZone.UTC);
            final Calendar c = Calendar.getInstance();
            c.setTimeInMillis(dt.withZone(DateTimeZone.getDefault()).getMillis());

            Intent intent = new Intent();

            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            intent.setAction("android.rfid.SET_TIME");
            intent.putExtra("time", c.getTimeInMillis());
            sendBroadcast(intent);
        } else {
            if(!bTimeDifferenceAlertOpen) {
                bTimeDifferenceAlertOpen = true;

                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                builder.setTitle(getString(R.string.server_local_time_difference));

                if (bTimeAutomatic)
                    builder.setMessage(getString(
                            R.string.please_change_device_time_and_disable_automatic_time));
                else
                    builder.setMessage(getString(R.string.please_change_device_time));

                builder.setCancelable(false);
                builder.setPositiveButton(R.string.button_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                startActivityForResult(new Intent(Settings.ACTION_DATE_SETTINGS), 0);
                                bTimeDifferenceAlertOpen = false;
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }

        // The dialog is asynchronous, so this flag only covers the synchronous part of the method.
        // Repeated dialogs are prevented by bTimeDifferenceAlertOpen instead.
        g_bChangeInTime = false;
    }

    /**
     * Below API 26 the top-strip overlay view is removed from the window manager immediately. Any
     * exception is logged to the crash report.
     */
    @Override
    protected void onStop() {
        super.onStop();
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                manager.removeViewImmediate(view);

        } catch (Exception ex) {
            ex.printStackTrace();
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
        }
    }

    /**
     * While kiosk mode is active, and neither Grabba, a disabled launcher nor the temporary
     * disable_kiosk_temp flag applies, the task is moved back to the front so leaving the app
     * brings it back. Receivers, the XPETimerUtils timer, NFC dispatch and the service probe are
     * then shut down. Each of these was started in onResume.
     */
    @Override
    protected void onPause() {
        Utils.logD(BaseActivity.class, "onPause() called");

        super.onPause();
        isPaused = true;
        if (!XPressEntry.getInstance().isGrabbaEnabled() && !XPressEntry.getInstance().isLauncherDisabled() && PreferenceUtils.isKioskModeActive(this) && !preferenceUtils.getBoolean("disable_kiosk_temp")) {
            ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                activityManager.moveTaskToFront(getTaskId(), 0);
            }
        }

        unregisterBroadcastReceivers();
        XPETimerUtils.get().disposeTimer();
        if (mNFCAdapter != null)
            mNFCAdapter.disableForegroundDispatch(this);

        // keylinkServiceHandler is created in onResume, which always runs before onPause, so it is
        // non-null here.
        keylinkServiceHandler.removeCallbacks(runKeylinkSrvCheck);
    }

    /**
     * super.onResume runs last, after services, receivers and window flags are set up.
     */
    @Override
    protected void onResume() {

        // When the lock screen is enabled and locked, any other activity opens LockScreenActivity
        // and finishes itself. The rest of this method still runs for the finishing instance.
        if(prefs.getBoolean("lock_screen_visibility", false)){

            // Show lock screen if going from another activity.
            if(XPressEntry.g_lockscreenLocked && !(this instanceof LockScreenActivity)) {
                Intent lockScreenIntent = new Intent(this, LockScreenActivity.class);
                startActivity(lockScreenIntent);
                finish();
            }
        }

        // So the settings activity can be called from full reset from initial setup screen.
        if(!(this instanceof SettingsActivity))
            startServices();

        // grab the updated format and populate it in our buffer.
        String wiegand = XPressEntry.getInstance().getWiegandFormat();
        // The Wiegand format is re-parsed on every resume, but only when the stored string is
        // non-empty; a null or empty value leaves the current formats as they are.
        if (wiegand != null && !wiegand.equals(""))
            new WiegandFormat().ReadWiegandFormats(wiegand);

        if (Build.VERSION.SDK_INT < 33)
            PreferenceUtils.setKioskModeActive(true, getApplicationContext());

        // GPS location checking is started or stopped only in entry and exit modes; other modes
        // leave the location service as it is.
        if(XPressEntry.g_Mode == Mode.MODE_ENTRY || XPressEntry.g_Mode == Mode.MODE_EXIT) {
            checkGpsLocationTracking();
        }

        isPaused = false;

        registerBroadcastReceivers();

        // The handler is created once. Removing the runnable and posting it again runs the probe
        // immediately and then every 15 s until onPause removes it.
        if (keylinkServiceHandler == null) {
            keylinkServiceHandler = new Handler();
        }
        keylinkServiceHandler.removeCallbacks(runKeylinkSrvCheck);
        keylinkServiceHandler.post(runKeylinkSrvCheck);


        // The keep-screen-on window flag follows the setting on each resume. The
        // KEEP_DEVICE_SCREEN_ON_OFF broadcast applies the same rule while the activity is running.
        if(XPressEntry.getInstance().isKeepDeviceScreenOn()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        super.onResume();

    }

    /**
     * Yes turns verbose logging off, and No writes true again, keeping it on. Dismissing the
     * dialog in another way leaves the preference unchanged.
     */
    private void checkIfVerboseLoggingEnabledAndPromptToDisable() {
        // Prompt to disable if it's on...
        if(prefs.getBoolean("enable_verbose_log_output", false)){
            new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle(R.string.debug_logging_enabled)
                    .setMessage(R.string.alert_debug_logging_enabled)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            prefs.edit().putBoolean("enable_verbose_log_output", false).apply();
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            prefs.edit().putBoolean("enable_verbose_log_output", true).apply();
                        }
                    })
                    .show();
        }
    }

    // Collects characters from hardware key input into m_KeyboardInput
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Accepted keys are digits, letters, comma and period (KEYCODE_A through KEYCODE_PERIOD),
        // space, and the punctuation range from minus to apostrophe: - = [ ] \ ; '. The character
        // comes from getUnicodeChar with the current meta state, so Shift+A appends "A". Enter,
        // numpad enter and tab return true without appending. HOME ends the process, and any other
        // key goes to the superclass.
        char PressedKey;

        event.isCtrlPressed();

        // Enter, numpad enter and tab are consumed without being recorded
        if (keyCode == KeyEvent.KEYCODE_ENTER
                || event.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER
                || event.getKeyCode() == KeyEvent.KEYCODE_TAB) {
            return true;
        }

        if ((keyCode >= KeyEvent.KEYCODE_0
                && keyCode <= KeyEvent.KEYCODE_9)
                || (keyCode >= KeyEvent.KEYCODE_A
                && keyCode <= KeyEvent.KEYCODE_PERIOD)
                || keyCode == KeyEvent.KEYCODE_SPACE
                || (keyCode >= KeyEvent.KEYCODE_MINUS
                && keyCode <= KeyEvent.KEYCODE_APOSTROPHE)) {
            PressedKey = (char) event.getUnicodeChar(event.getMetaState());
            m_KeyboardInput = m_KeyboardInput + PressedKey;
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_HOME) {
            System.exit(0);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * While kiosk mode is active, volume up and down return true and never reach the superclass,
     * so the system volume does not change. Other keys are dispatched normally.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Block volume buttons while kiosk mode is active
        if (PreferenceUtils.isKioskModeActive(this)) {
            return blockedKeys.contains(event.getKeyCode())
                    || super.dispatchKeyEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Returning true marks the tapped drawer item as the selected one.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        performNavigationItemClicks(menuItem.getItemId());
        return true;
    }

    /**
     * Public so subclasses can trigger drawer actions by item id. Most actions are gated by
     * XPEPasswordValidator and continue only in its callback. The drawer is closed right away and
     * does not wait for the password result.
     */
    public void performNavigationItemClicks(int id) {
        switch (id) {

            case R.id.nav_logoff:
                showAlertDialogLogOff();
                drawer.closeDrawer(GravityCompat.START);
                break;

            case R.id.nav_exit:

                XPEPasswordValidator.getInstance().validatePassword(Mode.MODE_EXIT, this, new XPEPasswordValidator.ValidatorCallback() {
                    @Override
                    public void onResult(boolean isValidate) {

                        if (isValidate) {
                            showExitAppDialog();

                        }
                    }
                });

                drawer.closeDrawer(GravityCompat.START);
                break;

            // The target activity is chosen by the value CheckBLEKeylinkMinVersion returns, 1 or
            // 2. The item is only visible when that value is not -1.
            case R.id.nav_openExternalDevices:

                Intent intent = new Intent();
                if(XPressEntry.CheckBLEKeylinkMinVersion(this) == 1){

                    intent.setComponent(new ComponentName("com.melbevio.keylink", "com.melbevio.keylink.externaldevices.ExternalDevicesActivity"));
                } else if(XPressEntry.CheckBLEKeylinkMinVersion(this) == 2) {

                    intent.setComponent(new ComponentName("com.melbevio.keylink", "com.melbevio.keylink.ui.activities.ExternalDevicesActivity"));
                }

                startActivity(intent);
                drawer.closeDrawer(GravityCompat.START);
                break;

            case R.id.nav_activitylog:

                XPEPasswordValidator.getInstance().validatePassword(Mode.MODE_ACTIVITY_LOG, this, new XPEPasswordValidator.ValidatorCallback() {
                    @Override
                    public void onResult(boolean isValidate) {
                        if (isValidate) {
                            openActivityLog();
                        }
                    }
                });

                drawer.closeDrawer(GravityCompat.START);
                break;

            // Here only the drawer is closed. When showSendActivitiesDialog has run, its own click
            // listener returns false, so this normal selection path still runs after it.
            case R.id.nav_sendActivities:

                drawer.closeDrawer(GravityCompat.START);

                break;

            // The password context depends on the mode: door change for multi-user, entry, exit
            // and auto modes, zone change for verification. Muster opens the site picker without a
            // password. The drawer stays open; closing it pops the picker fragment.
            case R.id.nav_setdoor:

                if (XPressEntry.g_Mode == Mode.MODE_MULTI_USER_ENTRY || XPressEntry.g_Mode == Mode.MODE_MULTI_USER_EXIT || XPressEntry.g_Mode == Mode.MODE_ENTRY || XPressEntry.g_Mode == Mode.MODE_EXIT || XPressEntry.g_Mode == Mode.MODE_AUTO_ENTRY_EXIT) {

                    XPEPasswordValidator.getInstance().validatePassword(Mode.MODE_DOOR_CHANGE, this, new XPEPasswordValidator.ValidatorCallback() {
                        @Override
                        public void onResult(boolean isValidate) {
                            if (isValidate) {
                                openSetDoorFragment(Mode.MODE_DOOR_CHANGE);
                            }
                        }
                    });

                } else if (XPressEntry.g_Mode == Mode.MODE_VERIFICATION) {
                    XPEPasswordValidator.getInstance().validatePassword(Mode.MODE_ZONE_CHANGE, this, new XPEPasswordValidator.ValidatorCallback() {
                        @Override
                        public void onResult(boolean isValidate) {
                            if (isValidate) {
                                openSetDoorFragment(Mode.MODE_ZONE_CHANGE);

                            }
                        }
                    });

                } else if(XPressEntry.g_Mode == Mode.MODE_MUSTER) {
                    openSetDoorFragment(Mode.MODE_MUSTER);
                }

                break;

            case R.id.nav_updateFromServer:

                updateFromServer();
                drawer.closeDrawer(GravityCompat.START);

                break;

            // OpenSwitchModeFragment goes into menuContainer on the back stack. When the drawer
            // closes, onDrawerClosed pops it.
            case R.id.nav_switchmode:
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.menuContainer, new OpenSwitchModeFragment());
                transaction.addToBackStack(null);
                transaction.commit();
                break;

            // switchingModes is set so that a later logOffUser call skips the server logout once.
            // finishAffinity then finishes this task's activities.
            case R.id.nav_switchevent:
                switchingModes = true;
                Intent eventIntent = new Intent(activity, EventActivity.class);

                startActivity(eventIntent);
                activity.finishAffinity();

                drawer.closeDrawer(GravityCompat.START);
                break;

            case R.id.nav_setting:

                XPEPasswordValidator.getInstance().validatePassword(Mode.MODE_SETTINGS, this, new XPEPasswordValidator.ValidatorCallback() {
                    @Override
                    public void onResult(boolean isValidate) {
                        if (isValidate) {
                            openSettings();
                        }
                    }
                });

                drawer.closeDrawer(GravityCompat.START);
                break;

            // Casts this to UserLogActivity; the item is only made visible in that activity, so
            // the cast holds for normal drawer use.
            case R.id.nav_queued:

                UserLogActivity userLogActivity = (UserLogActivity) this;
                userLogActivity.showQueue();
                drawer.closeDrawer(GravityCompat.START);
                break;

            case R.id.nav_currentoccupants:

                XPEPasswordValidator.getInstance().validatePassword(Mode.MODE_OCCUPANCY_VIEW, this, new XPEPasswordValidator.ValidatorCallback() {
                    @Override
                    public void onResult(boolean isValidate) {
                        if (isValidate) {
                            openCurrentOccupants();
                        }
                    }
                });

                drawer.closeDrawer(GravityCompat.START);
                break;

            // The item's current title decides the action: the exact text "Activity Log" shows the
            // logs, any other title opens the clear-log dialog. The same cast as the queued item
            // applies.
            case R.id.nav_clearlog:

                UserLogActivity userLogActivity2 = (UserLogActivity) this;

                if(navigationView.getMenu().findItem(R.id.nav_clearlog).getTitle().equals("Activity Log")) {
                    //showActivityLog
                    userLogActivity2.showActivityLogs();
                }else{
                    //clearActivityLog
                    userLogActivity2.showClearLogDialog();
                }
                drawer.closeDrawer(GravityCompat.START);
                break;
        }
    }

    /**
     * Settings replaces this activity. It is started and this one finishes, unlike occupancy and
     * activity log, which stay on top of it.
     */
    private void openSettings() {
        Intent settingsIntent = new Intent(this, SettingsActivity.class);
        startActivity(settingsIntent);
        finish();
    }

    /**
     * switchingModes is raised before the new screen starts, so a logout triggered while leaving
     * does not end the user's session.
     */
    private void openCurrentOccupants() {
        switchingModes = true;
        Intent occupantsIntent = new Intent(this, CurrentOccupantsActivity.class);
        startActivity(occupantsIntent);
    }

    private void openActivityLog() {
        switchingModes = true;
        Intent activityLogIntent = new Intent(this, UserLogActivity.class);
        startActivity(activityLogIntent);
    }

    /**
     * Builds the list and the current selection for DoorSetFragment from the requested mode, then
     * adds the fragment to menuContainer on the back stack. Door change reads the ";"-separated
     * doors_selected preference; zone and muster modes list all zones or sites. Any other mode
     * would pass an empty title, a null list and selection 0.
     */
    private void openSetDoorFragment(Mode mode) {

        String field = "";
        LinkedHashMap<Integer, String> list = null;
        int selectedItemID = 0;

        switch (mode) {

            case MODE_DOOR_CHANGE:
                field = getString(R.string.set_door);

                String doorsSelected = prefs.getString("doors_selected", "-1");
                String[] door_value_int = doorsSelected.split(";");

                // A single element equal to -1 or empty means no restriction. For example "-1" and
                // "" both split to one element and load all doors, while "3;7" splits to ["3","7"]
                // and loads only those selected doors.
                if (door_value_int.length == 1 && (door_value_int[0].equals("-1") || door_value_int[0].equals("")))
                    list = DatabaseSingleton.get().getAllDoors();
                else
                    list = DatabaseSingleton.get().getSelectedDoors(door_value_int);

                selectedItemID = XPressEntry.getInstance().getCurrentDoorId();

                break;
            case MODE_ZONE_CHANGE:
                field = getString(R.string.set_zone);
                list = DatabaseSingleton.get().getAllZonesHash(null, null, null);
                selectedItemID = XPressEntry.getInstance().getCurrentVerifyZoneId();

                break;
            case MODE_MUSTER:
                field = getString(R.string.set_muster_site);
                list = DatabaseSingleton.get().getAllMusterSites();
                selectedItemID = XPressEntry.getInstance().getMusterSiteId();
                break;
        }

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.menuContainer, new DoorSetFragment(field, list, selectedItemID));
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Confirmation dialog for the drawer logoff item. OK calls logOffUser(false), which also opens
     * the startup screen; Cancel leaves the session as it is.
     */
    private void showAlertDialogLogOff() {

        androidx.appcompat.app.AlertDialog.Builder ab =
                new androidx.appcompat.app.AlertDialog.Builder(this);
        ab.setMessage(R.string.log_Out).setTitle(R.string.app_name)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        logOffUser(false);
                    }
                })
                .setNegativeButton(R.string.button_cancel, null);
        ab.show();

    }

    /**
     * Does nothing when no user is logged in (-1). If switchingModes is set, it only clears that
     * flag and finishes. Otherwise it queues a LOGOUT request and resets the logged-in user fields
     * and g_Mode to login. It then opens StartupActivity unless exiting, and finishes.
     */
    public void logOffUser(boolean exiting){

        if(XPressEntry.g_iLoggedUserID != -1) {

            // The request is filled from the logged-in user fields before they are reset below.
            // Reversing these steps would send -1 and an empty badge.
            if (!switchingModes) {
                ServerSync data = new ServerSync(activity);
                ServerRequest request = new ServerRequest();
                request.setRequestName("LOGOUT");
                request.setUserId(XPressEntry.g_iLoggedUserID);
                request.setDoorID(XPressEntry.getInstance().getCurrentDoorId());
                request.setReaderID(XPressEntry.getInstance().getReaderId());
                request.setBadgeNo(XPressEntry.g_sLoggedBadgeNo);
                request.setMode(Mode.MODE_LOGIN);
                data.enqueueRequest(request);

                XPressEntry.g_iLoggedUserID = -1;
                XPressEntry.g_sLoggedBadgeNo = "";
                XPressEntry.g_iLoggedUserGender = -1;
                XPressEntry.g_bLoggedUserHandheldAdmin = true;
                XPressEntry.g_Mode = Mode.MODE_LOGIN;

                if(!exiting) {
                    Intent activityIntent = new Intent(this, StartupActivity.class);
                    startActivity(activityIntent);
                }

            } else {
                switchingModes = false;
            }

            finish();
        }
    }

    /**
     * Opens the activity that matches the current static g_Mode and finishes this one. Modes
     * without their own case, such as entry, exit and verification, go to EntryExitVerifyActivity.
     */
    protected void switchMode() {

        Intent activityIntent;
        switch (XPressEntry.g_Mode) {
            case MODE_MUSTER:
                activityIntent = new Intent(getApplicationContext(),
                        MusterActivity.class);
                break;
            case MODE_ENROLLMENT:
                activityIntent = new Intent(getApplicationContext(),
                        EnrollActivity.class);
                break;
            case MODE_LOGIN:
                activityIntent = new Intent(getApplicationContext(),
                        LoginActivity.class);
                break;
            case MODE_EVENTS:
                activityIntent = new Intent(getApplicationContext(),
                        EventActivity.class);
                break;
            case MODE_FREEDOM_ENTRY:
            case MODE_FREEDOM_EXIT:
                activityIntent = new Intent(getApplicationContext(),
                        FreedomActivity.class);
                break;
            case MODE_MULTI_USER_ENTRY:
            case MODE_MULTI_USER_EXIT:
                activityIntent = new Intent(getApplicationContext(), MultiUserEntryActivity.class);
                break;
            default:
                activityIntent = new Intent(getApplicationContext(),
                        EntryExitVerifyActivity.class);
                break;
        }

        startActivity(activityIntent);
        finish();
    }

    /**
     * With no network it only shows a toast. Otherwise it posts pending activity data and then
     * starts list synchronisation, which reports progress as messages to serverUpdateHandler.
     * Codes 5, 11 and 12 are handled; other codes are accepted and ignored.
     */
    public void updateFromServer() {

        if (!Utils.isNetworkAvailable(this)) {

            Toast.makeText(this, R.string.you_are_not_connected, Toast.LENGTH_LONG).show();
        } else {

            sendBroadcast(IntentAction.BARCODE.toIntent());


            serverUpdateHandler = new Handler(new Handler.Callback() {

                @Override
                public boolean handleMessage(Message msg) {
                    switch (msg.what) {
                        // Message 5 starts UpdateSharedPreferenceAsyncTask with the same handler,
                        // so any messages that task posts are also handled in this callback.
                        case 5:
                            new UpdateSharedPreferenceAsyncTask(BaseActivity.this, serverUpdateHandler).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            break;
                        // Message 11 opens LoginActivity in a new task and finishes this task's
                        // activities, unless the app is already in login mode.
                        case 11:

                            if (XPressEntry.g_Mode != Mode.MODE_LOGIN) {

                                Intent intent = new Intent(activity, LoginActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                activity.finishAffinity();

                            }

                            break;
                        case 12:
                            // pick the activity by the ordinal of the current mode
                            int currentMode = Mode.integerToMode(XPressEntry.getInstance().getIMode()).ordinal();
                            // The mode is compared by enum ordinal, not by constant, so the
                            // routing depends on the declaration order of Mode. Reordering or
                            // inserting constants changes which activity each number opens.
                            // Unmatched ordinals open EntryExitVerifyActivity.
                            switch (currentMode) {
                                case 4:
                                    activity.startActivity(new Intent(activity, MusterActivity.class));
                                    activity.finish();
                                    break;

                                case 15:
                                    activity.startActivity(new Intent(activity, EventActivity.class));
                                    activity.finish();
                                    break;

                                case 9:
                                case 10:
                                    activity.startActivity(new Intent(activity, FreedomActivity.class));
                                    activity.finish();
                                    break;

                                case 22:
                                case 23:
                                    activity.startActivity(new Intent(activity, MultiUserEntryActivity.class));
                                    activity.finish();
                                    break;

                                default:
                                    activity.startActivity(new Intent(activity, EntryExitVerifyActivity.class));
                                    activity.finish();
                                    break;
                            }

                            break;
                    }

                    return true;
                }


            });
            ServerSync info = new ServerSync(activity);

            info.postActivityDataToServer(false, true);

            info.SynchronizeLists(serverUpdateHandler);
        }
    }

    /**
     * Called from every onResume. It reloads the ID-scan licenses for this reader and rebuilds the
     * driver-license parser; if the constructor throws, a toast is shown and dlParser keeps its
     * previous value. Each receiver is then created if needed and registered, which
     * unregisterBroadcastReceivers undoes in onPause.
     */
    private void registerBroadcastReceivers(){
        sIDScanLicense = DatabaseSingleton.get().getIDScanLicenseFromID(XPressEntry.getInstance().getReaderId());
        sIDScanMRZLicense = DatabaseSingleton.get().getIDScanMRZLicenseFromID(XPressEntry.getInstance().getReaderId());
        try{
            dlParser = new DriverLicenseParser(this, sIDScanLicense);
            if(XPressEntry.getInstance().getIDScanEnabled()) {
                // When ID scanning is enabled and the parser reports an invalid state, the
                // snackbar shows its default expired-license text.
                if(!dlParser.getIDScanState()) {
                    showIDScanLicenseExpiring("");
                }
            }
        }catch(Exception ex){
            Toast.makeText(this,R.string.failed_to_initialize_drivers_License_Parser,Toast.LENGTH_LONG).show();
        }

        // keylink
        if (mKeyLinkBroadcastReceiver == null) {
            if(dlParser != null)
                mKeyLinkBroadcastReceiver = new KeyLinkBroadcastReceiver(this, XPressEntry.g_Mode, dlParser);
            else
                mKeyLinkBroadcastReceiver = new KeyLinkBroadcastReceiver(this, XPressEntry.g_Mode);

            registerReceiver(mKeyLinkBroadcastReceiver, mKeyLinkBroadcastReceiver.setBroadcastFilter());
        }

        if (mConnectionReceiver == null) {
            mConnectionReceiver = new cBroadcastConnectionReceiver();
        }

        // The connection, GPS, table-update, toast and certificate receivers use
        // LocalBroadcastManager and only see broadcasts from this process. The two receivers
        // registered with registerReceiver listen to system-wide broadcasts.
        LocalBroadcastManager.getInstance(this).registerReceiver(mConnectionReceiver, mConnectionReceiver.buildIntentFilter());

        if (doorGPSSettingReceiver == null) {
            doorGPSSettingReceiver = new DoorGPSSettingReceiver();
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(doorGPSSettingReceiver, doorGPSSettingReceiver.buildIntentFilter());

        if(keylinkServiceReceiver == null){
            keylinkServiceReceiver = new KeylinkServiceReceiver();
        }
        registerReceiver(keylinkServiceReceiver, keylinkServiceReceiver.buildIntentFilter());

        if(mTableUpdateBroadcastReceiver == null){
            mTableUpdateBroadcastReceiver = new TableUpdateBroadcastReceiver();
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(mTableUpdateBroadcastReceiver, mTableUpdateBroadcastReceiver.buildIntentFilter());

        // This receiver is created with the activity and is never set to null on unregister, so
        // the same instance is registered again on each resume.
        LocalBroadcastManager.getInstance(this).registerReceiver(mToastMessageBroadcastReceiver, new IntentFilter("com.melbevio.xpressentry.action.ZKTECO_TOAST_MESSAGE"));

        // SettingsActivity does not listen for certificate broadcasts. The reauthorisation branch
        // opens SettingsActivity itself, so only other screens handle it.
        if(!(activity instanceof SettingsActivity)){
            if(mBroadcastInvalidCertificateReceiver == null){
                mBroadcastInvalidCertificateReceiver = new InvalidCertificateBroadcastReceiver();
            }
            LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastInvalidCertificateReceiver, mBroadcastInvalidCertificateReceiver.buildIntentFilter());
        }

        // Registration requires both the panic-alert setting and a matching device type. The
        // unregister side checks only the device type.
        if (XPressEntry.getInstance().enablePanicAlert() && (XPressEntry.IsXPID100() || XPressEntry.IsXPID200())){
            XPEPanicAlertHelper.getInstance(this).registerBroadcastReceiver();
        }

        //If this device has the ability to scan fingerprints, register the receiver and start up

        if (AndroidDeviceType.DEVICE_TYPE.fp != null) {
            // Only devices that report fingerprint hardware get the USB-attach receiver and the
            // dock connection receivers. The dock connection is built once and wraps the
            // serialPort created in initFingerPrintReader.
            XPressEntry.register(usbBroadcastReceiver);
            if(mEthernetDockConnection == null) mEthernetDockConnection = new EthernetDockConnection(serialPort);
            mEthernetDockConnection.RegisterReceivers(this);
        }

        // With foreground dispatch enabled, NFC tags are delivered through the single-top
        // pendingIntent to onNewIntent and do not start a new activity.
        if (mNFCAdapter != null)
            mNFCAdapter.enableForegroundDispatch(this, pendingIntent, intentFiltersArray, null);

    }

    /**
     * Mirrors registerBroadcastReceivers. Most receivers are set to null after unregistering so
     * the next resume builds fresh ones; the toast receiver is the exception and is reused.
     */
    private void unregisterBroadcastReceivers(){

        // prefs is reloaded here, so later readers such as the table receiver and
        // checkTimeLastSync use a current SharedPreferences instance.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        if (mKeyLinkBroadcastReceiver != null) {
            unregisterReceiver(mKeyLinkBroadcastReceiver);
            mKeyLinkBroadcastReceiver = null;
        }

        if(mTableUpdateBroadcastReceiver != null){
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mTableUpdateBroadcastReceiver);
            mTableUpdateBroadcastReceiver = null;
        }
    
        if (mToastMessageBroadcastReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mToastMessageBroadcastReceiver);

        if (mConnectionReceiver != null) {

            LocalBroadcastManager.getInstance(this).unregisterReceiver(mConnectionReceiver);

            mConnectionReceiver = null;
        }

        if (doorGPSSettingReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(doorGPSSettingReceiver);
            doorGPSSettingReceiver = null;
        }

        if (keylinkServiceReceiver != null) {
            unregisterReceiver(keylinkServiceReceiver);
            keylinkServiceReceiver = null;
        }

        if (XPressEntry.IsXPID100() || XPressEntry.IsXPID200()){
            XPEPanicAlertHelper.getInstance(this).unregisterBroadcastReceiver();
        }

        if(!(activity instanceof SettingsActivity)){
            if(mBroadcastInvalidCertificateReceiver != null){
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastInvalidCertificateReceiver);
                mBroadcastInvalidCertificateReceiver = null;
            }
        }

        //If this device has the ability to scan fingerprints, unregister the receiver
        if (AndroidDeviceType.DEVICE_TYPE.fp != null) {
            if (mEthernetDockConnection != null) {
                mEthernetDockConnection.UnregisterReceivers(this);
            }


            XPressEntry.unregister(usbBroadcastReceiver);
        }
    }

    // Handles server connection, sync status and version update broadcasts.
    private class cBroadcastConnectionReceiver extends BroadcastReceiver {
        /**
         * Lists the actions this receiver accepts. Those without a case in updateUI, such as the
         * queue counter and the upload and download status actions, pass through it without
         * effect.
         */
        public IntentFilter buildIntentFilter() {
            IntentFilter i = new IntentFilter();

            i.addAction("com.melbevio.xpressentry.action.server_connected");
            i.addAction("com.melbevio.xpressentry.action.server_disconnected");
            i.addAction("com.melbevio.xpressentry.action.DATE_SETTING");
            i.addAction("com.melbevio.xpressentry.action.VERSION_UPDATING");
            i.addAction("com.melbevio.xpressentry.action.update_queue_counter");
            i.addAction("com.melbevio.xpressentry.action.status_1_uploading");
            i.addAction("com.melbevio.xpressentry.action.status_2_uploading_completed");
            i.addAction("com.melbevio.xpressentry.action.status_3_downloading");
            i.addAction("com.melbevio.xpressentry.action.status_4_downloading_completed");
            i.addAction("com.melbevio.xpressentry.action.update_reader_profile");
            i.addAction("com.melbevio.xpressentry.action.KEEP_DEVICE_SCREEN_ON_OFF");

            return i;
        }

        public void onReceive(Context context, Intent intent) {

            // The connection flag is read before updateUI runs. A server_connected intent
            // therefore clears the three sync warnings only if the device was already marked
            // connected.
            if (XPressEntry.g_bConnectedToServer) {
                XPressEntry.bnotifySync = false;
                XPressEntry.bwipeHandheldSync = false;
                XPressEntry.bdisableScanSync = false;
            }

            if (intent.getAction() != null) {
                // On disconnect, checkTimeLastSync recomputes the sync warning flags and times
                // from the last recorded server contact.
                if (intent.getAction().equals("com.melbevio.xpressentry.action.server_disconnected")) {

                    // check how far we are when we disconnect from the server.
                    checkTimeLastSync();
                }else if (intent.getAction().equals("com.melbevio.xpressentry.action.KEEP_DEVICE_SCREEN_ON_OFF")){
                    if(XPressEntry.getInstance().isKeepDeviceScreenOn()) {
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } else {
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }
                // Every action with a non-null name reaches updateUI, including the disconnect and
                // screen-on actions that were already handled above.
                updateUI(intent);
            }
        }
    }

    /**
     * UPDATE_GPS_LOCATION re-runs the location tracking check. UPDATED_DOOR_BASED_ON_GPS shows a
     * snackbar with the door_name extra read from the intent's bundle.
     */
    private class DoorGPSSettingReceiver extends BroadcastReceiver {

        public IntentFilter buildIntentFilter() {
            IntentFilter i = new IntentFilter();

            i.addAction("com.melbevio.xpressentry.action.UPDATE_GPS_LOCATION");
            i.addAction("com.melbevio.xpressentry.action.UPDATED_DOOR_BASED_ON_GPS");
            return i;
        }

        public void onReceive(Context context, Intent intent) {

            Log.v(TAG, "DoorGPSSettingReceiver - onReceive: ");

            if(intent.getAction() != null) {
                if (intent.getAction().equals("com.melbevio.xpressentry.action.UPDATE_GPS_LOCATION")) {
                    checkGpsLocationTracking();
                } else if(intent.getAction().equals("com.melbevio.xpressentry.action.UPDATED_DOOR_BASED_ON_GPS")) {
                    Log.v(TAG, "ACTION_UPDATED_DOOR_BASED_ON_GPS: ");
                    Bundle bundle = intent.getExtras();
                    String doorName = bundle.getString("door_name");
                    Log.v(TAG, "doorName: " + doorName);
                    showGPSDoorChangedDialog(doorName);
                }
            }
        }
    }

    /**
     * Handles replies to the runKeylinkSrvCheck probe and records them in
     * XPressEntry.g_KeylinkServiceRunning. On a not-running reply it also sends
     * FORCE_START_SERVICE to the same package. Registered with registerReceiver because the
     * replies come from another package.
     */
    private class KeylinkServiceReceiver extends BroadcastReceiver {
        public IntentFilter buildIntentFilter() {
            IntentFilter i = new IntentFilter();
            i.addAction("com.melbevio.keylink.action.KEY_SERVICE_RUNNING");
            i.addAction("com.melbevio.keylink.action.KEY_SERVICE_NOT_RUNNING");
            return i;
        }

        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: Keylink status: " + intent.getAction());
            if (intent.getAction().equals("com.melbevio.keylink.action.KEY_SERVICE_NOT_RUNNING")) {
                XPressEntry.g_KeylinkServiceRunning = false;
                Intent forceSvcIntent = new Intent();
                forceSvcIntent.setPackage("com.melbevio.keylink");
                forceSvcIntent.setAction("com.melbevio.keylink.FORCE_START_SERVICE");
                sendBroadcast(forceSvcIntent);
                Log.d(TAG, "onReceive: forcing keylink to start service");
            } else if (intent.getAction().equals("com.melbevio.keylink.action.KEY_SERVICE_RUNNING")) {
                XPressEntry.g_KeylinkServiceRunning = true;
                Log.d(TAG, "onReceive: Service Running = " + intent.getStringExtra("KEY_CURRENT_SERVICE"));
            }
        }
    }

    /**
     * TABLES_UPDATED is acted on only for a "readers" entry whose updated or inserted ids include
     * this reader; other tables are ignored. update_disable_login sends the user to LoginActivity
     * in a new task and finishes the current task's activities.
     */
    public class TableUpdateBroadcastReceiver extends BroadcastReceiver {
        public IntentFilter buildIntentFilter() {
            IntentFilter i = new IntentFilter();
            i.addAction("com.melbevio.xpressentry.action.TABLES_UPDATED");
            i.addAction("com.melbevio.xpressentry.action.update_disable_login");

            return i;
        }
        public void onReceive(Context context, Intent intent) {

            if(intent.getAction() != null && intent.getAction().contentEquals("com.melbevio.xpressentry.action.TABLES_UPDATED")) {

                if (intent.hasExtra("lists")) {

                    ArrayList<UpdateDBResult> listOfUpdates = (ArrayList<UpdateDBResult>) intent.getSerializableExtra("lists");


                    if (listOfUpdates != null)
                        for (UpdateDBResult result : listOfUpdates) {

                            switch (result.TableName) {
                                case "readers":

                                    // The inserted ids are appended to the UpdatedList object
                                    // itself, so the checked list is that object with both sets of
                                    // ids.
                                    ArrayList<Integer> listOfReaderChanges = result.UpdatedList;
                                    listOfReaderChanges.addAll(result.InsertedList);

                                    if (prefs == null)
                                        prefs = PreferenceManager.getDefaultSharedPreferences(
                                                context.getApplicationContext());

                                    int readerID = XPressEntry.getInstance().getReaderId();

                                    if (listOfReaderChanges.contains(readerID)) {

                                        String currentProfileGuid = prefs.getString("GUID", "");
                                        int newProfileID = DatabaseSingleton.get().getReaderProfileID(readerID);

                                        // A different profile id than the one stored in profile_id
                                        // (-1 if none) starts UpdateSharedPreferenceAsyncTask to
                                        // reload the settings; the same id skips it.
                                        if (newProfileID != prefs.getInt("profile_id", -1)) {
                                            UpdateSharedPreferenceAsyncTask task = new UpdateSharedPreferenceAsyncTask(activity);
                                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        }

                                        String preInitValue = sIDScanLicense;
                                        sIDScanLicense = DatabaseSingleton.get().getIDScanLicenseFromID(readerID);
                                        sIDScanMRZLicense = DatabaseSingleton.get().getIDScanMRZLicenseFromID(XPressEntry.getInstance().getReaderId());

                                        // This break leaves the switch, so an unchanged license
                                        // skips the parser handling below.
                                        if (sIDScanLicense.equals(preInitValue))
                                            break; // we don't need to update it.. no change.

                                        // Only a change from empty to non-empty builds a new
                                        // parser, and only a change from non-empty to empty drops
                                        // it. A change between two non-empty licenses keeps the
                                        // existing parser; for example "" to "K" creates one,
                                        // while "K" to "L" keeps the old one.
                                        if(preInitValue.trim().equals("") && !sIDScanLicense.trim().equals("")) {

                                            try{
                                                dlParser = new DriverLicenseParser(context, sIDScanLicense);
                                            }catch(Exception ex){
                                                Toast.makeText(context, R.string.failed_to_initialize_drivers_License_Parser,
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        }else if(!preInitValue.trim().equals("") && sIDScanLicense.trim().equals("")) {

                                            if(dlParser != null)
                                                dlParser = null;

                                        }
                                    }

                                    break;
                            }
                        }
                }
            } else if(intent.getAction() != null && intent.getAction().contentEquals("com.melbevio.xpressentry.action.update_disable_login")) {
                Intent intentLogin = new Intent(context, LoginActivity.class);
                intentLogin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intentLogin);
                activity.finishAffinity();
            }

        }
    }

    /**
     * Every intent first marks the device as connected. Credential reauthorisation marks the
     * reader invalid, clears the stored credential, stops services and opens SettingsActivity with
     * invalid_credential set, then returns. wipe_device runs a full reset unless the reader is
     * already marked invalid.
     */
    public class InvalidCertificateBroadcastReceiver extends BroadcastReceiver {

        public IntentFilter buildIntentFilter() {
            IntentFilter i = new IntentFilter();
            i.addAction("com.melbevio.xpressentry.action.require_credential_reauthorize");
            i.addAction("com.melbevio.xpressentry.action.wipe_device");
            i.addAction("com.melbevio.xpressentry.action.reset_database_please");
            return i;
        }

        public void onReceive(Context context, Intent intent) {
            XPressEntry.g_bConnectedToServer = true;

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            if(intent.getAction() != null) {
                // The actions are matched with contains on the action string, so the full action
                // names in the filter also match these shorter fragments.
                if (intent.getAction().contains("require_credential_reauth")) {

                    prefs.edit().putBoolean("invalid", true).apply();
                    prefs.edit().putString("reader_credential", "").apply();

                    // allow credential re-authorization.
                    Toast.makeText(context, context.getString(R.string.invalid_Credentials), Toast.LENGTH_LONG).show();
                    stopServices();
                    Intent intentSettings = new Intent(BaseActivity.this, SettingsActivity.class);
                    intentSettings.putExtra("invalid_credential", true);
                    startActivity(intentSettings);
                    return;
                }

                if (intent.getAction().contains("wipe_device") && !prefs.getBoolean("invalid", false))
                {
                    //reset the database.
                    XPressEntry.RunFullResetAndUpdate(true);
                }

            }
        }
    }

    // debug option: asks for an interval and starts sending random activities
    private void showSendActivitiesDialog(Menu menu) {
        // Makes the item visible and gives it its own click listener. A tap closes the drawer,
        // then stops a running timer or asks for the interval. The listener returns false, so the
        // normal drawer selection handling also runs.
        menu.findItem(R.id.nav_sendActivities).setVisible(true);
        menu.findItem(R.id.nav_sendActivities).setOnMenuItemClickListener(
                new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        drawer.closeDrawer(GravityCompat.START);
                        if (ActivityTimerRunning()) {
                            StopSendActivityTimer();
                        } else {
                            androidx.appcompat.app.AlertDialog.Builder alert;
                            alert = new androidx.appcompat.app.AlertDialog.Builder(activity);
                            final EditText edittext = new EditText(activity);
                            edittext.setInputType(
                                    InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
                            edittext.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
                            edittext.setGravity(Gravity.CENTER);
                            // The field holds at most 4 characters and starts with "3.0", so
                            // intervals range from values such as "0.01" up to "9999".
                            edittext.setFilters(new InputFilter[]{
                                    new InputFilter.LengthFilter(
                                            4)}); //Filter to 4 characters only
                            edittext.setText("3.0");
                            edittext.setSelection(edittext.getText().length());

                            alert.setMessage(R.string.no_of_seconds_between_activties);
                            alert.setCancelable(true);
                            alert.setTitle(R.string.debug_only);
                            edittext.setTextSize(30);
                            alert.setView(edittext);

                            alert.setPositiveButton(R.string.button_ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                            if (TextUtils.isEmpty(
                                                    edittext.getText().toString().trim())) {
                                                Toast.makeText(activity,
                                                        getString(
                                                                R.string.form_field_empty_please_fill),
                                                        Toast.LENGTH_SHORT).show();
                                            } else {
                                                // An empty field shows a toast; zero or a negative
                                                // value shows another toast; any positive value
                                                // starts the timer. For example "2.5" starts it with
                                                // 2.5 seconds.
                                                double dSeconds = Double.parseDouble(
                                                        edittext.getText().toString().trim());
                                                if (dSeconds > 0) {
                                                    StartSendActivityTimer(dSeconds);
                                                } else {
                                                    Toast.makeText(activity,
                                                            R.string.enter_a_number_greater_than_zero,
                                                            Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        }
                                    });
                            androidx.appcompat.app.AlertDialog dialog = alert.show();
                            TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
                            if (messageText != null) {
                                messageText.setTextSize(30);
                            }
                        }

                        return false;
                    }
                });
    }

    /**
     * True in FreedomActivity, or when fingerprint lookup is on, or when the verification methods
     * string contains "fingerprints".
     */
    public boolean useFingerPrints() {
        return this instanceof FreedomActivity || XPressEntry.getInstance().fingerPrintLookUp() || XPressEntry.getInstance().getVerificationMethods().contains("fingerprints");

    }

    /**
     * Runs in onCreate before super.onCreate. A SerialPort is created whenever the device reports
     * fingerprint hardware, but the reader itself is created only when useFingerPrints is true;
     * creation failures are swallowed by Tryer.
     */
    private void initFingerPrintReader() {
        if (AndroidDeviceType.DEVICE_TYPE.fp != null) {
            serialPort = new SerialPort();
            if(useFingerPrints()) {
                Tryer.tryCatch(() -> {
                    AndroidDeviceType.DEVICE_TYPE.fp.readerType.create(getApplicationContext());
                });
            }
        }
    }

    /**
     * Requires fingerprint hardware and a dock connection, which registerBroadcastReceivers
     * creates on resume. For the U_ARE_U reader type with dock power connected it returns false
     * without powering on. Otherwise it turns kiosk mode off, powers the reader on and returns
     * whether it initialised; any Throwable yields false.
     */
    protected boolean StartFingerprintProcess() {

        if(AndroidDeviceType.DEVICE_TYPE.fp.readerType == ReaderType.U_ARE_U && mEthernetDockConnection.isPowerConnected()) return false;

        boolean result = false;

        try {
            PreferenceUtils.setKioskModeActive(false, getApplicationContext());
            Log.d(TAG, "StartFingerprintProcess: Called from enroll");
            AndroidDeviceType.DEVICE_TYPE.fp.readerType.getReader().powerOn();
            result = AndroidDeviceType.DEVICE_TYPE.fp.readerType.getReader().isInitialized();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return result;
    }

    // stops the thread that sends random activities
    public void StopSendActivityTimer() {
        // Interrupting the thread makes its sleep throw InterruptedException, which ends the loop.
        // The drawer title is set back to the send label even if no thread was running.
        if (sendActivityTimerThread != null) {
            sendActivityTimerThread.interrupt();
            sendActivityTimerThread = null;
        }
        navigationView.getMenu().findItem(R.id.nav_sendActivities).setTitle(
                R.string.send_activities);
    }

    // starts a thread that enqueues a random activity every dSeconds seconds
    protected void StartSendActivityTimer(double dSeconds) {
        // Any running thread is stopped first, so the null check below always passes and only one
        // sender thread exists at a time.
        StopSendActivityTimer();

        if (sendActivityTimerThread == null) {
            final ServerSync syncClass = new ServerSync(activity);
            // Seconds are converted to rounded milliseconds: 3.0 gives 3000 ms and 0.0015 gives 2
            // ms.
            final long iSleepTime = Math.round(dSeconds * 1000.0);
            navigationView.getMenu().findItem(R.id.nav_sendActivities).setTitle(
                    R.string.cancel_sent_activites);

            sendActivityTimerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The loop ends only through an interrupt. An interrupt that arrives during
                    // enqueueRandomActivity sets the thread's flag, so the next sleep throws at
                    // once and the thread returns.
                    while (true) {
                        syncClass.enqueueRandomActivity(activity);
                        try {
                            Thread.sleep(iSleepTime);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                }
            });
            sendActivityTimerThread.start();
        }
    }

    public boolean ActivityTimerRunning() {
        return sendActivityTimerThread != null;
    }

    protected void ClearFPTimer() {
        if (tmrFPCancelTimer != null) {
            tmrFPCancelTimer.cancel();
            tmrFPCancelTimer = null;
        }
    }

    /**
     * The timer lasts 60000 ms, or the fingerprint timeout plus 5000 when the timeout is larger. A
     * 30000 timeout gives 60000, a 60000 timeout still gives 60000 because the comparison is
     * strict, and a 90000 timeout gives 95000. Any previous countdown is cancelled first.
     */
    protected void ResetFingerprintTimer() {
        // the counter ticks on the main looper, so a call from the reader thread is handed to it
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(this::ResetFingerprintTimer);
            return;
        }
        ClearFPTimer();

        int timerLength = 60000;
        if (timerLength < XPressEntry.getInstance().getFingerPrintTimeout()) {
            timerLength = XPressEntry.getInstance().getFingerPrintTimeout() + 5000;
        }

        // Every 500 ms a FINGERPRINT_TIMER_TICK broadcast carries the remaining milliseconds under
        // tick_remaining.
        this.tmrFPCancelTimer = new CountDownTimer(timerLength, 500) {
            public void onTick(long millisUntilFinished) {
                Intent timerTick = new Intent("com.melbevio.xpressentry.action.FINGERPRINT_TIMER_TICK");
                timerTick.putExtra("tick_remaining", millisUntilFinished);
                XPressEntry.broadcast(timerTick);
            }

            // When the timer ends it broadcasts FINGERPRINT_TIMER_END. For the U_ARE_U reader type
            // it also aborts the capture and powers the reader off, and any error from the reader
            // is only printed.
            public void onFinish() {
                XPressEntry.broadcast(new Intent("com.melbevio.xpressentry.action.FINGERPRINT_TIMER_END"));

                try {
                    if(AndroidDeviceType.DEVICE_TYPE.fp != null) {
                        if (AndroidDeviceType.DEVICE_TYPE.fp.readerType == ReaderType.U_ARE_U) {
                            AndroidDeviceType.DEVICE_TYPE.fp.readerType.getReader().abortCapture();
                            AndroidDeviceType.DEVICE_TYPE.fp.readerType.getReader().powerOff();
                        }
                    }
                } catch(Exception ex) {
                    ex.printStackTrace();
                } catch(Throwable ex) {
                    ex.printStackTrace();
                }
            }
        }.start();

        // The START broadcast goes out after the countdown has started, so a listener can count on
        // the ticks that follow.
        XPressEntry.broadcast(new Intent("com.melbevio.xpressentry.action.FINGERPRINT_TIMER_START"));
    }

    /**
     * NFC foreground-dispatch intents arrive here through the single-top pendingIntent, and all of
     * them are handed to nfcHelper together with this activity.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        nfcHelper.handleIntent(intent, this);
    }

    /**
     * The adapter is null on devices without NFC. From API 31 a PendingIntent must declare its
     * mutability, and FLAG_MUTABLE lets the system add the tag extras to the intent it delivers.
     * The target intent reopens this same class as single-top.
     */
    protected void nfcOnCreate() {
        mNFCAdapter = NfcAdapter.getDefaultAdapter(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(
                            Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(
                            Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    0);
        }

        intentFiltersArray = nfcHelper.createFilter();
    }

    /**
     * Each run collapses the status bar through StatusBarManager.collapsePanels, called by
     * reflection, and then reposts itself after 10 ms. A call also starts a new chain, and every
     * chain stops at its first run after isPaused becomes true. Reflection and post failures are
     * swallowed by Tryer.
     */
    public void startCollapseStatusBar() {
        Tryer.tryCatch(()->{
            if (this.collapseNotificationHandler == null)
                this.collapseNotificationHandler = new Handler();
            this.collapseNotificationHandler.postDelayed(new Runnable() {

                @Override
                public void run() {

                    Tryer.tryCatch(() ->{
                        Object statusBarService = BaseActivity.this.getSystemService("statusbar");
                        Class<?> statusBarManager = Class.forName("android.app.StatusBarManager");
                        Method collapse = statusBarManager.getMethod("collapsePanels");
                        collapse.setAccessible(true);
                        collapse.invoke(statusBarService);
                    });

                    // The pause check comes after the collapse, so each chain does one last
                    // collapse after onPause before it stops.
                    if (!BaseActivity.this.isPaused) {
                        BaseActivity.this.collapseNotificationHandler.postDelayed(this, 10L);
                    }
                }
            }, 10L);
        });
    }

    /**
     * Measures the time since the last recorded server contact and sets three sync warning flags
     * plus the minute and hour totals. A preference value of 0 turns that warning off. Any
     * exception is only printed, leaving the flags as they were.
     */
    public void checkTimeLastSync() {

        Date Now = new Date(System.currentTimeMillis());
        try {
            // This is being set by the serverCheckService.  If do not find one we
            // default to now.
            Date LastSync;
            // current_date_time is written elsewhere. When it is missing (-1), the difference is 0
            // and every warning flag with a positive threshold ends up false.
            long lastSync = prefs.getLong("current_date_time",-1);
            if(lastSync > -1)
                LastSync = new Date(lastSync);
            else
                LastSync = Now;
            long now_diff = Now.getTime() - LastSync.getTime();
            // Integer division truncates each unit. For example 7,500,000 ms gives 125 minutes and
            // 2 hours, so a notify threshold of 120 sets bnotifySync and a threshold of 130 does
            // not.
            long minutes = (now_diff / 1000) / 60;
            long hoursDifference = minutes / 60;
            long daysDifference = hoursDifference / 24;

            int notifyLastSync = prefs.getInt("notify_last_sync_mins", 0);
            XPressEntry.bnotifySync = notifyLastSync > 0 && minutes >= notifyLastSync;

            int disableScanMinutes = prefs.getInt("disable_scan_mins", 0);
            XPressEntry.bdisableScanSync = disableScanMinutes > 0 && minutes >= disableScanMinutes;

            int wipeHandheldMinutes = prefs.getInt("wipe_handheld_mins", 0);
            XPressEntry.bwipeHandheldSync = wipeHandheldMinutes > 0 && minutes >= wipeHandheldMinutes;

            XPressEntry.minTime  = minutes;
            XPressEntry.hourTime = hoursDifference;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * MRZ scanning starts only when XPID200CameraUtil.IsXPID200BarcodeOff returns true for this
     * activity and this method's reflective handle. The scan uses the MRZ license loaded on
     * resume, and the result returns with request code XPressEntry.IDSCAN_MRZ_ACTIVITY. Any
     * exception is written to the crash report.
     */
    public void startMrzCaptureActivityForResult() {

        try {
            if (XPID200CameraUtil.IsXPID200BarcodeOff(this, BaseActivity.class.getMethod("startMrzCaptureActivityForResult", null) ,this, null) == true) {

                MultiScanActivity
                        .build(this)
                        .withComponent(MRZComponent
                                .build()
                                .withLicenseKey(sIDScanMRZLicense)
                                .complete())
                        .withCustomActivity(MRZCustomScanActivity.class)
                        .start(XPressEntry.IDSCAN_MRZ_ACTIVITY);
            }

        } catch(NoSuchMethodException e) {
            CrashReport.writeToFile(CrashReport.getStackTrace((e)));
            e.printStackTrace();
        } catch(Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace((e)));
            e.printStackTrace();
        }
    }

    /**
     * A null view does nothing. When image display is off the blank face is shown. Otherwise the
     * newest activity_log row is joined to its user. The LEFT OUTER JOIN keeps log rows that have
     * no user, with a null picture and gender, and gender falls back to "". An empty log leaves
     * the view unchanged.
     */
    public void showLastScannedUserImage(ImageView topLeftView) {
        if (topLeftView != null) {
            if(!XPressEntry.getInstance().checkDisplayImages()) {
                topLeftView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.blank_face));
                return;
            }

            CoreDatabase coreDB = DatabaseSingleton.get().getCoreDB();
            try {

                String sCustomQuery = "SELECT activity_log.user_id as user_id, timestamp, users.picture as picture, users.gender as gender from activity_log " +
                        "LEFT OUTER JOIN users on activity_log.user_id = users.id " +
                        "ORDER BY timestamp DESC LIMIT 1";

                try (Cursor cursor = coreDB.rawQuery(sCustomQuery, null)) {
                    // The try-with-resources closes the cursor even when reading a column throws;
                    // that exception is then only printed.
                    if (cursor.moveToFirst()) {
                        String base64Image = cursor.getString(cursor.getColumnIndex("picture"));
                        String gender = CursorUtils.getStringOrDefault(cursor, "gender", "");

                        XPEUserImageDisplayHelper.getInstance(activity).displayLastScannedUserImage(gender, base64Image, topLeftView);
                    }
                }

            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    //******************** GPS *******************************************************************//

    private void checkGpsLocationTracking() {
        // When tracking is enabled, LocationUtil checks the location settings and answers through
        // onLocationSettingsSuccess or onLocationSettingsError. When it is disabled,
        // LocationService is stopped.
        if(XPressEntry.getInstance().isLocationTrackingEnabled()) {
            LocationUtil.get().checkLocationSettings(this, BaseActivity.this);
        } else {
            Intent gpsService = new Intent(activity, LocationService.class);

            stopService(gpsService);
            Log.v(TAG, "DoorGPSSettingReceiver - stopService: ");
        }
    }

    /**
     * Continues the location flow only when the first result is granted and fine location is
     * granted. Any other request code or a denial is ignored here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.v(TAG, "onRequestPermissionsResult");

        if (requestCode == LocationUtil.REQUEST_LOCATION_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                LocationUtil.get().proceed();
            }
        }
    }

    /**
     * Subclasses that override this must call super, or a confirmed location-settings dialog will
     * not start LocationService. A cancelled dialog is only logged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.v(TAG, "onActivityResult");

        if (requestCode == LocationUtil.REQUEST_CHECK_SETTINGS) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    Log.v(TAG, "Location enabled by user!");
                    startLocationService();
                    break;

                case Activity.RESULT_CANCELED:
                    Log.v(TAG, "Location not enabled, user cancelled.");
                    break;
            }
        }
    }

    // LocationSettings Result Callback
    @Override
    public void onLocationSettingsError(String errorMsg) {
        // A location-settings error is only logged, and LocationService is not started.
        Log.v(TAG, "onLocationSettingsError ");
    }

    /**
     * Called by LocationUtil once location settings are satisfied. It starts LocationService the
     * same way as a confirmed settings dialog does.
     */
    @Override
    public void onLocationSettingsSuccess() {
        Log.v(TAG, "onLocationSettingsSuccess ");

        startLocationService();
    }

    /**
     * From API 26 the service is started as a foreground service; on older versions with
     * startService.
     */
    private void startLocationService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(new Intent(activity, LocationService.class));
            Log.v(TAG, "DoorGPSSettingReceiver - startForegroundService: ");
        } else {
            startService(new Intent(activity, LocationService.class));
            Log.v(TAG, "DoorGPSSettingReceiver - startService: ");
        }
    }

    /**
     * An empty or null door name shows gps_door_set_msg_2 alone; otherwise gps_door_set_msg, a
     * space and the name. The text is white, and its size comes from text_size_s applied in
     * pixels, because getDimension returns pixels.
     */
    public void showGPSDoorChangedDialog(String doorName) {
        String message = activity.getString(R.string.gps_door_set_msg_2);

        if(!TextUtils.isEmpty(doorName))
            message = getString(R.string.gps_door_set_msg) + " " + doorName;

        Snackbar mSnackbar = Snackbar.make(activity.findViewById(android.R.id.content),
                message,
                Snackbar.LENGTH_LONG);

        View snackbarView = mSnackbar.getView();
        int snackbarTextId = R.id.snackbar_text; // Snackbar custom styling
        TextView textView = snackbarView.findViewById(snackbarTextId);
        textView.setTextColor(Color.WHITE);
        float textSize = getResources().getDimension(R.dimen.text_size_s);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        mSnackbar.show();
    }

    /**
     * A null or empty message falls back to the English text below. Styling matches the GPS door
     * snackbar.
     */
    public void showIDScanLicenseExpiring(String message) {

        if(TextUtils.isEmpty(message)) {
            message =  "Your ID Scan License is expired or invalid. Please reach out to your system administrator";
        }

        Snackbar mSnackbar = Snackbar.make(activity.findViewById(android.R.id.content),
                message,
                Snackbar.LENGTH_LONG);

        View snackbarView = mSnackbar.getView();
        int snackbarTextId = R.id.snackbar_text;
        TextView textView = snackbarView.findViewById(snackbarTextId);
        textView.setTextColor(Color.WHITE);
        float textSize = getResources().getDimension(R.dimen.text_size_s);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        mSnackbar.show();
    }


    /**
     * The container is MusterLayout in MusterActivity and EntryExitVerifyLayout everywhere else.
     * The fragment is added without a back-stack entry, so back() cannot pop it.
     */
    public void addFragment(Fragment frag, String tag) {
        int frameLayoutId = R.id.EntryExitVerifyLayout;

        if(activity instanceof MusterActivity)
            frameLayoutId = R.id.MusterLayout;

        getFragmentManager().beginTransaction().add(frameLayoutId, frag, tag).commit();
    }

    /**
     * Cancels the XPETimerUtils timer before replacing. With addToBackStack the entry is named by
     * the tag, and back() pops by those names (for example "EntryExitVerifyFragment" or
     * "MusterFragment"), so callers must pass a matching tag.
     */
    public void changeFragment(Fragment frag, String tag, boolean addToBackStack) {
        XPETimerUtils.get().cancelTimer();

        int frameLayoutId = R.id.EntryExitVerifyLayout;

        if(activity instanceof MusterActivity)
            frameLayoutId = R.id.MusterLayout;

        FragmentTransaction ft = getFragmentManager().beginTransaction();

        if(addToBackStack) {
            ft.addToBackStack(tag);
        }

        ft.replace(frameLayoutId, frag, tag);

        ft.commit();
    }

    /**
     * Captures the fragment now in the container, pops the whole back stack, then shows the
     * captured fragment again. An IllegalStateException from the transaction is written to the
     * crash report and printed.
     */
    public void goBackFragment() {
        try {
            int frameLayoutId = R.id.EntryExitVerifyLayout;

            if(activity instanceof MusterActivity)
                frameLayoutId = R.id.MusterLayout;

            FragmentManager fm = getFragmentManager();
            Fragment currentFrag = fm.findFragmentById(frameLayoutId);
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fm.beginTransaction().show(currentFrag).commit();
        } catch(IllegalStateException ex) {
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
            ex.printStackTrace();
        }
    }


    /**
     * XPEReaderLogoutChecker decides the outcome. Proceed runs UserValidationAsyncTask with the
     * tag and facility code. Skip first sets skip_logout in the bundle and then runs the same
     * task. Logout queues the supplied request, clears the logged-in user, opens LoginActivity and
     * finishes.
     */
    public void checkLogoutAndDoBadgeScan(String sTagID, String sFacilityCode, Bundle bundle) {
        XPEReaderLogoutChecker.getInstance().checkLogout(sTagID, this, new XPEReaderLogoutChecker.ScanConfirmCallback() {

            @Override
            public void onProceedScan() {

                new UserValidationAsyncTask(activity, bundle).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sTagID, sFacilityCode);
            }

            @Override
            public void onSkipLogout() {

                // The caller's bundle is modified in place, so the flag stays in that bundle after
                // this call.
                bundle.putBoolean("skip_logout", true);
                new UserValidationAsyncTask(activity, bundle).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sTagID, sFacilityCode);
            }

            @Override
            public void onLogoutDevice(ServerRequest serverRequest) {
                new ServerSync(activity.getApplicationContext()).enqueueRequest(serverRequest);
                XPressEntry.g_iLoggedUserID = -1;
                XPressEntry.g_sLoggedBadgeNo = "";
                XPressEntry.g_iLoggedUserGender = -1;
                XPressEntry.g_bLoggedUserHandheldAdmin = true;

                startActivity(new Intent(activity, LoginActivity.class));

                finish();
            }
        });
    }

    // broadcast receivers
    private TableUpdateBroadcastReceiver mTableUpdateBroadcastReceiver;
    /**
     * Created with the activity and reused across resumes. unregisterBroadcastReceivers
     * unregisters it but never sets it to null.
     */
    private ToastReceiver mToastMessageBroadcastReceiver = new ToastReceiver();

}
