/*
 * Shows the result of a user access check on one screen. onCreateView reads a serialized
 * UserActivityObject from the arguments under "uao" and passes it to setData. setData fills the
 * name and detail lines, colors the status panel by mode and result, plays a sound and loads the
 * user's photo. Shared preferences, read once in onCreateView into prefs, decide which identifier
 * is shown, whether custom SQL supplies the detail lines, and the status text size applied by
 * setStringSize. The host BaseActivity's back button is hidden on creation, shown for freedom
 * entry and exit results, and hidden again on detach unless the arguments set isBack.
 */
package com.melbevio.xpressentry.activity.freedom;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.activity.common.BaseActivity;
import com.melbevio.xpressentry.classes.CrashReport;
import com.melbevio.xpressentry.classes.Mode;
import com.melbevio.xpressentry.classes.UserActivityObject;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.db.DatabaseSingleton;
import com.melbevio.xpressentry.util.MediaPlayerUtils;

import java.io.File;

public class FreedomValidationFragment extends Fragment {
    public static final String TAG = "freedom_validation_fragment";
    /**
     * Root view inflated in onCreateView; setData looks up every widget through it, so setData
     * must not run before onCreateView has assigned it.
     */
    public View v = null;
    TextView tvAccessStatus;
    /**
     * Assigned in onCreateView and read by setData and setStringSize, so neither may run before
     * the view is created.
     */
    private SharedPreferences prefs;
    private UserActivityObject uao;
    RelativeLayout rl_image;
    LinearLayout ll_details;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ((BaseActivity) getActivity()).showBackButton(false);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Inflate the layout for this fragment

