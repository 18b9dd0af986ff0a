package com.melbevio.xpressentry.activity.muster;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.activity.common.BaseActivity;
import com.melbevio.xpressentry.activity.common.ColorPair;
import com.melbevio.xpressentry.activity.common.CustomColorRetriever;
import com.melbevio.xpressentry.classes.Mode;
import com.melbevio.xpressentry.classes.UserInfo;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.db.DatabaseSingleton;
import com.melbevio.xpressentry.util.XPEUserImageDisplayHelper;

import java.text.MessageFormat;

/**
 * Shows one user's muster result screen from the UserInfo passed in the "user_details" argument: a
 * photo, a name and number or a custom SQL-derived label, and a status banner. When the "scanned"
 * argument is true the screen appears already mustered. Otherwise the submit button marks the user
 * mustered, plays a sound, removes them from MusterActivity's missing list and calls its setTimer.
 * Once mustered, a tap on the validation area goes back. Attach, detach and destroy hide and
 * restore the activity's menu items and back button around the fragment's lifetime.
 */
public class MusterUserScanFragment extends Fragment {
    public static String TAG = "MusterUserScanFragment";
    ImageView imgUserImage;
    LinearLayout llValidation, ll_details;
    RelativeLayout rlUserImage;
    /**
     * Root view, kept in a field so the nested click listeners can pass it to back().
     */
    public View v = null;
    private SharedPreferences prefs;
    private UserInfo userInfo;
    private TextView tvUserName;
    private TextView tvUserNumber;
    private TextView tvAccessStatus;
    private View layoutValidation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((BaseActivity) getActivity()).showBackButton(true);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        v = inflater.inflate(R.layout.fragment_user_validation_2, container, false);
        tvAccessStatus = v.findViewById(R.id.tvAccessStatus);
        tvUserName = v.findViewById(R.id.tvUserName);
        tvUserNumber = v.findViewById(R.id.tvUserNumber);
        imgUserImage = v.findViewById(R.id.imgUserImage);
        final Button btnSubmit = v.findViewById(R.id.btnSubmit);
        layoutValidation = v.findViewById(R.id.access_granted_layout);
        llValidation = v.findViewById(R.id.llValidation);
        rlUserImage = v.findViewById(R.id.rlUserImage);
        ll_details = v.findViewById(R.id.ll_details);

