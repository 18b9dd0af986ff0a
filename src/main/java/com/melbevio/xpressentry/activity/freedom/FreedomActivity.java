/*
 * Runs a badge check against a Freedom controller over HTTP and shows its progress and result in
 * fragments. A badge arrives from keyboard-wedge key events or a barcode scan and is wrapped in a
 * WiegandBadgeInput. It is then looked up in the local user table. Depending on the biometric data
 * after a comma in the raw input, it goes through a PIN dialog, a fingerprint capture and match,
 * or straight to sending. Sending can first fetch a random number from the controller's /random
 * endpoint, then posts XTEA-encrypted badge data to /send_wiegand and maps the text reply to a
 * granted, denied or error result. The scan in progress lives in fields shared by these steps
 * (uaoFreedom, WBI, eAccessGranted, bInMiddleOfLiveScan), and a new scan is refused while the busy
 * flag is set.
 */
package com.melbevio.xpressentry.activity.freedom;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.melbevio.xpressentry.AndroidDeviceType;
import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.activity.common.BaseActivity;
import com.melbevio.xpressentry.activity.common.FingerprintStatusFragment;
import com.melbevio.xpressentry.activity.common.UpdateSharedPreferenceAsyncTask;
import com.melbevio.xpressentry.biometrics.fingerprint.global.AbortedException;
import com.melbevio.xpressentry.biometrics.fingerprint.global.Fingerprint;
import com.melbevio.xpressentry.biometrics.fingerprint.global.FingerprintBundle;
import com.melbevio.xpressentry.biometrics.fingerprint.global.Matcher;
import com.melbevio.xpressentry.biometrics.fingerprint.global.ReaderType;
import com.melbevio.xpressentry.biometrics.fingerprint.impl.reader.DigitalPersonaReader;
import com.melbevio.xpressentry.broadcast.IntentAction;
import com.melbevio.xpressentry.broadcast.NiceBroadcastReceiver;
import com.melbevio.xpressentry.classes.CrashReport;
import com.melbevio.xpressentry.classes.Mode;
import com.melbevio.xpressentry.classes.UserActivityObject;
import com.melbevio.xpressentry.classes.WiegandBadgeInput;
import com.melbevio.xpressentry.classes.XPEValidations;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.db.UpdateDBResult;
import com.melbevio.xpressentry.decode.Conversion;
import com.melbevio.xpressentry.decode.HexBinaryConverter;
import com.melbevio.xpressentry.util.EthernetDockConnection;
import com.melbevio.xpressentry.util.PreferenceUtils;
import com.melbevio.xpressentry.util.Tryer;
import com.melbevio.xpressentry.util.Utils;
import com.melbevio.xpressentry.util.XPETimerUtils;
import com.melbevio.xpressentry.util.XPID200CameraUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.Random;
import java.util.function.Consumer;

public class FreedomActivity extends BaseActivity {
    private static void logD(Object msg) {Utils.logD(FreedomActivity.class, msg);}
    private static void logE(Object msg) {Utils.logE(FreedomActivity.class, msg);}
    private static void logD(Object msg, Throwable t) {Utils.logD(FreedomActivity.class, msg, t);}
    private static void logE(Object msg, Throwable t) {Utils.logE(FreedomActivity.class, msg, t);}


    /**
     * Badge input of the scan in progress, replaced by submitBadge on each scan and read later by
     * the PIN, fingerprint and send steps, which all assume it is non-null.
     */
    private WiegandBadgeInput WBI;
    /**
     * Status string derived from the last result by SetUAOTextAndColorForStatus. Connection and
     * handheld errors are overwritten with the timed-out status.
     */
    private String sStatusForDB;

    /**
     * When set, replies are judged by a relay= field rather than by the configured response type
     * plus beep count; see HttpPostWiegandMethod.onPostExecute.
     */
    private boolean bFreedomRelaySense;

    private boolean bEnqueueFreedomRequests;

    /**
     * Busy flag. ProcessFreedomScan sets it, and it is cleared when the POST reply arrives, when
     * an exchange step fails, or when fingerprint permission fails, so a second badge during that
     * window is rejected with a sound and toast.
     */
    private boolean bInMiddleOfLiveScan = false;

    /**
     * Result object of the scan in progress, shared by the dialog callbacks, the fingerprint
     * thread and both AsyncTasks, which each update it and re-show it.
     */
    private UserActivityObject uaoFreedom;

    /*Freedom Authorization Variables*/
    public String sHostName = "";
    public String sPort = "80";
    public String sFreedomPrivateKey = "";
    public String BeepsForSuccess = "";
    public boolean bFreedomDebug = false;
    /**
     * Outcome of the current exchange. It is reset to NOT_CHECKED at the start of every scan and
     * set by the send and random-number steps before the UI is refreshed.
     */
    private FreedomSync.FREEDOM_ACCESS_RESULT eAccessGranted;
    private String sFreedomResponseType;
    private String FREEDOM_NOT_CHECKED = "not_checked";
    private int m_iCurrentFreedomActivityID = -1;
    /**
     * Fixed value sent in the random field when the random-number exchange is turned off.
     */
    private int MAGIC_RANDOM_NUMBER = 12209;

    /**
     * Fingerprint template decoded from the hex biometric data of the badge, used as the only
     * candidate when matching the live capture.
     */
    private byte CardScanTemplate[];
    private Menu menu;
    private FragmentManager fragmentManager;
    private TableUpdateBroadcastReceiver mBroadcastReceiver;

    Handler handler;

    /**
     * A START_SCAN broadcast launches the capture on a worker thread and deliberately falls
     * through, so it also switches the result to verify mode and shows the status fragment like a
     * PRESENT_FINGER broadcast. requireNonNull makes an unknown action fail fast.
     */
    private final NiceBroadcastReceiver fpBroadcastReceiver = new NiceBroadcastReceiver((context, intent) -> {
        final IntentAction action = Objects.requireNonNull(IntentAction.from(intent.getAction()));

        switch (action) {
            case FINGERPRINT_START_SCAN:
                // run the scan on its own thread, then show the finger prompt as well
                new Thread(this::startFingerprintScan).start();
            case FINGERPRINT_PRESENT_FINGER:
                if (uaoFreedom == null) {
                    logE("uaoFreedom was NULL within Broadcast");
                    return;
                }

                logD("Received Broadcast to Scan Finger");
                uaoFreedom.setiMode(Mode.MODE_FINGERPRINT_VERIFY_ENTRY_EXIT);
                ShowFragmentForCurrentFreedomStatus(uaoFreedom);
                break;
        }
    }, IntentAction.toIntentFilter(IntentAction.FINGERPRINT_PRESENT_FINGER, IntentAction.FINGERPRINT_START_SCAN));

