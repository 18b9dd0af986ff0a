/*
 * Shows the details of one logged validation event. onCreate reads a JSON string from the
 * launching intent's "userData" extra and parses it with Gson into a UserLogModel. initView then
 * binds the view fields, and setdata fills them: two info lines built from preferences and
 * optional stored SQL queries, the user image or a relaid layout without it, the timestamp, and a
 * status text and color scheme chosen from the event's mode and message. setStringSize sizes the
 * status text and is called before each status text is set.
 */
package com.melbevio.xpressentry.activity.entryexitverify;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.activity.activitylog.UserLogModel;
import com.melbevio.xpressentry.activity.common.BaseActivity;
import com.melbevio.xpressentry.activity.common.ColorPair;
import com.melbevio.xpressentry.activity.common.CustomColorRetriever;
import com.melbevio.xpressentry.classes.CrashReport;
import com.melbevio.xpressentry.classes.Mode;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.db.DatabaseSingleton;
import com.melbevio.xpressentry.util.XPEUserImageDisplayHelper;

public class UserDetailActivity extends BaseActivity {
    private RelativeLayout accessGrantedLayout;
    private TextView accessGrantedStatus;
    private ImageView accessGrantedImage;
    private TextView accessGrantedPersonInfo, accessGrantedPersonInfo2;
    private TextView tvTimeStamp;
    private RelativeLayout rl_image;
    LinearLayout ll_details;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_user_validation);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String userData = getIntent().getStringExtra("userData");
        Gson gson = new Gson();
        UserLogModel userInfo = gson.fromJson(userData, UserLogModel.class);
        // initView must run before setdata, because setdata dereferences every view field that
        // initView assigns.
        initView();
        setdata(userInfo);
    }

    private void setdata(UserLogModel userInfo){

        // The timestamp view is always made visible here; its text and color are set near the end
        // of setdata.
        tvTimeStamp.setVisibility(View.VISIBLE);

        try {
            // display correct info based on settings parameter
            String infoString1 = "";
            String infoString2 = "";
            boolean displayEmployeeNoBool = prefs.getBoolean("display_employee_no_instead", false);
            boolean customSql1EnabledBool = prefs.getBoolean("custom_display_sql1_enabled", false);
            boolean customSql2EnabledBool = prefs.getBoolean("custom_display_sql2_enabled", false);
            boolean hideBadgeNoBool = prefs.getBoolean("hide_badge_no", false);


            // An employee number takes precedence over hiding: with both
            // "display_employee_no_instead" and "hide_badge_no" on, badgeString is the employee
            // number, not "".
            String badgeString = userInfo.getUserBadgeNo();
            if (displayEmployeeNoBool) {
                badgeString = userInfo.getEmployeeNo();
            } else if (hideBadgeNoBool) {
                badgeString = "";
            }


            // combine first-name and last-name based on settings parameter
            String displayNameString = badgeString;
            if (userInfo.getMode() == Mode.MODE_EVENTS) {
                displayNameString = userInfo.getUserName();
            } else {
                if (userInfo.getUserFirstName().equals("") && userInfo.getUserLastName().equals("")) {
                    // This fallback uses the log record's own badge number, not badgeString, so
                    // hide_badge_no and the employee-number setting do not affect it.
                    displayNameString = userInfo.getUserBadgeNo();
                } else {
                    // For first name "Ann" and last name "Lee", this gives "Ann Lee" when
                    // "first_name_first" is on, and "Lee, Ann" otherwise.
                    if (prefs.getBoolean("first_name_first", false)) {
                        displayNameString = userInfo.getUserFirstName() + " " + userInfo.getUserLastName();
                    } else {
                        displayNameString = userInfo.getUserLastName() + ", " + userInfo.getUserFirstName();
                    }
                }
            }


            if (customSql1EnabledBool) {

                String cusSql_Value = prefs.getString("custom_display_sql1", "");

                if (!cusSql_Value.isEmpty()) {
                    try {
                        // Decode the Base64 back to SQL string
                        byte[] decodedBytes = Base64.decode(cusSql_Value, Base64.DEFAULT);
                        String decodedSql = new String(decodedBytes);

                        // The stored SQL keeps line breaks, commas and quotes as HTML character
                        // references. CR and LF are removed, &#44; becomes "," and &#39; becomes
                        // "'". No other references are converted.
                        decodedSql = decodedSql.replace("&#13;", "").replace("&#10;", "").replace("&#44;", ",").replace("&#39;", "'");

                        // The stored query must stop before a WHERE clause and read from "users",
                        // because the user filter is appended here. For example, "SELECT dept FROM
                        // users" with user ID 42 becomes "SELECT dept FROM users WHERE users.id =
                        // 42".
                        Cursor customSQLCursor = DatabaseSingleton.get().getCoreDB().GetDataRowsBySQL(decodedSql + " WHERE users.id = " + userInfo.getUserID());
                        if (customSQLCursor != null && customSQLCursor.getCount() > 0) {
                            customSQLCursor.moveToFirst();
                            // Only column 0 of the first row is shown, even when the query returns
                            // more rows or columns.
                            infoString1 = customSQLCursor.getString(0);
                        } else {
                            infoString1 = "";
                        }
                        if (customSQLCursor != null) customSQLCursor.close();
                    } catch (Exception e) {
                        infoString1 = "";
                    }
                } else {
                    if (displayEmployeeNoBool) {
                        infoString1 = displayNameString + "\n" + userInfo.getEmployeeNo();
                    } else {
                        // For the name "Lee, Ann" and badge "1234", this gives "Lee, Ann\n1234".
                        // When the badge is hidden, the text ends in a bare newline.
                        infoString1 = displayNameString + "\n" + badgeString;
                    }
                }
            } else {
                if (displayEmployeeNoBool) {
                    infoString1 = displayNameString + "\n" + userInfo.getEmployeeNo();
                } else {
                    infoString1 = displayNameString + "\n" + badgeString;
                }
            }

            if (customSql2EnabledBool) {
                String cusSql_Value = prefs.getString("custom_display_sql2", "");

                if (!cusSql_Value.isEmpty()) {
                    try {
                        // Decode the Base64 back to SQL string
                        byte[] decodedBytes = Base64.decode(cusSql_Value, Base64.DEFAULT);
                        String decodedSql = new String(decodedBytes);

                        // The query is unescaped the same way as custom query 1 above.
                        decodedSql = decodedSql.replace("&#13;", "").replace("&#10;", "").replace("&#44;", ",").replace("&#39;", "'");

                        Cursor customSQLCursor = DatabaseSingleton.get().getCoreDB().GetDataRowsBySQL(decodedSql + " WHERE users.id = " + userInfo.getUserID());
                        if (customSQLCursor != null && customSQLCursor.getCount() > 0) {
                            customSQLCursor.moveToFirst();
                            infoString2 = customSQLCursor.getString(0);
                        } else {
                            infoString2 = "";
                        }
                        if (customSQLCursor != null) customSQLCursor.close();
                    } catch (Exception e) {
                    }
                }
            } else {
                infoString2 = "";
            }
            // Both texts are set only if nothing above threw. Otherwise the exception is written
            // by CrashReport and both views keep their layout text.
            accessGrantedPersonInfo.setText(infoString1);
            accessGrantedPersonInfo2.setText(infoString2);

        } catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            e.printStackTrace();
        }

        boolean isDisplayImage = XPressEntry.getInstance().checkDisplayImages();

        if (isDisplayImage) {
            XPEUserImageDisplayHelper.getInstance(activity).displayUserImage(userInfo.getGender(), userInfo.getUserImagePath(), accessGrantedImage);
        } else {
            // With images off, the image container is removed and the freed space is given by
            // weight: 0.6 to the details block and 0.2 to the status text. These weights only take
            // effect if both views sit in LinearLayout parents.
            rl_image.setVisibility(View.GONE);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    0.6f
            );
            ll_details.setLayoutParams(layoutParams);
            layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    0.2f
            );
            accessGrantedStatus.setLayoutParams(layoutParams);
        }

        tvTimeStamp.setText(userInfo.getTimestamp());

        // The unknown color scheme is the default, and it is kept only for "User Not Found" and
        // "unknown" messages.
        ColorPair colorScheme = CustomColorRetriever.GetUnknownColor(prefs);

        // Muster mode is checked first, so it shows success with valid colors whatever the message
        // says. The message checks ignore case; for example, "verified" in MODE_EXIT shows
        // exit_granted.
        if (userInfo.getMode() == Mode.MODE_MUSTER) {
            colorScheme = CustomColorRetriever.GetValidColor(prefs);
            String text = getResources().getString(R.string.muster_success);
            setStringSize(text);
            accessGrantedStatus.setText(R.string.muster_success);
        } else if (userInfo.getMessageContent().equalsIgnoreCase("Allow") || userInfo.getMessageContent().equalsIgnoreCase("Access Granted") || userInfo.getMessageContent().equalsIgnoreCase("Verified")) {
            colorScheme = CustomColorRetriever.GetValidColor(prefs);
            if (userInfo.getMode() == Mode.MODE_ENTRY) {
                String text = getResources().getString(R.string.entry_granted);
                setStringSize(text);
                accessGrantedStatus.setText(R.string.entry_granted);
            } else if (userInfo.getMode() == Mode.MODE_EXIT) {
                String text = getResources().getString(R.string.exit_granted);
                setStringSize(text);
                accessGrantedStatus.setText(R.string.exit_granted);
            } else {
                String text = getResources().getString(R.string.access_granted);
                setStringSize(text);
                accessGrantedStatus.setText(R.string.access_granted);
            }
        } else if (userInfo.getMessageContent().equalsIgnoreCase("DENY") || userInfo.getMessageContent().equalsIgnoreCase("Access Denied")) {
            colorScheme = CustomColorRetriever.GetInvalidColor(prefs, userInfo.getMessageContent());
            if (userInfo.getMode() == Mode.MODE_ENTRY) {
                String text = getResources().getString(R.string.entry_Denied);
                setStringSize(text);
                accessGrantedStatus.setText(R.string.entry_Denied);
            } else if (userInfo.getMode() == Mode.MODE_EXIT) {
                String text = getResources().getString(R.string.exit_Denied);
                setStringSize(text);
                accessGrantedStatus.setText(R.string.exit_Denied);
            } else {
                String text = getResources().getString(R.string.access_Denied);
                setStringSize(text);
                accessGrantedStatus.setText(R.string.access_Denied);
            }
        } else {
            // Any other message is shown as it is. All messages except "User Not Found" and
            // "unknown" get the invalid color scheme, looked up by the message text.
            setStringSize(userInfo.getMessageContent());
            if (userInfo.getMessageContent().toLowerCase().equalsIgnoreCase("User Not Found") || userInfo.getMessageContent().equalsIgnoreCase("unknown")) {
                accessGrantedStatus.setText(userInfo.getMessageContent());
            } else {
                colorScheme = CustomColorRetriever.GetInvalidColor(prefs, userInfo.getMessageContent());
                accessGrantedStatus.setText(userInfo.getMessageContent());
            }
        }
        // The chosen scheme is applied to the background, the status text and both info lines. The
        // timestamp gets only the foreground color, set separately below.
        CustomColorRetriever.setValidationColorScheme(colorScheme, accessGrantedLayout, accessGrantedStatus, accessGrantedPersonInfo, accessGrantedPersonInfo2, null);
        if (tvTimeStamp != null) {
            tvTimeStamp.setTextColor(colorScheme.ForeColor());
        }

    }

    /**
     * The text is used only for its length. When "use_text_size" is on, the stored "text_size"
     * (default 0) always applies. Otherwise, only texts longer than 18 characters shrink to 40;
     * "Access Granted" (14 characters) keeps the layout's size.
     */
    public void setStringSize(String text){
        if (prefs.getBoolean("use_text_size", false)) {
            int textSize = prefs.getInt("text_size", 0);
            accessGrantedStatus.setTextSize(textSize);
        } else {
            if (text.length() > 18) {
                accessGrantedStatus.setTextSize(40);
            }
        }
    }

    private void initView(){
        accessGrantedLayout = findViewById(R.id.access_granted_layout);
        accessGrantedStatus = findViewById(R.id.access_granted_status);
        accessGrantedImage = findViewById(R.id.access_granted_image);
        accessGrantedPersonInfo = findViewById(R.id.access_granted_person_info);
        accessGrantedPersonInfo2 = findViewById(R.id.access_granted_person_info_2);
        tvTimeStamp = findViewById(R.id.tvTimeStamp);
        rl_image = findViewById(R.id.rl_image);
        ll_details = findViewById(R.id.ll_details);
    }

    /**
     * Every menu item is reported as handled, but only the home/up item acts: it goes back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == android.R.id.home){
            onBackPressed();
        }
        return true;
    }
}
