/*
 * Runs an enrollment form that collects a person's name and badge, a photo, an ID-card image, up
 * to two fingerprint templates and, when extended fields are on, driver's-license details, then
 * stores the new user locally and queues it for the server. onCreate fills the company, role,
 * access-group and state spinners from the core database. Data arrives from typing, badge and
 * license broadcasts, keyboard-wedge key events, barcode and OCR scans, the camera and crop
 * screens, and a fingerprint reader, and is held in the views and the byte-array fields. The badge
 * and fingerprint receivers are registered in onResume and unregistered in onPause.
 * onClickEnrollUser hands everything to EnrollAsyncTask, which writes the database rows off the UI
 * thread; on success the form is cleared, the user is added to the recent list and a CREATE_USER
 * request is queued.
 */
package com.melbevio.xpressentry.activity.enroll;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.bribetra.idkit.IDKit;
import com.bribetra.idkit.User;
import com.melbevio.xpressentry.AndroidDeviceType;
import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.activity.common.BaseActivity;
import com.melbevio.xpressentry.biometrics.fingerprint.global.AbortedException;
import com.melbevio.xpressentry.biometrics.fingerprint.global.FingerprintBundle;
import com.melbevio.xpressentry.broadcast.IntentAction;
import com.melbevio.xpressentry.broadcast.NiceBroadcastReceiver;
import com.melbevio.xpressentry.classes.BaseObjectModel;
import com.melbevio.xpressentry.classes.CrashReport;
import com.melbevio.xpressentry.classes.Mode;
import com.melbevio.xpressentry.classes.ServerRequest;
import com.melbevio.xpressentry.classes.ServerSync;
import com.melbevio.xpressentry.classes.UserInfo;
import com.melbevio.xpressentry.classes.WiegandBadgeInput;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.db.CoreDatabase;
import com.melbevio.xpressentry.db.DatabaseSingleton;
import com.melbevio.xpressentry.util.EthernetDockConnection;
import com.melbevio.xpressentry.util.Tryer;
import com.melbevio.xpressentry.util.UserPrint;
import com.melbevio.xpressentry.util.Utils;
import com.melbevio.xpressentry.util.XPID200CameraUtil;
import com.melbevio.xpressentry.util.camera.CameraActivity;
import com.melbevio.xpressentry.util.camera.ImageCropActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import galvabex.activity.CaptureOcrActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields used here but not declared here (drawer, prefs, activity, serialPort, dlParser,
 * m_KeyboardInput, mEthernetDockConnection) are inherited from BaseActivity, along with
 * StartFingerprintProcess and useFingerPrints.
 */
public class EnrollActivity extends BaseActivity {
    private EditText etFirstName, etLastName, etBadge;
    private Spinner spCompany, spRole, spAccessGroup;
    private ImageView ivCaptureImage, ivCardImage;
    private Button btnScanFingerprint1, btnScanFingerprint2;
    private ImageView imgFingerprint1, imgFingerprint2;

    private EditText etAddress1, etAddress2, etCity, etZip, etDLExpiration;
    private Spinner spState;

    private Button btnShowAll, btnEnrollUser;
    TextView tvRecentEnrollHint;
    private ImageButton btnCropUserImage, btnCropIdCard;

    NestedScrollView svMain;
    RecyclerView rvRecentEnroll;

    RecentEnrollListAdapter recentEnrollListAdapter;
    private final String ENROL_USER_STATUS_SUCCESS = "SUCCESS";
    /**
     * Set while submitBadge handles one wedge input, so a second submit arriving meanwhile gets a
     * toast instead of being parsed; it is reset on every path out of that handling.
     */
    private boolean bWorking = false;
    private CoreDatabase db;

    /**
     * onActivityResult tells results apart by these request codes, together with 61937 for the OCR
     * screen; any other code goes to the barcode parser in its last branch.
     */
    static final int REQUEST_IMAGE_CAPTURE = 1;
    static final int REQUEST_IMAGE_CAPTURE_CARD = 2;
    static final int REQ_GET_CROPPED_IMAGE = 3;
    static final int REQ_GET_CROPPED_ID_IMAGE = 4;

    /**
     * Chooses which request code startCameraActivityForResult uses, so the captured image ends up
     * in the ID-card slot or the user-photo slot. It must be set before takePicture or a
     * crop-retry relaunches the camera.
     */
    private boolean isCameraForIdCard;
    /**
     * JPEG bytes of the last cropped photo and ID-card image, set in showCapturedImage and passed
     * to EnrollAsyncTask as params 0 and 7. Being static, they outlive this instance until
     * disposeByteArrays nulls them.
     */
    public static byte[] USER_IMAGE_BYTE_ARRAY, CARD_IMAGE_BYTE_ARRAY;
    /**
     * Fingerprint templates for slots 1 and 2. The capture thread in fpReceiver writes them, and
     * showRemoveFingerPrintDialog or disposeByteArrays nulls them; a null slot is sent as an empty
     * string.
     */
    public byte[] FINGER1, FINGER2;
    /**
     * Cleared in onCreate and set to the badge field's text in onPause.
     */
    public static String TAG_ID1 = "";
    private ArrayList<UserInfo> recentEnrollUserArrayList = new ArrayList<>();

    /**
     * Resource path read in addUserPrint to initialise IDKit before a type "3" template is
     * registered.
     */
    private static final String LICENSE_FILE = "res/raw/iengine.lic";

    /**
     * The slot being captured. scanFinger sets these three before it broadcasts, and fpReceiver
     * and its worker thread read them to know which button, image and template field to update.
     */
    ImageView currentFpImage;
    Button currentFpButton;

    int currentFPiTemplateNum;
    /**
     * Logging helpers that tag each message with this class through Utils.
     */
    private static void logD(Object msg) {
        Utils.logD(EnrollActivity.class, msg);
    }

    private static void logE(Object msg) {
        Utils.logE(EnrollActivity.class, msg);
    }

    private static void logD(Object msg, Throwable tr) {
        Utils.logD(EnrollActivity.class, msg, tr);
    }

    private static void logE(Object msg, Throwable tr) {
        Utils.logE(EnrollActivity.class, msg, tr);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView must run before setRecentEnrollListAdapter and setDataFromDatabase because both
        // use views it looks up, and db must be assigned first because getDataFromDb queries it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enroll_form_asis);

        setSupportActionBar(findViewById(R.id.toolbar));
        super.drawerinit();
        setTitle(R.string.enroll_label);
        db = DatabaseSingleton.get().getCoreDB();
        // Puts the app-wide mode into enrollment while this screen is created.
        XPressEntry.g_Mode = Mode.MODE_ENROLLMENT;
        initView();
        setRecentEnrollListAdapter();
        setDataFromDatabase();
        TAG_ID1 = "";
        // Requests the camera permission up front if it is denied; the returned flag is not used
        // here.
        checkCameraPermission();
    }