    /**
     * Arms the shared timer so that, when it finishes, the result screen is dismissed and the main
     * FreedomFragment shown again. It is called after each POST reply is displayed.
     */
    public void setTimer() {
        XPETimerUtils
                .get()
                .setTimer(this, 0, new XPETimerUtils.TimerCallback() {
                    @Override
                    public void onFinish() {
                        goBackFragment(activity);
                    }
                })
                .startTimer();
    }

    /**
     * Pops the whole back stack, which removes the validation fragment, then re-shows the main
     * fragment found by tag. A fragment commit after the activity's state is saved throws
     * IllegalStateException, which is caught and logged here instead of crashing.
     */
    private static void goBackFragment(final Activity activity) {
        try {
            FragmentManager fm = activity.getFragmentManager();
            Fragment frag = activity.getFragmentManager().findFragmentByTag("FreedomFragment");
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fm.beginTransaction().show(frag).commit();

            XPETimerUtils.get().cancelTimer();

        } catch (IllegalStateException e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // bBackFlagSet comes from BaseActivity. While it is unset, back presses are ignored
        // entirely.
        if (!bBackFlagSet) return;

        if (AndroidDeviceType.DEVICE_TYPE.fp != null) {
            // Aborting a running capture makes powerCaptureAndExtract throw AbortedException,
            // which startFingerprintScan treats as a silent exit.
            Tryer.tryCatch(() -> AndroidDeviceType.DEVICE_TYPE.fp.readerType.getReader().abortCapture());
        }
        // cancel the timer
        XPETimerUtils.get().cancelTimer();

        // get the fragment manager
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            // pop the validation fragment, otherwise close the drawer if it's open
            if (fm.getBackStackEntryCount() > 0) {
                // Pops everything down to and including the validation fragment, returning to the
                // main screen before the parent handles the press.
                fm.popBackStackImmediate("freedom_validation_fragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } else if (drawer != null && drawer.isDrawerOpen(Gravity.START)) {
                drawer.closeDrawer(Gravity.START);
            }
        }

        // call the parent
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entry_exit_verify);
        super.drawerinit();
        // Any mode other than Freedom entry or exit, including null, is coerced to entry so that
        // the toggle in changeEntryExitMode has a valid starting state.
        if(XPressEntry.g_Mode == null || XPressEntry.g_Mode != Mode.MODE_FREEDOM_ENTRY && XPressEntry.g_Mode != Mode.MODE_FREEDOM_EXIT) {
            XPressEntry.g_Mode = Mode.MODE_FREEDOM_ENTRY;
        }
        fragmentManager = getFragmentManager();
        Fragment mainFragment = new FreedomFragment();
        // The main fragment is added under the tag "FreedomFragment", which every later lookup in
        // this class depends on.
        fragmentManager.beginTransaction().add(R.id.EntryExitVerifyLayout, mainFragment, "FreedomFragment").commit();
        switchModeUI(XPressEntry.g_Mode);
        handler = new Handler();
        // Preferences are read only here and in the table-update callback, so changes elsewhere
        // take effect after one of those runs.
        getNeededValueFromPref();

    }

    @Override
    protected void onResume() {
        Utils.logD(FreedomActivity.class, "digi FreedomActivity onResume");
        // register fingerprint broadcast receiver if fingerprint preference is enabled
        if (prefs.getBoolean("enable_freedom_fingerprint", true)
                && AndroidDeviceType.DEVICE_TYPE.fp != null) {
            XPressEntry.register(fpBroadcastReceiver);
        }

        // The null check keeps a second resume from registering a second receiver. onPause nulls
        // the field so that the next resume registers a fresh one.
        if (mBroadcastReceiver == null) {
            mBroadcastReceiver = new TableUpdateBroadcastReceiver();
            IntentFilter localFilter = new IntentFilter();
            localFilter.addAction("com.melbevio.xpressentry.action.TABLES_UPDATED");
            LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, localFilter);
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        Utils.logD(FreedomActivity.class, "digi FreedomActivity onPause");
        super.onPause();
        // Both receivers are unregistered together, and the field is cleared so that registration
        // in onResume happens again.
        XPressEntry.unregister(fpBroadcastReceiver, mBroadcastReceiver);
        mBroadcastReceiver = null;
    }

    private void getNeededValueFromPref() {
        bEnqueueFreedomRequests = prefs.getBoolean("freedom_enqueue_requests", true);
        bFreedomRelaySense = prefs.getBoolean("freedom_relay_sense", true);
        sFreedomResponseType = prefs.getString("freedom_response_type", "");
        BeepsForSuccess = prefs.getString("freedom_success", "2");
        sHostName = prefs.getString("freedom_ip", "");
        sPort = prefs.getString("freedom_port", "80");
        sFreedomPrivateKey = prefs.getString("freedom_key", "YOUR_FREEDOM_KEY");
        bFreedomDebug = prefs.getBoolean("freedom_debug", false);
        // Reduces the response type preference to the key prefix searched for in replies: "LED"
        // gives "led=", any other value gives "result=". With the default beep count "2", a
        // success reply must contain "result=2".
        if (sFreedomResponseType.equals("LED")) {
            sFreedomResponseType = "led=";
        } else {
            sFreedomResponseType = "result=";
        }

        // request enqueueing is always disabled, regardless of the preference
        bEnqueueFreedomRequests = false;
    }
    public void switchModeUI(Mode mode) {
        logD("switchModeUI: Start");
        // Updates the main fragment first, if it exists, and then records the mode globally.
        // FreedomBuildAndSendPost reads that global to choose the entry or exit direction.
        FreedomFragment freedomFragment = (FreedomFragment) fragmentManager.findFragmentByTag("FreedomFragment");
        if (freedomFragment != null) {
            freedomFragment.switchModeUI(mode, null);
        }
        XPressEntry.g_Mode = mode;

    }

