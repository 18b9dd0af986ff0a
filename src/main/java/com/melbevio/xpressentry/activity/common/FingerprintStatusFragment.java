/*
 * Shows the outcome of a fingerprint, PIN or badge check for one user, built from a
 * UserActivityObject and a Mode passed in through the fragment arguments. onCreate reads prefs and
 * the arguments, and onCreateView binds the views before calling buildDisplay. buildDisplay then
 * calls showNormalUserDetails. That method builds the name and number text, optionally through a
 * custom SQL query on the core database, and loads the user image. For the entry, exit,
 * verification and event modes of the global XPressEntry.g_Mode, it also picks colours, text
 * sizes, a validation sound and optional speech. The host activity must be a BaseActivity, because
 * the back button is shown while the fragment is alive and hidden in onDestroy.
 */
package com.melbevio.xpressentry.activity.common;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.classes.CrashReport;
import com.melbevio.xpressentry.classes.Mode;
import com.melbevio.xpressentry.classes.UserActivityObject;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.db.DatabaseSingleton;
import com.melbevio.xpressentry.util.XPETimerUtils;
import com.melbevio.xpressentry.util.XPEUserImageDisplayHelper;
import com.melbevio.xpressentry.util.badge_layout.BadgeView;
import com.melbevio.xpressentry.util.companyvalidation.CompanyValidationColorData;
import com.melbevio.xpressentry.util.companyvalidation.CompanyValidationColorHelper;

import java.util.Objects;

public class FingerprintStatusFragment extends Fragment {

