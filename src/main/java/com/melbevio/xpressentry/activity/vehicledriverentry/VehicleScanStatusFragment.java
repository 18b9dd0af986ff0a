/*
 * Shows the outcome of a vehicle or driver scan inside a VehicleEntryActivity, from a serialized
 * UserActivityObject and a result type passed as fragment arguments. onCreate reads the arguments,
 * and onCreateView binds the views and loads the preferences. It then calls
 * showVehicleDriverDetails. A vehicle result fills the vehicle detail lines and colours. A driver
 * result first tries a configured custom badge layout; when none applies it shows the denied
 * driver's name, ID, image, reason and scan buttons. Preferences drive colours, text sizes, ID
 * choice and optional custom SQL text, so display methods must run only after onCreateView has set
 * prefs.
 */
package com.melbevio.xpressentry.activity.vehicledriverentry;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.ColorUtils;
import androidx.core.widget.TextViewCompat;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.activity.common.BaseActivity;
import com.melbevio.xpressentry.activity.common.ColorPair;
import com.melbevio.xpressentry.activity.common.CustomColorRetriever;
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
import com.melbevio.xpressentry.util.companyvalidation.CompanyValidationColorHelper;

import java.io.File;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Objects;

public class VehicleScanStatusFragment  extends Fragment {
    /**
     * Log tag, used when the badge layout query fails.
     */
    public static final String TAG = VehicleScanStatusFragment.class.getSimpleName();
    /**
     * Bundle key for the serialized scan record; newInstance writes it and onCreate reads it.
     */
    private static final String UAO_EXTRA = "uao";
    /**
     * Bundle key for the result type, which is one of the three constants below.
     */
    private static final String RESULT_TYPE = "result_type";
    /**
     * Result type values given to newInstance. Only VEHICLE_SCAN_RESULT and DRIVER_SCAN_RESULT
     * change the display in showVehicleDriverDetails; any other value leaves the inflated layout
     * as is, apart from the car placeholder chosen in setImage.
     */
    public final static int VEHICLE_SCAN_RESULT = 1;
    public final static int DRIVER_SCAN_RESULT = 2;
    public final static int PASSENGER_SCAN_RESULT = 3;

    /**
     * Host activity cached in onCreate. It is used for the back button, the image helper, the
     * preview dialog and the files directory.
     */
    Activity activity;
    /**
     * Assigned in onCreateView, not onCreate. Every method that reads preferences depends on the
     * view having been created first.
     */
    private SharedPreferences prefs;
    private int resultType;
    /**
     * Scan record taken from the arguments; it stays null when no arguments were supplied.
     */
    public UserActivityObject uaoVehicle;
    ImageView ivAccessUserImage;
    TextView tvAccessStatus,tvAccessReason,tvUserName,tvUserNumber,tvCustomCompanyMessage,tvVehicleDetails1, tvVehicleDetails2,tvVehicleDetails3,tvVehicleDetails4;
    LinearLayout llAccessGrantedLayout,llVehicleDetails,llUserDetails,llValidation, llAccessStatus,llButtons;
    RelativeLayout rlUserImage;
    ImageView btnScan, btnOcrScan,btnMrzScan,btnSearch;
    BadgeView badgeView;

