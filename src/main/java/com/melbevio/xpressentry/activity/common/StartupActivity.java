/*
 * Runs the app's launch screen: it either sends an already set-up device to the right screen or
 * shows a reader setup form and drives setup against a server. onCreate reads preferences and the
 * database state to pick a path, and the shared handler `mHandler` then advances setup one message
 * at a time: server reachable, credentials checked or reader set up, lists synced, profile
 * updated, and finally SWITCH_MODE, which starts background services and opens the lock screen,
 * login or mode screen. Setup data arrives from the form (connectDevice), a scanned code
 * (onActivityResult) or a local broadcast, and the last two both go through parseReaderSetupData.
 * Permissions are requested as a chain (storage, then all-files access, then overlay), with each
 * link started from onCreate, onRequestPermissionsResult or onActivityResult.
 */
package com.melbevio.xpressentry.activity.common;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.pda.serialport.SerialPort;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.melbevio.xpressentry.AndroidDeviceType;
import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.activity.checkout.EntryExitItemActivity;
import com.melbevio.xpressentry.activity.enroll.EnrollActivity;
import com.melbevio.xpressentry.activity.entryexitverify.EntryExitVerifyActivity;
import com.melbevio.xpressentry.activity.event.EventActivity;
import com.melbevio.xpressentry.activity.freedom.FreedomActivity;
import com.melbevio.xpressentry.activity.lockscreen.LockScreenActivity;
import com.melbevio.xpressentry.activity.login.LoginActivity;
import com.melbevio.xpressentry.activity.multiuserentry.MultiUserEntryActivity;
import com.melbevio.xpressentry.activity.muster.MusterActivity;
import com.melbevio.xpressentry.activity.settings.SettingsActivity;
import com.melbevio.xpressentry.classes.AES256;
import com.melbevio.xpressentry.classes.KeyLinkBroadcastReceiver;
import com.melbevio.xpressentry.classes.LocaleHelper;
import com.melbevio.xpressentry.classes.Mode;
import com.melbevio.xpressentry.classes.ServerSync;
import com.melbevio.xpressentry.classes.TCPIPThread;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.db.CoreDatabase;
import com.melbevio.xpressentry.db.DatabaseSingleton;
import com.melbevio.xpressentry.services.ActivityWipeService;
import com.melbevio.xpressentry.services.LockscreenService;
import com.melbevio.xpressentry.services.ServerCheckService;
import com.melbevio.xpressentry.services.SyncService;
import com.melbevio.xpressentry.util.EthernetDockConnection;
import com.melbevio.xpressentry.util.UpdateApplication;
import com.melbevio.xpressentry.util.Utils;
import com.melbevio.xpressentry.util.XPEPasswordValidator;
import com.melbevio.xpressentry.util.XPID200CameraUtil;