    public static final String TAG = "FingerprintStatusFragment";
    /**
     * Argument keys shared by createArgs, newInstance, onCreate and buildDisplay, so the stored
     * user object and mode value can be read back.
     */
    private final static String UAO_EXTRA = "uao";
    private final static String RESULT_TYPE = "result_type";
    /**
     * The user whose result is shown; set from the arguments in onCreate, or replaced by a
     * non-null object passed to buildDisplay.
     */
    public UserActivityObject uao;
    /**
     * Mode decoded from the RESULT_TYPE integer; it can override the status text for initializing,
     * fingerprint-scan and PIN modes.
     */
    private Mode resultType;
    Activity activity;
    TextView tvAccessStatus;
    TextView tvAccessPersonInfo;
    TextView tvAccessPersonInfo2;
    RelativeLayout layoutValidation;
    RelativeLayout rl_image;
    LinearLayout ll_details;
    TextView tvCustomCompanyMessage;
    LinearLayout llValidation;
    ImageView imgAccessImg;
    BadgeView badgeView;
    SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // With no arguments, uao stays null and onCreateView skips buildDisplay, so the views are
        // left as inflated.
        if (getArguments() != null) {
            this.uao = (UserActivityObject) getArguments().getSerializable(UAO_EXTRA);
            this.resultType = Mode.integerToMode(getArguments().getInt(RESULT_TYPE));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The cast requires the host to be a BaseActivity.
        if (activity != null)
            ((BaseActivity) activity).showBackButton(true);
        View v = inflater.inflate(R.layout.fragment_fingerprint_status, container, false);
        tvAccessStatus = v.findViewById(R.id.access_granted_status);
        tvAccessPersonInfo = v.findViewById(R.id.access_granted_person_info);
        tvAccessPersonInfo2 = v.findViewById(R.id.access_granted_person_info_2);
        layoutValidation = v.findViewById(R.id.access_granted_layout);
        llValidation = v.findViewById(R.id.llValidation);
        imgAccessImg = v.findViewById(R.id.access_granted_image);
        rl_image = v.findViewById(R.id.rl_image);
        ll_details = v.findViewById(R.id.ll_details);
        tvCustomCompanyMessage = v.findViewById(R.id.tvCustomCompanyMessage);
        badgeView = v.findViewById(R.id.badgeView);
        if (uao != null) {
            buildDisplay(uao, resultType);
        }

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * Needs the views bound by onCreateView and prefs set in onCreate. A null uao makes it fall
     * back to the arguments, so a caller can redraw either a new result or the original one.
     */
    public void buildDisplay(UserActivityObject uao, Mode result) {

        if (uao != null) {
            this.uao = uao;
            resultType = result;
        } else if (getArguments() != null) {
            this.uao = (UserActivityObject) getArguments().getSerializable(UAO_EXTRA);
            resultType = Mode.integerToMode(getArguments().getInt(RESULT_TYPE));
        }

        showNormalUserDetails(this.uao);

        llValidation.setVisibility(View.VISIBLE);

    }



    /**
     * The name text is the preferred name followed by a newline and the preferred number. With
     * custom SQL enabled and a query set, it is instead the first column of the first row, with no
     * number appended. For example, "Jane Doe" with badge "123" and no custom SQL gives "Jane
     * Doe\n123".
     */
    private void showNormalUserDetails(final UserActivityObject result) {
        boolean displayEmployeeNoInstead = prefs.getBoolean("display_employee_no_instead", false);
        boolean is_custom_display_sql1_enabled = prefs.getBoolean("custom_display_sql1_enabled", false);
        boolean hide_badge_no = prefs.getBoolean("hide_badge_no", false);
        String preferBadgeNumber = result.getBadgeNo();
        String preferName;
        String sql_statement = "";
        // The employee number wins over hide_badge_no; the badge number is blanked only when the
        // employee number is not shown instead.
        if (displayEmployeeNoInstead) preferBadgeNumber = result.getEmployeeNo();
        else if (hide_badge_no) preferBadgeNumber = "";
        boolean flag_first_name_first = prefs.getBoolean("first_name_first", false);
        if (flag_first_name_first) preferName = result.getFirstNameFirst();
        else preferName = result.getFullName();
        if (is_custom_display_sql1_enabled) {
            String sql = prefs.getString("custom_display_sql1", "");
            if (sql == null || sql.isEmpty()) {
                //default to normal display if sql is not specified
                if (displayEmployeeNoInstead) preferName += "\n" + result.getEmployeeNo();
                else preferName += "\n" + preferBadgeNumber;
            } else {
                try {
                    // Decodes XML character references left in the stored query: carriage returns
                    // and line feeds are dropped, and the comma and apostrophe are restored.
                    sql = sql.replace("&#13;", "")
                            .replace("&#10;", "")
                            .replace("&#44;", ",")
                            .replace("&#39;", "\'");

                    // Single quotes in the badge number are doubled by escapeSqlText before
                    // substitution, so a badge such as O'1 is inserted as O''1.
                    sql = sql.replace("SCANNED_BADGE_NO", escapeSqlText(result.getBadgeNo()));

                    // Without a SCANNED_USER_ID placeholder, a filter on the user id is appended.
                    // For example, "SELECT title FROM users" for user 42 becomes "SELECT title
                    // FROM users WHERE users.id = 42".
                    if (sql.contains("SCANNED_USER_ID"))
                        sql = sql.replace("SCANNED_USER_ID", Integer.toString(result.getUserID()));
                    else
                        sql += " WHERE users.id = " + result.getUserID();

                    Cursor c;
                    c = DatabaseSingleton.get().getCoreDB().GetDataRowsBySQL(sql);

                    // Only the first column of the first row is used. No rows give an empty name,
                    // and the cursor is closed even if reading fails.
                    try {
                        if ((c != null) && (c.getCount() > 0)) {
                            c.moveToFirst();
                            sql_statement = c.getString(0);
                        } else {
                            sql_statement = "";
                        }
                    } finally {
                        if (c != null) c.close();
                    }

                    preferName = sql_statement != null ? sql_statement : "";

                } catch (Exception e) {
                    // Any failure in building or running the query falls back to the normal name
                    // plus number text.
                    if (displayEmployeeNoInstead) preferName += "\n" + result.getEmployeeNo();
                    else preferName += "\n" + preferBadgeNumber;
                }
            }
        } else {

            //Display employee no instead of badge no
            if (displayEmployeeNoInstead) {
                preferName += "\n" + result.getEmployeeNo();
            } else {

                preferName += "\n" + preferBadgeNumber;
            }
        }
        // Turns literal backslash escapes (the two characters backslash and n, and so on) into
        // real line separators. The two-character CR LF pair is replaced first so that it becomes
        // one separator, not two.
        preferName = preferName.replace("\\r\\n", Objects.requireNonNull(System.getProperty("line.separator")));
        preferName = preferName.replace("\\n", Objects.requireNonNull(System.getProperty("line.separator")));
        preferName = preferName.replace("\\r", Objects.requireNonNull(System.getProperty("line.separator")));

        String preferName2 = "";
        preferName2 = preferName2.replace("\\r\\n", Objects.requireNonNull(System.getProperty("line.separator")));
        preferName2 = preferName2.replace("\\n", Objects.requireNonNull(System.getProperty("line.separator")));
        preferName2 = preferName2.replace("\\r", Objects.requireNonNull(System.getProperty("line.separator")));

        tvAccessPersonInfo.setText(preferName);
        tvAccessPersonInfo2.setText(preferName2);

        if (XPressEntry.getInstance().checkDisplayImages()) {
            // Small-image mode shrinks the image to the configured size and lets the status text
            // scroll.
            if (XPressEntry.getInstance().checkSmallImages()) {
                int smallImageSize = XPressEntry.getInstance().checkSmallImageSize();
                imgAccessImg.getLayoutParams().height = smallImageSize;
                imgAccessImg.getLayoutParams().width = smallImageSize;
                LinearLayout.LayoutParams rl_image_layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                rl_image.setLayoutParams(rl_image_layoutParams);
                rl_image_layoutParams.setMargins(0, 0, 0, 10);

                tvAccessStatus.setLayoutParams(rl_image_layoutParams);
                tvAccessStatus.setMovementMethod(new ScrollingMovementMethod());
            }

            // Tapping the loaded image opens it enlarged through enlargeImage, using the same
            // gender value.
            XPEUserImageDisplayHelper.getInstance(activity)
                    .displayUserImage(result.getGender(),
                    result.getImageLocation(), imgAccessImg, new XPEUserImageDisplayHelper.OnImageClickListener() {
                        @Override
                        public void onImageClick(String fullImageLocation) {
                            enlargeImage(fullImageLocation, result.getGender());
                        }
                    });
        } else {
            // Without images, the image area is removed and the details and status views share the
            // row by weight, 0.6 to 0.2.
            rl_image.setVisibility(View.GONE);
            LinearLayout.LayoutParams ll_details_layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 0.6F);
            ll_details.setLayoutParams(ll_details_layoutParams);
            LinearLayout.LayoutParams tv_status_layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 0.2F);
            tvAccessStatus.setLayoutParams(tv_status_layoutParams);
        }