        v = inflater.inflate(R.layout.fragment_user_validation,
                container, false);
        // Without arguments uao stays null, and setData then leaves the inflated layout untouched.
        if (getArguments() != null) {
            uao = (UserActivityObject) getArguments().getSerializable("uao");
        }
        setData(uao);
        return v;
    }

    public void setData(UserActivityObject uao) {
        // A null object makes this a no-op. Views are looked up again on each call, so calling
        // setData with a new object refreshes the same layout.
        if (uao != null) {
            LinearLayout llValidation = (LinearLayout) v
                    .findViewById(R.id.llValidation);
            tvAccessStatus = (TextView) v
                    .findViewById(R.id.access_granted_status);
            TextView tv = (TextView) v
                    .findViewById(R.id.access_granted_person_info);
            TextView tv2 = (TextView) v
                    .findViewById(R.id.access_granted_person_info_2);
            ImageView iv = (ImageView) v
                    .findViewById(R.id.access_granted_image);
            RelativeLayout rl = (RelativeLayout) v
                    .findViewById(R.id.access_granted_layout);
            rl_image = v.findViewById(R.id.rl_image);
            ll_details = v.findViewById(R.id.ll_details);

            boolean display_employee_no_instead = prefs.getBoolean("display_employee_no_instead", false);
            boolean hide_badge_no = prefs.getBoolean("hide_badge_no", false);

            String badgeNo = uao.getBadgeNo();

            // Showing the employee number takes precedence over hiding the badge number; with both
            // flags set, the employee number is shown.
            if (display_employee_no_instead){
                badgeNo = uao.getEmployeeNo();
            } else if (hide_badge_no) {
                badgeNo = "";
            }
            boolean customSql1Enabled = prefs.getBoolean("custom_display_sql1_enabled", false);
            boolean customSql2Enabled = prefs.getBoolean("custom_display_sql2_enabled", false);
            String personInfo = "";
            String customText1 = "";
            String customText2 = "";
            String txt = "";
            if (prefs.getBoolean("first_name_first", false))
                txt = uao.getFirstNameFirst();
            else
                txt = uao.getFullName();

            // When the first custom query is enabled and non-empty, the first column of its first
            // row replaces the whole name-and-number text. If the query returns no rows or throws,
            // the line stays empty rather than falling back to the name.
            if (customSql1Enabled) {
                String customSql1 = prefs.getString("custom_display_sql1", "");
                if (!customSql1.isEmpty()) {
                    try {
                        // The stored query is Base64 text. After decoding, the CR and LF entities
                        // are removed and the comma and apostrophe entities are turned back into
                        // literal characters.
                        byte[] data = Base64.decode(customSql1, Base64.DEFAULT);
                        String decodedSql = new String(data);
                        decodedSql = decodedSql.replace("&#13;", "");
                        decodedSql = decodedSql.replace("&#10;", "");
                        decodedSql = decodedSql.replace("&#44;", ",");
                        decodedSql = decodedSql.replace("&#39;", "'");

                        // A filter on the current user is appended, so the stored query must end
                        // where a WHERE clause can follow and must include the users table. For
                        // example, "SELECT title FROM users" with user 42 becomes "SELECT title
                        // FROM users WHERE users.id = 42".
                        Cursor cursor = DatabaseSingleton.get().getCoreDB().GetDataRowsBySQL(decodedSql + " WHERE users.id = " + uao.getUserID());

                        if (cursor != null && cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            customText1 = cursor.getString(0);
                            personInfo = customText1;
                        }
                        if (cursor != null)
                            cursor.close();
                    } catch (Exception e) {
                        personInfo = "";
                    }
                } else {
                    // An enabled but empty query falls back to the same default text as a disabled
                    // one. When display_employee_no_instead is set, badgeNo already holds the
                    // employee number, so both branches print the same value.
                    if (display_employee_no_instead)
                        personInfo = txt + "\n" + uao.getEmployeeNo();
                    else
                        personInfo = txt + "\n" + badgeNo;
                }
            } else {
                if (display_employee_no_instead)
                    personInfo = txt + "\n" + uao.getEmployeeNo();
                else
                    personInfo = txt + "\n" + badgeNo;
            }

            // The second query works like the first but fills the second detail line. That line
            // stays empty when the query is disabled, empty, returns no rows or fails.
            if (customSql2Enabled) {
                String customSql2 = prefs.getString("custom_display_sql2", "");
                if (!customSql2.isEmpty()) {
                    try {
                        byte[] data = Base64.decode(customSql2, Base64.DEFAULT);
                        String decodedSql = new String(data);
                        decodedSql = decodedSql.replace("&#13;", "");
                        decodedSql = decodedSql.replace("&#10;", "");
                        decodedSql = decodedSql.replace("&#44;", ",");
                        decodedSql = decodedSql.replace("&#39;", "'");

                        Cursor cursor = DatabaseSingleton.get().getCoreDB().GetDataRowsBySQL(decodedSql + " WHERE users.id = " + uao.getUserID());

                        if (cursor != null && cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            customText2 = cursor.getString(0);
                        }
                        if (cursor != null)
                            cursor.close();
                    } catch (Exception e) {
                        customText2 = "";
                    }
                } else {
                    customText2 = "";
                }
            }
            // Any exception while updating the views is written to the crash report and printed.
            // Execution then continues to the broadcast below, so the views may be only partly
            // updated.
            try {
                tv.setText(personInfo);
                tv2.setText(customText2);

                Bitmap bitmap;

                switch (uao.getiMode()) {

                    // Fingerprint verification plays a beep through MediaPlayerUtils instead of a
                    // reader validation sound.
                    case MODE_FINGERPRINT_VERIFY_ENTRY_EXIT:
                        rl.setBackgroundColor(ContextCompat
                                .getColor(
                                        XPressEntry.getInstance(),
                                        R.color.LightBlue));
                        setStringSize(getResources().getString(R.string.msg_present_fp));
                        tvAccessStatus.setText(getString(R.string.msg_present_fp));
                        fireTone(R.raw.beep);
                        break;
                    case MODE_INITIALIZING_FINGERPRINT:
                        if(uao.isAllowed()) {
                            rl.setBackgroundColor(ContextCompat.getColor(XPressEntry.getInstance(),
                                    R.color.LightSeaGreen));
                            setStringSize(getResources().getString(R.string.msg_initializing_fp));
                            tvAccessStatus.setText(getString(R.string.msg_initializing_fp));
                        }else{
                            // Denials are told apart by an exact match of the result text against
                            // the localized user-not-found string. The result text must therefore
                            // be built from that same resource to get the yellow panel.
                            if (uao.getActivityResultText().equals(getString(R.string.user_Not_Found))) {
                                rl.setBackgroundColor(ContextCompat.getColor
                                        (XPressEntry.getInstance(),
                                                R.color.ExitYellow));
                                XPressEntry.getInstance().playReaderValidationSound(3);
                            } else{
                                rl.setBackgroundColor(ContextCompat.getColor
                                        (XPressEntry.getInstance(),
                                                R.color.Red));
                                XPressEntry.getInstance().playReaderValidationSound(2);
                            }
                            setStringSize(uao.getActivityResultText());
                            tvAccessStatus.setText(uao.getActivityResultText());
                        }
                        break;

                    case MODE_PIN_VALIDATION:
                        rl.setBackgroundColor(ContextCompat
                                .getColor(
                                        XPressEntry.getInstance(),
                                        R.color.BlueViolet));
                        setStringSize(getResources().getString(R.string.please_enter_valid_pin));
                        tvAccessStatus.setText(getString(R.string.please_enter_valid_pin));
                        break;

                    case MODE_NOTSET:
                        rl.setBackgroundColor(ContextCompat
                                .getColor(
                                        XPressEntry.getInstance(),
                                        R.color.LightBlue));
                        setStringSize(getResources().getString(R.string.authorizing_User));
                        tvAccessStatus.setText(getString(R.string.authorizing_User));
                        break;


                    // Freedom results are the only modes that turn the back button on.
                    case MODE_FREEDOM_ENTRY:
                    case MODE_FREEDOM_EXIT:
                        ((BaseActivity) getActivity()).showBackButton(true);
                        if (uao.isAllowed()) {
                            rl.setBackgroundColor(ContextCompat.getColor
                                    (XPressEntry.getInstance(),
                                            R.color.Green));
                            setStringSize(getResources().getString(R.string.access_granted));
                            tvAccessStatus.setText(R.string.access_granted);
                            // Granted exits play the EXIT_GRANTED sound; granted entries play
                            // sound 1.
                            if (uao.getiMode() == Mode.MODE_FREEDOM_EXIT)
                                XPressEntry.getInstance().playReaderValidationSound(XPressEntry.EXIT_GRANTED);
                            else
                                XPressEntry.getInstance().playReaderValidationSound(1);
                        } else {
                            if (uao.getActivityResultText().equals(getString(R.string.user_Not_Found))) {
                                rl.setBackgroundColor(ContextCompat.getColor
                                        (XPressEntry.getInstance(),
                                                R.color.ExitYellow));
                                XPressEntry.getInstance().playReaderValidationSound(3);
                            } else{
                                rl.setBackgroundColor(ContextCompat.getColor
                                        (XPressEntry.getInstance(),
                                                R.color.Red));
                                XPressEntry.getInstance().playReaderValidationSound(2);
                            }

                            setStringSize(uao.getActivityResultText());
                            tvAccessStatus.setText(uao.getActivityResultText());
                        }
                        break;
                    // Any other mode leaves the panel color and status text as inflated, but the
                    // validation block is still made visible.
                    default:
                        break;
                }
                llValidation.setVisibility(View.VISIBLE);

                boolean boolShowImages = XPressEntry.getInstance()
                        .checkDisplayImages();
                String strImageLocation = uao.getImageLocation();
                if (boolShowImages) {
                    if (!strImageLocation.equals("")) {
                        // The stored image location is a path relative to the app's private files
                        // directory.
                        String pathImage = getActivity().getApplicationContext().getFilesDir() + File.separator + uao.getImageLocation();
                        File file = new File(pathImage);
                        // A missing file falls back to the blank face, so a stale image location
                        // shows no error.
                        if(file.exists()){
                            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                            iv.setImageBitmap(bitmap);
                        }
                        else
                            iv.setImageResource(R.drawable.blank_face);
                    } else {
                        iv.setImageResource(R.drawable.blank_face);
                    }
                } else {
                    // With images turned off, the image area is removed. The details and status
                    // views get weights of 0.6 and 0.2 so they fill the freed space, and the
                    // person text loses its gravity.
                    rl_image.setVisibility(View.GONE);
                    ll_details.setLayoutParams(
                            new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    0.6f));
                    tv.setGravity(Gravity.NO_GRAVITY);
                    tvAccessStatus.setLayoutParams(
                            new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    0.2f));
                }

            } catch (Exception e) {
                CrashReport.writeToFile(CrashReport.getStackTrace(e));
                e.printStackTrace();
            }
            // The "updateImage" broadcast is sent after every non-null update, including one that
            // failed inside the try block.
            getActivity().sendBroadcast(new Intent("updateImage"));
            switch (uao.getiMode()) {
                case MODE_INITIALIZING_FINGERPRINT:
                    uao.isAllowed();
                    break;
                case MODE_FREEDOM_ENTRY:
                case MODE_FREEDOM_EXIT:
                    if (getActivity() instanceof FreedomActivity) {
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Without the use_text_size preference, only strings longer than 18 characters are shrunk to
     * size 40; a 25-character denial text shrinks, a 14-character one keeps the layout size. With
     * the preference set, text_size is applied to every string, defaulting to 0 when absent.
     */
    public void setStringSize(String s) {
        if (!prefs.getBoolean("use_text_size", false)) {
            if (s.length() > 18) {
                tvAccessStatus.setTextSize(40);
            }
        } else {
            tvAccessStatus.setTextSize(prefs.getInt("text_size", 0));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // An isBack argument skips the reset and leaves the host's back button as it was.
        if (getArguments() != null && getArguments().getBoolean("isBack", false))
            return;
        ((BaseActivity) getActivity()).showBackButton(false);
    }

    /**
     * Plays a raw sound resource through the shared MediaPlayerUtils instance, using the host
     * activity as context.
     */
    private void fireTone(int tone) {
        MediaPlayerUtils.getInstance().playSound(getActivity(), tone);
    }
}
