/*
 * Runs the vehicle entry or exit screen, where a driver badge is matched to a vehicle that an
 * earlier screen handed over in the "uao" extra. Badge text from OCR, barcode or a
 * password-protected user search reaches launchBadge, which starts UserValidationAsyncTask, and
 * the driver result comes back through showDriverDetails. If both vehicle and driver are allowed,
 * control passes to MultiUserEntryActivity with both objects. On a denial, setDeniedData queues
 * one server record per object and starts a timer that returns to the entry/exit screen. The
 * shared state is uaoVehicle, uaoDriver, vehicleTypeId, bDenied and the global XPressEntry.g_Mode,
 * and uaoVehicle must be set before the driver-result and denial methods run.
 */
package com.melbevio.xpressentry.activity.vehicledriverentry;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.zxing.integration.android.IntentIntegrator;
import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.activity.activitylog.LogHistoryType;
import com.melbevio.xpressentry.activity.activitylog.UserLogFragment;
import com.melbevio.xpressentry.activity.common.BaseActivity;
import com.melbevio.xpressentry.activity.common.ConnectionStatusView;
import com.melbevio.xpressentry.activity.common.UserValidationAsyncTask;
import com.melbevio.xpressentry.activity.entryexitverify.EntryExitVerifyActivity;
import com.melbevio.xpressentry.activity.entryexitverify.SearchUserFragment;
import com.melbevio.xpressentry.activity.multiuserentry.MultiUserEntryActivity;
import com.melbevio.xpressentry.classes.Mode;
import com.melbevio.xpressentry.classes.ServerRequest;
import com.melbevio.xpressentry.classes.ServerSync;
import com.melbevio.xpressentry.classes.UserActivityObject;
import com.melbevio.xpressentry.classes.UserInfo;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.util.Utils;
import com.melbevio.xpressentry.util.XPEPasswordValidator;
import com.melbevio.xpressentry.util.XPETimerUtils;
import com.melbevio.xpressentry.util.XPID200CameraUtil;

import de.hdodenhof.circleimageview.CircleImageView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;

import galvabex.activity.CaptureOcrActivity;

public class VehicleEntryActivity extends BaseActivity {
    private static final String TAG = VehicleEntryActivity.class.getSimpleName();
    /**
     * The camera code links the permission request in ocrScan to onRequestPermissionsResult, and
     * the OCR code tags the result of the capture activity.
     */
    private static final int CAMERA_REQUEST_CODE = 4369;
    private static final int OCR_REQUEST_CODE = 61937;
    ConnectionStatusView connectionStatusView;
    ImageView btnOcrScan, btnBarcodeScan, btnSearch;
    Button btnConfirm;
    TextView tvPresentBadge;
    LinearLayout llMainButtons, llBottomButtons;
    FragmentManager fragmentManager;
    CircleImageView imgLastScanned;

    private Fragment mFragment;