    public void changeEntryExitMode(View view) {
        // With lock_mode on, the direction cannot be toggled. Otherwise entry and exit swap, and
        // any other mode is left unchanged.
        if (!prefs.getBoolean("lock_mode", false)) {
            if (XPressEntry.g_Mode == Mode.MODE_FREEDOM_ENTRY) {
                switchModeUI(Mode.MODE_FREEDOM_EXIT);

            } else if (XPressEntry.g_Mode == Mode.MODE_FREEDOM_EXIT){
                switchModeUI(Mode.MODE_FREEDOM_ENTRY);
            }

        }

    }

    /**
     * Forwards the message, color and raw reply to the main fragment's board. It does nothing if
     * that fragment is not found.
     */
    private void setFragmentResultMessage(String msg, int color, String data) {
        FreedomFragment freedomFragmentmain = (FreedomFragment) getFragmentManager().findFragmentByTag("FreedomFragment");
        if (freedomFragmentmain != null) {
            freedomFragmentmain.setFreedomBoardMessageAndColor(msg, color, data);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Keyboard-wedge readers deliver the badge as one ACTION_MULTIPLE event and then a submit
        // key. The key-up of the submit key sends the buffered text and clears it, so each badge
        // is submitted once.
        if (WiegandBadgeInput.checkValidSubmitKey(event)) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                Log.i("key pressed", String.valueOf(event.getKeyCode()));
                submitBadge(m_KeyboardInput);
                m_KeyboardInput = "";
                return true;
            }
        } else {

            if (event.getAction() == KeyEvent.ACTION_MULTIPLE) {
                if (event.getCharacters().length() > 0) {

                    // The buffer is replaced, not appended, so only the last multi-character event
                    // before the submit key is used. Carriage returns are stripped from it.
                    m_KeyboardInput = event.getCharacters();
                    m_KeyboardInput = m_KeyboardInput.replace("\r", "");
                    return true;
                }
            }
        }

