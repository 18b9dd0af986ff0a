/*
 * Pulls a driver licence's holder fields out of scanned data and checks it against the local
 * badges table. The constructor picks one of two parsers: DLParser, when ID scanning is enabled
 * and the data looks like JSON with a "Data" field, otherwise clsSimpleDLParse.
 * checkValidLicenseNumber is the entry point. It tries DLParser first, falls back to the simple
 * parser when no licence number came out, and then looks up issuer plus number in the database.
 * The getters only return useful values after that call.
 */
package com.melbevio.xpressentry.classes;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.melbevio.xpressentry.activity.entryexitverify.clsSimpleDLParse;
import com.melbevio.xpressentry.db.CoreDatabase;
import com.melbevio.xpressentry.db.DatabaseSingleton;

import java.io.UnsupportedEncodingException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import net.wellenix.parsers.DLParser;
import net.wellenix.parsers.ParserResult;
import net.wellenix.parsers.ValidationStrictnessLevel;

import org.joda.time.DateTime;

public class DriverLicenseParser {

    static public String _KEYParse = "";

    private String sFirstName;
    private String sLastName;
    private String sMiddleName;
    private String sLicenseNumber = "";
    private String sAddress1;
    private String sAddress2;
    private String sCity;
    private String sIssuedBy;
    private String sJurisdiciton;
    private String sBirthdate;
    private String sZip;
    private DateTime dtExpirationDate;
    private String sExpirationDate;
    private String sPostalCode;

    private boolean bValidLicenseNumber = false;
    private String sInvalidLicenseString = "";
    private Context mContext;
    /**
     * Not read or written anywhere in this class.
     */
    private boolean bBadgeExpired = true;
    private boolean bLicenseUserExistsInDB = false;

    private DLParser parser = null;
    private clsSimpleDLParse simpleParser = null;
    /**
     * True exactly when DLParser was built in the constructor; getIDScanState reports it.
     */
    private boolean IDScanState = false;

    public DriverLicenseParser(Context context, String data) throws UnsupportedEncodingException {
        mContext = context;

        if(!data.isEmpty() && XPressEntry.getInstance().getIDScanEnabled()) {
            // The data may be base64 encoded; decode it and only hand it to DLParser
            // when it looks like JSON containing a "Data" field
            try {
                byte[] ds = Base64.decode(data, android.util.Base64.DEFAULT);

                if (ds != null && ds.length > 0) {
                    // The decoded text replaces data only inside the constructor; the parse
                    // methods work on the data passed to checkValidLicenseNumber, not on this
                    // value.
                    data = new String(ds);
                }
                if(data.contains("{")&&data.contains("}") && data.contains("Data")) { parser = new DLParser(data); }

            } catch(Exception e){

            }
        }
        // Any decode or DLParser failure above is swallowed and leaves parser null, so the simple
        // parser is used instead.
        if(parser == null) {
            IDScanState = false;
            simpleParser = new clsSimpleDLParse();
        }else {
            IDScanState = true;
        }

    }

    public String invalidLicenseStatus() {
        return sInvalidLicenseString;
    }

    public boolean isValidLicense() {
        return bValidLicenseNumber;
    }
    public boolean isLicenseUserInDB() {
        return bLicenseUserExistsInDB;
    }
    public String getFirstName() {
        return sFirstName;
    }

    public String getsLastName() {
        return sLastName;
    }
    public String getsLicenseNumber() {
        return sLicenseNumber;
    }
    public String getsAddress1() {
        return sAddress1;
    }

    public String getsAddress2() {
        return sAddress2;
    }
    public String getsCity() {
        return sCity;
    }
    public String getsZip() {
        return sZip;
    }
    public String getsIssuedBy() {
        return sIssuedBy;
    }

    public DateTime getdtExpirationDate() {
        return dtExpirationDate;
    }
    public String getExpirationDate() {
        return sExpirationDate;
    }

