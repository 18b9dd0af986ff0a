/*
 * Finds the current user's company validation styling and applies it to a message view.
 * getCompanyValidations reads the user's company id from the core database's users table. It then
 * parses the JSON array stored under "company_validation_colors" in the given SharedPreferences
 * and returns the first entry with that id. setCompanyValidationMessage uses that entry to show
 * the granted or denied text in the matching foreground color, or hides the view.
 * getCompanyValidationColor turns an entry into a ColorPair, and each color passes through
 * getParsedColor, which keeps only its RGB part.
 */
package com.melbevio.xpressentry.utils.companyvalidation;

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
import com.melbevio.xpressentry.singletons.DatabaseSingleton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CompanyValidationColorHelper {
    static CompanyValidationColorHelper instance;
    /**
     * Returns the stored instance when the field is set; otherwise it builds a new helper on each
     * call.
     */
    public static CompanyValidationColorHelper getInstance() {
        if (instance != null) {
            return instance;
        } else
            return new CompanyValidationColorHelper();
    }

    private CompanyValidationColorHelper() {
    }

    public CompanyValidationColorData getCompanyValidations(SharedPreferences sharedPref, int employeeId){
        // Yields 0 when the user has no row or the query fails, so only an entry with company_id 0
        // could match then.
        int userCompanyId = getUserCompanyId(employeeId);
        String companyValidationColorJSONArray = sharedPref.getString("company_validation_colors", null);
        // A missing or empty preference means no settings exist, and null tells callers to hide
        // the message.
        if (TextUtils.isEmpty(companyValidationColorJSONArray))
        return null;

        Gson gson = new Gson();
        // Gson parses the JSON array into an array, which is copied into a list; an array such as
        // [{"company_id":3}] gives a one-element list.
        List<CompanyValidationColorData> companyValidationColorDataList = new ArrayList<CompanyValidationColorData>(Arrays.asList(gson.fromJson(companyValidationColorJSONArray, CompanyValidationColorData[].class)));

        if (companyValidationColorDataList.isEmpty()){
            return null;
        }

        // The scan stops at the first id match, so later duplicates are ignored; no match returns
        // null.
        for (int i =0; i<companyValidationColorDataList.size();i++){
            CompanyValidationColorData curColorData = companyValidationColorDataList.get(i);
             if (userCompanyId == curColorData.getCompanyId()){
                 return curColorData;
             }
        }
        return null;
    }
    private int getUserCompanyId(int employeeId) {
        int UserCompanyId = 0;
        CoreDatabase coreDB = DatabaseSingleton.get().getCoreDB();
        try {
            Cursor cursor = coreDB.rawQuery("SELECT company_id from users WHERE id = " + employeeId, null);
            // Only the first row is read; an empty result leaves the default 0.
            if (cursor.moveToFirst()) {
                UserCompanyId = cursor.getInt(cursor.getColumnIndex("company_id"));
            }
            cursor.close();
        }catch (Exception ex){
            // The exception is written to the crash file, and the default 0 is returned so that
            // callers continue.
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
            ex.printStackTrace();
        }
        return UserCompanyId;
    }


    private ColorPair getCompanyValidColor(CompanyValidationColorData companyValidColorData) {
        ColorPair companyColor = new ColorPair(getParsedColor(companyValidColorData.getValidFore()), getParsedColor(companyValidColorData.getValidBack()));
        return companyColor;
    }

    private ColorPair getCompanyInValidColor(CompanyValidationColorData companyValidColorData) {
        ColorPair companyColor = new ColorPair(getParsedColor(companyValidColorData.getInvalidFore()), getParsedColor(companyValidColorData.getInvalidBack()));
        return companyColor;
    }

    private int getParsedColor(long greenFore) {
        // Masking drops the alpha and any higher bits: 0xFF00FF00 becomes 0x00FF00, then
        // "#00FF00", which parseColor turns into opaque green; -1 becomes "#FFFFFF", white.
        String hexColor = String.format("#%06X", (0xFFFFFF & greenFore ));
        return Color.parseColor(hexColor);
    }

    public void setCompanyValidationMessage(SharedPreferences sharedPref, int employeeId, TextView txtVwCompanyMsg, boolean isValid) {
        CompanyValidationColorData colorData = getCompanyValidations(sharedPref,employeeId);
        if (colorData == null)
        {
            txtVwCompanyMsg.setVisibility(View.GONE);
            return;
        }

        // Valid access shows the granted text in the valid foreground color, and denied access
        // shows the denied text in the invalid one; the background colors are not used here.
        if (isValid){
            if (!TextUtils.isEmpty(colorData.getGrantedMessage())) {
                txtVwCompanyMsg.setText(colorData.getGrantedMessage());
                txtVwCompanyMsg.setTextColor(getCompanyValidColor(colorData).ForeColor());
                txtVwCompanyMsg.setVisibility(View.VISIBLE);
            } else txtVwCompanyMsg.setVisibility(View.GONE);
        }else{
            if (!TextUtils.isEmpty(colorData.getDeniedMessage())) {
                txtVwCompanyMsg.setText(colorData.getDeniedMessage());
                txtVwCompanyMsg.setTextColor(getCompanyInValidColor(colorData).ForeColor());
                txtVwCompanyMsg.setVisibility(View.VISIBLE);
            } else txtVwCompanyMsg.setVisibility(View.GONE);
        }
    }

    /**
     * The data argument must be non-null, since its getters are called directly; passing null
     * throws NullPointerException.
     */
    public ColorPair getCompanyValidationColor(CompanyValidationColorData data,boolean isValid){
        if (isValid){
            return getCompanyValidColor(data);
        }else return  getCompanyInValidColor(data);
    }
}
