/*
 * Runs the multi-user entry and exit screen. It hosts a MultiUserEntryFragment in frameContainer
 * and lays search, validation, temperature, user-validation and form screens over it, with the
 * activity log sliding into slideContainer. Badge strings arrive from keyboard-wedge key events,
 * OCR capture, barcode scans or a user search. submitBadge drops driver-licence strings and hands
 * the rest, with the global facility code, to UserValidationAsyncTask. The menu counter shows how
 * many items are queued, coloured by the first denied item, or shows the last scanned image when
 * the count is zero. When the launching intent carries both a vehicle and a driver object, back
 * navigation returns to EntryExitVerifyActivity instead of the entry fragment.
 */
package com.melbevio.xpressentry.activity.multiuserentry;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.activity.activitylog.LogHistoryType;
import com.melbevio.xpressentry.activity.activitylog.UserLogFragment;
import com.melbevio.xpressentry.activity.common.BaseActivity;
import com.melbevio.xpressentry.activity.common.CustomColorRetriever;
import com.melbevio.xpressentry.activity.common.UserValidationAsyncTask;
import com.melbevio.xpressentry.activity.common.UserValidationFragment;
import com.melbevio.xpressentry.activity.entryexitverify.EntryExitVerifyActivity;
import com.melbevio.xpressentry.activity.entryexitverify.FormFieldFragment;
import com.melbevio.xpressentry.activity.entryexitverify.SearchUserFragment;
import com.melbevio.xpressentry.classes.Mode;
import com.melbevio.xpressentry.classes.UserActivityObject;
import com.melbevio.xpressentry.classes.UserInfo;
import com.melbevio.xpressentry.classes.WiegandBadgeInput;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.util.XPEPasswordValidator;
import com.melbevio.xpressentry.util.XPETimerUtils;
import com.melbevio.xpressentry.util.XPID200CameraUtil;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import galvabex.activity.CaptureOcrActivity;

// Called when user is in MultiUser Mode
public class MultiUserEntryActivity extends BaseActivity {

    private static final String TAG = MultiUserEntryActivity.class.getSimpleName();
    FragmentManager fragmentManager;
    TextView tvCount;
    TextView tvMenuCounter;
    CircleImageView imgLastScanned;
    /**
     * Set only while submitBadge runs. If a call arrives while it is set, the call shows a toast,
     * clears the flag and drops its tag.
     */
    private boolean bWorking = false;
    /**
     * Holds the entry fragment added in onCreate. backToMultiUserEntry fetches it again by tag, so
     * the reference follows the fragment manager's copy.
     */
    private Fragment mFragment;
    private BroadcastReceiver receiverUpdateImage;
    /**
     * Created and registered only when the external devices preference is on, and unregistered in
     * onDestroy rather than onPause.
     */
    BroadcastBluetoothReceiver broadcastBluetoothReceiver;
    private ImageView imgBluetoothIcon;
    MenuItem menuItemSubmit;
    MenuItem itemBluetooth;

