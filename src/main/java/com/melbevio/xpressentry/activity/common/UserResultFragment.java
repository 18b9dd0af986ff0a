/*
 * Shows the outcome of one badge scan or form-field check inside a host activity. onCreate reads a
 * serialized UserActivityObject and a result type from the fragment arguments; onCreateView
 * inflates the layout, binds the views and calls buildDisplay. buildDisplay then shows one of
 * three things: a door-change banner, a custom badge drawn from a stored parser and a database
 * query, or the standard layout of name, number, image and coloured access status. Most paths play
 * a reader sound, apply colours from SharedPreferences and restart the host activity's timer
 * through updateTimer. Behaviour depends on the global XPressEntry.g_Mode and on preference keys
 * read each time a view is built, and the host must be a BaseActivity.
 */
package com.melbevio.xpressentry.activity.common;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.activity.checkout.EntryExitItemActivity;
import com.melbevio.xpressentry.activity.entryexitverify.EntryExitVerifyActivity;
import com.melbevio.xpressentry.activity.event.EventActivity;
import com.melbevio.xpressentry.activity.muster.MusterActivity;
import com.melbevio.xpressentry.classes.CrashReport;
import com.melbevio.xpressentry.classes.Mode;
import com.melbevio.xpressentry.classes.UserActivityObject;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.db.DatabaseSingleton;
import com.melbevio.xpressentry.util.Utils;
import com.melbevio.xpressentry.util.XPETimerUtils;
import com.melbevio.xpressentry.util.XPEUserImageDisplayHelper;
import com.melbevio.xpressentry.util.badge_layout.BadgeParser;
import com.melbevio.xpressentry.util.badge_layout.BadgeView;
import com.melbevio.xpressentry.util.badge_layout.CustomBadgeUtils;
import com.melbevio.xpressentry.util.companyvalidation.CompanyValidationColorData;
import com.melbevio.xpressentry.util.companyvalidation.CompanyValidationColorHelper;