    /**
     * Stores the record and type as arguments rather than fields, so the framework can hand them
     * back when it recreates the fragment.
     */
    public static VehicleScanStatusFragment newInstance(UserActivityObject uao,int resultType) {
        Bundle args = new Bundle();
        args.putSerializable(UAO_EXTRA, uao);
        args.putInt(RESULT_TYPE, resultType);
        VehicleScanStatusFragment fragment = new VehicleScanStatusFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        // Without arguments uaoVehicle stays null and resultType stays 0, so onCreateView shows
        // only the inflated layout.
        if (getArguments() != null) {
            uaoVehicle = (UserActivityObject) getArguments().getSerializable(UAO_EXTRA);
            resultType = getArguments().getInt(RESULT_TYPE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The host must be a BaseActivity. The back button enabled here is turned off again in
        // onDestroy.
        if (activity != null)
            ((BaseActivity) activity).showBackButton(true);
        // Must be set before showVehicleDriverDetails runs below, because colours, sizes and ID
        // options all read it.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        View view = inflater.inflate(R.layout.fragment_vehicle_scan_status,container,false);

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
        llVehicleDetails = view.findViewById(R.id.llVehicleDetails);
        tvVehicleDetails1 = view.findViewById(R.id.tvVehicleDetails1);
        tvVehicleDetails2 = view.findViewById(R.id.tvVehicleDetails2);
        tvVehicleDetails3 = view.findViewById(R.id.tvVehicleDetails3);
        tvVehicleDetails4 = view.findViewById(R.id.tvVehicleDetails4);

        // With vehicle multi-scan in these four modes the button row is hidden.
        // showScanButtonsLayout only makes individual buttons visible and never the row, so the
        // row stays hidden.
        if(XPressEntry.getInstance().enableVehicleMultiScan() && (XPressEntry.g_Mode == Mode.MODE_MULTI_USER_ENTRY
                || XPressEntry.g_Mode == Mode.MODE_MULTI_USER_EXIT || XPressEntry.g_Mode == Mode.MODE_VEHICLE_ENTRY
                || XPressEntry.g_Mode == Mode.MODE_VEHICLE_EXIT)){
            llButtons.setVisibility(View.GONE);
        }

        // Taps on the validation area are forwarded to the host, which must be a
        // VehicleEntryActivity or the cast throws.
        llValidation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((VehicleEntryActivity)getActivity()).handleOnScreenPress();
            }
        });

        // Runs after every view above is bound, since showVehicleDriverDetails writes to them
        // directly.
        if (uaoVehicle!=null)
            showVehicleDriverDetails(uaoVehicle,resultType);

