/*
 * Runs the events screen: it hosts the event list or event user fragments, takes badge input from
 * keyboard key events, camera barcode scans and OCR capture, and sends each badge for validation.
 * Every badge submission reads XPressEntry.g_FacilityCode and clears it, so a facility code
 * applies to one submission. Local broadcasts registered in onResume and removed in onPause
 * refresh whichever fragment is visible. The auto-back timer and the back and drawer handling pop
 * fragments and then refresh the user list so it reflects new activity. A denied event response
 * can be overridden, which rewrites it as allowed, queues it for the server and shows the result.
 */
package com.melbevio.xpressentry.activity.event;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.activity.common.BaseActivity;
import com.melbevio.xpressentry.activity.common.UserResultFragment;
import com.melbevio.xpressentry.activity.common.UserValidationAsyncTask;
import com.melbevio.xpressentry.activity.common.UserValidationFragment;
import com.melbevio.xpressentry.classes.CrashReport;
import com.melbevio.xpressentry.classes.Mode;
import com.melbevio.xpressentry.classes.ServerRequest;
import com.melbevio.xpressentry.classes.ServerSync;
import com.melbevio.xpressentry.classes.UserActivityObject;
import com.melbevio.xpressentry.classes.UserInfo;
import com.melbevio.xpressentry.classes.WiegandBadgeInput;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.db.DatabaseSingleton;
import com.melbevio.xpressentry.util.XPETimerUtils;
import com.melbevio.xpressentry.util.XPID200CameraUtil;

import java.lang.reflect.Method;

import galvabex.activity.CaptureOcrActivity;

public class EventActivity extends BaseActivity {

    public static final String TAG = "EventActivity";

    /**
     * Passed to startActivityForResult for OCR capture; it must differ from the code
     * IntentIntegrator uses, because onActivityResult hands every other request code to the
     * barcode result parser.
     */
    private static final int OCR_REQUEST_CODE = 61937;
    /**
     * Matched in onRequestPermissionsResult to resume OCR capture once the camera is granted.
     */
    private static final int PERMISSION_CAMERA_REQUEST_CODE = 4369;

    /**
     * Created once in onResume and reused, so the same instance is registered and later
     * unregistered.
     */
    private BroadcastReceiver mBroadcastReceiver;

    private TextView countMusterTextView;
    private ImageView imgLastScanned;
    private Menu menu;

    /**
     * Guards the submitBadge overloads against re-entry; each one clears it again before
     * returning.
     */
    private boolean bWorking = false;

    /**
     * Sets the timer for auto back
     */
    public void setTimer() {

        // When the timer finishes, the whole back stack is popped through goBackFragment.
        XPETimerUtils.get().setTimer(this, 0, new XPETimerUtils.TimerCallback() {
            @Override
            public void onFinish() {
                goBackFragment(activity);
            }
        }).startTimer();
    }

    /**
     * Pops every back stack entry (null name with POP_BACK_STACK_INCLUSIVE), shows the fragment in
     * EntryExitVerifyLayout again and refreshes the event user list if that fragment exists.
     */
    public static void goBackFragment(final Activity activity) {
        try {
            FragmentManager fm = activity.getFragmentManager();
            Fragment fragmentDetail = activity.getFragmentManager().findFragmentById(R.id.EntryExitVerifyLayout);
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fm.beginTransaction().show(fragmentDetail).commit();
            EventUserFragment userResultFragment = (EventUserFragment) activity.getFragmentManager().findFragmentByTag("EventUserFragment");
            if (userResultFragment != null) {
                userResultFragment.updateListView();
            }
        } catch (IllegalStateException ise) {
            CrashReport.writeToFile(CrashReport.getStackTrace(ise));
            ise.printStackTrace();
        }
    }