    public boolean checkValidLicenseNumber(String data) {
        // Reset first, so an empty number after both attempts means the scan could not be parsed
        // and the method returns false.
        sLicenseNumber = "";
        if(parser != null) {
            try {
                parseWithIDSCAN(data);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // The simple parser exists only when DLParser does not, so this fallback has an effect
        // only in that case.
        if(sLicenseNumber.equals("")) {
            parseWithSimpleDL(data);
        }

        // The badge key is the issuer followed by the licence number, e.g. "CA" and "D1234567"
        // give "CAD1234567".
        bLicenseUserExistsInDB = isVisitorAvailableInDB(sIssuedBy + sLicenseNumber);
        return !sLicenseNumber.equals("");
    }
    public void parseWithSimpleDL(String data) {
        if(simpleParser != null) {
            simpleParser.parse(data);

            sLicenseNumber = simpleParser.getLicenseNumber();
            sFirstName = simpleParser.getFirstName();
            sLastName = simpleParser.getLastName();
            sExpirationDate = parseLicenseDate(simpleParser.getExpirationDate());
            sIssuedBy = simpleParser.getIssuedBy();
            // Marks the licence valid whenever the simple parser is present; no expiry or
            // validation check is done on this path.
            bValidLicenseNumber = true;
        }
    }

    public void parseWithIDSCAN(String data) throws UnsupportedEncodingException {
        ValidationStrictnessLevel validate = ValidationStrictnessLevel.None;
        // With strict validation, DLParser fills ValidationErrors, which are checked at the end of
        // this method.
        if(XPressEntry.getInstance().validateScannedIDs() == true) validate = ValidationStrictnessLevel.Strict;

        ParserResult pr = parser.Parse(data, validate);

        //grab data
        sLicenseNumber = pr.IdentityCardPresenter.LicenseNumber;
        sFirstName = pr.IdentityCardPresenter.FirstName;
        sLastName = pr.IdentityCardPresenter.LastName;
        sMiddleName = pr.IdentityCardPresenter.MiddleName;
        sAddress1 = pr.IdentityCardPresenter.Address1;
        sAddress2 = pr.IdentityCardPresenter.Address2;
        sCity = pr.IdentityCardPresenter.City;
        sIssuedBy = pr.IdentityCardPresenter.IssuedBy;
        sZip = pr.IdentityCardPresenter.PostalCode;
        // LocalDate formatting needs API 26 or later; on older devices sExpirationDate keeps its
        // previous value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && pr.IdentityCardPresenter.ExpirationDate != null) {
            sExpirationDate = pr.IdentityCardPresenter.ExpirationDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
        }

        // With validation off, any parse counts as valid and the expiry is not checked.
        if(XPressEntry.getInstance().validateScannedIDs() == false) {
            bValidLicenseNumber = true;
            return;
        }

        bValidLicenseNumber = true;

        if(pr.IdentityCardPresenter.ExpirationDate != null && Build.VERSION.SDK_INT >=  Build.VERSION_CODES.O && pr.IdentityCardPresenter.ExpirationDate.compareTo(LocalDate.now()) < 0) {
            sInvalidLicenseString = "Users License Expired";
            bValidLicenseNumber = false;
        }

        // Validation errors overwrite the expiry message when both apply, joined as "a, b".
        if (pr.ValidationErrors != null && !pr.ValidationErrors.isEmpty()) {
            bValidLicenseNumber = false;
            sInvalidLicenseString = TextUtils.join(", ", pr.ValidationErrors);
        }
    }

    public boolean getIDScanState() {
        return IDScanState;
    }

    /**
     * Expects at least eight characters and inserts slashes after the second and fourth, e.g.
     * "01312025" becomes "01/31/2025"; null or empty gives "".
     */
    private String parseLicenseDate(String sDate) {
        if(sDate == null)
            return "";

        if(sDate.length() == 0) {
            return "";
        }
        return sDate.substring(0,2)+"/"+sDate.substring(2,4)+"/"+sDate.substring(4,8);
    }
    private String parseLicenseDateIDSCAN(String sDate) {
        if(sDate.length() == 0) {
            return "";
        }
        // Takes characters 0-1, 3-4 and 6-9, replacing the separators at indexes 2 and 5, e.g.
        // "12-31-2025" becomes "12/31/2025".
        return sDate.substring(0,2)+"/"+sDate.substring(3,5)+"/"+sDate.substring(6,10);
    }
    /**
     * Returns true when at least one badge row matches; query errors are written to the crash
     * report and yield false.
     */
    private boolean isVisitorAvailableInDB(String sBadge ) {
        CoreDatabase coreDatabase = DatabaseSingleton.get().getCoreDB();
        String q2 = "SELECT badge_no from badges where badge_no = ? " +
                "ORDER by badge_no ASC LIMIT 1";
        Cursor innerCursor = null;
        try {
            innerCursor = coreDatabase.rawQuery(q2, new String[]{sBadge});
            // Find one record with a matching badge number
            if (innerCursor != null && innerCursor.getCount() > 0) {
                innerCursor.close();
                return true;
            }
            innerCursor.close();
        } catch(Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            e.printStackTrace();

        }

        return false;
    }

}
