/*
 * Runs the entry/exit-with-item screen. Badge input comes from keyboard-wedge key events, camera
 * barcode scans or OCR capture, and all of it goes through submitBadge. While no user is bound, a
 * scan is validated as a user badge by UserValidationAsyncTask. Once an allowed user is bound
 * through showDetails, each further scan is looked up as an item of that user by
 * UserItemValidationAsyncTask. Nearly every call reaches the base fragment found by the tag
 * "EntryExitItemFragment". Search and validation fragments are stacked over that fragment with
 * add/hide and back-stack entries, and the back, timer and reset paths pop them off again.
 */
package com.melbevio.xpressentry.activity.checkout;

import android.Manifest;
import android.app.Activity;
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
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.activity.activitylog.UserLogFragment;
import com.melbevio.xpressentry.activity.common.BaseActivity;
import com.melbevio.xpressentry.activity.common.CustomColorRetriever;
import com.melbevio.xpressentry.activity.common.UserValidationAsyncTask;
import com.melbevio.xpressentry.activity.common.UserValidationFragment;
import com.melbevio.xpressentry.activity.entryexitverify.SearchUserFragment;
import com.melbevio.xpressentry.classes.CrashReport;
import com.melbevio.xpressentry.classes.Mode;
import com.melbevio.xpressentry.classes.UserActivityObject;
import com.melbevio.xpressentry.classes.UserInfo;
import com.melbevio.xpressentry.classes.WiegandBadgeInput;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.util.XPEPasswordValidator;
import com.melbevio.xpressentry.util.XPETimerUtils;
import com.melbevio.xpressentry.util.XPID200CameraUtil;

import de.hdodenhof.circleimageview.CircleImageView;

import java.lang.reflect.Method;
import java.util.List;

import galvabex.activity.CaptureOcrActivity;

public class EntryExitItemActivity extends BaseActivity {
    private static final String TAG = EntryExitItemActivity.class.getSimpleName();
    private TextView tvMenuCounter;

    /**
     * Reassigned by openUserValidation and backToEntryExitItem, so it holds the fragment most
     * recently added or looked up, not necessarily the visible one.
     */
    private Fragment mFragment;
    /**
     * Platform (android.app) fragment manager, set in onCreate and fetched again in
     * openUserValidation; every fragment lookup in this class goes through it.
     */
    private FragmentManager fragmentManager;

    /**
     * First bound to the content layout in onCreate, then rebound in onPrepareOptionsMenu to the
     * counter in the menu action view, so later count updates go to the toolbar counter.
     */
    private TextView tvCount;