import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class StartupActivity extends Activity {

    private static final String TAG = "StartupActivity";
    /**
     * Values of msg.what that the handler built in onCreate switches on. Only these six codes
     * trigger work, and any other code is still consumed because the callback returns true.
     */
    public static final int VALID_CREDENTIAL = 2;
    public static final int UPDATE_READER_PROFILE = 5;
    public static final int SWITCH_MODE = 6;
    public static final int CONNECTION_FAILED = 7;
    public static final int CONNECTION_SUCCESS = 8;
    public static final int INVALID_CREDENTIAL = 9;
    static final boolean demoMode = true;
    String model = android.os.Build.MODEL;
    /**
     * Loaded from the "invalid" preference in onCreate. When true, the form redirects to settings,
     * back presses are ignored, and CONNECTION_SUCCESS re-validates credentials instead of running
     * full reader setup.
     */
    boolean bInvalidCredential;
    /**
     * login, pw and reader are captured from the form in connectDevice and read later by the
     * handler on CONNECTION_SUCCESS. GUID is the device ANDROID_ID, which is also the default
     * reader name.
     */
    private String login, pw, reader, GUID;
    private EditText etIPAddress, etHTTPPort, etHTTPSPort, etLogin, etReaderName;
    private ShowHidePasswordEditText etPassword;
    private CheckBox chkUseHTTPS;
    private ToggleButton btnAdvanceOption;
    private LinearLayout llAdvanceOption;
    private ScrollView scrollView;
    private LinearLayout llWarning;
    /**
     * Created in onCreate with a callback, so it is bound to the main looper and every setup step
     * it handles can touch views directly.
     */
    private Handler mHandler;
    protected KeyLinkBroadcastReceiver mKeyLinkBroadcastReceiver;
    private ReaderSetupReceiver mReaderSetupBroadcastReceiver;
    private TextView tvLastTag;
    private SharedPreferences prefs;
    /**
     * Built lazily in onResume around serialPort, and only on device types whose fp field is
     * non-null.
     */
    EthernetDockConnection mEthernetDockConnection;
    /**
     * Stays null unless initFingerPrintHostConnection finds a device type with a non-null fp
     * field.
     */
    private SerialPort serialPort;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String langCode = prefs.getString("lang_code", "");
        LocaleHelper.setLocale(this);
        initFingerPrintHostConnection();

        final Resources resources = getResources();
        final DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        final Configuration configuration = resources.getConfiguration();
        // Applies the stored language code to the resource configuration so the strings loaded
        // below use it. The same Locale also goes to text-to-speech initialisation.
        Locale locale = new Locale(langCode);
        configuration.setLocale(locale);

        resources.updateConfiguration(configuration, displayMetrics);

        if (prefs.getBoolean("enable_validation_tts", false)) {
            XPressEntry.getInstance().InitilizeTTS("", locale);
        }

        // From Android O on, a service started this way must be started as a foreground service.
        // Older releases use plain startService.
        if(prefs.getBoolean("lock_screen_visibility", false)){
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(new Intent(StartupActivity.this, LockscreenService.class));
            } else {
                startService(new Intent(StartupActivity.this, LockscreenService.class));
            }
        }

        // Cleared so that onResume always creates and registers a fresh setup receiver.
        mReaderSetupBroadcastReceiver = null;
        GUID = Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        XPressEntry.g_AppRunning = true;
        // Defaults to true, so an install with no saved preferences is treated as a first run and
        // gets the setup form.
        boolean firstTime = prefs.getBoolean("first_time", true);
        bInvalidCredential = prefs.getBoolean("invalid", false);

        // Each case is one step of the setup flow. Objects that receive mHandler post the next
        // code back here, so the chain continues on the main thread.
        mHandler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                Button btnConnect = (Button) findViewById(R.id.btn_connect);
                ServerSync sync = new ServerSync(StartupActivity.this);

                switch (msg.what) {
                    // Credentials were accepted, so the lists are synchronised. The sync receives
                    // the same handler so it can post the following step.
                    case VALID_CREDENTIAL:
                        sync.SynchronizeLists(mHandler);
                        break;
                    // The server answered. A normal setup registers the reader, but when the
                    // stored credential was flagged invalid only the credentials are checked
                    // again. Setting bAttemptedLogin blocks further connectDevice attempts until a
                    // failure or rejection clears it.
                    case CONNECTION_SUCCESS: {
                        TCPIPThread tcpThread = new TCPIPThread(StartupActivity.this, mHandler);
                        if (!bInvalidCredential) {
                            tcpThread.readerSetup(login, pw, reader, GUID);
                        } else {
                            tcpThread.validatingCredential(login, pw, reader, GUID, false);
                        }
                        bAttemptedLogin = true;
                        break;
                    }
                    // Restores the connect button so the user can retry. A non-empty msg.obj
                    // replaces the generic cannot-connect text in the toast.
                    case CONNECTION_FAILED: {
                        btnConnect.setEnabled(true);
                        btnConnect.setClickable(true);
                        btnConnect.setText(R.string.msg_connect);
                        bAttemptedLogin = false;
                        String msgDisplay = StartupActivity.this.getResources().getString(R.string.cannot_Connect_to_Server);
                        if (msg.obj != null && !msg.obj.toString().isEmpty()) {
                            msgDisplay = msg.obj.toString();
                        }
                        Toast.makeText(StartupActivity.this, msgDisplay, Toast.LENGTH_LONG).show();
                        break;
                    }
                    case UPDATE_READER_PROFILE: {
                        StartupActivity.this.updateReaderProfile(mHandler);
                        break;
                    }
                    // Credentials were rejected. The button is re-enabled and the attempt guard is
                    // cleared so the form can be submitted again.
                    case INVALID_CREDENTIAL: {
                        btnConnect.setEnabled(true);
                        btnConnect.setClickable(true);
                        btnConnect.setText(R.string.msg_connect);
                        bAttemptedLogin = false;
                        break;
                    }
                    // Setup is finished: the three background services start, and the device is
                    // routed with the same rules onCreate uses for an existing install.
                    case SWITCH_MODE: {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            startForegroundService(new Intent(StartupActivity.this, ServerCheckService.class));
                            startForegroundService(new Intent(StartupActivity.this, SyncService.class));
                            startForegroundService(new Intent(StartupActivity.this, ActivityWipeService.class));
                        } else {
                            startService(new Intent(StartupActivity.this, ServerCheckService.class));
                            startService(new Intent(StartupActivity.this, SyncService.class));
                            startService(new Intent(StartupActivity.this, ActivityWipeService.class));
                        }
                        // A non-empty result for MODE_LOCKSCREEN is taken as a lock screen
                        // password being configured. In that case a locked state wins over login,
                        // and login wins over the mode screen when login is enabled and no user is
                        // logged in (g_iLoggedUserID is -1).
                        if (!TextUtils.isEmpty(XPEPasswordValidator.getInstance().checkIfPasswordNeeded(Mode.MODE_LOCKSCREEN, StartupActivity.this))) {
                            if (XPressEntry.g_lockscreenLocked) {
                                Intent intent = new Intent(StartupActivity.this, LockScreenActivity.class);
                                startActivity(intent);
                                finish();
                            } else if (!XPressEntry.getInstance().isLoginDisabled() && XPressEntry.g_iLoggedUserID == -1) {
                                Intent intent = new Intent(StartupActivity.this, LoginActivity.class);
                                startActivity(intent);
                                finish();
                            } else {
                                SelectActivityFromMode();
                            }
                        } else if (!XPressEntry.getInstance().isLoginDisabled() && XPressEntry.g_iLoggedUserID == -1) {
                            Intent intent = new Intent(StartupActivity.this, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        } else {
                            SelectActivityFromMode();
                        }
                        break;
                    }
                }
                // Returning true marks every message as handled, including codes not listed above.
                return true;
            }
        });
        boolean bDB_Exists = DatabaseSingleton.checkDBExists(this);
        boolean bFreedom_Standalone = prefs.getBoolean("freedom_standalone", false);
        if (!bInvalidCredential) {
            //if db exists is the non-first login.
            //on first time login, db is not created yet, so we have to manually check "first_time" preference

            if ((!bDB_Exists && !bFreedom_Standalone) || firstTime) {
                XPressEntry.g_Mode = Mode.MODE_READER_SETUP;
                setContentView();
            } else if (DatabaseSingleton.get().getCoreDB() != null) {
                if (!TextUtils.isEmpty(XPEPasswordValidator.getInstance().checkIfPasswordNeeded(Mode.MODE_LOCKSCREEN, this))) {
                    if (XPressEntry.g_lockscreenLocked) {
                        Intent intent = new Intent(StartupActivity.this, LockScreenActivity.class);
                        startActivity(intent);
                        finish();
                    } else if (!XPressEntry.getInstance().isLoginDisabled() && XPressEntry.g_iLoggedUserID == -1) {
                        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        SelectActivityFromMode();
                    }
                } else if (!XPressEntry.getInstance().isLoginDisabled() && XPressEntry.g_iLoggedUserID == -1) {
                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                    startActivity(intent);
                    finish();

                } else {
                    SelectActivityFromMode();
                }

            } else {
                // something went wrong; should delete database and try fresh again
                this.getApplicationContext().deleteDatabase("xpe.db");
                // The core database is requested again after the file is deleted. The server lists
                // are then fetched, and handler messages carry the flow on from there.
                DatabaseSingleton.get().getCoreDB();
                // retrieve data
                ServerSync sync = new ServerSync(this);
                sync.SynchronizeLists(mHandler);
            }
        } else {
            // With a flagged invalid credential the form is always built, and building it
            // redirects to settings.
            setContentView();
        }
        // Only the first missing permission is requested here. Each later link is requested from
        // the callback that receives the previous result.
        if (!checkStoragePermission()) {
            requestStoragePermission();
        } else if (!checkFileAccessPermission()) {
            requestFileAccessPermission();
        } else if (!checkDrawOverlayPermission()) {
            requestDrawOverlayPermission();
        }
    }

    /**
     * This no-argument overload is separate from Activity.setContentView(int). It inflates the
     * setup form, binds the views, prefills the fields and wires the buttons.
     */
    public void setContentView() {
        setContentView(R.layout.activity_reader_setup);
        TextView tvVersionCode = (TextView) findViewById(R.id.tv_version_code);
        // The version label is a fixed string, not read from package information.
        tvVersionCode.setText("v839");

        Intent intent = getIntent();
        // Launch intent extras take priority over saved preferences. use_ssl defaults to true when
        // the extra is absent.
        String ipAddress = intent.getStringExtra("ip_address");
        String httpPort = intent.getStringExtra("http_port");
        String httpsPort = intent.getStringExtra("https_port");
        boolean useHTTPS = intent.getBooleanExtra("use_ssl", true);
        Button updateApp = (Button) findViewById(R.id.btn_update_app);
        CheckBox chkFreedomStandAlone = (CheckBox) findViewById(R.id.chk_xpress_freedom_standalone);
        EditText guid = (EditText) findViewById(R.id.et_guid);
        // Saves the device GUID and clears lock_mode every time the form is shown.
        prefs.edit().putString("GUID", GUID).apply();
        prefs.edit().putBoolean("lock_mode", false).apply();
        etHTTPPort = (EditText) findViewById(R.id.et_port);
        etHTTPSPort = (EditText) findViewById(R.id.et_https_port);
        etIPAddress = (EditText) findViewById(R.id.et_ip_address);
        etLogin = (EditText) findViewById(R.id.et_login);
        etPassword = (ShowHidePasswordEditText) findViewById(R.id.et_password);
        etReaderName = (EditText) findViewById(R.id.et_reader_name);
        chkUseHTTPS = (CheckBox) findViewById(R.id.chk_https);
        btnAdvanceOption = (ToggleButton) findViewById(R.id.btn_advance_option);
        llAdvanceOption = (LinearLayout) findViewById(R.id.ll_advance_option);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        llWarning = (LinearLayout) findViewById(R.id.llWarning);
        tvLastTag = (TextView) findViewById(R.id.tv_last_tag);

        // The warning banner is shown only when the device is detected as rooted.
        if (XPressEntry.deviceIsRooted()) {
            llWarning.setVisibility(View.VISIBLE);
        } else {
            llWarning.setVisibility(View.GONE);
        }

        // Falls back to the saved port, and then to 30000 for HTTP and 30001 for HTTPS.
        if (httpPort == null || httpPort.isEmpty()) {
            // get http port info from shared preferences
            httpPort = prefs.getString("http_port", "30000");
        }
        if (httpsPort == null || httpsPort.isEmpty()) {
            httpsPort = prefs.getString("https_port", "30001");
        }
        // With no extra and no saved address, the server address is guessed on the local subnet.
        if (ipAddress == null || ipAddress.isEmpty()) {
            // get ip address info from shared preferences
            ipAddress = prefs.getString("ip_address", "");
            if (ipAddress != null && ipAddress.isEmpty()) {
                // get IP Address info
                InetAddress iNetAddress = getIPAddress();
                if (iNetAddress != null) {
                    ipAddress = iNetAddress.getHostAddress();
                }
                if (!TextUtils.isEmpty(ipAddress)) {
                    ipAddress = ipAddress.substring(0, ipAddress.lastIndexOf(".") + 1) + "100";
                } else {
                    ipAddress = "192.168.1.100";
                }
            }
        }

        // finish is called before startActivity, and the rest of this method still runs on the
        // finishing activity.
        if (bInvalidCredential) {
            Intent intentRedirect = new Intent(StartupActivity.this, SettingsActivity.class);
            intentRedirect.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentRedirect.putExtra("invalid_credential", true);
            finish();
            startActivity(intentRedirect);
        }

        etIPAddress.setText(ipAddress);
        etHTTPPort.setText(httpPort);
        etHTTPSPort.setText(httpsPort);
        chkUseHTTPS.setChecked(useHTTPS);
        guid.setText(GUID);
        // The reader name field defaults to the device GUID. connectDevice requires it to be
        // non-empty.
        etReaderName.setText(GUID);
        llAdvanceOption.setVisibility(View.GONE);

        btnAdvanceOption.setOnClickListener(v -> {
            if (btnAdvanceOption.isChecked()) {
                llAdvanceOption.setVisibility(View.VISIBLE);
                // The scroll is posted so it runs after the layout pass has measured the newly
                // visible section. An immediate fullScroll would use the old height.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });
            } else {
                llAdvanceOption.setVisibility(View.GONE);
            }
        });

        chkFreedomStandAlone.setChecked(prefs.getBoolean("freedom_standalone", false));

        // Confirming writes freedom_standalone, the Freedom entry mode and first_time false, so
        // later launches skip the form. It then clears the task and opens settings. Cancel writes
        // nothing.
        chkFreedomStandAlone.setOnClickListener(v -> {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.confirm_Switch_to_Freedom)
                    .setMessage(R.string.pressing_OK_will_Switch_this_unit_to_XPressEntry_Managed_Mode)
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            prefs.edit().putBoolean("freedom_standalone", true).apply();
                            prefs.edit().putInt("iMode", Mode.MODE_FREEDOM_ENTRY.getValue()).apply();
                            prefs.edit().putBoolean("first_time", false).apply();

                            Intent intent = new Intent(StartupActivity.this.getApplicationContext(), SettingsActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, null)
                    .show();
        });

        updateApp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                StartupActivity.this.updateAppAfterDownload();
            }
        });

        // Builds the wipe notice from the global hour and minute counts. For example, hourTime 2
        // and minTime 15 gives " 2 hour  15 min " followed by the wiped text. Hours are left out
        // when hourTime is 0. OK only dismisses the dialog.
        if (XPressEntry.bwipeHandheldSync) {
            String message = StartupActivity.this.getResources().getString(R.string.device_didnot_sync_in);
            if (XPressEntry.hourTime > 0) {
                message += (" " + XPressEntry.hourTime + " hour" + "  " + XPressEntry.minTime + " min " + StartupActivity.this.getResources().getString(R.string.hours_device_was_wiped));
                message += StartupActivity.this.getResources().getString(R.string.please_connect_device_to_server);
            } else {
                message += (" " + XPressEntry.minTime + " min " + StartupActivity.this.getResources().getString(R.string.hours_device_was_wiped));
                message += StartupActivity.this.getResources().getString(R.string.please_connect_device_to_server);
            }

            new android.app.AlertDialog.Builder(this)
                    .setTitle(R.string.device_data_wiped)
                    .setMessage(message)
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, null)
                    .show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The dock connection is created once and reused, but its receivers are registered again
        // on every resume to pair with onPause.
        if (AndroidDeviceType.DEVICE_TYPE.fp != null) {
            if (mEthernetDockConnection == null) {
                mEthernetDockConnection = new EthernetDockConnection(serialPort);
            }
            mEthernetDockConnection.RegisterReceivers(this);
        }

        if (this.mKeyLinkBroadcastReceiver == null) {
            // The KeyLink receiver is built with the global mode current at that moment. onPause
            // nulls it, so each resume gets one built with the then-current mode.
            this.mKeyLinkBroadcastReceiver = new KeyLinkBroadcastReceiver(this, XPressEntry.g_Mode);
        }

        this.registerReceiver(this.mKeyLinkBroadcastReceiver, this.mKeyLinkBroadcastReceiver.setBroadcastFilter());

        if (mReaderSetupBroadcastReceiver == null) {
            mReaderSetupBroadcastReceiver = new ReaderSetupReceiver();
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.melbevio.xpressentry.action.READER_SETUP_INFO");
        // A LocalBroadcastManager registration, so only broadcasts sent inside this process reach
        // the setup receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReaderSetupBroadcastReceiver, filter);
        Intent intent = new Intent();
        // Broadcast on every resume, asking the KeyLink side to start its service.
        intent.setAction("com.melbevio.keylink.START_SERVICE");
        sendBroadcast(intent);
    }

    /**
     * Takes a setup payload from the "data" extra and feeds it to the same parser as a scanned
     * code. Any exception is logged, so a malformed payload cannot crash the receiver.
     */
    private class ReaderSetupReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                if (intent.getAction() != null) {
                    if (intent.getAction().contentEquals("com.melbevio.xpressentry.action.READER_SETUP_INFO")) {
                        if (intent.getExtras() != null) {
                            Bundle bundle = intent.getExtras();
                            String data = (String) bundle.get("data");
                            if (data != null) {
                                parseReaderSetupData(data);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, "onReceive: ", ex);
            }
        }

    }

    /**
     * Guards against submitting twice. It is set when the server answers and cleared on a
     * connection failure or a credential rejection.
     */
    boolean bAttemptedLogin = false;

    @Override
    public void onBackPressed() {
        // While a credential is flagged invalid, back presses are swallowed so the user cannot
        // leave setup. The permission callbacks also rely on this.
        if (!bInvalidCredential) {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The storage request comes from requestStoragePermission. On a grant the chain moves on.
        // On a denial it asks again only while the system still allows showing a rationale.
        if (requestCode == XPressEntry.WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE) {
            // An empty result array, which occurs when the request is interrupted, leaves the
            // chain stopped.
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (!checkFileAccessPermission()) {
                        requestFileAccessPermission();
                    } else if (!checkDrawOverlayPermission()) {
                        requestDrawOverlayPermission();
                    }
                } else {
                    if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                XPressEntry.WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE);
                    }
                }
            }
        }
    }

    private boolean checkStoragePermission() {
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    private void requestStoragePermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, XPressEntry.WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE);
    }

    public boolean checkDrawOverlayPermission() {
        if (android.provider.Settings.canDrawOverlays(this)) {
            return true;
        }
        return false;
    }

    private void requestDrawOverlayPermission() {
        startActivityForResult(new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), XPressEntry.DRAW_OVERLAY_REQUEST_CODE);
    }

    /**
     * Android 10 and below have no all-files access grant, so the check passes there. From Android
     * 11 on, the app must be an external storage manager.
     */
    private boolean checkFileAccessPermission() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) { //Android 11+
            if (Environment.isExternalStorageManager()) {
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Does nothing on Android 10 and below, so no FILE_ACCESS result reaches onActivityResult
     * there.
     */
    private void requestFileAccessPermission() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) { //Android 11+
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            intent.setData(Uri.fromParts("package", getPackageName(), null));
            startActivityForResult(intent, XPressEntry.FILE_ACCESS_PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * Needs network access and storage permission. When permission is missing it is only
     * requested, and the user must press update again afterwards.
     */
    public void updateAppAfterDownload() {
        if (!Utils.isNetworkAvailable(this)) {
            Toast.makeText(this, R.string.you_are_not_connected, Toast.LENGTH_LONG).show();
        } else {
            if (!checkStoragePermission()) {
                requestStoragePermission();
            } else {
                UpdateApplication app = new UpdateApplication(this);
                app.execute();
            }
        }
    }

    /**
     * Returns the first non-loopback IPv4 address in interface enumeration order, or null. A null
     * enumeration makes Collections.list throw, and that exception, like any other, ends in null.
     */
    public InetAddress getIPAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        if (addr instanceof Inet4Address) {
                            return addr;
                        }
                    }
                }
            }
        } catch (Exception ex) { // for now eat exceptions
        }
        return null;
    }

    /**
     * Picks the screen for the configured mode. A global mode of READER_SETUP is replaced by the
     * stored iMode and written back. With no global mode, the stored iMode is used directly.
     */
    public void SelectActivityFromMode() {
        // get mode from preferences
        int iModeStored = prefs.getInt("iMode", -1);
        Intent intent = null;
        Mode mode = Mode.integerToMode(iModeStored);
        if (XPressEntry.g_Mode != null) {
            if (XPressEntry.g_Mode == Mode.MODE_READER_SETUP) {
                XPressEntry.g_Mode = Mode.integerToMode(iModeStored);
            }
            mode = XPressEntry.g_Mode;
        }

        // Every branch except events clears back_arrow. Verify modes and any unmatched mode fall
        // to the default entry/exit verify screen. For example, a global READER_SETUP with iMode
        // stored as muster becomes MODE_MUSTER and opens MusterActivity.
        switch (mode) {
            case MODE_ENROLLMENT:
                prefs.edit().putBoolean("back_arrow", false).apply();
                intent = new Intent(getApplicationContext(), EnrollActivity.class);
                startActivity(intent);
                break;
            case MODE_LOGIN:
                prefs.edit().putBoolean("back_arrow", false).apply();
                intent = new Intent(getApplicationContext(), LoginActivity.class);
                startActivity(intent);
                break;
            case MODE_EVENTS:
                intent = new Intent(getApplicationContext(), EventActivity.class);
                startActivity(intent);
                break;
            case MODE_FREEDOM_ENTRY:
            case MODE_FREEDOM_EXIT:
                prefs.edit().putBoolean("back_arrow", false).apply();
                intent = new Intent(getApplicationContext(), FreedomActivity.class);
                startActivity(intent);
                break;
            case MODE_MUSTER:
                prefs.edit().putBoolean("back_arrow", false).apply();
                intent = new Intent(getApplicationContext(), MusterActivity.class);
                startActivity(intent);
                break;
            case MODE_MULTI_USER_ENTRY:
            case MODE_MULTI_USER_EXIT:
                prefs.edit().putBoolean("back_arrow", false).apply();
                intent = new Intent(getApplicationContext(), MultiUserEntryActivity.class);
                startActivity(intent);
                break;
            case MODE_ENTRY_ITEM:
            case MODE_EXIT_ITEM:
                prefs.edit().putBoolean("back_arrow", false).apply();
                intent = new Intent(getApplicationContext(), EntryExitItemActivity.class);
                startActivity(intent);
                break;
            default:
                // default is I/O Verify
                prefs.edit().putBoolean("back_arrow", false).apply();
                intent = new Intent(getApplicationContext(), EntryExitVerifyActivity.class);
                startActivity(intent);
                break;

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Receivers are nulled after unregistering so the next onResume re-creates and
        // re-registers them, keeping each register paired with one unregister.
        if (mKeyLinkBroadcastReceiver != null) {
            this.unregisterReceiver(mKeyLinkBroadcastReceiver);
            mKeyLinkBroadcastReceiver = null;
        }
        if (mReaderSetupBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mReaderSetupBroadcastReceiver);
            mReaderSetupBroadcastReceiver = null;
        }
        if (AndroidDeviceType.DEVICE_TYPE.fp != null && mEthernetDockConnection != null) {
            mEthernetDockConnection.UnregisterReceivers(this);
        }
    }

    private void initFingerPrintHostConnection() {
        if (AndroidDeviceType.DEVICE_TYPE.fp != null) {
            serialPort = new SerialPort();
        }
    }

    /**
     * Also called with a null view from parseReaderSetupData. The address, ports and scheme are
     * saved to preferences before any validation, so the values are kept even when this attempt is
     * rejected.
     */
    public void connectDevice(View v) {
        String ipAddress;
        boolean useHTTPS;
        String port;
        String httpPort;
        String httpsPort;

        useHTTPS = chkUseHTTPS.isChecked();
        ipAddress = etIPAddress.getText().toString();
        httpPort = etHTTPPort.getText().toString();
        httpsPort = etHTTPSPort.getText().toString();
        port = httpPort;

        prefs.edit().putString("ip_address", ipAddress).apply();
        prefs.edit().putString("http_port", httpPort).apply();
        prefs.edit().putString("https_port", httpsPort).apply();
        prefs.edit().putBoolean("use_ssl", useHTTPS).apply();

        if (!Utils.isNetworkAvailable(StartupActivity.this)) {
            Toast.makeText(StartupActivity.this, R.string.you_are_not_connected, Toast.LENGTH_LONG).show();
        } else {
            // Ignored while an attempt is already in progress.
            if (!bAttemptedLogin) {
                try {
                    // A port above 65535 is rejected with its own toast. Text that is not a
                    // number, including an empty field, throws and gets the combined toast. For
                    // example, "70000" shows invalid_http.
                    if (Integer.parseInt(httpPort) > 65535) {
                        Toast.makeText(StartupActivity.this, R.string.invalid_http, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (Integer.parseInt(httpsPort) > 65535) {
                        Toast.makeText(StartupActivity.this, R.string.invalid_https, Toast.LENGTH_SHORT).show();
                        return;
                    }
                } catch (Exception ex) {
                    Toast.makeText(StartupActivity.this, R.string.invalid_http_https, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (useHTTPS) {
                    port = httpsPort;
                    prefs.edit().putString("url_extention", "https").apply();
                } else {
                    prefs.edit().putString("url_extention", "http").apply();
                }

                login = etLogin.getText().toString();
                pw = etPassword.getText().toString();
                reader = etReaderName.getText().toString();
                // Address, chosen port and reader name are required. Login and password may be
                // empty.
                if (!ipAddress.equals("") && !port.equals("") && !reader.equals("")) {
                    Button btnConnect = (Button) findViewById(R.id.btn_connect);
                    btnConnect.setEnabled(false);
                    btnConnect.setClickable(false);
                    btnConnect.setText(R.string.connecting);

                    // Do potentially long running tasks in a background
                    CheckServerAsyncTask task = new CheckServerAsyncTask(StartupActivity.this, mHandler);
                    // The URL is built only after the preferences above are written. The task
                    // reports back through mHandler with CONNECTION_SUCCESS or CONNECTION_FAILED,
                    // which restart the handler chain.
                    String urlString = XPressEntry.getInstance().buildUrl("");
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlString);
                } else {
                    Toast.makeText(StartupActivity.this, R.string.form_field_empty_please_fill, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Passes its own Method and arguments to the XPID200 helper. The scan starts only when that
     * call returns true, and the scanned result comes back through onActivityResult.
     */
    public void quickSetup(View v) {
        try {
            Method method = StartupActivity.class.getMethod("quickSetup", new Class[]{View.class});
            boolean bBarcodeIsOff = XPID200CameraUtil.IsXPID200BarcodeOff(StartupActivity.this, method, StartupActivity.this, new Object[]{v});

            if (bBarcodeIsOff) {
                IntentIntegrator integrator = new IntentIntegrator(this);
                integrator.setOrientationLocked(false);
                integrator.initiateScan();
            }
        } catch (Exception ex) {
            Log.e(TAG, "quickSetup: ", ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A refusal of the overlay or all-files access grant triggers onBackPressed, which does
        // nothing while a credential is invalid. Any other code is treated as a barcode scan result.
        if (requestCode == XPressEntry.DRAW_OVERLAY_REQUEST_CODE) {
            if (!checkDrawOverlayPermission())
                onBackPressed();
        } else if (requestCode == XPressEntry.FILE_ACCESS_PERMISSION_REQUEST_CODE) {
            if (!checkFileAccessPermission()) {
                onBackPressed();
            } else if (!checkDrawOverlayPermission()) {
                requestDrawOverlayPermission();
            }
        } else {
            // parseActivityResult returns null for request codes that did not come from the
            // scanner, and those are passed to super. A cancelled scan has null contents and is
            // ignored.
            final IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (result != null) {
                if (result.getContents() != null) {
                    String data1 = result.getContents();
                    parseReaderSetupData(data1);
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }


            // On XPID200 devices the hardware barcode reader is restarted after every
            // non-permission result.
            if (XPressEntry.IsXPID200()) {
                XPID200CameraUtil.RestartXPID200Barcode(this);
            }
        }
    }

    /**
     * Runs the preference update task off the UI thread. The task receives the handler so it can
     * post the next step, such as SWITCH_MODE.
     */
    public void updateReaderProfile(Handler mHandler) {
        // Do potentially long running tasks in a background
        // thread to keep the work off the UI thread
        UpdateSharedPreferenceAsyncTask task = new UpdateSharedPreferenceAsyncTask(
                StartupActivity.this, mHandler);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Accepts two formats: an encrypted setup code prefixed "XPESETUP=", and a plain server
     * address that only fills the form and connects.
     */
    public void parseReaderSetupData(String data1) {
        String data;

        if (data1.startsWith("XPESETUP=")) {
            if (Utils.isNetworkAvailable(StartupActivity.this)) {
                AES256 aes = new AES256();
                try {
                    // Strips the nine-character "XPESETUP=" prefix before decrypting.
                    data = data1.substring(9); // strip off leading text
                    data = aes.decrypt(data, "YOUR_SETUP_ENCRYPTION_KEY");

                    String urlString;
                    if (data.contains("http")) {
                        urlString = data.substring(data.indexOf("http"));
                    } else {
                        urlString = "http://" + data;
                    }
                    URL server = new URL(urlString);
                    // HTTPS is chosen when "https" appears anywhere in the decrypted text, not
                    // only in the scheme.
                    boolean useHTTPS = data.contains("https");
                    String host = server.getHost();
                    String port = Integer.toString(server.getPort());
                    String readerId = CoreDatabase.ParseURL(data, "readerid");
                    String credential = CoreDatabase.ParseURL(data, "credential");
                    String iRName = CoreDatabase.ParseURL(data, "readername");

                    // The reader id must parse as an integer. If it does not, the exception is
                    // logged before anything is saved and setup does not start.
                    int iReaderID = Integer.parseInt(readerId);
                    TCPIPThread tcpThread = new TCPIPThread(StartupActivity.this, mHandler);

                    prefs.edit().putInt("reader_id", iReaderID).apply();
                    prefs.edit().putString("reader_credential", credential).apply();
                    prefs.edit().putString("ip_address", host).apply();
                    prefs.edit().putBoolean("use_ssl", useHTTPS).apply();

                    // The port is stored only under the key for the chosen scheme, which matches
                    // the url_extention value.
                    if (useHTTPS) {
                        prefs.edit().putString("url_extention", "https").apply();
                        prefs.edit().putString("https_port", port).apply();
                    } else {
                        prefs.edit().putString("url_extention", "http").apply();
                        prefs.edit().putString("http_port", port).apply();
                    }

                    tcpThread.readerSetupFromQR(GUID, credential, readerId);
                } catch (Exception ex) {
                    Log.e(TAG, "onActivityResult: ", ex);
                }
            } else {
                Toast.makeText(StartupActivity.this, R.string.you_are_not_connected, Toast.LENGTH_LONG).show();
            }
        } else {
            boolean useHTTPS = data1.contains("https");
            chkUseHTTPS.setChecked(useHTTPS);

            try {
                if (data1.contains("http")) {
                    data1 = data1.substring(data1.indexOf("http"));
                } else {
                    data1 = "http://" + data1;
                }
                URL server = new URL(data1);

                String host = server.getHost();
                int port = server.getPort();

                etIPAddress.setText(host);
                if (port > -1) {
                    if (chkUseHTTPS.isChecked()) {
                        etHTTPSPort.setText(Integer.toString(port));
                    } else {
                        etHTTPPort.setText(Integer.toString(port));
                    }
                }
                // Connects immediately using the form values just filled in. A URL the parser
                // rejects shows the invalid setup code toast instead.
                connectDevice(null);
            } catch (Exception ex) {
                Toast.makeText(StartupActivity.this, R.string.invalid_reader_setup_code, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Shows the last badge number. A bundle without "badge_no" shows an empty value, and a null
     * bundle is ignored.
     */
    public void submitBadge(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        String message = "";
        if (bundle.containsKey("badge_no"))
            message = bundle.getString("badge_no");

        tvLastTag.setText(String.format("Last Tag: %s", message));
    }

    /**
     * Opens the server address in a browser so the user can check it by hand. Both port fields go
     * through the same check as connectDevice, even though only the one for the chosen scheme is
     * used.
     */
    public void checkServer(View view) {
        boolean useHTTPS;
        String ipAddress;
        String port;
        String urlExtention;
        String url;
        String httpPort;
        String httpsPort;

        useHTTPS = chkUseHTTPS.isChecked();
        ipAddress = etIPAddress.getText().toString();
        httpPort = etHTTPPort.getText().toString();
        httpsPort = etHTTPSPort.getText().toString();
        if (useHTTPS) {
            urlExtention = "https://";
            port = httpsPort;
        } else {
            urlExtention = "http://";
            port = httpPort;
        }

        if (!ipAddress.isEmpty() && !port.isEmpty()) {
            try {
                if (Integer.parseInt(httpPort) > 65535) {
                    Toast.makeText(StartupActivity.this, R.string.invalid_http, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (Integer.parseInt(httpsPort) > 65535) {
                    Toast.makeText(StartupActivity.this, R.string.invalid_https, Toast.LENGTH_SHORT).show();
                    return;
                }
            } catch (Exception ex) {
                Toast.makeText(StartupActivity.this, R.string.invalid_http_https, Toast.LENGTH_SHORT).show();
                return;
            }

            url = urlExtention + ipAddress + ":" + port;

            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                showNoBrowserActivityDialog();
            } catch (Exception e) {
                Toast.makeText(StartupActivity.this, R.string.error_checking_service_status, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(StartupActivity.this, R.string.form_field_empty_please_fill, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shown when no installed app can handle the ACTION_VIEW intent for the server URL.
     */
    private void showNoBrowserActivityDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(StartupActivity.this);
        alertDialog.setTitle(R.string.check_server_label);
        alertDialog.setMessage(R.string.no_application_found_to_open_the_server_url);
        alertDialog.setPositiveButton(R.string.button_ok, null);
        alertDialog.show();
    }
}