    /**
     * Looks up every view and shows or hides the fingerprint, OCR, barcode and driver's-license
     * sections according to the app settings read through XPressEntry and useFingerPrints.
     */
    private void initView() {
        etFirstName = findViewById(R.id.etFirstName);
        etLastName = findViewById(R.id.etLastName);
        etBadge = findViewById(R.id.etBadge);

        spCompany = findViewById(R.id.spCompany);
        spRole = findViewById(R.id.spRole);
        spAccessGroup = findViewById(R.id.spAccessGroup);

        ivCaptureImage = findViewById(R.id.ivCaptureImage);
        ivCardImage = findViewById(R.id.ivCardImage);

        btnScanFingerprint1 = findViewById(R.id.btnScanFingerprint1);
        btnScanFingerprint2 = findViewById(R.id.btnScanFingerprint2);
        imgFingerprint1 = findViewById(R.id.img_fingurprint_1);
        imgFingerprint2 = findViewById(R.id.img_fingurprint_2);

        etDLExpiration = findViewById(R.id.etExpirationDate);
        etAddress1 = findViewById(R.id.etAddress1);
        etAddress2 = findViewById(R.id.etAddress2);
        etCity = findViewById(R.id.etCity);
        spState = findViewById(R.id.spState);
        etZip = findViewById(R.id.etZip);

        tvRecentEnrollHint = findViewById(R.id.tvRecentEnrollHint);
        btnShowAll = findViewById(R.id.btnShowAll);
        svMain = findViewById(R.id.svMain);
        rvRecentEnroll = findViewById(R.id.rvRecentEnroll);

        btnCropUserImage = findViewById(R.id.btnCropUserImage);
        btnCropIdCard = findViewById(R.id.btnCropIdCard);
        btnEnrollUser = findViewById(R.id.btnEnrollUser);

        View llFingerprint = findViewById(R.id.llFingerprint);

        // Creates the dock connection on the inherited serialPort only if the base class has not
        // already made one.
        if (mEthernetDockConnection == null) {
            mEthernetDockConnection = new EthernetDockConnection(serialPort);
        }

        // With fingerprints enabled, dock USB accessory mode is turned off and the reader powered
        // off here; onPause turns accessory mode back on and powers the reader off again once the
        // screen is finishing.
        if (useFingerPrints()) {
            mEthernetDockConnection.enableUsbAccessory(false);
            Tryer.tryCatch(() -> AndroidDeviceType.DEVICE_TYPE.fp.readerType.getReader().powerOff());
            llFingerprint.setVisibility(View.VISIBLE);
        } else {
            llFingerprint.setVisibility(View.GONE);
        }

        ImageButton btnScanBadgeOcr = findViewById(R.id.btnScanBadgeOcr);

        if (XPressEntry.getInstance().checkUseOcrScan()) {
            btnScanBadgeOcr.setVisibility(View.VISIBLE);
        } else {
            btnScanBadgeOcr.setVisibility(View.GONE);
        }

        ImageButton btnScanBadgeBarcode = findViewById(R.id.btnScanBadgeBarcode);

        if (XPressEntry.getInstance().checkUseBarcode()) {
            btnScanBadgeBarcode.setVisibility(View.VISIBLE);
        } else {
            btnScanBadgeBarcode.setVisibility(View.GONE);
        }

        View llDriversLicense = findViewById(R.id.llDriversLicense);

        // The date picker is wired only when the license section is shown, so etDLExpiration has
        // no click listener otherwise.
        if (XPressEntry.getInstance().isExtendedFieldsEnabled()) {
            llDriversLicense.setVisibility(View.VISIBLE);
            setLicenceExpiryDatePicker();
        } else {
            llDriversLicense.setVisibility(View.GONE);
        }
    }