    // for vehicle ==
    UserActivityObject uaoVehicle, uaoDriver;
    /**
     * True only when the launching intent held both a vehicle and a driver object. Back, timeout
     * and validation exits then leave for EntryExitVerifyActivity instead of returning to the
     * entry fragment.
     */
    private boolean isVehicleEntry = false;
    /**
     * Fixed in onCreate from the global mode. Later toggles through switchModeUI change only the
     * global mode, so getVehicleData and backToEntryExitMode see the mode the screen opened with.
     */
    Mode m_Mode = Mode.MODE_MULTI_USER_ENTRY;
    /**
     * Stored by openValidation so MultiUserValidationFragment can read the list and status back
     * through the getters below.
     */
    List<MultiUserItem> multiUserItemList;
    int accessStatus;
    // end ==

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_multi_user_entry);

        setTitle(getString(R.string.multi_entry_mode));

        super.drawerinit();

        // Any other global mode is coerced to multi-user entry, so m_Mode and the title logic only
        // ever see one of the two multi-user modes.
        if (XPressEntry.g_Mode != Mode.MODE_MULTI_USER_ENTRY && XPressEntry.g_Mode != Mode.MODE_MULTI_USER_EXIT)
            XPressEntry.g_Mode = Mode.MODE_MULTI_USER_ENTRY;

        m_Mode = XPressEntry.g_Mode;

        // Must run before the fragment is created, because it sets isVehicleEntry and fills the
        // bundle that the fragment receives.
        Bundle bundle = getBundleExtras();

        fragmentManager = getFragmentManager();
        mFragment = MultiUserEntryFragment.newInstance(bundle);
        // Every later lookup, and the back-stack name used by openFragment and showLogFragment,
        // relies on the tag "MultiUserEntryFragment".
        fragmentManager.beginTransaction().add(R.id.frameContainer, mFragment, "MultiUserEntryFragment").commit();

        // These point at the views in the activity layout. onPrepareOptionsMenu later rebinds
        // tvCount to the copy inside the menu's counter action view.
        tvCount = findViewById(R.id.tvCount);
        tvMenuCounter = findViewById(R.id.tvMenuCounter);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.base_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The counter item's action view holds both the count text and the last-scanned image.
        // Re-pointing tvCount here makes updateCount write to the menu. imgLastScanned is assigned
        // only here, so switchCountView and showDoneTickForTemp need the menu to have been
        // prepared first.
        FrameLayout fl = (FrameLayout) menu.findItem(R.id.menu_item_counter).getActionView();
        menuItemSubmit = menu.findItem(R.id.menu_item_submit);

        itemBluetooth = menu.findItem(R.id.menu_item_bluetooth);
        tvCount = fl.findViewById(R.id.tvCount);
        imgLastScanned = fl.findViewById(R.id.imgMenuLastScanned);
        imgLastScanned.setPadding(5, 5, 5, 5);
        imgLastScanned.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLogFragment(null);
            }
        });

        showLastScannedUserImage(imgLastScanned);
        // The Bluetooth item is shown only when the external devices preference is on, and a tap
        // asks the devices to connect by broadcast.
        boolean showBluetoothOption = prefs.getBoolean("enable_external_devices_setup", false);
        if (itemBluetooth != null && showBluetoothOption) {
            itemBluetooth.setVisible(true);
            FrameLayout frameLayoutBluetooth = (FrameLayout) itemBluetooth.getActionView();
            imgBluetoothIcon = frameLayoutBluetooth.findViewById(R.id.imgBluetoothIcon);

            imgBluetoothIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent broadcastIntent = new Intent("com.melbevio.xpressentry.action.connect_ble_health_devices");
                    sendBroadcast(broadcastIntent);
                }
            });

            // The long press is wired only when the version check returns something other than -1.
            // A result of 1 or 2 picks one of two activity class paths in the companion package.
            // Any other result starts the intent with no component set.
            if (XPressEntry.CheckBLEKeylinkMinVersion(this) != -1) {
                imgBluetoothIcon.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        Intent dhsIntent = new Intent();
                        if (XPressEntry.CheckBLEKeylinkMinVersion(MultiUserEntryActivity.this) == 1) {
                            dhsIntent.setComponent(new ComponentName("com.melbevio.keylink", "com.melbevio.keylink.externaldevices.ExternalDevicesActivity"));
                        } else if (XPressEntry.CheckBLEKeylinkMinVersion(MultiUserEntryActivity.this) == 2) {
                            dhsIntent.setComponent(new ComponentName("com.melbevio.keylink", "com.melbevio.keylink.ui.activities.ExternalDevicesActivity"));
                        }
                        startActivity(dhsIntent);
                        return true;
                    }
                });
            }
        }

        // In vehicle mode the count is forced back to 1 each time the menu is prepared.
        checkCountForVehicleEntry();

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_bluetooth) {
            Intent broadcastIntent = new Intent("com.melbevio.xpressentry.action.connect_ble_health_devices");
            sendBroadcast(broadcastIntent);
            return true;
        }
        if (item.getItemId() == R.id.menu_item_submit) {
            // The submit tick only acts while the temperature fragment is current, but the click
            // is reported as handled either way.
            if (getCurrentFragment() instanceof MultiUserTemperatureFragment) {
                // Proceed with AccessVeritication with body temperature
                MultiUserTemperatureFragment multiUserTemperatureFragment = ((MultiUserTemperatureFragment) getCurrentFragment());
                multiUserTemperatureFragment.submitForm(false);
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    public void updateCount(int count, List<MultiUserItem> list) {
        tvCount.setText(String.valueOf(count));
        // The tag keeps the count as an Integer so it can be read back without parsing the text.
        tvCount.setTag(count);

        updateCountColor(list);

        // A zero count swaps the number for the last scanned user's image, and any other count
        // shows the number.
        if (count == 0) switchCountView(false);
        else switchCountView(true);
    }

    public void updateCountColor(List<MultiUserItem> list) {
        // Starts with the valid colour, then scans the list in order. The first item whose message
        // is not ALLOW, or that has a Deny temperature status while temperature scanning is on,
        // sets the invalid colour and ends the loop. For example, in [ALLOW, ALLOW with Deny
        // temperature, DENIED] the second item wins and its message "ALLOW" is passed to
        // GetInvalidColor. An empty list keeps the valid colour.
        changeCountColor(CustomColorRetriever.GetValidColor(prefs).BackColor());

        for (int i = 0; i < list.size(); i++) {
            MultiUserItem obj = list.get(i);
            UserActivityObject userActivityObject = obj.getUserActivityObject();
            if (!userActivityObject.getMessageContent().equalsIgnoreCase("ALLOW")) {
                changeCountColor(CustomColorRetriever.GetInvalidColor(prefs, userActivityObject.getMessageContent()).BackColor());
                break;
            } else {
                // The temperature status is checked only for allowed items and only when
                // multi-user temperature scanning is on. A null status never turns the counter
                // red.
                if (XPressEntry.getInstance().scanMultiUserTemperature()) {
                    if (obj.getTemperatureStatus() != null && obj.getTemperatureStatus().equalsIgnoreCase("Deny")) {
                        changeCountColor(CustomColorRetriever.GetInvalidColor(prefs, userActivityObject.getMessageContent()).BackColor());
                        break;
                    }
                }
            }
        }
    }

    public void changeCountColor(int color) {
        tvCount.setTextColor(color);
    }

    public void switchCountView(boolean count) {
        if (count) {
            tvCount.setVisibility(View.VISIBLE);
            imgLastScanned.setVisibility(View.GONE);
        } else {
            imgLastScanned.setVisibility(View.VISIBLE);
            showLastScannedUserImage(imgLastScanned);
            tvCount.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Wedge readers type characters as ACTION_MULTIPLE events and then send a submit key. On
        // the key's release the buffered text is submitted and cleared. The key's ACTION_DOWN
        // falls through to super.
        if (WiegandBadgeInput.checkValidSubmitKey(event)) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                Log.i("key pressed", String.valueOf(event.getKeyCode()));
                submitBadge(false, m_KeyboardInput);
                m_KeyboardInput = "";
                return true;
            }
        } else if (event.getAction() == KeyEvent.ACTION_MULTIPLE) {
            // The carriage return is stripped so it never becomes part of the badge string.
            // Returning true keeps the characters out of any focused view.
            if (event.getCharacters().length() > 0) {
                // this is typing in editfield
                String sBuff = event.getCharacters();

                // fix for enter key
                sBuff = sBuff.replace("\r", "");

                // Allow edit field to look like prompt
                m_KeyboardInput += sBuff;
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    public void ocrScan(View view) {
        // Without the camera permission, the request result arrives in onRequestPermissionsResult,
        // which starts the capture only if the first grant result is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, XPressEntry.REQ_CODE_OCR_CAMERA_PERMISSION);
        } else {
            startOcrCaptureActivityForResult();
        }

    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == XPressEntry.REQ_CODE_OCR_CAMERA_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startOcrCaptureActivityForResult();
            } else {
                Toast.makeText(this, getString(R.string.permission_denied_to_camera), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * IsXPID200BarcodeOff gets a reflective handle to this same method, and capture starts only
     * when it returns true. getDeclaredMethod is needed because this method is private. Reflection
     * errors are only logged.
     */
    private void startOcrCaptureActivityForResult() {
        try {
            if (XPID200CameraUtil.IsXPID200BarcodeOff(this, MultiUserEntryActivity.class.getDeclaredMethod("startOcrCaptureActivityForResult",new Class[]{}), this, null)) {
                Intent intent = new Intent(this, CaptureOcrActivity.class);
                // Request code 61937 is matched in onActivityResult to tell OCR results apart from
                // ZXing results.
                startActivityForResult(intent, 61937);
            }
        } catch (Exception e) {
            Log.e(TAG, "startOcrCaptureActivityForResult: ", e);
        }
    }
    public void barcodeScan(View view) {
        // Barcode scanning is skipped entirely while bdisableScanSync is set. getMethod works here
        // because barcodeScan is public, and the view is passed along as the argument array.
        if (!XPressEntry.bdisableScanSync) {
            try {
                if (XPID200CameraUtil.IsXPID200BarcodeOff(this, MultiUserEntryActivity.class.getMethod("barcodeScan", View.class), this, new Object[]{view})) {
                    IntentIntegrator integrator = new IntentIntegrator(this);
                    integrator.setOrientationLocked(false);
                    integrator.initiateScan();
                }
            } catch (Exception e) {
                Log.e(TAG, "barcodeScan: ", e);
            }
        }
    }

    public void searchUser(View view) {
        // The search screen opens only when the password validator's callback reports true.
        XPEPasswordValidator.getInstance().validatePassword(Mode.MODE_SEARCH_USER, this, isValid -> {
            if(isValid) openSearchFragment();
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Any returning result first dismisses the validation screen if it is current, so the new
        // badge is processed on the entry view.
        backToMultiUserEntryFromValidation();

        // OCR text is submitted as is, and a cancelled capture is ignored.
        if (requestCode == 61937) {
            if (resultCode == Activity.RESULT_OK) {
                submitBadge(false, intent.getStringExtra("SCAN_RESULT"));
            }
        } else {
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            // Scan contents that start with "@" are ignored here, so licence barcodes from the
            // scanner never reach submitBadge.
            if (scanResult != null && scanResult.getContents() != null && !scanResult.getContents().startsWith("@")) {
                String sResult = scanResult.getContents();
                String sCleanupResult = XPressEntry.getInstance().applyRegexPostfixPrefix(sResult, true);
                // An empty cleaned result shows a toast but is still passed on. submitBadge does
                // nothing with an empty string apart from clearing bWorking.
                if (TextUtils.isEmpty(sCleanupResult)) {
                    Toast.makeText(this, this.getString(R.string.please_present_a_valid_badge), Toast.LENGTH_SHORT).show();
                }

                submitBadge(false, sCleanupResult);
            }
        }
    }

    public void backToMultiUserEntryFromValidation() {
        if (getCurrentFragment() instanceof MultiUserValidationFragment) {
            Fragment fragment = getFragmentManager().findFragmentByTag("MultiUserValidationFragment");
            if (fragment != null && fragment.isVisible()) {
                backToMultiUserEntry();
            }
            // The timer is cancelled whenever the validation fragment is current, even when it is
            // not visible and no navigation happens.
            XPETimerUtils.get().cancelTimer();
        }
    }

    public void submitBadgeOfSearchedUser(UserInfo userInfo, boolean bCurrentFacility) {
        if (userInfo != null) {
            Bundle bundle = new Bundle();
            // The bundle carries the searched user's details. The search flag is added later in
            // submitBadgeAndReturnToMultiEntryView, and a null user gets a toast instead.
            bundle.putParcelable("user_details", userInfo);
            //Got badge number so re-evaluate and process as normal
            submitBadgeAndReturnToMultiEntryView(bCurrentFacility, userInfo.getsBadgeNo(), bundle);
            backToMultiUserEntry();
        } else
            Toast.makeText(getApplicationContext(), getString(R.string.please_input_tag_id), Toast.LENGTH_LONG).show();
    }

    public void submitBadge(boolean bCurrentFacility, String sTagID) {
        if (bWorking) {
            Toast.makeText(getApplicationContext(), getString(R.string.please_input_tag_id), Toast.LENGTH_LONG).show();
            bWorking = false;
            return;
        }

        // An empty tag skips all processing and only clears the flag at the end.
        if (!sTagID.equals("")) {
            bWorking = true;

            //Detect whether we have Drivers License string
            if (sTagID.startsWith("@") || sTagID.startsWith("%")) {
                //This is likely a DL.
                if (dlParser != null && dlParser.checkValidLicenseNumber(sTagID)) {
                    bWorking = false;
                    return;
                } else {
                    // The length check keeps substring(0, 8) from throwing on short licence
                    // strings.
                    if (sTagID.length() >= 8 && sTagID.substring(0, 8).contains("ANSI")) {
                        String temp = sTagID.substring(0, 8);
                        temp = temp.replaceAll("ANSI", "ANSI ");
                        temp += sTagID.substring(8);

                        if (dlParser != null && dlParser.checkValidLicenseNumber(temp)) {
                            bWorking = false;
                            return;
                        }
                    }

                    Toast.makeText(getApplicationContext(), getString(R.string.trying_to_parse_Driver_License_failed), Toast.LENGTH_LONG).show();
                    bWorking = false;
                    return;
                }
            }

            //Got badge number so re-evaluate and process as normal
            submitBadgeAndReturnToMultiEntryView(bCurrentFacility, sTagID, null);
        }

        bWorking = false;
    }

    private void submitBadgeAndReturnToMultiEntryView(boolean bCurrentFacility, String sTagID, Bundle bundle) {
        // The global facility code is read and cleared before the task starts, so a later scan
        // does not reuse it. It is passed as the task's second argument.
        String sFacility = XPressEntry.g_FacilityCode;
        XPressEntry.g_FacilityCode = "";

        // The bundle is null for plain scans, so the search flag is set only for badges that came
        // from a user search.
        if (bundle != null) {
            bundle.putBoolean("search", bCurrentFacility);
        }

        // THREAD_POOL_EXECUTOR lets several validations run at once instead of queueing on
        // AsyncTask's serial default.
        new UserValidationAsyncTask(this, bundle).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{sTagID, sFacility});
    }

    public void showDetails(UserActivityObject uao) {
        // Assumes the entry fragment exists. The cast and call are not null-checked.
        MultiUserEntryFragment fragment = (MultiUserEntryFragment) fragmentManager.findFragmentByTag("MultiUserEntryFragment");
        fragment.showDetails(uao);
    }

    public void changeEntryExitMode(View view) {
        // Lock mode blocks toggling between entry and exit. Any global mode outside the two
        // multi-user modes is ignored.
        if (!XPressEntry.getInstance().isLockMode()) {
            if (XPressEntry.g_Mode == Mode.MODE_MULTI_USER_ENTRY) {
                switchModeUI(Mode.MODE_MULTI_USER_EXIT);
            } else if (XPressEntry.g_Mode == Mode.MODE_MULTI_USER_EXIT) {
                switchModeUI(Mode.MODE_MULTI_USER_ENTRY);
            }
        }
    }

    public void switchModeUI(Mode mode) {
        Log.d(TAG, "switchModeUI: Start");
        MultiUserEntryFragment fragment = (MultiUserEntryFragment) fragmentManager.findFragmentByTag("MultiUserEntryFragment");
        // The fragment performs the UI switch. Without it, only the global mode is changed.
        if (fragment != null) {
            fragment.switchModeUI(mode);
        } else {
            XPressEntry.g_Mode = mode;
        }
    }

    public void openLogFragment(View view) {
        Fragment logFragment = getFragmentManager().findFragmentByTag("user_log_fragment");
        // Works as a toggle. If the log is already present, onBackPressed closes it through
        // backFromFragment's slideContainer branch.
        if (logFragment == null) showLogFragment();
        else onBackPressed();
    }

    @Override
    public void updateUI(final Intent intent) {
        super.updateUI(intent);

        // Sync broadcasts go to whichever fragment is current. Entry gets the action handling and
        // validation gets the sync status, and any other fragment gets nothing.
        if (getCurrentFragment() instanceof MultiUserEntryFragment) {
            MultiUserEntryFragment fragment = (MultiUserEntryFragment) getFragmentManager().findFragmentByTag("MultiUserEntryFragment");
            performActionForIntent(intent, fragment);
        } else if (getCurrentFragment() instanceof MultiUserValidationFragment) {
            MultiUserValidationFragment multiUserValidationFragment = (MultiUserValidationFragment) getFragmentManager().findFragmentByTag("MultiUserValidationFragment");
            multiUserValidationFragment.updateSyncStatus(intent);
        }

        // A wipe request triggers a full reset and then closes every activity in the task.
        if (XPressEntry.bwipeHandheldSync) {
            XPressEntry.RunFullResetAndUpdate(true);

            activity.finishAffinity();
        }
    }

    private void performActionForIntent(Intent intent, MultiUserEntryFragment fragment) {
        // Intents without an action are ignored, so updateView is not reached for them.
        if (intent.getAction() == null) return;
        if (intent.getAction().equalsIgnoreCase("com.melbevio.xpressentry.action.update_reader_profile")) {
            showLastScannedUserImage(imgLastScanned);
            if (XPressEntry.getInstance().scanMultiUserTemperature()) {
                // A reader profile update refreshes the image and, only when both temperature
                // scanning and form-field validation are on, reloads the form field data. Every
                // other action goes to updateStatus.
                if (XPressEntry.getInstance().isFormFieldValidationNeeded()) {
                    fragment.getFormFieldData();
                }
            }
        } else {
            fragment.updateStatus(intent.getAction());
        }

        fragment.updateView();
    }

    private void openSearchFragment() {
        backToMultiUserEntryFromValidation();
        // The entry fragment is set as target with request code 123, so the search fragment can
        // hand its result back.
        openFragment(new SearchUserFragment(), "SearchUserFragment", true, 123);
    }

    private void showLogFragment() {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // The log slides in from the right into slideContainer and is pushed on the back stack, so
        // back or a second tap removes it.
        fragmentTransaction.setCustomAnimations(R.animator.enter_from_right, 0, 0,
                R.animator.exit_to_right);
        fragmentTransaction.replace(R.id.slideContainer, UserLogFragment.newInstance(true, LogHistoryType.ACTIVITY_HISTORY), "user_log_fragment")
                .addToBackStack("MultiUserEntryFragment").commit();
    }

    public void openValidation(List<MultiUserItem> multiUserItemList, int accessStatus) {
        XPETimerUtils.get().cancelTimer();
        this.multiUserItemList = multiUserItemList;
        this.accessStatus = accessStatus;
        // The list and status are stored even when the list is empty, but the validation screen
        // opens only for a non-empty list.
        if(multiUserItemList == null || multiUserItemList.size() <= 0) return;
        openFragment(new MultiUserValidationFragment(), "MultiUserValidationFragment", false, 0);
    }

    private void openFragment(Fragment nextFragment, String tag, boolean addTargetFragment, int requestCode) {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.addToBackStack("MultiUserEntryFragment");

        // The new fragment is added over the entry fragment, which is hidden rather than removed
        // so its state survives. If the entry fragment is missing, the transaction is never
        // committed and nothing opens.
        Fragment mFragment = fragmentManager.findFragmentByTag("MultiUserEntryFragment");

        if (mFragment != null) {
            // The target fragment is set only when the caller asks, so results can be delivered
            // back to the entry fragment under the given request code.
            if(addTargetFragment) nextFragment.setTargetFragment(mFragment, requestCode);
            fragmentTransaction.add(R.id.frameContainer, nextFragment, tag);
            fragmentTransaction.hide(mFragment);
            fragmentTransaction.addToBackStack("MultiUserEntryFragment");
            fragmentTransaction.commit();
        }
    }

    @Override
    public void popBackFragmentBaseActivity() {
        // Leaving validation in vehicle mode exits to entry or exit mode. The temperature screen
        // asks for confirmation first. The entry fragment in vehicle mode is told to cancel.
        // Everything else falls back to BaseActivity.
        if (getCurrentFragment() instanceof MultiUserValidationFragment) {
            if(isVehicleEntry()) {
              backToEntryExitMode();
              return;
            }

            backToMultiUserEntryFromValidation();

        } else if (getCurrentFragment() instanceof MultiUserTemperatureFragment) {
            formFieldValidationExitDialog();
        } else if(getCurrentFragment() instanceof MultiUserEntryFragment && isVehicleEntry()) {
            MultiUserEntryFragment fragment = (MultiUserEntryFragment) getFragmentManager().findFragmentByTag("MultiUserEntryFragment");
            fragment.setConfirm(MultiUserEntryFragment.ACTION_CANCEL);
        }
        else {
        super.popBackFragmentBaseActivity();
        }
    }

    @Override
    public void onBackPressed() {
        // Closing the drawer does not stop the press. The current fragment is still handled below.
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
        if (getCurrentFragment() instanceof MultiUserTemperatureFragment) {
            formFieldValidationExitDialog();
        } else {
            showBackButton(false);
            backFromFragment(false);
        }

    }

    private Fragment getCurrentFragment() {
        return getFragmentManager().findFragmentById(R.id.frameContainer);
    }

    public void backFromFragment(boolean isHardwareButtonPressed) {
        // Finds the overlay to close from the current frameContainer fragment. The log is checked
        // through slideContainer before the entry-fragment branch, because the entry fragment
        // stays current while the log is open.
        Fragment slideFragment = null;
        if (getCurrentFragment() instanceof SearchUserFragment) {
            slideFragment = getFragmentManager().findFragmentByTag("SearchUserFragment");
        } else if (getCurrentFragment() instanceof MultiUserTemperatureFragment) {
            slideFragment = getFragmentManager().findFragmentByTag("MultiUserTemperatureFragment");
        } else if (getCurrentFragment() instanceof MultiUserValidationFragment) {
            slideFragment = getFragmentManager().findFragmentByTag("MultiUserValidationFragment");
            XPETimerUtils.get().cancelTimer();
        } else if (getCurrentFragment() instanceof UserValidationFragment) {
            slideFragment = getFragmentManager().findFragmentByTag("entry_validation_fragment");
        }
        else if (fragmentManager.findFragmentById(R.id.slideContainer) instanceof UserLogFragment) {
            slideFragment = getFragmentManager().findFragmentByTag("user_log_fragment");
        }
        else if (getCurrentFragment() instanceof MultiUserEntryFragment) {
            MultiUserEntryFragment multiUserEntrFragment = (MultiUserEntryFragment) getFragmentManager().findFragmentByTag("MultiUserEntryFragment");
            // The entry fragment's own back handling runs only when the flag is false. Both
            // callers shown pass false.
            if (!isHardwareButtonPressed) {
                multiUserEntrFragment.handleHardwareBackPress();
            }

            if(isVehicleEntry()) showBackButton(true);
        }
        else if (getCurrentFragment() instanceof FormFieldFragment)
        {
            // A form field fragment is popped through BaseActivity directly and never reaches the
            // visibility check below.
            showBackButton(true);
            super.popBackFragmentBaseActivity();
        }

        // Only a visible overlay triggers navigation. Vehicle mode leaves the screen, and
        // otherwise the stack is unwound to the entry fragment.
        if (slideFragment != null && slideFragment.isVisible()) {
            if(isVehicleEntry()) {
               backToEntryExitMode();
               return;
            }

            backToMultiUserEntry();

        }
    }


    private void formFieldValidationExitDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(XPressEntry.getInstance().getFormFieldTitle());
        alert.setMessage(R.string.submit_badge_without_form_filled);
        alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Choosing yes records the form as complete with an empty value, so the badge
                // proceeds without form data. Choosing no just closes the dialog.
                MultiUserTemperatureFragment multiUserTemperatureFragment = ((MultiUserTemperatureFragment) getCurrentFragment());
                multiUserTemperatureFragment.setFormFiledResult(true, "");
                dialog.dismiss();
            }
        });
        alert.setNegativeButton(R.string.no, null);
        AlertDialog dialog = alert.create();
        dialog.show();
    }

    public void backToMultiUserEntry() {

        super.showBackButton(false);


        // Popping the whole stack inclusively and immediately undoes every openFragment and log
        // transaction, which also unhides the entry fragment.
        if(getFragmentManager().getBackStackEntryCount() > 0) getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        mFragment = getFragmentManager().findFragmentByTag(("MultiUserEntryFragment"));


        if (mFragment != null) {
            // The replace re-asserts the same entry fragment in the container after the pop. It is
            // committed asynchronously.
            getFragmentManager().beginTransaction().replace(R.id.frameContainer, mFragment, "MultiUserEntryFragment").commit();
        }
    }

    public List<MultiUserItem> getMultiUserItemList() {
        return multiUserItemList;
    }

    public int getAccessStatus() {
        return accessStatus;
    }

    public void setTimer() {
        // When the timer finishes, vehicle mode leaves for entry or exit mode. Otherwise it closes
        // the current overlay as a back press would.
        XPETimerUtils.get().setTimer(this, 0, new XPETimerUtils.TimerCallback() {
            @Override
            public void onFinish() {
                XPETimerUtils.get().cancelTimer();
                if(isVehicleEntry()) {
                    backToEntryExitMode();
                    return;
                }

                backFromFragment(false);
            }
        }).startTimer();
    }

    public void resetData() {
        MultiUserEntryFragment fragment = (MultiUserEntryFragment) getFragmentManager().findFragmentByTag("MultiUserEntryFragment");
        // Does nothing when the entry fragment is not found.
        if(fragment != null) fragment.resetData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh receiver is made on each resume and removed in onPause. Each "updateImage"
        // broadcast refreshes the image and, if the entry fragment is current, its queue counter.
        receiverUpdateImage = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                showLastScannedUserImage(imgLastScanned);
                if (getCurrentFragment() instanceof MultiUserEntryFragment) {
                    MultiUserEntryFragment multiUserEntryFragment = (MultiUserEntryFragment) getFragmentManager().findFragmentByTag("MultiUserEntryFragment");
                    multiUserEntryFragment.updateStatus("com.melbevio.xpressentry.action.update_queue_counter");
                }
            }
        };
        registerReceiver(receiverUpdateImage, new IntentFilter("updateImage"));

        boolean showBluetoothOption = prefs.getBoolean("enable_external_devices_setup", false);
        // The Bluetooth receiver is registered on every resume while the preference is on, but
        // only onDestroy unregisters it.
        if (showBluetoothOption) {
            setBLEBluetoothReceiver();
        }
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
    protected void onDestroy() {
        super.onDestroy();
        if (broadcastBluetoothReceiver != null) {
            unregisterReceiver(broadcastBluetoothReceiver);
        }
    }

    private void setBLEBluetoothReceiver() {
        // The receiver object is created once and reused. After registering it, the connect and
        // state broadcasts prompt the devices to report, so the icon can show the current state.
        if (broadcastBluetoothReceiver == null) {
            broadcastBluetoothReceiver = new BroadcastBluetoothReceiver();
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.melbevio.keylink.action.health_device_data");
        intentFilter.addAction("com.melbevio.keylink.action.comper_connected");
        intentFilter.addAction("com.melbevio.keylink.action.comper_disconnected");
        registerReceiver(broadcastBluetoothReceiver, intentFilter);

        Intent broadcastIntent = new Intent("com.melbevio.xpressentry.action.connect_ble_health_devices");
        sendBroadcast(broadcastIntent);
        Intent broadcastIntent2 = new Intent("com.melbevio.xpressentry.action.ble_health_state");
        sendBroadcast(broadcastIntent2);
    }

    public void openUserValidationForUserData(UserInfo userInfo) {
        // A null user is ignored. isBack false goes to the validation fragment through its
        // arguments.
        if(userInfo != null) {
        UserValidationFragment newFragment = new UserValidationFragment();
        Bundle bdl = new Bundle();
        bdl.putParcelable("userData", userInfo);
        bdl.putBoolean("isBack", false);
        newFragment.setArguments(bdl);

        openFragment(newFragment, "entry_validation_fragment", false, 0);
        }
    }

    public void submitExternalReaderButtonClick() {
        // The entry fragment's users are submitted only when the setting allows submission from an
        // external reader button.
        if (XPressEntry.getInstance().checkMultiUserSubmitFromExternalButton()) {
            MultiUserEntryFragment multiUserEntryFragment = (MultiUserEntryFragment) getFragmentManager().findFragmentByTag("MultiUserEntryFragment");
            multiUserEntryFragment.submitUsers();
        }
    }

    public void showDoneTickForTemp(boolean isShow) {
        // The last-scanned image is always hidden here. Showing the tick replaces the count with
        // the submit item, and hiding it restores the count and sets the title from the global
        // mode. menuItemSubmit comes from onPrepareOptionsMenu.
        imgLastScanned.setVisibility(View.GONE);
        if (isShow) {
            menuItemSubmit.setVisible(true);
            tvCount.setVisibility(View.GONE);
        } else {
            menuItemSubmit.setVisible(false);
            tvCount.setVisibility(View.VISIBLE);

            if(XPressEntry.g_Mode == Mode.MODE_MULTI_USER_ENTRY)
                setTitle(getString(R.string.multi_user_entry));
            else
                setTitle(getString(R.string.multi_user_exit));
        }
    }

    public void openTemperatureFragment(MultiUserItem item) {
        Fragment temperatureCaptureFragment = MultiUserTemperatureFragment.newInstance(item);

        // The entry fragment is set as target with the individual form-field request code, so the
        // captured temperature result goes back to it.
        openFragment(temperatureCaptureFragment, "MultiUserTemperatureFragment", true, MultiUserEntryFragment.REQUEST_FORM_FIELD_INDIVIDUAL_USER);
    }

    private class BroadcastBluetoothReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if(intent.getAction() == null) return;
            if (imgBluetoothIcon == null) {
                // Menu icon not ready yet: ask the devices to reconnect and report their state again
                Intent broadcastIntent = new Intent("com.melbevio.xpressentry.action.connect_ble_health_devices");
                sendBroadcast(broadcastIntent);
                Intent broadcastIntent2 = new Intent("com.melbevio.xpressentry.action.ble_health_state");
                sendBroadcast(broadcastIntent2);
            } else {
                // Connect and disconnect broadcasts swap the icon. Temperature readings, with
                // their units, go to the entry or temperature fragment if one of them is current,
                // and are dropped otherwise.
                switch (intent.getAction()) {
                    case "com.melbevio.keylink.action.comper_connected":
                        imgBluetoothIcon.setImageResource(R.drawable.ic_baseline_bluetooth_connected_48);
                        break;
                    case "com.melbevio.keylink.action.comper_disconnected":
                        imgBluetoothIcon.setImageResource(R.drawable.ic_baseline_bluetooth_disabled_48);
                        break;
                    case "com.melbevio.keylink.action.health_device_data":
                        String tempUnits = intent.getStringExtra("units");
                        String temp = intent.getStringExtra("temperature");

                        if (MultiUserEntryActivity.this.getCurrentFragment() instanceof MultiUserEntryFragment) {
                            MultiUserEntryFragment multiUserEntryFragment = (MultiUserEntryFragment)
                                    MultiUserEntryActivity.this.getFragmentManager().findFragmentByTag("MultiUserEntryFragment");
                            if (multiUserEntryFragment != null) {
                                multiUserEntryFragment.insertBluetoothTemp(temp, tempUnits);
                            }
                        } else if (MultiUserEntryActivity.this.getCurrentFragment() instanceof MultiUserTemperatureFragment) {
                            MultiUserTemperatureFragment multiUserEntryFragment = (MultiUserTemperatureFragment)
                                    MultiUserEntryActivity.this.getFragmentManager().findFragmentByTag("MultiUserTemperatureFragment");
                            if (multiUserEntryFragment != null) {
                                multiUserEntryFragment.insertBluetoothTemp(temp, tempUnits);
                            }
                        }
                        break;

                }
            }
        }
    }// BroadcastBluetoothReceiver

    private Bundle getBundleExtras() {
        Bundle bundle = new Bundle();
        // Vehicle mode needs both objects. If only one is present, vehicle mode stays off and an
        // empty bundle is returned.
        if (getIntent().getExtras() != null) {
            uaoVehicle = (UserActivityObject) getIntent().getSerializableExtra("uao_vehicle");
            uaoDriver = (UserActivityObject) getIntent().getSerializableExtra("uao_driver");

            if (uaoVehicle != null && uaoDriver != null) {
                isVehicleEntry = true;
                // Called from onCreate after the global mode has been coerced, so
                // setVehicleEntryTitle sees a multi-user mode.
                showBackButton(true);
                setVehicleEntryTitle();

                bundle.putSerializable("uao_vehicle", uaoVehicle);
                bundle.putSerializable("uao_driver", uaoDriver);
            }
        }
        return bundle;
    }

    public boolean isVehicleEntry() {
        return isVehicleEntry;
    }

    public UserActivityObject getVehicleData() {
        // Stamps the mode from m_Mode: multi-user entry maps to vehicle entry, and any other mode
        // maps to vehicle exit. getDriverData applies the same mapping.
        uaoVehicle.setiMode(m_Mode == Mode.MODE_MULTI_USER_ENTRY ? Mode.MODE_VEHICLE_ENTRY : Mode.MODE_VEHICLE_EXIT);
        return uaoVehicle;
    }

    public UserActivityObject getDriverData() {
        uaoDriver.setiMode(m_Mode == Mode.MODE_MULTI_USER_ENTRY ? Mode.MODE_VEHICLE_ENTRY : Mode.MODE_VEHICLE_EXIT);
        return uaoDriver;
    }

    private void checkCountForVehicleEntry() {
        if (isVehicleEntry()) {
            // One vehicle counts as a single queued item, and the count view is shown instead of
            // the image.
            tvCount.setText(String.valueOf(1));
            tvCount.setTag(1);
            switchCountView(true);
        }
    }

    public void backToEntryExitMode() {
        ((BaseActivity) activity).switchingModes = true;

        // Multi-user entry maps to single entry and anything else maps to exit. switchingModes is
        // raised before EntryExitVerifyActivity starts and finishAffinity closes this task's
        // activities.
        boolean bMode = m_Mode == Mode.MODE_MULTI_USER_ENTRY ? true : false;
        XPressEntry.g_Mode = bMode ? Mode.MODE_ENTRY : Mode.MODE_EXIT;

        startActivity(new Intent(activity, EntryExitVerifyActivity.class));
        activity.finishAffinity();
    }

    public void setVehicleEntryTitle() {
        // Only the two multi-user modes set a title. Any other mode leaves the title unchanged.
        if (XPressEntry.g_Mode == Mode.MODE_MULTI_USER_ENTRY)
            setTitle(getString(R.string.vehicle_entry));
        else if (XPressEntry.g_Mode == Mode.MODE_MULTI_USER_EXIT)
            setTitle(getString(R.string.vehicle_exit));
    }
}