    /**
     * Set while submitBadge parses an input and cleared again before it returns, because the
     * validation itself runs asynchronously.
     */
    private boolean bWorking = false;
    private CircleImageView imgLastScanned;
    private BroadcastReceiver receiverUpdateImage;
    /**
     * True once an allowed user has been bound; together with a positive iCurrentScannedUserID it
     * makes scans count as items instead of badges.
     */
    protected boolean bShowList = false;
    /**
     * -1 means no user is bound; showDetails binds a user only from this value, so it must be put
     * back to -1 through setICurrentScannedUserID before another user can be shown.
     */
    protected int iCurrentScannedUserID = -1;
    /**
     * Activity record of the bound user, handed to the fragment to display.
     */
    protected UserActivityObject uao = null;
    private List<AssignedItem> assignedItemList;
    private int accessStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_entry_exit_item);
        setTitle(getString(R.string.entry_exit_with_item));
        drawerinit();

        tvCount = findViewById(R.id.tvCount);
        tvMenuCounter = findViewById(R.id.tvMenuCounter);

        // Any mode left over from another screen falls back to entry-with-item, so the toggle in
        // changeEntryExitMode always starts from one of the two item modes.
        if (XPressEntry.g_Mode != Mode.MODE_ENTRY_ITEM && XPressEntry.g_Mode != Mode.MODE_EXIT_ITEM) {
            XPressEntry.g_Mode = Mode.MODE_ENTRY_ITEM;
        }

        fragmentManager = getFragmentManager();
        // The base fragment is added without a back-stack entry so popping never removes it; every
        // later lookup depends on the tag "EntryExitItemFragment".
        mFragment = EntryExitItemFragment.newInstance();
        fragmentManager.beginTransaction().add(R.id.frameContainer, mFragment, "EntryExitItemFragment").commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.base_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // The counter and the last-scanned image live in the action view of the counter menu item,
        // so the fields are fetched again each time the menu is prepared.
        FrameLayout frameLayout = (FrameLayout) menu.findItem(R.id.menu_item_counter).getActionView();
        tvCount = frameLayout.findViewById(R.id.tvCount);
        imgLastScanned = frameLayout.findViewById(R.id.imgMenuLastScanned);
        imgLastScanned.setPadding(5, 5, 5, 5);
        imgLastScanned.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        showLastScannedUserImage(imgLastScanned);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Keyboard-wedge readers deliver text as ACTION_MULTIPLE events, which are added to
        // m_KeyboardInput with carriage returns removed, so "1234\r" adds "1234". The submit key
        // is acted on only when it is released: the buffer is submitted and cleared. The key-down
        // falls through to the default handling.
        if(WiegandBadgeInput.checkValidSubmitKey(event)){
            if (event.getAction() == KeyEvent.ACTION_UP) {
                Log.i("key pressed", String.valueOf(event.getKeyCode()));
                submitBadge(false,m_KeyboardInput);
                m_KeyboardInput = "";
                return true;
            }
        }else if(event.getAction() == KeyEvent.ACTION_MULTIPLE){
            if (event.getCharacters().length() > 0) {
                String inKey = event.getCharacters();
                m_KeyboardInput += inKey.replace("\r", "");
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Register for the particular broadcast based on ACTION string
        receiverUpdateImage = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // refresh the last scanned image, then the queue counter of the item fragment
                showLastScannedUserImage(imgLastScanned);
                // The queue counter is refreshed only while the item fragment is the current one
                // in the container.
                Fragment currentFragment = getCurrentFragment();
                if(currentFragment instanceof EntryExitItemFragment){
                    EntryExitItemFragment fragment = (EntryExitItemFragment) getFragmentManager().findFragmentByTag("EntryExitItemFragment");
                    fragment.updateStatus("com.melbevio.xpressentry.action.update_queue_counter");
                }
            }
        };
        // Registered in onResume and unregistered in onPause, so the receiver runs only while the
        // screen is in the foreground; each resume creates a new receiver.
        registerReceiver(receiverUpdateImage, new IntentFilter("updateImage"));

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregister the image update receiver
        if (receiverUpdateImage != null) {
            unregisterReceiver(receiverUpdateImage);
            receiverUpdateImage = null;
        }
    }

    /**
     * Returns whatever findFragmentById gives for the container; because fragments are stacked
     * with add/hide, this can be a fragment that is hidden.
     */
    private Fragment getCurrentFragment() {
        return fragmentManager.findFragmentById(R.id.frameContainer);
    }

    public void changeEntryExitMode(View view) {
        // In lock mode the toggle is ignored; outside it, only the two item modes swap and any
        // other mode is left unchanged.
        if (!XPressEntry.getInstance().isLockMode()) {
                if (XPressEntry.g_Mode == Mode.MODE_ENTRY_ITEM) {
                    switchModeUI(Mode.MODE_EXIT_ITEM);
                } else if (XPressEntry.g_Mode == Mode.MODE_EXIT_ITEM) {
                    switchModeUI(Mode.MODE_ENTRY_ITEM);
                }
        }
    }

    @Override
    public void updateUI(Intent intent) {
        super.updateUI(intent);


        Log.d(TAG, "updateUI: Start");
        // A reader-profile update redraws the fragment and the last-scanned image; any other
        // broadcast action is passed to the fragment as a status update.
        EntryExitItemFragment fragment = (EntryExitItemFragment) fragmentManager.findFragmentByTag("EntryExitItemFragment");
        if (fragment != null) {

            if (intent.getAction().equals("com.melbevio.xpressentry.action.update_reader_profile")) {
                fragment.updateView();
                changeLastScanImage();
            } else {
                fragment.updateStatus(intent.getAction());
            }

            // When a handheld wipe is pending, a full reset runs and finishAffinity closes every
            // activity in this task.
            if (XPressEntry.bwipeHandheldSync) {
                XPressEntry.RunFullResetAndUpdate(true);
                activity.finishAffinity();
            }
        }
    }

    public void changeLastScanImage() {
        showLastScannedUserImage(imgLastScanned);
    }

    public void switchModeUI(Mode mode) {
        Log.d(TAG, "switchModeUI: Start");
        EntryExitItemFragment fragment = (EntryExitItemFragment) fragmentManager.findFragmentByTag("EntryExitItemFragment");
        // When the fragment exists it carries out the mode change; otherwise only the global mode
        // is set, for the fragment to pick up when it is created.
        if (fragment != null) {
            fragment.switchModeUI(mode);
        } else {
            XPressEntry.g_Mode = mode;
        }
    }

    public void submitBadge(boolean search, String sBadgeNo) {
        if (!bWorking) {
            if (!sBadgeNo.equals("")) {

                bWorking = true;
                String sLicenseInput = sBadgeNo;
                if (sLicenseInput.startsWith("@") || sLicenseInput.startsWith("%")) {

                    if (dlParser != null && dlParser.checkValidLicenseNumber(sLicenseInput)) {
                        bWorking = false;
                    } else {
                        if (sLicenseInput.substring(0, 8).contains("ANSI")) {
                            sLicenseInput = sLicenseInput.substring(0, 8).replaceAll("ANSI", "ANSI ") + sLicenseInput.substring(8);
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.trying_to_parse_Driver_License_failed), Toast.LENGTH_LONG).show();
                            bWorking = false;
                            return;
                        }

                        if (dlParser != null && dlParser.checkValidLicenseNumber(sLicenseInput)) {
                            bWorking = false;
                            return;
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.trying_to_parse_Driver_License_failed), Toast.LENGTH_LONG).show();
                            bWorking = false;
                            return;
                        }
                    }
                } else {
                    submitBadgeAndReturnToItemView(search, sLicenseInput, null);
                }
            }
        }
        else
        {
            Toast.makeText(getApplicationContext(), getString(R.string.please_input_tag_id), Toast.LENGTH_LONG).show();
            bWorking = false;
            return;
        }

        bWorking = false;
    }

    private void submitBadgeAndReturnToItemView(boolean search, String sBadgeNo, Bundle args) {

            // a user is already shown: the scan is an item of that user
            if (bShowList && iCurrentScannedUserID > 0) {
                UserItemValidationAsyncTask asynctask = new UserItemValidationAsyncTask(EntryExitItemActivity.this, iCurrentScannedUserID, sBadgeNo);
                asynctask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                // get what was in the facility area at that time that they scanned - we'll cache this before validation
                String lastFacilityLocation = XPressEntry.g_FacilityCode;
                // clear the global facility code; the cached value is passed to the validation task
                XPressEntry.g_FacilityCode = "";

                // Only the searched-user path supplies args, so the search flag is recorded only
                // in that case.
                if(args != null){
                    args.putBoolean("search", search);
                }
                UserValidationAsyncTask asynctask = new UserValidationAsyncTask(EntryExitItemActivity.this, args);
                asynctask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sBadgeNo, lastFacilityLocation);
            }

    }

    /**
     * A denied user's refusal is shown on the item screen, which then times out back to the scan
     * prompt. An allowed user is bound only if no user is shown yet; later allowed results are
     * ignored until the user ID is reset to -1.
     */
    public void showDetails(UserActivityObject data) {
        if (data != null ) {
            if(!data.isAllowed()){
                ((EntryExitItemFragment) fragmentManager.findFragmentByTag("EntryExitItemFragment")).showUserRefusal(data);
            }else{
                // User IDs of 0 or less are never bound, and a second allowed result is ignored
                // while a user is already shown.
                if (data.getUserID() > 0 && iCurrentScannedUserID == -1) {
                    iCurrentScannedUserID = data.getUserID();
                    uao = data;
                    bShowList = true;

                    EntryExitItemFragment fragment = (EntryExitItemFragment) fragmentManager.findFragmentByTag("EntryExitItemFragment");
                    fragment.showUserDetails(uao);
                }
            }

        }
    }

    public void searchUser(View view) {
        // Search is gated by the password check for MODE_SEARCH_USER; the search fragment opens
        // only when the callback allows it to proceed.
        XPEPasswordValidator.getInstance().validatePassword(Mode.MODE_SEARCH_USER, EntryExitItemActivity.this, new XPEPasswordValidator.ValidatorCallback() {
            @Override
            public void onResult(boolean shouldProceed) {
                if (shouldProceed) {
                    openSearchFragment();

                }
            }
        });
    }


    private void openSearchFragment(){
        Fragment fragment  = new SearchUserFragment();
        // The item fragment becomes the search fragment's target (request code 123) so the search
        // result can be sent back to it.
        openFragment(fragment,"SearchUserFragment",true);
    }

    public void updateCount(List<AssignedItem> data) {

        // The count is also stored as the view's tag so other code can read it back as an Integer.
        // A count of 0 shows the last-scanned image instead of the number.
        int count = data.size();
        tvCount.setText(String.valueOf(count));
        tvCount.setTag(count);

        if (count == 0) {
            switchCountView(false);
        } else {
            switchCountView(true);
        }
    }

    public void addAssignedItemToList(AssignedItem item){
        EntryExitItemFragment fragment = (EntryExitItemFragment) fragmentManager.findFragmentByTag("EntryExitItemFragment");
        if(fragment != null){
            fragment.addAssignedItemToList(item);
        }
    }

    public void setAssignedItemScanned(AssignedItem item){
        EntryExitItemFragment fragment = (EntryExitItemFragment) fragmentManager.findFragmentByTag("EntryExitItemFragment");
        if(fragment != null){
            fragment.setAssignedItemScanned(item);
        }
    }

    public void updateCountColor(List<AssignedItem> data) {

        // The counter colour comes from the background colour of the valid-colour setting in
        // preferences.
        changeCountColor(CustomColorRetriever.GetValidColor(prefs).BackColor());
        for (int i = 0; i < data.size(); i++) {
            AssignedItem item = data.get(i);
        }

    }

    public void changeCountColor(int color) {
        tvCount.setTextColor(color);
    }

    /**
     * Exactly one of the counter and the last-scanned image is visible; the image is refreshed
     * each time it is shown again.
     */
    public void switchCountView(boolean visible) {
        if (visible) {
            tvCount.setVisibility(View.VISIBLE);
            imgLastScanned.setVisibility(View.GONE);
        } else {
            imgLastScanned.setVisibility(View.VISIBLE);
            showLastScannedUserImage(imgLastScanned);
            tvCount.setVisibility(View.GONE);
        }
    }

    public void openItemValidation(List<AssignedItem> itemList, int accessStatus) {
        // Any pending reset timer is cancelled first so it cannot reset the screen while items are
        // shown. A new item fragment is stacked only when the list is not null and not empty.
        XPETimerUtils.get().cancelTimer();
        this.assignedItemList = itemList;
        this.accessStatus = accessStatus;
        if(itemList != null && itemList.size() > 0){
            openFragment(new EntryExitItemFragment(), "EntryExitItemFragment", false);
        }
    }

    public void openUserValidation(Bundle args){

        // Any validation fragment already stacked is popped first, so at most one is on the back
        // stack at a time.
        if (fragmentManager.findFragmentByTag("entry_validation_fragment") != null)
            fragmentManager.popBackStackImmediate();
        // create the validation fragment and show it over the previous fragment
        mFragment = new UserValidationFragment();

        FragmentTransaction transaction = (fragmentManager = getFragmentManager()).beginTransaction();
        if(args != null)
            mFragment.setArguments(args);

        // The validation fragment covers the search fragment when one exists, otherwise the item
        // fragment. The transaction is committed, and the timer cancelled, only when one of the
        // two is found.
        Fragment previousFragment = fragmentManager.findFragmentByTag("SearchUserFragment");
        if (previousFragment == null) {
            previousFragment = fragmentManager.findFragmentByTag("EntryExitItemFragment");
        }
        transaction.add(R.id.frameContainer, mFragment, "entry_validation_fragment");
        transaction.addToBackStack("EntryExitItemFragment");
        if (previousFragment != null) {
            transaction.show(mFragment);
            transaction.hide(previousFragment);
            transaction.commit();
            XPETimerUtils.get().cancelTimer();
        }

    }


    /**
     * Does nothing when no fragment carries the "EntryExitItemFragment" tag. Otherwise the new
     * fragment is added and the item fragment is hidden under a back-stack entry, so popping
     * restores it.
     */
    private void openFragment(Fragment fragmentToOpen, String fragmentName, boolean hasTarget){
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment mCurrentFragment = fragmentManager.findFragmentByTag("EntryExitItemFragment");
        if (mCurrentFragment != null) {
            if(hasTarget){
                fragmentToOpen.setTargetFragment(mCurrentFragment, 123);
            }
            transaction.add(R.id.frameContainer, fragmentToOpen, fragmentName);
            transaction.hide(mCurrentFragment);
            transaction.addToBackStack("EntryExitItemFragment");
            transaction.commit();
        }
    }

    public void backToEntryExitItemFromValidation() {
        // A visible validation fragment triggers a full reset; the pending timer is cancelled
        // whenever validation is the current fragment.
        if (getCurrentFragment() instanceof UserValidationFragment) {
            final Fragment visibleFragment = getFragmentManager().findFragmentByTag("entry_validation_fragment");
            if (visibleFragment != null && visibleFragment.isVisible()) {
                resetView(this);
            }
            XPETimerUtils.get().cancelTimer();
        }
    }

    public void backFromFragment() {
        Fragment visibleFragment = null;
        // Cases are checked in order: search, validation, then the user log in the slide
        // container, then the item fragment. The item fragment handles the back press itself with
        // the bound user ID, and because it is visible the stack is then cleared as well.
        if (getCurrentFragment() instanceof SearchUserFragment) {
            visibleFragment = getFragmentManager().findFragmentByTag("SearchUserFragment");
        } else if (getCurrentFragment() instanceof UserValidationFragment) {
            visibleFragment = getFragmentManager().findFragmentByTag("entry_validation_fragment");
        } else if (fragmentManager.findFragmentById(R.id.slideContainer) instanceof UserLogFragment) {
            visibleFragment = getFragmentManager().findFragmentByTag("user_log_fragment");
        } else if (getCurrentFragment() instanceof EntryExitItemFragment) {
            visibleFragment = getFragmentManager().findFragmentByTag("EntryExitItemFragment");
            EntryExitItemFragment fragment = (EntryExitItemFragment) getFragmentManager().findFragmentByTag("EntryExitItemFragment");
            fragment.handleHardwareBackPress(iCurrentScannedUserID);
        }

        if (visibleFragment != null && visibleFragment.isVisible())
            backToEntryExitItem();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer but does not stop there. super.onBackPressed is never called,
        // so Back does not finish this activity here.
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
        super.showBackButton(false);
        backFromFragment();
    }

    public void resetView(Activity activity) {
        final FragmentManager fragmentManager = activity.getFragmentManager();
        Fragment visibleFragment = fragmentManager.findFragmentByTag("entry_validation_fragment");
        Fragment fragment = fragmentManager.findFragmentByTag("EntryExitItemFragment");
        if (visibleFragment instanceof UserValidationFragment) {
            try {
                // The whole back stack is popped and the item fragment is shown again. An
                // IllegalStateException from the pop or the commit goes to the crash report file
                // instead of propagating. The fragment data is reset and the counter switched to
                // the image whether or not a validation fragment was present.
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                fragmentManager.beginTransaction().show(fragment).commit();

            } catch (IllegalStateException e) {
                CrashReport.writeToFile(CrashReport.getStackTrace(e));
                e.printStackTrace();
            }

        }
        ((EntryExitItemFragment) fragment).resetData();
        ((EntryExitItemActivity) activity).switchCountView(false);
    }

    public void setICurrentScannedUserID(int iCurrentScannedUserID) {
        // Setting -1 here lets showDetails bind the next allowed user.
        this.iCurrentScannedUserID = iCurrentScannedUserID;
    }

    public void setTimer(int timer) {
        // When the countdown finishes, resetView returns the screen to its scan prompt.
        XPETimerUtils.get().setTimer(EntryExitItemActivity.this, timer, new XPETimerUtils.TimerCallback() {
            @Override
            public void onFinish() {
                resetView(activity);
            }
        }).startTimer();
    }

    public void submitBadgeOfSearchedUser(UserInfo data, boolean setting) {
        // The searched user goes in the bundle under "user_details", together with the search
        // flag, and is validated by badge number. The back stack is then cleared. A null user
        // shows the tag prompt instead.
        if (data != null) {
            Bundle args = new Bundle();
            args.putParcelable("user_details", data);
            submitBadgeAndReturnToEntryExitItemView(setting, data.getsBadgeNo(), args);
            backToEntryExitItem();
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.please_input_tag_id), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Unlike submitBadgeAndReturnToItemView, this always runs user validation, even while a user
     * is bound.
     */
    private void submitBadgeAndReturnToEntryExitItemView(boolean search, String sBadgeNo, Bundle args) {
        // get what was in the facility area at that time that they scanned - we'll cache this before validation
        String lastFacilityLocation = XPressEntry.g_FacilityCode;
        // clear the global facility code; the cached value is passed to the validation task
        XPressEntry.g_FacilityCode = "";
        if(args != null){
            args.putBoolean("search", search);
        }
        UserValidationAsyncTask asynctask = new UserValidationAsyncTask(this, args);
        asynctask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sBadgeNo, lastFacilityLocation);
    }

    public void backToEntryExitItem(){
        // clear out all back stack items except for this fragment
        super.showBackButton(false);
        // Pops every entry at once, then replaces the container's content with the item fragment.
        // Replace removes any other fragments still added to the container.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        mFragment = getFragmentManager().findFragmentByTag("EntryExitItemFragment");
        if (mFragment != null)
            getFragmentManager().beginTransaction().replace(R.id.frameContainer, mFragment, "EntryExitItemFragment").commit();
    }

    public void barcodeScan(View view) {
        // When scanning is turned off for sync, the scan button does nothing.
        if(XPressEntry.bdisableScanSync)
            return;
        try {
            // The helper receives this method and its argument; the camera scanner starts only
            // when the helper returns true, with orientation left unlocked.
            Method method = EntryExitItemActivity.class.getMethod("barcodeScan", View.class);
            Object[] args = new Object[]{view};
            if(XPID200CameraUtil.IsXPID200BarcodeOff(EntryExitItemActivity.this, method, EntryExitItemActivity.this, args)){
                IntentIntegrator integrator = new IntentIntegrator(this);
                integrator.setOrientationLocked(false);
                integrator.initiateScan();
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "barcodeScan: ", e);
        }
    }

    public void ocrScan(View view) {

        // check permissions
        if (ContextCompat.checkSelfPermission(EntryExitItemActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // request permission (see result in onRequestPermissionsResult() method)
            requestPermissions(new String[]{Manifest.permission.CAMERA}, XPressEntry.REQ_CODE_OCR_CAMERA_PERMISSION);
        } else {
            startOcrCaptureActivityForResult();
        }
    }

    public void mrzScan() {

        // check permissions
        if (ContextCompat.checkSelfPermission(EntryExitItemActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // request permission (see result in onRequestPermissionsResult() method)
            requestPermissions(new String[]{Manifest.permission.CAMERA}, XPressEntry.REQ_CODE_MRZ_CAMERA_PERMISSION);
        } else {
            startMrzCaptureActivityForResult();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == XPressEntry.REQ_CODE_OCR_CAMERA_PERMISSION) {
            // An empty result array, as from a cancelled request, is treated as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startOcrCaptureActivityForResult();
            } else {
                // permission has been denied, send message
                Toast.makeText(EntryExitItemActivity.this, getString(R.string.permission_denied_to_camera), Toast.LENGTH_SHORT).show();
            }
        }
        else if (requestCode == XPressEntry.REQ_CODE_MRZ_CAMERA_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startMrzCaptureActivityForResult();
            } else {
                // permission has been denied, send message
                Toast.makeText(EntryExitItemActivity.this, getString(R.string.permission_denied_to_camera), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void startOcrCaptureActivityForResult() {
        /*
         * Starts Activity for result CaptureOcrActivity.
         */
        try {
            Method method = EntryExitItemActivity.class.getDeclaredMethod("startOcrCaptureActivityForResult");
            Object[] args = null; // set to OBJECT array to pass to method when it is invoked (can be null)
            // Goes through the same helper gate as barcodeScan; request code 61937 is what
            // onActivityResult uses to recognise the OCR result.
            if(XPID200CameraUtil.IsXPID200BarcodeOff(EntryExitItemActivity.this, method, EntryExitItemActivity.this, args)){
                Intent captureIntent = new Intent(EntryExitItemActivity.this, CaptureOcrActivity.class);
                startActivityForResult(captureIntent, 61937);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "startOcrCaptureActivityForResult: ", e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any visible validation fragment is closed first so the new result starts from the item
        // screen.
        backToEntryExitItemFromValidation();

        if(requestCode == 61937){
            // Only a successful OCR capture is read; its "SCAN_RESULT" extra is submitted as a
            // badge.
            if(resultCode == Activity.RESULT_OK) {
                String extraBadge = data.getStringExtra("SCAN_RESULT");
                submitBadge(false,extraBadge);
            }
        }
        else {

            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (result != null) {
                // Camera barcodes starting with "@" are ignored. Other codes get the configured
                // prefix/postfix regex applied; an empty string shows the badge prompt, and
                // submitBadge then ignores the empty input.
                if (result.getContents() != null && !result.getContents().startsWith("@")) {
                    String code = result.getContents();
                    String codeApplied = XPressEntry.getInstance().applyRegexPostfixPrefix(code, true);
                    if(TextUtils.isEmpty(codeApplied)){
                        Toast.makeText(EntryExitItemActivity.this, getString(R.string.please_present_a_valid_badge), Toast.LENGTH_SHORT).show();
                    }
                    submitBadge(false, codeApplied);
                }
            }
        }

        // After any result the built-in barcode reader is restarted on XPID200 devices.
        if(XPressEntry.IsXPID200()){
            XPID200CameraUtil.RestartXPID200Barcode(EntryExitItemActivity.this);
        }

    }

    @Override
    public void popBackFragmentBaseActivity(){
        super.popBackFragmentBaseActivity();
    }

}