    private BroadcastReceiver receiverUpdateImage;
    /**
     * The default is overwritten in onCreate from the global mode. It chooses the mode to return
     * to, and it is sent with every queued server request.
     */
    Mode m_Mode = Mode.MODE_VEHICLE_ENTRY;
    /**
     * uaoVehicle comes from the launching intent and uaoDriver from showDriverDetails. Once both
     * are non-null, launchBadge ignores further scans and performBack keeps the main buttons
     * hidden.
     */
    UserActivityObject uaoVehicle, uaoDriver;
    /**
     * -1 means no vehicle type, and launchBadge forwards only values above zero.
     */
    int vehicleTypeId = -1;
    /**
     * Once set, both the hardware back press and handleOnScreenPress return straight to the
     * entry/exit screen.
     */
    boolean bDenied = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_entry);

        super.drawerinit();

        // Only the two vehicle modes are kept, and any other global mode is forced to vehicle
        // entry. That guarantees m_Mode is one of two values, which backToEntryExitMode and
        // goToMultiEntryExitMode map to plain or multi-user entry or exit.
        if (XPressEntry.g_Mode == Mode.MODE_VEHICLE_ENTRY)
            setTitle(getString(R.string.vehicle_entry));
        else if (XPressEntry.g_Mode == Mode.MODE_VEHICLE_EXIT)
            setTitle(getString(R.string.vehicle_exit));
        else {
            XPressEntry.g_Mode = Mode.MODE_VEHICLE_ENTRY;
            setTitle(getString(R.string.vehicle_entry));
        }

        m_Mode = XPressEntry.g_Mode;

        btnOcrScan = findViewById(R.id.btnOcrScan);
        btnBarcodeScan = findViewById(R.id.btnScan);
        btnSearch = findViewById(R.id.btnSearch);
        connectionStatusView = findViewById(R.id.connectionStatusView);
        tvPresentBadge = findViewById(R.id.tvPresentBadge);
        btnConfirm = findViewById(R.id.btnConfirm);
        llMainButtons = findViewById(R.id.llButtons);
        llBottomButtons = findViewById(R.id.llBottomButtons);
        // This must follow the findViewById calls, because updateView dereferences the three scan
        // buttons and tvPresentBadge.
        updateView();

        Bundle bundle = new Bundle();
        if (getIntent().getExtras() != null) {
            // With no "uao" extra, uaoVehicle stays null and the status fragment is created with
            // null.
            uaoVehicle = (UserActivityObject) getIntent().getSerializableExtra("uao");
            if (uaoVehicle != null) {
                setDriverScan(uaoVehicle.getVehicleTypeId());
                showBackButton(true);
                bundle.putSerializable("uao", uaoVehicle);
            }
        }

        fragmentManager = getFragmentManager();
        // The fragment is added under its TAG, so openFragment, backToVehicleEntry and
        // showDriverDetails can find it again by tag.
        mFragment = VehicleScanStatusFragment.newInstance(uaoVehicle, 1);
        fragmentManager.beginTransaction().add(R.id.frameContainer, mFragment, VehicleScanStatusFragment.TAG).commit();

        // The first status comes from the global connection flag, and later changes arrive through
        // updateUI.
        connectionStatusView.updateStatus(XPressEntry.g_bConnectedToServer ? "com.melbevio.xpressentry.action.server_connected" : "com.melbevio.xpressentry.action.server_disconnected");

        connectionStatusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap refreshes lists from the server only when this preference is true, and it
                // defaults to false.
                if (prefs.getBoolean("update_lists_on_double_click", false))
                    updateFromServer();
            }
        });

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToEntryExitMode();
            }
        });
    }

    /**
     * Checks the vehicle first, then the driver, and falls back to a combined message when both
     * are allowed. Both objects must be non-null. For example, an allowed vehicle with driver
     * reason "Badge Expired" yields the localized badge_expired string, title-cased. An unlisted
     * reason passes through as raw text and is then title-cased.
     */
    public String getDeniedReason() {
        String sValue;
        if (!uaoVehicle.isAllowed()) {
            sValue = getString(R.string.invalid_vehicle);
        } else if (!uaoDriver.isAllowed()) {
            if (uaoDriver.getInvalidReasonText().isEmpty())
                sValue = getString(R.string.invalid_driver);
            else {
                // This is an exact, case-sensitive match, so "badge expired" in another case falls
                // to the default branch.
                switch (uaoDriver.getInvalidReasonText()) {
                    case "ACCESS DENIED TO READER":
                        sValue = getString(R.string.access_denied_to_reader);
                        break;
                    case "ACCESS DENIED TO ZONE":
                        sValue = getString(R.string.access_denied_to_zone);
                        break;
                    case "Badge Not Activated":
                        sValue = getString(R.string.badge_not_activated);
                        break;
                    case "Badge Expired":
                        sValue = getString(R.string.badge_expired);
                        break;
                    case "User Not Found":
                        sValue = getString(R.string.user_Not_Found);
                        break;
                    case "NOT AT THIS TIME":
                        sValue = getString(R.string.not_at_this_time);
                        break;
                    case "NO VEHICLE PERMISSION":
                        sValue = getString(R.string.no_vehicle_permission);
                        break;
                    default:
                        sValue = uaoDriver.getInvalidReasonText();
                }
                sValue = Utils.toTitleCase(sValue);
            }
        } else {
            sValue = getString(R.string.invalid_vehicle_driver);
        }
        return sValue;
    }

    public void setTimer() {
        // On finish, the callback cancels the shared timer before leaving, so no timer outlives
        // the screen.
        XPETimerUtils.get(). setTimer(this, 0, new XPETimerUtils.TimerCallback()
        {
            @Override
            public void onFinish()
            {
                XPETimerUtils.get().cancelTimer();
                backToEntryExitMode();
            }
        }).startTimer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new receiver is registered on every resume and unregistered in onPause. Nulling the
        // field there stops a second onPause from unregistering twice.
        registerReceiver(receiverUpdateImage = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                showLastScannedUserImage(imgLastScanned);
                connectionStatusView.updateStatus("com.melbevio.xpressentry.action.update_queue_counter");
            }
        }, new IntentFilter("updateImage"));

        // Refreshes the queue counter at once, since broadcasts sent while paused were missed.
        connectionStatusView.updateStatus("com.melbevio.xpressentry.action.update_queue_counter");
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (receiverUpdateImage != null) {
            unregisterReceiver(receiverUpdateImage);
            receiverUpdateImage = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.base_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The counter item's action view holds the last-scanned image. The reference is refreshed
        // each time the menu is prepared, and the broadcast receiver uses it.
        MenuItem item = menu.findItem(R.id.menu_item_counter);
        FrameLayout rootView = (FrameLayout) item.getActionView();
        imgLastScanned = rootView.findViewById(R.id.imgMenuLastScanned);
        imgLastScanned.setPadding(5, 5, 5, 5);
        imgLastScanned.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        showLastScannedUserImage(imgLastScanned);

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Without camera permission, this requests it and returns, and the scan continues in
     * onRequestPermissionsResult only if the user grants it.
     */
    public void ocrScan(View view) {

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

            requestPermissions(
                    new String[]{android.Manifest.permission.CAMERA},
                    CAMERA_REQUEST_CODE);
            return;
        }
        startOcrCaptureActivityForResult();
    }

    private void startOcrCaptureActivityForResult() {
        try {
            // The lookup uses this exact name with no parameters. Renaming the method makes
            // getDeclaredMethod throw, and the catch only logs, so no OCR capture would start.
            Method method = VehicleEntryActivity.class.getDeclaredMethod("startOcrCaptureActivityForResult");
            if (XPID200CameraUtil.IsXPID200BarcodeOff(this, method, this, null)) {
                Intent intent = new Intent(this, CaptureOcrActivity.class);
                startActivityForResult(intent, OCR_REQUEST_CODE);
            }
        } catch (Exception e) {
            Log.e(TAG, "startOcrCaptureActivityForResult: ", e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == CAMERA_REQUEST_CODE) {
            // Only the first result is checked, because only the camera permission is requested.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                startOcrCaptureActivityForResult();
            else
                Toast.makeText(this, getString(R.string.permission_denied_to_camera), Toast.LENGTH_SHORT).show();
        }
    }
    public void barcodeScan(View view) {
        // While bdisableScanSync is set, the barcode button does nothing.
        if (!XPressEntry.bdisableScanSync) {
            try {
                // getMethod finds only public methods, so barcodeScan must stay public and keep
                // its View parameter, which is passed along in the argument array.
                Method method = VehicleEntryActivity.class.getMethod("barcodeScan", View.class);
                if (XPID200CameraUtil.IsXPID200BarcodeOff(this, method, VehicleEntryActivity.this, new Object[]{view})) {
                    IntentIntegrator intentIntegrator = new IntentIntegrator(this);
                    intentIntegrator.setOrientationLocked(false);
                    intentIntegrator.initiateScan();
                }
            } catch (Exception e) {
                Log.e(TAG, "barcodeScan: ", e);
            }
        }
    }


    /**
     * The search view opens only after a successful password check for MODE_SEARCH_USER, and a
     * failed check leaves the screen unchanged.
     */
    public void searchUser(View view) {
        XPEPasswordValidator.getInstance().validatePassword(Mode.MODE_SEARCH_USER, this,
                new XPEPasswordValidator.ValidatorCallback() {
                    @Override
                    public void onResult(boolean validated) {
                        if (validated) {
                            openSearchFragment();
                        }
                    }
                });
    }

    @Override
    public void updateUI(Intent intent) {
        super.updateUI(intent);

        if (intent.getAction() != null) {
            // The reader profile action refreshes the last-scanned image, and every other action
            // goes to the status view. Button visibility is then re-evaluated, because feature
            // settings may have changed.
            if (intent.getAction().equalsIgnoreCase("com.melbevio.xpressentry.action.update_reader_profile"))
                showLastScannedUserImage(imgLastScanned);
            else
                connectionStatusView.updateStatus(intent.getAction());

            updateView();

            // A pending handheld wipe triggers a full reset and closes every activity in the task.
            if (XPressEntry.bwipeHandheldSync) {
                XPressEntry.RunFullResetAndUpdate(true);
                activity.finishAffinity();
            }
        }
    }

    private Fragment getCurrentFragment() {
        // The current fragment is whichever one was added last to frameContainer and not yet
        // removed, so a hidden status fragment still counts if it is on top.
        return fragmentManager.findFragmentById(R.id.frameContainer);
    }

    /**
     * Each scan button is shown or removed according to its own feature check. The badge prompt
     * then pulses without end, growing and shrinking in reverse, until onDestroy cancels it.
     */
    public void updateView() {
        if (XPressEntry.getInstance().checkUseBarcode()) btnBarcodeScan.setVisibility(View.VISIBLE);
        else btnBarcodeScan.setVisibility(View.GONE);

        if (XPressEntry.getInstance().checkUseOcrScan())
            btnOcrScan.setVisibility(View.VISIBLE);
        else btnOcrScan.setVisibility(View.GONE);

        if (XPressEntry.getInstance().checkSearchIsEnabled()) btnSearch.setVisibility(View.VISIBLE);
        else btnSearch.setVisibility(View.GONE);

        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.enlarge);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(Animation.INFINITE);
        tvPresentBadge.startAnimation(animation);
    }

    private void openSearchFragment() {
        // The main buttons and prompt are hidden here and restored by backToVehicleEntry.
        llMainButtons.setVisibility(View.GONE);
        tvPresentBadge.setVisibility(View.GONE);
        openFragment(new SearchUserFragment(), "SearchUserFragment", true, 123);
    }


    /**
     * Does nothing if the status fragment is not found by tag. Otherwise the new fragment is added
     * over it and the status fragment is only hidden, so its state survives. When requested, the
     * status fragment becomes the target, with the given request code, so the new fragment can
     * report back to it.
     */
    private void openFragment(Fragment fragment, String fragmentName, boolean isContainSetTarget, int requestCode) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.addToBackStack(VehicleScanStatusFragment.TAG);
        Fragment preFragment = fragmentManager.findFragmentByTag(VehicleScanStatusFragment.TAG);
        if (preFragment != null) {
            if (isContainSetTarget) fragment.setTargetFragment(preFragment, requestCode);
            ft.add(R.id.frameContainer, fragment, fragmentName);
            ft.hide(preFragment);
            ft.addToBackStack(VehicleScanStatusFragment.TAG);
            ft.commit();
        }
    }

    @Override
    public void popBackFragmentBaseActivity() {
        // Only the status and search fragments get this screen's back handling, and others use the
        // base behavior.
        if (getCurrentFragment() instanceof VehicleScanStatusFragment || getCurrentFragment() instanceof SearchUserFragment) {
            backFromFragment();
        } else {
            super.popBackFragmentBaseActivity();
        }
    }

    public void backToEntryExitMode() {
        XPETimerUtils.get().cancelTimer();
        BaseActivity baseActivity = (BaseActivity) activity;
        // Vehicle entry maps to plain entry, and vehicle exit, the only other possible m_Mode,
        // maps to plain exit.
        XPressEntry.g_Mode = (m_Mode == Mode.MODE_VEHICLE_ENTRY ? Mode.MODE_ENTRY : Mode.MODE_EXIT);
        baseActivity.switchingModes = true;
        Intent intent = new Intent(activity, EntryExitVerifyActivity.class);
        startActivity(intent);
        // finishAffinity closes this screen and the rest of the task, so back cannot return here.
        activity.finishAffinity();
    }

    public void goToMultiEntryExitMode() {
        BaseActivity baseActivity = (BaseActivity) activity;
        // Both objects travel as extras, so the multi-user screen starts with the vehicle and
        // driver already known.
        XPressEntry.g_Mode = (m_Mode == Mode.MODE_VEHICLE_ENTRY ? Mode.MODE_MULTI_USER_ENTRY : Mode.MODE_MULTI_USER_EXIT);
        baseActivity.switchingModes = true;
        Intent intent = new Intent(activity, MultiUserEntryActivity.class);
        intent.putExtra("uao_vehicle", uaoVehicle);
        intent.putExtra("uao_driver", uaoDriver);
        startActivity(intent);
        activity.finishAffinity();
    }

    @Override
    public void onBackPressed() {
        // System back always goes through the fragment logic rather than finishing the activity
        // directly.
        backFromFragment();
    }

    public void backFromFragment() {
        // The keyboard is hidden first, since the search fragment may have had focus.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        Fragment searchUserFragment = null;
        // With any other fragment on top, back does nothing here.
        if (getCurrentFragment() instanceof VehicleScanStatusFragment) {
            handleHardwareBackPress();
        } else if (getCurrentFragment() instanceof SearchUserFragment) {
            searchUserFragment = getFragmentManager().findFragmentByTag("SearchUserFragment");
        }

        if (searchUserFragment != null && searchUserFragment.isVisible()) {
            backToVehicleEntry();
        }
    }

    public void backToVehicleEntry() {
        // popBackStackImmediate with a null name and INCLUSIVE clears the whole back stack at
        // once. The status fragment is then looked up again and put back into the container.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        mFragment = getFragmentManager().findFragmentByTag(VehicleScanStatusFragment.TAG);
        if (mFragment != null) {
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.frameContainer, mFragment, VehicleScanStatusFragment.TAG)
                    .commit();
        }

        llMainButtons.setVisibility(View.VISIBLE);
        tvPresentBadge.setVisibility(View.VISIBLE);
    }

    /**
     * Back works in two steps unless the entry was denied. The first press swaps the main buttons
     * for the cancel-confirm button, and a second press while it shows hides it again. Pressing
     * the button itself leaves through backToEntryExitMode.
     */
    public void handleHardwareBackPress()
    {
        if (bDenied) backToEntryExitMode();
        else
        {
            if (btnConfirm.getVisibility() == View.VISIBLE)
            {
                performBack();
            } else
            {
                showCancelConfirmButton();
            }
        }
    }

    public void handleOnScreenPress()
    {
        if (bDenied) backToEntryExitMode();
    }

    private void performBack()
    {
        btnConfirm.setVisibility(View.GONE);
        // The main buttons come back only while the vehicle–driver pair is incomplete.
        if (uaoVehicle != null && uaoDriver != null) ;
        else
            llMainButtons.setVisibility(View.VISIBLE);
    }

    public void showCancelConfirmButton()
    {
        btnConfirm.setText(R.string.cancel_confirm);
        btnConfirm.setBackground(ContextCompat.getDrawable(activity, R.drawable.button_confirm_cancel));
        btnConfirm.setTextColor(ContextCompat.getColor(activity, R.color.white));
        btnConfirm.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the buttons' layout space, so the screen does not shift
        // while confirm is shown.
        llMainButtons.setVisibility(View.INVISIBLE);
    }


    public void submitBadge(boolean isSearch, String badgeText) {
        // Empty text is ignored, and null text would throw on isEmpty.
        if (!badgeText.isEmpty()) launchBadge(isSearch, badgeText, new Bundle());
    }

    public void submitBadgeOfSearchedUser(UserInfo user, boolean isSearch) {
        // The searched user's details ride along under "user_details", and the view then returns
        // from search to the status fragment. A null user only shows a toast.
        if (user != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("user_details", user);
            launchBadge(isSearch, user.getsBadgeNo(), bundle);
            backToVehicleEntry();
        } else
            Toast.makeText(getApplicationContext(), getString(R.string.please_input_tag_id), Toast.LENGTH_LONG).show();
    }

    public void setDriverScan(int typeId) {
        // Stores the vehicle type forwarded with the next validation, and -1 clears it.
        vehicleTypeId = typeId;
    }

    /**
     * Marks the screen denied, hides the scan controls, replaces any running timer with a fresh
     * one, plays the denial sound and queues both denial records. Both uaoVehicle and uaoDriver
     * must be non-null first.
     */
    public void setDeniedData() {
        bDenied = true;
        setDriverScan(-1);
        tvPresentBadge.setVisibility(View.GONE);
        llMainButtons.setVisibility(View.GONE);
        XPETimerUtils.get().cancelTimer();
        setTimer();
        //sound
        XPressEntry.getInstance().playReaderValidationSound(2);
        submitDeniedVehicleAndDriver();
    }

    private void launchBadge(boolean isSearch, String badgeText, Bundle bundle)    {
        // Once both objects exist, further badges are ignored.
        if (uaoVehicle == null || uaoDriver == null) {

            // The global facility code is read and then cleared, so it is used by this validation
            // only and then reset.
            String nameList = XPressEntry.g_FacilityCode;
            XPressEntry.g_FacilityCode = "";
            if (bundle != null) {
                bundle.putBoolean("search", isSearch);
                if (vehicleTypeId > 0) bundle.putInt("vehicle_type_id", vehicleTypeId);
            }

            UserValidationAsyncTask userValidationAsyncTask = new UserValidationAsyncTask(this, bundle);
            // The task runs on the shared thread pool with the badge text and the facility code as
            // its two arguments.
            userValidationAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, badgeText, nameList);
        }
    }

    public void showDriverDetails(UserActivityObject uao, int userId) {
        // uaoVehicle must already be set, or the allowed check throws. If either object is denied,
        // the status fragment shows the details, and it must exist under its tag for the cast call
        // to succeed.
        uaoDriver = uao;
        if (uaoVehicle.isAllowed() && uaoDriver.isAllowed())
            goToMultiEntryExitMode();
        else {
            VehicleScanStatusFragment fragment = (VehicleScanStatusFragment) fragmentManager.findFragmentByTag(VehicleScanStatusFragment.TAG);
            fragment.showVehicleDriverDetails(uao, userId);
        }
    }

    private void submitDeniedVehicleAndDriver() {
        int vehicleId = uaoVehicle.getVehicleId();
        int driverId = uaoDriver.getUserID();
        ArrayList<UserActivityObject> list = new ArrayList<>();

        String format;
        String messageContent = uaoDriver.getMessageContent();

        // Each record blames the other party when its own object is allowed. An allowed driver
        // records the vehicle as invalid, and a denied driver records its own reason.
        if (uaoDriver.isAllowed())
            format = "Vehicle Entry Denied - " + getResources().getString(R.string.invalid_vehicle);
        else
            format = "Vehicle Entry Denied - " + uaoDriver.getInvalidReasonText();

        // The ids are appended as key=value pairs. With vehicle 12 and driver 34, an allowed
        // driver gets "Vehicle Entry Denied - " plus the invalid_vehicle text plus
        // "&vehicle_id=12&driver_id=34".
        format = format + "&vehicle_id=" + vehicleId + "&driver_id=" + driverId;
        uaoDriver.setMessageContent(format);

        list.add(uaoDriver);

        messageContent = uaoVehicle.getMessageContent();

        if (uaoVehicle.isAllowed())
            format = "Vehicle Entry Denied - " + getResources().getString(R.string.invalid_driver);
        else
            format = "Vehicle Entry Denied - " + uaoVehicle.getInvalidReasonText();

        format = format + "&vehicle_id=" + vehicleId + "&driver_id=" + driverId;
        uaoVehicle.setMessageContent(format);

        // Only the vehicle record is renamed to VEHICLE_ACCESS, and the driver record keeps its
        // own request name.
        uaoVehicle.setRequestName("VEHICLE_ACCESS");

        list.add(uaoVehicle);

        // The driver record comes first in the list, so it is queued before the vehicle record.
        syncEntriesToServer(list);
    }

    private void syncEntriesToServer(ArrayList<UserActivityObject> list) {
        //current time in UTC for all queued entries
        String str_time = XPressEntry.getInstance().getCurrentTimeInUTC(Locale.US);

        for (int i = 0; i < list.size(); i++) {
            UserActivityObject obj = list.get(i);
            ServerRequest request = new ServerRequest();

            request.setRequestName(obj.getRequestName());
            request.setHostName(obj.getHostName());
            // Every request carries this screen's vehicle mode rather than the object's own mode.
            request.setMode(m_Mode);

            request.setUserId(obj.getUserID());
            request.setDoorID(obj.getDoorID());
            request.setReaderID(obj.getReaderID());
            request.setBadgeNo(obj.getBadgeNo());

            request.setMessageContent(obj.getMessageContent());

            request.setRawBadgeData(obj.getRawScan());

            request.setSearch(obj.getSearched());

            request.setTime(str_time);

            // A new ServerSync is created for each request, and each one queues a single entry.
            ServerSync serverSync = new ServerSync(this);
            serverSync.enqueueRequest(request);
        }
    }

    public void openLogFragment(View view) {
        // This acts as a toggle: if the log is already shown, popping its back stack entry closes it.
        if (getFragmentManager().findFragmentByTag("user_log_fragment") == null) {
            showLogFragment();
        } else {
            getFragmentManager().popBackStack();
        }
    }

    /**
     * The log goes into slideContainer, separate from frameContainer, so the scan fragments stay
     * in place beneath it. It slides in from the right, and when popped it slides out to the
     * right.
     */
    private void showLogFragment() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.animator.enter_from_right, 0, 0, R.animator.exit_to_right);
        ft.replace(R.id.slideContainer, UserLogFragment.newInstance(true, LogHistoryType.ACTIVITY_HISTORY), "user_log_fragment").addToBackStack(VehicleScanStatusFragment.TAG).commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the infinite pulse started in updateView when the screen is destroyed.
        if (tvPresentBadge.getAnimation() != null)
            tvPresentBadge.getAnimation().cancel();
    }
}