        return view;
    }

    /**
     * Public and callable again with a new record. Views it makes visible or gone are not reset
     * first, so a repeated call builds on the current state.
     */
    public void showVehicleDriverDetails(UserActivityObject uao,int resultType){
        ColorPair visitorColors;
        String invalidReason = "";

        // Invalid colours keyed by the result text are the default. Only an allowed vehicle swaps
        // them for the valid colours.
        visitorColors = CustomColorRetriever.GetInvalidColor(prefs, uao.getActivityResultText());

        if(uao.isAllowed()) tvAccessReason.setVisibility(View.GONE);
        else {
            invalidReason = uao.getInvalidReasonText();
            // Strips the phrase case-insensitively by lowercasing first. For example "Access
            // Denied Expired" becomes " expired" before Utils.toTitleCase. Text without the phrase
            // keeps its original casing.
            if(invalidReason.toLowerCase().contains("access denied")){
                invalidReason = invalidReason.toLowerCase().replaceAll("access denied","");
            }
            invalidReason = Utils.toTitleCase(invalidReason);
        }

        // Vehicle result: detail lines plus the semi-transparent status colour, with a heading and
        // reason only when the vehicle is not allowed.
        if (resultType==VEHICLE_SCAN_RESULT){
            showVehicleDetails(uao);
            if(uao.isAllowed()) visitorColors = CustomColorRetriever.GetValidColor(prefs);
            else {
                setAccessStatus(getString(R.string.invalid_vehicle));
                setAccessStatusReason(invalidReason);
            }
            CustomColorRetriever.setValidationColorScheme(visitorColors, null, tvVehicleDetails1, tvVehicleDetails2, tvVehicleDetails3, tvVehicleDetails4);
            setAccessStatusStatusColor(visitorColors, false);
        } else if (resultType==DRIVER_SCAN_RESULT){
            // Besides returning the parser, this plays the validation sound and, when a layout has
            // drawings, shows the badge view.
            BadgeParser badgeParser = checkForBadgeLayout(uao);
            // The standard denied layout appears whenever no badge layout applies, which includes
            // every mode outside the three entry/exit modes. The heading is always the denied
            // string and the reason comes from the host.
            if(badgeParser==null) {
                showDeniedDriverDetails(uao);
                setAccessStatus(getString(R.string.access_Denied));
                setAccessStatusReason(((VehicleEntryActivity)getActivity()).getDeniedReason());
                ColorPair invalidColors = CustomColorRetriever.GetInvalidColor(prefs, uao.getActivityResultText());
                // Driver denials use a fully opaque background, unlike the vehicle branch.
                setAccessStatusStatusColor(invalidColors, true);
                CompanyValidationColorHelper.getInstance().setCompanyValidationMessage(prefs, uao.getUserID(), tvCustomCompanyMessage, false);
                showScanButtonsLayout(invalidColors);
            }
            ((VehicleEntryActivity)getActivity()).setDeniedData();
        }
    }

    /**
     * Counts the enabled input methods. With barcode and search enabled, for example, the count is
     * 2, two buttons become visible and all four are tinted. Buttons whose option is off keep
     * their inflated visibility.
     */
    public void showScanButtonsLayout(ColorPair colors) {
        int nButtonsEnabled = 0;

        if(XPressEntry.getInstance().checkUseBarcode()) {
            btnScan.setVisibility(View.VISIBLE);
            nButtonsEnabled++;
        }
        if(XPressEntry.getInstance().checkUseOcrScan()) {
            btnOcrScan.setVisibility(View.VISIBLE);
            nButtonsEnabled++;
        }
        if(XPressEntry.getInstance().checkUseMrzScan()) {
            btnMrzScan.setVisibility(View.VISIBLE);
            nButtonsEnabled++;
        }
        if(XPressEntry.getInstance().checkSearchIsEnabled()) {
            btnSearch.setVisibility(View.VISIBLE);
            nButtonsEnabled++;
        }

        // With no input method enabled, the row is hidden and tinting is skipped.
        if(nButtonsEnabled==0) {
            // Do not show buttons
            llButtons.setVisibility(View.GONE);
            return;
        }

        // SRC_ATOP recolours only the icon's opaque pixels with the foreground colour, so the icon
        // shape is kept.
        btnScan.setColorFilter(colors.ForeColor(), PorterDuff.Mode.SRC_ATOP);
        btnOcrScan.setColorFilter(colors.ForeColor(), PorterDuff.Mode.SRC_ATOP);
        btnMrzScan.setColorFilter(colors.ForeColor(), PorterDuff.Mode.SRC_ATOP);
        btnSearch.setColorFilter(colors.ForeColor(), PorterDuff.Mode.SRC_ATOP);
    }

    private void showVehicleDetails(UserActivityObject uao) {
        llVehicleDetails.setVisibility(View.VISIBLE);
        llUserDetails.setVisibility(View.GONE);
        // Produces the label, " : ", then the value, for example the plate label followed by " :
        // ABC123".
        tvVehicleDetails1.setText(String.format("%s : %s",getString(R.string.license_plate),uao.getVehicleLicensePlate()));
        tvVehicleDetails2.setText(String.format("%s : %s",getString(R.string.vehicle_type), uao.getVehicleTypeName()));
        if(!uao.getVehicleCompanyName().isEmpty()) {
            tvVehicleDetails3.setText(String.format("%s : %s", getString(R.string.company), uao.getVehicleCompanyName()));
            tvVehicleDetails3.setVisibility(View.VISIBLE);
        }
        setUserImage(uao);
    }

    /**
     * Used only on the driver path when no badge layout applies.
     */
    private void showDeniedDriverDetails(UserActivityObject uao) {
        llVehicleDetails.setVisibility(View.GONE);
        llUserDetails.setVisibility(View.VISIBLE);
        setUserNameAndNumber(uao);
        setUserImage(uao);
    }

    /**
     * Chooses the ID text. The employee number takes priority over hide_badge_no, so with both set
     * the employee number is shown. Otherwise the ID is the badge number, or empty when hidden.
     */
    private void setUserNameAndNumber(UserActivityObject uao) {
        boolean displayEmployeeNoInstead = prefs.getBoolean("display_employee_no_instead",false); //If true show user's employee number
        boolean hideBadgeNumber = prefs.getBoolean("hide_badge_no",false);
        String sId = uao.getBadgeNo(); //Default: show badge number

        if(displayEmployeeNoInstead) sId = uao.getEmployeeNo();
        else if(hideBadgeNumber) sId = "";

        if(!TextUtils.isEmpty(sId)) {
            // The ID label and value are joined with no separator, so any spacing must come from
            // the string resource.
            tvUserNumber.setText(String.format("%s%s", getString(R.string.id), sId));
            tvUserNumber.setVisibility(View.VISIBLE);
        }

        boolean isDisplayFirstNameFirst = prefs.getBoolean("first_name_first",false); //If true then show first name on top else show last name on top.

        // Both name parts go on separate lines; first_name_first only decides which part comes
        // first.
        if(isDisplayFirstNameFirst){
            tvUserName.setText(MessageFormat.format("{0}\n{1}", uao.getFirstName(), uao.getLastName()));
        }else{
            tvUserName.setText(MessageFormat.format("{0}\n{1}", uao.getLastName(), uao.getFirstName()));
        }


        //Custom display sql's
        boolean custom_display_sql1_enabled = prefs.getBoolean("custom_display_sql1_enabled",false);
        boolean custom_display_sql2_enabled = prefs.getBoolean("custom_display_sql2_enabled",false);

        String custom_display_sql1_result = "";
        String custom_display_sql2_result = "";

        // The custom SQL results can replace the name and ID shown above.
        if(custom_display_sql1_enabled || custom_display_sql2_enabled) {
            custom_display_sql1_result = "";
            // sql1's result becomes sql2's default. If sql2 yields nothing, both views end up with
            // the same text, for example the name "Jane Doe" shown in both.
            if(custom_display_sql1_enabled) {
                String custom_display_sql1 = prefs.getString("custom_display_sql1", "");
                custom_display_sql1_result = parseCustomDisplaySql(custom_display_sql1, uao, "");
            }
            if(custom_display_sql2_enabled) {
                // Shows the number view as soon as sql2 is enabled. A later non-empty sql1 hides
                // it again, and a non-empty sql2 shows it after that, so sql2 wins.
                tvUserNumber.setVisibility(View.VISIBLE);
                String custom_display_sql2 = prefs.getString("custom_display_sql2", "");
                custom_display_sql2_result = parseCustomDisplaySql(custom_display_sql2, uao, custom_display_sql1_result);
            }
            //Turn escaped "\r\n", "\n" and "\r" sequences into the OS line separator
            String custom_display_sql1_new_line_fixed_result = custom_display_sql1_result.replace("\\r\\n", Objects.requireNonNull(System.getProperty("line.separator"))).replace("\\n", Objects.requireNonNull(System.getProperty("line.separator"))).replace("\\r", Objects.requireNonNull(System.getProperty("line.separator")));
            // "\\r\\n" is replaced before "\\n" and "\\r". Otherwise a literal
            // backslash-r-backslash-n would turn into two separators instead of one.
            String custom_display_sql2_new_line_fixed_result = custom_display_sql2_result.replace("\\r\\n", Objects.requireNonNull(System.getProperty("line.separator"))).replace("\\n", Objects.requireNonNull(System.getProperty("line.separator"))).replace("\\r", Objects.requireNonNull(System.getProperty("line.separator")));

            if(!TextUtils.isEmpty(custom_display_sql1_new_line_fixed_result)) {
                tvUserName.setText(custom_display_sql1_new_line_fixed_result);
                // Lets multi-line query text shrink uniformly from 40dp down to 1dp, in 1dp steps,
                // so it fits the view.
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(tvUserName, 1, 40, 1, TypedValue.COMPLEX_UNIT_DIP);
                tvUserNumber.setVisibility(View.GONE); //If sql1 result used set number to gone
            }
            if(!TextUtils.isEmpty(custom_display_sql2_new_line_fixed_result)) {
               tvUserNumber.setText(custom_display_sql2_new_line_fixed_result);
               tvUserNumber.setVisibility(View.VISIBLE);
            }
        }

        // Runs last because it measures the final text of tvUserName.
        updateUserDetailsTextSize();
    }

    // Runs the custom display query and returns its first column, or defaultValue if it yields nothing or fails
    private String parseCustomDisplaySql(String sqlQuery, UserActivityObject uao, String defaultValue) {
        // Decodes the carriage return, line feed, comma and apostrophe entities, and doubles
        // apostrophes in the badge number so it fits inside a quoted SQL literal. Without a
        // SCANNED_USER_ID placeholder a WHERE clause is appended: "SELECT x FROM users" for user
        // 42 becomes "SELECT x FROM users WHERE users.id = 42". Such a query must therefore name
        // the users table and end where a WHERE clause may follow.
        if(sqlQuery != null && !sqlQuery.isEmpty()) {
            try {
                sqlQuery = sqlQuery.replace("&#13;", "").replace("&#10;", "").replace("&#44;", ",").replace("&#39;", "'");
                sqlQuery = sqlQuery.replace("SCANNED_BADGE_NO", uao.getBadgeNo().replace("'", "''"));
                if(sqlQuery.contains("SCANNED_USER_ID")) {
                    sqlQuery = sqlQuery.replace("SCANNED_USER_ID", Integer.toString(uao.getUserID()));
                }else{
                    sqlQuery += " WHERE users.id = " + uao.getUserID();
                }
                // Only the first column of the first row is used; any other rows or columns are
                // ignored.
                Cursor cursor = DatabaseSingleton.get().getCoreDB().GetDataRowsBySQL(sqlQuery);
                if (cursor!=null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    String result = cursor.getString(0);
                    cursor.close();
                    return result;
                }
                if (cursor != null) cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return defaultValue;
    }

    /**
     * Loads the image first, then adjusts the layout. Images-disabled and small-image settings are
     * checked separately, so both can apply.
     */
    private void setUserImage(UserActivityObject uao) {
        setImage(uao.getImageLocation(), uao.getGender());

        if (!XPressEntry.getInstance().checkDisplayImages()) {
            rlUserImage.setVisibility(View.GONE);
            // With the image block gone, the details and status get fixed weights of 0.6 and 0.2.
            llUserDetails.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.6f));
            tvAccessStatus.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.2f));
        }
        if (XPressEntry.getInstance().checkSmallImages()) {
            // One configured size is used for both width and height, so the small image is square.
            int pixels = XPressEntry.getInstance().checkSmallImageSize();
            ivAccessUserImage.getLayoutParams().height = pixels;
            ivAccessUserImage.getLayoutParams().width = pixels;

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 0, 0, 0);
            rlUserImage.setLayoutParams(lp);

            lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 0, 0, 0);
            tvAccessStatus.setLayoutParams(lp);
            // Lets long status text scroll inside its now content-sized view.
            tvAccessStatus.setMovementMethod(new ScrollingMovementMethod());

            lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 0, 0, 0);
            lp.weight = 0.05f;
            llAccessStatus.setLayoutParams(lp);

            // The small-image layout always hides the scan button row.
            llButtons.setVisibility(View.GONE);
        }
    }

    public void setAccessStatus(String sStatus) {
        tvAccessStatus.setText(sStatus);
        // Status text size depends on the text just set.
        updateAccessStatusTextSize(sStatus);
    }

    public void setAccessStatusReason(String reasonText) {
        tvAccessReason.setText(reasonText);
        // Always makes the reason visible, even when reasonText is empty.
        tvAccessReason.setVisibility(View.VISIBLE);
        updateAccessReasonTextSize(reasonText);
    }

    /**
     * Alpha 160 of 255 gives about 63% opacity. For example a background of 0xFFCC0000 becomes
     * 0xA0CC0000. When fullOpaque is true the original background is kept instead.
     */
    private void setAccessStatusStatusColor(ColorPair colors, boolean fullOpaque) {
        int nOpacity = 160;
        int nBackColor = ColorUtils.setAlphaComponent(colors.BackColor(), nOpacity);
        //Full opaque or semi-transparent background
        ColorPair cpDenied = new ColorPair(colors.ForeColor(), fullOpaque ? colors.BackColor() : nBackColor);

        // Used for both vehicle and driver colours despite the variable's name. It applies to the
        // granted layout background and the four status and user text views.
        CustomColorRetriever.setValidationColorScheme(cpDenied, llAccessGrantedLayout, tvAccessStatus, tvAccessReason, tvUserName, tvUserNumber);
    }

    private void setImage(String imageLocation, String gender) {
        // Any result type other than a driver gets the car placeholder when no user image is
        // available.
        int resId = (resultType == DRIVER_SCAN_RESULT) ? R.drawable.blank_face : R.drawable.ic_car;

        XPEUserImageDisplayHelper.getInstance(activity).displayUserImage(gender, imageLocation, ivAccessUserImage, resId, new XPEUserImageDisplayHelper.OnImageClickListener() {
            @Override
            public void onImageClick(String imageLocation) {
                enlargeImage(imageLocation, gender);
            }
        });
    }

    /**
     * Cancels the shared XPETimerUtils timer before opening the preview, then shows the image
     * resized with 1000 as the size argument in a plain dialog.
     */
    public void enlargeImage(String imageLocation, String gender) {
        XPETimerUtils.get().cancelTimer();

        final Dialog dialog = new Dialog(activity);
        dialog.setContentView(R.layout.dialog_image_preview);

        ImageView imageView = dialog.findViewById(R.id.dialog_imageview);

        XPEUserImageDisplayHelper.getInstance(activity).displayResizedUserImage(gender, imageLocation, imageView, 1000);

        dialog.show();
    }

    /**
     * Only MODE_ENTRY, MODE_EXIT and MODE_AUTO_ENTRY_EXIT can produce a parser; other modes return
     * null and play no sound. A user ID of 0 or less counts as unknown. The granted, denied and
     * unknown cases each need their own layout id preference above 0. A denied result always plays
     * sound 2 and an unknown user always plays sound 3. A granted result plays a sound only when a
     * granted layout is configured: 3 with a warning, EXIT_GRANTED on exit, and 1 otherwise.
     */
    private BadgeParser checkForBadgeLayout(UserActivityObject uao) {
        // get badge layout
        String query = "";
        BadgeParser badgeParser = null;
        switch (XPressEntry.g_Mode) {
            case MODE_ENTRY:
            case MODE_EXIT:
            case MODE_AUTO_ENTRY_EXIT:
                if (uao.getUserID() > 0) {
                    if (uao.isAllowed()) {
                        if(prefs.getInt("granted_badge_layout_id", -1) > 0) {
                            if (uao.hasWarning())
                                XPressEntry.getInstance().playReaderValidationSound(3);
                            else {
                                if (uao.getiMode() == Mode.MODE_EXIT) {
                                    XPressEntry.getInstance().playReaderValidationSound(XPressEntry.EXIT_GRANTED);
                                } else
                                    XPressEntry.getInstance().playReaderValidationSound(1);
                            }
                            badgeParser = CustomBadgeUtils.get().getBadgeParser(prefs, "granted_bp");
                            query = prefs.getString("granted_badge_layout_query", "");
                        }
                    } else {
                        XPressEntry.getInstance().playReaderValidationSound(2);
                        if(prefs.getInt("denied_badge_layout_id", -1) > 0) {
                            badgeParser = CustomBadgeUtils.get().getBadgeParser(prefs, "denied_bp");
                            query = prefs.getString("denied_badge_layout_query", "");
                        }
                    }
                } else {
                    XPressEntry.getInstance().playReaderValidationSound(3);
                    if(prefs.getInt("unknown_badge_layout_id", -1) > 0) {
                        badgeParser = CustomBadgeUtils.get().getBadgeParser(prefs, "unknown_bp");
                        query = prefs.getString("unknown_badge_layout_query", "");
                    }
                }
                break;
            default:
                break;
        }

        // Displays the badge before returning; the non-null result tells the caller to skip the
        // standard denied layout.
        if (badgeParser != null)
            showCustomBadgeUserDetails(badgeParser, query, uao);

        return badgeParser;
    }

    private void showCustomBadgeUserDetails(BadgeParser badgeParser, String query, UserActivityObject uao) {
        // A parser with no drawings shows nothing here, yet the caller still receives a non-null
        // parser and skips the denied layout.
        if (badgeParser.getDrawingCount() > 0) {
            Bitmap userImage;
            // The image path is relative to the app files directory. A missing file or an empty
            // location falls back to the blank face bitmap.
            if (!uao.getImageLocation().equals("")) {
                String imagePath = activity.getFilesDir() + File.separator + uao.getImageLocation();
                File imgFile = new File(imagePath);
                if (imgFile.exists()) {
                    userImage = BitmapFactory.decodeFile(imagePath);
                } else {
                    userImage = BitmapFactory.decodeResource(this.getContext().getResources(), R.drawable.blank_face);
                }
            } else {
                userImage = BitmapFactory.decodeResource(this.getContext().getResources(), R.drawable.blank_face);
            }

            String contentSql = query;

            //Turn escaped "\r\n", "\n" and "\r" sequences into the OS line separator
            contentSql = contentSql.replace("\\r\\n", Objects.requireNonNull(System.getProperty("line.separator"))).replace("\\n", Objects.requireNonNull(System.getProperty("line.separator"))).replace("\\r", Objects.requireNonNull(System.getProperty("line.separator")));

            //The default query use AS for the selected fields. So that field names match the replace text.
            if(contentSql.isEmpty()) {
                contentSql = "SELECT u.first_name, u.last_name, u.mi, u.employee_no, u.telephone, u.telephone_cell,  u.email, u.is_visitor, u.is_host, u.start_date, u.end_date,  b.badge_no, b.badge_field_data_1, b.activation_date, b.expiration_date, b.invalid, b.facility_code, b.invalid,  c.name as company_name,  r.name as role_name  FROM users u  LEFT JOIN badges b ON b.user_id = u.id AND b.id = @badge_id  LEFT JOIN companies c ON c.id = u.company_id  LEFT JOIN roles r ON r.id = u.role_id  WHERE u.id = @user_id LIMIT 1 ";
            }

            // Plain text substitution: badge 7 and user 42 give "b.id = 7" and "u.id = 42".
            contentSql = contentSql.replace("@badge_id", Integer.toString(uao.getBadgeID()));
            contentSql = contentSql.replace("@user_id", Integer.toString(uao.getUserID()));

            // Each column of the first row becomes a key of the form "[@name]". For example
            // company_name with value "North Site" is stored as "[@company_name]" → "North Site".
            // Null values are stored as empty strings.
            Hashtable<String, String> ht = new Hashtable<>();
            try {
                Cursor cursor = DatabaseSingleton.get().getCoreDB().GetDataRowsBySQL(contentSql);

                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    for (int colIdx = 0; colIdx < cursor.getColumnCount(); colIdx++) {
                        String colName = cursor.getColumnName(colIdx);
                        String colValue = cursor.getString(colIdx);
                        if(colValue == null) colValue = "";
                        ht.put("[@" + colName + "]", colValue);
                    }
                }

                if(cursor != null) cursor.close();
            } catch (Exception e) {
                Log.e(TAG, "Badge layout query failed", e);
            }

            // Values from the user object fill only the keys the query did not supply, so
            // query columns win. These fallbacks run after the query, so a failing query still
            // leaves the user object values.
            if(!ht.containsKey("[@badge_no]")) ht.put("[@badge_no]", Objects.toString(uao.getBadgeNo(), ""));
            if(!ht.containsKey("[@first_name]")) ht.put("[@first_name]", Objects.toString(uao.getFirstName(), ""));
            if(!ht.containsKey("[@last_name]")) ht.put("[@last_name]", Objects.toString(uao.getLastName(), ""));
            if(!ht.containsKey("[@door_name]")) ht.put("[@door_name]", Objects.toString(uao.getDoorName(), ""));
            if(!ht.containsKey("[@employee_no]")) ht.put("[@employee_no]", Objects.toString(uao.getEmployeeNo(), ""));
            if(!ht.containsKey("[@start_date]")) ht.put("[@start_date]", Objects.toString(uao.getUserStartDate(), ""));
            if(!ht.containsKey("[@end_date]")) ht.put("[@end_date]", Objects.toString(uao.getUserEndDate(), ""));

            // The badge replaces the validation area, and the button row is hidden.
            badgeView.addBadgeData(badgeParser, ht, uao, userImage);
            llValidation.setVisibility(View.GONE);
            badgeView.setVisibility(View.VISIBLE);
            llButtons.setVisibility(View.GONE);
        }
    }

    /**
     * With use_text_size on, a fixed preference size is used (default 40, in sp through
     * setTextSize). Otherwise a status longer than 18 characters gets 36sp, 15 to 18 characters
     * get 40sp, and shorter text keeps its layout size.
     */
    private void updateAccessStatusTextSize(String sStatus) {
        boolean use_text_size = prefs.getBoolean("use_text_size",false);
        if(use_text_size){
            int text_size = prefs.getInt("text_size",40);
            tvAccessStatus.setTextSize(text_size);
        } else{
            if(sStatus.length()>18)
                tvAccessStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
            else if(sStatus.length()>14)
                tvAccessStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
        }
    }

    /**
     * Same rule as the status, with a preference default of 34. Above 22 characters the size is
     * 26sp, from 19 to 22 it is 30sp, and from 15 to 18 it is 34sp; shorter text is unchanged.
     */
    private void updateAccessReasonTextSize(String sReason) {
        boolean use_text_size = prefs.getBoolean("use_text_size",false);
        if(use_text_size){
            int text_size = prefs.getInt("text_size",34);
            tvAccessReason.setTextSize(text_size);
        } else{
            if(sReason.length()>22)
                tvAccessReason.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
            else if(sReason.length()>18)
                tvAccessReason.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
            else if(sReason.length()>14)
                tvAccessReason.setTextSize(TypedValue.COMPLEX_UNIT_SP, 34);
        }
    }

    /**
     * The measured length includes the newline between the name parts. A 10-letter and a 9-letter
     * part give 20 characters, which sets 32sp for the name and 30sp for the number.
     */
    private void updateUserDetailsTextSize() { //Text size of both text fields (firstNameLastName and number)
        boolean use_text_size = prefs.getBoolean("use_text_size",false);
        if(use_text_size){
            int text_size = prefs.getInt("text_size",40);
            tvUserName.setTextSize(text_size);
            tvUserNumber.setTextSize(text_size);
        } else{
            String sFirstNameLastName = tvUserName.getText().toString();
            if(sFirstNameLastName.length()>18) {
                tvUserName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
                tvUserNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Reverses the showBackButton(true) from onCreateView, using the activity cached in
        // onCreate.
        super.onDestroy();
        ((BaseActivity) activity).showBackButton(false);
    }
}