        return super.dispatchKeyEvent(event);
    }

    private void ProcessFreedomScan(Mode mode) {
        // refuse a new scan while another one is still being processed
        if (!bEnqueueFreedomRequests) {
            // bEnqueueFreedomRequests is forced false when preferences load, so this guard always
            // runs and a second badge is rejected while the busy flag is set.
            if (bInMiddleOfLiveScan) {
                XPressEntry.getInstance().playReaderValidationSound(3);
                Toast.makeText(this, getString(R.string.SCAN_IN_PROGRESS), Toast.LENGTH_SHORT).show();
                return;
            }
            bInMiddleOfLiveScan = true;
        }

        try {
            XPETimerUtils.get().cancelTimer();

            FragmentManager fm = activity.getFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            // Removes any result screen left from the previous scan before the new one begins.
            if(fm.findFragmentByTag("freedom_validation_fragment") != null) {
                fm.popBackStack("freedom_validation_fragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            transaction.commit();
            // Clears the last result so that handlers of this scan start from NOT_CHECKED.
            eAccessGranted = FreedomSync.FREEDOM_ACCESS_RESULT.NOT_CHECKED;

            FreedomScan(mode);

        } catch(Exception e) {
            e.printStackTrace();
            // If setup throws, the busy flag is released here so that later badges are not
            // blocked.
            bInMiddleOfLiveScan = false;
        }
    }

    /**
     * Builds the result object for the badge, fills it from the user table, and then picks the
     * PIN, fingerprint or plain send path. It returns the same object stored in uaoFreedom. The
     * network reply arrives later through the AsyncTasks.
     */
    private UserActivityObject FreedomScan(Mode mode) {

        String badgenumber = "";
        String sPIN = "";

        uaoFreedom = new UserActivityObject(mode, WBI);
        uaoFreedom.setResultDisplayTime(XPressEntry.getInstance().getValidationResultDisplayTime());

        badgenumber = WBI.getBadgeNo();

        XPEValidations Validations = new XPEValidations();
        Cursor cursor = null;

        try {
            // With lookup_user_by_badge_and_facility on, the user must match both badge and
            // facility code. Otherwise only the badge number is used, and it is copied into the
            // result.
            if (prefs.getBoolean("lookup_user_by_badge_and_facility", false)) {
                cursor = Validations.FindUserRowFromBadgeNumberAndFacilityCode(badgenumber, WBI.getFacilityCode());
            } else {
                cursor = Validations.FindUserRowFromBadgeNumber(badgenumber);
                uaoFreedom.setBadgeNo(badgenumber);
            }

            if ((cursor != null) && (cursor.getCount() > 0)){
                cursor.moveToFirst();
                cursor.getInt(cursor.getColumnIndex("user_id"));

                uaoFreedom.setCursorUser(cursor, prefs);

            }


            // An unknown user is shown as "User Not Found" with placeholder names, except in
            // standalone mode, where the fields are left blank. The badge is still sent to Freedom
            // in both cases.
            if ((cursor == null ) || (cursor.getCount() <= 0)) {
                if(prefs.getBoolean("freedom_standalone", false)) {
                    uaoFreedom.setActivityResultText("");
                    uaoFreedom.setFirstName("");
                    uaoFreedom.setLastName("");
                } else {
                    uaoFreedom.setActivityResultText("User Not Found");
                    uaoFreedom.setFirstName(getString(R.string.user));
                    uaoFreedom.setLastName(getString(R.string.unknown));
                }

            }
        } catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            Log.e("UserVal Do In Backg", e.toString());
        }

        finally {
            // The cursor is closed on every path, including when the lookup throws.
            if(cursor != null) { cursor.close(); }
        }


        // The "User Not Found" text is kept, so the screen still says so while authorizing. Any
        // other text becomes AUTHORIZING.
        if (!"User Not Found".equals(uaoFreedom.getActivityResultText())) uaoFreedom.setActivityResultText("AUTHORIZING");
        uaoFreedom.setiMode(Mode.MODE_NOTSET);

        String sBadgeData = WBI.getRawInput();
        if (WBI.getWiegandFormatType() != null) WBI.getWiegandFormatType().Fields.forEach(field -> field.SetFieldValue(null)); // formats are shared: drop the last scan's values

        // Biometric data is whatever follows the first comma in the raw input. Without a comma, or
        // with the preference off, the badge is sent directly.
        if (prefs.getBoolean("enable_freedom_fingerprint", true) && sBadgeData.contains(",")) {
            String sFingerprintData = sBadgeData.substring(sBadgeData.indexOf(",") + 1);

            // BiometricFailure starts at "0" for each biometric scan. The PIN and fingerprint
            // steps set it to "1" on failure, and FreedomBuildAndSendPost turns a "1" into a
            // forced DENIED result.
            WBI.SetFieldValue("BiometricFailure", "0");

            // short biometric data holds a PIN, longer data a fingerprint template
            if (sFingerprintData.length() < 40) {

                byte[] bytes = HexBinaryConverter.hexStringToByteArray(sFingerprintData);
                // The first decoded byte is the PIN length n, and the next n bytes are its ASCII
                // digits. For example, bytes {3, '1', '2', '3'} give "123".
                byte[] bytepin = Arrays.copyOfRange(bytes, 1, bytes[0]+1);
                try {
                    sPIN = new String(bytepin, "ASCII");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                uaoFreedom.setiMode(Mode.MODE_PIN_VALIDATION);

                AlertDialog.Builder pinDialog = new AlertDialog.Builder(activity);
                final EditText edittext = new EditText(activity);

                edittext.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                //Place the cursor at the end of the text
                edittext.setSelection(edittext.getText().length());
                edittext.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
                pinDialog.setMessage(R.string.please_enter_valid_pin);
                pinDialog.setCancelable(false); // disable this dialog going away

                edittext.setTextSize(30); //increase size of the input text
                pinDialog.setView(edittext);

                // Copied into a final local so the click listener can compare against it.
                final String pin = sPIN;
                pinDialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // A blank or mismatched entry shows a toast and marks BiometricFailure.
                        // The badge is still sent afterwards, so the wrong PIN decides the outcome
                        // only through that flag.
                        if(!TextUtils.isEmpty(edittext.getText().toString().trim())) {
                            if(!pin.equals(edittext.getText().toString().trim())) {
                                Toast.makeText(FreedomActivity.this, R.string.please_enter_valid_pin, Toast.LENGTH_SHORT).show();
                                WBI.SetFieldValue("BiometricFailure", "1");
                            }
                        } else {
                            Toast.makeText(FreedomActivity.this, R.string.please_enter_valid_pin, Toast.LENGTH_SHORT).show();
                            WBI.SetFieldValue("BiometricFailure", "1");
                        }

                        uaoFreedom.setActivityResultText("AUTHORIZING");
                        uaoFreedom.setiMode(Mode.MODE_NOTSET);

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ShowFragmentForCurrentFreedomStatus(uaoFreedom);
                            }
                        });

                        StartXPressFreedomWithRandomNumber(sHostName, sPort, XPressEntry.bUseRNExchange);
                    }});

                // Cancelling also marks the failure and still sends the badge, with text telling
                // the user that authorization continues.
                pinDialog.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        //Cancel
                        WBI.SetFieldValue("BiometricFailure", "1");
                        uaoFreedom.setActivityResultText("PIN NOT ENTERED. AUTHORIZING ANYWAYS");
                        uaoFreedom.setiMode(Mode.MODE_NOTSET);
                        ShowFragmentForCurrentFreedomStatus(uaoFreedom);
                        StartXPressFreedomWithRandomNumber(sHostName, sPort, XPressEntry.bUseRNExchange);
                    }
                });

                AlertDialog pindialog = pinDialog.show();

                // The dialog's message view exists only after show(), so enlarging its text has to
                // come after that call.
                TextView messageText = pindialog.findViewById(android.R.id.message);
                messageText.setTextSize(30);

                // Shows the PIN-validation status behind the dialog while it waits for input.
                ShowFragmentForCurrentFreedomStatus(uaoFreedom);

            } else { //process fingerprint
                uaoFreedom.setiMode(Mode.MODE_INITIALIZING_FINGERPRINT);
                CardScanTemplate = HexBinaryConverter.hexStringToByteArray(sFingerprintData);

                // Allow is preset to true so the status screen shows a neutral state during
                // capture. The match or failure later overwrites it.
                uaoFreedom.setBAllow(true);
                if (AndroidDeviceType.DEVICE_TYPE.fp != null) {
                    ClearFPTimer();
                    uaoFreedom.setBAllow(true);

                    // cancel any fingerprint capture still in progress before starting a new one
                    if (AndroidDeviceType.DEVICE_TYPE.fp.readerType.getReader().isCapturing()) {
                        logE("Cancelling currently running FP Capture!");
                        Tryer.tryCatch(() -> AndroidDeviceType.DEVICE_TYPE.fp.readerType.getReader().abortCapture());
                    }

                    // U.are.U readers are not scanned while on dock power
                    if (AndroidDeviceType.DEVICE_TYPE.fp.readerType == ReaderType.U_ARE_U && mEthernetDockConnection.isPowerConnected())
                        FingerprintPermissionFailed("Unplug from dock to scan fingerprints.", false);
                    else new Thread(this::startFingerprintScan).start();
                } else {
                    logD("fingerprint utilities are not supported on this device!");
                    // Without a reader the status stays at initializing fingerprint, and no send
                    // is started from this path.
                    this.ShowFragmentForCurrentFreedomStatus(uaoFreedom);
                }

            }
        } else { //no biometric data
            //fetch random number and send over
            StartXPressFreedomWithRandomNumber(sHostName, sPort, XPressEntry.bUseRNExchange);


            ShowFragmentForCurrentFreedomStatus(uaoFreedom);
        }

        return uaoFreedom;
    }

    /**
     * Ends a fingerprint attempt without sending anything. When disableDock is set, it first makes
     * sure a dock connection object exists and powers the reader off. It clears the busy flag and
     * shows the reason as a denial.
     */
    private void FingerprintPermissionFailed(String failedReason, boolean disableDock) {
        boolean shouldTurnOffFP = AndroidDeviceType.DEVICE_TYPE.fp != null;
        if (disableDock) {
            if (mEthernetDockConnection == null) mEthernetDockConnection = new EthernetDockConnection(serialPort);
            if (shouldTurnOffFP) {
                Tryer.tryCatch(() -> AndroidDeviceType.DEVICE_TYPE.fp.readerType.getReader().powerOff());
            }
        }

        bInMiddleOfLiveScan = false;

        uaoFreedom.setBAllow(false);
        uaoFreedom.setMessageContent(failedReason);
        uaoFreedom.setActivityResultText(failedReason);
        ShowFragmentForCurrentFreedomStatus(uaoFreedom);
    }

    /**
     * The bundle always carries the shared uaoFreedom field, except when the argument is null, in
     * which case it carries null. An existing validation fragment is reused and given new data
     * instead of being replaced.
     */
    private void ShowFragmentForCurrentFreedomStatus(UserActivityObject uao) {

        Bundle bundle = new Bundle();

        if (uao == null)
            bundle.putSerializable("uao", uao);
        else
            bundle.putSerializable("uao", this.uaoFreedom);

        Fragment fstatus = fragmentManager.findFragmentByTag("freedom_validation_fragment");

        if(fstatus == null) {
            fstatus = new FreedomValidationFragment();
            fstatus.setArguments(bundle);
        } else {
            ((FreedomValidationFragment) fstatus).setData(uaoFreedom);
        }

        // Passes the fragment to BaseActivity.changeFragment under the
        // "freedom_validation_fragment" tag that ProcessFreedomScan and the result handlers look
        // up.
        changeFragment(fstatus, "freedom_validation_fragment", true);
    }

    /**
     * Sets the allow flag and result text for the given outcome and returns the matching status
     * string for storage. CONNECTION_ERROR returns the not-checked status, which callers then
     * replace with the timed-out status. Unlisted values, such as NOT_CHECKED, are treated as a
     * denial.
     */
    private String SetUAOTextAndColorForStatus(FreedomSync.FREEDOM_ACCESS_RESULT granted) {

        switch (granted) {
            case GRANTED:
                uaoFreedom.setBAllow(true);
                uaoFreedom.setActivityResultText("ACCESS GRANTED");
                return XPressEntryFreedom.FREEDOM_AUTHORIZATION_SUCCESS;

            case DENIED:
                uaoFreedom.setBAllow(false);
                // As in FreedomScan, a "User Not Found" text is kept on denial so the screen still
                // explains why.
                if (!"User Not Found".equals(uaoFreedom.getActivityResultText())) uaoFreedom.setActivityResultText("ACCESS DENIED");
                return XPressEntryFreedom.FREEDOM_AUTHORIZATION_FAILED;

            case CONNECTION_ERROR:
                uaoFreedom.setBAllow(false);
                uaoFreedom.setActivityResultText("CONNECTION ERROR");
                return XPressEntryFreedom.FREEDOM_NOT_CHECKED;

            case HANDHELD_ERROR:
                uaoFreedom.setBAllow(false);
                uaoFreedom.setActivityResultText("AUTHORIZATION ERROR");
                return XPressEntryFreedom.FREEDOM_AUTHORIZATION_FAILED;

            default:
                uaoFreedom.setBAllow(false);
                uaoFreedom.setActivityResultText("ACCESS DENIED");
                return XPressEntryFreedom.FREEDOM_AUTHORIZATION_FAILED;
        }
    }

    public void barcodeScan(View v) {
        try {
            // The method looks itself up by reflection so that
            // XPID200CameraUtil.IsXPID200BarcodeOff can receive it with this activity and the
            // view. The ZXing scanner is launched only when that check returns true.
            Method m = FreedomActivity.class.getMethod("barcodeScan", View.class);
            if (XPID200CameraUtil.IsXPID200BarcodeOff(this, m, this, new Object[]{v})) {
                IntentIntegrator integrator = new IntentIntegrator(this);
                integrator.setOrientationLocked(false);
                integrator.initiateScan();
            }
        } catch (Exception e) {
            logE("barcodeScan: ", e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // parseActivityResult returns null for requests other than the ZXing scan, and those go to
        // the parent. A scan result with null contents means the user cancelled.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scanResult != null) {
            if (scanResult.getContents() == null) {
                Toast.makeText(this, getString(R.string.cancelled), Toast.LENGTH_LONG).show();
            } else {
                // handle scan result
                if (!(prefs.getString("mode", "").equals("")))
                    submitBadge(scanResult.getContents());

            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Every submitted badge is treated as coming from the iClass reader source and processed as an
     * entry scan. The direction actually sent still comes from XPressEntry.g_Mode.
     */
    public void submitBadge(String badge) {
        WBI = XPressEntry.CreateWBI(WiegandBadgeInput.DATA_SOURCE.ICLASS_READER, badge, prefs);
        ProcessFreedomScan(Mode.MODE_FREEDOM_ENTRY);

    }


    @Override
    public void updateUI(Intent intent) {
        super.updateUI(intent);
        logD("updateUI: Start");
        FreedomFragment freedomFragment = (FreedomFragment) fragmentManager.findFragmentByTag("FreedomFragment");
        if (freedomFragment != null) {
            // Every action is forwarded as a status update, and a reader-profile update also makes
            // the main fragment rebuild its view.
            freedomFragment.updateStatus(intent.getAction());
            if (intent.getAction().equals("com.melbevio.xpressentry.action.update_reader_profile")) {
                freedomFragment.updateView();
            }
        }

    }

    /** Sends the badge to Freedom, first fetching a random number from it when bUseRN is set. */
    public void StartXPressFreedomWithRandomNumber(String hostName, String sPort, boolean bUseRN) {

        // Without the exchange, the fixed number is posted straight away. With it, the GET task
        // posts once a non-zero number comes back.
        if (!bUseRN) {
            FreedomBuildAndSendPost(MAGIC_RANDOM_NUMBER);
        } else {
            String url = "http://" + hostName + ":" + sPort + "/random";

            new WiegandHttpGetRandomNumber(XPressEntry.getInstance().freedomDataTimeout()).execute(url);
        }
    }

    /**
     * Finishes a scan that ended before any POST reply, using eAccessGranted as set by the caller.
     * It applies the same allow, text and status rules as HttpPostWiegandMethod.onPostExecute,
     * releases the busy flag, and pushes the data to the result fragment on the UI thread. Unlike
     * a POST reply, it does not arm the return timer.
     */
    private void wiegandShowOtherError() {

        uaoFreedom.setBAllow(eAccessGranted == FreedomSync.FREEDOM_ACCESS_RESULT.GRANTED);

        sStatusForDB = SetUAOTextAndColorForStatus(eAccessGranted);
        if ((eAccessGranted == FreedomSync.FREEDOM_ACCESS_RESULT.CONNECTION_ERROR)
                || (eAccessGranted == FreedomSync.FREEDOM_ACCESS_RESULT.HANDHELD_ERROR))
            sStatusForDB = XPressEntryFreedom.FREEDOM_AUTHORIZATION_TIMED_OUT;

        uaoFreedom.setiMode(XPressEntry.g_Mode);

        bInMiddleOfLiveScan = false;

        final FreedomValidationFragment currentFreedomValidationFragment = (FreedomValidationFragment) fragmentManager.findFragmentByTag("freedom_validation_fragment");
        if (currentFreedomValidationFragment != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    currentFreedomValidationFragment.setData(uaoFreedom);
                }
            });
        }

    }

    /**
     * Builds the plain request, encrypts it, and starts the POST task. The body joins a fresh
     * random r, the controller's random number, the direction from g_Mode, and the badge hex as
     * query-style fields.
     */
    private void FreedomBuildAndSendPost(int random) {
        XTeaCrypto xtea = new XTeaCrypto();
        Random rand = new Random();

        String sDirection = "";
        String sKey = "";

        if(XPressEntry.g_Mode == Mode.MODE_FREEDOM_EXIT) {
            sDirection = "exit";
        } else {
            sDirection = "entry";
        }

        uaoFreedom.setiMode(XPressEntry.g_Mode);

        String sCardDataForSend = WBI.getHexString();

        // The key for XTEA is the hex form of the configured key text.
        sKey = Conversion.stringToHex(sFreedomPrivateKey);

        String sdata = "r=" + String.valueOf(rand.nextInt(Integer.MAX_VALUE)) + "&random=" + random
                + "&direction=" + sDirection + "&wiegand=" + sCardDataForSend;

        String sEnc = "";

        try {
            // pad the length up to a multiple of the 8 byte XTEA block
            sEnc = xtea.encrypt(sdata, sKey, sdata.length() + (8 - (sdata.length() % 8)), true).toUpperCase();
        } catch (Exception e) {
            e.printStackTrace();

            // Encryption failure marks a handheld error and releases the busy flag, and nothing is
            // sent.
            eAccessGranted = FreedomSync.FREEDOM_ACCESS_RESULT.HANDHELD_ERROR;
            bInMiddleOfLiveScan = false;
            return;
        }

        String auth = "auth="+sEnc;
        Log.e("Auth", "Auth Data Len "+auth.length());
        String data = "Sending Wiegand data: \n" + sEnc + "\n";

        // Reads the biometric failure flag only when the badge has a Wiegand format. A value of
        // "1" makes the POST task report a denial whatever the controller answers.
        String sFP = WBI.getWiegandFormatType() == null ? "" : WBI.GetFieldValue("BiometricFailure");
        boolean finger = false;
        if(!TextUtils.isEmpty(sFP) && "1".equals(sFP)) { //failure
            finger = true;
        }

        String url = "http://" + sHostName + ":" + sPort + "/send_wiegand";
        new HttpPostWiegandMethod(XPressEntry.getInstance().freedomDataTimeout(), finger).execute(url, auth);
    }

    private void errorToast(String msg) {
        Toast toast = Toast.makeText(activity, msg, Toast.LENGTH_LONG);
        toast.show();
    }
    /**
     * Posts the encrypted Wiegand data to Freedom and evaluates its response.
     */
    public class HttpPostWiegandMethod extends AsyncTask<String, Void, String> {
        /**
         * Used as both the connect and the read timeout, in milliseconds.
         */
        private int iTimeout;
        /**
         * When true, the relay-sense branch reports DENIED without looking at the reply text.
         */
        private boolean fingerErrorResult;

        public HttpPostWiegandMethod(int iTimeoutInMilliSeconds, boolean finger) {
            iTimeout = iTimeoutInMilliSeconds;
            fingerErrorResult = finger;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            Intent intent = new Intent("com.melbevio.xpressentry.action.status_1_uploading");
            LocalBroadcastManager.getInstance(XPressEntry.getInstance()).sendBroadcast(intent);

            //Resetting the timer of other fragments
            FreedomFragment freedomFragmentmain = (FreedomFragment) getFragmentManager().findFragmentByTag("FreedomFragment");
            freedomFragmentmain.resetServerHandlerCallback();
        }

        @Override
        protected String doInBackground(String... urisd) {
            HttpURLConnection urlConnection = null;
            try {

                URL url = new URL(urisd[0]);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(iTimeout);
                urlConnection.setConnectTimeout(iTimeout);
                urlConnection.setRequestMethod("POST"); // set method to POST
                urlConnection.setDoOutput(true);

                OutputStream outputStream = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(outputStream, "UTF-8"));
                // The body is the form-encoded auth=<hex> string built by FreedomBuildAndSendPost,
                // written as UTF-8 before the connection is opened.
                writer.write(urisd[1]);
                writer.flush();
                writer.close();
                outputStream.close();

                urlConnection.connect();
                urlConnection.getResponseCode();

                InputStream inputStream = urlConnection.getInputStream();

                BufferedReader buffereader = new BufferedReader(
                        new InputStreamReader(inputStream));
                StringBuffer results = new StringBuffer();

                String currentLine = "";
                // Reading stops at end of stream or at the first blank line, and each kept line is
                // followed by '\r'. Any exception returns an empty string, which the handlers
                // below map to a connection error.
                while ((currentLine = buffereader.readLine()) != null) {
                    if (currentLine.equals("")) {
                        break;
                    }
                    results.append(currentLine).append('\r');
                }

                inputStream.close();
                buffereader.close();

                return results.toString();

            } catch (Exception e) {
                CrashReport.writeToFile(CrashReport.getStackTrace(e));
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // The busy flag is released as soon as any reply, even an empty one, arrives, so the
            // next badge can be accepted.
            bInMiddleOfLiveScan = false;
            super.onPostExecute(result);

            Log.e("Post Excecution...", "" + result);

            String resultMessage;
            if (bFreedomRelaySense) {
                // The finger flag is prefixed to the reply. An empty reply therefore gives
                // "Finger:false\n", which has no known key and falls through to CONNECTION_ERROR.
                resultMessage = "Finger:"+fingerErrorResult+"\n" + result;
                if(fingerErrorResult) {
                    eAccessGranted = FreedomSync.FREEDOM_ACCESS_RESULT.DENIED;
                } else if (resultMessage.toLowerCase().indexOf("relay=1") != -1) {
                    eAccessGranted = FreedomSync.FREEDOM_ACCESS_RESULT.GRANTED;
                } else if (resultMessage.toLowerCase().indexOf("relay=") != -1) {
                    eAccessGranted = FreedomSync.FREEDOM_ACCESS_RESULT.DENIED;
                } else if(resultMessage.toLowerCase().indexOf("error=") != -1) {
                    eAccessGranted = FreedomSync.FREEDOM_ACCESS_RESULT.DENIED;
                } else if(resultMessage.toLowerCase().indexOf("result=") != -1) {
                    eAccessGranted = FreedomSync.FREEDOM_ACCESS_RESULT.DENIED;
                } else {
                    eAccessGranted = FreedomSync.FREEDOM_ACCESS_RESULT.CONNECTION_ERROR;
                }
            } else {
                // Grants only when the prefix is followed by the configured beep count. With
                // "result=" and "2", "result=2" grants, "result=3" denies on the bare prefix, and
                // an empty reply becomes a connection error.
                if (result.toLowerCase().indexOf(sFreedomResponseType + BeepsForSuccess) != -1) {
                    eAccessGranted = FreedomSync.FREEDOM_ACCESS_RESULT.GRANTED;
                } else if (result.toLowerCase().indexOf(sFreedomResponseType) != -1) {
                    eAccessGranted = FreedomSync.FREEDOM_ACCESS_RESULT.DENIED;
                } else if (result.toLowerCase().indexOf("error=") != -1) {
                    eAccessGranted = FreedomSync.FREEDOM_ACCESS_RESULT.DENIED;
                } else
                    eAccessGranted = FreedomSync.FREEDOM_ACCESS_RESULT.CONNECTION_ERROR;
                resultMessage = result;
            }

            // With the debug preference on, the raw reply is also shown as a toast.
            if(bFreedomDebug)
                Toast.makeText(activity, result, Toast.LENGTH_LONG).show();

            // Only these three outcomes write a message to the main board. Any other value leaves
            // the board unchanged.
            switch (eAccessGranted) {
                case GRANTED:
                    setFragmentResultMessage("Access Granted", Color.GREEN, resultMessage);
                    break;
                case DENIED:
                    setFragmentResultMessage("Access Denied", Color.RED, resultMessage);
                    break;
                case CONNECTION_ERROR:
                    setFragmentResultMessage("Connection Error", Color.RED, resultMessage);
                    break;
            }

            uaoFreedom.setBAllow(eAccessGranted == FreedomSync.FREEDOM_ACCESS_RESULT.GRANTED);

            sStatusForDB = SetUAOTextAndColorForStatus(eAccessGranted);
            // As in wiegandShowOtherError, error outcomes are stored with the timed-out status.
            if ((eAccessGranted == FreedomSync.FREEDOM_ACCESS_RESULT.CONNECTION_ERROR)
                    || (eAccessGranted == FreedomSync.FREEDOM_ACCESS_RESULT.HANDHELD_ERROR))
                sStatusForDB = XPressEntryFreedom.FREEDOM_AUTHORIZATION_TIMED_OUT;

            final FreedomValidationFragment currentFreedomValidationFragment = (FreedomValidationFragment) fragmentManager.findFragmentByTag("freedom_validation_fragment");
            if (currentFreedomValidationFragment != null) {
                currentFreedomValidationFragment.setData(uaoFreedom);
            }
            // Arms the timer that later returns to the main screen.
            setTimer();
        }
    }

    /**
     * Fetches the random number the controller expects in the encrypted POST. On a usable reply it
     * chains into FreedomBuildAndSendPost. Otherwise it ends the scan as a connection error.
     */
    public class WiegandHttpGetRandomNumber extends AsyncTask<String, Integer, String> {
        int iTimeout;

        public WiegandHttpGetRandomNumber(int iTimeoutInMilliSeconds) {
            iTimeout = iTimeoutInMilliSeconds;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Intent intent = new Intent("com.melbevio.xpressentry.action.status_1_uploading");
            LocalBroadcastManager.getInstance(XPressEntry.getInstance()).sendBroadcast(intent);

            //Resetting the timer of other fragments
            FreedomFragment freedomFragmentmain = (FreedomFragment) getFragmentManager().findFragmentByTag("FreedomFragment");
            if (freedomFragmentmain != null) {
                freedomFragmentmain.resetServerHandlerCallback();
            }
        }

        @Override
        protected String doInBackground(String... urls) {

            HttpURLConnection urlConnection = null;

            try {

                URL url = new URL(urls[0]);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(iTimeout);
                urlConnection.setConnectTimeout(iTimeout);
                urlConnection.setRequestMethod("GET");

                urlConnection.connect();

                urlConnection.getResponseCode();

                InputStream inputstream = urlConnection.getInputStream();

                BufferedReader buffereader = new BufferedReader(
                        new InputStreamReader(inputstream));
                StringBuffer results = new StringBuffer();

                String current = "";
                // Same reading rule as the POST task: stop at a blank line, join lines with '\r',
                // and return an empty string on any exception.
                while ((current = buffereader.readLine()) != null) {
                    if (current.equals("")) {
                        break;
                    }
                    results.append(current).append('\r');
                }

                inputstream.close();
                buffereader.close();

                return results.toString();

            } catch (Exception e) {
                CrashReport.writeToFile(CrashReport.getStackTrace(e));
                e.printStackTrace();

            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            Log.e("freedom_response", "" + result);

            // Every digit in the reply is kept and joined, so "random=4711" gives 4711. A reply
            // with no digits, or one containing "error", is a connection error, shown with "No
            // Response" or with the raw reply.
            String response = result.replaceAll("[^0-9]","");
            if(response.isEmpty() || result.toLowerCase().indexOf("error") != -1) {
                if(result.toLowerCase().indexOf("error") == -1)
                    response = "No Response";
                else
                    response = result;

                eAccessGranted = FreedomSync.FREEDOM_ACCESS_RESULT.CONNECTION_ERROR;
                wiegandShowOtherError();
                setFragmentResultMessage("Connection Error", Color.RED, response);
            } else {
                try {
                    // A digit string too long for an int makes parseInt throw, which is handled
                    // below as a connection error.
                    int random = Integer.parseInt(response);
                    // Zero is rejected with a toast instead of being sent.
                    if(random != 0) {

                        FreedomBuildAndSendPost(random);
                    }
                    else {
                        eAccessGranted = FreedomSync.FREEDOM_ACCESS_RESULT.CONNECTION_ERROR;
                        errorToast(getResources().getString(R.string.error_empty_random_number_failure));
                        wiegandShowOtherError();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    eAccessGranted = FreedomSync.FREEDOM_ACCESS_RESULT.CONNECTION_ERROR;
                    wiegandShowOtherError();
                }
            }
        }
    }


    /**
     * Runs on a worker thread. It captures a live fingerprint, matches it against the card
     * template, and then sends the badge whatever the outcome. A failed capture or a mismatch only
     * marks BiometricFailure, which makes the POST result a denial.
     */
    private void startFingerprintScan() {
        prefs.getInt("fp_max_retries ", 0);

        ResetFingerprintTimer();

        // The result object is fixed in a local, so this thread keeps updating the scan that
        // started it even if uaoFreedom is replaced.
        final UserActivityObject uao = uaoFreedom;
        PreferenceUtils.setKioskModeActive(false, getApplicationContext());

        logD("beginning fingerprint processes");

        // Shared completion step for match, mismatch and capture failure. On failure it sets
        // BiometricFailure to "1". It then sets the text to AUTHORIZING, refreshes the screen on
        // the UI thread, and starts the Freedom exchange.
        Consumer<Throwable> onFingerprintScanCompleted  = error -> {
            logD("finished fingerprint processes");
            if (error == null) {
                uao.setActivityResultText("FP MATCH\r\nAUTHORIZING");
                Utils.logD(DigitalPersonaReader.class, "fingerprint match");
            }
            else {
                WBI.SetFieldValue("BiometricFailure", "1");
                uao.setActivityResultText(error.getMessage() + "\r\nSENDING DATA");
                Utils.logD(DigitalPersonaReader.class, "fingerprint failure");
            }
            uao.setActivityResultText("AUTHORIZING");
            uao.setiMode(Mode.MODE_NOTSET);

            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ShowFragmentForCurrentFreedomStatus(uao);
                    ResetFingerprintTimer();
                }
            });

            StartXPressFreedomWithRandomNumber(sHostName, sPort, XPressEntry.bUseRNExchange);
        };

        FingerprintBundle.CaptureAndExtractResult fingerprintResult;
        try {
            uao.setiMode(Mode.MODE_INITIALIZING_FINGERPRINT);
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ShowFragmentForCurrentFreedomStatus(uao);
                }
            });
            PreferenceUtils.setKioskModeActive(false, getApplicationContext());
            // Blocks until a finger is captured and its template extracted, or until the capture
            // is aborted.
            fingerprintResult = AndroidDeviceType.DEVICE_TYPE.fp.powerCaptureAndExtract();
        } catch (Throwable e) {
            // An abort means another scan or a back press took over, so this thread returns
            // without sending anything.
            if (e instanceof AbortedException) {
                logD("successfully aborted fingerprint capture");
                return;
            }
            e.printStackTrace();
            String errorString = FreedomActivity.this.getString(R.string.fp_capture_failure);
            uao.setActivityResultText(errorString+"\n"+e.getMessage());
            uao.setMessageContent(errorString);
            uao.setBAllow(false);
            onFingerprintScanCompleted.accept(e);
            return;
        }
        // Local marker so that a clean mismatch goes through the same failure path as a matcher
        // error, without printing a stack trace.
        class LocalException extends Exception {}
        try {
            // match the captured finger against the template carried on the card
            boolean matched;
            Matcher matcher = AndroidDeviceType.DEVICE_TYPE.fp.getMatcherType().getMatcher();
            // One-to-N matching over a single candidate built from the card template with id -1,
            // so any returned match means the live finger matches the card.
            final Fingerprint[] matches = (Fingerprint[]) matcher.matches(Matcher.MatchType.ONE_TO_N,
                    fingerprintResult.algorithm, fingerprintResult.cloneTemplate(),
                    Arrays.stream(new Fingerprint[] { new Fingerprint(-1, fingerprintResult.algorithm, CardScanTemplate) }),
                    Fingerprint.class);

            matched = matches.length > 0;
            if (matched) {
                uao.setBAllow(true);
                uao.setActivityResultText("FP Match Success");
                onFingerprintScanCompleted.accept(null);
            } else throw new LocalException();
        } catch (Throwable e) {
            if (!(e instanceof LocalException)) {
                e.printStackTrace();
            }
            uao.setMessageContent("FP Match Failure");
            uao.setActivityResultText("FP Match Failure");
            uao.setBAllow(false);
            onFingerprintScanCompleted.accept(e);
        }
    }
    /**
     * Stops the return timer so that the fingerprint status screen is not dismissed while it is
     * shown.
     */
    public void showFingerprintStatus(UserActivityObject uao, Mode iMode) {
        XPETimerUtils.get().cancelTimer();
        Fragment fingerprintStatusFragment = FingerprintStatusFragment.newInstance(uao, iMode);
        changeFragment(fingerprintStatusFragment, FingerprintStatusFragment.TAG, true);
    }

    private class TableUpdateBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final Intent intent) {
            // Ignores broadcasts with another action or with no "lists" extra.
            if (!(intent.getAction().contentEquals("com.melbevio.xpressentry.action.TABLES_UPDATED") && intent.hasExtra("lists"))) return;

            // if this reader's profile was updated, reload the preferences and the Freedom settings
            ArrayList<UpdateDBResult> lists = (ArrayList<UpdateDBResult>) intent.getSerializableExtra("lists");
            // For every updated "readers" table entry that lists this reader's id, a preference
            // refresh task runs. Its handler callback then reloads the Freedom settings, so
            // several matching entries start several refreshes.
            for (final UpdateDBResult result : lists) {
                if (!result.TableName.equals("readers")) continue;
                int readerId = prefs.getInt("reader_id", -1);
                if (result.UpdatedList.contains(readerId)) new UpdateSharedPreferenceAsyncTask(activity, new Handler(new Handler.Callback() {

                    @Override
                    public boolean handleMessage(Message msg) {
                        getNeededValueFromPref();
                        return true;
                    }
                })).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }
}