    /**
     * After the base class pops a fragment, the user list is refreshed so it shows activity
     * recorded while another fragment was on top.
     */
    @Override
    public void popBackFragmentBaseActivity(){
        super.popBackFragmentBaseActivity();
        EventUserFragment userResultFragment = (EventUserFragment) activity.getFragmentManager().findFragmentByTag("EventUserFragment");
        if (userResultFragment != null) {
            userResultFragment.updateListView();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_entry_exit_verify);

        setTitle(com.melbevio.xpressentry.R.string.events_label);

        //inflate navigationBar (Add also the hamburger button)
        super.drawerinit();

        // Returning from another screen: when both flags are set, back_arrow is cleared so a later
        // create starts fresh, and the user fragment reopens for the stored event (id -1 when none
        // is stored).
        if (prefs.getBoolean("back_arrow", false)) {
            if (prefs.getBoolean("user_fragment", false)) {
                prefs.edit().putBoolean("back_arrow", false).apply();
                EventUserFragment userFrag = new EventUserFragment();
                Bundle b = new Bundle();
                b.putInt("eventID", prefs.getInt("current_event_id", -1));
                b.putString("eventName", prefs.getString("event_name", ""));
                userFrag.setArguments(b);

                addFragment(userFrag, "EventUserFragment");
                // Returning here keeps the main fragment from being added on top of the restored
                // user fragment.
                return;
            }
        }

        EventMainFragment mainFragment = new EventMainFragment();
        addFragment(mainFragment, "EventMainFragment");
    }


