/*
 * Shows the result of a multi-user validation, with optional vehicle and driver data, and queues a
 * server report for each entry. The host must be a MultiUserEntryActivity, since every step casts
 * getActivity() to it to read the selected users, the access status and the vehicle and driver
 * objects. On creation, showSelectedUsersAndValidate may change a granted status into one of two
 * denial variants, then fills the list, colours the screen, plays a sound, queues the requests and
 * starts the activity's timer. Tapping the result panel cancels that timer and navigates back, and
 * destroying the view resets the activity's data.
 */
package com.melbevio.xpressentry.activity.multiuserentry;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.activity.common.BaseActivity;
import com.melbevio.xpressentry.activity.common.ColorPair;
import com.melbevio.xpressentry.activity.common.ConnectionStatusView;
import com.melbevio.xpressentry.activity.common.CustomColorRetriever;
import com.melbevio.xpressentry.classes.Mode;
import com.melbevio.xpressentry.classes.ServerRequest;
import com.melbevio.xpressentry.classes.ServerSync;
import com.melbevio.xpressentry.classes.UserActivityObject;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.db.CoreDatabase;
import com.melbevio.xpressentry.db.DatabaseSingleton;
import com.melbevio.xpressentry.util.XPETimerUtils;

import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class MultiUserValidationFragment extends Fragment {

    ImageView btnBarcodeScan, btnOcrScan, btnSearch;
    LinearLayout llButtons, llValidation, llVehicleDetails, llAccessGrantedStatus, llAccessGrantedDeniedStatus;
    RecyclerView rvMultiUserEntry;
    public final static String TAG = "MultiUserValidationFragment";
    /**
     * Default shared preferences, read only by CustomColorRetriever to pick the granted, denied or
     * unknown colour pairs in changeColor.
     */
    private SharedPreferences prefs;
    ProgressBar progressBar;
    ConnectionStatusView connectionStatusView;
    TextView tvVehicleLicensePlate, tvVehicleType, tvVehicleCompany, tvAccessGrantedStatus, tvAccessGrantedResultCount, tvAccessDeniedResultCount,  tvTimeStamp;

    /**
     * The order below matters: the views must be bound by initViews before updateView and
     * showSelectedUsersAndValidate touch them, and the back button shown here is hidden again in
     * onDetach.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((BaseActivity) getActivity()).showBackButton(true);
        prefs = PreferenceManager.getDefaultSharedPreferences((getActivity()));

        View rootView = inflater.inflate(R.layout.fragment_multi_user_validation, container, false);
        initViews(rootView);
        updateView();
        showSelectedUsersAndValidate();
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // The back button stays visible only when the arguments carry isBack set to true; with no
        // arguments, or isBack missing or false, it is hidden on detach.
        if (getArguments() == null || !getArguments().getBoolean("isBack", false)){
            ((BaseActivity) getActivity()).showBackButton(false);
        }
    }

    private void initViews(View rootView) {
        llValidation = rootView.findViewById(R.id.llValidation);
        tvAccessGrantedStatus = rootView.findViewById(R.id.tvAccessGrantedStatus);
        rvMultiUserEntry = rootView.findViewById(R.id.rvMultiUserEntry);
        tvTimeStamp = rootView.findViewById(R.id.tvTimeStamp);
        progressBar =  rootView.findViewById(R.id.progressBar);
        llButtons = rootView.findViewById(R.id.llButtons);
        btnOcrScan = rootView.findViewById(R.id.btnOcrScan);
        btnBarcodeScan = rootView.findViewById(R.id.btnScan);
        btnSearch = rootView.findViewById(R.id.btnSearch);
        connectionStatusView = rootView.findViewById(R.id.connectionStatusView);
        llVehicleDetails = rootView.findViewById(R.id.llVehicleDetails);
        tvVehicleLicensePlate = rootView.findViewById(R.id.tvVehicleLicensePlate);
        tvVehicleType = rootView.findViewById(R.id.tvVehicleType);
        tvVehicleCompany = rootView.findViewById(R.id.tvVehicleCompany);
        llAccessGrantedStatus = rootView.findViewById(R.id.llAccessGrantedStatus);
        llAccessGrantedDeniedStatus = rootView.findViewById(R.id.llAccessGrantedDeniedStatus);
        tvAccessGrantedResultCount = rootView.findViewById(R.id.tvAccessGrantedResultCount);
        tvAccessDeniedResultCount = rootView.findViewById(R.id.tvAccessDeniedResultCount);

        // The whole result panel works as a dismiss control.
        llValidation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The timer is cancelled first so that it cannot also fire and navigate after the
                // manual return.
                XPETimerUtils.get().cancelTimer();
                // Vehicle entries go back to entry/exit mode; plain multi-user entries go back to
                // the multi-user entry screen.
                if(((MultiUserEntryActivity) getActivity()).isVehicleEntry()){
                    ((MultiUserEntryActivity) getActivity()).backToEntryExitMode();
                }else {
                    ((MultiUserEntryActivity) getActivity()).backToMultiUserEntryFromValidation();
                }
            }
        });
    }

    /**
     * Each scan or search button is shown only when its feature check on the app-wide singleton
     * passes. The whole button bar is hidden when vehicle multi-scan is enabled, whatever the
     * single button checks return.
     */
    public void updateView(){
        if(XPressEntry.getInstance().checkUseBarcode()){
            btnBarcodeScan.setVisibility(View.VISIBLE);
        }else {
            btnBarcodeScan.setVisibility(View.GONE);
        }

        if(XPressEntry.getInstance().checkUseOcrScan()){
            btnOcrScan.setVisibility(View.VISIBLE);
        }else {
            btnOcrScan.setVisibility(View.GONE);
        }

        if(XPressEntry.getInstance().checkSearchIsEnabled()){
            btnSearch.setVisibility(View.VISIBLE);
        }else {
            btnSearch.setVisibility(View.GONE);
        }

        if(XPressEntry.getInstance().enableVehicleMultiScan()){
            llButtons.setVisibility(View.GONE);
        }else {
            llButtons.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Chooses the final status and the list to show. It starts from the activity's status: 1 stays
     * 1 when every user is allowed; with any denial it becomes 6 if group deny is disabled and at
     * least one item has status 1, otherwise 5. A status of 2 marks every user denied. With any
     * other value no adapter is set, but colouring, syncing and the timer still run. A null list
     * skips everything after the vehicle details.
     */
    private void showSelectedUsersAndValidate() {
        if(((MultiUserEntryActivity) getActivity()).isVehicleEntry()){
            UserActivityObject vehicleUserActivityObject = ((MultiUserEntryActivity) getActivity()).getVehicleData();

            // Each vehicle line is built as the label resource, " : ", and then the value.
            tvVehicleLicensePlate.setText(String.format("%s : %s", getString(R.string.license_plate), vehicleUserActivityObject.getVehicleLicensePlate()));
            tvVehicleType.setText(String.format("%s : %s", getString(R.string.vehicle_type), vehicleUserActivityObject.getVehicleTypeName()));
            tvVehicleCompany.setText(String.format("%s : %s", getString(R.string.company), vehicleUserActivityObject.getVehicleCompanyName()));

            llVehicleDetails.setVisibility(View.VISIBLE);
        }

        List<MultiUserItem> multiUserItemList =  ((MultiUserEntryActivity) getActivity()).getMultiUserItemList();
        if(multiUserItemList != null) {
            int iStatus = ((MultiUserEntryActivity) getActivity()).getAccessStatus();
            if(iStatus == 1){
                // A denial here is either a message other than ALLOW or, when temperature scanning
                // is on, a temperature status of Deny.
                if(checkIsDeniedPresent(multiUserItemList)){
                    // if isMultiUserGroupDenyDisabled is true then check if all users are denied
                    // if checkIfOnlyDeniedUsers is false then show access granted and denied counts otherwise show access denied
                    if(XPressEntry.getInstance().isMultiUserGroupDenyDisabled() && !checkIfOnlyDeniedUsers(multiUserItemList)){
                        // Example: three users, two ALLOW and one denied, with group deny disabled
                        // and one item still at status 1, gives status 6. The granted and denied
                        // counts are then shown side by side instead of denying the group.
                        iStatus = 6;
                        setListAdapter(getDeniedList(multiUserItemList,iStatus));
                    }else {
                        // Status 5 denies the whole group, either because group deny is enabled or
                        // because no item is at status 1.
                        iStatus = 5;
                        setListAdapter(getDeniedList(multiUserItemList,iStatus));
                    }
                }else {
                    setListAdapter(multiUserItemList);
                }
            }else if(iStatus == 2){     //if status is access denied, all multiuser will be treated as denied.
                setListAdapter(getDeniedList(multiUserItemList,iStatus));
            }
            //change color of status
            changeColor(iStatus,multiUserItemList);
            //sent valid and invalid entries to server for report
            syncEntriesToServer(multiUserItemList,iStatus);
            ((MultiUserEntryActivity) getActivity()).setTimer();
        }

    }

    /**
     * Starts from the unknown colour pair, so a status outside 1, 2, 5 and 6 still paints the
     * screen, with no label change and no sound. Granted and status 6 play sound 1; statuses 2 and
     * 5 play sound 2.
     */
    public void changeColor(int iStatus,List<MultiUserItem> multiUserItemList) {
        ColorPair mySetColor = CustomColorRetriever.GetUnknownColor(prefs);
        if (iStatus == 1){
            mySetColor = CustomColorRetriever.GetValidColor(prefs);
            tvAccessGrantedStatus.setText(getString(R.string.access_granted));
            XPressEntry.getInstance().playReaderValidationSound(1);
        }else if(iStatus == 6){ //multidenygroupdeny is disable, show granted and deny count
            mySetColor = CustomColorRetriever.GetValidColor(prefs);
            ColorPair myDeniedColor = CustomColorRetriever.GetInvalidColor(prefs, "DENY");
            // Index 0 holds the ALLOW count and index 1 all others, so the two labels read, for
            // example, the granted label plus " - 2" and the denied label plus " - 1".
            int[] accessCount = getAccessCounts(multiUserItemList);
            tvAccessGrantedResultCount.setText(getString(R.string.access_granted) + " - " + accessCount[0]);
            tvAccessDeniedResultCount.setText(getString(R.string.access_Denied) + " - " + accessCount[1]);
            tvAccessGrantedResultCount.setTextColor(mySetColor.ForeColor());
            tvAccessGrantedResultCount.setBackgroundColor(mySetColor.BackColor());
            tvAccessDeniedResultCount.setTextColor(myDeniedColor.ForeColor());
            tvAccessDeniedResultCount.setBackgroundColor(myDeniedColor.BackColor());
            // Status 6 swaps the single status panel for the two-count panel; the other statuses
            // keep the single panel and set its text.
            llAccessGrantedStatus.setVisibility(View.GONE);
            llAccessGrantedDeniedStatus.setVisibility(View.VISIBLE);
            XPressEntry.getInstance().playReaderValidationSound(1);

        }else if(iStatus == 2 || iStatus == 5){  //group denied, show access denied
            mySetColor = CustomColorRetriever.GetInvalidColor(prefs, "DENY");
            tvAccessGrantedStatus.setText(getString(R.string.access_Denied));
            XPressEntry.getInstance().playReaderValidationSound(2);
        }
        // The chosen foreground colour is applied to the scan and search icons, the connection
        // indicator and the timestamp, and the background colour to the button bar and the
        // activity's entry/exit counter, so the whole screen matches the result.
        btnOcrScan.setColorFilter(mySetColor.ForeColor(),
                PorterDuff.Mode.SRC_ATOP);
        btnBarcodeScan.setColorFilter(mySetColor.ForeColor(),
                PorterDuff.Mode.SRC_ATOP);
        btnSearch.setColorFilter(mySetColor.ForeColor(),
                PorterDuff.Mode.SRC_ATOP);
        connectionStatusView.changeConnectionStatusImageColor(mySetColor.ForeColor());
        //set color to other views
        tvTimeStamp.setTextColor(mySetColor.ForeColor());
        llButtons.setBackgroundColor(mySetColor.BackColor());
        //set color to entry-exit view
        ((MultiUserEntryActivity) getActivity()).changeCountColor(mySetColor.BackColor());

        CustomColorRetriever.setValidationColorScheme(mySetColor, llValidation, tvAccessGrantedStatus, null, null, null);
        // The vehicle details panel is recoloured only for vehicle entries, matching when
        // showSelectedUsersAndValidate makes it visible.
        if(((MultiUserEntryActivity) getActivity()).isVehicleEntry()){
            CustomColorRetriever.setValidationColorScheme(mySetColor, llVehicleDetails, tvVehicleLicensePlate, tvVehicleType, tvVehicleCompany, null);
        }
    }


    /**
     * The UTC time is sent with every request, so each report in one validation shares a single
     * timestamp, while the local-time string is only displayed. The vehicle report is queued
     * before the per-user reports.
     */
    private void syncEntriesToServer(List<MultiUserItem> multiUserItemList, int iStatus) {
        String mySQLTime = XPressEntry.getInstance().getCurrentTimeInUTC(Locale.US);
        String timestamp = XPressEntry.getInstance().getCurrentTime(TimeZone.getDefault(), XPressEntry.getInstance().getTimeStampDisplayFormat());
        tvTimeStamp.setText(timestamp);
        //if vehicle/driver is selected for vehicle entry send data to server
        sentVehicleDataToServer(iStatus, mySQLTime);
        //send multiuser data
        //check if any existing status in the validation list contains campus restricted
        boolean isCampusRestricted = false;
        // Campus restriction is decided for the whole group: one item whose invalid reason
        // contains "campus restricted", in any case, changes the message of every user in the
        // group-denied branches.
        for (int k = 0; k < multiUserItemList.size(); k++) {
            MultiUserItem multiUserItem = multiUserItemList.get(k);
            if (multiUserItem.getUserActivityObject().getInvalidReasonText().toLowerCase().contains("campus restricted")) {
                isCampusRestricted = true;
            }
        }
        for (int i = 0; i < multiUserItemList.size(); i++) {
            MultiUserItem multiUserItem = multiUserItemList.get(i);
            UserActivityObject userActivityObject = multiUserItem.getUserActivityObject();
            // The message starts as the user's own result and is replaced only in the denial
            // branches; with status 1, and for ALLOW users under status 6, it is sent unchanged.
            String sCode = userActivityObject.getMessageContent();

            //change mode to vehicle entry or vehicle exit for multiUserItems, if vehicle entry
            if(((MultiUserEntryActivity) getActivity()).isVehicleEntry()){
                // Any mode other than multi-user entry is mapped to vehicle exit. The user object
                // itself is changed, so the new mode is also what sentServerRequest reads.
                userActivityObject.setiMode((userActivityObject.getiMode() == Mode.MODE_MULTI_USER_ENTRY) ? Mode.MODE_VEHICLE_ENTRY : Mode.MODE_VEHICLE_EXIT);
            }
            if (iStatus == 2) {
                if (((MultiUserEntryActivity) getActivity()).isVehicleEntry()) {
                    sCode = "Vehicle Entry-Group Denied";
                } else {
                    if (!isCampusRestricted) {
                        sCode = "Group Denied";
                    } else {
                        sCode = "Group Denied-Campus Restricted";
                    }
                }
            }else if(iStatus == 5){
                // Under status 5 even allowed users are reported as denied, with a reason that
                // tells them apart from users who failed on their own.
                if(sCode.equalsIgnoreCase("ALLOW")){
                    if (((MultiUserEntryActivity) getActivity()).isVehicleEntry()) {
                        sCode = "Vehicle Entry Denied - Verified User";
                    }else if(XPressEntry.getInstance().scanMultiUserTemperature()){
                        // Example: an allowed user whose temperature status is Deny is reported as
                        // "Group Denied-User Temp - " followed by the recorded temperature.
                        if(multiUserItem.getTemperatureStatus().equalsIgnoreCase("Deny")){
                            sCode = "Group Denied-User Temp - " + multiUserItem.getTemperature()   ;
                        }
                        else {
                            sCode = "Group Denied-Verified User";
                        }

                    }else{
                        // The user's own message is checked for campus restriction too, besides
                        // the group-wide flag.
                        if (!isCampusRestricted && !sCode.toLowerCase().contains("campus restricted")) {
                            sCode = "Group Denied-Verified User";
                        } else {
                            sCode = "Group Denied-Campus Restricted";
                        }
                    }
                }else {
                    if (((MultiUserEntryActivity) getActivity()).isVehicleEntry()) {
                        sCode = "Vehicle Entry Denied - "+ multiUserItem.getUserActivityObject().getActivityResultText();
                    } else {
                        if (!sCode.toLowerCase().contains("campus restricted")) {
                            sCode = "Group Denied - " + multiUserItem.getUserActivityObject().getActivityResultText();
                        } else {
                            sCode = "Group Denied-Campus Restricted";
                        }
                    }
                }
            }else if(iStatus == 6){
                if(!sCode.equalsIgnoreCase("ALLOW")){
                    if (((MultiUserEntryActivity) getActivity()).isVehicleEntry()) {
                        // Vehicle entries report the invalid reason text here, while non-vehicle
                        // users report the activity result text.
                        sCode = "Vehicle Entry Denied - "+ multiUserItem.getUserActivityObject().getInvalidReasonText();
                    } else {
                        if (!sCode.toLowerCase().contains("campus restricted")) {
                            sCode = "Denied on Group - " + multiUserItem.getUserActivityObject().getActivityResultText();
                        } else {
                            sCode = "Denied on Group - Campus Restricted";
                        }
                    }
                }
            }

            //append vehicle id and driver id to the message
            if(((MultiUserEntryActivity) getActivity()).isVehicleEntry()){
                UserActivityObject vehicleUserActivityObject = ((MultiUserEntryActivity) getActivity()).getVehicleData();
                UserActivityObject driverUserActivityObject = ((MultiUserEntryActivity) getActivity()).getDriverData();
                // The vehicle and driver ids are added as a query-style suffix on every user
                // message, so each report can be tied to its vehicle and driver on the server.
                sCode+="&vehicle_id="+ vehicleUserActivityObject.getVehicleId()+"&driver_id="+driverUserActivityObject.getUserID();
            }

            sentServerRequest(userActivityObject, sCode, mySQLTime, multiUserItem.getsFormFieldValidationResult());
        }
    }

    /**
     * Copies the identifying fields of the user object into a new ServerRequest, overriding only
     * the message, time and form data, and hands it to a new ServerSync for queued delivery rather
     * than sending it inline.
     */
    private void sentServerRequest(UserActivityObject userActivityObject, String sMessage, String sucessTime, String formFieldData) {
        ServerRequest serverRequest = new ServerRequest();
        serverRequest.setRequestName(userActivityObject.getRequestName());
        serverRequest.setHostName(userActivityObject.getHostName());
        serverRequest.setMode(userActivityObject.getiMode());
        serverRequest.setUserId(userActivityObject.getUserID());
        serverRequest.setDoorID(userActivityObject.getDoorID());
        serverRequest.setReaderID(userActivityObject.getReaderID());
        serverRequest.setBadgeNo(userActivityObject.getBadgeNo());
        serverRequest.setMessageContent(sMessage);
        serverRequest.setRawBadgeData(userActivityObject.getRawScan());
        serverRequest.setSearch(userActivityObject.getSearched());
        serverRequest.setActivityFormData(formFieldData);
        serverRequest.setTime(sucessTime);
        //sent request to server
        new ServerSync(getActivity()).enqueueRequest(serverRequest);
    }

    /**
     * Returns at the first denied item. An empty list returns false, so status 1 then stays
     * granted.
     */
    private boolean checkIsDeniedPresent(List<MultiUserItem> multiUserItemList){
        for(int i = 0; i < multiUserItemList.size(); i++) {
            MultiUserItem multiUserItem = multiUserItemList.get(i);
            if (!multiUserItem.getUserActivityObject().getMessageContent().equalsIgnoreCase("ALLOW")) {
                return true;
            }
            else if(XPressEntry.getInstance().scanMultiUserTemperature() && !TextUtils.isEmpty(multiUserItem.getTemperatureStatus())
                    && multiUserItem.getTemperatureStatus().equalsIgnoreCase("Deny")){
                return true;
            }
        }
        return false;
    }
    /**
     * Depends on the status each item already holds when called. The vehicle entry path does not
     * use it, and an empty list would return true.
     */
    private boolean checkIfOnlyDeniedUsers(List<MultiUserItem> multiUserItemList) {
        for (MultiUserItem multiUserItem : multiUserItemList) {
            if (multiUserItem.getStatus() == 1) {
                return false;
            }
        }

        return true;
    }

    /**
     * Changes the given items in place and returns the same list. Every item takes the group
     * status and its company id, but only status 2 overwrites the user's allow flag, message and
     * result text. Under 5 and 6 the original messages stay, which the ALLOW checks in
     * syncEntriesToServer and getAccessCounts rely on.
     */
    private List<MultiUserItem> getDeniedList(List<MultiUserItem> multiUserItemList, int iStatus) {
        for (int i = 0; i < multiUserItemList.size(); i++) {
            MultiUserItem multiUserItem = multiUserItemList.get(i);
            UserActivityObject userActivityObject = multiUserItem.getUserActivityObject();
            multiUserItem.setStatus(iStatus);
            multiUserItem.setCompanyID(userActivityObject.getCompanyID());
            if (iStatus == 2){
                userActivityObject.setBAllow(false);
                userActivityObject.setMessageContent("Group Denied");
                userActivityObject.setActivityResultText("Denied");
            }
        }
        return multiUserItemList;
    }

    /**
     * A new adapter and layout manager are built on each call, taking the core database from the
     * shared singleton.
     */
    private void setListAdapter(List<MultiUserItem> multiUserItemList) {
        CoreDatabase theDatabase = DatabaseSingleton.get().getCoreDB();
        MultiUsersListAdapter listAdapter = new MultiUsersListAdapter(multiUserItemList, getActivity(), theDatabase);
        LinearLayoutManager myLayoutManager = new LinearLayoutManager(getActivity());
        rvMultiUserEntry.setLayoutManager(myLayoutManager);
        rvMultiUserEntry.setAdapter(listAdapter);
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Leaving this screen clears the activity's selection and broadcasts "updateImage" so that
     * receivers of that action can refresh.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((MultiUserEntryActivity)getActivity()).resetData();
        getActivity().sendBroadcast( new Intent("updateImage"));
    }

    /**
     * A null action and the reader-profile update action are ignored; every other action is passed
     * to the connection indicator.
     */
    public void updateSyncStatus(Intent intent) {
        if(intent.getAction() == null || intent.getAction().equalsIgnoreCase("com.melbevio.xpressentry.action.update_reader_profile")) {
            return;
        }
        connectionStatusView.updateStatus(intent.getAction());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Status is set again from the global connection flag and the queue counter on resume, so
        // the indicator does not wait for the next broadcast to be current.
        connectionStatusView.updateStatus(XPressEntry.g_bConnectedToServer ? "com.melbevio.xpressentry.action.server_connected" : "com.melbevio.xpressentry.action.server_disconnected");
        connectionStatusView.updateStatus("com.melbevio.xpressentry.action.update_queue_counter");
    }

    /**
     * Runs only for vehicle entries. Statuses 2 and 5 always report the vehicle as denied by the
     * group; status 6 changes its message only when the vehicle itself was not ALLOW. The request
     * name is set to VEHICLE_ACCESS before sending, and the form data is empty.
     */
    private void sentVehicleDataToServer( int iStatus, String sucessTime) {
        if (((MultiUserEntryActivity) getActivity()).isVehicleEntry()){
            UserActivityObject vehicleUserActivityObject = ((MultiUserEntryActivity) getActivity()).getVehicleData();
            UserActivityObject driverUserActivityObject = ((MultiUserEntryActivity) getActivity()).getDriverData();
            String vMsg = vehicleUserActivityObject.getMessageContent();

            if (iStatus == 2 || iStatus == 5) {
                vMsg = "Vehicle Entry Denied - Group Deny" ;
            }else if (iStatus == 6){
                if(!vMsg.equalsIgnoreCase("ALLOW")){
                    vMsg = "Vehicle Entry Denied - "+ vehicleUserActivityObject.getActivityResultText();
                }
            }
            vMsg+="&vehicle_id="+ vehicleUserActivityObject.getVehicleId()+"&driver_id="+driverUserActivityObject.getUserID();
            vehicleUserActivityObject.setRequestName("VEHICLE_ACCESS");
            sentServerRequest(vehicleUserActivityObject, vMsg,sucessTime,"");
        }
    }

    /**
     * An empty list gives {0, 0}. The split uses only the message text, so it shows the status
     * before any group denial.
     */
    private int[] getAccessCounts( List<MultiUserItem> multiUserItemList){
        int[] counts = {0, 0};
        for(MultiUserItem item : multiUserItemList){
            UserActivityObject userActivityObject = item.getUserActivityObject();
            if(userActivityObject.getMessageContent().equalsIgnoreCase("ALLOW")){
                counts[0]++;
            }else {
                counts[1]++;
            }
        }
        return counts;
    }

}
