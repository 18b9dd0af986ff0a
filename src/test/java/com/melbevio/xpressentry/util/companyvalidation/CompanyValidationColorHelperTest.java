/*
 * Checks that the helper finds a user's company through the users table and picks that company's
 * entry from a JSON list kept in default shared preferences. It then checks the granted and denied
 * colour pairs built from the entry, and that the granted message is applied to a TextView. It
 * also covers a user whose company has no entry, and preferences with no list at all, where the
 * lookup returns null.
 */
package com.melbevio.xpressentry.util.companyvalidation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.melbevio.xpressentry.TestSupport;
import com.melbevio.xpressentry.activity.common.ColorPair;
import com.melbevio.xpressentry.db.DatabaseSingleton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CompanyValidationColorHelperTest {

    @Test
    public void theUsersCompanyGivesColoursAndMessage() {
        TestSupport.grantStartPermissions();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // as UpdateSharedPreferenceAsyncTask stores the server's list; colours are 0xAARRGGBB numbers
        prefs.edit().putString("company_validation_colors", "[{\"company_id\":2,\"company_name\":\"Other\",\"granted_message\":\"x\"},"
                + "{\"company_id\":7,\"company_name\":\"Acme\",\"granted_message\":\"Welcome, contractor\",\"denied_message\":\"\","
                + "\"valid_fore\":4294967295,\"valid_back\":2130771712,\"invalid_fore\":16711680,\"invalid_back\":0}]").commit();
        ContentValues user = new ContentValues();
        user.put("id", 41);
        user.put("first_name", "Ann");
        user.put("company_id", 7);
        // User 41 belongs to company 7, so the lookup has to go through this row to reach the
        // second entry rather than company 2's.
        DatabaseSingleton.get().getCoreDB().insert("users", null, user);
        CompanyValidationColorHelper helper = CompanyValidationColorHelper.getInstance();

        CompanyValidationColorData data = helper.getCompanyValidations(prefs, 41);
        assertEquals("Acme", data.getCompanyName());
        ColorPair granted = helper.getCompanyValidationColor(data, true);
        assertEquals(Color.WHITE, granted.ForeColor());
        // valid_back 2130771712 is 0x7F00FF00; with its alpha byte replaced by full opacity it
        // becomes 0xFF00FF00, which equals Color.rgb(0, 255, 0).
        assertEquals(Color.rgb(0, 0xFF, 0), granted.BackColor()); // the alpha byte is dropped
        // invalid_fore 16711680 is 0x00FF0000, which carries no alpha, yet it is expected back as
        // Color.RED, 0xFFFF0000.
        assertEquals(Color.RED, helper.getCompanyValidationColor(data, false).ForeColor());

        TextView message = new TextView(RuntimeEnvironment.getApplication());
        helper.setCompanyValidationMessage(prefs, 41, message, true);
        assertEquals("Welcome, contractor", message.getText().toString());
        assertEquals(Color.WHITE, message.getCurrentTextColor());
        helper.setCompanyValidationMessage(prefs, 41, message, false);
        // Company 7's denied_message is an empty string, and the view is expected to be hidden
        // rather than left showing an empty message.
        assertEquals(View.GONE, message.getVisibility());

        // a user of a company without an entry, or no list at all: the normal colours apply
        assertNull(helper.getCompanyValidations(prefs, 999));
        prefs.edit().remove("company_validation_colors").commit();
        assertNull(helper.getCompanyValidations(prefs, 41));
    }
}