    /**
     * Opens a DatePickerDialog when the expiration field is tapped. myCalendar is captured by both
     * listeners and updated on each pick, so the dialog reopens at the last chosen date rather
     * than today.
     */
    private void setLicenceExpiryDatePicker() {

        final Calendar myCalendar = Calendar.getInstance();

        final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateDateFromDatePicker(myCalendar);
            }
        };

        etDLExpiration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    new DatePickerDialog(EnrollActivity.this,
                            dateSetListener,
                            // set DatePicker to current date
                            myCalendar.get(Calendar.YEAR),
                            myCalendar.get(Calendar.MONTH),
                            myCalendar.get(Calendar.DAY_OF_MONTH)).show();
                } catch (Exception e) {
                    Log.e("Date Picker Exception", "Exception Text-" + e.getMessage());
                }
            }
        });
    }

    /**
     * Formats as month/day/year without zero padding; Calendar.MONTH is zero-based, hence the +1.
     * Example: day 5 of month index 2 in 2027 gives "3/5/2027", which addUser later parses with
     * "MM/dd/yyyy" because SimpleDateFormat parsing accepts one-digit fields.
     */
    private void updateDateFromDatePicker(Calendar calendar) {
        Integer date = calendar.get(Calendar.DAY_OF_MONTH);
        Integer month = calendar.get(Calendar.MONTH) + 1;
        Integer year = calendar.get(Calendar.YEAR);
        String expirationDate = month + "/" + date + "/" + year;
        etDLExpiration.setText(expirationDate);
    }

    /**
     * Fills the four spinners. Only the access-group list gets a placeholder, at index 0 with id
     * "-1", which onClickEnrollUser rejects; companies and roles start on their first database
     * row. Roles whose is_admin is 1 are left out of the list.
     */
    private void setDataFromDatabase() {
        ArrayList<BaseObjectModel> companies = getDataFromDb("SELECT * from companies");
        spCompany.setAdapter(new CustomSpinnerAdapter(activity, R.layout.row_spinner, R.id.tv_spinner_row, companies));
        spCompany.setOnItemSelectedListener(spinnerSelectedListener);

        ArrayList<BaseObjectModel> accessGroups = getDataFromDb("SELECT * from groups");
        accessGroups.add(0, new BaseObjectModel("-1", getString(R.string.select_access_group)));
        spAccessGroup.setAdapter(new CustomSpinnerAdapter(activity, R.layout.row_spinner, R.id.tv_spinner_row, accessGroups));
        spAccessGroup.setOnItemSelectedListener(spinnerSelectedListener);

        ArrayList<BaseObjectModel> roles = getDataFromDb("SELECT * from roles where is_admin <> 1");
        spRole.setAdapter(new CustomSpinnerAdapter(activity, R.layout.row_spinner, R.id.tv_spinner_row, roles));
        spRole.setOnItemSelectedListener(spinnerSelectedListener);

        ArrayList<BaseObjectModel> states = Utils.getStatesArrayList(this);
        spState.setAdapter(new CustomSpinnerAdapter(activity, R.layout.row_spinner, R.id.tv_spinner_row, states));
        spState.setOnItemSelectedListener(spinnerSelectedListener);
    }


    /**
     * Runs the query and maps each row's "id" and "name" columns into a BaseObjectModel, so every
     * query passed in must return both columns. On any exception the error goes to the crash
     * report and the rows read so far are returned, which may be an empty list.
     */
    private ArrayList<BaseObjectModel> getDataFromDb(String query) {
        ArrayList<BaseObjectModel> arrayList = new ArrayList<>();
        try {

            Cursor mCursor = db.rawQuery(query, null);
            if (mCursor.moveToFirst()) {
                while (!mCursor.isAfterLast()) {
                    BaseObjectModel baseObjectModel = new BaseObjectModel();
                    baseObjectModel.setId(mCursor.getString(mCursor.getColumnIndex("id")));
                    baseObjectModel.setName(mCursor.getString(mCursor.getColumnIndex("name")));
                    arrayList.add(baseObjectModel);
                    mCursor.moveToNext();
                }
            }

            mCursor.close();
        } catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            e.printStackTrace();
        }
        return arrayList;
    }

    /**
     * Shared by all four spinners so that choosing an item also closes the keyboard.
     */
    AdapterView.OnItemSelectedListener spinnerSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            hideSoftInput();
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
            hideSoftInput();
        }
    };

    /**
     * When an EditText with a window token has focus, the keyboard is hidden from that window;
     * otherwise the window's soft-input mode is set to always hidden.
     */
    private void hideSoftInput() {
        final InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        final View windowBinder = this.getCurrentFocus();
        if (windowBinder != null && windowBinder.getWindowToken() != null && EditText.class.isAssignableFrom(windowBinder.getClass())) {
            inputMethodManager.hideSoftInputFromWindow(windowBinder.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
        } else {
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    /**
     * Listens for the ADD_ENROLL_BADGE action. An intent with the boolean extra "driver" set fills
     * the license fields; any other intent is treated as a plain badge read.
     */
    private final NiceBroadcastReceiver badgeReceiver = new NiceBroadcastReceiver((context, intent) -> {
        if (intent.getBooleanExtra("driver", false)) {
            setScannedDrivingLicence(intent);
        } else {
            setScannedBadge(intent);
        }
    }, new IntentFilter("com.melbevio.xpressentry.action.ADD_ENROLL_BADGE"));

    /**
     * Reacts to the FINGERPRINT_START_SCAN broadcast that scanFinger sends once the reader is
     * ready. It shows a non-cancelable prompt whose Cancel button aborts the capture, then
     * captures and extracts on a worker thread so the UI thread is not held while waiting for a
     * finger.
     */
    private final NiceBroadcastReceiver fpReceiver = new NiceBroadcastReceiver((context, intent) -> {
        logD("enroll fpReceiver hit");
        // a reader attached before any scan button was pressed has no slot to fill
        if (currentFpButton == null) return;

        String dialogText = getString(R.string.present_finger);
        currentFpButton.setText(dialogText);
        AlertDialog ad = new AlertDialog.Builder(this)
            .setTitle(getString(R.string.fingerprint_Capture))
            .setMessage(getString(R.string.put_your_finger_on_the_scanner))
            .setCancelable(false)
            .setNegativeButton(R.string.button_cancel,
                (dialog, id) -> {
                // The button text is reset only while the reader still reports it is capturing;
                // abortCapture is requested in either case.
                if (AndroidDeviceType.DEVICE_TYPE.fp.readerType.getReader().isCapturing()) {
                    if (currentFpButton != null) {
                        String fpText = getString(R.string.scan_fingerprint) + " " + currentFPiTemplateNum;
                        currentFpButton.setText(fpText);
                    }
                }
                Tryer.tryCatch(AndroidDeviceType.DEVICE_TYPE.fp.readerType.getReader()::abortCapture);
                }
            )
            .create();
            ad.show();

        new Thread(() -> {

            try {
                logD("attempting enroll capture");
                // AndroidDeviceType.DEVICE_TYPE.fp is the reader bundle for this device type; its
                // result carries both the image shown below and the template copied into the slot.
                FingerprintBundle.CaptureAndExtractResult captureResult = AndroidDeviceType.DEVICE_TYPE.fp.powerCaptureAndExtract();

                // View updates are posted back to the UI thread, since Android views may not be
                // touched from this worker thread.
                runOnUiThread(() -> {
                    String fpText = getString(R.string.scan_fingerprint) + " " + currentFPiTemplateNum;
                    currentFpButton.setText(fpText);
                    currentFpImage.setImageBitmap(captureResult.image.bitmap);
                    currentFpImage.invalidate();
                });

                // The template is stored from the worker thread, by the slot number saved when the
                // scan button was pressed; any number other than 1 or 2 is only logged.
                if (currentFPiTemplateNum == 1) {
                    FINGER1 = captureResult.cloneTemplate();
                } else if (currentFPiTemplateNum == 2) {
                    FINGER2 = captureResult.cloneTemplate();
                } else {
                    logE("Unsupported finger #: " + currentFPiTemplateNum);
                }
            } catch (AbortedException t) {
                logD("successfully aborted fingerprint capture");
            } catch (Throwable t) {
                t.printStackTrace();
                runOnUiThread(() -> {
                    String fpText = getString(R.string.fp_capture_failure) + ": " + t.getMessage();
                    currentFpButton.setText(fpText);
                    Toast.makeText(this.getApplicationContext(), fpText, Toast.LENGTH_LONG).show();
                });
            } finally {
                // Runs on every outcome, so the prompt closes after success, abort or failure.
                runOnUiThread(ad::dismiss);
            }
        }).start();
    }, IntentAction.FINGERPRINT_START_SCAN.toIntentFilter());

    @Override
    public void onResume() {
        // Both receivers are registered on each resume and removed in onPause, so badge and
        // fingerprint broadcasts reach this screen only while it is in the foreground.
        XPressEntry.register(badgeReceiver, fpReceiver);
        super.onResume();
    }

    /**
     * Fills the form from a parsed license. The badge becomes issuer plus license number, e.g.
     * issueBy "CA" and license "D1234567" give "CAD1234567"; a missing extra is joined in as the
     * text "null". The state spinner is set to the entry whose id equals issueBy, or to position
     * -1 when nothing matches; zip is filled on both paths.
     */
    private void setScannedDrivingLicence(Intent intent) {
        String license = intent.getStringExtra("issueBy") + intent.getStringExtra("license");
        etBadge.setText(license);
        etFirstName.setText(intent.getStringExtra("firstName"));
        etLastName.setText(intent.getStringExtra("lastName"));
        etDLExpiration.setText(intent.getStringExtra("expirationDate"));
        etAddress1.setText(intent.getStringExtra("address1"));
        etAddress2.setText(intent.getStringExtra("address2"));
        etCity.setText(intent.getStringExtra("city"));

        CustomSpinnerAdapter adapter = (CustomSpinnerAdapter) spState.getAdapter();
        int count = adapter.getCount();

        String issueBy = intent.getStringExtra("issueBy");

        if (!TextUtils.isEmpty(issueBy)) {
            for (int i = 0; i < count; i++) {
                BaseObjectModel baseObjectModel = adapter.getItem(i);
                if (baseObjectModel != null && baseObjectModel.getId().equals(issueBy)) {
                    spState.setSelection(i);
                    etZip.setText(intent.getStringExtra("zip"));
                    return;
                }
            }
        }

        spState.setSelection(-1);
        etZip.setText(intent.getStringExtra("zip"));
    }

    /**
     * Converts the raw broadcast reading with XPressEntry.CreateWBI under the current prefs. When
     * getBadgeNo returns "-1" the raw text is kept as the badge. Any license fields from an
     * earlier scan are cleared, and if CreateWBI returns null the form is left untouched.
     */
    private void setScannedBadge(Intent intent) {
        String sBadgeNo = intent.getStringExtra("badge_no");
        WiegandBadgeInput WBI = XPressEntry.CreateWBI(WiegandBadgeInput.DATA_SOURCE.ICLASS_READER, sBadgeNo, prefs);
        if (WBI != null) {
            String ID = WBI.getBadgeNo();

            if (!ID.equals("-1")) {
                sBadgeNo = ID;
            }
            etBadge.setText(sBadgeNo);
            etDLExpiration.setText("");
            etAddress1.setText("");
            etAddress2.setText("");
            etCity.setText("");
            spState.setSelection(-1);
            etZip.setText("");
        }
    }

    @Override
    public void onPause() {
        XPressEntry.unregister(badgeReceiver, fpReceiver);

        // Keeps the badge text typed so far in the static TAG_ID1.
        Tryer.tryCrashReport(() -> {
            Editable pendingBadge = etBadge.getText();
            if (pendingBadge != null) {
                TAG_ID1 = pendingBadge.toString();
            }
        });

        // Only when the screen is really closing, not on every pause, is dock USB accessory mode
        // restored and the reader powered off.
        if (isFinishing()) {
            if (useFingerPrints()) {
                mEthernetDockConnection.enableUsbAccessory(true);
                Tryer.tryCatch(() -> AndroidDeviceType.DEVICE_TYPE.fp.readerType.getReader().powerOff());
            }
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the static image and template arrays and deletes the temp image files referenced
        // by the image views' tags.
        disposeByteArrays();
        deleteTempImages();
    }

    /**
     * Closes an open navigation drawer and aborts any fingerprint capture in progress.
     * super.onBackPressed is not called, so Back does not close this screen here.
     */
    @Override
    public void onBackPressed() {
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }

        Tryer.tryQuiet(() -> Tryer.tryCrashReport(AndroidDeviceType.DEVICE_TYPE.fp.readerType.getReader()::abortCapture));
    }

    /**
     * Both photo buttons share takePicture; the flag set first decides which slot the result
     * fills.
     */
    public void dispatchTakePictureIntent(View view) {
        isCameraForIdCard = false;
        takePicture();
    }

    public void takeIdCardPhoto(View view) {
        isCameraForIdCard = true;
        takePicture();
    }

    /**
     * Starts a barcode scan only once the camera permission is granted and
     * XPID200CameraUtil.IsXPID200BarcodeOff returns true; this method and its argument are passed
     * to that check. The scan result comes back through the last branch of onActivityResult.
     */
    public void scan(View view) {
        if (checkCameraPermission()) {
            try {
                if (XPID200CameraUtil.IsXPID200BarcodeOff(this, EnrollActivity.class.getMethod("scan", View.class), this, new Object[]{view})) {
                    IntentIntegrator barcodeScan = new IntentIntegrator(this);
                    barcodeScan.setOrientationLocked(false);// Setting orientation lock to false, so user can scan in any orientation.
                    barcodeScan.initiateScan();
                }
            } catch (Exception e) {
                logE("startOcrCaptureActivityForResult: ", e);
            }
        }
    }

    /**
     * Handles keyboard-wedge input. A multi-character event is stored in m_KeyboardInput with
     * carriage returns removed, e.g. "12345\r" becomes "12345"; a valid submit key on key-up then
     * passes the stored text to submitBadge and clears it.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (WiegandBadgeInput.checkValidSubmitKey(event)) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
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

    /**
     * Handles only input that starts with "@" or "%", which is checked by dlParser; a failed check
     * gives a toast. Other input changes nothing, and bWorking is reset before every return.
     */
    public void submitBadge(String keyboardInput) {
        if (!bWorking) {
            if (!keyboardInput.equals("")) {
                bWorking = true;
                if (keyboardInput.startsWith("@") || keyboardInput.startsWith("%")) {
                    if (dlParser != null && dlParser.checkValidLicenseNumber(keyboardInput)) {
                        Bundle bundle = new Bundle();
                        bundle.putString("firstName", dlParser.getFirstName());
                        bundle.putString("lastName", dlParser.getsLastName());
                        bundle.putString("license", dlParser.getsLicenseNumber());
                        bundle.putString("address1", dlParser.getsAddress1());
                        bundle.putString("address2", dlParser.getsAddress2());
                        bundle.putString("city", dlParser.getsCity());
                        bundle.putString("state", dlParser.getsIssuedBy());
                        bundle.putString("zip", dlParser.getsZip());
                        bundle.putString("issueBy", dlParser.getsIssuedBy());
                        bundle.putString("expirationDate", dlParser.getExpirationDate());
                        bundle.putString("invalidLicenseStatus", dlParser.invalidLicenseStatus());
                        bundle.putBoolean("validLicense", dlParser.isValidLicense());

                        if (dlParser.isLicenseUserInDB()) {
                            String validLicenseKey = dlParser.getsIssuedBy() + dlParser.getsLicenseNumber();
                            Log.d("Scanbadge ", "submitBadge: Validate User");
                        } else {
                            Log.d("Scanbadge ", "submitBadge: Open Visitor Form to enroll");
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.trying_to_parse_Driver_License_failed), Toast.LENGTH_LONG).show();
                        bWorking = false;
                        return;
                    }

                }
            }
            bWorking = false;
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.please_input_tag_id), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // 61937 is the request code startOcrCaptureActivityForResult uses. On success the
        // "SCAN_RESULT" text is shaped by applyRegexPostfixPrefix with false and the cursor is
        // placed at the end of the badge field.
        if (requestCode == 61937) {
            switch (resultCode) {
                case RESULT_OK:
                    String text = intent.getStringExtra("SCAN_RESULT");
                    Toast.makeText(this, getString(R.string.scanned) + " " + text, Toast.LENGTH_LONG).show();
                    String formatData = XPressEntry.getInstance().applyRegexPostfixPrefix(text, false);
                    etBadge.setText(formatData);
                    etBadge.setSelection(etBadge.getText().length());
                    break;
                case RESULT_CANCELED:
                    Toast.makeText(this, getString(R.string.cancelled), Toast.LENGTH_SHORT).show();
                    break;
            }
        } else if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            handleImageCaptureResult(resultCode, intent, false);
        } else if (requestCode == REQUEST_IMAGE_CAPTURE_CARD && resultCode == RESULT_OK) {
            handleImageCaptureResult(resultCode, intent, true);
        } else if (requestCode == REQ_GET_CROPPED_IMAGE) {
            if (resultCode == RESULT_OK) {
                handleImageCropResult(resultCode, intent, false);
            } else if (resultCode == 1) {
                isCameraForIdCard = false;
                startCameraActivityForResult();
            }
        } else if (requestCode == REQ_GET_CROPPED_ID_IMAGE) {
            if (resultCode == RESULT_OK) {
                handleImageCropResult(resultCode, intent, true);
            } else if (resultCode == 1) {
                isCameraForIdCard = true;
                startCameraActivityForResult();
            }
        } else {
            // Any other request code is treated as a barcode result. A null result or null
            // contents shows "cancelled", restarts the XPID200 barcode reader if needed and
            // returns early.
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

            if (result != null && result.getContents() != null) {
                String myString = result.getContents();
                // The limit -1 keeps trailing empty fields, and data[0] exists even with no tab.
                // Example: "12-34\tAna" gives the field "12-34", then "1234" after hyphens are
                // removed.
                String[] data = myString.split("\t", -1);

                try {
                    String id = data[0].replace("-", "");

                    if (!id.equals("")) {
                        // Only a non-empty id goes through applyRegexPostfixPrefix with true; an
                        // empty one is written as is.
                        id = XPressEntry.getInstance().applyRegexPostfixPrefix(id, true);
                        etBadge.setText(id);
                    } else {
                        etBadge.setText(id);
                    }
                } catch (Exception e) {
                    CrashReport.writeToFile(CrashReport.getStackTrace(e));
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(this, getString(R.string.cancelled), Toast.LENGTH_LONG).show();
                if (XPressEntry.IsXPID200()) {
                    XPID200CameraUtil.RestartXPID200Barcode(this);
                }
                return;
            }
        }

        // Every handled result that does not return early restarts the XPID200 barcode reader on
        // that device type.
        if (XPressEntry.IsXPID200()) {
            XPID200CameraUtil.RestartXPID200Barcode(this);
        }
    }

    /**
     * Validates the form and starts EnrollAsyncTask. The && chain stops at the first blank
     * required field, so only that field gets focus and the error. The badge is required only when
     * requireBadgeOnEnroll is set for prefs.
     */
    public void onClickEnrollUser(View view) {
        boolean requireBadgeOnEnroll = XPressEntry.getInstance().requireBadgeOnEnroll(prefs);

        if (validateRequiredField(etFirstName) && validateRequiredField(etLastName) && ((!requireBadgeOnEnroll) || validateRequiredField(etBadge))) {

            // Enrollment stops before anything is written if the trimmed badge number already
            // exists in the database.
            if (DatabaseSingleton.get().doesBadgeNoExist(etBadge.getText().toString().trim())) {
                Toast.makeText(getApplicationContext(), R.string.badge_already_exists, Toast.LENGTH_LONG).show();
                return;
            }

            String firstName = etFirstName.getText().toString().trim();
            String lastName = etLastName.getText().toString().trim();
            String badgeNo = etBadge.getText().toString().trim();
            String expirationDate = etDLExpiration.getText().toString().trim();

            // Without a selection the company or role id is sent as an empty string.
            String companyId = spCompany.getSelectedItem() != null ? ((BaseObjectModel) spCompany.getSelectedItem()).getId() : "";
            String roleId = spRole.getSelectedItem() != null ? ((BaseObjectModel) spRole.getSelectedItem()).getId() : "";

            String groupId = "";
            if (spAccessGroup.getSelectedItem() != null) {
                BaseObjectModel selectedObject = (BaseObjectModel) spAccessGroup.getSelectedItem();
                // The "-1" placeholder added in setDataFromDatabase means no group was chosen, so
                // enrollment stops with a prompt.
                if (selectedObject.getId().equals("-1")) {
                    Toast.makeText(getApplicationContext(), getString(R.string.select_access_group), Toast.LENGTH_LONG).show();
                    return;
                } else {
                    groupId = selectedObject.getId();
                }
            }

            String address1 = "";
            String address2 = "";
            String city = "";
            String state = "";
            String zip = "";

            // When extended fields are off, the address values stay empty strings while expiration
            // is still read from its hidden field.
            if (XPressEntry.getInstance().isExtendedFieldsEnabled()) {
                // The state is stored by display name, while setScannedDrivingLicence matches
                // states by id.
                state = spState.getSelectedItem() != null ? ((BaseObjectModel) spState.getSelectedItem()).getName() : "";
                address1 = etAddress1.getText().toString().trim();
                address2 = etAddress2.getText().toString().trim();
                city = etCity.getText().toString().trim();
                zip = etZip.getText().toString().trim();
            }

            // The button stays disabled until onPostExecute turns it back on, so a second tap
            // cannot start a second task meanwhile.
            btnEnrollUser.setEnabled(false);
            // doInBackground reads these 17 values by position: 0 photo, 1-3 names and badge, 4-6
            // company, role and group ids, 7 card image, 8-9 templates, 10 expiration, 11-15
            // address1, address2, city, state, zip, and 16 gender, passed as -1.
            new EnrollAsyncTask(this).execute(
                    USER_IMAGE_BYTE_ARRAY, firstName, lastName, badgeNo, companyId, roleId, groupId, CARD_IMAGE_BYTE_ARRAY, FINGER1, FINGER2,
                    expirationDate, address1, address2, city, state, zip, -1);
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.form_field_empty_please_fill), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Static nested class holding the activity through a WeakReference, so the task itself keeps
     * no strong reference to the screen while it runs. The progress dialog is built on the thread
     * that creates the task.
     */
    private static class EnrollAsyncTask extends AsyncTask<Object, Void, String> {
        private final WeakReference<EnrollActivity> activity;
        private final ProgressDialog progressDialog;
        private JSONObject userJSONObject;

        public EnrollAsyncTask(EnrollActivity activity) {
            this.activity = new WeakReference<>(activity);
            progressDialog = new ProgressDialog(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage(activity.get().getString(R.string.please_wait));
            progressDialog.show();
        }

        /**
         * Builds the user JSON from the positional params and writes the user through the
         * activity. Images and templates are Base64 text, with "" for null arrays. Returns
         * "SUCCESS", or null if anything throws.
         */
        @Override
        protected String doInBackground(Object... params) {
            byte[] image = (byte[]) params[0];
            byte[] cardImage = (byte[]) params[7];
            byte[] finger1 = (byte[]) params[8];
            byte[] finger2 = (byte[]) params[9];

            try {
                userJSONObject = new JSONObject();
                userJSONObject.put("mode", "enroll");
                userJSONObject.put("firstname", params[1]);
                userJSONObject.put("lastname", params[2]);
                userJSONObject.put("badges", params[3]);
                userJSONObject.put("company_id", params[4]);
                userJSONObject.put("role_id", params[5]);
                userJSONObject.put("group_id", params[6]);
                userJSONObject.put("image", getBase64Encoded(image));
                userJSONObject.put("bcardimage", getBase64Encoded(cardImage));
                userJSONObject.put("fingerprint1", getBase64Encoded(finger1));
                userJSONObject.put("fingerprint2", getBase64Encoded(finger2));
                userJSONObject.put("expiration", params[10]);
                userJSONObject.put("address1", params[11]);
                userJSONObject.put("address2", params[12]);
                userJSONObject.put("city", params[13]);
                userJSONObject.put("state", params[14]);
                userJSONObject.put("zip", params[15]);
                userJSONObject.put("gender", params[16]);
                // Saves the photo as a JPEG under the app's files directory and keeps the relative
                // path, or "" when there is no photo or the write fails.
                userJSONObject.put("picture_path", activity.get().createImageFile(image));
                activity.get().addUser(userJSONObject);
                return "SUCCESS";
            } catch (Exception e) {
                CrashReport.writeToFile(CrashReport.getStackTrace(e));
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String response) {
            if (progressDialog.isShowing()) progressDialog.dismiss();
            // The names come from the JSON rather than the views, so they survive clearFields and
            // can be put back after a failure.
            String firstName = userJSONObject.optString("firstname");
            String lastName = userJSONObject.optString("lastname");

            if (response == null) {
                Toast.makeText(activity.get().getApplicationContext(), activity.get().getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
                activity.get().etFirstName.setText(firstName);
                activity.get().etLastName.setText(lastName);
            } else if (response.equals("SUCCESS")) {
                Toast.makeText(activity.get().getApplicationContext(), firstName + " " + lastName + " " + activity.get().getString(R.string.successfully_Enrolled), Toast.LENGTH_SHORT).show();
                activity.get().clearFields();
                activity.get().hideSoftInput();
                activity.get().addEnrollUserToList(userJSONObject);
                activity.get().addEnrolledUserToActivityQueue(userJSONObject);
            }

            // Re-enabled after both success and failure, ending the lock set in onClickEnrollUser.
            activity.get().btnEnrollUser.setEnabled(true);
        }
    }

    /**
     * Wraps the new user in a CREATE_USER request tagged with enrollment mode, the current door
     * and reader ids and the badge number, and hands it to ServerSync to queue.
     */
    private void addEnrolledUserToActivityQueue(JSONObject user2enroll) {
        ServerSync ss = new ServerSync(activity);
        ServerRequest sr = new ServerRequest();
        sr.setRequestName("CREATE_USER");
        sr.setMode(Mode.MODE_ENROLLMENT);
        sr.setDoorID(XPressEntry.getInstance().getCurrentDoorId());
        sr.setReaderID(XPressEntry.getInstance().getReaderId());
        sr.setBadgeNo(user2enroll.optString("badges"));
        sr.setMessageContent(buildMessageContent(user2enroll));
        ss.enqueueRequest(sr);
    }

    /**
     * Builds the request body. It begins with the photo's Base64 text and no key, followed by
     * "&key=value" pairs; id is -1 and template_type is 7. Example: first "Ana", last "Li" add
     * "&first_name=Ana&last_name=Li". A missing key throws JSONException, which is logged and
     * leaves the text built so far.
     */
    private String buildMessageContent(JSONObject user2add) {
        StringBuilder sb = new StringBuilder();

        try {
            sb.append(user2add.getString("image")).append("&id=").append(-1).append("&first_name=").append(user2add.getString("firstname")).append("&last_name=").append(user2add.getString("lastname")).append("&group_id=").append(user2add.getString("group_id")).append("&role_id=").append(user2add.getString("role_id")).append("&company_id=").append(user2add.getString("company_id")).append("&id_image=").append(user2add.getString("bcardimage")).append("&fp1_template=").append(user2add.getString("fingerprint1")).append("&fp2_template=").append(user2add.getString("fingerprint2")).append("&template_type=").append(7).append("&end_date=").append(user2add.getString("expiration")).append("&address1=").append(user2add.getString("address1")).append("&address2=").append(user2add.getString("address2")).append("&city=").append(user2add.getString("city")).append("&state=").append(user2add.getString("state")).append("&zip=").append(user2add.getString("zip")).append("&gender=").append(user2add.getString("gender"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sb.toString();
    }


    /**
     * Inserts a users row, then a badges row and a groups_users row tied to the new row id, then
     * one fingerprints row per non-empty template. Every row is marked created_locally.
     */
    public void addUser(JSONObject responeObject) {
        final ContentValues values = new ContentValues();
        values.put("first_name", responeObject.optString("firstname"));
        values.put("mi", "");
        values.put("last_name", responeObject.optString("lastname"));
        values.put("badge_no", responeObject.optString("badges"));
        // optInt turns the string ids into numbers, e.g. "3" becomes 3; a value that is not a
        // number, such as "", gives 0.
        values.put("role_id", responeObject.optInt("role_id"));
        values.put("picture", responeObject.optString("picture_path"));
        values.put("company_id", responeObject.optInt("company_id"));
        values.put("gender", responeObject.optInt("gender"));
        values.put("host_id", -1);
        values.put("telephone", "");
        values.put("email", "");
        values.put("is_visitor", "");
        values.put("is_host", "");
        values.put("created_locally", "1");
        // "HH" is a 24-hour field, so 14:05:00 formats as "14:05:00".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        // The expiration typed or picked as "3/5/2027" is stored as "2027-03-05 00:00:00"; an
        // empty or unparsable date leaves end_date out of the row.
        String dateInString = responeObject.optString("expiration");

        if (!TextUtils.isEmpty(dateInString)) {

            SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
            Date date;

            try {
                date = formatter.parse(dateInString);
                if (date != null) {
                    values.put("end_date", sdf.format(date));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        values.put("updated_at", sdf.format(Calendar.getInstance().getTime()));
        // The returned row id is reused as user_id for the badge, group and fingerprint rows
        // below.
        final long userId = db.insert("users", null, values);

        final ContentValues valuess = new ContentValues();
        valuess.put("user_id", userId + "");
        valuess.put("badge_no", responeObject.optString("badges"));
        valuess.put("created_locally", "1");
        db.insert("badges", null, valuess);
        final ContentValues userGroup = new ContentValues();
        userGroup.put("user_id", userId + "");
        // An empty group id becomes 0 here and is stored as "0".
        userGroup.put("group_id", responeObject.optInt("group_id") + "");
        userGroup.put("created_locally", "1");
        db.insert("groups_users", null, userGroup);

        if (!responeObject.optString("fingerprint1").isEmpty()) {
            // Both templates are stored with type "1", so the IDKit branch in addUserPrint is not
            // reached from here.
            addUserPrint(new UserPrint("", "" + userId, responeObject.optString("fingerprint1"), "1", ""));
        }

        if (!responeObject.optString("fingerprint2").isEmpty()) {
            addUserPrint(new UserPrint("", "" + userId, responeObject.optString("fingerprint2"), "1", ""));
        }
    }


    /**
     * Inserts one fingerprints row. Only for template type "3" is the Base64 template also decoded
     * and registered with IDKit under the new fingerprints row id, after IDKit is initialised with
     * the license file; any failure there is written to the crash report.
     */
    public void addUserPrint(UserPrint print) {
        final ContentValues values = new ContentValues();
        values.put("user_id", print.getUser_id());
        values.put("template", print.getTemplate());
        values.put("template_type", print.getTemplate_type());
        values.put("raw_data", print.getRaw_data());
        values.put("created_locally", "1");
        final long user = db.insert("fingerprints", null, values);

        switch (print.getTemplate_type()) {
            case "3":
                try {
                    IDKit.initWithLicense(Utils.readFileResource(LICENSE_FILE, activity));
                    IDKit idk = IDKit.getInstance();
                    User user2 = new User(idk);
                    byte[] decodedTemplate = Base64.decode(print.getTemplate(), Base64.DEFAULT);
                    user2.addFingerprint(IDKit.FingerPosition.UNKNOWN_FINGER, decodedTemplate);
                    idk.registerUserAs(user2, (int) user);
                } catch (Exception e) {
                    CrashReport.writeToFile(CrashReport.getStackTrace(e));
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * The two scan buttons share scanFinger and differ only in slot number and target views.
     */
    public void scanFinger1(View view) {
        scanFinger(btnScanFingerprint1, imgFingerprint1, 1);
    }

    public void scanFinger2(View view) {
        scanFinger(btnScanFingerprint2, imgFingerprint2, 2);
    }

    /**
     * Records the slot before anything else because fpReceiver reads these fields.
     * StartFingerprintProcess runs on a new thread; on success the start broadcast reaches
     * fpReceiver, which is registered while the screen is resumed. On failure the button is reset
     * and a dialog asks to unplug from the dock.
     */
    private void scanFinger(Button button, ImageView fingerprintImageView, int index) {
        currentFpButton = button;
        currentFpImage = fingerprintImageView;
        currentFPiTemplateNum = index;
        String dialogText = getString(R.string.initializing_sensor);
        currentFpButton.setText(dialogText);

        new Thread(() -> {
            if (StartFingerprintProcess()) {
                XPressEntry.broadcast(IntentAction.FINGERPRINT_START_SCAN.toIntent());
            } else {
                runOnUiThread(() -> {
                    String fpText = getString(R.string.scan_fingerprint) + " " + currentFPiTemplateNum;
                    currentFpButton.setText(fpText);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.app_name);
                    builder.setMessage(R.string.unplug_from_dock_to_scan_fingerprints);
                    builder.show();
                });
            }
        }).start();
    }

    public void removeFingerImage1(View view) {
        showRemoveFingerPrintDialog(true);
    }

    public void removeFingerImage2(View view) {
        showRemoveFingerPrintDialog(false);
    }

    /**
     * After confirmation the chosen slot's image and template are cleared, so enrollment sends ""
     * for that finger.
     */
    private void showRemoveFingerPrintDialog(final boolean fingerPrint1) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.app_name);
        builder.setMessage(getString(R.string.are_you_sure_you_want_to_remove_fingerprint));
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (fingerPrint1) {
                    imgFingerprint1.setImageDrawable(null);
                    FINGER1 = null;
                } else {
                    imgFingerprint2.setImageDrawable(null);
                    FINGER2 = null;
                }
            }
        });
        builder.setNegativeButton(R.string.button_cancel, null);
        builder.show();
    }

    /**
     * Uses REQ_CODE_OCR_CAMERA_PERMISSION so that onRequestPermissionsResult can start the OCR
     * screen once the permission is granted.
     */
    public void ocrScan(View view) {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Request a permission
            requestPermissions(new String[]{Manifest.permission.CAMERA}, XPressEntry.REQ_CODE_OCR_CAMERA_PERMISSION);
        } else {
            // You now have permission
            startOcrCaptureActivityForResult();
        }
    }

    /**
     * REQ_CODE_OCR_CAMERA_PERMISSION comes from ocrScan and REQ_CODE_CAMERA_PERMISSION from
     * takePicture. After a grant, the action that asked for permission is retried.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Grants requested by checkCameraPermission with code 112 match neither branch and start
        // nothing.
        if (requestCode == XPressEntry.REQ_CODE_OCR_CAMERA_PERMISSION) {
            // Check if request was granted or not
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startOcrCaptureActivityForResult();
            } else {
                Toast.makeText(this, getString(R.string.permission_denied_to_camera), Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == XPressEntry.REQ_CODE_CAMERA_PERMISSION) {
            // Check if request was granted or not
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCameraActivityForResult();
            } else {
                Toast.makeText(this, getString(R.string.permission_denied_to_camera), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * getDeclaredMethod with null parameter types looks up this no-argument method for the XPID200
     * check. The OCR screen is started with request code 61937, which onActivityResult handles in
     * its first branch.
     */
    private void startOcrCaptureActivityForResult() {
        try {
            if (XPID200CameraUtil.IsXPID200BarcodeOff(this, EnrollActivity.class.getDeclaredMethod("startOcrCaptureActivityForResult", null), this, null)) {
                Intent intent = new Intent(this, CaptureOcrActivity.class);
                startActivityForResult(intent, 61937);
            }
        } catch (Exception e) {
            logE("startOcrCaptureActivityForResult: ", e);
        }
    }

    /**
     * Pairs with REQ_CODE_CAMERA_PERMISSION in onRequestPermissionsResult, which starts the camera
     * after a grant.
     */
    public void takePicture() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Request a permission
            requestPermissions(new String[]{Manifest.permission.CAMERA}, XPressEntry.REQ_CODE_CAMERA_PERMISSION);
        } else {
            // You now have permission
            startCameraActivityForResult();
        }
    }

    private void startCameraActivityForResult() {
        try {
            if (XPID200CameraUtil.IsXPID200BarcodeOff(this, EnrollActivity.class.getDeclaredMethod("startCameraActivityForResult", null), this, null)) {
                Intent intent = new Intent(this, CameraActivity.class);
                // The request code carries the slot, so onActivityResult knows whether the image
                // belongs to the ID card or the user photo.
                if (isCameraForIdCard) {
                    startActivityForResult(intent, REQUEST_IMAGE_CAPTURE_CARD);
                } else {
                    startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
                }
            }
        } catch (Exception e) {
            logE("startCameraActivityForResult: ", e);
        }
    }

    public void cropImage(View view) {
        // The tag holds the URI string saved by showCapturedImage, so the image shown can be
        // cropped again; with no tag there is nothing to crop.
        if (ivCaptureImage.getTag() != null) {
            startCrop(Uri.parse((String) ivCaptureImage.getTag()), false, false);
        } else {
            Toast.makeText(this, getString(R.string.no_image_found), Toast.LENGTH_SHORT).show();
        }
    }

    public void cropIdCard(View view) {
        if (ivCardImage.getTag() != null) {
            startCrop(Uri.parse((String) ivCardImage.getTag()), true, false);
        } else {
            Toast.makeText(this, getString(R.string.no_image_found), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Passes the image URI and isNewImage as AFTER_CAMERA to the crop screen, and picks the
     * request code by slot so onActivityResult routes the cropped result.
     */
    private void startCrop(Uri fileUri, boolean isCard, boolean isNewImage) {
        Intent intent = new Intent(this, ImageCropActivity.class);
        intent.putExtra("CAMERA_IMAGE", fileUri.toString());
        intent.putExtra("AFTER_CAMERA", isNewImage);

        if (isCard) {
            startActivityForResult(intent, REQ_GET_CROPPED_ID_IMAGE);
        } else {
            startActivityForResult(intent, REQ_GET_CROPPED_IMAGE);
        }
    }

    /**
     * The camera screen returns its file path in "CAMERA_RESULT", which goes straight to cropping
     * as a new image; a missing path shows an error toast.
     */
    private void handleImageCaptureResult(int resultCode, Intent data, boolean isCard) {
        switch (resultCode) {
            case RESULT_OK:
                String imagePath = data.getStringExtra("CAMERA_RESULT");
                if (imagePath != null) {
                    startCrop(Uri.parse(imagePath), isCard, true);
                } else {
                    Toast.makeText(EnrollActivity.this, getString(R.string.error_on_getting_image), Toast.LENGTH_SHORT).show();
                }
                break;

            case RESULT_CANCELED:
                Toast.makeText(EnrollActivity.this, getString(R.string.cancelled), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * The crop screen returns the cropped file path in "CROP_RESULT", which is shown and stored
     * for the slot.
     */
    private void handleImageCropResult(int resultCode, Intent data, boolean isCard) {
        switch (resultCode) {
            case RESULT_OK:
                String imagePath = data.getStringExtra("CROP_RESULT");
                if (imagePath != null) {
                    showCapturedImage(Uri.parse(imagePath), isCard);
                } else {
                    Toast.makeText(EnrollActivity.this, getString(R.string.error_on_getting_cropped_image), Toast.LENGTH_SHORT).show();
                }
                break;

            case RESULT_CANCELED:
                Toast.makeText(EnrollActivity.this, getString(R.string.cancelled), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Loads the cropped file and re-encodes it as JPEG at quality 100 into the slot's byte array.
     * The URI goes into the view's tag for later re-cropping and deletion, and the crop button is
     * shown. On IOException the slot keeps its previous image and bytes.
     */
    private void showCapturedImage(Uri fileUri, boolean isCard) {
        try {
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), fileUri);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            if (isCard) {
                CARD_IMAGE_BYTE_ARRAY = stream.toByteArray();
                ivCardImage.setImageBitmap(bitmap);
                ivCardImage.setTag(fileUri.toString());
                btnCropIdCard.setVisibility(View.VISIBLE);
            } else {
                USER_IMAGE_BYTE_ARRAY = stream.toByteArray();
                ivCaptureImage.setImageBitmap(bitmap);
                ivCaptureImage.setTag(fileUri.toString());
                btnCropUserImage.setVisibility(View.VISIBLE);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void setRecentEnrollListAdapter() {
        // Nested scrolling is turned off so the list scrolls together with the outer
        // NestedScrollView.
        rvRecentEnroll.setNestedScrollingEnabled(false);
        recentEnrollListAdapter = new RecentEnrollListAdapter(this, recentEnrollUserArrayList);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        rvRecentEnroll.setLayoutManager(mLayoutManager);
        rvRecentEnroll.setItemAnimator(new DefaultItemAnimator());
        rvRecentEnroll.setAdapter(recentEnrollListAdapter);
    }

    /**
     * Adds the just-enrolled user to the recent list from the saved JSON, scrolls the page to the
     * bottom and shows the list hint. A missing key is logged and nothing is added.
     */
    private void addEnrollUserToList(JSONObject jsonObject) {
        try {
            String firstName = jsonObject.getString("firstname");
            String lastName = jsonObject.getString("lastname");
            String badgeNo = jsonObject.getString("badges");
            String imagePath = jsonObject.getString("picture_path");

            UserInfo userInfo = new UserInfo();
            userInfo.setsFirstName(firstName);
            userInfo.setsLastName(lastName);
            userInfo.setsBadgeNo(badgeNo);
            userInfo.setsImagePath(imagePath);

            recentEnrollListAdapter.add(userInfo);
            svMain.fullScroll(NestedScrollView.FOCUS_DOWN);
            tvRecentEnrollHint.setVisibility(View.VISIBLE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void showAllRecentItems(View view) {
        // Tag 1 means the list is collapsed: show everything and switch the button to "show less"
        // with tag 2; tag 2 does the reverse.
        if ((int) btnShowAll.getTag() == 1) {
            recentEnrollListAdapter.showAll(true);
            toggleShowAllButton(false);
        } else {
            recentEnrollListAdapter.showAll(false);
            toggleShowAllButton(true);
        }
    }

    /**
     * Keeps the button's tag in step with its label, because showAllRecentItems decides what to do
     * from the tag.
     */
    public void toggleShowAllButton(boolean isShowAll) {
        if (isShowAll) {
            btnShowAll.setVisibility(View.VISIBLE);
            btnShowAll.setText(getString(R.string.show_all));
            btnShowAll.setTag(1);
        } else {
            btnShowAll.setVisibility(View.VISIBLE);
            btnShowAll.setText(R.string.show_less);
            btnShowAll.setTag(2);
        }
    }

    /**
     * Returns true when the camera permission is granted.
     */
    private boolean checkCameraPermission() {
        boolean flag = true;
        // When denied, this requests the permission and returns false, so callers do not go ahead
        // in the same call.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            flag = false;
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 112);
        }
        return flag;
    }

    /**
     * NO_WRAP gives a single line with no line breaks; e.g. the bytes 1, 2, 3 encode as "AQID". A
     * null array gives "".
     */
    private static String getBase64Encoded(byte[] imageArray) {
        if (imageArray != null) {
            return Base64.encodeToString(imageArray, Base64.NO_WRAP);
        } else {
            return "";
        }
    }

    /**
     * Text made of only spaces counts as blank; a blank field gets focus and an error message.
     */
    private boolean validateRequiredField(EditText editText) {
        boolean isValid = true;

        if (editText.getText().toString().trim().isEmpty()) {
            isValid = false;
            editText.requestFocus();
            editText.setError(getString(R.string.can_not_be_blank));
        }

        return isValid;
    }

    /**
     * Called from doInBackground. Decodes the bytes and writes them again as JPEG at quality 70 to
     * images/enroll under the files directory, named "Image" plus the current milliseconds.
     * Returns that relative path, e.g. "images/enroll/Image<millis>.jpg", or "" for null input or
     * a failed write.
     */
    private String createImageFile(byte[] imageByteArray) {
        String path = "";

        if (imageByteArray != null) {
            Bitmap photoBitmap = BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.length);
            String dir = activity.getFilesDir() + File.separator;
            File folder = new File(dir + "/images/enroll");
            folder.mkdirs();
            File file = new File(folder, "Image" + System.currentTimeMillis() + ".jpg");
            FileOutputStream fileOutputStream;
            try {
                fileOutputStream = new FileOutputStream(file);
                photoBitmap.compress(Bitmap.CompressFormat.JPEG, 70, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();
                path = "images/enroll/" + file.getName();
            } catch (Exception ex) {
                CrashReport.writeToFile(CrashReport.getStackTrace(ex));
                ex.printStackTrace();
            }
        }

        return path;
    }

    /**
     * Deletes the temp files behind the photo and card views through the URI strings held in their
     * tags.
     */
    private void deleteTempImages() {
        deleteTempFile(ivCaptureImage);
        deleteTempFile(ivCardImage);
    }

    /**
     * A view with no tag has no temp file to delete.
     */
    private void deleteTempFile(ImageView imageView) {
        if (imageView.getTag() != null) {
            Utils.deleteTempFile(Uri.parse((String) imageView.getTag()));
        }
    }

    private void clearFields() {
        etFirstName.setText("");
        etLastName.setText("");
        etBadge.setText("");

        // Setting each spinner to its current position keeps the chosen company, role and group
        // for the next person, while the state spinner goes back to its first entry.
        spCompany.setSelection(spCompany.getSelectedItemPosition());
        spRole.setSelection(spRole.getSelectedItemPosition());
        spAccessGroup.setSelection(spAccessGroup.getSelectedItemPosition());

        etDLExpiration.setText("");
        etAddress1.setText("");
        etAddress2.setText("");
        etCity.setText("");
        spState.setSelection(0);
        etZip.setText("");

        // Files are deleted before the tags are cleared, since the tags are the only record of
        // their URIs here.
        deleteTempImages();
        ivCaptureImage.setTag(null);
        ivCardImage.setTag(null);

        btnCropUserImage.setVisibility(View.INVISIBLE);
        btnCropIdCard.setVisibility(View.INVISIBLE);

        ivCardImage.setImageDrawable(null);
        ivCardImage.setBackgroundColor(ContextCompat.getColor(this, R.color.tab_highlight));

        ivCaptureImage.setImageDrawable(null);
        ivCaptureImage.setBackgroundColor(ContextCompat.getColor(this, R.color.tab_highlight));

        imgFingerprint1.setImageDrawable(null);
        imgFingerprint2.setImageDrawable(null);

        // Also nulls the static arrays, so a leftover photo or template is not sent with the next
        // person.
        disposeByteArrays();
    }

    /**
     * Both the static image arrays and the instance template fields are nulled; this runs after
     * each successful enrollment and in onDestroy.
     */
    private void disposeByteArrays() {
        USER_IMAGE_BYTE_ARRAY = null;
        CARD_IMAGE_BYTE_ARRAY = null;
        FINGER1 = null;
        FINGER2 = null;
    }
}