        String activityResultText = result.getValidStatus(getContext(), prefs);

        // For these result modes, a fixed prompt replaces the user's validity text, so the screen
        // asks for a fingerprint or PIN instead of showing a result.
        if (resultType == Mode.MODE_INITIALIZING_FINGERPRINT)
            activityResultText = getContext().getString(R.string.msg_initializing_fp);
        else if (resultType == Mode.MODE_SCAN_FINGERPRINT)
            activityResultText = getString(R.string.msg_present_fp);
        else if(resultType==Mode.MODE_PIN_VALIDATION)
            activityResultText = getString(R.string.please_enter_valid_pin);

        try {
            // Starts with the unknown colour, so modes outside the switch, and failures inside it,
            // still have a colour pair.
            ColorPair colorPair = CustomColorRetriever.GetUnknownColor(prefs);
            CompanyValidationColorData companyValidationColorData;
            // Colour, sound and status text are set only for these modes. Other modes leave the
            // status text unset and the unknown colours, but llValidation is still shown.
            switch (XPressEntry.g_Mode) {
                case MODE_ENTRY:
                case MODE_EXIT:
                case MODE_AUTO_ENTRY_EXIT:
                case MODE_ENTRY_ITEM:
                case MODE_EXIT_ITEM:
                case MODE_VERIFICATION:
                case MODE_EVENTS:
                    // For an allowed user, a company validation colour and message take precedence
                    // over the configured valid colour.
                    if (result.isAllowed()) {
                        companyValidationColorData = CompanyValidationColorHelper.getInstance().getCompanyValidations(prefs, result.getUserID());
                        if (companyValidationColorData != null) {
                            colorPair = CompanyValidationColorHelper.getInstance().getCompanyValidationColor(companyValidationColorData, true);
                            CompanyValidationColorHelper.getInstance().setCompanyValidationMessage(prefs, result.getUserID(), tvCustomCompanyMessage, true);
                        } else {
                            colorPair = CustomColorRetriever.GetValidColor(prefs);
                        }

                        // Without a fixed text size, text longer than 18 characters drops to size
                        // 40; for example, a 19-character status is shrunk while an 18-character
                        // one keeps the layout size.
                        if (!prefs.getBoolean("use_text_size", false)) {
                            if (activityResultText.length() > 18) {
                                tvAccessStatus.setTextSize(40);
                            }
                        } else {
                            int text_size = prefs.getInt("text_size", 0);
                            tvAccessStatus.setTextSize(text_size);
                        }

                        tvAccessStatus.setText(activityResultText);

                        // The person info size is also keyed to the status text length, not to the
                        // name text length.
                        if (!prefs.getBoolean("use_text_size", false)) {
                            if (activityResultText.length() > 18) {
                                tvAccessPersonInfo.setTextSize(40);
                            }
                        } else {
                            int text_size = prefs.getInt("text_size", 0);
                            tvAccessPersonInfo.setTextSize(text_size);
                        }

                        if (result.getiMode() == Mode.MODE_EXIT)
                            XPressEntry.getInstance().playReaderValidationSound(XPressEntry.EXIT_GRANTED);
                        else
                            XPressEntry.getInstance().playReaderValidationSound(1);
                    } else {

                        // "User Not Found" gets the unknown colour and its own sound. Other
                        // denials use a company validation colour or an invalid colour chosen from
                        // the result text.
                        if (result.getActivityResultText().equals("User Not Found")) {
                            colorPair = CustomColorRetriever.GetUnknownColor(prefs);
                            XPressEntry.getInstance().playReaderValidationSound(3);
                        } else {
                            companyValidationColorData = CompanyValidationColorHelper.getInstance().getCompanyValidations(prefs, result.getUserID());
                            if (companyValidationColorData != null) {
                                colorPair = CompanyValidationColorHelper.getInstance().getCompanyValidationColor(companyValidationColorData, false);
                                CompanyValidationColorHelper.getInstance().setCompanyValidationMessage(prefs, result.getUserID(), tvCustomCompanyMessage, false);
                            } else {
                                colorPair = CustomColorRetriever.GetInvalidColor(prefs, result.getActivityResultText());
                            }
                            XPressEntry.getInstance().playReaderValidationSound(2);
                        }
                        // An empty status falls back to the raw activity result text, so a denial
                        // always has text to show and speak.
                        if (activityResultText.equals("")) {
                            activityResultText = result.getActivityResultText();
                        }

                        if (!prefs.getBoolean("use_text_size", false)) {
                            if (activityResultText.length() > 18) {
                                tvAccessStatus.setTextSize(40);
                            }
                        } else {
                            // In the denied branch, the person info size changes only when a fixed
                            // text size is configured.
                            int text_size = prefs.getInt("text_size", 0);
                            tvAccessStatus.setTextSize(text_size);
                            tvAccessPersonInfo.setTextSize(text_size);
                        }

                        tvAccessStatus.setText(activityResultText);
                    }

                    if ((prefs.getBoolean("enable_validation_tts", false)))
                        XPressEntry.getInstance().speakResult(activityResultText);
                    break;
                default:
                    break;
            }
            // Applies the chosen colour pair to the result area and all three text views,
            // including in modes the switch skips.
            CustomColorRetriever.setValidationColorScheme(colorPair, layoutValidation, tvAccessStatus, tvAccessPersonInfo, tvAccessPersonInfo2, null);

            llValidation.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            e.printStackTrace();
        }
    }

    private static String escapeSqlText(String value) {
        // Doubles each single quote so the value can sit inside a quoted SQL literal; null passes
        // through as null.
        return value == null ? null : value.replace("'", "''");
    }

    public void enlargeImage(String fullImageLocation, String gender) {
        // Stops the XPETimerUtils timer before the preview dialog opens.
        XPETimerUtils.get().cancelTimer();
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(R.layout.dialog_image_preview);
        ImageView imgUserImage = dialog.findViewById(R.id.dialog_imageview);
        XPEUserImageDisplayHelper.getInstance(activity).displayResizedUserImage(gender, fullImageLocation, imgUserImage, 1000);
        dialog.show();
    }

    /**
     * Builds the same bundle as newInstance, storing the mode by its integer value so that
     * onCreate can decode it with Mode.integerToMode.
     */
    public static Bundle createArgs(UserActivityObject uao, Mode result) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(UAO_EXTRA, uao);
        bundle.putInt(RESULT_TYPE, result.getValue());
        return bundle;
    }
    public static FingerprintStatusFragment newInstance(UserActivityObject uao, Mode result) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(UAO_EXTRA, uao);
        bundle.putInt(RESULT_TYPE, result.getValue());
        FingerprintStatusFragment pf = new FingerprintStatusFragment();
        pf.setArguments(bundle);
        return pf;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((BaseActivity) activity).showBackButton(false);
    }

}
