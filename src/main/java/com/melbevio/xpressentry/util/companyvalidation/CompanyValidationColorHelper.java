/*
 * Chooses the message and text color to show for a granted or denied access result, based on the
 * company of a given user. getCompanyValidations reads the user's company id from the core
 * database's users table. It then parses the JSON array stored in shared preferences under
 * "company_validation_colors" and returns the entry for that company, or null.
 * setCompanyValidationMessage uses that entry to fill and show a TextView, or hides the view.
 * getCompanyValidationColor turns an entry's stored numbers into a ColorPair. The single instance
 * from getInstance keeps no state between calls.
 */
package com.melbevio.xpressentry.util.companyvalidation;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.melbevio.xpressentry.activity.common.ColorPair;
import com.melbevio.xpressentry.classes.CrashReport;
import com.melbevio.xpressentry.db.CoreDatabase;
import com.melbevio.xpressentry.db.DatabaseSingleton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CompanyValidationColorHelper {

    /**
     * The nested holder class is loaded only on the first getInstance call, and JVM class
     * initialization creates INSTANCE once, lazily and without locking.
     */
    private static class InitializeOnDemandHolder {
        public static final CompanyValidationColorHelper INSTANCE = new CompanyValidationColorHelper();
    }

    /**
     * @return The singleton instance of this class
     */
    public static CompanyValidationColorHelper getInstance() {
        return InitializeOnDemandHolder.INSTANCE;
    }

    /**
     * Returns null when the preference is missing or empty, when the array is empty, or when no
     * entry has the user's company id.
     */
    public CompanyValidationColorData getCompanyValidations(SharedPreferences sharedPreferences, int userId) {
        CompanyValidationColorData userCompanyValidations = null;
        // The database lookup runs before the preference check, so it happens even when no color
        // settings are stored.
        int userCompanyId = getUserCompanyId(userId);
        String companyValidationList = sharedPreferences.getString("company_validation_colors", null);
        if (TextUtils.isEmpty(companyValidationList)) {
            return userCompanyValidations;
        }
        Gson gson = new Gson();
        CompanyValidationColorData[] companyValidationColorDataList = gson.fromJson(companyValidationList, CompanyValidationColorData[].class);
        List<CompanyValidationColorData> list = new ArrayList<CompanyValidationColorData>(Arrays.asList(companyValidationColorDataList));
        if (list.isEmpty()) {
            return userCompanyValidations;
        }
        // The first entry with a matching id wins, so later duplicates for the same company are
        // ignored.
        for (int i = 0; i < list.size(); i++) {
            CompanyValidationColorData companyValidationColorData = list.get(i);
            if (userCompanyId == companyValidationColorData.getCompanyId()) {
                userCompanyValidations = companyValidationColorData;
                break;
            }
        }
        return userCompanyValidations;
    }

    /**
     * Returns 0 when the user has no row or the query throws; the exception is written to the
     * crash file rather than passed on.
     */
    private int getUserCompanyId(int userId) {
        int userCompanyId = 0;
        String sql = "SELECT company_id from users WHERE id = " + userId;
        Cursor cursor = null;
        CoreDatabase coreDB = DatabaseSingleton.get().getCoreDB();
        try {
            cursor = coreDB.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                userCompanyId = cursor.getInt(cursor.getColumnIndex("company_id"));
            }
            cursor.close();
        } catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            e.printStackTrace();
        }

        return userCompanyId;
    }

    /**
     * Builds the granted-case pair from validFore and validBack. getCompanyInValidColor below does
     * the same with the invalid fields.
     */
    private ColorPair getCompanyValidColor(CompanyValidationColorData companyValidationColorData) {
        int validFore = getParsedColor(companyValidationColorData.getValidFore());
        int validBack = getParsedColor(companyValidationColorData.getValidBack());
        return new ColorPair(validFore, validBack);
    }

    private ColorPair getCompanyInValidColor(CompanyValidationColorData companyValidationColorData) {
        int invalidFore = getParsedColor(companyValidationColorData.getInvalidFore());
        int invalidBack = getParsedColor(companyValidationColorData.getInvalidBack());
        return new ColorPair(invalidFore, invalidBack);
    }

    /**
     * Keeps the low 24 bits, formats them as six uppercase hex digits and parses them back, which
     * yields an opaque ARGB int. For example, 0x12FF8040 masks to 0xFF8040, formats as "#FF8040"
     * and parses to 0xFFFF8040.
     */
    private int getParsedColor(long color) {
        String hexStringColor = String.format("#%06X", (0xFFFFFF & color));
        return Color.parseColor(hexStringColor);
    }

    /**
     * Hides the view when the user's company has no entry or the chosen message is empty. Only the
     * foreground color is applied; the background value is not used here.
     */
    public void setCompanyValidationMessage(SharedPreferences sharedPreferences, int userId, TextView customMessageTextView,boolean isGranted) {
        CompanyValidationColorData companyValidationColorData = getCompanyValidations(sharedPreferences, userId);
        if (companyValidationColorData == null) {
            customMessageTextView.setVisibility(View.GONE);
            return;
        }
        if (isGranted) {
            if (!TextUtils.isEmpty(companyValidationColorData.getGrantedMessage())) {
                customMessageTextView.setText(companyValidationColorData.getGrantedMessage());
                ColorPair colorPair = getCompanyValidColor(companyValidationColorData);
                customMessageTextView.setTextColor(colorPair.ForeColor());
                customMessageTextView.setVisibility(View.VISIBLE);
            } else {
                customMessageTextView.setVisibility(View.GONE);
            }
        } else {
            if (!TextUtils.isEmpty(companyValidationColorData.getDeniedMessage())) {
                customMessageTextView.setText(companyValidationColorData.getDeniedMessage());
                ColorPair colorPair = getCompanyInValidColor(companyValidationColorData);
                customMessageTextView.setTextColor(colorPair.ForeColor());
                customMessageTextView.setVisibility(View.VISIBLE);
            } else {
                customMessageTextView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The caller must pass a non-null entry, because getCompanyValidations returns null in several
     * cases and both branches read its fields.
     */
    public ColorPair getCompanyValidationColor(CompanyValidationColorData companyValidationColorData,boolean isGranted) {

        if (isGranted) {
           return   getCompanyValidColor(companyValidationColorData);
        } else {
           return  getCompanyInValidColor(companyValidationColorData);
        }
    }
}