        layoutValidation.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.Gainsboro));
        btnSubmit.setVisibility(View.VISIBLE);

        userInfo = getArguments().getParcelable("user_details");
        if (userInfo != null) {
            showUserImage();
            String customDisplay = checkForMusterCustomDisplay();
            // A non-empty custom label replaces the name and hides the number line.
            if (!TextUtils.isEmpty(customDisplay)) {
                tvUserName.setText(customDisplay);
                tvUserNumber.setVisibility(View.GONE);
            } else {
                // The employee number takes precedence over hiding the badge, and with neither set
                // the badge number is shown. The number line is made visible only when the chosen
                // value is non-empty.
                boolean isEmployeeNo = prefs.getBoolean("display_employee_no_instead", false);
                boolean hideBadgeNo = prefs.getBoolean("hide_badge_no", false);
                String num = userInfo.getsBadgeNo();
                if (isEmployeeNo) {
                    num = userInfo.getEmployeeNo();
                } else if (hideBadgeNo) {
                    num = "";
                }
                if (!TextUtils.isEmpty(num)) {
                    tvUserNumber.setText(String.format("%s%s", getString(R.string.id), num));
                    tvUserNumber.setVisibility(View.VISIBLE);
                }

                // Events mode shows the single user name. Other modes show last and first name on
                // two lines, or first then last when first_name_first is set.
                if (userInfo.getMode() == Mode.MODE_EVENTS) {
                    tvUserName.setText(userInfo.getUserName());
                } else {
                    if (userInfo.getsFirstName() == null && userInfo.getsLastName() == null) {
                        tvUserName.setVisibility(View.GONE);
                    } else {
                        if (prefs.getBoolean("first_name_first", false)) {
                            tvUserName.setText(MessageFormat.format("{0}\n{1}", userInfo.getsFirstName(), userInfo.getsLastName()));
                        } else {
                            tvUserName.setText(MessageFormat.format("{0}\n{1}", userInfo.getsLastName(), userInfo.getsFirstName()));
                        }
                    }
                }
                tvUserName.setVisibility(View.VISIBLE);
            }

            // Sizes the status line from the custom label's length here, before the status text
            // itself is set.
            setStringSize(customDisplay);
            updateUserDetailsTextSize();
        }

        final ColorPair colorPair = CustomColorRetriever.GetValidColor(prefs);
        // A true "scanned" argument shows the mustered state immediately and returns before the
        // submit listener is attached.
        if (getArguments().getBoolean("scanned")) {
            CustomColorRetriever.setValidationColorScheme(colorPair, layoutValidation, tvAccessStatus, tvUserName, tvUserNumber, null);
            setStringSize(getResources().getString(R.string.mustered));
            tvAccessStatus.setText(R.string.mustered);
            btnSubmit.setVisibility(View.GONE);

            ((MusterActivity) getActivity()).barcodeScanMenuItem.setVisible(XPressEntry.getInstance().checkUseBarcode());
            llValidation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((BaseActivity) getActivity()).back(MusterUserScanFragment.this.v);
                }
            });

            return v;
        }

        // Colors and text are applied first, then the sound plays. After that the activity drops
        // the user from its missing list and, if it is a MusterActivity, its setTimer is called.
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomColorRetriever.setValidationColorScheme(colorPair, layoutValidation, tvAccessStatus, tvUserName, tvUserNumber, null);
                setStringSize(getResources().getString(R.string.muster_success));
                tvAccessStatus.setText(R.string.muster_success);
                XPressEntry.getInstance().playReaderValidationSound(1);
                btnSubmit.setVisibility(View.GONE);

                llValidation.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((BaseActivity) getActivity()).back(MusterUserScanFragment.this.v);
                    }
                });

                ((MusterActivity) getActivity()).barcodeScanMenuItem.setVisible(XPressEntry.getInstance().checkUseBarcode());
                ((MusterActivity) getActivity()).removeMissingUser(userInfo);
                if (getActivity() instanceof MusterActivity) {
                    ((MusterActivity) getActivity()).setTimer();
                }
            }
        });

        return v;
    }

    private String checkForMusterCustomDisplay() {
        String custom_display_sql = prefs.getString("muster_custom_display_sql", "");
        Cursor dbTempData = null;
        if (!TextUtils.isEmpty(custom_display_sql)) {
            // The stored SQL is narrowed to this user and wrapped as a scalar subquery. Example:
            // with stored SQL "SELECT name FROM users" and user id 12, the query becomes " SELECT
            // (SELECT name FROM users WHERE users.id=12 LIMIT 1) as custom_display ".
            custom_display_sql += " WHERE users.id=" + userInfo.getiID() + " LIMIT 1";
            String query = " SELECT (" + custom_display_sql + ") as custom_display ";
            dbTempData = DatabaseSingleton.get().getCoreDB().GetDataRowsBySQL(query);
            // A null cursor is treated as a failed query: the user sees a toast and the stored SQL
            // is cleared, so later screens skip the custom display.
            if (dbTempData == null) {
                Toast.makeText(getContext(), "ERROR WITH CUSTOM MUSTER SQL", Toast.LENGTH_SHORT).show();
                prefs.edit().putString("muster_custom_display_sql", "").apply();
            }
        }
        String result = "";
        // Only a single-row result is read. Otherwise the empty string is returned and the caller
        // falls back to the name display.
        if (dbTempData != null && dbTempData.getCount() == 1) {
            dbTempData.moveToFirst();
            result = dbTempData.getString(dbTempData.getColumnIndex("custom_display"));
            dbTempData.close();
        }
        return result;
    }

    private void showUserImage() {
        XPEUserImageDisplayHelper imageDisplayHelper = XPEUserImageDisplayHelper.getInstance(getActivity());
        imageDisplayHelper.displayUserImage(userInfo.getGender(), userInfo.getImagePath(), imgUserImage);
        // The photo is loaded either way. When images are turned off, its container is hidden and
        // the details and status get layout weights 0.6 and 0.2.
        if (!XPressEntry.getInstance().checkDisplayImages()) {
            rlUserImage.setVisibility(View.GONE);
            ll_details.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.6f));
            tvUserName.setGravity(Gravity.NO_GRAVITY);
            tvAccessStatus.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.2f));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Hides the search and barcode items while this screen shows. Exceptions, such as a host
        // that is not a MusterActivity, are swallowed.
        try {
            MusterActivity muster_activity = (MusterActivity) getActivity();
            muster_activity.searchMenuItem.setVisible(false);
            muster_activity.barcodeScanMenuItem.setVisible(false);
        } catch (Exception ex) {

        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Restores the search item and sets the barcode item from the current barcode setting.
        try {
            MusterActivity muster_activity = (MusterActivity) getActivity();
            muster_activity.searchMenuItem.setVisible(true);
            boolean barcode = XPressEntry.getInstance().checkUseBarcode();
            muster_activity.barcodeScanMenuItem.setVisible(barcode);
        } catch (Exception ex) {

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((BaseActivity) getActivity()).showBackButton(false);
    }

    /**
     * Without a custom text size, only text longer than 18 characters shrinks the status to 40,
     * and shorter or empty text keeps its size. With a custom size, text_size is used, defaulting
     * to 0 if unset.
     */
    public void setStringSize(String result) {
        int dt;
        if (!prefs.getBoolean("use_text_size", false)) {
            if (!TextUtils.isEmpty(result)) {
                if (result.length() > 18) {
                    tvAccessStatus.setTextSize(40);
                }
            }
        } else {
            dt = prefs.getInt("text_size", 0);
            tvAccessStatus.setTextSize(dt);
        }
    }

    /**
     * Saves nothing and does not call through to the superclass.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * A custom text_size applies to both name and number, defaulting to 40 here. Otherwise a name
     * over 18 characters, counting the line break, drops them to 32sp and 30sp.
     */
    private void updateUserDetailsTextSize() {
        if (prefs.getBoolean("use_text_size", false)) {
            int textSize = prefs.getInt("text_size", 40);
            tvUserName.setTextSize(textSize);
            tvUserNumber.setTextSize(textSize);
        } else {
            String userName = tvUserName.getText().toString();
            if (userName.length() > 18) {
                tvUserName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
                tvUserNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
            }
        }
    }

}