import java.io.File;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Objects;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link UserResultFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class UserResultFragment extends Fragment {

    /**
     * Bundle keys shared by newInstance and onCreate; if the two sides disagree on a key, uao
     * stays null and resultType stays 0.
     */
    private static final String UAO_EXTRA = "uao";
    private static final String RESULT_TYPE = "result_type";
    /**
     * Values for resultType; only FORM_FIELD_RESULT changes behaviour, by adding form-field status
     * text after the standard layout is built.
     */
    public static final int USER_SCAN_RESULT = 1;
    public static final int FORM_FIELD_RESULT = 2;
    public static final String TAG = "UserResultFragment";

    /**
     * Scan result shown by this fragment, set from the arguments in onCreate; the custom badge
     * path and the form-field path read this field even when buildDisplay is handed a different
     * object.
     */
    public UserActivityObject uao;
    /**
     * Host captured in onCreate; the click handlers and onDestroy cast it to BaseActivity, so the
     * fragment must be attached to one.
     */
    Activity activity;


    /**
     * Default SharedPreferences holding colours, badge layouts, text sizes and display options;
     * loaded in onCreate, so it is ready before onCreateView builds the display.
     */
    SharedPreferences prefs;

    TextView tvAccessStatus;
    TextView tvAccessReason;
    TextView tvUserName;
    TextView tvUserNumber;
    ImageView ivAccessUserImage;
    RelativeLayout rlUserImage;
    LinearLayout llAccessGrantedLayout;
    LinearLayout llValidation;
    LinearLayout llButtons;
    LinearLayout llUserDetails;
    ImageView btnScan;
    ImageView btnOcrScan;
    ImageView btnMrzScan;
    ImageView btnSearch;
    TextView tvCustomCompanyMessage;
    BadgeView badgeView;
    LinearLayout llAccessStatus;
    Button btnAllowVisitorAccess;

    /**
     * Either USER_SCAN_RESULT or FORM_FIELD_RESULT; stays 0 when no arguments were supplied, which
     * behaves like a plain scan.
     */
    private int resultType;

    public UserResultFragment() {
        // Required empty public constructor
    }

    /**
     * Puts the result and its type into the argument bundle so the platform can recreate the
     * fragment with the same data; UserActivityObject must be Serializable for putSerializable to
     * accept it.
     */
    public static UserResultFragment newInstance(UserActivityObject uao, int resultType) {
        UserResultFragment fragment = new UserResultFragment();
        Bundle args = new Bundle();
        args.putSerializable(UAO_EXTRA, uao);
        args.putInt(RESULT_TYPE, resultType);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Arguments are read here, before any view exists; without arguments uao stays null and
     * onCreateView skips buildDisplay, leaving the result views unfilled.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        if (getArguments() != null) {
            uao = (UserActivityObject) getArguments().getSerializable(UAO_EXTRA);
            resultType = getArguments().getInt(RESULT_TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Guarded because getActivity can return null; the cast assumes every host is a
        // BaseActivity.
        if (activity != null) {
            ((BaseActivity) activity).showBackButton(true);
        }
        View view = inflater.inflate(R.layout.fragment_user_result, container, false);

        tvAccessStatus = view.findViewById(R.id.tvAccessStatus);
        tvAccessReason = view.findViewById(R.id.tvAccessReason);
        tvUserName = view.findViewById(R.id.tvUserName);
        tvUserNumber = view.findViewById(R.id.tvUserNumber);
        llAccessGrantedLayout = view.findViewById(R.id.llAccessGrantedLayout);
        llValidation = view.findViewById(R.id.llValidation);
        llButtons = view.findViewById(R.id.llButtons);
        ivAccessUserImage = view.findViewById(R.id.ivAccessUserImage);
        rlUserImage = view.findViewById(R.id.rlUserImage);
        llUserDetails = view.findViewById(R.id.llUserDetails);
        btnScan = view.findViewById(R.id.btnScan);
        btnOcrScan = view.findViewById(R.id.btnOcrScan);
        btnMrzScan = view.findViewById(R.id.btnMrzScan);
        btnSearch = view.findViewById(R.id.btnSearch);
        tvCustomCompanyMessage = view.findViewById(R.id.tvCustomCompanyMessage);
        badgeView = view.findViewById(R.id.badgeView);
        llAccessStatus = view.findViewById(R.id.llAccessStatus);
        btnAllowVisitorAccess = view.findViewById(R.id.btnAllowVisitorAccess);

        // Runs before buildDisplay so that later choices (vehicle multi-scan, small images, a
        // custom badge) can still hide llButtons after the scan buttons have been decided.
        showScanButtonsLayout();

        // Tapping the result block calls the host's back handling, so the user can dismiss the
        // result early.
        llValidation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity) activity).back(v);
            }
        });

        // The custom badge view gets the same back-on-tap behaviour as the standard result block.
        badgeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity) activity).back(v);
            }
        });

        // Only an EventActivity host can override a denied event response; on any other host the
        // tap does nothing.
        btnAllowVisitorAccess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( activity instanceof EventActivity){
                    ((EventActivity)getActivity()).overrideEventDeniedResponse(uao);
                }
            }
        });

        // With no result there is nothing to show, so the inflated layout is returned as it is.
        if(uao != null) {
            buildDisplay(uao);
        }
        return view;
    }

    /**
     * Chooses among three displays. A door tag shows only the door-change banner in the valid
     * colours and, on an EntryExitVerifyActivity host, calls setTimer with 0. Any other result
     * first sets the override button and the button row. It then tries a custom badge layout. Only
     * when no badge applies does it build the standard layout, and for FORM_FIELD_RESULT it then
     * overwrites that layout's status text with the form-field version.
     */
    public void buildDisplay(UserActivityObject userResult){
        if (userResult.getIsDoorTag()) {
            ColorPair colorPair = CustomColorRetriever.GetValidColor(prefs);
            CustomColorRetriever.setValidationColorScheme(colorPair, llAccessGrantedLayout, tvAccessStatus, tvUserName, tvUserNumber, tvAccessReason);
            // The status is two lines: the localized door-changed text, then the new door name.
            tvAccessStatus.setText(String.format("%s\n%s", getString(R.string.door_changed), userResult.getDoorName()));
            XPressEntry.getInstance().playReaderValidationSound(1);
            llValidation.setVisibility(View.VISIBLE);

            if(activity instanceof EntryExitVerifyActivity) {
                ((EntryExitVerifyActivity)getActivity()).setTimer(0);
            }
        } else {
            // In events mode with override enabled, the allow button appears only for a denied
            // known user; a granted result, or the exact text "User Not Found", hides it.
            if(XPressEntry.g_Mode == Mode.MODE_EVENTS && XPressEntry.getInstance().overrideDeniedAccessInEvents()){
                if(userResult.isAllowed() || userResult.getActivityResultText().equals("User Not Found")){
                    btnAllowVisitorAccess.setVisibility(View.GONE);
                } else {
                    btnAllowVisitorAccess.setVisibility(View.VISIBLE);
                }
            }

            // With vehicle multi-scan enabled, the multi-user and vehicle entry/exit modes hide
            // the scan button row.
            if( XPressEntry.getInstance().enableVehicleMultiScan() && (Mode.MODE_MULTI_USER_ENTRY == XPressEntry.g_Mode
                    || Mode.MODE_MULTI_USER_EXIT == XPressEntry.g_Mode
                    || Mode.MODE_VEHICLE_ENTRY == XPressEntry.g_Mode
                    || Mode.MODE_VEHICLE_EXIT == XPressEntry.g_Mode)){
                llButtons.setVisibility(View.GONE);
            }

            // A non-null parser means checkForBadgeLayout has already drawn the badge, played the
            // sound and restarted the timer, so the standard layout is skipped entirely.
            BadgeParser bp = checkForBadgeLayout(userResult);
            if(bp == null) {
                showNormalUserDetailsLayout(userResult);
                //Display Form Field info
                if(resultType == FORM_FIELD_RESULT) {
                    showFormFieldResult();
                }
            }
        }
    }

    /**
     * Only entry, exit and auto entry/exit modes can use a custom badge; every other mode returns
     * null. The result picks a set of pref keys (granted, denied or unknown), and a layout id
     * above 0 enables that badge. Denied and unknown results play their sound before the layout
     * check, so it plays even when no badge is configured. A granted result plays its sound only
     * when a granted layout exists. Example: an allowed result with a warning and
     * granted_badge_layout_id 7 plays sound 3 and passes delay 5000 to updateTimer.
     */
    private BadgeParser checkForBadgeLayout(UserActivityObject userResult){
        BadgeParser bp = null;
        String query = "";
        int delay = 0;
        switch (XPressEntry.g_Mode ) {
            case MODE_ENTRY:
            case MODE_EXIT:
            case MODE_AUTO_ENTRY_EXIT:
                // A user id of 0 or less takes the unknown-user branch.
                if (userResult.getUserID() > 0) {
                    if (userResult.isAllowed()) {
                        int badgeLayoutId = prefs.getInt("granted_badge_layout_id", -1);
                        if(badgeLayoutId > 0) {
                            if (userResult.hasWarning()) {
                                XPressEntry.getInstance().playReaderValidationSound(3);
                                delay = 5000;
                            } else {
                                // Uses the result's own mode rather than the global one, so an
                                // auto entry/exit scan that resolved to exit gets the EXIT_GRANTED
                                // sound.
                                if (userResult.getiMode() == Mode.MODE_EXIT) {
                                    XPressEntry.getInstance().playReaderValidationSound(XPressEntry.EXIT_GRANTED);
                                } else {
                                    XPressEntry.getInstance().playReaderValidationSound(1);
                                }
                            }
                            bp = CustomBadgeUtils.get().getBadgeParser(prefs, "granted_bp");
                            query = prefs.getString("granted_badge_layout_query", "");
                        }
                    } else {
                        XPressEntry.getInstance().playReaderValidationSound(2);
                        int badgeLayoutId = prefs.getInt("denied_badge_layout_id", -1);
                        if(badgeLayoutId > 0) {
                            bp = CustomBadgeUtils.get().getBadgeParser(prefs, "denied_bp");
                            query = prefs.getString("denied_badge_layout_query", "");
                        }
                    }
                } else {
                    XPressEntry.getInstance().playReaderValidationSound(3);

                    //Check if using Unknown User
                    int badgeLayoutId = prefs.getInt("unknown_badge_layout_id", -1);
                    if(badgeLayoutId > 0) {
                        bp = CustomBadgeUtils.get().getBadgeParser(prefs, "unknown_bp");
                        query = prefs.getString("unknown_badge_layout_query", "");
                    }
                }
                break;
        }

        // The timer is restarted here only when a badge was drawn; otherwise setUserAccessStatus
        // restarts it for the standard layout.
        if(bp != null) {
            showCustomBadgeUserDetails(bp, query, userResult);
            updateTimer(delay);
        }

        return bp;
    }

    private void showCustomBadgeUserDetails(BadgeParser bp, String query, UserActivityObject userResult){
        if (bp.getDrawingCount() > 0) {
            Bitmap userImage = null;
            if (!userResult.getImageLocation().equals("")) {
                String imagePath = activity.getFilesDir() + File.separator + userResult.getImageLocation();
                File img = new File(imagePath);
                if (img.exists()) {
                    userImage = BitmapFactory.decodeFile(imagePath);
                } else {
                    userImage = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.blank_face);
                }
            } else {
                userImage = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.blank_face);
            }

            // Stored queries contain literal backslash escapes, which are turned into real line
            // separators; \r\n is replaced first so it becomes one separator rather than two.
            query = query.replace("\\r\\n", Objects.requireNonNull(System.getProperty("line.separator"))).replace("\\n", Objects.requireNonNull(System.getProperty("line.separator"))).replace("\\r", Objects.requireNonNull(System.getProperty("line.separator")));
            // LEFT JOINs mean a user with no matching badge, company or role still returns one
            // row, and the nulls in that row become empty strings below.
            String sql = "SELECT u.first_name, u.last_name, u.mi, u.employee_no, u.telephone, u.telephone_cell,  u.email, u.is_visitor, u.is_host, u.start_date, u.end_date, " +
                    " b.badge_no, b.badge_field_data_1, b.activation_date, b.expiration_date, b.invalid, b.facility_code, b.invalid, " +
                    " c.name as company_name, " +
                    " r.name as role_name " +
                    " FROM users u " +
                    " LEFT JOIN badges b ON b.user_id = u.id AND b.id = @badge_id " +
                    " LEFT JOIN companies c ON c.id = u.company_id " +
                    " LEFT JOIN roles r ON r.id = u.role_id " +
                    " WHERE u.id = @user_id LIMIT 1 ";

            if (!query.isEmpty()) {
                sql = query;
            }
            // Placeholders are replaced as plain text with integers from the uao field, so a
            // stored custom query must use the same @badge_id and @user_id tokens.
            sql = sql.replace("@badge_id", Integer.toString(uao.getBadgeID()));
            sql = sql.replace("@user_id", Integer.toString(uao.getUserID()));

            Hashtable<String, String> data = new Hashtable<>();
            Cursor cursor = null;
            try {
                cursor = DatabaseSingleton.get().getCoreDB().GetDataRowsBySQL(sql);
                // With no cursor or no rows, data stays empty and only the fallbacks below are
                // filled.
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        String field = cursor.getColumnName(i);
                        String val = cursor.getString(i);
                        // Null columns become empty strings, so no null value reaches the badge
                        // view for a returned column.
                        if (val == null ) val = "";
                        data.put("[@" + field + "]", val);
                    }
                }

                // Fallbacks come from the scan result and apply when the query returned no row or
                // did not select that column; values from the query take precedence.
                if (!data.containsKey("[@badge_no]"))
                    data.put("[@badge_no]", uao.getBadgeNo());

                if (!data.containsKey("[@first_name]"))
                    data.put("[@first_name]", uao.getFirstName());

                if (!data.containsKey("[@last_name]"))
                    data.put("[@last_name]", uao.getLastName());

                if (!data.containsKey("[@door_name]"))
                    data.put("[@door_name]", uao.getDoorName());

                if (!data.containsKey("[@employee_no]"))
                    data.put("[@employee_no]", uao.getEmployeeNo());

                if (!data.containsKey("[@start_date]"))
                    data.put("[@start_date]", uao.getUserStartDate());

                if (!data.containsKey("[@end_date]"))
                    data.put("[@end_date]", uao.getUserEndDate());

                // The cursor is closed only when no exception occurred; an exception is only
                // logged, and the badge is still drawn with whatever data had been collected.
                if (cursor != null)
                    cursor.close();
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
            // The badge replaces both the standard validation block and the scan button row.
            badgeView.addBadgeData(bp, data, uao, userImage);
            llValidation.setVisibility(View.GONE);
            badgeView.setVisibility(View.VISIBLE);
            llButtons.setVisibility(View.GONE);
        }

    }

    /**
     * Name and number are set first, then the image, then the status; setUserAccessStatus runs
     * last because it applies the colour scheme to these views and restarts the timer.
     */
    private void showNormalUserDetailsLayout(UserActivityObject userResult){
        setUserNameAndNumber(userResult);
        setUserImage(userResult);
        setUserAccessStatus(userResult);
    }

    /**
     * When images are enabled, small-image mode shrinks the image view to the configured size,
     * removes margins, gives the status area a weight of 0.05 and hides the buttons. A stored
     * image path is shown with a tap-to-enlarge callback; otherwise the image bytes carried in the
     * result are shown. When images are disabled, the image block is hidden and the details and
     * status areas get weights of 0.6 and 0.2.
     */
    private void setUserImage(UserActivityObject result) {
        if (XPressEntry.getInstance().checkDisplayImages()) {

            //If using small images, re-layout the user info
            if(XPressEntry.getInstance().checkSmallImages()){
                int userBadgeImageSize = XPressEntry.getInstance().checkSmallImageSize();
                ivAccessUserImage.getLayoutParams().height = userBadgeImageSize;
                ivAccessUserImage.getLayoutParams().width = userBadgeImageSize;

                // One params instance is passed to all three views, so the weight set later on
                // this object is held by each view that received it.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, 0, 0, 0);
                rlUserImage.setLayoutParams(params);
                params.setMargins(0, 0, 0, 0);
                tvAccessStatus.setLayoutParams(params);
                // Scrolling lets long status text be read within the reduced height.
                tvAccessStatus.setMovementMethod(new ScrollingMovementMethod());

                params.weight = (float)0.05;
                llAccessStatus.setLayoutParams(params);

                llButtons.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(result.getImageLocation())) {
                XPEUserImageDisplayHelper.getInstance(getActivity()).displayUserImage(
                        result.getGender(),
                        result.getImageLocation(),
                        ivAccessUserImage,
                        imageLocation -> enlargeImage(imageLocation, result.getGender())
                );
            } else {
                byte[] imageBytes = result.getUserImageByteArray();
                XPEUserImageDisplayHelper.getInstance(getActivity()).displayUserImageBytes(
                        result.getGender(),
                        ivAccessUserImage,
                        imageBytes
                );
            }
        } else {
            rlUserImage.setVisibility(View.GONE);
            llUserDetails.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, (float) 0.6));
            tvAccessStatus.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, (float) 0.2));
        }
    }

    /**
     * Sends the updateImage broadcast, then restarts the host's timer when the host type matches
     * the mode. Entry, exit, verification and item hosts receive the delay; muster and event hosts
     * use their own setTimer, which takes no argument. Unlisted modes, or a host of the wrong
     * type, get only the broadcast.
     */
    private void updateTimer(int delay){
        activity.sendBroadcast(new Intent("updateImage"));
        switch (XPressEntry.g_Mode) {
            case MODE_ENTRY:
            case MODE_EXIT:
            case MODE_AUTO_ENTRY_EXIT:
            case MODE_VERIFICATION:
                if(getActivity() instanceof EntryExitVerifyActivity) {
                    ((EntryExitVerifyActivity) getActivity()).setTimer(delay);
                }
                break;
            case MODE_EXIT_ITEM:
            case MODE_ENTRY_ITEM:
                if(getActivity() instanceof EntryExitItemActivity) {
                    ((EntryExitItemActivity) getActivity()).setTimer(delay);
                }
                break;
            case MODE_MUSTER:
                if(getActivity() instanceof MusterActivity) {
                    ((MusterActivity) getActivity()).setTimer();
                }
                break;
            case MODE_EVENTS:
                if(getActivity() instanceof EventActivity){
                    ((EventActivity) getActivity()).setTimer();
                }
                break;
        }
    }

    /**
     * Replaces the standard status with form-field text. In entry and exit modes the title is set
     * first and control falls through into the shared case. An allowed result without a warning
     * gets the entry or exit message; an allowed result with a warning gets nothing and keeps the
     * standard text. A denied result selects the unknown message for the exact text "User Not
     * Found" and the denied message otherwise, but sets only the reason view. Other modes change
     * nothing. Errors go to the crash report file.
     */
    public void showFormFieldResult(){
        try {
            String[] statusAndReason = null;
            switch (XPressEntry.g_Mode) {
                case MODE_ENTRY:
                case MODE_EXIT:
                    activity.setTitle(R.string.entry_exit_label);
                case MODE_AUTO_ENTRY_EXIT:
                case MODE_VERIFICATION:
                case MODE_EVENTS:
                    if (uao.isAllowed()) {
                        if(!uao.hasWarning()) {
                            // Auto entry/exit, verification and events use the entry message; only
                            // exit mode uses the exit message.
                            if (XPressEntry.g_Mode == Mode.MODE_ENTRY || XPressEntry.g_Mode == Mode.MODE_AUTO_ENTRY_EXIT) {
                                statusAndReason = getFormFieldValidationStatus(FORM_FIELD_RESULT_ENTRY);
                            } else if (XPressEntry.g_Mode == Mode.MODE_EXIT) {
                                statusAndReason = getFormFieldValidationStatus(FORM_FIELD_RESULT_EXIT);
                            } else {
                                statusAndReason = getFormFieldValidationStatus(FORM_FIELD_RESULT_ENTRY);
                            }
                            tvAccessStatus.setText(statusAndReason[0]);
                            if (!statusAndReason[1].isEmpty()) {
                                tvAccessReason.setText(statusAndReason[1]);
                                tvAccessReason.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    } else {
                        // Compared as exact text, so any other not-found wording takes the denied
                        // branch.
                        if(uao.getActivityResultText().equals("User Not Found")){
                            statusAndReason = getFormFieldValidationStatus(FORM_FIELD_RESULT_UNKNOWN);
                        } else {
                            statusAndReason = getFormFieldValidationStatus(FORM_FIELD_RESULT_DENIED);
                        }

                        if(!statusAndReason[1].isEmpty()) {
                            tvAccessReason.setText(statusAndReason[1]);
                            tvAccessReason.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
            }
            // Still null when no case matched or the warning branch ran, so text sizing is
            // skipped.
            if(statusAndReason != null) {
                updateAccessStatusTextSize(statusAndReason[0]);
                updateAccessReasonTextSize(statusAndReason[1]);
            }
        } catch (Exception e){
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            e.printStackTrace();
        }
    }

    /**
     * Selectors for getFormFieldValidationStatus, numbered separately from USER_SCAN_RESULT and
     * FORM_FIELD_RESULT.
     */
    private final int FORM_FIELD_RESULT_DENIED = 3;
    private final int FORM_FIELD_RESULT_ENTRY = 1;
    private final int FORM_FIELD_RESULT_EXIT = 2;
    private final int FORM_FIELD_RESULT_UNKNOWN = 4;

    /**
     * Returns {status, reason}, where the parameter shadows the resultType field. A non-empty
     * custom status stored in prefs replaces the built text and clears the reason. Otherwise entry
     * and exit use localized granted text, and the reason is the result text when it is exactly
     * "Allowed Without Form Submission" and the form-field title plus " Complete" otherwise. Any
     * other selector leaves both entries null.
     */
    private String[] getFormFieldValidationStatus(int resultType ){

        String[] statusAndReason = new String[2];

        String accessStatusTemp;
        switch(resultType) {
            case FORM_FIELD_RESULT_ENTRY:
                accessStatusTemp = prefs.getString("status_access_granted_entry", "");
                if(accessStatusTemp.isEmpty()){
                    if(uao.getActivityResultText().equals("Allowed Without Form Submission")) {
                        statusAndReason[1] = uao.getActivityResultText();
                    } else {
                        statusAndReason[1] = XPressEntry.getInstance().getFormFieldTitle() + " Complete";
                    }
                    statusAndReason[0] = getContext().getString(R.string.entry_granted);
                } else {
                    statusAndReason[0] = accessStatusTemp;
                    statusAndReason[1] = "";
                }
                break;
            case FORM_FIELD_RESULT_EXIT:
                accessStatusTemp = prefs.getString("status_access_granted_exit", "");
                if(accessStatusTemp.isEmpty()){
                    if(uao.getActivityResultText().equals("Allowed Without Form Submission")) {
                        statusAndReason[1] = uao.getActivityResultText();
                    } else {
                        statusAndReason[1] = XPressEntry.getInstance().getFormFieldTitle() + " Complete";
                    }
                    statusAndReason[0] = getContext().getString(R.string.exit_granted);
                } else {
                    statusAndReason[0] = accessStatusTemp;
                    statusAndReason[1] = "";
                }
                break;
            case FORM_FIELD_RESULT_DENIED:
                accessStatusTemp = prefs.getString("status_access_denied", "");

                if(accessStatusTemp.isEmpty()) {
                    statusAndReason[0] = getString(R.string.access_Denied);
                    String reason = uao.getActivityResultText();

                    // Example: "Access Denied Badge Expired" becomes " badge expired" before
                    // title-casing; text without the phrase keeps its original case.
                    if (reason.toLowerCase().contains("access denied")) {
                        reason = reason.toLowerCase().replaceAll("access denied", "");
                    }
                    reason = Utils.toTitleCase(reason);
                    statusAndReason[1] = reason;
                } else {
                    statusAndReason[0] = accessStatusTemp;
                    statusAndReason[1] = "";
                }
                break;
            case FORM_FIELD_RESULT_UNKNOWN:
                // An unknown user shows the raw result text as the status unless a custom
                // not-found status is stored; the reason is always empty.
                accessStatusTemp = prefs.getString("status_user_not_found", "");
                if(accessStatusTemp.equals("")){
                    statusAndReason[0] = uao.getActivityResultText();
                } else {
                    statusAndReason[0] = accessStatusTemp;
                }
                statusAndReason[1] = "";
                break;
        }
        return statusAndReason;
    }

    /**
     * Cancels the shared timer before the dialog opens, so the timer does not fire while the
     * enlarged image is shown; the image is resized with 1000 as the size argument.
     */
    public void enlargeImage(String imagePath, String userGender) {
        XPETimerUtils.get().cancelTimer();
        Dialog imgDialog = new Dialog(activity);
        imgDialog.setContentView(R.layout.dialog_image_preview);
        ImageView userImage = imgDialog.findViewById(R.id.dialog_imageview);
        XPEUserImageDisplayHelper.getInstance(activity).displayResizedUserImage(userGender, imagePath, userImage, 1000);
        imgDialog.show();
    }

    /**
     * Does nothing until the views are bound in onCreateView. Barcode, OCR and MRZ buttons appear
     * when enabled outside muster mode, and search appears only in entry or exit mode. When none
     * of them was shown, the whole row is hidden. This method only shows buttons; it never hides
     * one that is already visible.
     */
    public void showScanButtonsLayout(){
        if (llValidation == null) {
            return;
        }
        boolean showButtonLayout = false;

        if (XPressEntry.getInstance().checkUseBarcode() && XPressEntry.g_Mode != Mode.MODE_MUSTER) {
            btnScan.setVisibility(View.VISIBLE);
            showButtonLayout = true;
        }

        if (XPressEntry.getInstance().checkUseOcrScan() && XPressEntry.g_Mode != Mode.MODE_MUSTER) {
            btnOcrScan.setVisibility(View.VISIBLE);
            showButtonLayout = true;
        }

        if (XPressEntry.getInstance().checkUseMrzScan() && XPressEntry.g_Mode != Mode.MODE_MUSTER) {
            btnMrzScan.setVisibility(View.VISIBLE);
            showButtonLayout = true;
        }

        if (XPressEntry.getInstance().checkSearchIsEnabled() &&
                (XPressEntry.g_Mode == Mode.MODE_ENTRY || XPressEntry.g_Mode == Mode.MODE_EXIT)
        ) {
            btnSearch.setVisibility(View.VISIBLE);
            showButtonLayout = true;
        }

        if(!showButtonLayout){
            llButtons.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the badge number prefixed with the localized id label, or the employee number when
     * that option is on, which takes precedence over hiding. An empty value leaves the number view
     * as the layout set it. The name is two lines, in first/last or last/first order. When
     * enabled, custom SQL for the name and for the number can replace both. A non-empty custom
     * name hides the number view unless a custom number is also shown.
     */
    private void setUserNameAndNumber(UserActivityObject result) {
        String profileSummary = "";

        //Check whether we should use the employee no instead of the badge no
        boolean useEmployeeNoInsteadSetting = prefs.getBoolean("display_employee_no_instead", false);
        boolean hideBadgeNumberSetting  = prefs.getBoolean("hide_badge_no", false);

        String badgeNo = result.getBadgeNo();

        if(useEmployeeNoInsteadSetting){
            badgeNo = result.getEmployeeNo();
        } else if (hideBadgeNumberSetting) {
            badgeNo = "";
        }

        if(!TextUtils.isEmpty(badgeNo)) {
            tvUserNumber.setText(String.format("%s%s", getString(R.string.id), badgeNo));
            tvUserNumber.setVisibility(View.VISIBLE);
        }


        //Set user name

        String customTitle = "";
        if(prefs.getBoolean("first_name_first", false) ) {
            tvUserName.setText(MessageFormat.format("{0}\n{1}", result.getFirstName(), result.getLastName()));
        } else {
            tvUserName.setText(MessageFormat.format("{0}\n{1}", result.getLastName(), result.getFirstName()));
        }

        boolean customNameEnabled = prefs.getBoolean("custom_display_sql1_enabled", false);
        boolean customNumberEnabled = prefs.getBoolean("custom_display_sql2_enabled", false);

        if(customNameEnabled || customNumberEnabled) {

            if(customNameEnabled) {
                // The empty fallback means a failed or empty name query leaves the standard
                // two-line name in place.
                customTitle = parseCustomDisplaySql(prefs.getString("custom_display_sql1", ""), result, "");
            }

            if(customNumberEnabled) {
                tvUserNumber.setVisibility(View.VISIBLE);
                // The custom title is passed as the fallback, so when the number query fails or
                // returns no rows the number view repeats the title text.
                profileSummary = parseCustomDisplaySql(prefs.getString("custom_display_sql2", ""), result, customTitle);
            }

            // Converts literal escape sequences into line separators, as the badge query does,
            // handling \r\n first.
            customTitle = customTitle.replace("\\r\\n", Objects.requireNonNull(System.getProperty("line.separator"))).replace("\\n", Objects.requireNonNull(System.getProperty("line.separator"))).replace("\\r", Objects.requireNonNull(System.getProperty("line.separator")));
            profileSummary = profileSummary.replace("\\r\\n", Objects.requireNonNull(System.getProperty("line.separator"))).replace("\\n", Objects.requireNonNull(System.getProperty("line.separator"))).replace("\\r", Objects.requireNonNull(System.getProperty("line.separator")));

            if(!TextUtils.isEmpty(customTitle)) {
                tvUserName.setText(customTitle);
                // The custom name auto-sizes between 1 and 40 in steps of 1, so long titles fit
                // the view.
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(tvUserName, 1, 40, 1, 1);
                tvUserNumber.setVisibility(View.GONE);
            }
            if(!TextUtils.isEmpty(profileSummary)) {
                tvUserNumber.setText(profileSummary);
                tvUserNumber.setVisibility(View.VISIBLE);
            }
        }
        updateUserDetailsTextSize();
    }

    /**
     * Decodes a Base64 stored query, strips the carriage-return and newline character references,
     * and restores commas and apostrophes. It replaces SCANNED_BADGE_NO with the badge number,
     * with single quotes doubled, and SCANNED_USER_ID with the user id. Returns the first column
     * of the first row, or the given fallback when the query is empty, returns no rows or throws.
     */
    private String parseCustomDisplaySql(String customDisplaySql1, UserActivityObject result, String customTitle) {
        if(customDisplaySql1 != null && !customDisplaySql1.isEmpty()) {
            String sql = "";
            try {
                //Convert HTML values back to appropriate characters
                customDisplaySql1 = new String(Base64.decode(customDisplaySql1, Base64.DEFAULT));
                customDisplaySql1 = customDisplaySql1.replace("&#13;", "").replace("&#10;", "");
                customDisplaySql1 = customDisplaySql1.replace("&#44;", ",").replace("&#39;", "'");

                //Replace SCANNED_BADGE_NO with the scanned badge_no, quotes escaped
                sql = customDisplaySql1.replace("SCANNED_BADGE_NO", result.getBadgeNo().replace("'", "''"));

                //Replace SCANNED_USER_ID with the scanned user_id, or add a condition on which user to pull
                if (sql.contains("SCANNED_USER_ID")) {
                    sql = sql.replace("SCANNED_USER_ID", Integer.toString(result.getUserID()));
                } else {
                    // Without the token a users.id condition is appended. Example: "SELECT
                    // first_name FROM users" for user 42 becomes "SELECT first_name FROM users
                    // WHERE users.id = 42", so such queries must end where a WHERE clause can
                    // follow.
                    sql = sql + " WHERE users.id = " + result.getUserID();
                }

                Cursor cursor = DatabaseSingleton.get().getCoreDB().GetDataRowsBySQL(sql);
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    customTitle = cursor.getString(0);
                }
                if (cursor != null)
                    cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return customTitle;
    }

    /**
     * Starts from the unknown colours, then sets status text, colours and sound according to the
     * mode. An allowed result with a warning uses the warning colours and delay 5000. An allowed
     * result without a warning uses the company or valid colours, with the exit sound when the
     * result's own mode is exit. A denied result is split on the exact text "User Not Found".
     * Muster always shows the success text. The timer is restarted even when an exception
     * interrupts these steps.
     */
    private void setUserAccessStatus(UserActivityObject result) {
        int delay = 0;
        try {
            // set colors based on COMPANY and/or access status
            ColorPair colorPair = CustomColorRetriever.GetUnknownColor(prefs);
            switch (XPressEntry.g_Mode) {
                case MODE_ENTRY:
                case MODE_EXIT:
                case MODE_AUTO_ENTRY_EXIT:
                case MODE_VERIFICATION:
                case MODE_EVENTS:
                case MODE_ENTRY_ITEM:
                case MODE_EXIT_ITEM:
                    if (result.isAllowed()) {
                        if(result.hasWarning()){
                            colorPair = CustomColorRetriever.GetWarningColor(prefs);

                            setAccessGrantedStatus(result, true);
                            delay = 5000;
                            XPressEntry.getInstance().playReaderValidationSound(3);
                        } else {
                            colorPair = getValidationColors(result, true);
                            setAccessGrantedStatus(result, false);

                            if (result.getiMode() == Mode.MODE_EXIT) {
                                XPressEntry.getInstance().playReaderValidationSound(XPressEntry.EXIT_GRANTED);
                            } else {
                                XPressEntry.getInstance().playReaderValidationSound(1);
                            }
                        }
                    } else {
                        //Check if this is an Unknown User
                        if(result.getActivityResultText().equals("User Not Found")){
                            colorPair = CustomColorRetriever.GetUnknownColor(prefs);
                            setAccessDeniedStatusText(result, true);
                            XPressEntry.getInstance().playReaderValidationSound(3);
                        } else {
                            colorPair = getValidationColors(result, false);
                            setAccessDeniedStatusText(result, false);
                            XPressEntry.getInstance().playReaderValidationSound(2);
                        }
                    }
                    // The spoken text is the result's own status text, not the possibly replaced
                    // text shown on screen.
                    if (prefs.getBoolean("enable_validation_tts", false)) {
                        String tts = result.getValidStatus(getContext(), prefs);
                        XPressEntry.getInstance().speakResult(tts);
                    }
                    break;
                case MODE_MUSTER:
                    colorPair = this.getValidationColors(result, true);
                    setMusterStatusText();
                    XPressEntry.getInstance().playReaderValidationSound(1);
                    break;
            }
            // Modes not handled above keep the unknown colours; the same foreground colour tints
            // all four scan buttons.
            CustomColorRetriever.setValidationColorScheme(colorPair, llAccessGrantedLayout, tvAccessStatus, tvUserName, tvUserNumber, tvAccessReason);
            btnScan.setColorFilter(colorPair.ForeColor(), PorterDuff.Mode.SRC_ATOP);
            btnOcrScan.setColorFilter(colorPair.ForeColor(), PorterDuff.Mode.SRC_ATOP);
            btnMrzScan.setColorFilter(colorPair.ForeColor(), PorterDuff.Mode.SRC_ATOP);
            btnSearch.setColorFilter(colorPair.ForeColor(), PorterDuff.Mode.SRC_ATOP);
            llValidation.setVisibility(View.VISIBLE);
        } catch (Exception e){
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            e.printStackTrace();
        }
        updateTimer(delay);
    }

    /**
     * Company colours take precedence when the helper finds data for the user, and in that case
     * the company message view is also filled. Otherwise the stored valid colour is used, or an
     * invalid colour chosen from the result text.
     */
    private ColorPair getValidationColors(UserActivityObject result, boolean validAccess){
        CompanyValidationColorData ccd = CompanyValidationColorHelper.getInstance().getCompanyValidations(prefs, result.getUserID());
        ColorPair colorPair;
        if (ccd != null) {
            colorPair = CompanyValidationColorHelper.getInstance().getCompanyValidationColor(ccd, validAccess);
            CompanyValidationColorHelper.getInstance().setCompanyValidationMessage(prefs, result.getUserID(), tvCustomCompanyMessage, validAccess);
        } else {
            if(validAccess){
                colorPair = CustomColorRetriever.GetValidColor(prefs);
            } else {
                colorPair = CustomColorRetriever.GetInvalidColor(prefs, result.getActivityResultText());
            }
        }
        return colorPair;
    }

    /**
     * Starts from the result's own status text. When it equals the standard entry or exit granted
     * text and no custom message is configured, it is swapped for the plain text under a warning
     * and for the _2 variant otherwise. A warning also fills the reason with "Warning: " followed
     * by the message and sizes that reason.
     */
    private void setAccessGrantedStatus(UserActivityObject result, boolean hasWarning) {
        String destination= result.getValidStatus(getContext(), prefs);
        if (destination.equalsIgnoreCase(getString(R.string.entry_granted))) {
            //Check if we are displaying the setup custom status message
            if(!result.isCustomStatusMessage(1, prefs)) {
                if(hasWarning){
                    destination = getString(R.string.entry_granted);
                } else {
                    destination = getString(R.string.entry_granted_2);
                }
            }
        } else if (destination.equalsIgnoreCase(getString(R.string.exit_granted))) {
            // Check if we are displaying the setup custom status message
            if(!result.isCustomStatusMessage(2, prefs)) {
                if(hasWarning){
                    destination = getString(R.string.exit_granted);
                } else {
                    destination = getString(R.string.exit_granted_2);
                }
            }
        }

        if(hasWarning){
            tvAccessReason.setText(String.format("Warning: %s", result.warningMessage()));
            this.tvAccessReason.setVisibility(View.VISIBLE);
            updateAccessReasonTextSize(tvAccessReason.getText().toString());
        }

        updateAccessStatusTextSize(destination);
        this.tvAccessStatus.setText(destination);
    }

    /**
     * An empty status falls back to the result text. An unknown user sees that text, swapped for
     * the localized not-found text when no custom message is set. A known user with custom message
     * 3 sees it as is, with the result text as the reason only when custom message 5 is also set.
     * Otherwise the status becomes the localized denied text and the reason is built from the
     * text.
     */
    private void setAccessDeniedStatusText(UserActivityObject result, boolean unknownUser) {
        String denyReason = result.getValidStatus(getContext(), prefs);

        if (TextUtils.isEmpty(denyReason))
            denyReason = result.getActivityResultText();

        if(unknownUser) {
            if (!result.isCustomStatusMessage(4, prefs)) {
                if (denyReason.equalsIgnoreCase("User Not Found")) {
                    denyReason = getString(R.string.user_not_found_2);
                }
            }
            tvAccessStatus.setText(denyReason);
        } else {
            if(result.isCustomStatusMessage(3, prefs)){
                tvAccessStatus.setText(denyReason);
                if (result.isCustomStatusMessage(5, prefs)) {
                    tvAccessReason.setText(result.getActivityResultText());
                    tvAccessReason.setVisibility(View.VISIBLE);
                } else if (result.isCustomStatusMessage(5, prefs)) {
                    tvAccessReason.setText(result.getActivityResultText());
                    tvAccessReason.setVisibility(View.VISIBLE);
                } else {
                    tvAccessReason.setVisibility(View.GONE);
                }
            } else {
                // Example: "Access Denied to reader" lowercases and strips to "to reader", which
                // matches the first case below and becomes the localized text.
                if (denyReason.toLowerCase().contains("access denied")) {
                    denyReason = denyReason.toLowerCase().replaceAll("access denied ", "");
                }
                tvAccessStatus.setText(getString(R.string.access_Denied));
                switch (denyReason) {
                    case "to reader":
                        denyReason = activity.getString(R.string.to_reader);
                        break;
                    case "NOT AT THIS TIME":
                        denyReason = activity.getString(R.string.not_at_this_time);
                        break;
                    case "Badge Expired":
                        denyReason = activity.getString(R.string.badge_expired);
                        break;
                    default:
                        break;
                }
                tvAccessReason.setText(Utils.toTitleCase(denyReason));
                tvAccessReason.setVisibility(View.VISIBLE);
            }
        }
        //Update text sizes of access reason/status based on number of characters
        updateAccessReasonTextSize(denyReason);
        // Sizing uses denyReason even when the reason view shows different text or is hidden.
        updateAccessStatusTextSize(tvAccessStatus.getText().toString());
    }

    private void setMusterStatusText() {
        String tempReasonStatus = getContext().getString(R.string.muster_success_2);
        tvAccessStatus.setText(tempReasonStatus);

        updateAccessStatusTextSize(tempReasonStatus);
    }

    /**
     * A custom size from prefs applies whatever the length, defaulting to 40 in sp through
     * setTextSize(float). Otherwise text over 18 characters gets 36sp and 15 to 18 characters gets
     * 40sp. With 14 characters or fewer the size from the layout is kept; for example, a
     * 16-character status gets 40sp.
     */
    private void updateAccessStatusTextSize(String tempReasonStatus){

        //Check if using custom text size
        if(prefs.getBoolean("use_text_size", false)){
            int textSize = prefs.getInt("text_size", 40);
            tvAccessStatus.setTextSize(textSize);
        } else {
            if (tempReasonStatus.length() > 18) {
                tvAccessStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
            } else if (tempReasonStatus.length() > 14) {
                tvAccessStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
            }
        }
    }

    /**
     * Uses the same custom-size rule. Otherwise only a name longer than 18 characters, counting
     * the newline between its parts, shrinks the name to 32sp and the number to 30sp.
     */
    private void updateUserDetailsTextSize() {
        if(prefs.getBoolean("use_text_size", false)){
            int textSize = prefs.getInt("text_size", 40);
            tvUserName.setTextSize(textSize);
            tvUserNumber.setTextSize(textSize);
        } else {
            if (tvUserName.getText().toString().length() > 18) {
                tvUserName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
                tvUserNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
            }
        }
    }

    /**
     * Reason thresholds: over 22 characters gives 26sp, 19 to 22 gives 30sp and 15 to 18 gives
     * 34sp. The custom size defaults to 34 here rather than 40.
     */
    private void updateAccessReasonTextSize(String tempReasonStatus){
        //Check if using custom text size
        if(prefs.getBoolean("use_text_size", false)){
            int textSize = prefs.getInt("text_size", 34);
            tvAccessReason.setTextSize(textSize);
        } else {
            if (tempReasonStatus.length() > 22) {
                tvAccessReason.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
            } else if (tempReasonStatus.length() > 18) {
                tvAccessReason.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
            } else if (tempReasonStatus.length() > 14) {
                tvAccessReason.setTextSize(TypedValue.COMPLEX_UNIT_SP, 34);
            }
        }
    }

    /**
     * Undoes the back button shown in onCreateView when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ((BaseActivity) activity).showBackButton(false);
    }
}