    @Override
    public void onResume() {
        super.onResume();

        // Marks the global mode as events whenever this screen comes to the front.
        XPressEntry.g_Mode = Mode.MODE_EVENTS;
        
        if (mBroadcastReceiver == null) mBroadcastReceiver = new BroadcastReciever();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.melbevio.xpressentry.action.UPDATE_EVENT_ACTIVITIES");
        intentFilter.addAction("com.melbevio.xpressentry.action.UPDATE_EVENTS");
        intentFilter.addAction("com.melbevio.xpressentry.action.update_queue_counter");
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, intentFilter
        );


    }

    @Override
    public void onPause() {
        super.onPause();

        XPETimerUtils.get().disposeTimer();
        // Disposing the timer here keeps the auto-back from popping fragments while the screen is
        // paused; unregistering pairs with the registration in onResume.
        if(mBroadcastReceiver != null) LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * Sets the visibility of the Switch Event drawer item
     *
     * @param visible is boolean value
     */
    public void setSwitchEventMenuVisibility(boolean visible) {
        navigationView.getMenu().findItem(R.id.nav_switchevent).setVisible(visible);
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // A submit key sends the buffered input only on key release, then clears the buffer; a
        // submit key press that is not a release goes on to the default handling.
        if (WiegandBadgeInput.checkValidSubmitKey(event)) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                Log.i("key pressed", String.valueOf(event.getKeyCode()));
                submitBadge(m_KeyboardInput);
                m_KeyboardInput = "";
                return true;
            }
        } else if (event.getAction() == KeyEvent.ACTION_MULTIPLE) {
            if (event.getCharacters().length() > 0) {

                //key_multiple can carry several characters; keep them in m_KeyboardInput
                //so they are submitted when the submit key is pressed.
                m_KeyboardInput = event.getCharacters();
                m_KeyboardInput = m_KeyboardInput.replace("\r", "");
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Sends a badge number to UserValidationAsyncTask on the thread pool together with the
     * facility code taken from the global, which is cleared so it applies to one badge only.
     */
    public void submitBadge(String badgeNo ){

        if(bWorking){
            Toast.makeText(getApplicationContext(), getString(R.string.please_input_tag_id), Toast.LENGTH_LONG).show();
            return;
        }

        // An empty badge, such as a submit key with nothing buffered, is dropped without starting
        // validation.
        if(badgeNo.equals("")) {
            bWorking = false;
            return;
        }

        bWorking = true;

        Bundle b = new Bundle();
        b.putString("badge_no", badgeNo); //submitted from Entryexitverify badge scanner
        String FacilityCode = XPressEntry.g_FacilityCode;
        XPressEntry.g_FacilityCode = "";
        new UserValidationAsyncTask(this, b).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, badgeNo, FacilityCode);

        //at end of method
        bWorking = false;
    }

    /**
     * Opens the validation fragment for a user picked directly; isBack chooses the argument key
     * ("user_details" or "userData") and is also passed as the "search" flag. A null user opens
     * nothing.
     */
    public void submitBadge(UserInfo userInfo, boolean isBack ){

        if(bWorking){
            Toast.makeText(getApplicationContext(), getString(R.string.please_input_tag_id), Toast.LENGTH_LONG).show();
            return;
        }

        if(userInfo != null) {
            bWorking = true;
            UserValidationFragment userValidationFragment = new UserValidationFragment();

            Bundle bundle = new Bundle();
            bundle.putBoolean("search", isBack);
            if(isBack == true){
                bundle.putParcelable("user_details", userInfo);
                bundle.putBoolean("isBack", true);
            }
            else {
                bundle.putParcelable("userData", userInfo);
                bundle.putBoolean("isBack",false);
            }

            userValidationFragment.setArguments(bundle);
            changeFragment(userValidationFragment, "entry_validation_fragment", true);
        }

        //at end of method
        bWorking = false;
    }

    /**
     * Takes the badge from the bundle ("" when absent) and the one-use facility code, then hands
     * both with the bundle to checkLogoutAndDoBadgeScan.
     */
    public void submitBadge(Bundle bundle ){
        String FacilityCode = XPressEntry.g_FacilityCode;
        XPressEntry.g_FacilityCode = "";

        String badgeNo = "";
        if(bundle.containsKey("badge_no")){
            badgeNo = bundle.getString("badge_no");
        }

        checkLogoutAndDoBadgeScan(badgeNo, FacilityCode,bundle);

    }

    @Override
    public void onBackPressed() {


        // With the drawer open, back pops one fragment if any is stacked and leaves the drawer
        // open; only with an empty stack does it close the drawer.
        if (drawer != null && drawer.isDrawerOpen(Gravity.START)) {
            //this in on open drawer navigation
            if (getFragmentManager().getBackStackEntryCount() > 0) {
                getFragmentManager().popBackStack();
            }else{
                drawer.closeDrawer(Gravity.START);
            }
        } else {
            // Refresh the user list before leaving so it is current if this screen is shown again.
            EventUserFragment userResultFragment = (EventUserFragment) getFragmentManager().findFragmentByTag("EventUserFragment");
            if (userResultFragment != null) {
                userResultFragment.updateListView();
            }
            back(null);
        }

    }

    public void barcodeScan(View view) {
        try{
            // The method's own reflection handle and arguments go to IsXPID200BarcodeOff, and the
            // ZXing scan starts only when that returns true; a lookup or scan failure is only
            // logged.
            Method method = EventActivity.class.getMethod("barcodeScan", View.class);
            boolean proceed = XPID200CameraUtil.IsXPID200BarcodeOff(this, method, this, new Object[]{view});
            if(proceed) {
                IntentIntegrator integrator = new IntentIntegrator(this);
                integrator.setOrientationLocked(false);
                integrator.initiateScan();
            }
        } catch (Exception e) {
           Log.e(TAG, "barcodeScan: ", e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // OCR results carry the badge in the SCAN_RESULT extra and go straight to submitBadge.
        if (requestCode == OCR_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                String badge = data.getStringExtra("SCAN_RESULT");
                submitBadge(badge);
            }
        } else {
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            // A null parse means the result is not from a ZXing scan, so the base class handles
            // it.
            if (result == null) {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }

            if (result.getContents() == null) {
                Toast.makeText(this, getString(R.string.cancelled), Toast.LENGTH_LONG).show();
            } else {
                String val = result.getContents();
                // The scanned text goes through the configured prefix and postfix regex before
                // use; an empty string after the toast is then dropped by the empty check in
                // submitBadge.
                String b = XPressEntry.getInstance().applyRegexPostfixPrefix(val, true);
                if(TextUtils.isEmpty(b)){
                    Toast.makeText(this, getString(R.string.please_present_a_valid_badge), Toast.LENGTH_SHORT).show();
                }

                // Scans are submitted only while the stored mode preference is non-empty.
                if (!prefs.getString("mode", "").equals(""))
                    submitBadge(b);
            }
        }
    }

    /**
     * Method called from UI thread to update the UI
     *
     * @param intent is the Intent containing the update action
     */
    @Override
    public void updateUI(Intent intent) {
        super.updateUI(intent);
        Log.d(TAG, "updateUI: Start");

        // Every update action reaches the user fragment's status; a reader profile update also
        // redraws its view.
        EventUserFragment userResultFragment = (EventUserFragment) getFragmentManager().findFragmentByTag("EventUserFragment");

        if (userResultFragment != null) {
            userResultFragment.updateStatus(intent.getAction());

            if(intent.getAction().equals("com.melbevio.xpressentry.action.update_reader_profile"))
                userResultFragment.updateView(true);
        }


    }



    public void ocrScan(View view) {
        // Without camera permission the request is made first, and capture resumes in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSION_CAMERA_REQUEST_CODE);

        } else {
            startOcrCaptureActivityForResult();
        }
    }

    private void startOcrCaptureActivityForResult() {
        try{
            // getDeclaredMethod is used because this method is private and getMethod finds only
            // public ones.
            Method method = EventActivity.class.getDeclaredMethod("startOcrCaptureActivityForResult");
            boolean proceed = XPID200CameraUtil.IsXPID200BarcodeOff(this, method, this, null);
            if(proceed) {
                Intent intent = new Intent(this, CaptureOcrActivity.class);
                startActivityForResult(intent, OCR_REQUEST_CODE);
            }
        } catch (Exception e) {
            Log.e(TAG, "startOcrCaptureActivityForResult: ", e);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == PERMISSION_CAMERA_REQUEST_CODE) {
            // The grant array can be empty when the request is interrupted, and index 0 is the
            // camera since it is the only permission requested.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startOcrCaptureActivityForResult();
            } else {
                Toast.makeText(this, getString(R.string.permission_denied_to_camera), Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void showUserResult(UserActivityObject userActivityObject) {
        UserResultFragment userResultFragment = UserResultFragment.newInstance(userActivityObject, 1);
        changeFragment(userResultFragment, UserResultFragment.TAG, true);
    }



    /**
     * Turns a denied event response into an allowed one, queues it for the server and shows the
     * result; a null object does nothing.
     */
    public void overrideEventDeniedResponse(UserActivityObject mUserActivityObject) {
        if(mUserActivityObject != null){
            mUserActivityObject.setBAllow(true);

            StringBuilder messageBuilder = new StringBuilder();
            messageBuilder.append("ALLOW");

            // The message is rebuilt as "ALLOW" plus the first "&"-separated part containing
            // "event_id", so "DENY&reason=x&event_id=7" becomes "ALLOW&event_id=7".
            String[] details = mUserActivityObject.getMessageContent().split("&");
            for (String detail : details) {
                if (detail.contains("event_id")) {
                    messageBuilder.append("&").append(detail);
                    break;
                }
            }
            mUserActivityObject.setMessageContent(messageBuilder.toString());
            mUserActivityObject.setActivityResultText("ACCESS GRANTED");

            // The request copies the object's fields after the message was rewritten, so the
            // server receives the allowed version.
            ServerRequest serverRequest = new ServerRequest();

            serverRequest.setRequestName(mUserActivityObject.getRequestName());
            serverRequest.setHostName(mUserActivityObject.getHostName());
            serverRequest.setMode(mUserActivityObject.getiMode());
            serverRequest.setUserId(mUserActivityObject.getUserID());
            serverRequest.setDoorID(mUserActivityObject.getDoorID());
            serverRequest.setReaderID(mUserActivityObject.getReaderID());
            serverRequest.setBadgeNo(mUserActivityObject.getBadgeNo());
            serverRequest.setMessageContent(mUserActivityObject.getMessageContent());
            serverRequest.setRawBadgeData(mUserActivityObject.getRawScan());
            serverRequest.setSearch(mUserActivityObject.getSearched());

            new ServerSync(this).enqueueRequest(serverRequest);

            XPressEntry.getInstance().playReaderValidationSound(1);

            showUserResult(mUserActivityObject);

        }
    }


    /**
     * Routes each of the three registered actions to the matching fragment, touching it only while
     * it is visible.
     */
    public class BroadcastReciever extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().contentEquals("com.melbevio.xpressentry.action.UPDATE_EVENTS")) {
                // update event doors list only when you find in the response some data od event activities
                XPressEntry.g_bEventSingleScan = DatabaseSingleton.get().getEventIsSingleScan(XPressEntry.g_iEventID);

                EventMainFragment eventMainFragment = (EventMainFragment) getFragmentManager().findFragmentByTag("EventMainFragment");
                if (eventMainFragment != null && eventMainFragment.isVisible()) {
                    eventMainFragment.updateListView();
                }
            } else if (intent.getAction().contentEquals("com.melbevio.xpressentry.action.UPDATE_EVENT_ACTIVITIES")) {
                EventUserFragment userResultFragment = (EventUserFragment) getFragmentManager().findFragmentByTag("EventUserFragment");
                if (userResultFragment != null && userResultFragment.isVisible()) {
                    userResultFragment.updateListView();
                }
            } else if(intent.getAction().equals("com.melbevio.xpressentry.action.update_queue_counter")) {
                EventUserFragment userResultFragment = (EventUserFragment) getFragmentManager().findFragmentByTag("EventUserFragment");
                if (userResultFragment != null && userResultFragment.isVisible()) {
                    userResultFragment.updateStatus("com.melbevio.xpressentry.action.update_queue_counter");
                }

            }
        }
    }
}
