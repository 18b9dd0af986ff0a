/*
 * Shows the logged result of one multi-user or vehicle scan. The launching intent supplies a mode
 * and a parcelable list of UserInfo, and each entry becomes a MultiUserItem shown in a
 * RecyclerView. The first user's message content and timestamp set the colored status banner, and
 * in vehicle modes they also fill a vehicle panel read from the database. When group deny is
 * disabled, a split banner with granted and denied counts can replace the single banner. updateUI
 * redraws the header image, the list and the banner when the reader profile changes.
 */
package com.melbevio.xpressentry.activity.multiuserentry.log;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.activity.common.BaseActivity;
import com.melbevio.xpressentry.activity.common.ColorPair;
import com.melbevio.xpressentry.activity.common.CustomColorRetriever;
import com.melbevio.xpressentry.activity.multiuserentry.MultiUserItem;
import com.melbevio.xpressentry.activity.multiuserentry.MultiUsersListAdapter;
import com.melbevio.xpressentry.classes.Mode;
import com.melbevio.xpressentry.classes.UserActivityObject;
import com.melbevio.xpressentry.classes.UserInfo;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.db.CoreDatabase;
import com.melbevio.xpressentry.db.DatabaseSingleton;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MultiUserLogActivity extends BaseActivity {

    private RecyclerView rvMultiUserEntry;
    LinearLayout llAccessGrantedStatus,llVehicleDetails,llAccessGrantedDeniedStatus;
    TextView tvAccessGrantedStatus,tvVehicleLicensePlate,tvVehicleType,tvVehicleCompany,tvAccessGrantedResultCount,tvAccessDeniedResultCount;
    /**
     * Stays MODE_MULTI_USER_ENTRY until onCreate reads the "mode" extra; the parsing, title and
     * vehicle lookup all branch on it.
     */
    private Mode mMode = Mode.MODE_MULTI_USER_ENTRY;
    SharedPreferences prefs;
    private TextView tvTimeStamp;
    private CircleImageView imgMenuLastScanned;
    /**
     * Taken from the first user only and kept so updateUI can redraw the banner with setDetails.
     */
    private String timestamp;
    /**
     * In vehicle modes this holds only the part before the first '&', not the raw stored string.
     */
    private String messageContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_user_log);
        rvMultiUserEntry = (RecyclerView) findViewById(R.id.rvMultiUserEntry);
        llAccessGrantedStatus = (LinearLayout) findViewById(R.id.llAccessGrantedStatus);
        tvAccessGrantedStatus = (TextView) findViewById(R.id.tvAccessGrantedStatus);
        tvTimeStamp = (TextView) findViewById(R.id.tvTimeStamp);
        llVehicleDetails = (LinearLayout) findViewById(R.id.llVehicleDetails);
        tvVehicleLicensePlate = (TextView) findViewById(R.id.tvVehicleLicensePlate);
        tvVehicleType = (TextView) findViewById(R.id.tvVehicleType);
        tvVehicleCompany = (TextView) findViewById(R.id.tvVehicleCompany);
        llAccessGrantedDeniedStatus=(LinearLayout)findViewById(R.id.llAccessGrantedDeniedStatus);
        tvAccessGrantedResultCount=(android.widget.TextView)findViewById(R.id.tvAccessGrantedResultCount);
        tvAccessDeniedResultCount=(android.widget.TextView)findViewById(R.id.tvAccessDeniedResultCount);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        setToolbar();
        // Without extras nothing can be shown, so the screen backs out and returns before touching
        // the list.
        if (getIntent().getExtras() == null) {
            onBackPressed();
            return;
        }
        if (getIntent().getExtras() != null) {
            // Bundle.getInt gives 0 when the "mode" key is absent, and that value is passed to
            // integerToMode.
            mMode = Mode.integerToMode(getIntent().getExtras().getInt("mode"));
        }

        setTitleFromMode();

        // If the list extra is missing, no adapter is set and the banners keep their layout
        // defaults.
        ArrayList<UserInfo> usersList = getIntent().getParcelableArrayListExtra("multi_users_list");

        if (usersList != null) {
            List<MultiUserItem> multiUserItemList = getListUsersParsed(usersList);

            // The count banner is only considered in this case; otherwise the single banner set
            // from the first user stands.
            if (XPressEntry.getInstance().isMultiUserGroupDenyDisabled()) {
                setStatusWhenGrantedAndDeniedUsersPresent(multiUserItemList);
            }

            setListAdapter(multiUserItemList);
        }
    }

    /**
     * Builds one history item per UserInfo, in list order. In vehicle modes the stored message
     * content carries extra '&' fields that are stripped here. Index 0 also drives the banner and
     * the vehicle panel.
     */
    private List<MultiUserItem> getListUsersParsed(ArrayList<UserInfo> usersList) {
        List<MultiUserItem> multiUserItemList = new ArrayList<>();
        for (int x = 0; x < usersList.size(); x++) {
            MultiUserItem userItem = new MultiUserItem();
            userItem.setShowingHistory(true);
            UserInfo userInfoLog = usersList.get(x);
            String messageContent = userInfoLog.getMessageContent();
            if (mMode == Mode.MODE_VEHICLE_ENTRY || mMode == Mode.MODE_VEHICLE_EXIT) {

                // Example: "ALLOW&a=12&b=34" splits into three parts, so the status becomes
                // "ALLOW" and the driver id is "34". A user whose iID is 34 is then flagged as
                // driver. With two or fewer parts the full string is kept as the status.
                String[] screenResponseArry = messageContent.split("&");
                if (screenResponseArry.length > 2) {

                    messageContent = screenResponseArry[0];
                    String[] vehicleId = screenResponseArry[1].split("=");
                    String vehicle = vehicleId[1];

                    String[] driverId = screenResponseArry[2].split("=");
                    String driver = driverId[1];
                    // Integer.parseInt throws on a non-numeric value, and nothing in this method
                    // catches it.
                    if (userInfoLog.getiID() == Integer.parseInt(driver))
                        userItem.setDriver(true);
                }
            }
            // Only the first user sets the banner. setVehicleDetails gets the unsplit string
            // because it needs the second '&' segment.
            if (x == 0) {
                timestamp = userInfoLog.getTimestamp_history_log();
                //messageContent updated here to get the message content from vehicle entry string
                this.messageContent = messageContent;
                setDetails(messageContent, timestamp);
                if (mMode == Mode.MODE_VEHICLE_ENTRY || mMode == Mode.MODE_VEHICLE_EXIT)
                    setVehicleDetails(userInfoLog.getMessageContent());

            }
            UserActivityObject userActivityObject = new UserActivityObject(userInfoLog.getMode());
            userActivityObject.setBadgeNo(userInfoLog.getsBadgeNo());
            userActivityObject.setEmployeeNo(userInfoLog.getEmployeeNo());
            userActivityObject.setFirstName(userInfoLog.getsFirstName());
            userActivityObject.setLastName(userInfoLog.getsLastName());
            userActivityObject.setCompanyID(userInfoLog.getCompanyID());
            // Stores the stripped status, so getAccessCounts and the adapter see "ALLOW" rather
            // than the full vehicle string.
            userActivityObject.setMessageContent(messageContent);
            userItem.setImage(getImage(userInfoLog.getsImagePath()));
            // A case-insensitive "ALLOW" gives status 1 and any other text gives 2. A null message
            // leaves the status unset.
            if (messageContent != null) {
                if (messageContent.equalsIgnoreCase("ALLOW"))
                    userItem.setStatus(1);
                else
                    userItem.setStatus(2);
            }
            userItem.setUserActivityObject(userActivityObject);
            multiUserItemList.add(userItem);
        }
        return multiUserItemList;
    }

    private void setToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.base_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.menu_item_counter);
        FrameLayout rootView = (FrameLayout) item.getActionView();
        imgMenuLastScanned = (CircleImageView) rootView.findViewById(R.id.imgMenuLastScanned);
        imgMenuLastScanned.setPadding(5 , 5 , 5,  5);
        showLastScannedUserImage(imgMenuLastScanned);
        return super.onPrepareOptionsMenu(menu);
    }

    private String getImage(String imageLocalPath) {
        String image = null;
        if (!TextUtils.isEmpty(imageLocalPath)) {
            String imagePath = getApplicationContext().getFilesDir() + File.separator + imageLocalPath;
            File existImage = new File(imagePath);
            if (existImage.exists()) {
                image = "file://" + imagePath;
            }
        }
        return image;
    }

    private void setListAdapter(List<MultiUserItem> multiUserItemList) {
        CoreDatabase db = DatabaseSingleton.get().getCoreDB();
        // The adapter gets the item list, the inherited activity reference and the core database.
        MultiUsersListAdapter adapter = new MultiUsersListAdapter(multiUserItemList, activity, db);
        // set layoutManager
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        rvMultiUserEntry.setLayoutManager(layoutManager);
        // set adapter
        rvMultiUserEntry.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * A case-insensitive "ALLOW" shows the granted text with the valid color. Anything else shows
     * denied, with an invalid color that GetInvalidColor picks from the message content. The same
     * colors then go to the status banner, the timestamp and the vehicle panel.
     */
    private void setDetails(String messageContent, String timeStamp) {
        tvTimeStamp.setText(timeStamp);
        ColorPair option;
        if (messageContent.equalsIgnoreCase("ALLOW")) {
            tvAccessGrantedStatus.setText(getString(R.string.access_granted));
            option = CustomColorRetriever.GetValidColor(prefs);
        } else {
            tvAccessGrantedStatus.setText(getString(R.string.access_Denied));
            option = CustomColorRetriever.GetInvalidColor(prefs, messageContent);
        }

        //apply the configured validation color scheme
        CustomColorRetriever.setValidationColorScheme(option, llAccessGrantedStatus, tvAccessGrantedStatus, tvTimeStamp, null, null);
        tvTimeStamp.setBackgroundColor(option.BackColor());
        CustomColorRetriever.setValidationColorScheme(option, llVehicleDetails, tvVehicleLicensePlate, tvVehicleType, tvVehicleCompany, null);

    }

    /**
     * Takes the value after '=' in the second '&' segment as the vehicle id and looks up the
     * vehicle. The panel is made visible only when a row is found. A missing segment, a
     * non-numeric id or a missing column is caught and logged, and the panel keeps its layout
     * visibility.
     */
    private void setVehicleDetails(String messageContent) {
        Cursor vehicleCursor = null;
        try {
            String[] screenResponseArry = messageContent.split("&");
            String[] vehicleId = screenResponseArry[1].split("=");
            String vehicleID = vehicleId[1];
            vehicleCursor = DatabaseSingleton.get().findVehicleDetailsFromVehicleId(Integer.parseInt(vehicleID));
            if (vehicleCursor != null && vehicleCursor.getCount() > 0) {
                if (vehicleCursor.moveToFirst()) {
                    String licensePlate = vehicleCursor.getString(vehicleCursor.getColumnIndex("vehicle_license_plate"));
                    String vehicleType = vehicleCursor.getString(vehicleCursor.getColumnIndex("vehicle_type_name"));
                    String companyName = vehicleCursor.getString(vehicleCursor.getColumnIndex("company_name"));
                    tvVehicleLicensePlate.setText(String.format("%s : %s", getString(R.string.license_plate), licensePlate));
                    tvVehicleType.setText(String.format("%s : %s", getString(R.string.vehicle_type), vehicleType));
                    tvVehicleCompany.setText(String.format("%s : %s", getString(R.string.company), companyName));
                    llVehicleDetails.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception ex) {
            Log.e("MultiUserLogActivity", ex.toString());
        } finally {
            // The cursor is closed in finally, so it is released even after a failed parse or
            // read.
            if (vehicleCursor != null)
                vehicleCursor.close();
        }
    }

    /**
     * Modes other than the four listed leave the title unchanged.
     */
    private void setTitleFromMode() {
        if (mMode == Mode.MODE_MULTI_USER_ENTRY) {
            setTitle(getString(R.string.multi_user_entry));
        } else if (mMode == Mode.MODE_MULTI_USER_EXIT)
            setTitle(getString(R.string.multi_user_exit));
        else if (mMode == Mode.MODE_VEHICLE_ENTRY)
            setTitle(getString(R.string.vehicle_entry));
        else if (mMode == Mode.MODE_VEHICLE_EXIT)
            setTitle(getString(R.string.vehicle_exit));
    }

    @Override
    public void updateUI(Intent intent) {
        super.updateUI(intent);
        // On a reader profile update, the header image, the list rows and the banner are redrawn.
        // The banner is redrawn only if a first user was parsed.
        if ((intent.getAction() != null) && (intent.getAction().equals("com.melbevio.xpressentry.action.update_reader_profile"))) {
            showLastScannedUserImage(imgMenuLastScanned);
            if (rvMultiUserEntry.getAdapter() != null)
                rvMultiUserEntry.getAdapter().notifyDataSetChanged();
            if (messageContent != null)
                setDetails(messageContent, timestamp);
        }

        // This flag is checked on every intent, whatever its action. When set, it triggers a full
        // reset and finishes every activity in this task.
        if (XPressEntry.bwipeHandheldSync) {
            XPressEntry.RunFullResetAndUpdate(true);
            activity.finishAffinity();
        }
    }

    /**
     * Example: three ALLOW and one other item give "granted - 3" and "denied - 1" in the
     * configured colors, and the single banner is hidden. If either count is zero, including an
     * empty list, the single banner is shown instead.
     */
    private void setStatusWhenGrantedAndDeniedUsersPresent(List<MultiUserItem> multiUserItemList) {
        int[] counts = getAccessCounts(multiUserItemList);
        if (counts[0] != 0 && counts[1] != 0) {

            ColorPair optionGranted = CustomColorRetriever.GetValidColor(prefs);
            // "DENY" is passed so the denied count uses the invalid color chosen for that message.
            ColorPair optionDenied = CustomColorRetriever.GetInvalidColor(prefs, "DENY");
            tvAccessGrantedResultCount.setTextColor(optionGranted.ForeColor());
            tvAccessGrantedResultCount.setBackgroundColor(optionGranted.BackColor());
            tvAccessDeniedResultCount.setTextColor(optionDenied.ForeColor());
            tvAccessDeniedResultCount.setBackgroundColor(optionDenied.BackColor());

            tvAccessGrantedResultCount.setText(getString(R.string.access_granted) + " - " + counts[0]);
            tvAccessDeniedResultCount.setText(getString(R.string.access_Denied) + " - " + counts[1]);
            llAccessGrantedStatus.setVisibility(View.GONE);
            llAccessGrantedDeniedStatus.setVisibility(View.VISIBLE);

        } else {
            llAccessGrantedDeniedStatus.setVisibility(View.GONE);
            llAccessGrantedStatus.setVisibility(View.VISIBLE);

        }

    }

    /**
     * Returns {granted, denied}. Any item whose stored message is not a case-insensitive "ALLOW",
     * including null, counts as denied. So vehicle entries that kept their full unsplit string
     * count as denied.
     */
    private  int [] getAccessCounts (List<MultiUserItem> multiUserItemList)
    {   int[] result = new int[2];
        int accessGranted = 0, accessDenied = 0;

        for (MultiUserItem muItem : multiUserItemList) {
            if ("ALLOW".equalsIgnoreCase(muItem.getUserActivityObject().getMessageContent()))
                accessGranted++;
            else
                accessDenied++;

        }
        result[0] = accessGranted;
        result[1] = accessDenied;
        return result;
    }
}
